/*
 * Takes one screenshot through a MediaProjection. A START_SCREEN command either asks
 * GetMediaProjActivity for projection permission or mirrors the screen into a one-image
 * ImageReader. The first frame accepted is turned into a Bitmap, saved as a JPEG in the save
 * folder's screenshots directory, and flashed in a full-screen overlay. When that animation ends,
 * the overlay and capture are released and a save dialog overlay is shown for the new file. The
 * isScreened and isStartedAnim flags gate the frame listener so that later frames are skipped once
 * a capture is under way or done.
 */
package screen.recorder.facecam.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.facecam.R;
import screen.recorder.facecam.activity.GetMediaProjActivity;
import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.utils.EventCatalogChange;
import screen.recorder.facecam.utils.SharedPreferences;
import screen.recorder.facecam.views.OverlayedViewDialog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ServiceScreenShot extends Service{

    /**
     * File name pattern: month, day and year, then hours, minutes and seconds. Two captures in the
     * same second get the same name, so the later write replaces the earlier file.
     */
    private static final String DATE_FORMAT = "MMddyyyy_HHmmss";


    /**
     * Set by getFile for each capture and later handed to the save dialog.
     */
    private File currentFile;

    private WindowManager wm;
    private ImageView imageView;
    private LinearLayout imageLayout;


    private Animation anim;
    /**
     * True from the start of the flash animation until it ends. While true, the frame listener
     * ignores frames and startScreenAnim does not restart the animation.
     */
    private boolean isStartedAnim = false;


    /**
     * Capture size in pixels, read from SharedPreferences. dpi is only read in initReader.
     */
    private int width;
    private int height;
    private int dpi;


    /**
     * Static flag: becomes true once a capture is saved or has failed, and is reset by each
     * START_SCREEN command.
     */
    private static boolean isScreened = false;


    /**
     * Absolute path of the screenshots directory, shown in the saved toast.
     */
    private String folder;

    private static ImageReader reader;
    private VirtualDisplay virtualDisplay;

    private static MediaProjectionManager projectionManager;
    /**
     * Static, so it outlives this service instance. Null means permission has to be requested
     * before any capture.
     */
    private static MediaProjection mMediaProjection;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class ScreenShotBinder extends Binder {
        /**
         * Gives bound clients the running service instance so they can call its public methods.
         */
        public ServiceScreenShot getScreenShotService() {
            return ServiceScreenShot.this;
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new ScreenShotBinder();
    }


    @RequiresApi(api =  Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart redelivers a null intent, which is ignored here.
        if(intent == null){
            return START_STICKY;
        }

        if(!Objects.equals(intent.getAction(), "START_SCREEN")){
            return START_STICKY;
        }



        // Clears the done flag so the next frame can be captured.
        isScreened = false;
        anim = AnimationUtils.loadAnimation(this, R.anim.screenanimation);

        SharedPreferences.initSharedPreferences(this.getApplicationContext());
        width = SharedPreferences.getDisplayWidth();
        height = SharedPreferences.getDisplayHeight();

        projectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);

        // With no projection yet, only the permission activity is started and no capture begins
        // here.
        if(mMediaProjection == null){
            Intent intentEmpty = new Intent(this, GetMediaProjActivity.class);
            SharedPreferences.setGeted(false);
            // NEW_TASK is needed because the activity is started from a Service context.
            intentEmpty.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentEmpty.putExtra("VALUE","SCREEN");

            startActivity(intentEmpty);

        } else{
            initReader();
        }
        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate() {
        super.onCreate();
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startScreen() {
        // A capture still pending from an earlier command is released before it is replaced.
        if (virtualDisplay != null) {
            tearDown();
        }

        // maxImages is 1, so each acquired image has to be closed before another frame can be
        // acquired.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        Surface surface = reader.getSurface();
        try {
            // AUTO_MIRROR copies the default display into the reader's surface at the stored
            // width, height and dpi.
            virtualDisplay = mMediaProjection.createVirtualDisplay(
                    "ScreenshotScreen", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, null, null);
        } catch (Exception e){
            // If creating the display throws, permission is requested again in the same way as in
            // onStartCommand.
            Intent intentEmpty = new Intent(this, GetMediaProjActivity.class);
            SharedPreferences.setGeted(false);
            intentEmpty.putExtra("VALUE","SCREEN");
            intentEmpty.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentEmpty);
        }

        // A null handler makes the callback run on the looper of the thread that registers it.
        reader.setOnImageAvailableListener(reader -> {
            Image image = null;
            try {
                image = reader.acquireLatestImage();
                if (image != null) {
                    if(!isScreened){
                        if(!isStartedAnim){
                            getScreen(image);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (image != null) {
                    image.close();
                }
            }
        }, null);
    }


    /**
     * Starts the flash on the preview overlay. When it ends, the listener shuts down the capture
     * and opens the save dialog.
     */
    private void startScreenAnim(final ImageView view){

        // Normally loaded in onStartCommand; this is a fallback when that has not happened.
        if(anim == null) {
            anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.screenanimation);
        }

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Order matters: the overlay is removed and the capture released before the flags
                // are cleared, and the dialog for currentFile is shown last.
                Toast.makeText(view.getContext(), getResources().getString(R.string.text_screen_saved)+ " " + folder , Toast.LENGTH_LONG).show();
                view.setVisibility(View.GONE);
                removeOverlayView();
                tearDown();
                isScreened = true;
                ServiceNotification.isStarted = false;
                isStartedAnim = false;
                initOverlayDialog();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        if (!isStartedAnim) {
            view.startAnimation(anim);
            isStartedAnim = true;
        }



    }

    /**
     * Adds two windows: a full-screen translucent black backdrop and the save dialog on top. The
     * dialog receives the window manager, the file and the backdrop layout.
     */
    private void initOverlayDialog() {
        if (wm == null) {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.parseColor("#80000000"));
        final WindowManager.LayoutParams paramsBackground = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        paramsBackground.gravity = Gravity.CENTER;
        wm.addView(layout, paramsBackground);



        final ContextThemeWrapper ctx = new ContextThemeWrapper(this, R.style.AppTheme);
        final OverlayedViewDialog dialogSaveFile = (OverlayedViewDialog) LayoutInflater.from(ctx).inflate(R.layout.overlay_dialog_save, null);
        dialogSaveFile.setWindowManager(wm);
        dialogSaveFile.setFile(currentFile);
        dialogSaveFile.setBackgroundLayout(layout);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        dialogSaveFile.setParams(params);
        wm.addView(dialogSaveFile, params);

        // Notifies the catalog only while MainActivity runs; any failure is just logged.
        try {
            if(MainActivity.isRunning)
                EventBus.getDefault().post(new EventCatalogChange("true"));
        }catch (Exception e){
            e.printStackTrace();
        }


    }


    @SuppressLint("ClickableViewAccessibility")
    private void initOverlayView(){

        if(wm == null){
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        }

        // A null imageView means no preview overlay exists, so the overlay is built once per
        // capture.
        if(imageView == null) {
            imageLayout = new LinearLayout(this);

            imageView = new ImageView(this);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            imageLayout.addView(imageView);
            imageView.setLayoutParams(params);
            imageView.setAlpha(0.8f);


            final WindowManager.LayoutParams imageParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            imageParams.gravity = Gravity.CENTER;

            wm.addView(imageLayout, imageParams);

        }


    }

    /**
     * The window manager is non-null here because imageView is only created after wm has been set.
     */
    private void removeOverlayView() {
        if(imageView != null) {
            if (imageView.getVisibility() == View.VISIBLE) {
                imageView.setVisibility(View.GONE);
            }

            wm.removeView(imageLayout);
            // Nulling these lets initOverlayView build a fresh overlay for the next capture.
            imageView = null;
            imageLayout = null;
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void getScreen(Image image) {
        // Rows can be wider than the image. For example, with width 1080, pixelStride 4 and
        // rowStride 4352, rowPadding is 4352 - 4320 = 32 bytes, so the temporary bitmap is 1080 +
        // 8 = 1088 pixels wide.
        Image.Plane[] planes = image.getPlanes();
        Buffer buffer = planes[0].getBuffer().rewind();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        int rowPadding = rowStride - pixelStride * width;
        Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        // Crops the padding columns off, leaving exactly width by height pixels.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        image.close();
        getScreenShot(bitmap);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void getScreenShot(Bitmap bitmap) {

        // Resolving the file also updates folder and currentFile, which the toast and the dialog
        // use later.
        File file = getFile();
        initOverlayView();

        try{
            try (FileOutputStream out = new FileOutputStream(file)) {
                // JPEG at quality 100, which is the highest quality setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
            }

            // The preview is shown only after the file has been written.
            imageView.setVisibility(View.VISIBLE);

            imageView.setImageBitmap(bitmap);

            startScreenAnim(imageView);
        } catch (Exception e) {
            e.printStackTrace();
            // The capture ends here, so later frames do not try the write again.
            Toast.makeText(this, getResources().getString(R.string.text_not_saved), Toast.LENGTH_LONG).show();
            removeOverlayView();
            tearDown();
            isScreened = true;
        }

    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initReader() {
        // Re-reads the size because the stored display values may have changed since the last
        // command.
        width = SharedPreferences.getDisplayWidth();
        height = SharedPreferences.getDisplayHeight();
        dpi = SharedPreferences.getDisplayDpi();
        startScreen();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void tearDown() {
        // Releasing the display stops frames from reaching the reader, which is then closed.
        virtualDisplay.release();
        virtualDisplay = null;
        reader.close();
        reader = null;
    }

    private File getFile(){
        // Creates the screenshots directory if it is missing.
        File folderFile = new File(SharedPreferences.getCurrentSaveFolder()+ "/screenshots/");
        folder = folderFile.getAbsolutePath();

        if (!folderFile.exists())
            folderFile.mkdirs();


        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String formattedDate = df.format(c.getTime());

        currentFile = new File(folder, formattedDate+".jpg");

        return currentFile;
    }

    /**
     * Stores the projection statically, so any later START_SCREEN command can go straight to
     * capture.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void setMediaProject(MediaProjection mediaProjection) {
        mMediaProjection = mediaProjection;
    }

}
