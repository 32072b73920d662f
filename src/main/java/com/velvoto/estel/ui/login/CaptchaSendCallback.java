/*
 * Handles the reply to a forgot-password captcha request sent by ForgotCaptchaClickListener. A
 * loading dialog covers the call. On success it stores the send time on the host and posts the
 * countdown tick; on failure it shows the server's message.
 */
package com.velvoto.estel.ui.login;

import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.net.ApiError;
import com.devspark.appmsg.AppMsg;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;

final class CaptchaSendCallback extends BeanCallback<String> {
    final ForgotCaptchaClickListener listener;

    CaptchaSendCallback(ForgotCaptchaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void deliverData(String response, boolean hitCache) {
        // The host is null once the fragment is detached, so the send time is saved only while
        // attached.
        if (listener.fragment.loginHost != null) {
            listener.fragment.loginHost.setCaptchaSendTime(System.currentTimeMillis());
        }
        // Message 102 makes the fragment redraw the captcha button, which starts its 60 second
        // countdown from the time just saved.
        listener.fragment.handler.sendEmptyMessage(102);
    }

    @Override
    public Class<String> getBeanClass() {
        return String.class;
    }

    @Override
    public void onStart() {
        LoadingDialogFragment.newInstance().showLoading(listener.fragment.getFragmentManager());
    }

    @Override
    public void onFinish() {
        LoadingDialogFragment.hideLoading(listener.fragment.getFragmentManager());
    }

    @Override
    public void deliverResult(ApiError error) {
        AppMsg.cancelAll();
        AppMsg.makeText(listener.fragment.getActivity(), error.getMsg(), AppMsg.STYLE_ALERT).show();
    }
}
