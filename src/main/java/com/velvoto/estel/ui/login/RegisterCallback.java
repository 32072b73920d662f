/*
 * Handles the reply to the registration request from MobileRegisterFragment. A loading dialog
 * covers the call. On success the new account is logged in and the profile setup screen opens in a
 * new activity; on failure the server's message is shown.
 */
package com.velvoto.estel.ui.login;

import android.os.Bundle;

import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.net.ApiError;
import com.devspark.appmsg.AppMsg;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.umeng.analytics.MobclickAgent;

final class RegisterCallback extends BeanCallback<UserTicket> {
    final MobileRegisterFragment fragment;

    RegisterCallback(MobileRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void deliverData(UserTicket bean, boolean hitCache) {
        // The login steps match LoginCallback: register the push client id, store the ticket, then
        // record the analytics sign-in with the user's uuid.
        AccountManager.registerPushClientId();
        AccountManager.getInstance().login(bean);
        MobclickAgent.onProfileSignIn("mobile", bean.getUser().getUuid());

        Bundle bundle = new Bundle();
        bundle.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 4);
        FragmentHelper.startFragmentActivity(fragment.getActivity(), RegisterProfileFragment.class.getName(), bundle, null);
        // The current activity is finished after RegisterProfileFragment is started, so back does
        // not return to the registration form.
        fragment.getActivity().finish();
    }

    @Override
    public Class<UserTicket> getBeanClass() {
        return UserTicket.class;
    }

    @Override
    public void onStart() {
        LoadingDialogFragment.newInstance().showLoading(fragment.getFragmentManager());
    }

    @Override
    public void onFinish() {
        LoadingDialogFragment.hideLoading(fragment.getFragmentManager());
    }

    @Override
    public void deliverResult(ApiError error) {
        AppMsg.cancelAll();
        AppMsg.makeText(fragment.getActivity(), error.getMsg(), AppMsg.STYLE_ALERT).show();
    }
}
