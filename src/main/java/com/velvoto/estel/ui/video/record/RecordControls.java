/*
 * Drives the recording screen's bottom controls: it finds the buttons under a root view, turns
 * each click into an event posted on the shared bus, and enables, dims or animates the buttons as
 * the host screen reports recording state. initViews must run before the methods that touch views.
 * Two reusable animators, one per direction, share one update listener that scales the record
 * layout's height and fades it, the time view and the import button. showControls attaches the
 * listeners before each run, and each animator's end callback removes them. The mask panel is one
 * fragment instance, added once and then detached and re-attached.
 */
package com.velvoto.estel.ui.video.record;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.BackEvent;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.bus.event.video.CameraSwitchEvent;
import com.velvoto.estel.bus.event.video.CompleteVideoEvent;
import com.velvoto.estel.bus.event.video.DeleteVideoClipEvent;
import com.velvoto.estel.bus.event.video.ImportVideoEvent;
import com.velvoto.estel.bus.event.video.MaskEvent;
import com.velvoto.estel.bus.event.video.RecordButtonEvent;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.ui.video.mask.MaskTabFragment;

public final class RecordControls implements View.OnClickListener {
    /**
     * Container of the record button and its companions; its height and alpha are animated, and
     * its visibility (VISIBLE or GONE) is what showControls checks to decide whether to animate.
     */
    private View recordButtonLayout;

    private TextView recordTimeView;

    private View cancelButton;
    private View cameraSwitchButton;
    /**
     * Package-private so the activity can enable or dim it directly from camera callbacks; its
     * activated flag marks a running recording.
     */
    View recordButton;
    private View importButton;
    private View deleteButton;
    private View completeButton;

    private MaskTabFragment maskFragment;

    /**
     * Full height in pixels, read from a dimension in initViews; the animation scales the layout
     * between 0 and this value.
     */
    private int recordButtonLayoutHeight;

    /**
     * Created once and reused for every show or hide; one runs 0 to 1 and the other 1 to 0, so the
     * same update listener serves both.
     */
    private ValueAnimator showAnimator = ValueAnimator.ofFloat(0, 1);
    private ValueAnimator hideAnimator = ValueAnimator.ofFloat(1, 0);

    private ValueAnimator.AnimatorUpdateListener animationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            float value = (Float) animation.getAnimatedValue();

            ViewGroup.LayoutParams lp = recordButtonLayout.getLayoutParams();
            // Worked example: if the height resolves to 200 px and the value is 0.25, the layout
            // is 50 px tall, layout and time view are at alpha 0.25 and the import button at 0.75.
            lp.height = (int) (recordButtonLayoutHeight * value);
            recordButtonLayout.setLayoutParams(lp);

