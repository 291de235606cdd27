package co.prisator.common.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

/**
 * Displays the progress value with ProgressBar and animates the "push" to the
 * next value smoothly.
 */
public class AnimatedProgressBar extends ProgressBar {

    public AnimatedProgressBar(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Animates the push to the next progress value
     * @param progress next progress value
     */
    public void updateProgress(final long progress) {
        // The long is narrowed to int. Each call starts a new 250 ms linear animation from the
        // current progress and does not cancel one already running.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", (int) progress);
        animator.setDuration(250);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }
}
