/*
 * Builds video rows directly inside a LinearLayout instead of recycling views. setVideoFiles
 * clears the container and inflates one row per file, so setContainer must be called first. Each
 * row loads its thumbnail and duration on a new background thread through RxJava and sets them on
 * the main thread; locks keep those extractions one at a time. Rows reopen MainActivity with
 * SHOW_VIDEO, share the file, or open rename and delete dialogs that pass the file back.
 * updateVideoFiles and deleteDialog(File) then find the row through the file's index in the list.
 */
package screen.recorder.facecam.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import screen.recorder.facecam.R;
import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.dialogs.FileDeletingDialog;
import screen.recorder.facecam.dialogs.FileRenameDialog;
import screen.recorder.facecam.helpers.MainHelper;
import screen.recorder.facecam.interfaces.VideosCallback;
import screen.recorder.facecam.utils.SharedPreferences;

public class VideoFilesListAdapter implements VideosCallback {

    private LinearLayout container;

    private final MainActivity activity;
    /**
     * Kept in the same order as the container's children: child i shows files.get(i).
     */
    private List<File> files;
    private static int renamedFilePosition;
    // Serialize thumbnail and duration extraction across background threads
    private final Object previewLock = "";
    private final Object durationLock = "";

    public VideoFilesListAdapter(MainActivity mActivity) {
        activity = mActivity;
    }


    public void setContainer(LinearLayout listView) {
        container = listView;
    }

    public void setVideoFiles(List<File> mInFiles) {
        // addItems uses the container without a null check, so setContainer must have been called
        // before this.
        files = mInFiles;
        addItems(files, container);
    }

    private void addItems(List<File> files, LinearLayout videosListView) {
        // Clearing first keeps repeated calls from adding duplicate rows and keeps child indices
        // equal to list indices.
        videosListView.removeAllViews();
        for (int i = 0; i < files.size(); i++) {
            videosListView.addView(getView(files.get(i)));
        }
    }

    @SuppressLint("SetTextI18n")
    private View getView(File file) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_video_records_two, null);
        RoundedImageView imagePreview = view.findViewById(R.id.image_preview);
        setPreview(imagePreview, file);

        TextView textTitle = view.findViewById(R.id.text_title);
        // Every ".mp4" in the name is removed, so "clip.mp4" shows as "clip".
        textTitle.setText(file.getName().replace(".mp4", ""));

        TextView textSize = view.findViewById(R.id.text_size);
        textSize.setText(view.getContext().getResources().getString(R.string.text_size) + " " + MainHelper.readableFileSize(file.length()));

        TextView videoTime = view.findViewById(R.id.video_time);
        // The duration is fetched only while the label still reads "00:00"; any other text is
        // kept.
        if (videoTime.getText().toString().equals("00:00")) {
            setDuration(videoTime, file);
        }

        view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), MainActivity.class);
            SharedPreferences.setShowed(false);
            intent.setAction("SHOW_VIDEO");
            intent.putExtra("PATH", file.getAbsolutePath());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            v.getContext().startActivity(intent);
        });

        ImageView iconRename = view.findViewById(R.id.icon_rename);
        // The file itself goes to the dialog, so no position needs storing. ".mp4" makes the
        // dialog target the save folder root.
        iconRename.setOnClickListener(v -> FileRenameDialog.showDialog(v.getContext(), file, textTitle.getText().toString(), this, ".mp4"));

        ImageView iconDelete = view.findViewById(R.id.icon_delete);
        // The dialog hands this file back to deleteDialog(File) on confirmation.
        iconDelete.setOnClickListener(v -> FileDeletingDialog.showDialog(view.getContext(), this, file));

        ImageView iconShare = view.findViewById(R.id.icon_share);
        iconShare.setOnClickListener(v -> shareVideo(file));

        return view;
    }

    private void setPreview(RoundedImageView mImageView, File mFile) {
        // The thumbnail arrives on the main thread; errors are only printed.
        getPreviewFromFile(mFile).subscribe(mImageView::setImageBitmap, Throwable::printStackTrace);
    }

    private Observable<Bitmap> getPreviewFromFile(File mFile) {
        // Emits a single value and never completes. Each subscription runs on its own new thread.
        return Observable.create((ObservableEmitter<Bitmap> emitter) -> emitter.onNext(getPreview(mFile)))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Bitmap getPreview(File mFile) {
        // The lock is held for the whole decode, so rows that load at the same moment wait their
        // turn.
        synchronized (previewLock) {
            // MINI_KIND asks for the smaller of the platform's thumbnail sizes.
            return ThumbnailUtils.createVideoThumbnail(mFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
        }
    }

    private String getTextDuration(File mFile) {
        synchronized (durationLock) {
            // The helper computes the text; the lock keeps calls one at a time across the
            // background threads.
            return activity.getHelper().getVideoDuration(mFile);
        }
    }

    private Observable<String> getDurationFromFile(File mFile) {
        return Observable.create((ObservableEmitter<String> emitter) -> emitter.onNext(getTextDuration(mFile)))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void setDuration(TextView mTextView, File mFile) {
        getDurationFromFile(mFile).subscribe(mTextView::setText, Throwable::printStackTrace);
    }

    private void shareVideo(File videoPath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoPath));
        // Uses the activity as the context for the chooser, with an MP4 MIME type.
        activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.text_share)));
    }

    /**
     * Left empty: this adapter redraws its rows itself in updateVideoFiles and deleteDialog(File).
     */
    @Override
    public void updateDialog() {
    }

    @Override
    public void deleteDialog() {
    }

    /**
     * Renames on disk here, unlike the BaseAdapter path, where the dialog renames. mFile must be
     * in the list, because indexOf returns -1 otherwise and files.get(-1) throws
     * IndexOutOfBoundsException.
     */
    public void updateVideoFiles(File mFile, File newFile) {
        activity.runOnUiThread(() -> {
            int position = files.indexOf(mFile);
            if (container != null) {
                container.removeView(container.getChildAt(position));
                files.get(position).renameTo(newFile);
                files.set(position, newFile);
                // The rebuilt row goes back at the same index, so child and list indices stay
                // aligned.
                container.addView(getView(newFile), position);
            }
        });
    }

    public void deleteDialog(File mFile) {
        activity.runOnUiThread(() -> {
            // The view is removed first because indexOf needs the file to still be in the list.
            container.removeViewAt(files.indexOf(mFile));
            files.remove(mFile);
            mFile.delete();
        });
    }
}
