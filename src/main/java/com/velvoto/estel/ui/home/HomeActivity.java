/*
 * Main screen hosting four tabs (discovery, notifications, me, settings) through
 * AdvanceFragmentTabHost. It wires the host's fields in onCreate and acts as its interceptor,
 * requiring login for the notifications and me tabs. Tab state follows the lifecycle: the index is
 * saved and restored, and onAttachedToWindow reconciles fragments the FragmentManager recovered
 * before showing the current tab. While resumed it listens on the event bus and opens screens for
 * click and record events. It also refreshes the unread badge and offers to resume an unfinished
 * video draft. Back must be pressed twice to leave.
 */
package com.velvoto.estel.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.api.ApiClient;
import com.velvoto.estel.net.ApiError;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.net.callback.BeanCallback;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.NewPostGuideEvent;
import com.velvoto.estel.bus.event.NotifyCountEvent;
import com.velvoto.estel.bus.event.PostClickEvent;
import com.velvoto.estel.bus.event.ProfileTabEvent;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.bus.event.TopicClickEvent;
import com.velvoto.estel.bus.event.UriClickEvent;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.helper.AppUpdateChecker;
import com.velvoto.estel.helper.DeleteRecordClickListener;
import com.velvoto.estel.helper.ReadDraftClickListener;
import com.velvoto.estel.helper.ToastUtils;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.UnreadCount;
import com.velvoto.estel.ui.SchemeActivity;
import com.velvoto.estel.ui.TopicDetailFragment;
import com.velvoto.estel.ui.base.BaseActivity;
import com.velvoto.estel.ui.home.discovery.TabbedHomeFragment;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.ui.post.PostActivity;
import com.velvoto.estel.ui.profile.FollowListFragment;
import com.velvoto.estel.ui.profile.ProfileFragment;
import com.velvoto.estel.ui.video.record.VideoRecordActivity;
import com.velvoto.estel.view.dialog.NewUserTopicsDialog;
import com.velvoto.okhttpclient.HttpClient;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

