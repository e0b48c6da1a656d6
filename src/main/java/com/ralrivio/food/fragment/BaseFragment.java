/*
 * Base for the app's screens. It holds a MyToolbar wrapper and two flags, and offers small helpers
 * that pass settings on to that toolbar. Subclasses assign toolbar and canBack while building
 * their view, call configToolBar first to reset the toolbar to a plain state, and then switch on
 * any extra buttons. configTabBar hides the app tab bar on screens that can go back. Transition
 * animations fall back to default enter and exit resources, and the toolbar does not accept clicks
 * while an animation runs.
 */
package com.ralrivio.food.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralrivio.food.R;
import com.ralrivio.food.util.AppFlowController;
import com.ralrivio.food.util.Debug;
import com.ralrivio.food.view.MyToolbar;

public class BaseFragment extends Fragment{

    /**
     * This stays null until a subclass assigns it. Every config helper below dereferences it
     * without checking, so they may only be called after that assignment.
     */
    protected MyToolbar toolbar;
    /**
     * isActive is true only between onAttach and onDetach. canBack must be set before
     * configToolBar and configTabBar, because both read it.
     */
    protected boolean isActive, canBack;

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // A screen leaving with its whole tab page (the pager detaching the tab) is not animated:
        // the page is removed at once, so the animation would never end and the kept view would
        // stay in the old page, which makes adding it to the new page throw.
        if (!enter && getParentFragment() != null && getParentFragment().isDetached()) {
            return null;
        }
        // A nextAnim of 0 means the transaction supplied no animation. The default resources are
        // substituted so the transition is still animated, using enter or exit to match the
        // direction.
        if (nextAnim == 0) {
            if (enter) {
                nextAnim = R.anim.enter;
            } else {
                nextAnim = R.anim.exit;
            }
        }
        Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Debug.log("Animation started.");
                // Turning off clicks while the transition runs stops toolbar buttons from firing
                // mid-animation. They come back on in onAnimationEnd. The null check covers an
                // animation that starts before a subclass has assigned the toolbar.
                if(toolbar != null){
                    toolbar.setClickable(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Debug.log("Animation repeating.");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Debug.log("Animation ended.");
                if(toolbar != null){
                    toolbar.setClickable(true);
                }
            }
        });
        return anim;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isActive = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isActive = false;
    }

    protected void configToolBar(boolean isVisible, String title){
        // The toolbar starts fully transparent. In this class, only configLogo(true) sets the
        // alpha back to 1.
        toolbar.setAlpha(0.0f);

        toolbar.show(isVisible);
        toolbar.showBack(canBack, false);
        // A non-null title is shown. A null title goes to the same call with false, which hides
        // it.
        if(title != null){
            toolbar.showTitle(title, true);
        } else {
            toolbar.showTitle(title, false);
        }
        // Resetting the title image and all extra buttons means a subclass enables only what it
        // needs, and it must do so after this call, or the reset would hide those buttons again.
        toolbar.showTitleImage(false);
        toolbar.showSecondButton(false, 0, null);
        toolbar.showThirdButton(false, 0, null);
        toolbar.showForthButton(false, 0, null);
        toolbar.showOption(false, 0, null);
    }

    protected void showTitle(boolean isVisible, String title){
        toolbar.showTitle(title, isVisible);
    }

    protected void configToolBarBackground(int color) {
        toolbar.setBackground(color);
    }

    protected void configToolBarBackgroundAndTextColor(int backgroundColor, int textColor) {
        toolbar.setBackground(backgroundColor);
        toolbar.setTextColor(textColor);
    }

    protected void configBackButton(boolean on, boolean isWhite){
        toolbar.showBack(on, isWhite);
    }

    protected void configBackButtonGone(boolean on, boolean isWhite){
        toolbar.showBackGone(on, isWhite);
    }

    protected void configCancelButton(boolean on, View.OnClickListener clickListener) {
        toolbar.showCancel(on, clickListener);
    }

    protected void configSecondButton(boolean on, int imgId, View.OnClickListener clickListener) {
        toolbar.showSecondButton(on, imgId, clickListener);
    }

    protected void configThirdButton(boolean on, int imgId, View.OnClickListener clickListener) {
        toolbar.showThirdButton(on, imgId, clickListener);
    }

    protected void configForthButton(boolean on, int imgId, View.OnClickListener clickListener) {
        toolbar.showForthButton(on, imgId, clickListener);
    }

    protected void configOptionButton(boolean on, int imgId, View.OnClickListener clickListener) {
        toolbar.showOption(on, imgId, clickListener);
    }

    protected void configOptionTextButton(boolean on, String title, View.OnClickListener clickListener) {
        toolbar.showTextOption(on, title, clickListener);

    }

    protected void configOptionTextButton(boolean on, String title, int textId, int bgId, View.OnClickListener clickListener) {
        toolbar.showTextOption(on, title, textId, bgId, clickListener);
    }

    protected void configOptionTextNormalButton(boolean on, String title, View.OnClickListener clickListener) {
        // Passes a color value that has already been resolved from colorPrimaryDark, plus 0 for
        // the background, to the same showTextOption overload used above.
        toolbar.showTextOption(on, title, getResources().getColor(R.color.colorPrimaryDark), 0, clickListener);
    }

    protected void configOptionTextButton(boolean on, String title, int textId, Drawable drawable, View.OnClickListener clickListener) {
        toolbar.showTextOption(on, title, textId, drawable, clickListener);
    }

    protected void configOptionTextButtonWithDrawable(boolean on, String title, int textId, Drawable bgIcon, Drawable drawable, boolean isReading, View.OnClickListener clickListener) {
        toolbar.showTextOptionDrawable(on, title, textId, bgIcon, drawable, isReading, clickListener);
    }

    protected void configLogo(boolean on) {
        // Showing the logo also makes the toolbar opaque again. Hiding the logo leaves the alpha
        // unchanged.
        if (on) {
            toolbar.showTitleImage(true);
            toolbar.setAlpha(1.0f);
        } else {
            toolbar.showTitleImage(false);
        }
    }

    protected void configTabBar() {
        // Screens that can go back hide the app tab bar, and the rest show it. Calling this after
        // setting canBack keeps the bar consistent with the current screen.
        if(canBack) {
            AppFlowController.getInstance().hideTabbar();
        } else {
            AppFlowController.getInstance().showTabbar();
        }
    }

}
