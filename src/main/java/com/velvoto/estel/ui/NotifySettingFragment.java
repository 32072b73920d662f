/*
 * Shows five notification switches and keeps them in step with the account's notification settings
 * on the server. On view creation it GETs the current settings and sets the switches from them,
 * with a loading dialog over the request. The loaded flag is shared by the fetch callback and the
 * switch listener: until the fetch ends, changes to the switches are not sent. After that, any
 * toggle POSTs all five values as 0 or 1 at once, without waiting for or checking the response.
 */
package com.velvoto.estel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.velvoto.estel.R;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.NotificationSettings;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;
import com.umeng.analytics.MobclickAgent;

/**
 * Login is required because the settings belong to an account; otherwise start opens the login
 * screen.
 */
public class NotifySettingFragment extends BaseFragment {
    public static void start(Activity activity) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginRequestActivity.start(activity);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);
            FragmentHelper.startFragmentActivity(activity, NotifySettingFragment.class.getName(), bundle, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_notify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The switch fields are declared below; they are bound here before the listener or the
        // fetch callback can read them.
        postPkSwitch = (SwitchCompat) view.findViewById(R.id.notify_setting_post_pk);
        postCommentSwitch = (SwitchCompat) view.findViewById(R.id.notify_setting_post_comment);
        newTopicSwitch = (SwitchCompat) view.findViewById(R.id.notify_setting_topic_new);
        followSwitch = (SwitchCompat) view.findViewById(R.id.notify_setting_follow);
        postLikeSwitch = (SwitchCompat) view.findViewById(R.id.notify_setting_post_like);
        // One listener serves all five switches, since each change sends the full set of values.
        postPkSwitch.setOnCheckedChangeListener(switchListener);
        postCommentSwitch.setOnCheckedChangeListener(switchListener);
        newTopicSwitch.setOnCheckedChangeListener(switchListener);
        followSwitch.setOnCheckedChangeListener(switchListener);
        postLikeSwitch.setOnCheckedChangeListener(switchListener);

        // The fetch uses no request params; the same URL with params in the listener is the update
        // request.
        HttpClient.request(ApiUrls.getUrl("v1/user/notification_setting"), notifySettingCallback);
    }

    private SwitchCompat postPkSwitch;
    private SwitchCompat postCommentSwitch;
    private SwitchCompat newTopicSwitch;
    private SwitchCompat followSwitch;
    private SwitchCompat postLikeSwitch;

    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // While loaded is false, setChecked calls in deliverData also fire this listener;
            // skipping them stops the server's own values from being posted back.
            if (loaded) {
                // Each switch maps to 1 when checked and 0 when not; for example, only pk and like
                // on gives pk=1, comment=0, newpost=0, follow=0, like=1.
                int pk = postPkSwitch.isChecked() ? 1 : 0;
                int comment = postCommentSwitch.isChecked() ? 1 : 0;
                int newpost = newTopicSwitch.isChecked() ? 1 : 0;
                int follow = followSwitch.isChecked() ? 1 :0;
                int like = postLikeSwitch.isChecked() ? 1 : 0;
                // Every toggle sends all five fields, not only the one that changed, so the server
                // receives the full state each time.
                RequestParams requestParams = new RequestParams();
                requestParams.put("pk", pk);
                requestParams.put("comment", comment);
                requestParams.put("newpost", newpost);
                requestParams.put("like", like);
                requestParams.put("follow", follow);
                String postUrl = ApiUrls.getUrl("v1/user/notification_setting");
                // A null callback means no loading dialog and no error message for updates.
                HttpClient.request(postUrl, requestParams, null);
            }
        }
    };

    /**
     * Fills the switches from the server's settings and then marks the screen as loaded.
     */
    private BeanCallback<NotificationSettings> notifySettingCallback = new BeanCallback<NotificationSettings>() {
        @Override
        public Class<NotificationSettings> getBeanClass() {
            return NotificationSettings.class;
        }

        // The base callback's onStart and onFinish are kept, with the loading dialog shown and
        // hidden around them.
        @Override
        public void onStart() {
            super.onStart();
            LoadingDialogFragment.newInstance().showLoading(getFragmentManager());
        }

        @Override
        public void onFinish() {
            super.onFinish();
            LoadingDialogFragment.hideLoading(getFragmentManager());
        }

        // On a failed fetch an error toast is shown and the switches keep their layout defaults.
        @Override
        public void deliverResult(ApiError error) {
            ToastUtils.showToast(error.getMsg());

            // Loaded is set even after an error, so later toggles are still sent to the server.
            loaded = true;
        }

        // Sets each switch from the matching setting before setting loaded, which keeps these
        // calls from posting back.
        @Override
        public void deliverData(NotificationSettings notificationSettings, boolean isCache) {
            postPkSwitch.setChecked(notificationSettings.isPk());
            postCommentSwitch.setChecked(notificationSettings.isComment());
            newTopicSwitch.setChecked(notificationSettings.isNewpost());
            followSwitch.setChecked(notificationSettings.isFollow());
            postLikeSwitch.setChecked(notificationSettings.isLike());

            loaded = true;
        }
    };

    /**
     * False until the first settings fetch ends with data or an error; read by the switch listener
     * to decide whether to post.
     */
    private boolean loaded;

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking pairs with onPageEnd in onPause so only foreground time is counted.
        MobclickAgent.onPageStart("NotifySettingFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("NotifySettingFragment");
    }
}
