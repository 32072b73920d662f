/*
 * Shows the login choices and passes each choice on. The three social buttons only post bus
 * events, which LoginRequestActivity subscribes to and turns into SDK logins. The mobile login and
 * register buttons open MobileLoginFragment or MobileRegisterFragment through FragmentHelper, and
 * cancel closes the host activity. Page start and end are reported to analytics in onResume and
 * onPause.
 */
package com.velvoto.estel.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.QqAuthEvent;
import com.velvoto.estel.bus.event.WeiboAuthEvent;
import com.velvoto.estel.bus.event.WeixinAuthEvent;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.ui.base.BaseFragment;
import com.umeng.analytics.MobclickAgent;

public final class LoginRequestFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_request, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // All six buttons share onClick, which dispatches on the view id.
        view.findViewById(R.id.weixin_login_button).setOnClickListener(this);
        view.findViewById(R.id.qq_login_button).setOnClickListener(this);
        view.findViewById(R.id.weibo_login_button).setOnClickListener(this);

        view.findViewById(R.id.mobile_login_button).setOnClickListener(this);
        view.findViewById(R.id.mobile_register_button).setOnClickListener(this);

        view.findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same name, so analytics records how long this
        // page is shown.
        MobclickAgent.onPageStart("LoginRequestFragment");
    }

    @Override
    public final void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LoginRequestFragment");
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel: {
                // Closes the hosting activity without signing in.
                getActivity().finish();
                break;
            }
            case R.id.weixin_login_button: {
                // If no subscriber is registered, for example when the host is not resumed, the
                // tap has no effect.
                BusProvider.getBus().post(new WeixinAuthEvent());
                break;
            }
            case R.id.qq_login_button: {
                BusProvider.getBus().post(new QqAuthEvent());
                break;
            }
            case R.id.weibo_login_button: {
                BusProvider.getBus().post(new WeiboAuthEvent());
                break;
            }
            case R.id.mobile_login_button: {
                // Slide animations for showing the mobile screen and for going back, passed to
                // FragmentHelper under the FRAGMENT_CUSTOM_ANIMATION key.
                Bundle anim = new Bundle();
                anim.putIntArray("FRAGMENT_CUSTOM_ANIMATION", new int[]{
                        R.anim.translate_right_enter,
                        R.anim.translate_left_exit,
                        R.anim.translate_left_enter,
                        R.anim.translate_right_exit
                });

                FragmentHelper.showFragment(getFragmentManager(), new MobileLoginFragment(), anim, true, true);
                break;
            }
            case R.id.mobile_register_button: {
                // Uses the same slide animations as the mobile login button.
                Bundle anim = new Bundle();
                anim.putIntArray("FRAGMENT_CUSTOM_ANIMATION", new int[]{
                        R.anim.translate_right_enter,
                        R.anim.translate_left_exit,
                        R.anim.translate_left_enter,
                        R.anim.translate_right_exit
                });

                FragmentHelper.showFragment(getFragmentManager(), new MobileRegisterFragment(), anim, true, true);
                break;
            }
        }
    }
}
