package com.teltano.randc.utilities;

/**
 * The version code of this build, which SplashScreen stores on first run.
 */
public class AppInfo {
    private static final int CURRENT_VERSION = 13;

    public static int getCurrentVersion() {
        return CURRENT_VERSION;
    }
}
