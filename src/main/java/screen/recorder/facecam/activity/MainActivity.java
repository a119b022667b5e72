/*
 * Main screen of the recorder. On API 21 and up it builds the pager, ad banner and action button
 * through MainHelper and AdsUtils. It answers SHOW_VIDEO, CROP_IMAGE and SHOW_IMAGE intents by
 * opening a video player or image fragment in a full-screen overlay container, and hideWindow
 * tears that overlay down again. PATH holds the file on display and is shared by these methods.
 * Below API 21 only a simple layout is shown, and the helper and ads objects are never created.
 * Each onCreate may also send a conversion event.
 */
package screen.recorder.facecam.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.telveza.ads.SDKManager;
import com.telveza.ads.tracking.ModernTracker;

import java.util.HashMap;
import java.util.Map;

import screen.recorder.facecam.R;
import screen.recorder.facecam.fragments.ImageCropFragment;
import screen.recorder.facecam.fragments.VideoPlayerFragment;
import screen.recorder.facecam.helpers.MainHelper;
import screen.recorder.facecam.utils.AdsUtils;
import screen.recorder.facecam.utils.CrashReportHandler;
import screen.recorder.facecam.utils.SharedPreferences;

public class MainActivity extends AppCompatActivity{


    /**
     * File shown in the overlay; an empty string means nothing is open.
     */
    private String PATH = "";
    /**
     * Set only while a video player is shown; image fragments leave it null, so they are neither
     * saved for restore nor explicitly removed by hideWindow.
     */
    private VideoPlayerFragment currentFragment;
    /**
     * Static flag, true between onStart and onStop, so code outside the activity can check whether
     * it is on screen.
     */
    public static boolean isRunning = false;
    private FrameLayout mainLayout;
    private View container;
    /**
     * True on pre-Lollipop devices, where helper and adsUtils stay null; onDestroy checks it
     * before touching them.
     */
    private boolean isLow;
    private int prevOrientation;
    private FragmentTransaction fragmentTransaction;
    private AdsUtils adsUtils;
    private MainHelper helper;
    private boolean forCrop;
    private Handler mHideHandler = new Handler();
    /**
     * Posted by hide() rather than run directly, and cancelled by show(), so it never reapplies
     * immersive mode after the overlay has closed.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Removal of status and navigation bar

            // Note that some of these constants are new as of API 16 (Jelly Bean)
            // and API 19 (KitKat). It is safe to use them, as they are inlined
            // at compile-time and do nothing on earlier devices.
            mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashReportHandler.attach(this);
        super.onCreate(savedInstanceState);
        SharedPreferences.initSharedPreferences(this);

        if (Build.VERSION.SDK_INT >= 21) {

            isLow = false;
            setContentView(R.layout.activity_main);
            helper = new MainHelper(this);
            helper.initPager();
            adsUtils = new AdsUtils();
            mainLayout = findViewById(R.id.main_layout);

            adsUtils.initBanner(this,helper.getBanner());
            helper.createButton();


            PackageManager pm = getPackageManager();
            // Makes sure this activity's component is enabled, without killing the app process.
            pm.setComponentEnabledSetting(
                    new ComponentName(this, MainActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            container = findViewById(R.id.container_layout);

            if (savedInstanceState != null){
                // On recreation the player is reopened from the saved PATH only when the requested
                // orientation differs from the last one stored in preferences.
                prevOrientation = SharedPreferences.getLastOrientation();
                if (getRequestedOrientation() != prevOrientation) {
                    PATH = savedInstanceState.getString("PATH");
                    if (PATH != null && !PATH.isEmpty()) {
                        showVideoPlayer(PATH);
                    }
                }
            }else{
                // A fresh start reads the launching intent; without a handled action, the overlay
                // is hidden.
                handleIntent(null);
            }
        } else {

            isLow = true;
            setContentView(R.layout.activity_main_low_api);

        }
        sendConversion();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // PATH is saved only while a video player is open, so only video playback is restored
        // after recreation.
        if (currentFragment != null) {
            outState.putString("PATH", PATH);
            outState.putInt("ORIENTATION",getRequestedOrientation());
        }
    }

    /**
     * A null argument means the activity's own intent is used. An action is acted on only while
     * the shared "showed" flag is false, and each handled case then sets it. No intent, no action
     * or a flag already set hides the overlay, while an unknown action does nothing.
     */
    private void handleIntent(Intent intent){
        if(intent == null) {
            intent = getIntent();
        }
        if (intent != null && intent.getAction() != null && !SharedPreferences.isShowed(this)) {
            switch (intent.getAction()) {
                case "SHOW_VIDEO":
                    getValuesFromIntent(intent);
                    showVideoPlayer(PATH);

                    SharedPreferences.setShowed(true);
                    break;
                case "CROP_IMAGE":
                    getValuesFromIntent(intent);
                    showImageCropper(PATH, true);

                    SharedPreferences.setShowed(true);
                    break;
                case "SHOW_IMAGE":
                    getValuesFromIntent(intent);
                    showImageCropper(PATH, false);

                    SharedPreferences.setShowed(true);
                    break;
            }
        }else{
            hideWindow();
        }
    }

