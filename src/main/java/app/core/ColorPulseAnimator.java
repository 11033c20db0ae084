/*
 * Plays a one-shot intro on an icon, a label and a background. The icon grows from quarter size to
 * full over two seconds, then the label fades in, while a 100 ms ticker briefly switches the
 * background to the rest color twice. setup, run from the constructor, hides the icon until its
 * first layout and then sets icon and label to their starting state, so start should follow that
 * layout. The running flag blocks a second start until the label fade ends.
 */
package app.core;

import android.animation.Animator;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

public class ColorPulseAnimator {
    private ImageView icon;
    private TextView label;
    private View background;
    private int pulseColor;
    private int restColor;
    private int elapsed;
    /**
     * A no-argument Handler binds to the constructing thread's Looper, so the animator must be
     * built on a thread that has one, such as the UI thread.
     */
    private Handler handler = new Handler();
    private boolean running;

    public ColorPulseAnimator(ImageView icon, TextView label, View background, int pulseColor, int restColor) {
        this.icon = icon;
        this.label = label;
        this.background = background;
        this.pulseColor = pulseColor;
        this.restColor = restColor;
        
        setup();
    }

    private void setup() {
        background.setBackgroundColor(pulseColor);
        icon.setAlpha(0f);
        icon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                icon.setAlpha(1f);
                icon.setScaleX(0.25f);
                icon.setScaleY(0.25f);

                label.setAlpha(0f);

                // Removed after the first pass so later layouts do not reset the starting state
                // mid-animation.
                icon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void start() {
        if (running) return;

        startGrow();
        startTicker();
    }

    private void startGrow() {
        // Cleared only when the label fade ends, 2.5 s after start; the ticker stops at 2.1 s, so
        // a restart never runs two tickers at once.
        running = true;
        icon.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(2 * 1000)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fadeInLabel();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    private void fadeInLabel() {
        label.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        running = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

    }

    private void startTicker() {
        elapsed = 0;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Steps by exactly 100 so each case value is reached once: rest color at 1.4 s,
                // pulse at 1.5 s, rest at 2.0 s, pulse at 2.1 s, giving two 100 ms flashes of the
                // rest color.
                elapsed += 100;

                switch (elapsed) {
                    case 1400:
                        showRestColor();
                        break;
                    case 1500:
                        showPulseColor();
                        break;
                    case 2000:
                        showRestColor();
                        break;
                    case 2100:
                        showPulseColor();
                        // Clears every pending callback on this handler, and the return skips the
                        // repost, so the loop ends on the pulse color.
                        stopTicker();
                        return;
                }

                handler.postDelayed(this, 100);
            }
        }, 100
        );
    }

    private void showPulseColor() {
        background.setBackgroundColor(pulseColor);
    }

    private void showRestColor() {
        background.setBackgroundColor(restColor);
    }

    private void stopTicker() {
        handler.removeCallbacksAndMessages(null);
    }
}
