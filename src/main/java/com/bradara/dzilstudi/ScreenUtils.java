package com.bradara.dzilstudi;

import android.content.Context;
import android.content.res.Configuration;

/** Screen size queries used to pick a grid's column count. */
final class ScreenUtils
{
    private ScreenUtils() {}

    /** True on large and extra-large screens, by the configuration's screen size class. */
    static boolean isLargeScreen(Context context)
    {
        // screenLayout also holds other flags; the mask keeps only the size class.
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size classes rise from SMALL to XLARGE and UNDEFINED is 0, so this is true for LARGE
        // and XLARGE only.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Context context)
        {return context.getResources().getDisplayMetrics().widthPixels;}
}
