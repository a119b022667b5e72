/*
 * Runs a sticky service that keeps an ongoing notification, always posted under id 202, with
 * record/stop, screenshot, gallery and close buttons, and optionally a floating ActionMenu overlay
 * button. Each button sends a package-scoped broadcast that SwitchButtonListener routes to a
 * static OnRecordListener, which onStartCommand points at the running service. The callbacks
 * redraw the notification's RemoteViews and start ServiceRecord or ServiceScreenShot. The
 * notification object is static and shared, so most update paths create it first when it is null.
 * A TIME_TICK receiver registered in onCreate refreshes the button icon from the stored recording
 * flag and asks the service to show or hide the overlay.
 */
package screen.recorder.facecam.services;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewCompat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import screen.recorder.facecam.R;
import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.interfaces.OnRecordListener;
import screen.recorder.facecam.utils.SharedPreferences;
import screen.recorder.facecam.views.ActionMenu;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("Registered")
public class ServiceNotification extends Service implements OnRecordListener {

    /**
     * Floating overlay button. It is null until initOverlayView inflates and adds it, and
     * removeButton sets it back to null.
     */
    private ActionMenu touchLayout;
    /**
     * Action strings must stay compile-time constants because SwitchButtonListener uses them as
     * switch cases. Every broadcast built from them is limited with setPackage to this app.
     */
    private static final String BUTTON_RECORD = "screen.record.BUTTON_RECORD";
    private static final String BUTTON_STOP = "screen.record.BUTTON_STOP";
    private static final String BUTTON_CLOSE = "screen.record.BUTTON_CLOSE";
    private static final String BUTTON_GALLERY = "screen.record.BUTTON_GALLERY";
    private static final String BUTTON_SCREEN = "screen.record.BUTTON_SCREEN";
    private static final String TOGGLE_BUTTON = "screen.record.TOGGLE_BUTTON";
    /**
     * Set true only after the overlay view has been added to the window manager.
     */
    private static boolean isInited = false;

    private WindowManager wm;
    private NotificationManager mNotificationManager;
    /**
     * Shared by every instance of the service. It stays null until createNotification runs.
     */
    private static Notification notification;
    private Intent intentScreen;
    /**
     * Current notification layout. getSmallView also overwrites this field each time it builds
     * one.
     */
    private RemoteViews view;
    /**
     * Blocks a second screenshot countdown while one is pending. It is cleared in the timer's
     * onFinish.
     */
    public static boolean isStarted = false;
    private CountDownTimer timer;
    /**
     * Android delivers TIME_TICK only to receivers registered at run time.
     */
    private final Receiver timeTickReceiver = new Receiver();

    /**
     * Lets a bound client reach the running service instance directly.
     */
    public class PushBinder extends Binder {
        public ServiceNotification getPushService() {
            return ServiceNotification.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PushBinder();
    }

    /**
     * Chooses the action from the persisted recording flag, so one button alternates: flag true
     * stops recording, flag false starts it.
     */
    @Override
    public void changeButton() {
        if (SharedPreferences.isRecordRunning(this)) {
            stopRecord();
        } else {
            startRecord();
        }
    }


    public boolean isInited() {
        return isInited;
    }

    @Override
    public void startRecord() {
        // Nothing happens while the keyguard is locked or unavailable, so neither the icon nor the
        // recording changes.
        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null || km.isKeyguardLocked()) {
            return;
        }
        // Shows the stop icon because recording is about to begin.
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stop_black_24px);

