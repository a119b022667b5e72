/*
 * Lists image files in a RecyclerView-style adapter that extends BaseAdapter. Each bound row loads
 * its thumbnail with Picasso, shows the name with its image extension removed and a readable size,
 * and hides the duration label. Tapping a row reopens MainActivity with a SHOW_IMAGE action and
 * the file path. The rename and delete icons open dialogs and store the row's position in a static
 * field. The dialogs' callbacks (updateVideoFiles, updateDialog, deleteDialog) then use that
 * position to replace or remove the list entry.
 */
package screen.recorder.facecam.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import screen.recorder.facecam.R;
import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.dialogs.FileDeletingDialog;
import screen.recorder.facecam.dialogs.FileRenameDialog;
import screen.recorder.facecam.helpers.MainHelper;
import screen.recorder.facecam.utils.SharedPreferences;

public class ImageFilesAdapter extends BaseAdapter {
    private MainActivity activity;
    /**
     * Backing list whose indices are the row positions; rename and delete edit this list in place.
     */
    private List<File> imagesFiles;
    private final MainHelper mHelper;
    // Position of the item whose rename or delete dialog was opened last
    private static int lastFilePosition;
    private Handler handler;
    private Runnable runnable;
    /**
     * Extensions that getImageName strips from the displayed name.
     */
    private String[] imgTypes = {".bmp", ".gif", ".jpg", ".jpeg", ".png", ".webp"};


    public ImageFilesAdapter(List<File> filesList, MainActivity mActivity) {
        activity = mActivity;
        imagesFiles = filesList;
        mHelper = activity.getHelper();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return super.onCreateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        RoundedImageView previewImage = holder.view.findViewById(R.id.image_preview);
        Picasso.with(holder.view.getContext()).load(imagesFiles.get(position)).into(previewImage);

        TextView textTitle = holder.view.findViewById(R.id.text_title);
        String name = getImageName(imagesFiles.get(position).getName());
        textTitle.setText(name);

        TextView textSize = holder.view.findViewById(R.id.text_size);
        textSize.setText(MainHelper.readableFileSize(imagesFiles.get(position).length()));

        TextView videoTime = holder.view.findViewById(R.id.video_time);
        // The shared row layout has a duration label that means nothing for an image, so it is
        // hidden.
        videoTime.setVisibility(View.GONE);

        // The listeners capture the position of this bind but read the list when clicked, so the
        // rows must be rebound after the list changes.
        holder.view.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), MainActivity.class);
            SharedPreferences.setShowed(false);
            intent.setAction("SHOW_IMAGE");
            intent.putExtra("PATH", imagesFiles.get(position).getAbsolutePath());
            // NEW_TASK lets the view's context start the activity, CLEAR_TOP reuses an existing
            // MainActivity, and NO_HISTORY keeps it out of the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            v.getContext().startActivity(intent);
        });

        ImageView iconRename = holder.view.findViewById(R.id.icon_rename);
        iconRename.setOnClickListener(v -> {
            // ".jpg" is appended to the typed name and makes the dialog use the screenshots
            // folder. The position is stored before any dialog button can be pressed, so the
            // callbacks see this row.
            FileRenameDialog.showDialog(v.getContext(), imagesFiles.get(position), textTitle.getText().toString(), this, ".jpg");
            lastFilePosition = position;
        });
        ImageView iconDelete = holder.view.findViewById(R.id.icon_delete);
        iconDelete.setOnClickListener(v -> {

            // This overload passes no file; deleteDialog finds the file through lastFilePosition.
            FileDeletingDialog.showDialog(holder.view.getContext(), this);

            lastFilePosition = position;
        });

        ImageView iconShare = holder.view.findViewById(R.id.icon_share);
        iconShare.setOnClickListener(v -> shareImage(imagesFiles.get(position), v));
    }

    @Override
    public void updateVideoFiles(File newFile) {
        // Only replaces the entry; the rows are redrawn by updateDialog, which the rename dialog's
        // dismiss listener calls.
        activity.runOnUiThread(() -> imagesFiles.set(lastFilePosition, newFile));
    }

    @Override
    public void updateDialog() {
        // Redraws all rows one second later, after the rename callback has posted its list update.
        handler = new Handler();
        runnable = () -> {
            notifyDataSetChanged();
            handler.removeCallbacksAndMessages(runnable);
        };
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void deleteDialog() {
        // A null or empty list makes this a no-op. Otherwise the file is deleted from disk, its
        // entry removed, and the rows redrawn.
        if (imagesFiles != null && imagesFiles.size() > 0) {
            activity.runOnUiThread(() -> {
                imagesFiles.get(lastFilePosition).delete();
                imagesFiles.remove(lastFilePosition);
                notifyDataSetChanged();
            });
        }
    }

    private void shareImage(File imagePath, View view) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // Shares the file as a file Uri with a generic image type, inside a chooser titled with
        // text_share.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imagePath));
        view.getContext().startActivity(Intent.createChooser(shareIntent, view.getContext().getResources().getString(R.string.text_share)));
    }

    /**
     * Each listed extension found anywhere in the name is removed wherever it occurs. For example,
     * "trip.jpeg" gives "trip": ".jpg" does not match ".jpe", while ".jpeg" does.
     */
    private String getImageName(String name) {
        for (String imgType : imgTypes) {
            if (name.contains(imgType)) {
                name = name.replace(imgType, "");
            }
        }
        return name;
    }

    @Override
    public int getItemCount() {
        return imagesFiles.size();
    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged, so the caller must trigger the
     * redraw.
     */
    public void setImageFiles(List<File> mImageFiles) {
        imagesFiles = mImageFiles;
    }
}
