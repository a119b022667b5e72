/*
 * Shows a square, floating preview of a recorded video or screenshot in a window-manager overlay,
 * with buttons to play, crop, share, delete or close it. The owner supplies the window manager,
 * layout params, file and background layout through the setters before the first measure pass,
 * because that pass posts initViews, which needs the window manager and params and reads the file.
 * Whether the file counts as a video comes from its path containing ".mp4". That flag chooses the
 * thumbnail source, which buttons are shown and the share MIME type. Every click handler ends by
 * tearing the overlay down through removeView.
 */
package screen.recorder.facecam.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import screen.recorder.facecam.R;
import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.utils.SharedPreferences;

public class OverlayedViewDialog extends RelativeLayout implements View.OnClickListener {

    /**
     * File being previewed; the crop, share, delete, play and preview handlers all use it, and a
     * null file leaves the preview image empty.
     */
    private File mFile;
    private boolean isVideo;

    /**
     * Side length in pixels, 80% of the display width; a 1080-pixel-wide display gives 864.
     */
    private int size;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams params;
    private LinearLayout layout;

    public OverlayedViewDialog(@NonNull Context context) {
        super(context);
    }

    public OverlayedViewDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overrides the measured size to a square. The flag schedules initViews only once, and posting
     * it runs it after this measure pass, since it updates the window layout and adds children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        SharedPreferences.initSharedPreferences(getContext());
        size = (int) (SharedPreferences.getDisplayWidth()*.8);
        setMeasuredDimension(size, size);
        if(!mIsInited && getMeasuredHeight() == size) {
            mIsInited = true;
            post(this::initViews);
        }
    }

    /**
     * Set the first time measuring yields the square size and never reset, so the preview is
     * inflated once per instance.
     */
    private boolean mIsInited = false;

    /**
     * Pushes the stored params to the window manager, then inflates the preview layout. Videos
     * show the play button and its background and hide crop; images do the reverse. All six
     * clickable views route to onClick.
     */
    private void initViews() {
        setBackgroundColor(Color.TRANSPARENT);
        mWindowManager.updateViewLayout(this, params);
        LinearLayout layout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.preview_layout, null);

        // isVideo changes only when a file is set; without one it stays false and the image button
        // set is shown.
        if(mFile != null) isVideo = mFile.getAbsolutePath().contains(".mp4");
        ImageView preview = layout.findViewById(R.id.preview);
        ImageView buttonPlay = layout.findViewById(R.id.button_play);
        ImageView buttonClose = layout.findViewById(R.id.button_close);
        ImageView buttonShare = layout.findViewById(R.id.button_share);
        ImageView buttonDelete = layout.findViewById(R.id.button_delete);
        ImageView buttonPlayBg = layout.findViewById(R.id.button_play_bg);
        ImageView buttonCrop = layout.findViewById(R.id.button_crop);
        if(!isVideo) {
            buttonPlayBg.setVisibility(View.GONE);
            buttonPlay.setVisibility(View.GONE);
            buttonCrop.setVisibility(View.VISIBLE);
        } else {
            buttonPlayBg.setVisibility(View.VISIBLE);
            buttonPlay.setVisibility(View.VISIBLE);
            buttonCrop.setVisibility(View.GONE);
        }
        buttonPlay.setOnClickListener(this);
        buttonClose.setOnClickListener(this);
        buttonShare.setOnClickListener(this);
        buttonDelete.setOnClickListener(this);
        buttonCrop.setOnClickListener(this);
        preview.setOnClickListener(this);

        if(mFile != null) {
            if(isVideo) {
                preview.setImageBitmap(getRecordedVideoPreview());
            } else {
                preview.setImageBitmap(getScreenshotPreview());
            }
        }

        // The inflated preview fills the same size-by-size square.
        final RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(size, size);
        addView(layout, lParams);
    }

    /**
     * BitmapFactory.decodeFile returns null when the file can't be decoded, leaving the ImageView
     * blank.
     */
    private Bitmap getScreenshotPreview() {
        return BitmapFactory.decodeFile(mFile.getAbsolutePath());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Builds a MediaStore MINI_KIND thumbnail from the video path; a null result leaves the
     * preview blank.
     */
    private Bitmap getRecordedVideoPreview() {
        return ThumbnailUtils.createVideoThumbnail(mFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * The MIME type follows isVideo. FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context
     * that isn't an activity.
     */
    private void shareFile(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if(isVideo) shareIntent.setType("video/mp4");
        else shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        getContext().startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.text_share)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY));
    }

    /**
     * Crop, play and preview clear the shown flag in SharedPreferences and then start MainActivity
     * with an action string and the file path under "PATH". Preview removes the overlay before it
     * launches; the other handlers remove it afterwards.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_crop:
                final Intent cropIntent = new Intent(view.getContext(), MainActivity.class);
                SharedPreferences.setShowed(false);
                cropIntent.putExtra("PATH", mFile.getAbsolutePath());
                cropIntent.setAction("CROP_IMAGE");
                cropIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                view.getContext().startActivity(cropIntent);
                removeView();
                break;
            case R.id.button_share:
                shareFile(mFile);
                removeView();
                break;
            case R.id.button_close:
                removeView();
                break;
            case R.id.button_delete:
                // The result of delete is ignored, so the overlay closes whether or not the file
                // was removed.
                mFile.delete();
                removeView();
                break;
            case R.id.preview:
                removeView();
                if(isVideo) {
                    Intent intent = new Intent(view.getContext(), MainActivity.class);
                    SharedPreferences.setShowed(false);
                    intent.setAction("SHOW_VIDEO");
                    intent.putExtra("PATH", mFile.getAbsolutePath());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    view.getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent(view.getContext(), MainActivity.class);
                    SharedPreferences.setShowed(false);
                    intent.setAction("SHOW_IMAGE");
                    intent.putExtra("PATH", mFile.getAbsolutePath());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    view.getContext().startActivity(intent);
                }
                break;
            case R.id.button_play:
                Intent intent = new Intent(view.getContext(), MainActivity.class);
                SharedPreferences.setShowed(false);
                intent.setAction("SHOW_VIDEO");
                intent.putExtra("PATH", mFile.getAbsolutePath());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                view.getContext().startActivity(intent);
                removeView();
                break;
        }
    }

    /**
     * Hides this view, then removes the background layout and then this view from the window
     * manager; both must already have been added to it.
     */
    private void removeView() {
        setVisibility(GONE);
        mWindowManager.removeView(layout);
        mWindowManager.removeView(this);
    }

    /**
     * Used by initViews and removeView, so it must be set before the first measure.
     */
    public void setWindowManager(WindowManager manager) {
        mWindowManager = manager;
    }

    public void setFile(File file) {
        mFile = file;
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

    public void setBackgroundLayout(LinearLayout layout) {
        this.layout = layout;
    }
}
