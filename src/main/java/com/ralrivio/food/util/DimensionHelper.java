package com.ralrivio.food.util;

import android.content.Context;

/**
 * Screen size helpers.
 */
public class DimensionHelper {

    /**
     * The server keeps each picture as 0.jpg (largest), 1.jpg and 2.jpg (smallest). Screens of
     * density 3 (xxhdpi) and up get 0, density 2 (xhdpi) and up get 1, and the rest get 2.
     */
    public static int getServerImageIndex(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density >= 3.0f) {
            return 0;
        } else if (density >= 2.0f) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Rounded to the nearest pixel; 34 dp at density 2 gives 68 px.
     */
    public static int getPixelFromDp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
