/*
 * Commands that broadcast receivers dispatch for recording, gallery, screenshot and button state.
 */
package screen.recorder.facecam.interfaces;

public interface OnRecordListener {
    void startRecord();
    void stopRecord();
    void close();
    void gallery();
    void screenshot();
    void changeButton();
    void toggleButton();
}
