/*
 * Tests of prompts and small rules: the update prompt and its two buttons, the rate prompt once
 * declined, the cached device-info map, the readable file-size text, and the video overlay that an
 * intent action opens once. Each test launches MainActivity where a dialog or overlay needs one,
 * and calls the static helpers directly otherwise.
 */
package screen.recorder.facecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.telveza.ads.utils.DeviceInfo;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.dialogs.RateDialog;
import screen.recorder.facecam.dialogs.UpdateDialog;
import screen.recorder.facecam.helpers.MainHelper;
import screen.recorder.facecam.utils.EventCatalogChange;
import screen.recorder.facecam.utils.SharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class DialogsAndRulesTest extends AppTestBase {

    @Test
    public void updatePromptOpensItsLinkOrCloses() {
        MainActivity activity = launch().get();
        // Drops one activity start left over from the launch, so the check below sees only the one
        // that the update button makes.
        nextStartedActivity();
        UpdateDialog.showDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_update).performClick();
        // The update button starts a VIEW intent and dismisses the dialog.
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
        assertFalse(dialog.isShowing());

        UpdateDialog.showDialog(activity);
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.button_no).performClick();
        assertFalse(again.isShowing());
        // The no button dismisses without starting anything.
        assertNull(nextStartedActivity());
    }

    @Test
    public void neverStopsTheRatePrompt() {
        MainActivity activity = launch().get();
        RateDialog.showDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_no).performClick();
        assertFalse(dialog.isShowing());
        // Declining stores the flag that keeps the prompt from coming back.
        assertTrue(SharedPreferences.isRateDialogNoShow());

        // Sets a recorded-video count and posts a catalog change through EventBus; the latest
        // dialog is still the dismissed one, so no new prompt appeared.
        SharedPreferences.setCountRecordedVideos(3);
        EventBus.getDefault().post(new EventCatalogChange("true"));
        idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deviceInfoIsOneCachedMapOfDeviceScreenNetworkAndSdk() throws Exception {
        // A known ANDROID_ID makes the odin value predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Map<String, String> info = DeviceInfo.getDeviceInfo(app);
        assertEquals("android", info.get("platform"));
        assertEquals("screen.recorder.facecam", info.get("package"));
        assertTrue(Integer.parseInt(info.get("screen_width")) <= Integer.parseInt(info.get("screen_height")));
        assertEquals("35", info.get("os"));
        assertEquals("com.telveza.ads", info.get("sdkname"));
        // SHA-1 of the ID as lowercase hex: signum 1 makes BigInteger read the digest as positive,
        // and %040x pads back the leading zeros that BigInteger drops, giving 40 digits for 20
        // bytes.
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("a1b2c3".getBytes("UTF-8"))));
        assertEquals(sha1, info.get("odin"));
        assertTrue(info.containsKey("connectionType"));
        // The same map instance on the second call; its cache is cleared before each test by the
        // base class.
        assertSame(info, DeviceInfo.getDeviceInfo(app));
    }

    @Test
    public void readableFileSizeUsesWholeStepsOf1024() {
        // Worked values: 0 gives "0"; 1023 stays in bytes with a grouping comma; 1536 / 1024 = 1.5
        // kB; 5000000 / 1024 / 1024 ≈ 4.77, shown as 4.8 MB.
        assertEquals("0", MainHelper.readableFileSize(0));
        assertEquals("1,023 B", MainHelper.readableFileSize(1023));
        assertEquals("1.5 kB", MainHelper.readableFileSize(1536));
        assertEquals("4.8 MB", MainHelper.readableFileSize(5000000));
    }

    @Test
    public void anActionOpensItsOverlayOnlyOnce() throws Exception {
        File clip = writeFile(saveFolder(), "clip.mp4", 6000);
        // SHOW_VIDEO with the clip's path as the PATH extra is what opens the overlay.
        Intent show = new Intent(app, MainActivity.class).setAction("SHOW_VIDEO").putExtra("PATH", clip.getAbsolutePath());
        ActivityController<MainActivity> controller = launch(show);
        View overlay = controller.get().findViewById(R.id.container_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Opening the overlay also sets the shown flag in the preferences.
        assertTrue(SharedPreferences.isShowed(app));

        // Delivered again without the flag cleared, the action hides the overlay instead.
        controller.newIntent(show);
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
