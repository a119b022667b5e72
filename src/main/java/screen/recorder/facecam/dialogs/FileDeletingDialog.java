/*
 * Shows a confirmation dialog that cannot be cancelled, with Cancel and Delete buttons over an
 * inflated layout. Delete dismisses it and hands the deletion to the caller's adapter. The
 * BaseAdapter overload calls deleteDialog(), so that adapter uses its own remembered position. The
 * VideoFilesListAdapter overload passes the file to deleteDialog(File).
 */
package screen.recorder.facecam.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import java.io.File;

import screen.recorder.facecam.R;
import screen.recorder.facecam.adapters.BaseAdapter;
import screen.recorder.facecam.adapters.VideoFilesListAdapter;

public class FileDeletingDialog {
    /**
     * Static; the button handlers read it when clicked and dismiss whichever dialog it holds at
     * that moment.
     */
    private static AlertDialog alert;

    @SuppressLint("PrivateResource")
    public static void showDialog(final Context context, final BaseAdapter videosRecyclerAdapter) {
        final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alert = new AlertDialog.Builder(themeWrapper)
                .setView(getView(context))
                .setNegativeButton(R.string.cancel, (dialog, which) -> alert.dismiss())
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    alert.dismiss();
                    videosRecyclerAdapter.deleteDialog();
                })
                .create();
        // Back presses and outside touches cannot close it, so only the two buttons end it.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setInverseBackgroundForced(true);
        alert.show();
    }

    private static View getView(Context context) {
        @SuppressLint("InflateParams")
        final View deleteFileView = View.inflate(context, R.layout.delete_file_dialog, null);
        return deleteFileView;
    }


    public static void showDialog(final Context context, final VideoFilesListAdapter listFilesAdapter, File mFile) {
        final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alert = new AlertDialog.Builder(themeWrapper)
                .setView(getView(context))
                .setNegativeButton(R.string.cancel, (dialog, which) -> alert.dismiss())
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    alert.dismiss();
                    // The file captured when the dialog was shown is the one removed.
                    listFilesAdapter.deleteDialog(mFile);
                })
                .create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setInverseBackgroundForced(true);
        alert.show();
    }
}
