/*
 * Screen for resetting a password from a mobile number, a new password and a captcha.
 * ForgotCaptchaClickListener and ChangePasswordClickListener handle the two buttons and read this
 * fragment's fields. The captcha send time lives on the host activity as a CaptchaSendTimeHolder,
 * so it outlasts this fragment. A handler drives a once-per-second tick, message 102, that keeps
 * the captcha button disabled with a seconds countdown until 60 seconds after the last send; the
 * tick starts in onResume and is cleared in onPause.
 */
package com.velvoto.estel.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.helper.MessageCallback;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.devspark.appmsg.AppMsg;
import com.umeng.analytics.MobclickAgent;

public final class MobileForgotPasswordFragment extends BaseFragment implements MessageCallback {
    /**
     * These fields are package-private so the click listeners in this package can read the typed
     * values.
     */
    EditText passwordView;
    EditText captchaView;
    EditText mobileView;

    private TextView fetchCaptchaButton;
    private TextView doneButton;

    /**
     * Messages posted here are delivered to handleMessage.
     */
    final ForgotPasswordHandler handler = new ForgotPasswordHandler(this);
    /**
     * Set in onAttach and cleared in onDetach; every use checks it for null first.
     */
    CaptchaSendTimeHolder loginHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mobile_forgot_password, container, false);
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
        doneButton = (TextView) view.findViewById(R.id.done);

        fetchCaptchaButton.setOnClickListener(new ForgotCaptchaClickListener(this));
        doneButton.setOnClickListener(new ChangePasswordClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the captcha button at once, which also resumes the countdown if a captcha was
        // sent less than 60 seconds ago.
        handler.sendEmptyMessage(102);
        MobclickAgent.onPageStart("MobileForgotPasswordFragment");
    }

    @Override
    public void onPause() {
        // Drops any pending tick so the countdown does not run while the fragment is paused.
        handler.removeCallbacksAndMessages(null);
        MobclickAgent.onPageEnd("MobileForgotPasswordFragment");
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
    }

    /**
     * Reply handler for the password change posted by ChangePasswordClickListener. A loading
     * dialog covers the call; success shows a confirmation and goes back to the previous screen,
     * and an error shows the server's message.
     */
    BeanCallback<UserTicket> submitCallback = new BeanCallback<UserTicket>() {

        @Override
        public void deliverData(UserTicket userTicket, boolean hitCache) {
            AppMsg.cancelAll();
            AppMsg.makeText(getActivity(), R.string.change_password_success, AppMsg.STYLE_CONFIRM).show();
            getActivity().onBackPressed();
        }

        @Override
        public Class<UserTicket> getBeanClass() {
            return UserTicket.class;
        }

        @Override
        public void onStart() {
            LoadingDialogFragment.newInstance().showLoading(getFragmentManager());
        }

        @Override
        public void onFinish() {
            LoadingDialogFragment.hideLoading(getFragmentManager());
        }

        @Override
        public void deliverResult(ApiError error) {
            AppMsg.cancelAll();
            AppMsg.makeText(getActivity(), error.getMsg(), AppMsg.STYLE_ALERT).show();
        }

    };

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
            // Refresh the captcha button: count down until a new captcha may be requested
            case 102: {
                // Clearing pending messages first keeps at most one tick queued, even when
                // onResume and a captcha reply both post 102.
                handler.removeCallbacksAndMessages(null);

                // With no host the send time counts as 0, so the elapsed time is far above 60000
                // and the enabled branch is taken.
                long lastSendTime = loginHost != null ? loginHost.getCaptchaSendTime() : 0;
                long delta = System.currentTimeMillis() - lastSendTime;
                if (delta >= 60000L) {
                    fetchCaptchaButton.setEnabled(true);
                    fetchCaptchaButton.setText(R.string.account_fetch_captcha);
                } else {
                    // Integer division truncates: 15,500 ms elapsed gives (60000 - 15500) / 1000 =
                    // 44 seconds shown.
                    long remain = (60000L - delta) / 1000;
                    fetchCaptchaButton.setEnabled(false);
                    fetchCaptchaButton.setText(
                            String.format(App.getContext().getResources().getString(R.string.account_refetch_captcha_after_time), remain)
                    );
                    // Schedules the next refresh one second later; the chain stops once the
                    // enabled branch is reached.
                    handler.sendEmptyMessageDelayed(102, 1000);
                }
                break;
            }
        }
    }

    /**
     * Forwards each message to the MessageCallback given at construction, which here is the
     * fragment's handleMessage.
     */
    static final class ForgotPasswordHandler extends Handler {
        private MessageCallback callback;

        public ForgotPasswordHandler(MessageCallback callback) {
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
