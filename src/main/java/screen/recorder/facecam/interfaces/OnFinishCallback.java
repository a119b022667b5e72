/*
 * Callback that receives the list of files a search found.
 */
package screen.recorder.facecam.interfaces;

import java.io.File;
import java.util.ArrayList;

public interface OnFinishCallback {
    void onFinishFilesSearch(ArrayList<File> files);
}
