// Stand-in for the camera library's lens choice (com.otaliastudios:cameraview 1.x is not served).
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