    private void getValuesFromIntent(Intent i){
        // If extras exist but carry no "PATH", PATH becomes null rather than an empty string.
        if(i != null && i.getExtras() != null) {
            PATH = i.getStringExtra("PATH");
        }else{
            PATH = "";
        }

        // True only for CROP_IMAGE, so SHOW_IMAGE opens the same fragment in view-only mode.
        forCrop = i != null && i.getAction() != null && i.getAction().equals("CROP_IMAGE");

    }

    public void showImageCropper(String path, boolean forCrop){
        hide();
        ImageCropFragment imageCropFragment = new ImageCropFragment();
        imageCropFragment.setPATH(path);
        imageCropFragment.isForCrop(forCrop);
        currentFragment = null;
        // State loss is allowed on commit because this can run from onNewIntent, after the state
        // has already been saved.
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_layout, imageCropFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showVideoPlayer(String path){
        hide();
        final VideoPlayerFragment videoPlayerFragment = new VideoPlayerFragment();
        videoPlayerFragment.setPATH(path);
        currentFragment = videoPlayerFragment;
        fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_layout, videoPlayerFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }



    @Override
    protected void onNewIntent(Intent intent) {
        // Handled before the super call; getIntent is not replaced, so the new intent is passed in
        // directly.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Restores the system bars first, stops playback before removing the player fragment, then
     * hides the container and clears PATH.
     */
    public void hideWindow(){
        show();
        if (currentFragment != null){
            currentFragment.stopPlayer();
            fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(currentFragment);
            fragmentTransaction.commitAllowingStateLoss();
            currentFragment = null;
        }
        container.setVisibility(View.GONE);


        PATH = "";
    }

    public String getPATH() {
        return PATH;
    }

    private void hide() {

        // Posted to run after the current message, so the immersive flags land once the container
        // has become visible.
        mHideHandler.post(mHidePart2Runnable);
        container.setVisibility(View.VISIBLE);

    }

    @SuppressLint("InlinedApi")
    private void show() {

        mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Removes any pending hide runnable, so a queued immersive switch cannot undo this reset.
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        container.setVisibility(View.GONE);

    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDestroy() {
        sendBroadcast(new Intent("screen.record.TOGGLE_BUTTON"));
        super.onDestroy();
        // Turns the system touch indicator off when the activity is destroyed.
        android.provider.Settings.System.putInt(getContentResolver(), "show_touches", 0);
        isRunning = false;
        // helper and adsUtils exist only on API 21 and up.
        if (!isLow) {


            helper.destroyService();


            adsUtils.destroyBanner(helper.getBanner());

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    protected void onStop() {
        isRunning = false;
        // Clearing the intent means a later handleIntent(null) sees no intent and hides the overlay
        // instead of replaying the old action.
        setIntent(null);
        super.onStop();
    }

    /**
     * Fires on every third run count: 3, 6 and 9 send the event, while 0, 4 and 5 do not. Both
     * "pub" and "app" carry the user_id string.
     */
    private void sendConversion(){
        int runCount = SDKManager.getCountRunning(this);
        if ((runCount % 3 == 0) && runCount > 0) {
            Map<String, String> params = new HashMap<>();
            params.put("aff", getResources().getString(R.string.aff_id));
            params.put("pub", getResources().getString(R.string.user_id));
            params.put("app", getResources().getString(R.string.user_id));
            params.put("market", getResources().getString(R.string.market));

            ModernTracker.sendEvent(this, ModernTracker.TrackEvent.CONVERSION, params);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While the overlay is visible, Back closes it instead of leaving the activity.
        if(container != null && container.getVisibility() == View.VISIBLE){
            hideWindow();
        }else{
            super.onBackPressed();
        }
    }

    public MainHelper getHelper() {
        return helper;
    }
}
