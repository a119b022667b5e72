// Stand-in for the ad SDK's logger: writes to the Android log.
package com.telveza.ads.utils;

import android.util.Log;

public class Logger {
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
