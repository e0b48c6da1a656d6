package com.ralrivio.food.view;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A URL span drawn without an underline. Clicks open the URL as a plain URLSpan does.
 */
public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url, Context context) {
        // Only the URL is kept; drawing needs nothing from the context.
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