            recordButtonLayout.setAlpha(value);
            recordTimeView.setAlpha(value);
            importButton.setAlpha(1 - value);
        }
    };

    private Animator.AnimatorListener showAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public final void onAnimationStart(Animator animation) {
            // Made visible at the start so the growing height and fade-in can be seen; initViews
            // left the layout GONE.
            recordButtonLayout.setVisibility(View.VISIBLE);
            recordTimeView.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            // Import stays hidden while clips exist. Both listeners are removed here because
            // showControls adds them again before every start.
            importButton.setVisibility(View.GONE);
            showAnimator.removeAllUpdateListeners();
            showAnimator.removeListener(this);
        }

        @Override
        public final void onAnimationCancel(Animator animation) {

        }

        @Override
        public final void onAnimationRepeat(Animator animation) {

        }
    };

    private Animator.AnimatorListener hideAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public final void onAnimationStart(Animator animation) {
            // Import reappears as the hide begins and fades in through 1 - value while the record
            // layout shrinks.
            importButton.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            // GONE is the state the hide-side guard in showControls checks, so later hide requests
            // do nothing until a show has run.
            recordButtonLayout.setVisibility(View.GONE);
            recordTimeView.setVisibility(View.GONE);
            hideAnimator.removeAllUpdateListeners();
            hideAnimator.removeListener(this);
        }

        @Override
        public final void onAnimationCancel(Animator animation) {

        }

        @Override
        public final void onAnimationRepeat(Animator animation) {

        }
    };

    public final void initViews(View rootView) {
        cancelButton = rootView.findViewById(R.id.cancel);
        cameraSwitchButton = rootView.findViewById(R.id.camera_switch_button);

        recordButton = rootView.findViewById(R.id.video_record_button);
        importButton = rootView.findViewById(R.id.video_import_button);
        deleteButton = rootView.findViewById(R.id.video_delete_button);
        completeButton = rootView.findViewById(R.id.video_complete_button);

        recordButtonLayout = rootView.findViewById(R.id.record_button_layout);
        recordTimeView = (TextView) rootView.findViewById(R.id.record_time_view);

        cancelButton.setOnClickListener(this);
        cameraSwitchButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        // Both mask buttons share this listener and post the same event.
        rootView.findViewById(R.id.video_mask_bottom_button).setOnClickListener(this);
        rootView.findViewById(R.id.video_mask_left_button).setOnClickListener(this);

        // Record and complete start dimmed and disabled; the activity enables record once the
        // camera opens with a known preview size, and updateDuration enables complete.
        disableView(recordButton);
        disableView(completeButton);

        // Starting GONE lets the first showControls(true) pass its guard and animate in.
        recordButtonLayout.setVisibility(View.GONE);

        recordButtonLayoutHeight = DimenUtils.getDimensionPixelSize(R.dimen.record_button_layout_height);
    }

    public final void applyStandPoint(RecordEvent event) {
        // Stand point 1 selects the blue oval; any other value, 0 included, gives red.
        recordButton.setBackgroundResource(event.getStandPoint() == 1
                ? R.drawable.bg_record_blue_oval
                : R.drawable.bg_record_red_oval);
    }

    @Override
    public final void onClick(View v) {
        // Each view maps to one bus event; an id not listed falls through the switch and nothing
        // is posted.
        switch (v.getId()) {
            case R.id.cancel:
                BusProvider.getBus().post(new BackEvent());
                break;

            case R.id.camera_switch_button:
                BusProvider.getBus().post(new CameraSwitchEvent());
                break;

            case R.id.video_mask_bottom_button:
            case R.id.video_mask_left_button:
                BusProvider.getBus().post(new MaskEvent());
                break;

            case R.id.video_record_button:
                // Carries whether a recording is active, so the receiver can tell a stop tap
                // (true) from a start tap (false).
                BusProvider.getBus().post(new RecordButtonEvent(recordButton.isActivated()));
                break;

            case R.id.video_delete_button:
                BusProvider.getBus().post(new DeleteVideoClipEvent());
                break;

            case R.id.video_import_button:
                BusProvider.getBus().post(new ImportVideoEvent());
                break;

            case R.id.video_complete_button:
                BusProvider.getBus().post(new CompleteVideoEvent());
                break;
        }
    }

    public final void showControls(boolean show) {
        // The other direction's animation is ended first, leaving its end state. Nothing happens
        // while the animation runs or when the layout is already in the target state, so repeated
        // calls never restart it.
        if (show) {
            hideAnimator.cancel();
            if (!showAnimator.isRunning() && recordButtonLayout.getVisibility() != View.VISIBLE) {
                showAnimator.addListener(showAnimatorListener);
                showAnimator.addUpdateListener(animationUpdateListener);
                showAnimator.setDuration(300);
                showAnimator.start();
            }
        } else {
            showAnimator.cancel();
            if (!hideAnimator.isRunning() && recordButtonLayout.getVisibility() != View.GONE) {
                hideAnimator.addListener(hideAnimatorListener);
                hideAnimator.addUpdateListener(animationUpdateListener);
                hideAnimator.setDuration(300);
                hideAnimator.start();
            }
        }
    }

    /**
     * Dims to 30% alpha as well as disabling, so the state is visible; enableView restores full
     * alpha.
     */
    static void disableView(View view) {
        view.setEnabled(false);
        view.setAlpha(0.3F);
    }

    static void enableView(View view) {
        view.setEnabled(true);
        view.setAlpha(1.0F);
    }

    public final void onRecordStarted() {
        // Activated marks recording so the next tap posts a stop; cancel, switch and delete stay
        // disabled until onRecordStopped.
        recordButton.setActivated(true);
        showControls(true);
        disableView(cancelButton);
        disableView(cameraSwitchButton);
        disableView(deleteButton);
    }

    public final void onRecordStopped() {
        // Restores those three buttons and clears the activated flag; the record layout stays
        // shown.
        enableView(cancelButton);
        enableView(cameraSwitchButton);
        enableView(deleteButton);
        recordButton.setActivated(false);
    }


    public final void updateDuration(long duration) {
        // Duration is in milliseconds and shown as seconds: 6500 becomes 6.5 passed to the format
        // string.
        recordTimeView.setText(String.format(App.getContext().getString(R.string.video_duration_format), (float) duration / 1000));
        // Completion needs at least 6 s: 5999 ms keeps complete disabled, 6000 ms enables it.
        if (duration < 6000L) {
            disableView(completeButton);
        } else {
            enableView(completeButton);
        }
    }

    public final void resetDuration() {
        // Used when no clips remain: the timer reads 0.0 and the record layout hides, which brings
        // the import button back.
        recordTimeView.setText(String.format(App.getContext().getString(R.string.video_duration_format), 0.0f));
        showControls(false);
    }

    public final boolean isRecordActivated() {
        return recordButton.isActivated();
    }

    public final boolean isCompleteEnable() {
        return completeButton.isEnabled();
    }

    public final void setCompleteEnabled(boolean enabled) {
        // Only toggles the enabled flag, leaving alpha as is, unlike enableView and disableView.
        completeButton.setEnabled(enabled);
    }

    public final boolean hideMaskFragment(FragmentManager manager) {
        // Returns true only when the panel exists and is attached, so the caller treats the back
        // press as used; otherwise it returns false and nothing changes.
        if (maskFragment != null && !maskFragment.isDetached()) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_bottom_enter, R.anim.no_alpha, R.anim.no_alpha, R.anim.slide_bottom_exit);
            ft.detach(maskFragment);
            ft.commit();
            // Runs the detach now instead of waiting for the queued commit, so the panel is gone
            // before the caller returns.
            manager.executePendingTransactions();
            return true;
        }
        return false;
    }

    /**
     * Opens the mask panel over the preview; hideMaskFragment detaches it again.
     */
    public final void showMaskFragment(FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_bottom_enter, R.anim.no_alpha, R.anim.no_alpha, R.anim.slide_bottom_exit);
        // The first open creates one instance and adds it into mask_layout; later opens re-attach
        // that same instance.
        if (maskFragment == null) {
            maskFragment = new MaskTabFragment();
            ft.add(R.id.mask_layout, maskFragment);
        } else {
            ft.attach(maskFragment);
        }
        ft.commit();
    }
}
