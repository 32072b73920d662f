/*
 * Builds the about screen: a toolbar whose arrow runs the activity's back handling, a version line
 * from AppUtils, and a button that starts an update check. It reports page start and end to the
 * analytics agent around the resumed state.
 */
package com.velvoto.estel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvoto.estel.R;
import com.velvoto.estel.helper.AppUpdateChecker;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.FragmentHelper;
import com.velvoto.estel.ui.base.BaseFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the version and channel, and checks for an update on request (older versions included).
 */
public class AboutFragment extends BaseFragment {

    public static void launch(Activity activity) {
        Bundle bundle = new Bundle();
        // The key is a plain string, so it must match the string the reader uses exactly.
        bundle.putInt("BaseActivity.INTENT_ANIMATION_TYPE", 1);
        FragmentHelper.startFragmentActivity(activity, AboutFragment.class.getName(), bundle, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting_about);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        TextView versionView = (TextView) view.findViewById(R.id.version_view);
        // The format string receives the version name, version code and channel, in that order.
        versionView.setText(getString(R.string.about_version, AppUtils.getVersionName(),
                AppUtils.getVersionCode(), AppUtils.getChannelName()));

        view.findViewById(R.id.check_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is read when the click happens, while the fragment is attached.
                new AppUpdateChecker().checkUpdate(getActivity(), true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start follows super.onResume and page end comes before super.onPause, so the
        // recorded span lies within the resumed state. The page name must be the same string in
        // both calls.
        MobclickAgent.onPageStart("AboutFragment");
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("AboutFragment");
        super.onPause();
    }
}
