/*
 * Lets the user pick a recording resolution from up to six radio options, dropping options wider
 * than the display. The choice is kept as an index from 0 to 5 in a static field. It starts from
 * the saved selection, the radio listener updates it, and Accept saves it along with the matching
 * width and height taken from resolutions and widthHeightMap. Cancel discards the change.
 * showDialog sets currentSelected before building the view, because getView checks the matching
 * button.
 */
package screen.recorder.facecam.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RadioGroup;

import screen.recorder.facecam.R;
import screen.recorder.facecam.fragments.SettingsFragment;
import screen.recorder.facecam.interfaces.Constants;
import screen.recorder.facecam.utils.SharedPreferences;

/**
 * Implements Constants to get resolutions and widthHeightMap.
 */
public class ResolutionsDialog implements Constants {
    private static AlertDialog alert;
    private static int currentSelected;

    public static void showDialog(final Context context, final SettingsFragment settingsFragment) {
        SharedPreferences.initSharedPreferences(context);
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);

        currentSelected = SharedPreferences.getSelectedResolution();
        alert = new AlertDialog.Builder(contextThemeWrapper)
            .setView(getView(context))
                .setPositiveButton(R.string.text_accept, (dialog, which) -> {
                    // Width and height are written before the index is saved, and updateResolution
                    // runs last, so the fragment reads the new values.
                    setResolutions(resolutions, currentSelected);
                    SharedPreferences.setSelectedResolution(currentSelected);
                    alert.dismiss();
                    settingsFragment.updateResolution();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> alert.dismiss())
                .create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setInverseBackgroundForced(true);
        alert.show();

    }

    private static View getView(Context context) {
        final View displayResolutionsView = View.inflate(context, R.layout.display_resolutions_dialog, null);
        RadioGroup resolutionsRadioGroup = displayResolutionsView.findViewById(R.id.radio_group_resolutions);
        getSelection(currentSelected, resolutionsRadioGroup);
        setAvailableResolutions(resolutionsRadioGroup);

        resolutionsRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The button ids map in order to indices 0 to 5, the same positions as in resolutions.
            // Removal only drops buttons from the top, so the remaining ids keep their indices.
            switch (checkedId) {
                case R.id.first:
                    currentSelected = 0;
                    break;
                case R.id.second:
                    currentSelected = 1;
                    break;
                case R.id.third:
                    currentSelected = 2;
                    break;
                case R.id.fourth:
                    currentSelected = 3;
                    break;
                case R.id.fifth:
                    currentSelected = 4;
                    break;
                case R.id.sixth:
                    currentSelected = 5;
                    break;
                default:
                    // Any other id, such as -1 when the group is cleared, falls back to the saved
                    // selection.
                    currentSelected = SharedPreferences.getSelectedResolution();
                    break;
            }
        });
        return displayResolutionsView;
    }

    // Removes the options larger than the display width from the top of the list
    private static void setAvailableResolutions(RadioGroup radioGroup) {
        int i = 0;
        // For example, with a display width of 1080 and leading entries "1440p" and "1080p", only
        // the first button is removed, because 1080 < 1080 is false. At least one entry must fit,
        // or i runs past the end of the array and throws.
        while (SharedPreferences.getDisplayWidth() < Integer.parseInt(resolutions[i].replace("p", ""))){
            radioGroup.removeViewAt(0);
            i++;
        }

    }

    private static void getSelection(int value, RadioGroup radioGroup) {
        // A value outside 0 to 5 leaves every button unchecked.
        switch (value) {
            case 0:
                radioGroup.check(R.id.first);
                break;
            case 1:
                radioGroup.check(R.id.second);
                break;
            case 2:
                radioGroup.check(R.id.third);
                break;
            case 3:
                radioGroup.check(R.id.fourth);
                break;
            case 4:
                radioGroup.check(R.id.fifth);
                break;
            case 5:
                radioGroup.check(R.id.sixth);
                break;
        }
    }

    private static void setResolutions(String[] resolutionsList, int resolutionPosition) {
        // For example, "720p" gives a width of 720, and the height is looked up in
        // widthHeightMap. A width missing from the map fails when the result is unboxed to int.
        int width = Integer.parseInt(resolutionsList[resolutionPosition].replace("p", ""));
        int height = widthHeightMap.get(width);
        SharedPreferences.setDisplaySettingsWidth(width);
        SharedPreferences.setDisplaySettingsHeight(height);
    }
}
