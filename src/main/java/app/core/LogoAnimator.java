/*
 * Runs a two-stage logo animation relative to a target view. On first layout, setup records the
 * logo's laid-out Y, moves the logo to the target's Y and shows it at 1.5 scale. start then
 * shrinks it to half size while it slides back to the recorded Y over one second. It is then
 * hidden, snapped to the target's Y again, and faded in while growing to 1.5 scale over five
 * seconds.
 */
package app.core;

import android.animation.Animator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class LogoAnimator {
    private ImageView logo;
    private ImageView target;
    /**
     * Filled only by the first layout callback, so a start before that slides the logo toward 0.
     */
    private float logoY;
    private boolean animating;

    public LogoAnimator(ImageView logo, ImageView target) {
        this.logo = logo;
        this.target = target;
        setup();
    }

    private void startEntrance() {
        animating = true;
        logo.setScaleX(1.5f);
        logo.setScaleY(1.5f);
        startShrink();
    }

    public void start() {
        // animating is cleared only at the end of the drop stage, so start calls during the
        // six-second run are ignored.
        if (animating) return;

        startEntrance();
    }

    private void startDrop() {
        // The logo is invisible at this point, so the jump back to the target position is not
        // seen.
        logo.setY(target.getY());

        logo.animate()
                .alpha(1f)
                .scaleX(1.5f).scaleY(1.5f)
                .setDuration(5 * 1000)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    private void setup() {
        logo.setAlpha(0f);
        logo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                logoY = logo.getY();
                logo.setY(target.getY());
                logo.setAlpha(1f);
                logo.setScaleX(1.5f);
                logo.setScaleY(1.5f);
                // Removed after the first pass so later layouts keep the recorded Y.
                logo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void startShrink() {
        logo.animate()
                .scaleX(0.5f).scaleY(0.5f)
                .y(logoY)
                .setDuration(1 * 1000)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        logo.setAlpha(0f);
                        startDrop();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    public interface AnimationDoneCallback {
    }
}
