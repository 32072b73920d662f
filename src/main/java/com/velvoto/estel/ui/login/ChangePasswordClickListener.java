/*
 * Checks the forgot-password form and submits the password change. Checks run in order: mobile,
 * password, password length, then captcha. Only the first failure is shown. When all pass, the
 * three fields are posted to v1/user/cpw and the fragment's submitCallback handles the reply.
 */
package com.velvoto.estel.ui.login;

import android.text.TextUtils;
import android.view.View;

import com.velvoto.estel.R;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;
import com.devspark.appmsg.AppMsg;

final class ChangePasswordClickListener implements View.OnClickListener {
    final MobileForgotPasswordFragment fragment;

    ChangePasswordClickListener(MobileForgotPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Mobile and captcha go through StringUtils.trimSpaces, but the password is used exactly
        // as typed.
        String mobile = StringUtils.trimSpaces(fragment.mobileView.getText().toString());
        String password = fragment.passwordView.getText().toString();
        String captcha = StringUtils.trimSpaces(fragment.captchaView.getText().toString());

        if (TextUtils.isEmpty(mobile)) {
            // Each branch cancels any AppMsg already showing, so only the latest hint is visible.
            AppMsg.cancelAll();
            AppMsg.makeText(fragment.getActivity(), R.string.account_mobile_null, AppMsg.STYLE_INFO).show();
        } else if (TextUtils.isEmpty(password)) {
            AppMsg.cancelAll();
            AppMsg.makeText(fragment.getActivity(), R.string.account_password_null, AppMsg.STYLE_INFO).show();
        } else if (password.length() < 6) {
            AppMsg.cancelAll();
            AppMsg.makeText(fragment.getActivity(), R.string.account_password_short, AppMsg.STYLE_INFO).show();
        } else if (TextUtils.isEmpty(captcha)) {
            AppMsg.cancelAll();
            AppMsg.makeText(fragment.getActivity(), R.string.account_captcha_null, AppMsg.STYLE_INFO).show();
        } else {
            RequestParams params = new RequestParams();
            params.put("mobile", mobile);
            params.put("password", password);
            params.put("captcha", captcha);
            HttpClient.post(ApiUrls.buildUrl("v1/user/cpw"), params, fragment.submitCallback);
        }
    }
}
