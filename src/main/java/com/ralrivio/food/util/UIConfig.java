package com.ralrivio.food.util;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * View helpers shared by the screens: the soft keyboard and the animated show and hide of a
 * layer.
 */
public class UIConfig {

    private static final int EXPAND_COLLAPSE_DURATION = 300;

    /**
     * Touching any view under root that is not a text view hides the keyboard. Text views (and so
     * edit texts and buttons) keep their own touch handling; a touch on a plain label goes on to
     * its parent, which hides it. The listener returns false, so the touch is still handled as
     * usual. Running it again on the same views just sets the same listener again.
     */
    public static void setupHideKeyboardListener(View root, final Activity activity) {
        if (!(root instanceof TextView)) {
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    return false;
                }
            });
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupHideKeyboardListener(group.getChildAt(i), activity);
            }
        }
    }

    /**
     * Does nothing when no view has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Debugging aid for the CoordinatorLayout screens: logs the view and the chain of its parents
     * with their sizes. It changes nothing.
     */
    public static void debugCoordinatorLayout(View v) {
        View view = v;
        while (view != null) {
            Debug.log("debugCoordinatorLayout " + view.getClass().getSimpleName()
                    + " " + view.getWidth() + "x" + view.getHeight());
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
    }

    /**
     * Makes v VISIBLE at once and grows its height from 0 to its measured height. Its own layout
     * height is put back when the animation ends.
     */
    public static void expand(final View v) {
        final int layoutHeight = v.getLayoutParams().height;
        int parentWidth = ((View) v.getParent()).getWidth();
        v.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(new RestoreHeightListener(v, layoutHeight, View.VISIBLE));
        animation.setDuration(EXPAND_COLLAPSE_DURATION);
        v.startAnimation(animation);
    }

    /**
     * Shrinks v to height 0 and ends with it GONE and its own layout height put back.
     */
    public static void collapse(final View v) {
        final int layoutHeight = v.getLayoutParams().height;
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(new RestoreHeightListener(v, layoutHeight, View.GONE));
        animation.setDuration(EXPAND_COLLAPSE_DURATION);
        v.startAnimation(animation);
    }

    /**
     * Ends expand and collapse: the final visibility and the view's own layout height.
     */
    private static class RestoreHeightListener implements Animation.AnimationListener {
        private final View view;
        private final int layoutHeight;
        private final int endVisibility;

        RestoreHeightListener(View view, int layoutHeight, int endVisibility) {
            this.view = view;
            this.layoutHeight = layoutHeight;
            this.endVisibility = endVisibility;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(endVisibility);
            view.getLayoutParams().height = layoutHeight;
            view.requestLayout();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
