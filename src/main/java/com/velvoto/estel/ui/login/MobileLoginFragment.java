/*
 * Mobile-number login screen. The done button checks that both fields are filled, then posts them
 * to v1/user/login with a new LoginCallback, which handles the loading dialog and the result. The
 * underlined forgot-password link opens MobileForgotPasswordFragment, and the toolbar's navigation
 * icon acts as the back button.
 */
package com.velvoto.estel.ui.login;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvoto.estel.R;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.ui.base.BaseFragment;
import com.devspark.appmsg.AppMsg;
import com.velvoto.okhttpclient.RequestParams;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.estel.api.ApiUrls;
import com.umeng.analytics.MobclickAgent;

public final class MobileLoginFragment extends BaseFragment implements View.OnClickListener {
    private EditText mobileView;
    private EditText passwordView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mobile_login, container, false);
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
        view.findViewById(R.id.done).setOnClickListener(this);

        TextView forgotPasswordButton = (TextView) view.findViewById(R.id.forgot_password_button);
        forgotPasswordButton.setOnClickListener(this);
        // The whole forgot-password label, from index 0 to its length, gets an UnderlineSpan so it
        // reads as a link.
        String forgotString = getString(R.string.forgot_password);
        SpannableStringBuilder ssb = new SpannableStringBuilder(forgotString);
        ssb.setSpan(new UnderlineSpan(), 0, forgotString.length(), 0);
        forgotPasswordButton.setText(ssb);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both the done button and the forgot-password link, branching on the
        // view id.
        switch (v.getId()) {
            case R.id.done:
                // The mobile number goes through StringUtils.trimSpaces. The password is sent
                // exactly as typed and, unlike registration, gets no minimum length check here.
                String mobile = StringUtils.trimSpaces(mobileView.getText().toString());
                String password = passwordView.getText().toString();

                // Only the first missing field is reported; cancelAll clears any earlier hint so
                // only this one shows.
                if (TextUtils.isEmpty(mobile)) {
                    AppMsg.cancelAll();
                    AppMsg.makeText(getActivity(), R.string.account_mobile_null, AppMsg.STYLE_INFO).show();
                } else if (TextUtils.isEmpty(password)) {
                    AppMsg.cancelAll();
                    AppMsg.makeText(getActivity(), R.string.account_password_null, AppMsg.STYLE_INFO).show();
                } else {
                    // A fresh callback on each tap holds this fragment, which it uses for the
                    // loading dialog and error messages.
                    LoginCallback callback = new LoginCallback(this);
                    RequestParams params = new RequestParams();
                    params.put("mobile", mobile);
                    params.put("password", password);
                    HttpClient.post(ApiUrls.buildUrl("v1/user/login"), params, callback);
                }
                break;
            case R.id.forgot_password_button:
                Bundle bundle = new Bundle();
                // Four slide animation resources, handed to FragmentHelper in the bundle under the
                // FRAGMENT_CUSTOM_ANIMATION key.
                int[] customAnimation = new int[] {
                        R.anim.translate_right_enter, R.anim.translate_left_exit,
                        R.anim.translate_left_enter, R.anim.translate_right_exit
                };
                bundle.putIntArray("FRAGMENT_CUSTOM_ANIMATION", customAnimation);
                FragmentHelper.showFragment(getFragmentManager(), new MobileForgotPasswordFragment(), bundle, true, true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("MobileLoginFragment");
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("MobileLoginFragment");
        DimenUtils.hideKeyboard(getActivity().getWindow().getDecorView());
        super.onPause();
    }
}
