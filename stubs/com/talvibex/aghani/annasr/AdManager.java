package com.talvibex.aghani.annasr;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screen calls it where ads would be
 * prepared, and it shows none.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Where the ad service would prepare the screen's ad; no ad is shown. */
    public static void prepare() {
    }

    /** Where the ad service would refresh its ad when the screen restarts; no ad is shown. */
    public static void onRestart() {
    }
}
