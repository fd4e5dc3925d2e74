/*
 * Looks up a screen's title by building a string resource name from that screen's class entry.
 */
package com.garvevik.alarm.clock;

import android.content.Context;
import android.content.res.Resources;

/**
 * Title of the screen at an index of activity_000_classes: the string named
 * "<class>_activity_title", or the app name when there is none.
 */
final class ScreenTitles {

    private ScreenTitles() {
    }

    static String get(Context context, int index) {
        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // For example, an entry of "Main" looks up the string named Main_activity_title.
            // getIdentifier returns 0 when no such string exists, and the code then falls through
            // to the app name.
            int id = res.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return res.getString(id);
            }
        }
        return res.getString(R.string.app_name);
    }
}
