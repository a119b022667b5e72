// Stand-in for the ad SDK's banner: a plain bar with the word "Ad" that "loads" at once. No network.
package com.telveza.ads.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Map;

public class BannerView extends TextView {
    private Listener listener;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#FFC107"));
        setTextColor(Color.BLACK);
    }

    /**
     * The listener is set after this call, so onAdLoaded is posted rather than called here.
     */
    public void loadAd(Map<String, String> parameters) {
        setText("Ad");
        post(() -> {
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    public void setLoadingOnBackground(boolean loadingOnBackground) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
        setVisibility(GONE);
    }

    public interface Listener {
        void onAdLoaded();

        void onAdLoadFailed();
    }
}
