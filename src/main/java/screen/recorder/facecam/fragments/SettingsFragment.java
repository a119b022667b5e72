/*
 * Builds the settings screen, where each row either flips a boolean kept in SharedPreferences or
 * opens a dialog, then redraws its label and switch from the stored value. onViewCreated binds the
 * views and sends every row's click to onClick. It also prepares a directory picker and paints the
 * initial state through the update methods. Switches never write preferences themselves: each one
 * forwards its tap to its row, so onClick is the one place a flag is flipped. Changing the save
 * folder posts a catalog-change event for other screens, and the shown resolution is checked
 * against the display width whenever it is drawn.
 */
package screen.recorder.facecam.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.facecam.R;
import screen.recorder.facecam.dialogs.ResolutionsDialog;
import screen.recorder.facecam.interfaces.Constants;
import screen.recorder.facecam.services.ServiceNotification;
import screen.recorder.facecam.utils.EventCatalogChange;
import screen.recorder.facecam.utils.SharedPreferences;

/**
 * Settings screen
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, Constants {

    /**
     * These views are null until onViewCreated runs, which is why each row's update method checks
     * them for null before use.
     */
    private TextView currentResolution, currentButton, currentSounds, currentSavePath,
            currentTools, currentCam, currentWindow, currentInsideButton;
    /**
     * Each switch mirrors one boolean preference; after every tap the matching update method
     * rewrites its checked state from SharedPreferences instead of keeping the state the switch
     * set on its own.
     */
    private SwitchButton switchButton, switchSound, switchShowTouches, switchWindow, switchInsideButton, switchCam;
    /**
     * Built in onViewCreated and shown only by the save-folder row.
     */
    private FilePickerDialog pickerDialog;

    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // All rows get this fragment as their listener, so onClick tells them apart by view id.
        LinearLayout resolution = view.findViewById(R.id.settings_resolution_layout);
        LinearLayout sounds = view.findViewById(R.id.settings_sounds_layout);
        LinearLayout overlayButton = view.findViewById(R.id.settings_overlay_button_layout);
        LinearLayout savePath = view.findViewById(R.id.settings_save_folder_layout);
        LinearLayout rate = view.findViewById(R.id.settings_rate_us_layout);
        LinearLayout share = view.findViewById(R.id.settings_share_layout);
        LinearLayout inside = view.findViewById(R.id.settings_inside_button_layout);
        LinearLayout window = view.findViewById(R.id.settings_overlay_window_layout);
        LinearLayout tools = view.findViewById(R.id.settings_tools_layout);
        LinearLayout cam = view.findViewById(R.id.settings_cam_layout);
        cam.setOnClickListener(this);

        tools.setOnClickListener(this);
        resolution.setOnClickListener(this);
        sounds.setOnClickListener(this);
        savePath.setOnClickListener(this);
        rate.setOnClickListener(this);
        share.setOnClickListener(this);
        overlayButton.setOnClickListener(this);
        inside.setOnClickListener(this);
        window.setOnClickListener(this);

        currentResolution = view.findViewById(R.id.settings_current_resolution);
        currentButton = view.findViewById(R.id.settings_current_overlay_button);
        currentSounds = view.findViewById(R.id.settings_current_sounds);
        currentSavePath = view.findViewById(R.id.settings_save_folder);
        currentCam = view.findViewById(R.id.settings_current_cam_enabled);
        switchSound = view.findViewById(R.id.settings_sounds_switch);

        currentWindow = view.findViewById(R.id.settings_current_overlay_window);
        currentInsideButton = view.findViewById(R.id.settings_current_inside_button);
        currentTools = view.findViewById(R.id.settings_current_tools);
        switchInsideButton = view.findViewById(R.id.settings_inside_button_switch);
        switchWindow = view.findViewById(R.id.settings_overlay_window_switch);
        switchShowTouches = view.findViewById(R.id.settings_show_touches_switch);
        switchButton = view.findViewById(R.id.settings_overlay_button_switch);
        switchCam = view.findViewById(R.id.settings_cam_enabled_switch);
        // These initial checked states are set again by the update calls at the end of this
        // method; for the window switch those calls set the opposite of what is set here.
        switchCam.setChecked(SharedPreferences.isCamEnabled());
        // A tap on a switch replays a click on its row, so the row's case in onClick flips the
        // preference and the update method then sets the switch to the stored value.
        switchCam.setOnClickListener((v) -> cam.callOnClick());
        switchShowTouches.setChecked(SharedPreferences.isShowingTouches());
        switchShowTouches.setOnClickListener((v) -> tools.callOnClick());
        switchSound.setChecked(SharedPreferences.isSoundsOn());
        switchSound.setOnClickListener((v) -> sounds.callOnClick());
        switchButton.setChecked(SharedPreferences.isButtonOn());
        switchButton.setOnClickListener((v) -> overlayButton.callOnClick());
        switchWindow.setChecked(SharedPreferences.isShowingWindow());
        switchWindow.setOnClickListener((v) -> window.callOnClick());
        switchInsideButton.setChecked(SharedPreferences.isInsideButtonShow());
        switchInsideButton.setOnClickListener((v) -> inside.callOnClick());
        currentSavePath.setText(SharedPreferences.getCurrentSaveFolder());

        // The picker is set to choose a single directory, starting at the external storage root,
        // and the same root is given as its error directory.
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.DIR_SELECT;
        properties.root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        properties.error_dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        properties.offset = new File("/mnt");
        properties.extensions = null;

        pickerDialog = new FilePickerDialog(mActivity, properties);
        pickerDialog.setTitle(
                getResources().getString(R.string.text_select_directory));

        // Only the first selected path is saved, and a null or empty selection keeps the old
        // folder; updateSaveFolder still runs in every case, so the event is posted even when
        // nothing changed.
        pickerDialog.setDialogSelectionListener(files -> {
            if (files != null) {
                if (files.length > 0)
                    SharedPreferences.setCurrentSaveFolder(files[0]);
            }
            updateSaveFolder();
        });

        // Draws every row from the stored values now that the views exist.
        setResolution();
        updateSounds();
        updateOverlayButton();
        updateShowTouches();
        updateOverlayWindow();
        updateInsideButton();
        updateCam();
    }

    /**
     * Posted to the UI thread, so it may be called from any thread; it reloads the label from
     * preferences and posts EventCatalogChange, which VideoFilesFragment.onCatalogChangeEvent
     * receives while that fragment is started.
     */
    private void updateSaveFolder() {
        mActivity.runOnUiThread(() -> {
            currentSavePath.setText(SharedPreferences.getCurrentSaveFolder());
            EventBus.getDefault().post(new EventCatalogChange("true"));
        });
    }

    /**
     * A stored true gives text_sounds_on and a checked switch; false gives the off text and an
     * unchecked switch. Each view is skipped while it is still null.
     */
    private void updateSounds() {
        if (currentSounds != null) {
            if (SharedPreferences.isSoundsOn()) {
                currentSounds.setText(mActivity.getResources().getString(R.string.text_sounds_on));
            } else {
                currentSounds.setText(mActivity.getResources().getString(R.string.text_sounds_off));
            }
        }
        if (switchSound != null) {
            switchSound.setChecked(SharedPreferences.isSoundsOn());
        }
    }

    /**
     * Same pattern as updateSounds, driven by isButtonOn.
     */
    private void updateOverlayButton() {
        if (currentButton != null) {
            if (SharedPreferences.isButtonOn()) {
                currentButton.setText(mActivity.getResources().getString(R.string.text_sounds_on));
            } else {
                currentButton.setText(mActivity.getResources().getString(R.string.text_sounds_off));
            }
        }
        if (switchButton != null) {
            switchButton.setChecked(SharedPreferences.isButtonOn());
        }
    }

    /**
     * Same pattern, driven by isShowingTouches; the strings are read through the fragment's own
     * resources.
     */
    private void updateShowTouches() {
        if (currentTools != null) {
            if (SharedPreferences.isShowingTouches()) {
                currentTools.setText(getResources().getText(R.string.text_sounds_on));
            } else {
                currentTools.setText(getResources().getText(R.string.text_sounds_off));
            }
        }
        if (switchShowTouches != null) {
            switchShowTouches.setChecked(SharedPreferences.isShowingTouches());
        }
    }

    /**
     * This row shows the inverse of isShowingWindow: a stored false gives text_sounds_on and a
     * checked switch, and a stored true gives the off text and an unchecked switch.
     */
    private void updateOverlayWindow() {
        if (currentWindow != null) {
            if (!SharedPreferences.isShowingWindow()) {
                currentWindow.setText(getResources().getText(R.string.text_sounds_on));
            } else {
                currentWindow.setText(getResources().getText(R.string.text_sounds_off));
            }
        }
        if (switchWindow != null) {
            switchWindow.setChecked(!SharedPreferences.isShowingWindow());
        }
    }

    /**
     * Same pattern, driven by isInsideButtonShow, which VideoFilesFragment.toggleButton also
     * reads.
     */
    private void updateInsideButton() {
        if (currentInsideButton != null) {
            if (SharedPreferences.isInsideButtonShow()) {
                currentInsideButton.setText(getResources().getText(R.string.text_sounds_on));
            } else {
                currentInsideButton.setText(getResources().getText(R.string.text_sounds_off));
            }
        }
        if (switchInsideButton != null) {
            switchInsideButton.setChecked(SharedPreferences.isInsideButtonShow());
        }
    }

    /**
     * Same pattern, driven by isCamEnabled.
     */
    private void updateCam() {
        if (currentCam != null) {
            if (SharedPreferences.isCamEnabled()) {
                currentCam.setText(getResources().getText(R.string.text_sounds_on));
            } else {
                currentCam.setText(getResources().getText(R.string.text_sounds_off));
            }
        }
        if (switchCam != null) {
            switchCam.setChecked(SharedPreferences.isCamEnabled());
        }
    }

    /**
     * Toggle rows read the current flag, store its negation and only then refresh. Refreshing
     * first would draw the old value, and the switch taps routed here would show the wrong state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_resolution_layout:
                // ResolutionsDialog receives this fragment, through which it can reach the public
                // updateResolution.
                ResolutionsDialog.showDialog(v.getContext(), this);
                break;

            case R.id.settings_sounds_layout:
                SharedPreferences.setSoundsOn(!SharedPreferences.isSoundsOn());
                updateSounds();
                break;

            case R.id.settings_tools_layout:
                SharedPreferences.showTouches(!SharedPreferences.isShowingTouches());
                updateShowTouches();
                break;

            case R.id.settings_cam_layout:
                SharedPreferences.setCameraEnabled(!SharedPreferences.isCamEnabled());
                updateCam();
                break;

            case R.id.settings_overlay_button_layout:
                SharedPreferences.setButtonOn(!SharedPreferences.isButtonOn());
                updateOverlayButton();
                // Only this toggle also starts ServiceNotification, with a SHOW_HIDE_BUTTON
                // action, and it does so after the new value has been stored.
                Intent intentStart = new Intent(mActivity, ServiceNotification.class);
                intentStart.setAction("SHOW_HIDE_BUTTON");
                mActivity.startService(intentStart);
                break;

            case R.id.settings_overlay_window_layout:
                SharedPreferences.setShowWindow(!SharedPreferences.isShowingWindow());
                updateOverlayWindow();
                break;

            case R.id.settings_inside_button_layout:
                SharedPreferences.showInsideButton(!SharedPreferences.isInsideButtonShow());
                updateInsideButton();
                break;

            case R.id.settings_save_folder_layout:
                pickerDialog.show();
                break;

            case R.id.settings_rate_us_layout:
                Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=screen.recorder.facecam"));

                // NEW_TASK opens the store outside this app's task, NO_HISTORY keeps it off the
                // back stack once the user leaves it, and CLEAR_TOP removes activities above an
                // existing instance.
                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try {
                    startActivity(rateIntent);
                } catch (ActivityNotFoundException e) {
                    // No app store on the device handles the link.
                    e.printStackTrace();
                }
                break;

            case R.id.settings_share_layout:
                @SuppressLint("IntentReset")
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                // With a text type, the chooser titled text_share lists the apps that accept
                // ACTION_SEND for plain text.
                sharingIntent.setType("text/*");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.text_share_value));
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.text_share)));
                break;

            default: break;
        }
    }

    /**
     * Public entry for redrawing the resolution; it defers setResolution to the UI thread because
     * that method writes to a TextView and may change the stored index.
     */
    public void updateResolution() {
        mActivity.runOnUiThread(this::setResolution);
    }

    /**
     * Strips the "p" from the stored entry of the resolutions array and compares the number with
     * the display width. If it is wider, the index is advanced and saved one step at a time until
     * an entry's number fits. For example, a stored "1080p" on a display 720 wide moves forward
     * until an entry of 720 or less, and that entry is both stored and shown. currentResolution
     * has no null check here, so onViewCreated must have run first.
     */
    private void setResolution() {
        int res = Integer.parseInt(resolutions[SharedPreferences.getSelectedResolution()].replace("p", ""));
        if (res > SharedPreferences.getDisplayWidth()) {
            while (res > SharedPreferences.getDisplayWidth()) {
                SharedPreferences.setSelectedResolution(SharedPreferences.getSelectedResolution() + 1);
                res = Integer.parseInt(resolutions[SharedPreferences.getSelectedResolution()].replace("p", ""));
            }
            currentResolution.setText(resolutions[SharedPreferences.getSelectedResolution()]);
        } else {
            currentResolution.setText(resolutions[SharedPreferences.getSelectedResolution()]);
        }
    }
}
