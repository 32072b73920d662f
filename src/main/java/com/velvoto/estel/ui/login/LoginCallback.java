/*
 * Handles the reply to the mobile login request from MobileLoginFragment. A loading dialog covers
 * the call. On success the returned ticket becomes the signed-in account and a LoginEvent is
 * posted on the bus; on failure the server's message is shown as an alert.
 */
package com.velvoto.estel.ui.login;

import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.bus.event.LoginEvent;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.net.ApiError;
import com.devspark.appmsg.AppMsg;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.umeng.analytics.MobclickAgent;

final class LoginCallback extends BeanCallback<UserTicket> {
    final MobileLoginFragment fragment;

    LoginCallback(MobileLoginFragment fragment) {
        this.fragment = fragment;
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
    public void deliverData(UserTicket bean, boolean hitCache) {
        // Success steps run in this order: push client id registration, storing the ticket as the
        // login, analytics sign-in with the user's uuid, then the event that lets listeners react
        // to the new login.
        AccountManager.registerPushClientId();
        AccountManager.getInstance().login(bean);
        MobclickAgent.onProfileSignIn("mobile", bean.getUser().getUuid());
        BusProvider.getBus().post(new LoginEvent());
    }

    @Override
    public Class<UserTicket> getBeanClass() {
        return UserTicket.class;
    }

    @Override
    public void deliverResult(ApiError error) {
        AppMsg.cancelAll();
        AppMsg.makeText(fragment.getActivity(), error.getMsg(), AppMsg.STYLE_ALERT).show();
    }
}
