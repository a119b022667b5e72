// Stand-in for the ad SDK's full-screen ad: a plain dialog with the word "Ad". No network.
package com.telveza.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.telveza.ads.ad.models.Ad;

public class Interstitial {
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Ad ad = new Ad();
    private InterstitialListener listener;
    private AlertDialog dialog;

    Interstitial(Activity activity) {
        this.activity = activity;
    }

    void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * The placeholder is always ready: onAdReady is posted on the main thread.
     */
    void preload() {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onAdReady(ad);
            }
        });
    }

    void show() {
        dialog = new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setOnDismissListener(d -> {
                    if (listener != null) {
                        listener.onDismiss(ad);
                    }
                })
                .show();
        if (listener != null) {
            listener.onAdShow(ad);
        }
    }

    void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public enum ErrorCode {
        NO_FILL, NETWORK_ERROR
    }

    public interface InterstitialListener {
        void onAdReady(Ad ad);

        void onOptLoadFailed(ErrorCode errorCode);

        void onAdReadyFailed(ErrorCode errorCode);

        void onAdShow(Ad ad);

        void onAdClick(Ad ad);

        void onDismiss(Ad ad);
    }
}
