/*
 * Requests a password-reset captcha for the typed mobile number, but only when 60 seconds have
 * passed since the last send time recorded on the host activity.
 */
package com.velvoto.estel.ui.login;

import android.text.TextUtils;
import android.view.View;

import com.velvoto.estel.R;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.api.ApiClient;
import com.devspark.appmsg.AppMsg;

final class ForgotCaptchaClickListener implements View.OnClickListener {
    final MobileForgotPasswordFragment fragment;

    ForgotCaptchaClickListener(MobileForgotPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        String mobile = StringUtils.trimSpaces(fragment.mobileView.getText().toString());
        if (TextUtils.isEmpty(mobile)) {
            AppMsg.cancelAll();
            AppMsg.makeText(fragment.getActivity(), R.string.account_mobile_null, AppMsg.STYLE_INFO).show();
        } else {
            // With no host the last send time counts as 0, so the elapsed time is large and the
            // request goes ahead.
            long lastSendTime = fragment.loginHost != null ? fragment.loginHost.getCaptchaSendTime() : 0;
            long delta = System.currentTimeMillis() - lastSendTime;
            // Inside the cooldown the click does nothing.
            if (delta >= 60000L) {
                ApiClient.requestCaptcha("v1/user/cpw/captcha", mobile, new CaptchaSendCallback(this));
            }
        }
    }
}
