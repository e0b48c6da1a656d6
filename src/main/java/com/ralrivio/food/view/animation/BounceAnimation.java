package com.ralrivio.food.view.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public class BounceAnimation
{
    // MEMBERS -----------------------------------------------------------------

    // magnitude of the initial scale change before it springs back
    private final static float initialScale = 1.3f;

    // STATIC METHODS ----------------------------------------------------------

    public static void animate(View view)
    {
        // The bounce starts from the resting scale of 1.0, even while an earlier bounce of the
        // view is still running, so the peak is 1.3.
        float newScaleX = initialScale;
        float newScaleY = initialScale;

        ObjectAnimator growX = ObjectAnimator.ofFloat(view, "scaleX", 1f, newScaleX);
        ObjectAnimator growY = ObjectAnimator.ofFloat(view, "scaleY", 1f, newScaleY);

        // One REVERSE repeat returns each axis to its starting scale.
        growX.setRepeatCount(1);
        growY.setRepeatCount(1);

        growX.setRepeatMode(ValueAnimator.REVERSE);
        growY.setRepeatMode(ValueAnimator.REVERSE);

        growX.setDuration(150);
        growY.setDuration(150);

        SpringAdapter adapter = new SpringAdapter(newScaleX, newScaleY);
        growX.addListener(adapter);
        growY.addListener(adapter);

        AnimatorSet animation = new AnimatorSet();
        animation.play(growX).with(growY);
        animation.start();
    }

    // INTERNAL CLASSES --------------------------------------------------------

    private static class SpringAdapter extends AnimatorListenerAdapter
    {
        // factors applied to the target scale on each spring step
        private static float[] scales =
        { 0.86153847f, 0.93749994f };

        // duration of each spring step in milliseconds
        private static int[] durations =
        { 100, 70 };

        // current step count for both axes
        private int stepX = 0, stepY = 0;

        // reference values
        private float valueX, valueY;

        public SpringAdapter(float startX, float startY)
        {
            this.valueX = startX;
            this.valueY = startY;
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            // The cast holds because this listener is only attached to the two ObjectAnimators
            // from animate(). One instance serves both, so the property name picks which axis
            // counter advances.
            ObjectAnimator object = (ObjectAnimator)animation;
            if (object.getPropertyName().equals("scaleX"))
            {
                if (stepX < scales.length)
                {
                    // Factors compound, so each step scales the previous target rather than the
                    // original peak.
                    valueX *= scales[stepX];
                    animation.setDuration(durations[stepX]);
                    // Each step starts from the resting scale too. Repeat and reverse still
                    // apply, so each step also swings back.
                    object.setFloatValues(1f, valueX);
                    stepX++;
                    // Restarting fires onAnimationEnd again, chaining steps until scales is used
                    // up.
                    object.start();
                }
            }
            else
            {
                if (stepY < scales.length)
                {
                    valueY *= scales[stepY];
                    animation.setDuration(durations[stepY]);
                    object.setFloatValues(1f, valueY);
                    stepY++;
                    object.start();
                }
            }
        }
    }

}
