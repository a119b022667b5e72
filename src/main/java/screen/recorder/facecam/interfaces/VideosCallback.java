/*
 * Callback pair: one hook for an update dialog, one for a delete dialog.
 */
package screen.recorder.facecam.interfaces;

public interface VideosCallback {
    void updateDialog();
    void deleteDialog();
}
