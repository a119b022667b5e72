// Stand-in for the ad SDK's tracker: its server can't be had, so events go to the log.
package com.telveza.ads.tracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class ModernTracker {
    private static final String TAG = "ModernTracker";

    public enum TrackEvent {
        CONVERSION
    }

    public static void sendEvent(Context context, TrackEvent event, Map<String, String> params) {
        Log.i(TAG, event + " " + context.getPackageName() + " " + params);
    }
}
