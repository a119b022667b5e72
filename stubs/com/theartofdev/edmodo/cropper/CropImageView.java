// Stand-in for the image cropper's view (com.theartofdev.edmodo:android-image-cropper is not served):
// it shows the image with a crop window over all of it; a touch drag sets the window to the dragged
// rectangle, and getCroppedImage returns that part of the bitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private final Paint windowPaint = new Paint();
    /**
     * The crop window, in the bitmap's own pixels.
     */
    private final RectF window = new RectF();
    private Bitmap bitmap;
    private float startX, startY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setStrokeWidth(4);
        windowPaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        if (bm != null) {
            window.set(0, 0, bm.getWidth(), bm.getHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        Matrix viewToBitmap = new Matrix();
        getImageMatrix().invert(viewToBitmap);
        viewToBitmap.mapPoints(point);
        float x = Math.max(0, Math.min(point[0], bitmap.getWidth()));
        float y = Math.max(0, Math.min(point[1], bitmap.getHeight()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                window.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A window left empty by a tap crops nothing away.
     */
    public Bitmap getCroppedImage() {
        Rect crop = new Rect();
        window.round(crop);
        if (bitmap == null || crop.isEmpty()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            RectF shown = new RectF();
            getImageMatrix().mapRect(shown, window);
            canvas.drawRect(shown, windowPaint);
        }
    }
}
