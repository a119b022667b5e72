/*
 * Resolution labels offered for recording, plus a lookup table between the two sides of each
 * frame.
 */
package screen.recorder.facecam.interfaces;

import java.util.HashMap;
import java.util.Map;

public interface Constants {
    String[] resolutions = new String[]{"1080p", "720p", "540p", "480p", "360p", "240p"};
    /**
     * Maps a short side in pixels to its long side. For example, 720 gives 1280 and 480 gives 720.
     */
    Map<Integer, Integer> widthHeightMap = new HashMap<Integer, Integer>() {{
        put(1080, 1920);
        put(720, 1280);
        put(540, 960);
        put(480, 720);
        put(360, 640);
        put(240, 320);
    }};
}
