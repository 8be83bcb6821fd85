/*
 * Reads the display metrics of a context's resources to give pixel sizes.
 */
package com.lorvino.comm.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class UIUtil {

    public static int toPx(Context context, float dp) {
        // Adding 0.5 rounds instead of truncating: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5,
        // where a plain cast would give 4.
        return (int) (dp * metrics(context).density + 0.5f);
    }

    public static int getWidthPixels(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getheightPixels(Context context) {
        return metrics(context).heightPixels;
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
