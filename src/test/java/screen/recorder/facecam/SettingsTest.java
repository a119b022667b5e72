/*
 * Robolectric tests for the settings page, which is page 2 of MainActivity's pager. Clicks on
 * toggle rows are checked against the values kept by the app's own SharedPreferences class and
 * against each row's label and switch. Other tests cover the save-folder picker, the rate and
 * share intents, and the resolution dialog at a fixed display size. openSettings must run first in
 * each test, because it sets the activity field that every helper reads.
 */
package screen.recorder.facecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.angads25.filepicker.view.FilePickerDialog;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.utils.SharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /**
     * This stays null until openSettings runs, so label, switchOn and toggle fail if they are
     * called before it.
     */
    private MainActivity activity;

    private void openSettings() {
        activity = launch().get();
        ((ViewPager) find(activity, R.id.container)).setCurrentItem(2);
        idle();
        // The result is dropped here so that a later call returns only the service starts caused
        // by the test's clicks.
        startedServiceActions();
    }

    private String label(int id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    private boolean switchOn(int id) {
        return ((SwitchButton) find(activity, id)).isChecked();
    }

    /** Clicks a row, then checks the stored value, its label and its switch. */
    private void toggle(int row, BooleanSupplier stored, boolean expected, int label, int switchButton, boolean shownOn) {
        // expected is the stored value and shownOn is what the screen shows. They differ only for
        // the overlay-window row.
        find(activity, row).performClick();
        assertEquals(expected, stored.getAsBoolean());
        assertEquals(shownOn ? "On" : "Off", label(label));
        assertEquals(shownOn, switchOn(switchButton));
    }

    @Test
    public void togglesAreStoredAndShownInLabelAndSwitch() {
        openSettings();
        assertEquals("On", label(R.id.settings_current_sounds));
        // Sounds start on, so the first click stores false and shows Off.
        toggle(R.id.settings_sounds_layout, SharedPreferences::isSoundsOn, false, R.id.settings_current_sounds, R.id.settings_sounds_switch, false);
        toggle(R.id.settings_tools_layout, SharedPreferences::isShowingTouches, true, R.id.settings_current_tools, R.id.settings_show_touches_switch, true);
        toggle(R.id.settings_inside_button_layout, SharedPreferences::isInsideButtonShow, false, R.id.settings_current_inside_button, R.id.settings_inside_button_switch, false);
        toggle(R.id.settings_cam_layout, SharedPreferences::isCamEnabled, true, R.id.settings_current_cam_enabled, R.id.settings_cam_enabled_switch, true);

        // The overlay-window row is shown inverted.
        assertEquals("Off", label(R.id.settings_current_overlay_window));
        // The stored value becomes false while the label and switch show On.
        toggle(R.id.settings_overlay_window_layout, SharedPreferences::isShowingWindow, false, R.id.settings_current_overlay_window, R.id.settings_overlay_window_switch, true);

        toggle(R.id.settings_overlay_button_layout, SharedPreferences::isButtonOn, false, R.id.settings_current_overlay_button, R.id.settings_overlay_button_switch, false);
        // Of all the toggles clicked, only the overlay-button row leads to a service start, and it
        // is the notification service's SHOW_HIDE_BUTTON action.
        assertEquals(Collections.singletonList(".services.ServiceNotification:SHOW_HIDE_BUTTON"), startedServiceActions());

        // A click on the switch itself goes through its row.
        find(activity, R.id.settings_sounds_switch).performClick();
        // Sounds were switched off above, so this second click turns them back on.
        assertTrue(SharedPreferences.isSoundsOn());
        assertEquals("On", label(R.id.settings_current_sounds));
    }

    @Test
    public void saveFolderPickerStoresTheChosenFolder() {
        // The permission is granted so the picker can open. The Movies folder is created so there
        // is a real folder to mark.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        openSettings();

        find(activity, R.id.settings_save_folder_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FilePickerDialog && dialog.isShowing());
        ((FilePickerDialog) dialog).markFiles(Collections.singletonList(movies.getAbsolutePath()));
        // The picker's select button confirms the marked folder. The new path must reach both the
        // stored value and the label.
        dialog.findViewById(R.id.select).performClick();
        idle();

        assertEquals(movies.getAbsolutePath(), SharedPreferences.getCurrentSaveFolder());
        assertEquals(movies.getAbsolutePath(), label(R.id.settings_save_folder));
    }

    @Test
    public void rateUsAndShareTheApp() {
        openSettings();
        // This drains earlier started activities so the next call returns the one from the rate-us
        // click.
        nextStartedActivity();
        find(activity, R.id.settings_rate_us_layout).performClick();
        Intent rate = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store link carries the app's package name as its id.
        assertEquals(Uri.parse("market://details?id=screen.recorder.facecam"), rate.getData());

        find(activity, R.id.settings_share_layout).performClick();
        // Sharing also goes through a chooser, with the text intent inside EXTRA_INTENT.
        Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.text_share_value), share.getStringExtra(Intent.EXTRA_TEXT));

        // A device without an app store leaves the settings page as it was.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves. The click must therefore be handled without closing the page.
        find(activity, R.id.settings_rate_us_layout).performClick();
        assertTrue(activity.findViewById(R.id.settings_rate_us_layout).isShown());
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void resolutionDialogOffersWhatFitsTheDisplayAndStoresTheChoice() {
        openSettings();
        // 1080p does not fit a display 720 pixels wide, so the label moves on to 720p.
        assertEquals("720p", label(R.id.settings_current_resolution));
        // Index 1 is 720p. The third option, chosen below, is index 2, stored as 540 × 960.
        assertEquals(1, SharedPreferences.getSelectedResolution());

        find(activity, R.id.settings_resolution_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup group = dialog.findViewById(R.id.radio_group_resolutions);
        assertEquals(5, group.getChildCount());
        // The group holds five buttons, and the first one is not the button with id first.
        assertFalse(group.getChildAt(0).getId() == R.id.first);
        // Choosing the third button must store index 2 with width 540 and height 960 and relabel
        // the row as 540p.
        group.check(R.id.third);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(2, SharedPreferences.getSelectedResolution());
        assertEquals(540, SharedPreferences.getDisplaySettingsWidth());
        assertEquals(960, SharedPreferences.getDisplaySettingsHeight());
        assertEquals("540p", label(R.id.settings_current_resolution));
    }
}
