/*
 * Converts density-independent pixels to screen pixels using the display density.
 */
package com.alberio.dometicui;

import android.content.Context;

public class Utils {
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
