/*
 * Pixel measures of the display: dp-to-pixel conversion using the display density, the full screen
 * width and height, and the visible window height of an Activity.
 */
package com.fenromex.story.mobile.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸
 */
public class ScreenUtils {

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 2.75 is 27.5, which gives 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * 应用窗口可见区域的高度（不含状态栏），不是 Activity 时为屏幕高度
     */
    public static int getWindowHeight(Context context) {
        // The visible frame leaves out areas covered by system windows. A zero height, such as
        // before layout, falls back to the screen height.
        if (context instanceof Activity) {
            Rect rect = new Rect();
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            if (rect.height() > 0) {
                return rect.height();
            }
        }
        return getScreenHeight(context);
    }
}
