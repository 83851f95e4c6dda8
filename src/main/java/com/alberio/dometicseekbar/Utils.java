/*
 * Converts dp to pixels using the display density; for example, 10 dp at density 2 gives 20 px.
 */
package com.alberio.dometicseekbar;

import android.content.Context;

public class Utils {
    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
