/*
 * Shows short toasts through the application context, so no Activity is needed; the resource
 * overload resolves the string and delegates to the text one.
 */
package com.velvoto.estel.helper;

import android.widget.Toast;

import com.velvoto.estel.App;

/**
 * Toast 工具
 */
public final class ToastUtils {
    public static void showToast(int resId) {
        showToast(App.getContext().getString(resId));
    }

    public static void showToast(CharSequence text) {
        Toast.makeText(App.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
