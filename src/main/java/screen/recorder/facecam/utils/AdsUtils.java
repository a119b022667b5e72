/*
 * Wraps an ad SDK for activities: initBanner loads a banner and reveals it once an ad arrives,
 * destroyBanner frees it, and showFullScreen replaces any existing interstitial and shows the new
 * one as soon as it is ready.
 */
package screen.recorder.facecam.utils;

import android.app.Activity;
import android.view.View;

import com.telveza.ads.Interstitial;
import com.telveza.ads.SDKManager;
import com.telveza.ads.ad.AdParametersBuilder;
import com.telveza.ads.ad.models.Ad;
import com.telveza.ads.views.BannerView;

public class AdsUtils {

    /**
     * Does nothing when the context is null, and does nothing with the built parameters when the
     * banner is null.
     */
    public void initBanner(Activity context, final BannerView bannerView){
        if(context != null) {
            AdParametersBuilder paramsBuilder = AdParametersBuilder.createTypicalBuilder(context);


            if (bannerView != null) {
                bannerView.loadAd(paramsBuilder.build());
                bannerView.setLoadingOnBackground(true);
                bannerView.setListener(new BannerView.Listener() {
                    @Override
                    public void onAdLoaded() {
                        // The banner is made visible only when an ad loads; a failed load leaves
                        // its visibility unchanged.
                        bannerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdLoadFailed(){

                    }

                });
            }
        }

    }

    public void destroyBanner(BannerView bannerView){
        if(bannerView != null){
            bannerView.destroy();
        }
    }

    public void showFullScreen(Activity context){
        // Destroys the previous interstitial first, so that only one exists at a time.
        SDKManager.destroyInterstitialAd();
        SDKManager.createInterstitialAd(context);
        SDKManager.setInterstitialListener(new Interstitial.InterstitialListener() {
            @Override
            public void onAdReady(Ad ad) {
                // Shows the ad immediately once it is ready; all other callbacks are ignored.
                SDKManager.showInterstitialAd();
            }

            @Override
            public void onOptLoadFailed(Interstitial.ErrorCode errorCode) {

            }

            @Override
            public void onAdReadyFailed(Interstitial.ErrorCode errorCode) {

            }

            @Override
            public void onAdShow(Ad ad) {

            }

            @Override
            public void onAdClick(Ad ad) {

            }

            @Override
            public void onDismiss(Ad ad) {

            }
        });

        // The preload is started only after the listener is set, so the ready callback reaches
        // this listener.
        SDKManager.preloadInterstitialAd();
    }
}
