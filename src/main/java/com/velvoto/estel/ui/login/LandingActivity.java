/*
 * Turns WeChat or Weibo authorization into a server login and, once logged in, moves on to the
 * home screen. Bus events ask for authorization. A WeChat result comes back as a code through a
 * local broadcast, while a Weibo token is stored by the SSO callback and sent on the next
 * onResume. Both requests share loginCallback, which replaces the stored account and posts
 * LoginEvent. The activity receives that event only while it is registered on the bus, between
 * onResume and onPause, and then opens HomeActivity and finishes.
 */
package com.velvoto.estel.ui.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.velvoto.estel.R;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.LoginEvent;
import com.velvoto.estel.bus.event.WeiboAuthEvent;
import com.velvoto.estel.bus.event.WeixinAuthEvent;
import com.velvoto.estel.helper.WeChatShareHelper;
import com.velvoto.estel.helper.WeiboAuthHelper;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.ui.home.HomeActivity;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;
import com.squareup.otto.Subscribe;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;
import com.devspark.appmsg.AppMsg;

public class LandingActivity extends BaseActivity implements CaptchaSendTimeHolder {
    /**
     * Only stored and returned through the CaptchaSendTimeHolder methods below; it stays 0 until
     * set.
     */
    private long captchaSendTime;

    private WeChatShareHelper weixinHelper = new WeChatShareHelper();
    private WeiboAuthHelper weiboHelper = new WeiboAuthHelper();

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LandingActivity.class);
        intent.putExtra("BaseActivity.INTENT_ANIMATION_TYPE", 5);
        // NEW_TASK lets a non-activity start work, and CLEAR_TOP removes any activities above an
        // existing LandingActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        FragmentHelper.showFragment(getSupportFragmentManager(), new LoginRequestFragment(), null, false, true);

        weixinHelper.register(getApplicationContext());
        AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.redirect.example", "follow_app_official_microblog");
        // The handler is bound to this activity, so the Weibo result returns through
        // onActivityResult, which hands it to authorizeCallBack.
        weiboHelper.ssoHandler = new SsoHandler(this, authInfo);
        // The callback only records the token; the login request is sent from onResume.
        weiboHelper.callback = weiboAuthCallback;

        //register for callback
        IntentFilter filter = new IntentFilter("WXEntryActivity.INTENT_ACTION_WEIXIN_AUTH");
        // Registered here and unregistered in onDestroy, so a WeChat code is still received while
        // the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(weixinAuthReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        BusProvider.getBus().register(this);

        // The token is consumed once: it is cleared after the request, so a later resume does not
        // log in again.
        if (weiboToken != null) {
            String uid = weiboToken.getUid();
            String token = weiboToken.getToken();
            doLogin(uid, token);
            weiboToken = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        BusProvider.getBus().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (weiboHelper.ssoHandler != null) {
            weiboHelper.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    //为接收微信sdk的回调
    protected BroadcastReceiver weixinAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String code = intent.getStringExtra("bundle_user_code");
            // A null or empty code is dropped inside doLogin(String).
            doLogin(code);
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(weixinAuthReceiver);
        super.onDestroy();
    }

    //接收微博sdk的回调
    private Oauth2AccessToken weiboToken;
    private WeiboAuthHelper.AuthCallback weiboAuthCallback = new WeiboAuthHelper.AuthCallback() {
        @Override
        public void onAuthorized(Oauth2AccessToken token) {
            weiboToken = token;
        }
    };

    @Override
    public long getCaptchaSendTime() {
        return captchaSendTime;
    }

    @Override
    public void setCaptchaSendTime(long captchaSendTime) {
        this.captchaSendTime = captchaSendTime;
    }

    BeanCallback<UserTicket> loginCallback = new BeanCallback<UserTicket>() {
        @Override
        public void deliverData(UserTicket loginResult, boolean fromCache) {
            // The old session is cleared before the new ticket is stored, so no state from an
            // earlier account remains.
            AccountManager.getInstance().logout();
            AccountManager.getInstance().login(loginResult);
            MobclickAgent.onProfileSignIn("weibo", loginResult.getUser().getUuid());
            BusProvider.getBus().post(new LoginEvent());//通知一下
        }

        @Override
        public void onStart() {
            // Shown when the request starts and hidden in onFinish.
            LoadingDialogFragment.newInstance().showLoading(getSupportFragmentManager());
        }

        @Override
        public void onFinish() {
            LoadingDialogFragment.hideLoading(getSupportFragmentManager());
        }

        @Override
        public void deliverResult(ApiError error) {
            // Earlier messages are cancelled so a series of failures shows only the latest error.
            AppMsg.cancelAll();
            AppMsg.makeText(LandingActivity.this, error.getMsg(), AppMsg.STYLE_ALERT).show();
        }

        @Override
        public Class<UserTicket> getBeanClass() {
            return UserTicket.class;
        }
    };

    private void doLogin(String weixinCode) {
        if (TextUtils.isEmpty(weixinCode)) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("code", weixinCode);
        HttpClient.post(ApiUrls.getUrl("v1/user/login/weixin"), params, loginCallback);
    }

    /**
     * Unlike the WeChat path, uid and token are sent without an emptiness check.
     */
    private void doLogin(String uid, String token) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("access_token", token);
        HttpClient.post(ApiUrls.getUrl("v1/user/login/weibo"), params, loginCallback);
    }

    @Subscribe
    public void weixinAuth(WeixinAuthEvent event) {
        // Without WeChat installed only a toast appears, and when api is null nothing happens at
        // all.
        if (!weixinHelper.appInstalled) {
            ToastUtils.showToast(R.string.weixin_not_installed);
        } else if (weixinHelper.api != null) {
            SendAuth.Req req = new SendAuth.Req();
            // This scope asks for the user's profile, and state is a fixed value sent with the
            // request.
            req.scope = "snsapi_userinfo";
            req.state = "none";
            weixinHelper.api.sendReq(req);
        }
    }

    @Subscribe
    public void weiboAuth(WeiboAuthEvent event) {
        if (weiboHelper.ssoHandler != null) {
            weiboHelper.ssoHandler.authorize(weiboHelper.new WeiboAuthListenerImpl());
        }
    }

    @Subscribe
    public void loginEvent(LoginEvent event) {
        // Reached after a successful login, whether through WeChat or Weibo.
        HomeActivity.start(this);
        this.finish();
    }
}
