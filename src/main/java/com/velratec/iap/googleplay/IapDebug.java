package com.velratec.iap.googleplay;

import android.util.Log;

/**
* Provide an ability to debug using different levels of logging.
*/
public final class IapDebug {
    /**
     * A message prints when this level is at or above its own level. The default shows errors
     * only.
     */
    public static int level = IapDebug.LEVEL_ERRORS_ONLY;

    // Disabled
    public static final int LEVEL_DISABLED = 0;
    // Errors only
    public static final int LEVEL_ERRORS_ONLY = 1;
    // Errors and warnings
    public static final int LEVEL_ERRORS_AND_WARNINGS = 2;
    // All messages
    public static final int LEVEL_VERBOSE = 3;

    public static void logError(String tag, String message) {
        if (level >= LEVEL_ERRORS_ONLY)
            Log.e(tag, "[Error] " + message);
    }

    public static void logWarning(String tag, String message) {
        // Warnings are logged at info priority, marked with a "[Warning]" prefix.
        if (level >= LEVEL_ERRORS_AND_WARNINGS)
            Log.i(tag, "[Warning] " + message);
    }

    public static void logDebug(String tag, String message) {
        if (level >= LEVEL_VERBOSE)
            Log.d(tag, "[Info] " + message);
    }

}
