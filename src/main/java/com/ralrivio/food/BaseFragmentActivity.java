/*
 * Manages two loading indicators for subclasses: a full-screen blocking overlay that swallows
 * taps, and a smaller async spinner, each animated by an AnimationDrawable. Subclasses call the
 * setUp methods after setContentView to bind the views, then call the show and finish methods from
 * any thread. Each change is handed to runOnUiThread as one of four Runnables. A show raises its
 * level counter and starts the animation if it is idle. A finish hides the view and resets the
 * level to zero, so one finish hides the loader however many shows came before it.
 */
package com.ralrivio.food;

import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class BaseFragmentActivity extends FragmentActivity {
    /**
     * Both animations stay null until the matching setUp method runs. The jobs check only the view
     * for null, so each setUp method must assign its view and animation together.
     */
    protected AnimationDrawable syncAnimation, aSyncAnimation;
    protected int blockingProgressLevel, asyncProgressLevel;
    protected RelativeLayout blockingProgressLoader;
    protected ImageView blockingSpinner, asyncSpinner;

    private Runnable showBlockingLoaderJob = new Runnable() {
        @Override
        public void run() {
            // Before setUpBlockingProgressLoader runs, the view is null and a show call is
            // dropped, not queued.
            if (blockingProgressLoader != null) {
                blockingProgressLevel++;
                blockingProgressLoader.setVisibility(View.VISIBLE);
                if (!syncAnimation.isRunning()) {
                    syncAnimation.start();
                }
            }
        }
    };
    private Runnable hideBlockingLoaderJob = new Runnable() {
        @Override
        public void run() {
            if (blockingProgressLoader != null) {
                blockingProgressLevel--;
                blockingProgressLoader.setVisibility(View.GONE);
                // The level is forced to zero after the decrement. For example, three shows then
                // one finish gives levels 3, then 2, then 0, and the overlay is gone.
                blockingProgressLevel = 0;
                if (syncAnimation.isRunning()) {
                    syncAnimation.stop();
                }
            }
        }
    };
    private Runnable showAsyncLoaderJob = new Runnable() {
        @Override
        public void run() {
            if (asyncSpinner != null) {
                asyncProgressLevel++;
                asyncSpinner.setVisibility(View.VISIBLE);
                if (!aSyncAnimation.isRunning()) {
                    aSyncAnimation.start();
                }
            }
        }
    };
    private Runnable hideAsyncLoaderJob = new Runnable() {
        @Override
        public void run() {
            if (asyncSpinner != null) {
                asyncProgressLevel--;
                asyncSpinner.setVisibility(View.GONE);
                // As with the blocking loader, one finish clears the level however many shows
                // raised it.
                asyncProgressLevel = 0;
                if (aSyncAnimation.isRunning()) {
                    aSyncAnimation.stop();
                }
            }
        }
    };

    /**
     * Please invoke after setContentView();
     *
     * @param blockingRes id of the blocking loader layout
     */
    protected void setUpBlockingProgressLoader(int blockingRes) {
        // Calls findViewById, so this only works once the content view has been set.
        blockingProgressLoader = (RelativeLayout) findViewById(blockingRes);
        // Registering a listener makes the overlay clickable, so while it is visible taps land on
        // it and not on the views beneath.
        blockingProgressLoader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trigger noting but intercept event to block touch event at
                // low level
            }
        });
        // The layout passed in must contain main_progress_layer_image_view, or the next line
        // throws a NullPointerException.
        blockingSpinner = (ImageView) blockingProgressLoader
                .findViewById(R.id.main_progress_layer_image_view);
        blockingSpinner.setBackgroundResource(R.drawable.animation_loading);
        // The cast works only because animation_loading inflates to an AnimationDrawable. The
        // background, not the image, is what animates.
        syncAnimation = (AnimationDrawable) blockingSpinner.getBackground();
        blockingProgressLevel = 0;
    }

    /**
     * Please invoke after setContentView();
     *
     * @param asyncRes id of the async loader image view
     */
    protected void setUpAsyncProgressLoader(int asyncRes) {
        asyncSpinner = (ImageView) findViewById(asyncRes);
        asyncSpinner.setBackgroundResource(R.drawable.animation_loading);
        aSyncAnimation = (AnimationDrawable) asyncSpinner.getBackground();
        asyncProgressLevel = 0;
    }

    protected void showBlockingProgressLoader() {
        // runOnUiThread runs the job at once when called on the UI thread and posts it from any
        // other thread, so OkHttp callbacks may call this directly.
        runOnUiThread(showBlockingLoaderJob);
    }

    protected void showAsyncProgressLoader() {
        runOnUiThread(showAsyncLoaderJob);
    }

    public void finishBlockingProgressLoader() {
        runOnUiThread(hideBlockingLoaderJob);
    }

    public void finishAsyncProgressLoader() {
        runOnUiThread(hideAsyncLoaderJob);
    }

    /**
     * The hide jobs reset both levels to zero again when they run, so these two assignments only
     * matter until the posted jobs execute.
     */
    protected void resetAllProgressLoaders() {
        blockingProgressLevel = 0;
        asyncProgressLevel = 0;
        runOnUiThread(hideBlockingLoaderJob);
        runOnUiThread(hideAsyncLoaderJob);
    }
}
