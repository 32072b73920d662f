/*
 * Handles the profile toolbar menu. The setting item opens ProfileSettingFragment, and the report
 * item shows a dialog of reasons; the chosen reason is sent by ReportDialogClickListener for the
 * viewed user. Every click, whether an item matches or not, returns true, marking it as handled.
 */
package com.velvoto.estel.ui.profile;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velvoto.estel.App;
import com.velvoto.estel.R;

final class ProfileMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    final ProfileFragment fragment;

    ProfileMenuItemClickListener(ProfileFragment profileFragment) {
        this.fragment = profileFragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.setting:
                ProfileSettingFragment.start(fragment.getActivity());
                break;
            case R.id.report:
                // dialog listing the report reasons
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                // The reasons come from a string array; the dialog passes the tapped item's index
                // to the listener.
                String[] reasons = App.getContext().getResources().getStringArray(R.array.report_menu);
                builder.setTitle(R.string.report);
                builder.setItems(reasons, new ReportDialogClickListener(fragment, fragment.userUuid));
                builder.create().show();
                break;
        }
        return true;
    }
}
