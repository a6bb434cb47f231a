/*
 * Turns touch events on one view into swipe gestures that either dismiss the view through the
 * callback or spring it back. ACTION_DOWN records the start point and opens a VelocityTracker, but
 * only if the callback allows swiping. Each move locks the gesture to one axis once the touch slop
 * is passed, then moves the view along that axis and, for horizontal drags, fades it. ACTION_UP
 * weighs distance and fling speed to pick dismissal or return, and finishSwipe reports the
 * direction. The drag state lives in fields shared across calls and is reset whenever a gesture
 * ends.
 */
package com.allara.teamwork.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

/**
 * A {@link View.OnTouchListener} that makes a single view dismissable by swiping it
 * left or right, or up or down. The outcome is reported through a {@link DismissCallback}.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class SwipeDismissTouchListener implements View.OnTouchListener {

    // Cached ViewConfiguration and system-wide constant values
    private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero
    /**
     * Starts at 1 for the same reason as the width; onTouch reads the real height lazily.
     */
    private int viewHeight = 1;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationDuration;

    private final View swipeView;
    /**
     * Passed unchanged to onDismiss; the constructor sets it to null.
     */
    private final Object token;
    private final DismissCallback callback;

    // Transient properties
    private VelocityTracker velocityTracker;
    /**
     * Last drag delta on each axis, applied to every incoming event's location at the start of
     * onTouch and reset to 0 when a gesture ends.
     */
    private float offsetX;
    /**
     * Raw screen coordinates of ACTION_DOWN; every delta in onTouch is measured from these.
     */
    private float downX;
    private float offsetY;
    private float downY;
    /**
     * The two axis flags exclude each other: each is set only while the other is false, so a
     * gesture is locked to the first axis that qualifies.
     */
    private boolean swiping;
    private boolean wasSwiping;
    /**
     * Plus or minus touchSlop in the drag direction, subtracted from the translation so the view
     * starts from zero instead of jumping by the slop when dragging begins.
     */
    private int dragOffset;
    private boolean swipingVertically;
    private boolean wasSwipingVertically;
    /**
     * When true, ACTION_DOWN gives the view a 200-pixel bottom margin, which is cleared again when
     * the gesture ends.
     */
    private boolean adjustLayoutMargins;

    /**
     * The callback interface used by {@link SwipeDismissTouchListener} to inform its client
     * about a dismissal of the view.
     */
    public interface DismissCallback {

        /**
         * Called to determine whether the view can be swiped.
         */
        boolean canSwipe();

        /**
         * Consulted only during a downward drag past 50 px; when it returns false, the drag is
         * damped instead of dismissing.
         */
        boolean canSwipeVertically();

        /**
         * Called when the user has swiped the view away.
         *
         * @param swipeView            The dismissed view.
         * @param dismissToken         An object passed to the constructor.
         * @param swipeDirection       the direction in which the view was swiped
         */
        void onDismiss(View swipeView, Object dismissToken, int swipeDirection);

        /**
         * Invoked for every ACTION_OUTSIDE event, whether or not a gesture is active.
         */
        void onOutsideTouch();
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given view.
     *
     * @param view          The view to make dismissable.
     * @param adjustMargins Whether to add a bottom margin to the view while it is being touched.
     * @param callback      The callback to trigger when the user has indicated that she would like to
     *                      dismiss this view.
     */
    public SwipeDismissTouchListener(View view, boolean adjustMargins, DismissCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // Four times the platform minimum, so only a fast fling counts; both bounds are in pixels
        // per second, the unit used for velocity in ACTION_UP.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // This short animation time is used for every spring-back, slide-out and height-collapse
        // animation.
        animationDuration = view.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        swipeView = view;
        adjustLayoutMargins = adjustMargins;
        token = null;
        this.callback = callback;
    }


    /**
     * Returns true only for moves while a drag is active, the early downward dismissal and
     * ACTION_OUTSIDE; down, up and cancel all return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // offset because the view is translated during swipe
        event.offsetLocation(offsetX, offsetY);

        // The width is read on the first touch and capped at 491. That keeps the dismiss distance
        // at most 245 px (491 / 2 in integer math) and the slide-out at most 982 px. A width of 0
        // before layout stays below 2, so it is read again on the next event.
        if (viewWidth < 2) {
            viewWidth = swipeView.getWidth();
            if (viewWidth > 491) {
                viewWidth = 491;
            }
        }
        if (viewHeight < 2) {
            viewHeight = swipeView.getHeight();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Raw coordinates are used so the deltas do not shift as the view itself is
                // translated.
                downX = event.getRawX();

                downY = event.getRawY();

                // With no tracker, the cancel, up and move branches all break at once, so the
                // whole gesture is ignored except for ACTION_OUTSIDE.
                if (callback.canSwipe()) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    if (adjustLayoutMargins) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeView.getLayoutParams();
                        params.setMargins(0, 0, 0, 200);
                        swipeView.setLayoutParams(params);
                    }
                }

                // Returning false lets the view's own onTouchEvent handle the down, so a click can
                // still begin. Later events reach this listener only if that handler consumes the
                // down.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // Springs the view back to rest and clears the bottom margin once the animation
                // ends.
                swipeView.animate()
                        .translationX(0)
                        .translationY(0)
                        .alpha(1)
                        .setDuration(animationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeView.getLayoutParams();
                                params.setMargins(0, 0, 0, 0);
                                swipeView.setLayoutParams(params);
                            }
                        });
                // Releasing and nulling the tracker marks the gesture as over, so further events
                // up to the next down take the early break.
                velocityTracker.recycle();
                velocityTracker = null;
                offsetX = 0;
                offsetY = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                swipingVertically = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;

                velocityTracker.addMovement(event);
                // Units of 1000 give pixels per second, matching minFlingVelocity and
                // maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityY);
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance rule: with a width of 491, a horizontal drag of more than 245 px
                // dismisses on release at any speed, toward the side of the drag.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && absVelocityY < absVelocityX &&
                        swiping) {

                    // A fling dismisses only when its sign matches the drag. For example, a drag
                    // of 100 px right followed by a leftward fling gives false, and the view
                    // springs back.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                boolean dismissVertically = false;
                boolean dismissDown = false;
                // Same rules on the vertical axis, using half the measured height.
                if (Math.abs(deltaY) > viewHeight / 2 && swipingVertically) {
                    dismissVertically = true;
                    dismissDown = deltaY > 0;
                } else if (minFlingVelocity <= absVelocityY && absVelocityY <= maxFlingVelocity
                        && absVelocityX < absVelocityY && absVelocityX < absVelocityY && swipingVertically) {
                    // dismiss only if flinging in the same direction as dragging
                    dismissVertically = (velocityY < 0) == (deltaY < 0);
                    dismissDown = velocityTracker.getYVelocity() > 0;
                }
                // Only one axis flag can be set, so at most one of the two dismissal branches can
                // apply.
                if (dismiss) {
                    // dismiss
                    ViewPropertyAnimator animate = swipeView.animate()
                            .translationX(dismissRight ? viewWidth * 2 : -viewWidth * 2);

                    final boolean finalDismissRight = dismissRight;
                    animate.alpha(0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (finalDismissRight) {
                                        finishSwipe(SWIPE_RIGHT);
                                    } else {
                                        finishSwipe(SWIPE_LEFT);
                                    }
                                }
                            });
                } else if (dismissVertically) {
                    final boolean finalDismissDown = dismissDown;
                    // A downward release animates to translation 0 and alpha 1, so the view
                    // settles in place before SWIPE_DOWN is reported. An upward release slides it
                    // two heights up and fades it.
                    ViewPropertyAnimator animate = swipeView.animate()
                            .translationY(dismissDown ? 0 : -viewHeight * 2);

                    animate.alpha(dismissDown ? 1 : 0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeView.getLayoutParams();
                                    params.setMargins(0, 0, 0, 0);
                                    swipeView.setLayoutParams(params);

                                    if (finalDismissDown) {
                                        finishSwipe(SWIPE_DOWN);
                                    } else {
                                        finishSwipe(SWIPE_UP);
                                    }
                                }
                            });
                } else if (swiping || swipingVertically) {
                    // cancel
                    swipeView.animate()
                            .translationX(0)
                            .translationY(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeView.getLayoutParams();
                                    params.setMargins(0, 0, 0, 0);
                                    swipeView.setLayoutParams(params);
                                }
                            });
                } else if (adjustLayoutMargins) {
                    // A tap with no drag only needs the margin added on ACTION_DOWN removed.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeView.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    swipeView.setLayoutParams(params);
                }
                // Shared reset after every release that had a tracker, whichever branch ran above.
                velocityTracker.recycle();
                velocityTracker = null;
                offsetX = 0;
                offsetY = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                swipingVertically = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }

                wasSwiping = swiping;
                wasSwipingVertically = swipingVertically;

                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;

                // Horizontal wins once deltaX passes the slop and is more than twice deltaY. With
                // a slop of 8, deltaX 20 and deltaY 9 qualifies, since 9 < 10.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2 && !swipingVertically) {
                    swiping = true;
                    dragOffset = deltaX > 0 ? touchSlop : -touchSlop;
                    // Stops the parent from intercepting later events, so a scrolling container
                    // cannot take over the drag.
                    swipeView.getParent().requestDisallowInterceptTouchEvent(true);

                    // Cancel list item's click
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // Sends the view's own handler a cancel built from a copy of this event,
                    // ending any pressed or click state. The pointer index is kept in the action
                    // bits.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    swipeView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();

                    if (!wasSwiping) {
                    }
                }

                // Vertical wins under the mirror rule, but only if no horizontal drag has already
                // started.
                if (Math.abs(deltaY) > touchSlop && Math.abs(deltaX) < Math.abs(deltaY) / 2 && !swiping) {
                    swipingVertically = true;
                    dragOffset = deltaY > 0 ? touchSlop : -touchSlop;
                    swipeView.getParent().requestDisallowInterceptTouchEvent(true);

                    // Cancel list item's click
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));

                    swipeView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    if (!wasSwipingVertically) {
                    }
                }

                if (swiping) {
                    // Swipe to the left/right
                    offsetX = deltaX;
                    // For example, deltaX 40 with a slop of 8 moves the view 32 px. Alpha is 1 -
                    // |deltaX| / (2 * width), clamped to 0..1, so a 491 px drag at width 491 gives
                    // 0.5.
                    swipeView.setTranslationX(deltaX - dragOffset);
                    swipeView.setAlpha(
                            Math.max(0f, Math.min(1f,
                                    1f - Math.abs(deltaX) * 1f / (viewWidth * 2))));
                    // Consuming the move keeps the view's own handler from treating the drag as a
                    // touch.
                    return true;

                } else if (swipingVertically) {
                    // Swipe Up/Down
                    if (deltaY > 0) {
                        // A downward drag past 50 px dismisses at once when the callback allows
                        // it, without waiting for ACTION_UP.
                        if (deltaY > 50 && callback.canSwipeVertically()) {
                            // The rest of this gesture, ACTION_UP included, is ignored, so the
                            // translation and margins are reset here.
                            swipeView.setTranslationY(0);
                            if (adjustLayoutMargins) {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeView.getLayoutParams();
                                params.setMargins(0, 0, 0, 0);
                                swipeView.setLayoutParams(params);
                            }
                            finishSwipe(SWIPE_DOWN);
                            velocityTracker.recycle();
                            velocityTracker = null;
                            offsetX = 0;
                            offsetY = 0;
                            downX = 0;
                            downY = 0;
                            swiping = false;
                            swipingVertically = false;
                            return true;
                        }
                        // Otherwise a downward drag is damped to 5 percent: deltaY 40 with
                        // dragOffset 8 becomes 8 + 2 = 10, a translation of 2 px. Upward drags
                        // keep their full delta.
                        deltaY = (float) (dragOffset + deltaY * 0.05);
                    }
                    // Stores the damped value, so the next event's location is shifted by what the
                    // view actually moved.
                    offsetY = deltaY;
                    swipeView.setTranslationY(deltaY - dragOffset);
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_OUTSIDE: {
                callback.onOutsideTouch();
                return true;
            }
        }

        // Pointer and other actions, and any move before an axis is chosen, are left unconsumed.
        return false;
    }

    /**
     * Direction codes passed to onDismiss as swipeDirection.
     */
    public static final int SWIPE_LEFT = 0;
    public static final int SWIPE_RIGHT = 1;
    public static final int SWIPE_UP = 2;
    public static final int SWIPE_DOWN = 3;

    /**
     * SWIPE_DOWN is reported at once with no collapse. Every other direction first shrinks the
     * view's height and reports when that animation ends.
     */
    private void finishSwipe(final int swipeDirection) {
        if (SWIPE_DOWN == swipeDirection) {
            callback.onDismiss(swipeView, token, swipeDirection);
            swipeView.setAlpha(1);
            swipeView.setTranslationX(0);
        } else {
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeView.getLayoutParams();
            // The height is animated from its current value down to 1 px, for example from 120 to
            // 1, over the short animation time.
            final int originalHeight = swipeView.getHeight();
            final int finalHeight = 1;

            ValueAnimator animator = ValueAnimator.ofInt(originalHeight, finalHeight).setDuration(animationDuration);

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    callback.onDismiss(swipeView, token, swipeDirection);
                    swipeView.setAlpha(1);
                    swipeView.setTranslationX(0);
                    swipeView.setTranslationY(0);
                    // The height, alpha, translation and margins are restored after onDismiss.
                    params.height = originalHeight;
                    // Clears the bottom margin added on touch-down along with the restored height.
                    params.setMargins(0, 0, 0, 0);
                    swipeView.setLayoutParams(params);
                }
            });

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame writes the animated integer height back through the layout
                    // params, so the view shrinks gradually.
                    params.height = (Integer) animation.getAnimatedValue();
                    swipeView.setLayoutParams(params);
                }
            });

            animator.start();
        }
    }
}
