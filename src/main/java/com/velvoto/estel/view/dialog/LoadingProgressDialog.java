/*
 * Non-cancelable, untitled progress dialog with a dark alert style whose message text sits in the
 * layout's text_view.
 */
package com.velvoto.estel.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.Window;
import android.widget.TextView;

import com.velvoto.estel.R;

public class LoadingProgressDialog extends AppCompatDialog {
    private TextView messageView;

    public LoadingProgressDialog(Context context) {
        super(context, R.style.Dialog_Alert_Dark);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress_loading);
        // Neither back nor an outside touch closes it, so callers must dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        messageView = (TextView) findViewById(R.id.text_view);
    }

    /**
     * Only takes effect after onCreate has found messageView, which happens on the first show();
     * earlier calls are dropped.
     */
    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }
}
