package com.ralrivio.food.util;

import android.content.Context;
import android.net.Uri;

/**
 * Addresses of the suggestion forms. The form ids are placeholders.
 */
public class GoogleFormHelper {

    private static final String SUGGEST_RESTAURANT_FORM_URL =
            "https://docs.google.com/forms/d/e/SUGGEST_RESTAURANT_FORM/viewform";

    private static final String SUGGEST_RESTAURANT_PREFILL_FIELD = "entry.1";

    private static final String SUGGEST_THEME_FORM_URL =
            "https://docs.google.com/forms/d/e/SUGGEST_THEME_FORM/viewform";

    /**
     * A non-null prefill is put into the form's restaurant field.
     */
    public static String getSuggestRestaurantUrl(Context context, String prefill) {
        if (prefill == null) {
            return SUGGEST_RESTAURANT_FORM_URL;
        }
        return Uri.parse(SUGGEST_RESTAURANT_FORM_URL).buildUpon()
                .appendQueryParameter(SUGGEST_RESTAURANT_PREFILL_FIELD, prefill)
                .build().toString();
    }

    public static String getSuggestThemeUrl() {
        return SUGGEST_THEME_FORM_URL;
    }
}
