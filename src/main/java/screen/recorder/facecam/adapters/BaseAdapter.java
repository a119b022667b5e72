package screen.recorder.facecam.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import screen.recorder.facecam.R;
import screen.recorder.facecam.interfaces.VideosCallback;

/**
 * List adapter whose rows are item_video_records_two. The rename and delete dialogs report back
 * through VideosCallback and updateVideoFiles.
 */
public abstract class BaseAdapter extends RecyclerView.Adapter<BaseAdapter.ViewHolder> implements VideosCallback {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video_records_two, viewGroup, false));
    }

    /**
     * Replaces the row whose rename dialog was opened last with the renamed file.
     */
    public abstract void updateVideoFiles(File newFile);

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }
}
