/*
 * Maps the stored player_type string to a PlayerType, with STREAM as the default.
 */
package com.garvevik.alarm.clock;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // A stored string that is not a PlayerType name makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
