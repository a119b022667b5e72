/*
 * Drives the screen-recording flow under Robolectric. It covers the consent activity handing a
 * granted media projection to both capture services, the record service's countdown and recorder
 * setup, the stop and failed-stop paths, the rating prompt, and the floating camera overlay.
 * Services are built through ServiceController and given actions with rising start ids, and the
 * main looper is idled so posted work runs before assertions. Private state is read or replaced by
 * reflection. Because the projection lives in static fields, tests that capture set or grant one
 * before starting.
 */
package screen.recorder.facecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import screen.recorder.facecam.activity.GetMediaProjActivity;
import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.services.ServiceRecord;
import screen.recorder.facecam.services.ServiceScreenShot;
import screen.recorder.facecam.utils.SharedPreferences;
import screen.recorder.facecam.views.CamView;
import screen.recorder.facecam.views.OverlayedViewDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends AppTestBase {

    /**
     * Runs one consent round for a given VALUE extra and checks which service action the granted
     * result starts. The preference reset first makes the activity ask for consent; the test below
     * shows that a start without it goes to the main screen instead.
     */
    private void consent(String value, String expectedServiceAction) {
        Intent intent = new Intent(app, GetMediaProjActivity.class).putExtra("VALUE", value);
        SharedPreferences.setGeted(false);
        GetMediaProjActivity activity = Robolectric.buildActivity(GetMediaProjActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Pins the request code of the consent request; the result below is delivered against the
        // same request intent.
        assertEquals(111, request.requestCode);
        // The returned list is thrown away, so the single-entry assertion below only holds if this
        // read consumed the starts made during setup.
        startedServiceActions();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, grantedConsent());
        assertEquals(List.of(expectedServiceAction), startedServiceActions());
        // The granted projection lands in a static field of the record service, and the screenshot
        // service must hold the very same instance, so one consent serves both captures.
        Object projection = ReflectionHelpers.getStaticField(ServiceRecord.class, "mediaProjection");
        assertNotNull(projection);
        assertSame(projection, ReflectionHelpers.getStaticField(ServiceScreenShot.class, "mMediaProjection"));
    }

    @Test
    public void grantedConsentHandsTheProjectionOnAndStartsTheAction() {
        // Each VALUE maps to one service action; the expected strings name the service and the
        // action it is started with.
        consent("RECORD", ".services.ServiceRecord:START_RECORD");
        consent("RECORD_WITHOUT", ".services.ServiceRecord:START_RECORD_WITHOUT");
        consent("SCREEN", ".services.ServiceScreenShot:START_SCREEN");

        // Once asked, a later start opens the main screen instead.
        Robolectric.buildActivity(GetMediaProjActivity.class, new Intent(app, GetMediaProjActivity.class)).setup();
        // With no preference reset after the rounds above, the activity launches MainActivity
        // rather than a consent request.
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consentGrantedAfterTheScreenTurnedStillStartsTheAction() {
        Intent intent = new Intent(app, GetMediaProjActivity.class).putExtra("VALUE", "RECORD");
        SharedPreferences.setGeted(false);
        // Consent is granted only after the activity is recreated, as a rotation would do, using
        // the request intent captured before recreation.
        ActivityController<GetMediaProjActivity> controller = Robolectric.buildActivity(GetMediaProjActivity.class, intent).setup();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Drains whatever setup launched, so the null check at the end sees only launches made
        // after recreation.
        nextStartedActivity();
        controller.recreate();
        startedServiceActions();
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, grantedConsent());
        assertEquals(List.of(".services.ServiceRecord:START_RECORD"), startedServiceActions());
        // Once the result arrives, the recreated activity must not ask again or open another
        // screen.
        assertNull(nextStartedActivity());
    }

    @Test
    public void mainScreenAsksForConsentOnceTheRecordServiceIsBound() {
        // Launching the main screen leads to a consent request with its own request code, and
        // granting it fills both services' static projection fields.
        MainActivity activity = launch().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(105, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, grantedConsent());
        assertNotNull(ReflectionHelpers.getStaticField(ServiceRecord.class, "mediaProjection"));
        assertNotNull(ReflectionHelpers.getStaticField(ServiceScreenShot.class, "mMediaProjection"));
    }

    /**
     * Creates the record service and delivers the action as start id 1, then idles so work the
     * command posts runs before the caller asserts.
     */
    private ServiceController<ServiceRecord> recordService(String action) {
        ServiceController<ServiceRecord> controller = Robolectric.buildService(ServiceRecord.class, new Intent(action)).create().startCommand(0, 1);
        idle();
        return controller;
    }

    /**
     * Sends STOP_RECORD to the same service instance as start id 2 and idles so the stop's posted
     * work finishes.
     */
    private void stop(ServiceController<ServiceRecord> controller) {
        controller.withIntent(new Intent("STOP_RECORD")).startCommand(0, 2);
        idle();
    }

    /**
     * Reads the service's private recorder by reflection, so shadow state on it reflects the calls
     * the service made.
     */
    private static MediaRecorder recorder(ServiceController<ServiceRecord> controller) {
        return ReflectionHelpers.getField(controller.get(), "mediaRecorder");
    }

    @Test
    public void withoutAProjectionRecordingAsksForConsent() {
        // No projection is set, so the start must hand off to the consent activity with VALUE
        // RECORD and leave the running flag false.
        recordService("START_RECORD");
        Intent ask = nextStartedActivity();
        assertEquals(GetMediaProjActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("RECORD", ask.getStringExtra("VALUE"));
        assertFalse(SharedPreferences.isRecordRunning(app));
    }

    @Test
    public void countdownThenRecordsTheChosenResolutionIntoTheSaveFolder() {
        // Sets the projection and a 540 by 960 output size, which the recorder must use unchanged.
        ServiceRecord.setMediaProject(projection());
        SharedPreferences.setDisplaySettingsWidth(540);
        SharedPreferences.setDisplaySettingsHeight(960);
        ServiceController<ServiceRecord> controller = recordService("START_RECORD");
        // Starting a recording broadcasts ACTION_CLOSE_SYSTEM_DIALOGS and raises the running flag
        // before the countdown has ended.
        assertTrue(broadcastActions().contains(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        assertTrue(SharedPreferences.isRecordRunning(app));

        // Searches every overlay window for the timer text. If none holds it, timer stays null and
        // the visibility check fails with a NullPointerException.
        TextView timer = null;
        for (View view : overlays()) {
            if (view.findViewById(R.id.text_timer) != null) {
                timer = view.findViewById(R.id.text_timer);
            }
        }
        assertEquals(View.VISIBLE, ((View) timer.getParent()).getVisibility());
        List<String> shown = new ArrayList<>();
        // Samples the timer after each of four one-second steps. It reads 3, 2, 1, then stays at 1
        // while its container is hidden, so the countdown never shows 0.
        for (int i = 0; i < 4; i++) {
            idleFor(1000);
            shown.add(timer.getText().toString());
        }
        assertEquals(List.of("3", "2", "1", "1"), shown);
        assertEquals(View.GONE, ((View) timer.getParent()).getVisibility());

        // After the countdown the recorder must be recording at the configured size into the
        // current save folder. The file name must be eight digits, an underscore, six digits and
        // .mp4, and the name is the assertion message so a mismatch prints it.
        ShadowMediaRecorder recorder = shadowOf(recorder(controller));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(540, recorder.getVideoWidth());
        assertEquals(960, recorder.getVideoHeight());
        File output = new File(recorder.getOutputPath());
        assertEquals(new File(SharedPreferences.getCurrentSaveFolder()).getAbsolutePath(), output.getParent());
        assertTrue(output.getName(), output.getName().matches("\\d{8}_\\d{6}\\.mp4"));
        // A virtual display must exist, and the notification service must be sent SWITCH_BUTTON.
        assertNotNull(ReflectionHelpers.getField(controller.get(), "virtualDisplay"));
        assertTrue(startedServiceActions().contains(".services.ServiceNotification:SWITCH_BUTTON"));
    }

    @Test
    public void stopReleasesInOrderRegistersTheFileAndShowsTheSaveDialog() {
        // The camera is enabled so a CamView overlay exists during recording, which makes its
        // absence after the stop meaningful.
        SharedPreferences.setCameraEnabled(true);
        ServiceRecord.setMediaProject(projection());
        ServiceController<ServiceRecord> controller = recordService("START_RECORD");
        // Four seconds let the countdown finish, so the recorder is recording when it is stopped.
        idleFor(4000);
        MediaRecorder recorder = recorder(controller);
        List<String> stops = new ArrayList<>();
        // Collects local RECORD_STOP broadcasts to check that the stop announces itself exactly
        // once.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops.add(intent.getAction());
            }
        }, new IntentFilter("screen.record.facecam.RECORD_STOP"));

        stop(controller);
        assertFalse(SharedPreferences.isRecordRunning(app));
        // The stop must release the recorder, stop the projection once and clear its static field.
        // It must also insert a MediaStore row whose _data is the output path, count one recorded
        // video, toast the save location and show the save dialog.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(1, projectionStops);
        assertNull(ReflectionHelpers.getStaticField(ServiceRecord.class, "mediaProjection"));
        assertEquals(shadowOf(recorder).getOutputPath(), mediaStoreInserts.get(0).getAsString("_data"));
        assertEquals(1, SharedPreferences.getCountRecordedVideos());
        assertEquals(List.of("screen.record.facecam.RECORD_STOP"), stops);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Video saved to"));
        assertNotNull(overlay(OverlayedViewDialog.class));
        // The countdown and the camera leave the screen with the recording.
        assertNull(overlay(CamView.class));
        // No overlay may still contain the countdown timer.
        for (View view : overlays()) {
            assertNull(view.findViewById(R.id.text_timer));
        }

        // A second stop finds the flag cleared and does nothing.
        stop(controller);
        // The count staying at 1 shows that the repeated stop skipped saving.
        assertEquals(1, SharedPreferences.getCountRecordedVideos());
    }

    @Test
    public void aStopThatTheRecorderRefusesStillReleasesTheCaptureAndSavesNothing() throws Exception {
        ServiceRecord.setMediaProject(projection());
        ServiceController<ServiceRecord> controller = recordService("START_RECORD");
        idleFor(4000);
        // Writes a real 100-byte file at the recorder's output path, so the later existence check
        // shows the service deleting a failed recording rather than never having written one.
        File output = new File(shadowOf(recorder(controller)).getOutputPath());
        writeFile(output.getParentFile(), output.getName(), 100);
        // A device's recorder refuses a stop that comes before it has any frame.
        ReflectionHelpers.setField(controller.get(), "mediaRecorder", new MediaRecorder() {
            @Override
            public void stop() {
                throw new IllegalStateException("stop failed");
            }
        });

        stop(controller);
        // Even on the failed stop, the flag is cleared and the projection is stopped with its
        // field cleared. No file, MediaStore row or save dialog remains, and the toast reads the
        // not-saved string.
        assertFalse(SharedPreferences.isRecordRunning(app));
        assertEquals(1, projectionStops);
        assertNull(ReflectionHelpers.getStaticField(ServiceRecord.class, "mediaProjection"));
        assertFalse(output.exists());
        assertTrue(mediaStoreInserts.isEmpty());
        assertNull(overlay(OverlayedViewDialog.class));
        assertEquals(app.getString(R.string.text_not_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyThirdRecordingAsksForARating() throws Exception {
        // The main screen is launched and the counter set to 2, so the next saved recording makes
        // it 3 and the rating dialog appears.
        launch();
        SharedPreferences.setCountRecordedVideos(2);
        ServiceController<ServiceRecord> controller = Robolectric.buildService(ServiceRecord.class).create();
        recordOnce(controller);

        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Later only dismisses this dialog.
        rate.findViewById(R.id.button_later).performClick();
        assertFalse(rate.isShowing());

        // Counter 5 becomes 6 after the next recording, again a multiple of three. The assertion
        // needs a newly created dialog, not the dismissed one shown again.
        SharedPreferences.setCountRecordedVideos(5);
        recordOnce(controller);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != rate && again.isShowing());
        // Drains earlier launches so the check below reads only what the rate button starts, an
        // ACTION_VIEW intent.
        nextStartedActivity();
        again.findViewById(R.id.button_rate).performClick();
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
    }

    @Test
    public void cameraOverlayShowsWhileRecordingAndMoves() {
        SharedPreferences.setCameraEnabled(true);
        ServiceRecord.setMediaProject(projection());
        ServiceController<ServiceRecord> controller = recordService("START_RECORD");
        // The overlay is captured right after the start, before the countdown ends, and the same
        // object is checked throughout.
        CamView cam = overlay(CamView.class);
        idleFor(4000);
        CameraView preview = cam.findViewById(R.id.camera_view);
        assertEquals("Camera front", preview.getText().toString());

        // Dragging from (10, 10) to (110, 60) moves the overlay by (100, 50), which is stored as
        // the last camera position.
        touch(preview, MotionEvent.ACTION_DOWN, 10, 10);
        touch(preview, MotionEvent.ACTION_MOVE, 110, 60);
        touch(preview, MotionEvent.ACTION_UP, 110, 60);
        assertEquals(100f, SharedPreferences.getLastCamPositionX(), 0);
        assertEquals(50f, SharedPreferences.getLastCamPositionY(), 0);

        // The layout params are read once and checked after each drag, so resizing must change
        // that object in place.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) cam.getLayoutParams();
        int width = params.width;
        View resize = cam.findViewById(R.id.cam_resize_button);
        // Dragging the resize handle 40 left shrinks the width; the later 40 downward drag grows
        // the height and leaves the width as it was.
        touch(resize, MotionEvent.ACTION_DOWN, 0, 0);
        touch(resize, MotionEvent.ACTION_MOVE, -40, 0);
        touch(resize, MotionEvent.ACTION_UP, -40, 0);
        assertTrue(params.width < width);
        int height = params.height;
        width = params.width;
        touch(resize, MotionEvent.ACTION_DOWN, 0, 0);
        touch(resize, MotionEvent.ACTION_MOVE, 0, 40);
        touch(resize, MotionEvent.ACTION_UP, 0, 40);
        assertTrue(params.height > height);
        assertEquals(width, params.width);

        // A configuration change on the service must leave the overlay showing the front camera
        // preview.
        controller.get().onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals("Camera front", ((CameraView) cam.findViewById(R.id.camera_view)).getText().toString());

        // The close button takes the camera overlay off the screen.
        cam.findViewById(R.id.cam_close_button).performClick();
        assertNull(overlay(CamView.class));
    }
}
