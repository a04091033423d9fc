/*
 * Converts between dp and px with the screen density, rounding to nearest: 10 dp at density 1.5
 * gives (int)(15 + 0.5) = 15 px.
 */
package com.dortabex.util;

import android.content.Context;

/**
 * dp 与 px 互转
 */
public class DisplayUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