        // Reuses the existing layout when there is one. Otherwise a fresh layout from getSmallView
        // is used, which also stores it in view.
        if (view != null && bitmap != null) {
            view.setImageViewBitmap(R.id.button_stop, bitmap);
            if (notification != null) {
                notification.contentView = view;
            } else {
                createNotification();
            }
        } else {
            // createNotification must run first, or the contentView assignment below would
            // dereference a null notification.
            if (notification == null) {
                createNotification();
            }

            view = getSmallView(ServiceNotification.this);
            view.setImageViewBitmap(R.id.button_stop, bitmap);
            notification.contentView = view;
        }
        // Every notify and cancel call uses the same id, so each update replaces the one
        // notification.
        if (mNotificationManager != null && notification != null) {
            mNotificationManager.notify(202, notification);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent startRecord = new Intent(ServiceNotification.this, ServiceRecord.class);
            // ServiceRecord is told to begin through its START_RECORD action.
            startRecord.setAction("START_RECORD");
            startService(startRecord);
        }
    }

    /**
     * The listener field is static, so receiver instances the system creates with the no-argument
     * constructor still reach whatever listener was set last. Constructing one with a listener
     * only sets that shared field.
     */
    public static class SwitchButtonListener extends BroadcastReceiver{

        public static OnRecordListener getOnRecordListener() {
            return mOnRecordListener;
        }

        private static OnRecordListener mOnRecordListener;

        private static void setListener(OnRecordListener listener) {
            mOnRecordListener = listener;
        }

        public SwitchButtonListener(OnRecordListener switchButton){
            mOnRecordListener = switchButton;
        }

        public SwitchButtonListener() {
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops the broadcast when no listener is set, for example after onDestroy has cleared
            // it.
            if (mOnRecordListener == null || intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case BUTTON_RECORD:
                    mOnRecordListener.startRecord();
                    break;
                // The record/stop button sends BUTTON_STOP, so it goes to changeButton, which
                // decides from the stored flag whether to start or stop.
                case BUTTON_STOP:
                    mOnRecordListener.changeButton();
                    break;
                case BUTTON_CLOSE:
                    mOnRecordListener.close();
                    break;
                case BUTTON_GALLERY:
                    mOnRecordListener.gallery();
                    break;
                case BUTTON_SCREEN:
                    mOnRecordListener.screenshot();
                    break;
                // These two actions only redraw the button icon. They never start or stop
                // recording.
                case TOGGLE_BUTTON:
                case Intent.ACTION_TIME_TICK:
                    mOnRecordListener.toggleButton();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Receiver for the runtime TIME_TICK registration made in onCreate.
     */
    public static class Receiver extends BroadcastReceiver {
        @SuppressLint("UnsafeProtectedBroadcastReceiver")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Fires a TOGGLE_BUTTON refresh for any intent it gets, limited to this package.
                context.sendBroadcast(new Intent(TOGGLE_BUTTON).setPackage(context.getPackageName()));
                // Only a time tick also sends SHOW_HIDE_BUTTON, so the overlay's visibility
                // follows the setting about once a minute.
                if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                    Intent showButton = new Intent(context, ServiceNotification.class);
                    showButton.setAction("SHOW_HIDE_BUTTON");
                    context.startService(showButton);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the icon from the recording flag: true shows the stop icon, false shows the record
     * icon. The notification is then reposted under id 202.
     */
    @Override
    public void toggleButton() {
        final Bitmap bitmap;

        if (SharedPreferences.isRecordRunning(this)) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stop_black_24px);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rec);
        }
        // Ensures notification exists before its contentView is assigned below.
        if (notification == null) {
            createNotification();
        }

        if (view != null && bitmap != null) {
            view.setImageViewBitmap(R.id.button_stop, bitmap);
            notification.contentView = view;
        } else {
            view = getSmallView(ServiceNotification.this);
            view.setImageViewBitmap(R.id.button_stop, bitmap);
            notification.contentView = view;
        }

        // The manager is set in onCreate and again in createNotification.
        mNotificationManager.notify(202, notification);
    }

    /**
     * Unlike startRecord, this performs no keyguard check. It swaps in the record icon, reposts
     * the notification, closes system dialogs and sends STOP_RECORD to ServiceRecord.
     */
    @Override
    public void stopRecord() {

        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rec);

        if (view != null && bitmap != null) {
            view.setImageViewBitmap(R.id.button_stop, bitmap);
            notification.contentView = view;
        } else {
            view = getSmallView(ServiceNotification.this);
            view.setImageViewBitmap(R.id.button_stop, bitmap);
            if (notification != null) {
                notification.contentView = view;
            }
        }
        if (notification != null) {
            mNotificationManager.notify(202, notification);
        }
        // Closes the notification shade after the tap.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        Intent stopRecord = new Intent(ServiceNotification.this, ServiceRecord.class);
        stopRecord.setAction("STOP_RECORD");
        startService(stopRecord);
    }

    /**
     * Only drops the reference. removeView is not called, so a later initOverlayView inflates and
     * adds a new button.
     */
    public void removeButton() {
        touchLayout = null;
    }


    /**
     * Cancels the notifications but leaves the service and the overlay running.
     */
    @Override
    public void close() {
        destroyPush();
    }

    @Override
    public void gallery() {
        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null || km.isKeyguardLocked()) {
            return;
        }
        // Closes the shade first so the launched activity is not hidden behind it.
        collapsePanel();
        Intent galleryIntent = new Intent(ServiceNotification.this, MainActivity.class);
        galleryIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // No second launch happens while MainActivity reports that it is already running.
        if (!MainActivity.isRunning) {
            startActivity(galleryIntent);
        }
    }

    @Override
    public void screenshot() {
        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null || km.isKeyguardLocked()) {
            return;
        }
        // The capture itself starts after a one-second countdown in startTimer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startTimer();
        }
    }


    /**
     * Reloads preferences first so the current button setting decides between adding or showing
     * the overlay and hiding it.
     */
    private void showHideButton() {
        SharedPreferences.initSharedPreferences(this);

        if (SharedPreferences.isButtonOn()) {
            initOverlayView();
        } else {
            hideButtonStop();
        }
    }

    /**
     * Handles the actions BUTTON_STOP, SWITCH_BUTTON, SHOW_HIDE_BUTTON and CREATE_NOTIFI, and on
     * every call makes this instance the receiver's listener.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Precondition: view and notification must already exist, because they are used here
            // without null checks.
            if (intent != null && intent.getAction() != null && intent.getAction().equals(BUTTON_STOP)) {
                view.setImageViewResource(R.id.button_stop, R.drawable.ic_rec);
                notification.contentView = view;
                mNotificationManager.notify(202, notification);
            }

            if (intent != null && intent.getAction() != null && intent.getAction().equals("SWITCH_BUTTON")) {
                if (touchLayout != null) {
                    touchLayout.switchIcon();
                }
            }
            if (intent != null && intent.getAction() != null && intent.getAction().equals("SHOW_HIDE_BUTTON")) {
                showHideButton();
            }

            // The constructor itself stores this instance in the static listener, so the most
            // recently started instance gets the button broadcasts.
            new SwitchButtonListener(this);
            if (SwitchButtonListener.getOnRecordListener() == null) {
                SwitchButtonListener.setListener(ServiceNotification.this);
            }

            if (intent != null && intent.getAction() != null && intent.getAction().equals("SWITCH_BUTTON")) {
                if (touchLayout != null) {
                    touchLayout.switchIcon();
                }
            }
            if (intent != null && intent.getAction() != null && intent.getAction().equals("SHOW_HIDE_BUTTON")) {
                showHideButton();
            }

            // CREATE_NOTIFI builds and posts the notification, and createNotification then also
            // sets up the overlay.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("CREATE_NOTIFI")) {
                createNotification();
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which is why every
        // action check tests intent first.
        return START_STICKY;
    }

    /**
     * Adds the overlay only when none exists and the setting is on. If an overlay already exists,
     * it is only made visible.
     */
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded", "InflateParams"})
    public void initOverlayView() {
        SharedPreferences.initSharedPreferences(this);

        try {
            if (touchLayout == null) {
                if (SharedPreferences.isButtonOn()) {
                    if (wm == null) {
                        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    }

                    ContextThemeWrapper ctw = new ContextThemeWrapper(ServiceNotification.this, R.style.AppTheme);
                    LayoutInflater mInflater = LayoutInflater.from(ctw);

                    if (touchLayout == null) {
                        touchLayout = (ActionMenu) mInflater.inflate(R.layout.overlayed_button, null);
                    }
                    // Kept hidden until showButtonStop, which runs after addView.
                    touchLayout.setVisibility(View.GONE);

                    // Floating overlay button that does not take focus and may be drawn off screen
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            PixelFormat.TRANSLUCENT);
                    // A stored gravity of 0 means none was saved, so the button defaults to the
                    // left edge, centred vertically.
                    if (SharedPreferences.getButtonGravity() == 0) {
                        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    } else {
                        params.gravity = SharedPreferences.getButtonGravity();
                    }
                    // The saved position is applied only when x is nonzero. For example, x 0 and y
                    // 300 keeps the default position and ignores y.
                    if (SharedPreferences.getLastButtonPositionX() != 0) {
                        params.x = (int) SharedPreferences.getLastButtonPositionX();
                        params.y = (int) SharedPreferences.getLastButtonPositionY();
                    }

                    // Hands the view its layout params and the window manager before it is
                    // attached.
                    touchLayout.setParams(params, wm, this);

                    wm.addView(touchLayout, params);
                    isInited = true;

                    showButtonStop();
                } else {
                    isInited = false;
                    if (touchLayout != null) {
                        wm.removeView(touchLayout);
                    }
                }
            } else {
                showButtonStop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assumes touchLayout is non-null whenever the button setting is on.
     */
    public void showButtonStop() {
        if (SharedPreferences.isButtonOn()) {
            touchLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideButtonStop() {
        if (touchLayout != null) {
            touchLayout.setVisibility(View.GONE);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate() {
        super.onCreate();
        // The notification is static and outlives this instance, so the manager is fetched here
        // and not only where the notification is built.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    /**
     * Reuses a single intent so every screenshot request sends START_SCREEN to ServiceScreenShot.
     */
    private void startScreenshot() {
        if (intentScreen == null) {
            intentScreen = new Intent(ServiceNotification.this, ServiceScreenShot.class);
        }
        intentScreen.setAction("START_SCREEN");
        startService(intentScreen);
        // Cancels the countdown once the capture has been requested.
        timer.cancel();
    }

    private void collapsePanel() {
        try {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startTimer() {
        try {
            if (!isStarted) {
                collapsePanel();
                isStarted = true;
                // Total time and interval are both 1000 ms, so onFinish runs about one second
                // after start. That gives the shade, closed just above, time to collapse before
                // the capture begins.
                timer = new CountDownTimer(1000L, 1000L) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        startScreenshot();
                        // Cleared only after the request, so taps during the countdown are
                        // ignored.
                        isStarted = false;
                    }
                };
                timer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and posts the notification, then calls initOverlayView, so every call also tries to
     * set up the overlay.
     */
    public void createNotification() {
        final Context context = getApplicationContext();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_videocam_black_24px);

        // getSmallView also stores its layout in view, so later icon updates edit this
        // notification's content.
        notification = new NotificationCompat.Builder(context)
                .setCustomContentView(getSmallView(context))
                .setSmallIcon(R.drawable.ic_videocam_black_24px)
                .setLargeIcon(icon)
                .setContentTitle(context.getResources().getString(R.string.application_name))
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentText(context.getResources().getString(R.string.push_text))
                .setPriority(Notification.PRIORITY_MAX)
                .build();

        mNotificationManager.notify(202, notification);

        initOverlayView();
    }

    /**
     * Every PendingIntent uses request code 0. Each one still stays distinct because its intent
     * carries a different action, and Android compares actions when matching PendingIntents.
     */
    private RemoteViews getSmallView(final Context context) {
        view = new RemoteViews(context.getPackageName(), R.layout.item_notification_small);

        Intent closeBroadcast = new Intent(BUTTON_CLOSE).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, closeBroadcast, PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.button_close, pendingIntent);

        Intent screenBroadcast = new Intent(BUTTON_SCREEN).setPackage(context.getPackageName());
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, screenBroadcast, PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.button_screenshot, pendingIntent);

        Intent galleryBroadcast = new Intent(BUTTON_GALLERY).setPackage(context.getPackageName());
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, galleryBroadcast, PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.button_gallery, pendingIntent);

        // The record/stop button sends BUTTON_STOP. SwitchButtonListener turns that into
        // changeButton, so the same button both starts and stops.
        Intent recordBroadcast = new Intent(BUTTON_STOP).setPackage(context.getPackageName());
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, recordBroadcast, PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(R.id.button_stop, pendingIntent);

        return view;
    }

    public void destroyPush() {
        if (mNotificationManager == null) {
            mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (mNotificationManager != null) {
            // cancel(202) removes this notification, and cancelAll then removes any other
            // notification posted by the app.
            mNotificationManager.cancel(202);
            mNotificationManager.cancelAll();
        }
    }

    @Override
    public void onDestroy() {
        // Records this class name as the last destroyed component before cleanup.
        SharedPreferences.initSharedPreferences(this);
        SharedPreferences.setLastDestroy(getClass().getCanonicalName());

        destroyPush();
        unregisterReceiver(timeTickReceiver);
        // Removes the overlay only if it is still attached, since removeView throws for a view the
        // window manager does not hold.
        if (touchLayout != null && ViewCompat.isAttachedToWindow(touchLayout)) {
            wm.removeView(touchLayout);
        }
        // The buttons' broadcasts reach no destroyed instance.
        if (SwitchButtonListener.getOnRecordListener() == this) {
            SwitchButtonListener.setListener(null);
        }
        super.onDestroy();
    }
}
