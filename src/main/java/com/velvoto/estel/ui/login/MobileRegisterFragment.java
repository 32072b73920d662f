/*
 * Registration screen for a mobile number, password and captcha, where the fragment itself handles
 * both buttons. The captcha button requests a code from v1/user/new/captcha through
 * RegisterCaptchaCallback. The done button checks the form and posts it to v1/user/new through
 * RegisterCallback. The last captcha send time is read from and written to the host activity as a
 * CaptchaSendTimeHolder, so one 60 second cooldown is shared with any other screen of that host
 * that uses it. A handler tick, message 102, redraws the captcha button each second while the
 * cooldown runs; onResume starts it and onPause clears it.
 */
package com.velvoto.estel.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.MessageCallback;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.api.ApiClient;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.ui.base.BaseFragment;
import com.devspark.appmsg.AppMsg;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;
import com.umeng.analytics.MobclickAgent;

public final class MobileRegisterFragment extends BaseFragment implements View.OnClickListener, MessageCallback {
    private EditText mobileView;
    private EditText passwordView;
    private EditText captchaView;

    private TextView fetchCaptchaButton;
    private TextView doneButton;

    /**
     * Ticks posted here come back through handleMessage.
     */
    final RegisterHandler handler = new RegisterHandler(this);
    /**
     * Set in onAttach and cleared in onDetach. RegisterCaptchaCallback also reads it, so every use
     * checks for null.
     */
    CaptchaSendTimeHolder loginHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mobile_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((Toolbar) view.findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        mobileView = (EditText) view.findViewById(R.id.mobile_view);
        mobileView.requestFocus();
        passwordView = (EditText) view.findViewById(R.id.password_view);
        captchaView = (EditText) view.findViewById(R.id.captcha_view);

        fetchCaptchaButton = (TextView) view.findViewById(R.id.fetch_captcha_button);
        fetchCaptchaButton.setOnClickListener(this);

        doneButton = (TextView) view.findViewById(R.id.done);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the captcha button at once and restarts the countdown if the cooldown is still
        // running.
        handler.sendEmptyMessage(102);
        MobclickAgent.onPageStart("MobileRegisterFragment");
    }

    @Override
    public void onPause() {
        // Drops the pending tick so no redraw happens while paused.
        handler.removeCallbacksAndMessages(null);
        MobclickAgent.onPageEnd("MobileRegisterFragment");
        DimenUtils.hideKeyboard(getActivity().getWindow().getDecorView());
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // This cast requires the host activity to implement CaptchaSendTimeHolder.
            loginHost = (CaptchaSendTimeHolder) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginHost = null;
        // Also clears any AppMsg still showing, so none remains after the fragment leaves its
        // activity.
        AppMsg.cancelAll();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                // Mobile and captcha go through StringUtils.trimSpaces. The password is checked
                // and sent as typed, so spaces count toward its length.
                String mobile = StringUtils.trimSpaces(mobileView.getText().toString());
                String password = passwordView.getText().toString();
                String captcha = StringUtils.trimSpaces(captchaView.getText().toString());

                // Checks run in order and only the first failure is shown: empty mobile, empty
                // password, a password under six characters, then empty captcha.
                if (TextUtils.isEmpty(mobile)) {
                    AppMsg.cancelAll();
                    AppMsg.makeText(getActivity(), R.string.account_mobile_null, AppMsg.STYLE_INFO).show();
                } else if (TextUtils.isEmpty(password)) {
                    AppMsg.cancelAll();
                    AppMsg.makeText(getActivity(), R.string.account_password_null, AppMsg.STYLE_INFO).show();
                } else if (password.length() < 6) {
                    AppMsg.cancelAll();
                    AppMsg.makeText(getActivity(), R.string.account_password_short, AppMsg.STYLE_INFO).show();
                } else if (TextUtils.isEmpty(captcha)) {
                    AppMsg.cancelAll();
                    AppMsg.makeText(getActivity(), R.string.account_captcha_null, AppMsg.STYLE_INFO).show();
                } else {
                    // A new RegisterCallback for each submit holds this fragment, which it uses
                    // for the loading dialog, errors and the follow-up screen.
                    RegisterCallback callback = new RegisterCallback(this);
                    RequestParams params = new RequestParams();
                    params.put("mobile", mobile);
                    params.put("password", password);
                    params.put("captcha", captcha);
                    HttpClient.post(ApiUrls.buildUrl("v1/user/new"), params, callback);
                }

                break;

            case R.id.fetch_captcha_button:
                String captchaMobile = StringUtils.trimSpaces(mobileView.getText().toString());
                if (TextUtils.isEmpty(captchaMobile)) {
                    AppMsg.cancelAll();
                    AppMsg.makeText(getActivity(), R.string.account_mobile_null, AppMsg.STYLE_INFO).show();
                } else {
                    // Without a host the send time counts as 0, so the check passes and the
                    // request is sent.
                    long lastSendTime = loginHost != null ? loginHost.getCaptchaSendTime() : 0;
                    long delta = System.currentTimeMillis() - lastSendTime;
                    // Within 60 seconds of the last send the tap does nothing; while the fragment
                    // is resumed, the countdown keeps the button disabled during that time.
                    if (delta >= 60000L) {
                        ApiClient.requestCaptcha("v1/user/new/captcha", captchaMobile, new RegisterCaptchaCallback(this));
                    }
                }
                break;
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
            // Refresh the captcha button: count down until a new captcha may be requested
            case 102:
                // Removing pending messages first leaves at most one tick queued, even when
                // onResume and a captcha reply both post 102.
                handler.removeCallbacksAndMessages(null);

                long lastSendTime = loginHost != null ? loginHost.getCaptchaSendTime() : 0;
                long delta = System.currentTimeMillis() - lastSendTime;
                if (delta >= 60000L) {
                    fetchCaptchaButton.setEnabled(true);
                    fetchCaptchaButton.setText(R.string.account_fetch_captcha);
                } else {
                    // Integer division truncates: 59,400 ms elapsed gives (60000 - 59400) / 1000 =
                    // 0, so the last moment before re-enabling shows 0 seconds.
                    long remain = (60000L - delta) / 1000;
                    fetchCaptchaButton.setEnabled(false);
                    fetchCaptchaButton.setText(
                            String.format(App.getContext().getResources().getString(R.string.account_refetch_captcha_after_time), remain)
                    );
                    // Repeats each second until the enabled branch ends the chain.
                    handler.sendEmptyMessageDelayed(102, 1000);
                }
                break;
        }
    }

    /**
     * Forwards each message to the MessageCallback given at construction, which here is the
     * fragment.
     */
    static final class RegisterHandler extends Handler {
        private MessageCallback callback;

        public RegisterHandler(MessageCallback callback) {
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            if (callback != null) {
                callback.handleMessage(msg);
            }
        }
    }
}
