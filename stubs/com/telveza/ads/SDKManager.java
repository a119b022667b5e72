// Stand-in for the ad SDK's entry point (com.telveza.ads), which no registry serves: it counts the
// app's runs itself and drives one placeholder interstitial. No network.
package com.telveza.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SDKManager {
    private static final String PREFS = "com.telveza.ads.SDKManager";
    private static final String COUNT_RUNNING = "COUNT_RUNNING";
    private static Interstitial interstitial;

    /**
     * Nothing else starts the SDK, so each call counts one run of the app and returns the count.
     */
    public static int getCountRunning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = prefs.getInt(COUNT_RUNNING, 0) + 1;
        prefs.edit().putInt(COUNT_RUNNING, count).apply();
        return count;
    }

    public static void createInterstitialAd(Activity activity) {
        interstitial = new Interstitial(activity);
    }

    public static void setInterstitialListener(Interstitial.InterstitialListener listener) {
        if (interstitial != null) {
            interstitial.setListener(listener);
        }
    }

    public static void preloadInterstitialAd() {
        if (interstitial != null) {
            interstitial.preload();
        }
    }

    public static void showInterstitialAd() {
        if (interstitial != null) {
            interstitial.show();
        }
    }

    public static void destroyInterstitialAd() {
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }
}
