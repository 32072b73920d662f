/*
 * Contract a follow widget fulfils so FollowController can redraw it, disable it during requests
 * and hide it for the signed-in user.
 */
package com.velvoto.estel.view.widget.follow;

import com.velvoto.estel.model.User;

public interface FollowView {
    /**
     * 设置UI大状态
     */
    void setFollowState(User user);

    /**
     * @see android.view.View#setEnabled(boolean)
     */
    void setEnabled(boolean enable);

    /**
     * 设置UI可见性
     *
     * @see android.view.View#setVisibility(int)
     */
    void setVisibility(int visibility);
}
