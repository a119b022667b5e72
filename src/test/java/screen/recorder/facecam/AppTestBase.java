/*
 * Shared ground for the Robolectric tests. Before each test it puts the app's and its libraries'
 * statics back to fresh values, recreates the preferences and registers a media store provider
 * that records what the app inserts and the cursors it is given. Helpers drive the main looper,
 * launch MainActivity, write placeholder files, and read back overlay windows, started activities,
 * broadcasts and started services from Robolectric's shadows. grantedConsent wraps a dynamic proxy
 * of IMediaProjection in a binder so that the platform's MediaProjectionManager builds a working
 * projection whose stop calls are counted, and recordOnce uses that to run one recording through
 * ServiceRecord.
 */
package screen.recorder.facecam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.fragments.VideoPlayerFragment;
import screen.recorder.facecam.helpers.MainHelper;
import screen.recorder.facecam.services.ServiceNotification;
import screen.recorder.facecam.services.ServiceRecord;
import screen.recorder.facecam.services.ServiceScreenShot;
import screen.recorder.facecam.utils.SharedPreferences;

/**
 * What the tests share: a fresh process state for each test (the app keeps its state in statics,
 * which Robolectric keeps from one test to the next), and the pieces of the host that Robolectric
 * lacks: a granted screen-capture projection and touches.
 */
public abstract class AppTestBase {
    /**
     * Replaced in freshProcess for every test; JUnit also builds a new instance of the test class
     * per test method, so the counters and lists below start empty each time.
     */
    protected Application app;
    /** How often the host's projection was stopped. */
    protected int projectionStops;
    /** What the app registered with the media store. */
    protected final List<ContentValues> mediaStoreInserts = new ArrayList<>();
    /** What the media store answered the app's queries with. */
    protected final List<Cursor> mediaStoreCursors = new ArrayList<>();

