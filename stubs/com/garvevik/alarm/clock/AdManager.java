// Stand-in for the ad service: no ad network is rebuilt here. loadAd leaves the ad container
// empty and refresh does nothing.
package com.garvevik.alarm.clock;

import android.content.Context;
import android.view.ViewGroup;

public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Context context, ViewGroup container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void refresh() {
    }
}