public class HomeActivity extends BaseActivity implements AdvanceFragmentTabHost.TabInterceptor {
    /**
     * CLEAR_TOP removes activities above an existing HomeActivity in the task; the extra sets
     * BaseActivity's animation type to 5.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("BaseActivity.INTENT_ANIMATION_TYPE", 5);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * tab is an index 0-3, mapped to a tab view in handleTabIntent.
     */
    public static void startWithTab(Context context, int tab) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("bundle_tab", tab);
        context.startActivity(intent);
    }

    private final AdvanceFragmentTabHost tabHost = new AdvanceFragmentTabHost();

    /**
     * Kept so that a later successful result with request code 56 can open this record's topic.
     */
    private RecordEvent pendingRecord;

    private NewUserTopicsDialog guideDialog;

    private TextView notificationCountView;

    /**
     * Starts at 0, so the first back press always shows the toast.
     */
    private long lastBackPressTime;

    private AlertDialog recordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        View tabLayout = findViewById(R.id.tab_layout);
        // These fields must be set before addTab, which uses tabLayout and registers this host as
        // click listener.
        tabHost.context = this;
        tabHost.fragmentManager = getSupportFragmentManager();
        tabHost.tabLayout = tabLayout;
        tabHost.containerId = R.id.fragment_container;
        tabHost.interceptor = this;

        tabHost.addTab(R.id.discovery_button, TabbedHomeFragment.class);
        tabHost.addTab(R.id.notification_button, NotifyFragment.class);
        tabHost.addTab(R.id.me_button, SelfFragment.class);
        tabHost.addTab(R.id.setting_button, SettingFragment.class);
        // The window is not attached yet, so this only records index 0; discovery is never vetoed.
        tabHost.setCurrentTab(R.id.discovery_button);

        notificationCountView = (TextView) findViewById(R.id.notification_count);

        // An explicit bundle_tab overrides the default; for a logged-out user, asking for tab 1
        // opens login and index 0 stays.
        handleTabIntent(getIntent());

        new AppUpdateChecker().checkUpdate(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleTabIntent(intent);
    }

    private void handleTabIntent(Intent intent) {
        // -1 when the extra is absent, so nothing changes.
        int tabIndex = intent.getIntExtra("bundle_tab", -1);
        if (tabIndex >= 0) {
            switch (tabIndex) {
                case 0:
                    tabHost.setCurrentTab(R.id.discovery_button);
                    break;
                case 1:
                    tabHost.setCurrentTab(R.id.notification_button);
                    break;
                case 2:
                    tabHost.setCurrentTab(R.id.me_button);
                    break;
                case 3:
                    tabHost.setCurrentTab(R.id.setting_button);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final boolean canSelectTab(int viewId) {
        // Only the notification and me tabs need login; every other id is allowed.
        if (viewId != R.id.notification_button &&
                viewId != R.id.me_button) {
            return true;
        }

        boolean isLogin = AccountManager.getInstance().isLoggedIn();
        if (!isLogin) {
            // Each refused selection also opens the login screen.
            LoginRequestActivity.start(this);
        }

        return isLogin;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Registration here is paired with unregistration in onPause, so bus events are only
        // handled while the screen is in the foreground.
        BusProvider.getBus().register(this);

        if (AccountManager.getInstance().isLoggedIn()) {
            ApiClient.getUnreadCount(notifyCountCallback);

            // A leftover record info file marks an unfinished video; the dialog is built once and
            // reused on later resumes.
            if (VideoHelper.getRecordInfoFile(App.getContext()).exists()) {
                if (recordDialog == null) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.Dialog_Alert);
                    dialogBuilder.setMessage(R.string.video_record_continue_message);
                    dialogBuilder.setPositiveButton(R.string.video_record_continue, new ReadDraftClickListener(this));
                    dialogBuilder.setNegativeButton(R.string.cancel, new DeleteRecordClickListener());
                    // Not cancelable, so the user must either continue the draft or delete it.
                    dialogBuilder.setCancelable(false);

                    recordDialog = dialogBuilder.create();
                }

                if (!recordDialog.isShowing()) {
                    recordDialog.show();
                }
            }
        } else {
            // Logged-out users get no count request and the badge is hidden.
            notificationCountView.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onAttachedToWindow() {
        AdvanceFragmentTabHost host = tabHost;
        // Does nothing until a valid index has been recorded.
        if (host.currentIndex >= 0 && host.currentIndex < host.tabs.size()) {
            // Pick up fragments that are already added and hide all but the current tab's.
            FragmentTransaction transaction = null;
            for (int i = 0; i < host.tabs.size(); i++) {
                AdvanceFragmentTabHost.TabInfo tab = host.tabs.get(i);
                // After recreation the FragmentManager brings fragments back; they are found by
                // the class-name tag that switchTab used when adding them.
                tab.fragment = host.fragmentManager.findFragmentByTag(tab.clazz.getName());
                if (tab.fragment != null && !tab.fragment.isDetached()) {
                    if (i == host.currentIndex) {
                        // Marking the current tab's recovered fragment as current makes switchTab
                        // skip it instead of adding a second copy.
                        host.currentTab = tab;
                    } else {
                        if (transaction == null) {
                            transaction = host.fragmentManager.beginTransaction();
                        }
                        transaction.hide(tab.fragment);
                    }
                }
            }
            // Set before switchTab so later selections commit transactions directly.
            host.attached = true;
            // If the interceptor refuses now, switched is null and none of the collected hides are
            // committed.
            FragmentTransaction switched = host.switchTab(host.tabs.get(host.currentIndex).viewId, transaction);
            if (switched != null) {
                switched.commit();
                // Applies the transaction at once, so the tab content is in place when the window
                // is first shown.
                host.fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Until the next attach, selections only record the index.
        tabHost.attached = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AdvanceFragmentTabHost.BUNDLE_CURRENT_TAB_INDEX", tabHost.currentIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs before window attach, so this only records the index, subject to the
            // interceptor; e.g. a saved 2 for a logged-in user becomes currentIndex 2 and is
            // applied in onAttachedToWindow. The default -1 is dropped by the range check.
            tabHost.setCurrentTabPosition(savedInstanceState.getInt("AdvanceFragmentTabHost.BUNDLE_CURRENT_TAB_INDEX", -1));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are also handed to the visible tab's fragment.
        if (tabHost.currentTab != null && tabHost.currentTab.fragment != null) {
            tabHost.currentTab.fragment.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 56) {
            if (pendingRecord != null) {
                TopicDetailFragment.startWithTopic(this, pendingRecord.getTopicBean());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A 2000 ms window: a press at t shows the toast, a press at t+1500 exits, a press at
        // t+2500 shows the toast again.
        long passed = System.currentTimeMillis() - lastBackPressTime;
        if (passed > 2000) {
            ToastUtils.showToast(R.string.finish_toaster);
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void record(RecordEvent recordEvent) {
        // Remembered before launching so onActivityResult can find its topic.
        pendingRecord = recordEvent;
        VideoRecordActivity.launch(this, recordEvent);
    }

    @Subscribe
    public void showTopic(TopicClickEvent clickEvent) {
        TopicDetailFragment.startWithTopic(this, clickEvent.getTopicBean());
    }

    @Subscribe
    public void showPost(PostClickEvent clickEvent) {
        PostActivity.startWithPost(this, clickEvent.getPostBean(), clickEvent.getUserBean(), clickEvent.getTopicBean());
    }

    @Subscribe
    public void showUser(UserClickEvent clickEvent) {
        ProfileFragment.startWithUser(this, clickEvent.getUserBean());
    }

    /**
     * On success, updates the badge and the static NotifyFragment.hasUnread that makes that
     * fragment reload; a count of 0 or less hides the badge. Errors are ignored.
     */
    private BeanCallback<UnreadCount> notifyCountCallback = new BeanCallback<UnreadCount>() {
        @Override
        public Class<UnreadCount> getBeanClass() {
            return UnreadCount.class;
        }

        @Override
        public void deliverData(UnreadCount data, boolean cache) {
            int count = data.getCount();
            if (count <= 0) {
                notificationCountView.setVisibility(View.GONE);
                NotifyFragment.hasUnread = false;
            } else {
                notificationCountView.setVisibility(View.VISIBLE);
                notificationCountView.setText(String.valueOf(count));
                NotifyFragment.hasUnread = true;
            }
        }

        @Override
        public void deliverResult(ApiError error) {
        }
    };

    @Subscribe
    public void notifyCount(NotifyCountEvent event) {
        // NotifyFragment posts this after reloading its first page, so the badge is refetched.
        ApiClient.getUnreadCount(notifyCountCallback);
    }

    @Subscribe
    public void showScheme(UriClickEvent event) {
        SchemeActivity.launchScheme(this, event.getUrl());
    }

    @Subscribe
    public void showFollowEvent(ProfileTabEvent event) {
        FollowListFragment.start(this, event.getUserUuid(), event.getType());
    }

    @Subscribe
    public void showGuideTopic(NewPostGuideEvent event) {
        // The dialog is made once; the guide request hands its result to the dialog's own
        // callback.
        if (guideDialog == null) {
            guideDialog = new NewUserTopicsDialog(this);
        }
        HttpClient.request(ApiUrls.getUrl("v1/guide/new_post_guide"), guideDialog.topicsCallback);
    }
}
