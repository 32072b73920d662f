/*
 * Handles the reply to the registration captcha request from MobileRegisterFragment. A loading
 * dialog covers the call, and on failure the server's message is shown.
 */
package com.velvoto.estel.ui.login;

import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.net.ApiError;
import com.devspark.appmsg.AppMsg;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;

final class RegisterCaptchaCallback extends BeanCallback<String> {
    final MobileRegisterFragment fragment;

    RegisterCaptchaCallback(MobileRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void deliverData(String response, boolean hitCache) {
        // On success the send time is stored on the host while attached, which starts the 60
        // second cooldown.
        if (fragment.loginHost != null) {
            fragment.loginHost.setCaptchaSendTime(System.currentTimeMillis());
        }
        // Posting 102 redraws the captcha button at once, so the countdown shows without waiting
        // for a resume.
        fragment.handler.sendEmptyMessage(102);
    }

    @Override
    public Class<String> getBeanClass() {
        return String.class;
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
