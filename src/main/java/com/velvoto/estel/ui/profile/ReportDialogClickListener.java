/*
 * Sends a report on the given user when a reason is picked in the report dialog, turning the
 * zero-based item index into a one-based reason. Example: the first item, index 0, is sent as 1.
 */
package com.velvoto.estel.ui.profile;

import android.content.DialogInterface;

import com.velvoto.estel.api.ApiClient;

final class ReportDialogClickListener implements DialogInterface.OnClickListener {
    final ProfileFragment fragment;
    final int reportType;
    final String userUuid;

    ReportDialogClickListener(ProfileFragment profileFragment, String userUuid) {
        this.fragment = profileFragment;
        this.reportType = 0;
        this.userUuid = userUuid;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int reason) {
        ApiClient.report(reportType, userUuid, reason + 1, fragment.reportCallback);
    }
}
