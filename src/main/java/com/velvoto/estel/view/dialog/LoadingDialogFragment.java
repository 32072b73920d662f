/*
 * Shows a full-screen, optionally cancelable loading dialog as a fragment under a fixed tag, so
 * showLoading adds at most one per FragmentManager. The static hideLoading finds that fragment by
 * the same tag and dismisses it at once if it is resumed; otherwise it sets needDismiss, and
 * onResume dismisses it later. The factory methods put the cancel flag and layout into the
 * arguments bundle, and onCreateDialog reads them there. onCreateDialog builds the dialog through
 * DialogBuilder and, when a back listener was set beforehand, handles the back key.
 */
package com.velvoto.estel.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialog;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.velvoto.estel.R;

/**
 * 加载对话框
 */
public final class LoadingDialogFragment extends DialogFragment {

    /**
     * Set by hideLoading while the fragment is not resumed; onResume clears it and dismisses.
     */
    private boolean needDismiss = false;
    /**
     * Must be assigned before onCreateDialog runs, since the key listener is only installed when
     * this is non-null at that point.
     */
    public LoadingBackListener loadingBackListener;

    public static LoadingDialogFragment newInstance() {
        return createInstance(false);
    }

    public static LoadingDialogFragment newCancelableInstance() {
        return createInstance(true);
    }

    private static LoadingDialogFragment createInstance(boolean cancelable) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("LoadingDialogFragment.cancelable", cancelable);
        bundle.putInt("LoadingDialogFragment.layoutRes", R.layout.dialog_loading);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments exist only when the fragment came from newInstance or newCancelableInstance; a
        // bare constructor leaves getArguments() null.
        boolean cancelable = getArguments().getBoolean("LoadingDialogFragment.cancelable");
        int layoutRes = getArguments().getInt("LoadingDialogFragment.layoutRes", R.layout.dialog_loading);

        DialogBuilder builder = new DialogBuilder(getActivity(), layoutRes);
        builder.dialog.setCancelable(cancelable);
        AppCompatDialog dialog = builder.dialog;

        // DialogFragment applies its own cancelable flag to its dialog, so the flag is set here
        // too; otherwise the fragment's default of true would override the dialog's setting.
        setCancelable(cancelable);

        if (loadingBackListener != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back is consumed here by returning true, even for a non-cancelable dialog.
                    // dismiss() runs before the listener is told.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LoadingDialogFragment.this.dismiss();
                        if (loadingBackListener != null) {
                            loadingBackListener.onLoadingBack();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        return dialog;
    }

    /**
     * 关闭监听器
     */
    public interface LoadingBackListener {
        void onLoadingBack();
    }

    public LoadingBackListener getLoadingBackListener() {
        return loadingBackListener;
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (isNeedDismiss()) {
            setNeedDismiss(false);
            dismiss();
        }
    }

    public final void showLoading(FragmentManager fm) {
        if (fm != null) {
            // A fragment already under this tag means a loading dialog is present, so the call
            // does nothing; commitAllowingStateLoss lets the add go through even after state is
            // saved.
            String tag = "LoadingDialogFragment";
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment == null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(this, tag);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    public static void hideLoading(FragmentManager fm) {
        if (fm != null) {
            String tag = "LoadingDialogFragment";
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                // The cast assumes anything under the tag is a LoadingDialogFragment.
                LoadingDialogFragment loadingDialogFragment = (LoadingDialogFragment) fragment;
                if (fragment.isResumed()) {
                    loadingDialogFragment.dismiss();
                } else {
                    loadingDialogFragment.setNeedDismiss(true);
                }
            }
        }
    }

    public boolean isNeedDismiss() {
        return needDismiss;
    }

    public void setNeedDismiss(boolean needDismiss) {
        this.needDismiss = needDismiss;
    }

    private final class DialogBuilder {

        public final AppCompatDialog dialog;

        public DialogBuilder(Context context, int layoutRes) {
            this.dialog = new AppCompatDialog(context, R.style.Dialog);
            this.dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.dialog.setContentView(layoutRes);
        }
    }
}
