/*
 * Builds the settings screen. Each tappable row opens another screen, and two switches persist
 * their state to PreferenceStore as soon as they are toggled. The image-cache size is measured on
 * a background thread when the view is created and set to zero after a background delete. The
 * login row and the drafts badge are redrawn on every resume and right after logout, so they
 * follow the account state.
 */
package com.velvoto.estel.ui.home;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.instances.PreferenceStore;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.estel.ui.AboutFragment;
import com.velvoto.estel.ui.DraftsFragment;
import com.velvoto.estel.ui.FeedbackFragment;
import com.velvoto.estel.ui.NotifySettingFragment;
import com.velvoto.estel.ui.base.BaseFragment;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.view.dialog.LoadingDialogFragment;
import com.velvoto.okhttpclient.HttpClient;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    // 登录状态Layout
    private TextView loginTextView;
    // 草稿数Layout
    private TextView draftsCountView;
    // 缓存大小Layout
    TextView cacheSizeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.clean_cache).setOnClickListener(this);
        view.findViewById(R.id.drafts).setOnClickListener(this);
        view.findViewById(R.id.notify_setting).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.login_button).setOnClickListener(this);

        loginTextView = (TextView) view.findViewById(R.id.login_text);
        draftsCountView = (TextView) view.findViewById(R.id.drafts_count);

        SwitchCompat wifiAutoPlayView = (SwitchCompat) view.findViewById(R.id.wifi_auto_play);
        // The same "wifi_auto_play" key is used for reading here and writing below, so both
        // strings must stay equal.
        wifiAutoPlayView.setChecked(PreferenceStore.getInstance().getBoolean("wifi_auto_play"));
        wifiAutoPlayView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                // apply() commits in memory at once and writes to disk asynchronously.
                PreferenceStore.getInstance().preferences.edit().putBoolean("wifi_auto_play", on).apply();
            }
        });

        View hardwareRecordLayout = view.findViewById(R.id.hardware_record_layout);
        // The hardware record row is shown and bound only on Jelly Bean MR2 or later. On older
        // versions it is hidden and its switch is never wired.
        if (AppUtils.isJellyBeanMr2OrLater()) {
            hardwareRecordLayout.setVisibility(View.VISIBLE);

            SwitchCompat hardwareRecordSwitch = (SwitchCompat) view.findViewById(R.id.hardware_record_switch);
            hardwareRecordSwitch.setChecked(PreferenceStore.getInstance().getHardWardRecord());
            hardwareRecordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                    PreferenceStore.getInstance().setHardWardRecord(on);
                }
            });
        } else {
            hardwareRecordLayout.setVisibility(View.GONE);
        }

        cacheSizeView = (TextView) view.findViewById(R.id.cache_value);

        // Anonymous subclass that adds the UI step, running on the main thread, to the background
        // size calculation.
        new CalculateImageCacheTask() {
            @Override
            protected void onPostExecute(Long cacheSize) {
                cacheSizeView.setText(Formatter.formatFileSize(App.getContext(), cacheSize));
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.notify_setting:
                NotifySettingFragment.start(getActivity());
                break;
            case R.id.about:
                AboutFragment.launch(getActivity());
                break;
            case R.id.drafts:
                DraftsFragment.start(getActivity());
                break;
            case R.id.feedback:
                FeedbackFragment.start(getActivity());
                break;
            case R.id.clean_cache:
                // A cancelable loading dialog covers the delete. Afterwards the size label is set
                // to zero directly rather than measured again.
                new ClearImageCacheTask() {
                    @Override
                    protected void onPostExecute(Void result) {
                        LoadingDialogFragment.hideLoading(getFragmentManager());
                        cacheSizeView.setText(Formatter.formatFileSize(App.getContext(), 0));
                    }

                    @Override
                    protected void onPreExecute() {
                        LoadingDialogFragment.newCancelableInstance().showLoading(getFragmentManager());
                    }
                }.execute();
                break;
            case R.id.login_button:
                // Signed in means a confirmation dialog before logout; otherwise the tap opens the
                // login screen.
                if (AccountManager.getInstance().isLoggedIn()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_Alert);
                    builder.setMessage(R.string.logout_message);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The logout request is sent with a null callback, and the local
                            // logout follows immediately without waiting for any reply.
                            HttpClient.request(ApiUrls.getUrl("v1/user/logout"), null);
                            AccountManager.getInstance().logout();

                            // 刷新
                            refreshLoginState();
                        }
                    });
                    // A null listener makes Cancel only dismiss the dialog.
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                } else {
                    LoginRequestActivity.start(getActivity());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page timing starts here and ends in onPause, so each resume pairs with one
        // pause.
        MobclickAgent.onPageStart(SettingFragment.class.getSimpleName());

        // Called on every resume so the row reflects a login completed on another screen.
        refreshLoginState();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd(SettingFragment.class.getSimpleName());
        super.onPause();
    }

    public final void refreshLoginState() {
        if (AccountManager.getInstance().isLoggedIn()) {
            loginTextView.setText(R.string.logout);
            loginTextView.setTextColor(App.getContext().getResources().getColor(R.color.primary_red));

            // count drafts
            int draftsCount = 0;
            // The draft count is the number of entries in the videos directory. File.list()
            // returns null when the path is not a readable directory, which counts as zero. For
            // example, three files show a badge "3", and an empty directory hides the badge.
            String[] draftVideos = VideoHelper.getVideosDir(App.getContext()).list();
            if (draftVideos != null && draftVideos.length > 0) {
                draftsCount = draftVideos.length;
            }
            if (draftsCount <= 0) {
                draftsCountView.setVisibility(View.GONE);
            } else {
                draftsCountView.setVisibility(View.VISIBLE);
                draftsCountView.setText(String.valueOf(draftsCount));
            }
        } else {
            // When signed out, the drafts badge is hidden whatever the directory holds.
            loginTextView.setText(R.string.login);
            loginTextView.setTextColor(App.getContext().getResources().getColor(R.color.green));
            draftsCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Sums the size of the "image" folder under the cache directory off the main thread. The
     * folder path must match the one ClearImageCacheTask deletes.
     */
    class CalculateImageCacheTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... voids) {
            Long cacheSize = 0L;
            File imageCacheDir = new File(FileUtils.getCacheDirectory(App.getContext(), false), "image");
            cacheSize += FileUtils.getDirectorySize(imageCacheDir);
            return cacheSize;
        }
    }

    /**
     * Deletes that same "image" folder recursively in the background and returns no result.
     */
    class ClearImageCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            File imageCacheDir = new File(FileUtils.getCacheDirectory(App.getContext(), false), "image");
            FileUtils.deleteRecursively(imageCacheDir);
            return null;
        }
    }
}
