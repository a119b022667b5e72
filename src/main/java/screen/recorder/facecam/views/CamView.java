/*
 * Shows a floating front-camera preview in a WindowManager window, which can be dragged by its
 * body, resized from a handle and closed from a button. setParams must supply the window params
 * and WindowManager before any touch, because every drag and resize mutates those params and
 * pushes them back with updateViewLayout. The first layout records the preview's size as the
 * resize baseline, and each resize drag then starts from the size left by the previous one.
 * startCam, stopCam and destroyCam show, hide or release the camera, and setOrientation rebuilds
 * the view from its kept layout.
 */
package screen.recorder.facecam.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;

import screen.recorder.facecam.R;
import screen.recorder.facecam.utils.SharedPreferences;

public class CamView extends FrameLayout implements View.OnTouchListener {

    private Context mContext;

    private View view;

    private CameraView cameraView;

    private WindowManager.LayoutParams lParams;
    private WindowManager winManager;
    private int initialX;
    private int initialY;
    private int originalXPos;
    private int originalYPos;
    private float initialTouchX;
    private float initialTouchY;

    /**
     * Raw touch point where the current resize drag began.
     */
    private float resizeTouchX;
    private float resizeTouchY;

    private int camWidth;
    private int camHeight;

    /**
     * Window size at the start of a resize drag; first taken from the preview's measured size,
     * then from the window params after each drag.
     */
    private int startWidth;
    private int startHeight;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CamView(@NonNull Context context) throws CameraAccessException {
        super(context);
        mContext = context;
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CamView(@NonNull Context context, @Nullable AttributeSet attrs) throws CameraAccessException {
        super(context, attrs);
        mContext = context;
        initView();
    }

    @SuppressLint("ClickableViewAccessibility")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initView() throws CameraAccessException {
        SharedPreferences.initSharedPreferences(mContext);
        // Placeholder of two thirds of the display width, replaced by the measured width once
        // layout runs.
        camWidth = SharedPreferences.getDisplayWidth() / 3 * 2;
        // The inflated layout is kept, so setOrientation re-adds the same view instead of
        // inflating a new one.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.camera_layout, null);
        }
        addView(view);
        cameraView = view.findViewById(R.id.camera_view);
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                camWidth = cameraView.getWidth();
                camHeight = cameraView.getHeight();
                // Baselines are set only once, so layouts after setOrientation keep the size
                // reached by earlier resizing.
                if (startWidth == 0) {
                    startWidth = camWidth;
                }
                if (startHeight == 0) {
                    startHeight = camHeight;
                }
                cameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        cameraView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        cameraView.setOnTouchListener(this);
        cameraView.setFacing(Facing.FRONT);
        // These views are found through this FrameLayout, which works because the inflated layout
        // was added just above.
        LinearLayout camCloseButton = findViewById(R.id.cam_close_button);
        camCloseButton.setOnClickListener(v -> destroyCam());
        LinearLayout camResizeButton = findViewById(R.id.cam_resize_button);
        camResizeButton.setOnTouchListener((v, event) -> {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        resizeTouchX = event.getRawX();
                        resizeTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The size the window reached by this drag becomes the baseline for the
                        // next one.
                        startHeight = lParams.height;
                        startWidth = lParams.width;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example on a 1080-wide display: height is accepted from 240 to 720 and
                        // width from 360 to 1080. A value outside its range leaves that dimension
                        // unchanged, while the other can still change.
                        camWidth = (int) (startWidth + (event.getRawX() - resizeTouchX));
                        camHeight = (int) (startHeight + (event.getRawY() - resizeTouchY));
                        if (camHeight <= (SharedPreferences.getDisplayWidth() * 1.5 / 2.25)
                                && camHeight >= (SharedPreferences.getDisplayWidth() / 2.25 / 2)) {
                            lParams.height = camHeight;
                        }
                        if (camWidth <= SharedPreferences.getDisplayWidth()
                                && camWidth >= (SharedPreferences.getDisplayWidth() / 1.5 / 2)) {
                            lParams.width = camWidth;
                        }
                        // Inside the lambda, this is the CamView, so the whole window is resized
                        // rather than the handle.
                        winManager.updateViewLayout(this, lParams);
                        return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
    }

    /**
     * Stops the camera and hides the window but keeps it attached, so startCam can show it again.
     */
    public void stopCam() {
        cameraView.stop();
        cameraView.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }

    /**
     * Hides the view, releases the camera and removes the window from the WindowManager;
     * winManager must already be set.
     */
    public void destroyCam() {
        cameraView.setVisibility(View.GONE);
        setVisibility(View.GONE);
        cameraView.destroy();
        winManager.removeView(this);

    }

    public void startCam() {
        cameraView.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        cameraView.start();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = lParams.x;
                    initialY = lParams.y;
                    originalXPos = lParams.x;
                    originalYPos = lParams.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    // Under 20 pixels of movement on both axes counts as a tap, and nothing is
                    // saved; otherwise the new position and gravity are stored, with no clamping
                    // to the screen.
                    if (Math.abs(lParams.x - originalXPos) < 20
                            && Math.abs(lParams.y - originalYPos) < 20) {
                        v.callOnClick();
                        return false;
                    } else {
                        SharedPreferences.setLastCamPositionX(lParams.x);
                        SharedPreferences.setLastCamPositionY(lParams.y);
                        SharedPreferences.setCamGravity(lParams.gravity);
                        return true;
                    }
                case MotionEvent.ACTION_MOVE:
                    lParams.x = initialX
                            + (int) (event.getRawX() - initialTouchX);
                    lParams.y = initialY
                            + (int) (event.getRawY() - initialTouchY);
                    winManager.updateViewLayout(this, lParams);
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Must be called before any drag or resize, since both touch handlers write into this params
     * object.
     */
    public void setParams(WindowManager.LayoutParams mParams, WindowManager mWm) {
        lParams = mParams;
        winManager = mWm;
    }


    /**
     * Stops the camera, detaches the layout, then re-adds it through initView, which also
     * registers a fresh layout listener and touch handlers, and restarts the camera.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void setOrientation() {
        stopCam();
        removeView(view);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                initView();
                startCam();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }



}
