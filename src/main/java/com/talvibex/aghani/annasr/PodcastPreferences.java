/*
 * Reads the chosen player type from the app's default shared preferences, where it is stored under
 * one key.
 */
package com.talvibex.aghani.annasr;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player type kept in the default preferences, STREAM when none is kept. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
