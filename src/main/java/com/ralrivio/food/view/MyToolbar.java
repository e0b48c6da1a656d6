/*
 * Wraps a Toolbar, finds its child views once in the constructor, and offers show, hide and style
 * calls for the title text, logo, back and cancel buttons, three extra icon buttons and a
 * right-side option shown either as an icon or as text. The title text and the logo replace each
 * other: showing one hides the other. Back and cancel share a slot: showCancel hides back, while
 * the two-argument showBack and showBackGone hide cancel. Back clicks are handled here and call
 * AppFlowController.backTransaction only after setClickable(true), because isClickable starts
 * false. The other buttons use listeners supplied by the caller.
 */
package com.ralrivio.food.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivio.food.R;
import com.ralrivio.food.util.AppFlowController;

public class MyToolbar implements View.OnClickListener {
    private Toolbar mToolbar;

    private Button cancelButton;
    private ImageButton backButton;
    private ImageButton secondButton;
    private ImageButton thirdButton;
    private ImageButton forthButton;
    private ImageButton rightOptionButton;
    private Button rightOptionTextButton;
    private TextView titleView;
    private ImageView titleImage;
    private View background;

    /**
     * This starts false, so the back button does nothing until setClickable(true) is called.
     */
    private boolean isClickable;

    /**
     * findViewById returns null for any id that is absent from this toolbar. backButton is used
     * right away, so it must exist, while showCancel checks cancelButton for null and tolerates
     * its absence.
     */
    public MyToolbar(Toolbar view) {
        this.mToolbar = view;
        cancelButton = (Button) view.findViewById(R.id.tool_bar_cancel_button);
        backButton = (ImageButton) view.findViewById(R.id.tool_bar_back_button);
        secondButton = (ImageButton) view.findViewById(R.id.tool_bar_second_button);
        thirdButton = (ImageButton) view.findViewById(R.id.tool_bar_third_button);
        forthButton = (ImageButton) view.findViewById(R.id.tool_bar_forth_button);
        rightOptionButton = (ImageButton) view.findViewById(R.id.tool_bar_right_option_button);
        rightOptionTextButton = (Button) view.findViewById(R.id.tool_bar_right_option_text_button);
        titleView = (TextView) view.findViewById(R.id.tool_bar_title);
        titleImage = (ImageView) view.findViewById(R.id.tool_bar_logo);
        background = view.findViewById(R.id.tool_bar_bg);
        backButton.setOnClickListener(this);
    }

    public Toolbar getmToolbar() {
        return mToolbar;
    }

    /**
     * A color of 0 is set as Color.TRANSPARENT, which is the fully transparent ARGB value. Any
     * other int is applied as an ARGB color.
     */
    public void setBackground(int color){
        if(color==0) {
            mToolbar.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mToolbar.setBackgroundColor(color);
        }
    }

    public void setTextColor(int color){
        if(color==0) {
            titleView.setTextColor(Color.TRANSPARENT);
        } else {
            titleView.setTextColor(color);
        }
    }

