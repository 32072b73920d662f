/*
 * Hosts the login screen and turns a Weixin, QQ or Weibo authorization into a server login. The
 * buttons of LoginRequestFragment post bus events that this activity handles while it is resumed,
 * and each handler starts the matching SDK flow. Results come back through a local broadcast for
 * Weixin and through onActivityResult for Weibo and QQ. Each provider's callback sends its token
 * or code to its own login endpoint, and all of them share loginCallback, which signs the account
 * in and posts a LoginEvent that closes this activity. The activity also holds the captcha send
 * time for CaptchaSendTimeHolder.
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
import android.view.View;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.velvoto.estel.R;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.LoginEvent;
import com.velvoto.estel.bus.event.QqAuthEvent;
import com.velvoto.estel.bus.event.WeiboAuthEvent;
import com.velvoto.estel.bus.event.WeixinAuthEvent;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.helper.QqLoginListener;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.helper.WeChatShareHelper;
import com.velvoto.estel.helper.WeiboAuthHelper;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.UserTicket;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;
import com.squareup.otto.Subscribe;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.devspark.appmsg.AppMsg;

public class LoginRequestActivity extends BaseActivity implements CaptchaSendTimeHolder {
    private WeChatShareHelper weixinHelper = new WeChatShareHelper();
    private WeiboAuthHelper weiboHelper = new WeiboAuthHelper();
    private QqLoginListener qqHelper = new QqLoginListener();
    private View loadingView;
    /**
     * Starts at 0 and is not written to any saved instance state, so it resets when the activity
     * is recreated.
     */
    private long captchaSendTime;

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses an instance already in the task and removes the
     * activities above it, so no second login screen is stacked.
     */
    public static void start(final Activity context) {
        Intent intent = new Intent(context, LoginRequestActivity.class);
        intent.putExtra("BaseActivity.INTENT_ANIMATION_TYPE", 4);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_request);

        loadingView = findViewById(R.id.loading);

        // The entry fragment is shown here; its buttons drive the @Subscribe methods below.
        FragmentHelper.showFragment(getSupportFragmentManager(), new LoginRequestFragment(), null, false, true);

        weixinHelper.register(getApplicationContext());
        AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.redirect.example", "follow_app_official_microblog");
        weiboHelper.ssoHandler = new SsoHandler(this, authInfo);
        weiboHelper.callback = weiboCallback;
        qqHelper.tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        qqHelper.handler = new QqLoginListener.LoginHandler(qqCallback);
        // Registered for the whole activity lifetime and removed in onDestroy, so a Weixin code
        // broadcast is still handled while this screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(weixinReceiver, new IntentFilter("WXEntryActivity.INTENT_ACTION_WEIXIN_AUTH"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The bus is registered only between onResume and onPause, so auth events and LoginEvent
        // posts arrive only while this screen is in front.
        BusProvider.getBus().register(this);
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
        // Every activity result is offered to the Weibo SSO handler, while the QQ result is routed
        // by its request code.
        if (weiboHelper.ssoHandler != null) {
            weiboHelper.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        // request code of the QQ SDK login
        if (requestCode == 11101) {
            Tencent.handleResultData(data, qqHelper);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(weixinReceiver);
        super.onDestroy();
    }

    @Override
    public long getCaptchaSendTime() {
        return captchaSendTime;
    }

    @Override
    public void setCaptchaSendTime(long sendTime) {
        captchaSendTime = sendTime;
    }

    protected BroadcastReceiver weixinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or empty code sends no request, so the loading view never appears.
            String code = intent.getStringExtra("bundle_user_code");
            if (!TextUtils.isEmpty(code)) {
                HttpClient.post(ApiUrls.getUrl("v1/user/login/weixin"), getParams(code), loginCallback);
            }
        }

        private RequestParams getParams(String code) {
            RequestParams params = new RequestParams();
            params.put("code", code);
            return params;
        }
    };

    private WeiboAuthHelper.AuthCallback weiboCallback = new WeiboAuthHelper.AuthCallback() {
        @Override
        public void onAuthorized(Oauth2AccessToken oauth2AccessToken) {
            // The Weibo uid and token are posted to the server, and the reply, a UserTicket,
            // arrives in loginCallback.
            String userId = oauth2AccessToken.getUid();
            String accessToken = oauth2AccessToken.getToken();

            HttpClient.post(ApiUrls.getUrl("v1/user/login/weibo"), getParams(userId, accessToken), loginCallback);
        }

        private RequestParams getParams(String userId, String accessToken) {
            RequestParams params = new RequestParams();
            params.put("uid", userId);
            params.put("access_token", accessToken);

            return params;
        }
    };

    private QqLoginListener.LoginCallback qqCallback = new QqLoginListener.LoginCallback() {
        @Override
        public void onSuccess(String openId, String accessToken) {
            HttpClient.post(ApiUrls.getUrl("v1/user/login/qq"), getParams(openId, accessToken), loginCallback);
        }

        @Override
        public void onFailure(String message) {
            // A QQ failure is only shown as a toast; no server request is made.
            ToastUtils.showToast(message);
        }

        private RequestParams getParams(String openId, String accessToken) {
            RequestParams params = new RequestParams();
            params.put("openid", openId);
            params.put("access_token", accessToken);
            return params;
        }
    };

    /**
     * Shared by all three providers: onStart and onFinish wrap each request with the loading
     * overlay, and deliverData signs the user in.
     */
    private BeanCallback<UserTicket> loginCallback = new BeanCallback<UserTicket>() {
        @Override
        public final void deliverData(UserTicket data, boolean fromCache) {
            // Order: push client registration, then local login with the returned ticket, then the
            // analytics sign-in, then LoginEvent, which loginFinish receives to close this screen.
            AccountManager.registerPushClientId();
            AccountManager.getInstance().login(data);

            MobclickAgent.onProfileSignIn("weibo", data.getUser().getUuid());
            BusProvider.getBus().post(new LoginEvent());
        }

        @Override
        public final void onStart() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onFinish() {
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public final void deliverResult(final ApiError apiError) {
            // Queued messages are cancelled first, so repeated failures show only the newest
            // alert.
            AppMsg.cancelAll();
            AppMsg.makeText(LoginRequestActivity.this, apiError.getMsg(), AppMsg.STYLE_ALERT).show();
        }

        @Override
        public final Class<UserTicket> getBeanClass() {
            return UserTicket.class;
        }
    };

    @Subscribe
    public void weixinAuth(WeixinAuthEvent event) {
        // When Weixin is installed but api is null, the tap does nothing.
        if (!weixinHelper.appInstalled) {
            ToastUtils.showToast(R.string.weixin_not_installed);
        } else if (weixinHelper.api != null) {
            // The authorization code comes back later through the broadcast handled by
            // weixinReceiver.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "none";
            weixinHelper.api.sendReq(req);
        }
    }

    @Subscribe
    public void weiboAuth(WeiboAuthEvent event) {
        if (weiboHelper.ssoHandler != null) {
            // The granted token reaches weiboCallback, which onCreate set on weiboHelper.
            weiboHelper.ssoHandler.authorize(weiboHelper.new WeiboAuthListenerImpl());
        }
    }

    @Subscribe
    public void qqAuth(QqAuthEvent event) {
        // tencent is null only if Tencent.createInstance returned null in onCreate; the toast is
        // then shown and no login starts.
        if (qqHelper.tencent == null) {
            ToastUtils.showToast(R.string.qq_not_installed);
            return;
        }
        // The result arrives in onActivityResult and goes to qqHelper, whose handler forwards it
        // to qqCallback.
        qqHelper.tencent.login(this, "get_simple_userinfo", qqHelper);
    }

    @Subscribe
    public void loginFinish(LoginEvent event) {
        finish();
    }
}
