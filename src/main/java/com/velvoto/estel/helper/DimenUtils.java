/*
 * Converts dimensions, reads the screen size and shows or hides the soft keyboard through platform
 * services. The id counter is the only state, and it is shared across threads.
 */
package com.velvoto.estel.helper;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velvoto.estel.App;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dimension, screen and soft keyboard helpers. Those without a Context read the app's resources.
 */
public final class DimenUtils {
    /**
     * Starts at 1, and getAndIncrement returns the value before adding, so calls yield 1, 2, 3.
     * Being atomic, concurrent callers never get the same id until the int passes
     * Integer.MAX_VALUE and wraps to negative values.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int getDimensionPixelSize(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return getDimensionPixelSize(App.getContext(), resId);
    }

    public static float getDimension(Context context, int resId) {
        return context.getResources().getDimension(resId);
    }

    public static float getDimension(int resId) {
        return getDimension(App.getContext(), resId);
    }

    public static int dpToPx(Context context, float dp) {
        // applyDimension multiplies by the display density, and rounding gives whole pixels. For
        // example, 2dp at density 3.0 is 6px, and at density 1.5 it is 3px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** Avatar border width: 2dp. */
    public static float getBorderWidth() {
        // The rounded int is widened to float, so the border is always a whole number of pixels.
        return dpToPx(App.getContext(), 2);
    }

    /** Hairline divider: half a dp, at least one pixel. */
    public static float getDividerWidth() {
        // At density 3.0 this gives 1.5px. At density 1.0, 0.5 is raised to 1, so low-density
        // screens still draw a visible line.
        return Math.max(1f, App.getContext().getResources().getDisplayMetrics().density / 2);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** A new id on each call, unique within the process. */
    public static int generateId() {
        return nextId.getAndIncrement();
    }

    private static InputMethodManager inputMethodManager() {
        return (InputMethodManager) App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void showKeyboard(View view) {
        // Focus is taken first so the input method has a focused view to attach to.
        view.requestFocus();
        inputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        // Uses the view's window token, so the view must be attached to a window. Flags 0 hides
        // the keyboard however it was shown.
        inputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