    public void show(boolean visible){
        if(visible) {
            mToolbar.setVisibility(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * The text is set even when hiding. Showing the title hides the logo, but hiding the title
     * does not bring the logo back.
     */
    public void showTitle(String title, boolean visible){
        titleView.setText(title);
        if(visible) {
            titleView.setVisibility(View.VISIBLE);
            titleImage.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    public void showTitleImage(boolean visible){
        if(visible) {
            titleImage.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        } else {
            titleImage.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE keeps the button's layout space. This overload leaves the cancel button and the
     * back icon as they are.
     */
    public void showBack(boolean visible) {
        if (visible) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When visible, this also hides cancel and picks the white or orange back icon. When hidden,
     * the button keeps its layout space.
     */
    public void showBack(boolean visible, boolean isWhite) {
        if (visible) {
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            if(isWhite)
            {
                backButton.setImageResource(R.drawable.icon_nav_back_white);
            } else {
                backButton.setImageResource(R.drawable.icon_nav_back_orange);
            }
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This works like the two-argument showBack, but hides the button with GONE, so neighbouring
     * views can take its space.
     */
    public void showBackGone(boolean visible, boolean isWhite) {
        if (visible) {
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            if(isWhite)
            {
                backButton.setImageResource(R.drawable.icon_nav_back_white);
            } else {
                backButton.setImageResource(R.drawable.icon_nav_back_orange);
            }
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is attached only when showing. Hiding makes back visible again but keeps the
     * earlier cancel listener, and with no cancel button in the layout the call changes nothing.
     */
    public void showCancel(boolean visible, View.OnClickListener listener) {
        if (cancelButton != null) {
            if (visible) {
                backButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(listener);
            } else {
                cancelButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hiding uses INVISIBLE and keeps the old icon and listener. The same holds for the third and
     * fourth buttons.
     */
    public void showSecondButton(boolean visible, int resId, View.OnClickListener listener) {
        if (visible) {
            secondButton.setVisibility(View.VISIBLE);
            secondButton.setImageResource(resId);
            secondButton.setOnClickListener(listener);
        } else {
            secondButton.setVisibility(View.INVISIBLE);
        }
    }

    public void showThirdButton(boolean visible, int resId, View.OnClickListener listener) {
        if (visible) {
            thirdButton.setVisibility(View.VISIBLE);
            thirdButton.setImageResource(resId);
            thirdButton.setOnClickListener(listener);
        } else {
            thirdButton.setVisibility(View.INVISIBLE);
        }
    }

    public void showForthButton(boolean visible, int resId, View.OnClickListener listener) {
        if (visible) {
            forthButton.setVisibility(View.VISIBLE);
            forthButton.setImageResource(resId);
            forthButton.setOnClickListener(listener);
        } else {
            forthButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike the numbered buttons, hiding also clears the listener, so an invisible option button
     * holds no click handler.
     */
    public void showOption(boolean visible, int resId, View.OnClickListener listener) {
        if (visible) {
            rightOptionButton.setVisibility(View.VISIBLE);
            rightOptionButton.setImageResource(resId);
            rightOptionButton.setOnClickListener(listener);
        } else {
            rightOptionButton.setVisibility(View.INVISIBLE);
            rightOptionButton.setOnClickListener(null);
        }
    }

    /**
     * Showing the text option hides the icon option, but hiding the text option does not bring the
     * icon back.
     */
    public void showTextOption(boolean visible, String text, View.OnClickListener listener) {
        if (visible) {
            rightOptionButton.setVisibility(View.INVISIBLE);
            rightOptionTextButton.setVisibility(View.VISIBLE);
            rightOptionTextButton.setText(text);
            rightOptionTextButton.setOnClickListener(listener);
        } else {
            rightOptionTextButton.setVisibility(View.INVISIBLE);
            rightOptionTextButton.setOnClickListener(null);
        }
    }

    /**
     * The colors are applied even when hiding. The fourth int parameter, fontColor, is set as the
     * button's background color.
     */
    public void showTextOption(boolean visible, String text, int textColor, int fontColor, View.OnClickListener listener) {
        showTextOption(visible, text, listener);
        rightOptionTextButton.setTextColor(textColor);
        rightOptionTextButton.setBackgroundColor(fontColor);
    }

    public void showTextOption(boolean visible, String text, int textColor, Drawable background, View.OnClickListener listener) {
        showTextOption(visible, text, listener);
        rightOptionTextButton.setTextColor(textColor);
        rightOptionTextButton.setBackground(background);
    }

    /**
     * The text button gets the drawable on its left side and stores isFollowing as its tag, so a
     * listener can read it back with getTag.
     */
    public void showTextOptionDrawable(boolean visible, String text, int textColor, Drawable background, Drawable left, boolean isFollowing, View.OnClickListener listener) {
        showTextOption(visible, text, listener);
        rightOptionTextButton.setTextColor(textColor);
        rightOptionTextButton.setBackground(background);
        rightOptionTextButton.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
        rightOptionTextButton.setTag(isFollowing);
    }

    /**
     * The alpha applies only to the background child view; the toolbar and its buttons keep their
     * own opacity.
     */
    public void setAlpha(float alpha){
        background.setAlpha(alpha);
    }

    public boolean isClickable() {
        return isClickable;
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    /**
     * Only backButton registers this object as its listener, so the id switch handles only that
     * case, and only while isClickable is true.
     */
    @Override
    public void onClick(View v) {
        if (isClickable()) {
            switch (v.getId()) {
                case R.id.tool_bar_back_button:
                    AppFlowController.getInstance().backTransaction();
                    break;
            }
        }
    }
}
