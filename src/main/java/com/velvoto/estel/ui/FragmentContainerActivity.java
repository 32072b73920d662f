/*
 * Creates the named fragment only on a fresh start and otherwise relies on the one the fragment
 * manager restores. Results reach it through a lookup by container id.
 */
package com.velvoto.estel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.velvoto.estel.R;
import com.velvoto.estel.ui.base.BaseActivity;

/**
 * Hosts the fragment named by FragmentHelper's extras, with the nested bundle as its arguments, and
 * hands activity results on to it, since the hosted fragments start their requests from the activity.
 */
public class FragmentContainerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String className = getIntent().getStringExtra("FragmentContainerActivity.BUNDLE_FRAGMENT_CLASS_NAME");
        // Without a class name there is nothing to host, so the activity closes before setting any
        // layout.
        if (TextUtils.isEmpty(className)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_fragment_container);
        // After recreation the manager restores the fragment itself, so adding one here would
        // stack a duplicate over it.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getBundleExtra("FragmentContainerActivity.INTENT_EXTRAS_FRAGMENT_BUNDLE");
            // A missing bundle gives null arguments. instantiate throws if the name is not a
            // loadable Fragment class.
            Fragment fragment = Fragment.instantiate(this, className, args);
            // The class name doubles as the fragment tag.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, className).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            // The activity's own result handling runs first, then the fragment's. When no fragment
            // is found, the result is dropped.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics resume follows super and pause comes before it, which keeps the tracked span
        // inside the resumed state.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
}
