/*
 * Shows a rename dialog that cannot be cancelled, with its field prefilled by the current name and
 * fully selected. On accept it builds a target from the typed name plus the given extension, in
 * the save folder for ".mp4" and its screenshots subfolder otherwise. It adds a number until no
 * file with that name exists. The BaseAdapter overload renames the file itself, reports the new
 * file, and refreshes through updateDialog on dismiss. The VideoFilesListAdapter overload leaves
 * the rename to updateVideoFiles(File, File). The dialog, input field and input manager live in
 * static fields, so a newer dialog replaces them.
 */
package screen.recorder.facecam.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

import screen.recorder.facecam.R;
import screen.recorder.facecam.adapters.BaseAdapter;
import screen.recorder.facecam.adapters.VideoFilesListAdapter;
import screen.recorder.facecam.utils.SharedPreferences;

public class FileRenameDialog {
    private static AlertDialog alert;
    private static InputMethodManager imm;
    @SuppressLint("StaticFieldLeak")
    private static TextInputEditText inputEditText;

    @SuppressLint("PrivateResource")
    public static void showDialog(final Context context, final File mFile, final String outputFile, final BaseAdapter videosRecyclerAdapter, String format) {
        final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alert = new AlertDialog.Builder(themeWrapper)
                .setView(getView(context, outputFile))
                .setPositiveButton(R.string.text_accept, (dialog, which) -> {
                    File folder;
                    if (format.equals(".mp4")) {
                        folder = new File(SharedPreferences.getCurrentSaveFolder());
                    } else {
                        // The child "/screenshots" resolves under the parent, giving the
                        // screenshots subfolder of the save folder.
                        folder = new File(SharedPreferences.getCurrentSaveFolder(), "/screenshots");
                    }
                    // For typed "clip" and ".jpg", the first candidate is "clip.jpg", then
                    // "clip(1).jpg", "clip(2).jpg" and so on. Keeping the current name unchanged
                    // therefore yields "clip(1).jpg", because the old file still exists.
                    File renamedFile = new File(folder, inputEditText.getText().toString() + format);
                    // Append "(n)" until the name is free
                    int i = 1;
                    while (renamedFile.exists()) {
                        renamedFile = new File(folder, inputEditText.getText().toString() + "(" + i + ")" + format);
                        i++;
                    }
                    // The rename happens on disk before the adapter stores the new file at its
                    // remembered position.
                    mFile.renameTo(renamedFile);
                    videosRecyclerAdapter.updateVideoFiles(renamedFile);
                    alert.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> alert.dismiss())
                .create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setInverseBackgroundForced(true);
        alert.show();
        // Focus is requested after show so the field is attached, then the keyboard is toggled
        // open.
        inputEditText.requestFocus();
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        alert.setOnDismissListener(dialog -> {
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            // This runs on every dismiss, including Cancel, so the adapter redraws its rows either
            // way.
            videosRecyclerAdapter.updateDialog();
        });
    }

    private static View getView(Context context, String outputFile) {
        @SuppressLint("InflateParams")
        final View renameFileView = View.inflate(context, R.layout.rename_file_dialog, null);
        inputEditText = renameFileView.findViewById(R.id.text_input);
        inputEditText.setText(outputFile);
        inputEditText.setFocusableInTouchMode(true);
        // Selecting the whole name lets the first keystroke replace it.
        inputEditText.setSelection(0, outputFile.length());
        return renameFileView;
    }

    public static void showDialog(final Context context, final File mFile, final String outputFile, final VideoFilesListAdapter videosRecyclerAdapter, String format) {
        final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alert = new AlertDialog.Builder(themeWrapper)
                .setView(getView(context, outputFile))
                .setPositiveButton(R.string.text_accept, (dialog, which) -> {
                    File folder;
                    if (format.equals(".mp4")) {
                        folder = new File(SharedPreferences.getCurrentSaveFolder());
                    } else {
                        folder = new File(SharedPreferences.getCurrentSaveFolder(), "/screenshots");
                    }
                    File renamedFile = new File(folder, inputEditText.getText().toString() + format);
                    int i = 1;
                    while (renamedFile.exists()) {
                        renamedFile = new File(folder, inputEditText.getText().toString() + "(" + i + ")" + format);
                        i++;
                    }
                    // Both files go to the adapter, which renames on disk and rebuilds the row.
                    // This overload's dismiss listener does not call updateDialog.
                    videosRecyclerAdapter.updateVideoFiles(mFile, renamedFile);
                    alert.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> alert.dismiss())
                .create();

        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setInverseBackgroundForced(true);
        alert.show();
        inputEditText.requestFocus();
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        alert.setOnDismissListener(dialog -> {
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        });
    }
}
