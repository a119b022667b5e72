/*
 * Records the screen to an MP4 file from a foreground request, with a countdown overlay, an
 * optional floating camera preview and a save dialog afterwards. A START_RECORD action with no
 * media projection opens the consent activity; with one, startTimer shows a countdown whose finish
 * calls startRecord. startRecord builds the MediaRecorder, mirrors the screen into its surface
 * through a VirtualDisplay, and notifies the notification service. STOP_RECORD runs stopRecord,
 * which releases the recorder, display and projection and, if the file was written, registers it
 * and shows the save dialog. The static projection and the record-running flag in
 * SharedPreferences are the state that gates each step.
 */
package screen.recorder.facecam.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.facecam.R;
import screen.recorder.facecam.activity.GetMediaProjActivity;
import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.utils.EventCatalogChange;
import screen.recorder.facecam.utils.SharedPreferences;
import screen.recorder.facecam.views.CamView;
import screen.recorder.facecam.views.OverlayedViewDialog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ServiceRecord extends Service {
    /**
     * Static so the consent activity can hand it over through setMediaProject before any instance
     * uses it; null means consent is needed, and stopRecord sets it back to null after stopping
     * it, so each new recording asks again.
     */
    private static MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * These defaults are replaced in onCreate by the stored display size, and again by initValues
     * with the chosen settings size before each recorder is built.
     */
    private int width = 720;
    private int height = 1080;
    private int dpi = 240;

    /**
     * Maps the Surface rotation constants to degrees; read only by getOrientation.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Month, day, year, then hour, minute and second, so two recordings started in the same second
     * get the same file name.
     */
    private static final String DATE_FORMAT = "MMddyyyy_HHmmss";
    private String folder;
    /**
     * Set by getFile for each new recorder, then used to delete a failed recording, to register a
     * saved one and to hand to the save dialog.
     */
    private File currentFile;

    private CamView mCamView;
    private WindowManager wm;
    /**
     * True only while a CamView was built without a camera access error; it is cleared when the
     * preview is torn down, so later camera calls are skipped.
     */
    private boolean isCamera;
    private LinearLayout layoutTimerPreview;
    private TextView textTimerPreview;
    private CountDownTimer timer;
    /**
     * Keeps a second START_RECORD from inflating another overlay and restarting the countdown
     * while one is already running; cleared in the timer's onFinish.
     */
    private boolean isStarted;
    private HandlerThread serviceThread;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but all of them give the same service instance to the
        // caller.
        return new RecordBinder();
    }

    public class RecordBinder extends Binder {

        public ServiceRecord getRecordService() {
            return ServiceRecord.this;
        }
    }

    /**
     * Handles the record actions sent to the service
     */
    @SuppressLint("PrivateApi")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The three actions are checked independently; a null intent, as on a sticky restart,
        // matches none of them and does nothing.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("START_RECORD")) {
            if (mediaProjection == null) {
                // Without a projection the consent screen is opened with the value RECORD; no
                // countdown starts here.
                Intent consentIntent = new Intent(this, GetMediaProjActivity.class);
                SharedPreferences.setGeted(false);
                consentIntent.putExtra("VALUE", "RECORD");
                consentIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(consentIntent);
            } else {
                // Closes the notification shade and other system dialogs so they are not the first
                // frames of the recording.
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                startTimer();
            }
        }

        if (intent != null && intent.getAction() != null && intent.getAction().equals("START_RECORD_WITHOUT")) {
            startRecord();
        }
        if (intent != null && intent.getAction() != null && intent.getAction().equals("STOP_RECORD")) {
            stopRecord();
        }
        // START_STICKY lets the system restart the service after it is killed, which delivers a
        // null intent that the checks above ignore.
        return START_STICKY;
    }

    @SuppressLint({"InflateParams", "RtlHardcoded"})
    private void initOverlayView() {

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        // timer
        layoutTimerPreview = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_buttons, null);
        textTimerPreview = layoutTimerPreview.findViewById(R.id.text_timer);
        layoutTimerPreview.setVisibility(View.GONE);
        // Full-screen overlay that never takes focus, so key input still goes to the app
        // underneath.
        WindowManager.LayoutParams paramsBack = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        paramsBack.gravity = Gravity.CENTER;
        wm.addView(layoutTimerPreview, paramsBack);

        // camera
        try {
            // CamView can throw CameraAccessException; the preview is then left out and isCamera
            // stays false.
            mCamView = new CamView(this);
            isCamera = true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            isCamera = false;
        }

        // The preview window is added only when both the camera opened and the user enabled it.
        if (isCamera && SharedPreferences.isCamEnabled()) {
            WindowManager.LayoutParams params = getCamParams();
            wm.addView(mCamView, params);
        }
    }

    @SuppressLint("RtlHardcoded")
    private WindowManager.LayoutParams getCamParams() {
        WindowManager.LayoutParams params;
        int camViewWidth = SharedPreferences.getDisplayWidth();

        // The preview size is derived from the stored display width: a width of 720 gives 480 by
        // 320 pixels.
        params = new WindowManager.LayoutParams(
                (int) (camViewWidth / 1.5), (int) (camViewWidth / 2.25),
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // A stored camera gravity of 0 pins the preview to the start edge; any other value reuses
        // the button gravity.
        if (SharedPreferences.getCamGravity() == 0) {
            params.gravity = Gravity.START;
        } else {
            params.gravity = SharedPreferences.getButtonGravity();
        }

        // The last position is restored only when its X is non-zero, so a saved X of 0 falls back
        // to the gravity position even if Y is set.
        if (SharedPreferences.getLastCamPositionX() != 0) {
            params.x = (int) SharedPreferences.getLastCamPositionX();
            params.y = (int) SharedPreferences.getLastCamPositionY();
        }
        // The preview receives the same params and window manager that are used to add it.
        mCamView.setParams(params, wm);
        return params;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a live camera preview is told about the new orientation.
        if (isCamera) {
            mCamView.setOrientation();
        }
    }

    /**
     * Adds a half-transparent black full-screen layer, then the save dialog above it; the dialog
     * gets the window manager, the file just recorded and that background layout.
     */
    private void initOverlayDialog() {
        if (wm == null) {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.parseColor("#80000000"));
        WindowManager.LayoutParams paramsBackground = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        paramsBackground.gravity = Gravity.CENTER;
        wm.addView(layout, paramsBackground);

        // The service context carries no activity theme, so the dialog is inflated through a
        // wrapper that applies AppTheme.
        Context ctx = new ContextThemeWrapper(this, R.style.AppTheme);
        OverlayedViewDialog dialogSaveFile = (OverlayedViewDialog) LayoutInflater.from(ctx).inflate(R.layout.overlay_dialog_save, null);
        dialogSaveFile.setWindowManager(wm);
        dialogSaveFile.setFile(currentFile);
        dialogSaveFile.setBackgroundLayout(layout);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        dialogSaveFile.setParams(params);
        wm.addView(dialogSaveFile, params);
    }

    private void removeOverlayView() {
        if (layoutTimerPreview != null) {
            layoutTimerPreview.setVisibility(View.GONE);
            if (ViewCompat.isAttachedToWindow(layoutTimerPreview)) {
                wm.removeView(layoutTimerPreview);
            }
        }
        // This removes the timer and the camera preview from the window manager, as the next
        // countdown adds new ones.
        if (mCamView != null) {
            // Clearing the flag first makes later orientation changes skip the stopped camera.
            isCamera = false;
            mCamView.stopCam();
            if (ViewCompat.isAttachedToWindow(mCamView)) {
                mCamView.destroyCam();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences must be initialised before the display size is read from them.
        SharedPreferences.initSharedPreferences(getApplicationContext());
        setConfig(SharedPreferences.getDisplayWidth(), SharedPreferences.getDisplayHeight(), SharedPreferences.getDisplayDpi());
        // Started here and quit in onDestroy; no other code in this class posts work to it.
        serviceThread = new HandlerThread("service_thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();

        // Four seconds with one-second ticks: the first tick, above 3000 ms left, shows the
        // overlay, and later ticks show the remaining whole seconds, since integer division
        // truncates, for example 2999 ms shows 2.
        timer = new CountDownTimer(4000, 1000) {
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished <= 3000) {
                    long number = millisUntilFinished /1000;
                    textTimerPreview.setText(String.valueOf(number));
                } else {
                    layoutTimerPreview.setVisibility(View.VISIBLE);
                }
            }

            public void onFinish() {
                // The overlay is hidden and isStarted cleared before startRecord so a later
                // START_RECORD can run a new countdown.
                timer.cancel();
                isStarted = false;
                layoutTimerPreview.setVisibility(View.GONE);
                startRecord();
            }
        };
    }

    @Override
    public void onDestroy() {
        // The broadcast is sent whenever the service is destroyed, whether or not a recording was
        // running.
        sendBroadcast(new Intent("screen.record.TOGGLE_BUTTON"));
        if (layoutTimerPreview != null) {
            layoutTimerPreview.setVisibility(View.GONE);
        }
        serviceThread.quit();
        super.onDestroy();
    }

    @SuppressLint("HandlerLeak")
    public static void setMediaProject(MediaProjection project) {
        // Called from outside the service to supply the projection granted by the user; a null
        // value forces the consent flow again.
        mediaProjection = project;
    }

    public void setConfig(int width, int height, int dpi) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    /**
     * Start recording
     */
    public void startRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                initUtils();
                // A recorder error broadcasts the toggle and clears the running flag, so the next
                // stop request finds nothing running.
                mediaRecorder.setOnErrorListener((mr, what, extra) -> {
                    sendBroadcast(new Intent("screen.record.TOGGLE_BUTTON"));
                    SharedPreferences.setRecordRunning(false, this);
                });
                mediaRecorder.start();
                // The flag is set after start succeeds; startTimer has already set it, and
                // initUtils requires it.
                SharedPreferences.setRecordRunning(true, this);
                switchButton();
            } catch (Exception e) {
                e.printStackTrace();
                Intent consentIntent = new Intent(this, GetMediaProjActivity.class);
                SharedPreferences.setGeted(false);
                consentIntent.putExtra("VALUE", "RECORD_WITHOUT");
                consentIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(consentIntent);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.toast_low_api), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the SWITCH_BUTTON action to ServiceNotification after both start and stop.
     */
    private void switchButton() {
        Intent intentStart = new Intent(this, ServiceNotification.class);
        intentStart.setAction("SWITCH_BUTTON");
        startService(intentStart);
    }

    private void initUtils() {
        SharedPreferences.initSharedPreferences(this);

        // Nothing is built unless a projection exists and the running flag is already set;
        // otherwise mediaRecorder keeps its old value.
        if (mediaProjection != null && SharedPreferences.isRecordRunning(this)) {

            // Writes the system show_touches setting from the user preference for the length of
            // the recording; stopRecord resets it to 0.
            if (SharedPreferences.isShowingTouches()) {
                Settings.System.putInt(getContentResolver(), "show_touches", 1);
            } else {
                Settings.System.putInt(getContentResolver(), "show_touches", 0);
            }

            if (isCamera && SharedPreferences.isCamEnabled()) {
                mCamView.startCam();
                isCamera = true;
            }
            // The recorder must be prepared first, because createVirtualDisplay renders into its
            // surface.
            initRecorder();
            createVirtualDisplay();
        }
    }

    // TODO pause
    public void pauseRecord() {
        mediaRecorder.stop();
    }

    // TODO resume
    public void resumeRecord() {
        mediaRecorder.start();
    }

    /**
     * Stop recording
     */
    public void stopRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The running flag makes a repeated stop do nothing, since it is cleared before
                // anything is released.
                if (SharedPreferences.isRecordRunning(this)) {
                    SharedPreferences.setRecordRunning(false, this);
                    if (SharedPreferences.isShowingTouches()) {
                        Settings.System.putInt(getContentResolver(), "show_touches", 0);
                    }
                    removeOverlayView();
                    // The recorder is stopped before its virtual display and the projection are
                    // released. A stop right after the start throws, as the recorder has no valid
                    // data yet: that file is deleted, and the rest is released all the same.
                    boolean isSaved = true;
                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        isSaved = false;
                        currentFile.delete();
                        Toast.makeText(this, getResources().getString(R.string.text_not_saved), Toast.LENGTH_LONG).show();
                    }
                    // Reset and release run whether or not stop succeeded, followed by the display
                    // and then the projection.
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    virtualDisplay.release();
                    mediaProjection.stop();
                    mediaProjection = null;
                    switchButton();
                    // Only a successfully stopped file is registered and offered in the save
                    // dialog.
                    if (isSaved) {
                        updateContent();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.toast_low_api), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records this class as the last destroyed one, adds the file to the media store, notifies
     * local listeners, bumps the video counter, then shows the save dialog.
     */
    private void updateContent() {
        SharedPreferences.setLastDestroy(getClass().getCanonicalName());

        ContentValues content = new ContentValues();
        // The row is keyed by the file's absolute path in the DATA column of the external files
        // collection.
        content.put(MediaStore.MediaColumns.DATA, String.valueOf(currentFile));
        getContentResolver().insert(MediaStore.Files.getContentUri("external"), content);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("screen.record.facecam.RECORD_STOP"));

        // The counter is read and written back in two calls, incrementing the stored count by one
        // per saved recording.
        SharedPreferences.setCountRecordedVideos(SharedPreferences.getCountRecordedVideos() + 1);
        Toast.makeText(this, getResources().getString(R.string.text_video_saved) + " " + folder, Toast.LENGTH_LONG).show();

        initOverlayDialog();

        if (isCamera && SharedPreferences.isCamEnabled()) {
            mCamView.destroyCam();
            isCamera = false;
        }
        try {
            // The catalog event is posted only while MainActivity reports itself running; any
            // failure while posting is just logged.
            if (MainActivity.isRunning) {
                EventBus.getDefault().post(new EventCatalogChange("true"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates the save folder if it is missing, then names the file from the current time in the
     * default locale.
     */
    private File getFile() {
        File file = new File(SharedPreferences.getCurrentSaveFolder());
        // Stored so the saved toast can show the folder.
        folder = String.valueOf(file);
        if (!file.exists()) {
            file.mkdirs();
        }
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String formattedDate = df.format(c.getTime());
        currentFile = new File(folder, formattedDate + ".mp4");
        return currentFile;
    }

    private void createVirtualDisplay() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The screen is mirrored at the configured width, height and dpi straight into the
                // recorder's input surface, with no callback or handler.
                virtualDisplay = mediaProjection.createVirtualDisplay(
                        "MainScreen",
                        width,
                        height,
                        dpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mediaRecorder.getSurface(),
                        null,
                        null);
            }
        } catch (Exception e) {
            // A failure here, such as a recorder that failed to prepare, reopens the consent
            // activity with RECORD_WITHOUT.
            Intent consentIntent = new Intent(this, GetMediaProjActivity.class);
            SharedPreferences.setGeted(false);
            consentIntent.putExtra("VALUE", "RECORD_WITHOUT");
            consentIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(consentIntent);
        }
    }

    @SuppressLint({"InlinedApi", "WrongConstant"})
    private void initRecorder() {
        initValues();
        mediaRecorder = new MediaRecorder();
        // Audio source and audio encoder are both set only when sound is on, so a silent recording
        // has no audio track.
        if (SharedPreferences.isSoundsOn()) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(getFile().getAbsolutePath());
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (SharedPreferences.isSoundsOn()) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        // The bit rate grows with dpi: 240 dpi gives 1024 × 240 × 15 = 3,686,400 bits per second.
        mediaRecorder.setVideoEncodingBitRate(1024 * dpi * 15);
        mediaRecorder.setVideoFrameRate(30);
        int rotation = getOrientation();
        mediaRecorder.setOrientationHint(rotation);
        // A prepare failure is only logged; the surface request in createVirtualDisplay then fails
        // and is handled there.
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int getOrientation() {
        int rotation;
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
            rotation = ORIENTATIONS.get(rotation + 90);
        } else {
            rotation = ORIENTATIONS.get(Surface.ROTATION_0);
        }
        return rotation;
    }

    /**
     * The recording size comes from the display settings size, while dpi comes from the stored
     * display dpi.
     */
    private void initValues() {
        SharedPreferences.initSharedPreferences(this);
        width = SharedPreferences.getDisplaySettingsWidth();
        height = SharedPreferences.getDisplaySettingsHeight();
        dpi = SharedPreferences.getDisplayDpi();
    }

    public void startTimer() {
        // Runs only with a projection and no recording in progress; setting the flag here makes
        // the check in initUtils pass when the countdown ends.
        if (!SharedPreferences.isRecordRunning(this) && mediaProjection != null) {
            SharedPreferences.setRecordRunning(true, this);
            // isStarted blocks a second overlay and countdown while one is already running.
            if (!isStarted) {
                initOverlayView();
                layoutTimerPreview.setVisibility(View.VISIBLE);
                isStarted = true;
                timer.start();
            }
        }
    }
}
