// Stand-in for markushi's android-ui RevealColorView (not served): a plain view that takes the
// colour and runs the listener through an animator of the given duration, with no circular clip.
package at.markushi.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RevealColorView extends View {

    public RevealColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * x, y and startRadius are ignored here; the library's view reveals the colour from that point
     * and radius.
     */
    public void reveal(int x, int y, int color, int startRadius, long duration, Animator.AnimatorListener listener) {
        setBackgroundColor(color);
        animateFor(duration, listener);
    }

    public void hide(int x, int y, int color, int endRadius, long duration, Animator.AnimatorListener listener) {
        setBackgroundColor(color);
        animateFor(duration, listener);
    }

    private void animateFor(long duration, Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
