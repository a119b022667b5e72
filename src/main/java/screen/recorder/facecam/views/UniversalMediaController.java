/*
 * Builds playback controls in code over a video view that it is linked to through setVideoView,
 * which UniversalVideoView.setMediaController calls. While the view is attached to a window, a
 * self-reposting runnable copies the video's duration and position onto the seek bar, and the
 * user's own drags on the bar seek the video. The play button switches between pause and start and
 * keeps its label in step. The full-screen button flips the requested activity orientation and
 * passes the new state to the video view, which reports it to its callback as a scale change.
 */
package screen.recorder.facecam.views;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Controls over a UniversalVideoView: a back button at the top, and play/pause, a seek bar and a
 * full-screen switch at the bottom. The seek bar follows the playback once a second.
 */
public class UniversalMediaController extends FrameLayout {

    /**
     * Null until setVideoView runs; the progress loop and getLastPosition check for that, while
     * the button handlers call it directly and need it set before any click.
     */
    private UniversalVideoView videoView;
    private final TextView backButton;
    private final TextView playButton;
    private final SeekBar seekBar;
    /**
     * Set from outside through setOrientation and updated by each full-screen click;
     * toggleFullscreen compares it only with landscape.
     */
    private int orientation;

    /**
     * The maximum is refreshed on every tick, not set once, so the bar picks up the duration
     * whenever the video reports it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (videoView != null) {
                seekBar.setMax(videoView.getDuration());
                seekBar.setProgress(videoView.getCurrentPosition());
            }
            // The repost happens even with no video view, so the loop keeps ticking until
            // onDetachedFromWindow removes it.
            postDelayed(this, 1000);
        }
    };

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        backButton = createButton("Back");
        // Only placed here; its click listener is set by whoever fetches it through getBackButton.
        addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#B3000000"));
        // The label names the action that a click takes; it starts as Pause because playback
        // starts as soon as the player is prepared.
        playButton = createButton("Pause");
        playButton.setOnClickListener(v -> togglePlay());
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The fromUser check skips the setProgress calls made by the progress loop, which
                // would otherwise seek the video to its own position every second.
                if (fromUser && videoView != null) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        TextView fullscreenButton = createButton("Full");
        fullscreenButton.setOnClickListener(v -> toggleFullscreen());
        bar.addView(playButton);
        // A width of 0 with weight 1 gives the seek bar all the width that is left between the two
        // buttons.
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(fullscreenButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private TextView createButton(String word) {
        TextView button = new TextView(getContext());
        button.setText(word);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor("#3F51B5"));
        button.setPadding(24, 16, 24, 16);
        return button;
    }

    void setVideoView(UniversalVideoView view) {
        videoView = view;
    }

    private void togglePlay() {
        // The choice follows the player's state, not the label, so a label that is out of step is
        // put right by the next click.
        if (videoView.isPlaying()) {
            videoView.pause();
            playButton.setText("Play");
        } else {
            videoView.start();
            playButton.setText("Pause");
        }
    }

    /**
     * Turns the activity to landscape, or back to portrait when the given orientation is
     * landscape already.
     */
    private void toggleFullscreen() {
        // Example: from portrait, toLandscape is true, landscape is requested and
        // setFullscreen(true) runs; the next click finds landscape, requests portrait and calls
        // setFullscreen(false).
        boolean toLandscape = orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        orientation = toLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        ((Activity) getContext()).setRequestedOrientation(orientation);
        videoView.setFullscreen(toLandscape);
    }

    public void setOrientation(int requestedOrientation) {
        orientation = requestedOrientation;
    }

    public View getBackButton() {
        return backButton;
    }

    /**
     * Gives 0 when no video view is linked, so callers can store it without a check.
     */
    public int getLastPosition() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the progress loop; post rather than a direct run means the first tick runs on the
        // main looper after the attach has finished.
        post(progressUpdater);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the runnable here is what ends the loop; without it the view would keep
        // reposting to itself after leaving the window.
        removeCallbacks(progressUpdater);
        super.onDetachedFromWindow();
    }
}
