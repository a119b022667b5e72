/*
 * Covers the screenshot service from the consent check to the saved JPEG, its failure and repeat
 * paths, and the save dialog that follows a screenshot or a recording. A screenshot is driven by
 * starting the service with START_SCREEN and then posting one frame to the static ImageReader the
 * service creates. The class runs with Robolectric's native graphics, so the posted frame and the
 * decoded file carry real bitmaps.
 */
package screen.recorder.facecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.view.Surface;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import screen.recorder.facecam.activity.GetMediaProjActivity;
import screen.recorder.facecam.services.ServiceRecord;
import screen.recorder.facecam.services.ServiceScreenShot;
import screen.recorder.facecam.utils.SharedPreferences;
import screen.recorder.facecam.views.OverlayedViewDialog;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotAndSaveDialogTest extends AppTestBase {

    /**
     * Starts the screenshot service as start id 1 and idles so the work the command posts runs.
     */
    private ServiceController<ServiceScreenShot> screenshot() {
        ServiceController<ServiceScreenShot> controller = Robolectric.buildService(ServiceScreenShot.class, new Intent("START_SCREEN")).create().startCommand(0, 1);
        idle();
        return controller;
    }

    /** A frame of the mirrored screen reaching the reader, as the virtual display posts it. */
    private static void screenFrame() {
        // Locking and posting a canvas on the reader's surface delivers one image to it, and
        // idling lets the service handle it.
        ImageReader reader = ReflectionHelpers.getStaticField(ServiceScreenShot.class, "reader");
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle();
    }

    /**
     * Idles and fetches the save dialog overlay, failing at once if it is not shown.
     */
    private OverlayedViewDialog saveDialog() {
        idle();
        OverlayedViewDialog dialog = overlay(OverlayedViewDialog.class);
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void withoutAProjectionTheScreenshotAsksForConsent() {
        // No projection is set, so the service hands off to the consent activity with VALUE
        // SCREEN.
        screenshot();
        Intent ask = nextStartedActivity();
        assertEquals(GetMediaProjActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("SCREEN", ask.getStringExtra("VALUE"));
    }

    @Test
    public void savesTheFirstFrameFlashesItAndOffersCropAndOpen() {
        // The 120 by 200 display size must become the saved image size, which is checked by
        // decoding the file.
        SharedPreferences.setDisplayWidth(120);
        SharedPreferences.setDisplayHeight(200);
        ServiceScreenShot.setMediaProject(projection());
        screenshot();
        screenFrame();

        // Exactly one file lands in the screenshots subfolder, named eight digits, an underscore,
        // six digits and .jpg.
        File[] shots = new File(saveFolder(), "screenshots").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(shots[0].getPath());
        assertEquals(120, saved.getWidth());
        assertEquals(200, saved.getHeight());

        // The toast and dialog are checked only after 700 ms have passed.
        idleFor(700);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Screenshot saved to"));
        OverlayedViewDialog dialog = saveDialog();
        // A screenshot's dialog offers crop and hides play. Crop starts CROP_IMAGE with the file's
        // path and closes the dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_crop).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.button_play).getVisibility());

        dialog.findViewById(R.id.button_crop).performClick();
        Intent crop = nextStartedActivity();
        assertEquals("CROP_IMAGE", crop.getAction());
        assertEquals(shots[0].getAbsolutePath(), crop.getStringExtra("PATH"));
        assertNull(overlay(OverlayedViewDialog.class));
    }

    @Test
    public void aScreenshotThatCannotBeWrittenEndsTheCaptureAndSaysSo() throws Exception {
        // The save folder is pointed at a regular file, so the screenshot cannot be written under
        // it.
        SharedPreferences.setCurrentSaveFolder(writeFile(app.getFilesDir(), "not-a-folder", 10).getPath());
        ServiceScreenShot.setMediaProject(projection());
        screenshot();
        screenFrame();

        // The failure toasts the not-saved string, clears the static reader and leaves no overlay
        // window.
        assertEquals(app.getString(R.string.text_not_saved), ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getStaticField(ServiceScreenShot.class, "reader"));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void aSecondScreenshotReleasesTheCaptureItReplaces() {
        ServiceScreenShot.setMediaProject(projection());
        // Counts displays after the first start. A second START_SCREEN must leave that count
        // unchanged, so the earlier capture's display is released rather than kept next to the new
        // one.
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        ServiceController<ServiceScreenShot> controller = screenshot();
        int shown = displays.getDisplays().length;
        controller.withIntent(new Intent("START_SCREEN")).startCommand(0, 2);
        idle();
        assertEquals(shown, displays.getDisplays().length);
        // One frame after the restart still yields a single file.
        screenFrame();
        assertEquals(1, new File(saveFolder(), "screenshots").listFiles().length);
    }

    @Test
    public void videoSaveDialogPlaysSharesDeletesAndCloses() throws Exception {
        ServiceController<ServiceRecord> controller = Robolectric.buildService(ServiceRecord.class).create();
        // The video dialog offers play and hides crop; play, preview, share, delete and close are
        // each tried on a new recording.
        File video = recordOnce(controller);
        OverlayedViewDialog dialog = saveDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_play).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.button_crop).getVisibility());
        // Drains earlier launches, so the next one read is the play intent.
        nextStartedActivity();
        dialog.findViewById(R.id.button_play).performClick();
        Intent play = nextStartedActivity();
        assertEquals("SHOW_VIDEO", play.getAction());
        assertEquals(video.getAbsolutePath(), play.getStringExtra("PATH"));
        assertNull(overlay(OverlayedViewDialog.class));

        recordOnce(controller);
        saveDialog().findViewById(R.id.preview).performClick();
        assertEquals("SHOW_VIDEO", nextStartedActivity().getAction());

        recordOnce(controller);
        saveDialog().findViewById(R.id.button_share).performClick();
        Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());

        File deleted = recordOnce(controller);
        // Delete removes the recording's file.
        saveDialog().findViewById(R.id.button_delete).performClick();
        assertFalse(deleted.exists());

        recordOnce(controller);
        // Close must take two overlay windows off the screen, not just one.
        int windows = overlays().size();
        saveDialog().findViewById(R.id.button_close).performClick();
        assertEquals(windows - 2, overlays().size());
    }
}
