/*
 * Base activity that picks its enter and exit transitions from an integer intent extra and hides
 * the soft keyboard when finishing. onCreate stores the type in animationType, and finish reads it
 * again, so both ends of a screen use matching animations.
 */
package com.velvoto.estel.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velvoto.estel.R;

public class BaseActivity extends AppCompatActivity {
    public int animationType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing extra gives 0, which matches no case and keeps the system default transition.
        animationType = getIntent().getIntExtra("BaseActivity.INTENT_ANIMATION_TYPE", 0);

        switch (animationType) {
            case 1:
                overridePendingTransition(R.anim.translate_right_enter, R.anim.translate_left_exit);
                break;
            case 2:
                overridePendingTransition(R.anim.slide_bottom_enter, R.anim.scale_exit);
                break;
            case 3:
                overridePendingTransition(R.anim.no_alpha, R.anim.no_alpha);
                break;
            case 4:
            case 5:
            case 6:
                overridePendingTransition(R.anim.fade_in, R.anim.no_alpha);
                break;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            // The decor view supplies the window token; peekDecorView returns null when the window
            // has no decor yet, which skips hiding.
            View currentFocus = getWindow().peekDecorView();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
        super.finish();

        // Exit transitions mirror the enter ones; type 5 has no case here, so it closes with the
        // default animation, and type 6 only fades out.
        switch (animationType) {
            case 1:
                overridePendingTransition(R.anim.translate_left_enter, R.anim.translate_right_exit);
                break;
            case 2:
                overridePendingTransition(R.anim.scale_enter, R.anim.slide_bottom_exit);
                break;
            case 3:
                overridePendingTransition(R.anim.no_alpha, R.anim.no_alpha);
                break;
            case 4:
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case 6:
                overridePendingTransition(R.anim.no_alpha, R.anim.fade_out);
        }
    }
}
