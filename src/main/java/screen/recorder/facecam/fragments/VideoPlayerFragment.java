/*
 * Plays a single video file in a player view with its media controller, and after recreation it
 * resumes at the saved position. The path and position are read back from the saved state in
 * onCreate, onCreateView and onViewStateRestored, and the path is taken only while none is set.
 * init then wires up the controller, a back button that hides the window and stops playback, and a
 * start callback that seeks to the saved position. If the fragment has no path of its own, getPATH
 * falls back to the main activity's path.
 */
package screen.recorder.facecam.fragments;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import screen.recorder.facecam.R;
import screen.recorder.facecam.utils.SharedPreferences;
import screen.recorder.facecam.views.UniversalMediaController;
import screen.recorder.facecam.views.UniversalVideoView;

public class VideoPlayerFragment extends BaseFragment {

    private String PATH = "";
    private UniversalVideoView mVideoView;
    /**
     * Static, so all instances of this class share one position; stopPlayer resets it to zero.
     */
    private static int lastTime;
    private UniversalMediaController mediaController;
    private boolean isChanged;
    private Integer orientation;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_player, container, false);
        SharedPreferences.initSharedPreferences(view.getContext());
        if (PATH == null || PATH.isEmpty()) {
            if (savedInstanceState != null) PATH = savedInstanceState.getString("PATH");
        }
        if (savedInstanceState != null)
        lastTime = savedInstanceState.getInt("LAST_TIME");

        init(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PATH", PATH);
        // Saves the controller's last position, which the start callback in init seeks to after
        // recreation.
        outState.putInt("LAST_TIME", mediaController.getLastPosition());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PATH == null || PATH.isEmpty()) {
            if (savedInstanceState != null) PATH = savedInstanceState.getString("PATH");
        }
        if (savedInstanceState != null)
            lastTime = savedInstanceState.getInt("LAST_TIME");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (PATH == null || PATH.isEmpty()) {
            if (savedInstanceState != null) PATH = savedInstanceState.getString("PATH");
        }
        if (savedInstanceState != null)
            lastTime = savedInstanceState.getInt("LAST_TIME");
    }

    private void init(View mView) {
        mVideoView = mView.findViewById(R.id.video_view);
        mediaController = mView.findViewById(R.id.media_controller);
        mVideoView.setMediaController(mediaController);
        // The controller is given the orientation the activity currently requests.
        mediaController.setOrientation(mActivity.getRequestedOrientation());
        mediaController.getBackButton().setOnClickListener(v -> {
            mActivity.hideWindow();
            stopPlayer();
        });
        mVideoView.setVideoViewCallback(new UniversalVideoView.VideoViewCallback() {
            @Override
            public void onScaleChange(boolean isFullscreen) { }

            @Override
            public void onPause(MediaPlayer mediaPlayer) { }

            @Override
            public void onStart(MediaPlayer mediaPlayer) {
                // Zero means no saved position, so playback starts from the beginning without a
                // seek.
                if (lastTime != 0) {
                    mediaPlayer.seekTo(getLastTime());
                }
            }

            @Override
            public void onBufferingStart(MediaPlayer mediaPlayer) { }

            @Override
            public void onBufferingEnd(MediaPlayer mediaPlayer) { }
        });
        // Playback starts only when getPATH yields a non-empty path.
        if (this.getPATH() != null) {
            if (!this.getPATH().isEmpty()) {
                mVideoView.setVideoPath(this.getPATH());
                mVideoView.start();
            }
        }
    }

    private int getLastTime() {
        return lastTime;
    }

    /**
     * Records the requested orientation before releasing it to UNSPECIFIED, then stops and closes
     * the player and clears the shared position so the next video starts from zero.
     */
    public void stopPlayer() {
        if (mActivity != null) {
            SharedPreferences.setLastOrientation(mActivity.getRequestedOrientation());
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        mVideoView.stopPlayback();
        mVideoView.closePlayer();
        lastTime = 0;
        isChanged = false;
    }

    public String getPATH() {
        return PATH != null && !PATH.isEmpty()? PATH : this.getMainActivity().getPATH();
    }

    public void setPATH(String mPATH) {
        this.PATH = mPATH;
    }

    public boolean isChanged() {
        return isChanged;
    }
}