    /**
     * Each static is put back to the value that a newly started process would hold, so no test
     * sees flags, singletons or listeners left behind by an earlier one.
     */
    @Before
    public void freshProcess() {
        // Robolectric hands each test its own Application, which every helper here uses as the
        // context.
        app = RuntimeEnvironment.getApplication();
        // The VM policy that a device applies at start for the app's target; Robolectric skips it.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "initVmDefaults",
                ReflectionHelpers.ClassParameter.from(ApplicationInfo.class, app.getApplicationInfo()));
        // Private statics are reached through reflection; where the class offers a public field or
        // setter, that is used instead.
        ReflectionHelpers.setStaticField(SharedPreferences.class, "sPref", null);
        ReflectionHelpers.setStaticField(MainHelper.class, "saveDir", null);
        ReflectionHelpers.setStaticField(ServiceNotification.class, "isInited", false);
        ReflectionHelpers.setStaticField(ServiceNotification.class, "notification", null);
        ServiceNotification.isStarted = false;
        ReflectionHelpers.setStaticField(ServiceNotification.SwitchButtonListener.class, "mOnRecordListener", null);
        ServiceRecord.setMediaProject(null);
        ServiceScreenShot.setMediaProject(null);
        ReflectionHelpers.setStaticField(ServiceScreenShot.class, "isScreened", false);
        ReflectionHelpers.setStaticField(VideoPlayerFragment.class, "lastTime", 0);
        ReflectionHelpers.setStaticField(com.telveza.ads.utils.DeviceInfo.class, "cachedInfo", null);
        // With these cleared, EventBus.getDefault and LocalBroadcastManager.getInstance build new
        // instances, instead of keeping subscribers and receivers registered by an earlier test's
        // components.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MainActivity.isRunning = false;
        // Runs only after all statics are cleared, so the preferences are built for this test's
        // application.
        SharedPreferences.initSharedPreferences(app);
        // Registered under the media store authority, so the app's content resolver calls with
        // media store Uris reach MediaStoreHost.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreHost());
    }

    /**
     * The media store of a device, for an app that targets API 22: it takes the file paths that
     * the app registers, and knows no durations.
     */
    private class MediaStoreHost extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A MatrixCursor with the requested columns and no rows, so every query is answered
            // empty; each one is kept so tests can inspect what was handed out.
            Cursor cursor = new MatrixCursor(projection);
            mediaStoreCursors.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mediaStoreInserts.add(values);
            // The Uri ends with the running count of inserts: the first insert returns uri/1, the
            // second uri/2, so each answer is distinct.
            return Uri.withAppendedPath(uri, String.valueOf(mediaStoreInserts.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes and updates report 0 rows affected and change nothing.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    protected static void idle() {
        // Runs the main looper's tasks that are due now, without moving the clock; idleFor below
        // moves the clock forward and runs delayed tasks as they fall due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the work that the app sent to a background thread is back. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with 20 ms sleeps, about 4 s of wall time, idling after each
        // sleep so results that the background thread posted back are delivered; it returns
        // without failing when the limit is reached, so callers assert the condition afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    protected ActivityController<MainActivity> launch(Intent intent) {
        // setup drives the activity through create, start, post-create, resume and visible; the
        // idle then runs what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    protected ActivityController<MainActivity> launch() {
        // The intent that a tap on the launcher icon sends.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected File saveFolder() {
        // The folder comes from the preferences and may not exist yet in the test's file system;
        // mkdirs does nothing when it does.
        File folder = new File(SharedPreferences.getCurrentSaveFolder());
        folder.mkdirs();
        return folder;
    }

    protected static File writeFile(File folder, String name, int bytes) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the size matters, so the file is that many zero bytes, for example 6000 in
            // recordOnce.
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** The overlay windows that the app has added, in order. */
    protected List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // A copy, so a test can walk the list while the app adds or removes windows.
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T overlay(Class<T> type) {
        // The first match in the order the windows were added, or null when none is left, which
        // tests use to check that an overlay was removed.
        for (View view : overlays()) {
            if (type.isInstance(view)) {
                return (T) view;
            }
        }
        return null;
    }

    protected Intent nextStartedActivity() {
        // Each call takes the next entry off the queue, so a call whose result is dropped clears
        // one start made earlier.
        return shadowOf(app).getNextStartedActivity();
    }

    protected List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        // Broadcasts are not taken off a queue, so the list holds every broadcast sent since the
        // test began.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    protected List<String> startedServiceActions() {
        List<String> actions = new ArrayList<>();
        // Drains the queue of started services; each entry reads as short class name, a colon and
        // the action, such as .services.ServiceRecord:START_RECORD, or :null when there is no
        // action, and a later call sees only services started since.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            actions.add(intent.getComponent().getShortClassName() + ":" + intent.getAction());
        }
        return actions;
    }

    /**
     * The result that the system's consent screen gives when the user allows capturing: it holds
     * the projection service's binder, which here counts how often it is stopped.
     */
    protected Intent grantedConsent() {
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    // stop is counted; canProjectVideo and isValid answer true so the projection
                    // counts as usable; applyVirtualDisplayFlags hands back the flags unchanged;
                    // hashCode and equals give the proxy a fixed identity. Every other method
                    // answers 0 for int, false for boolean and null otherwise.
                    switch (method.getName()) {
                        case "stop":
                            projectionStops++;
                            return null;
                        case "canProjectVideo":
                        case "isValid":
                            return true;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "hashCode":
                            return 1;
                        case "equals":
                            return proxy == args[0];
                    }
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                });
        // queryLocalInterface returning the proxy makes the usual AIDL asInterface step take the
        // local object directly, so no binder transaction is made.
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        Intent result = new Intent();
        // The extra from which the platform's projection manager reads the projection binder.
        result.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return result;
    }

    /** The projection that the app makes of a granted consent. */
    protected MediaProjection projection() {
        MediaProjectionManager manager = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // With RESULT_OK and this consent the manager wraps the binder in a MediaProjection; each
        // call builds a new proxy.
        return manager.getMediaProjection(Activity.RESULT_OK, grantedConsent());
    }

    /**
     * One recording through the record service's actions, counted down and stopped; the file is
     * what the device's recorder would have written.
     */
    protected File recordOnce(ServiceController<ServiceRecord> controller) throws IOException {
        // The projection is handed over before START_RECORD; the 4000 ms idle lets the countdown
        // run out and the recorder start, and the file is then written at the recorder's output
        // path before STOP_RECORD goes in with the next start id.
        ServiceRecord.setMediaProject(projection());
        controller.withIntent(new Intent("START_RECORD")).startCommand(0, 1);
        idleFor(4000);
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "mediaRecorder");
        File video = new File(shadowOf(recorder).getOutputPath());
        writeFile(video.getParentFile(), video.getName(), 6000);
        controller.withIntent(new Intent("STOP_RECORD")).startCommand(0, 2);
        idle();
        return video;
    }

    /** Renames a row through its dialog; returns the name that the dialog offered. */
    protected static String rename(View row, String name) {
        // Acts as the user: opens the row's dialog, reads the name it offers, types the new one
        // and presses the positive button; the idle runs what the rename posted.
        row.findViewById(R.id.icon_rename).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextInputEditText input = dialog.findViewById(R.id.text_input);
        String offered = input.getText().toString();
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return offered;
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the coordinates are in the
        // view's own frame because the event goes straight to it, and it is recycled once dispatch
        // returns.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setLocation(x, y);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static <T extends View> T find(Activity activity, int id) {
        // Generic so that callers get the view in their own type without a cast.
        return activity.findViewById(id);
    }
}
