package com.almefen.changer.Helpers;

import android.content.Context;

public class ImageHelper {
    /**
     * Density-independent pixels to screen pixels; e.g. 5dp at 480 dpi is 15 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        // 160 dpi is the baseline, where one dp is one pixel.
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }
}
