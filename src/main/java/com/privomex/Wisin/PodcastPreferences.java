/*
 * One static lookup of app-wide settings, read from the default shared preferences.
 */
package com.privomex.Wisin;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app-wide player settings.
 */
final class PodcastPreferences {

    /** The stored player type (its name under "PlayerType"), STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
