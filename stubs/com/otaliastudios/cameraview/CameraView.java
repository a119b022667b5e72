// Stand-in for the camera library's preview view (com.otaliastudios:cameraview 1.x is not served).
// The camera is a device: while started, the view shows a plain placeholder with the word "Camera".
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class CameraView extends TextView {
    private Facing facing = Facing.BACK;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public void start() {
        setBackgroundColor(Color.parseColor("#00695C"));
        setText("Camera " + facing.name().toLowerCase());
    }

    public void stop() {
        setBackgroundColor(Color.TRANSPARENT);
        setText("");
    }

    public void destroy() {
        stop();
    }
}
