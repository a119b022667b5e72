package screen.recorder.facecam.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The platform VideoView with the player's events reported through VideoViewCallback and its
 * controls in a UniversalMediaController.
 */
public class UniversalVideoView extends VideoView {

    private VideoViewCallback videoViewCallback;
    private MediaPlayer mediaPlayer;

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Playback starts as soon as the player is prepared, so that is when onStart is reported.
        setOnPreparedListener(mp -> {
            mediaPlayer = mp;
            if (videoViewCallback != null) {
                videoViewCallback.onStart(mp);
            }
        });
        setOnInfoListener((mp, what, extra) -> {
            if (videoViewCallback != null) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    videoViewCallback.onBufferingStart(mp);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    videoViewCallback.onBufferingEnd(mp);
                }
            }
            return false;
        });
    }

    public void setMediaController(UniversalMediaController controller) {
        controller.setVideoView(this);
    }

    public void setVideoViewCallback(VideoViewCallback callback) {
        videoViewCallback = callback;
    }

    @Override
    public void pause() {
        super.pause();
        if (videoViewCallback != null) {
            videoViewCallback.onPause(mediaPlayer);
        }
    }

    void setFullscreen(boolean isFullscreen) {
        if (videoViewCallback != null) {
            videoViewCallback.onScaleChange(isFullscreen);
        }
    }

    /**
     * Drops the released player and hides the view; call after stopPlayback.
     */
    public void closePlayer() {
        mediaPlayer = null;
        setVisibility(GONE);
    }

    public interface VideoViewCallback {
        void onScaleChange(boolean isFullscreen);

        void onPause(MediaPlayer mediaPlayer);

        void onStart(MediaPlayer mediaPlayer);

        void onBufferingStart(MediaPlayer mediaPlayer);

        void onBufferingEnd(MediaPlayer mediaPlayer);
    }
}
