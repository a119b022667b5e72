/*
 * Exercises the main screen's list of recordings in the save folder. It checks which files become
 * rows and what each row shows, the events that rebuild the list, the in-app record button, and
 * the per-row rename, delete, share and play actions. Files are written straight into the save
 * folder before or after launch. Metadata, thumbnails and the player come from Robolectric
 * shadows. Rows are read as children of the list_view layout, so row count and order are checked
 * directly on views.
 */
package screen.recorder.facecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.utils.EventCatalogChange;
import screen.recorder.facecam.utils.SharedPreferences;
import screen.recorder.facecam.views.UniversalMediaController;
import screen.recorder.facecam.views.UniversalVideoView;

@RunWith(RobolectricTestRunner.class)
public class RecordsPageTest extends AppTestBase {

    /**
     * The list is a plain LinearLayout whose children are the rows.
     */
    private LinearLayout rows(MainActivity activity) {
        return find(activity, R.id.list_view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsRecordingsWithTitleSizeDurationAndThumbnail() throws Exception {
        // Only the 6000-byte mp4 should become a row: the 4999-byte mp4 is deleted at launch and
        // the text file is not listed.
        File video = writeFile(saveFolder(), "clip.mp4", 6000);
        File small = writeFile(saveFolder(), "broken.mp4", 4999);
        writeFile(saveFolder(), "notes.txt", 6000);
        String path = video.getAbsolutePath();
        // A duration of 83000 ms is registered, so the row should show 01:23, that is 83 seconds
        // as one minute and 23 seconds.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "83000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "18");
        // The only frame is registered at half the duration, 83000 * 1000 / 2 = 41,500,000
        // microseconds, so the thumbnail check relies on the list requesting that time.
        ShadowMediaMetadataRetriever.addFrame(path, 83000 * 1000 / 2, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));

        MainActivity activity = launch().get();

        assertFalse(small.exists());
        assertEquals(1, rows(activity).getChildCount());
        View row = rows(activity).getChildAt(0);
        assertEquals("clip", text(row, R.id.text_title));
        // 6000 bytes divided by 1024 is about 5.86, which is shown rounded to one decimal as 5.9
        // kB.
        assertEquals("Size: 5.9 kB", text(row, R.id.text_size));
        // Duration and thumbnail arrive asynchronously, so the test polls until they appear.
        waitFor(() -> text(row, R.id.video_time).equals("01:23"));
        assertEquals("01:23", text(row, R.id.video_time));
        // At least one MediaStore query must have run, and every cursor it returned must be
        // closed.
        assertFalse(mediaStoreCursors.isEmpty());
        for (Cursor cursor : mediaStoreCursors) {
            assertTrue(cursor.isClosed());
        }
        ImageView thumbnail = row.findViewById(R.id.image_preview);
        waitFor(() -> thumbnail.getDrawable() != null);
        assertNotNull(thumbnail.getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.text_no_video).getVisibility());
    }

    @Test
    public void emptyFolderShowsNoVideoAndTheListReloads() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Launching with an empty folder shows the no-video text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_video).getVisibility());

        // Three reload triggers are checked in turn, each after writing a new file: a pause and
        // resume, an EventCatalogChange event, and a local RECORD_STOP broadcast.
        writeFile(saveFolder(), "one.mp4", 6000);
        controller.pause().resume();
        assertEquals(1, rows(activity).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.text_no_video).getVisibility());

        writeFile(saveFolder(), "two.mp4", 6000);
        EventBus.getDefault().post(new EventCatalogChange("true"));
        idle();
        assertEquals(2, rows(activity).getChildCount());

        writeFile(saveFolder(), "three.mp4", 6000);
        // The broadcast is sent after the activity is stopped, so the list must still reload while
        // it is not visible.
        controller.pause().stop();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("screen.record.facecam.RECORD_STOP"));
        idle();
        assertEquals(3, rows(activity).getChildCount());
    }

    @Test
    public void recordButtonStartsAndStopsAndFollowsTheSetting() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ImageView button = find(activity, R.id.start_record);
        assertEquals(View.VISIBLE, button.getVisibility());

        // The button sends BUTTON_RECORD while the running flag is false and BUTTON_STOP once it
        // is set, so each click reads the flag at click time.
        button.performClick();
        assertTrue(broadcastActions().contains("screen.record.BUTTON_RECORD"));
        SharedPreferences.setRecordRunning(true, activity);
        button.performClick();
        assertTrue(broadcastActions().contains("screen.record.BUTTON_STOP"));

        // Turning the inside-button setting off hides the button on the next resume.
        SharedPreferences.showInsideButton(false);
        controller.pause().resume();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void renameAddsANumberOnAClashReplacesTheRowInPlaceAndTheRowKeepsItsNewFile() throws Exception {
        writeFile(saveFolder(), "a.mp4", 6000);
        File clip = writeFile(saveFolder(), "b.mp4", 7000);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // The order of files in the folder is not fixed, so the row for b is found by its title.
        int index = text(rows(activity).getChildAt(0), R.id.text_title).equals("b") ? 0 : 1;

        // Renaming b to the existing name a must not overwrite a.mp4. The file becomes a(1).mp4,
        // the row count stays 2, and the same row now shows a(1).
        assertEquals("b", rename(rows(activity).getChildAt(index), "a"));
        assertFalse(clip.exists());
        assertTrue(new File(saveFolder(), "a(1).mp4").exists());
        assertEquals(2, rows(activity).getChildCount());
        assertEquals("a(1)", text(rows(activity).getChildAt(index), R.id.text_title));

        // The second rename starts from a(1), so the row must track the file it was renamed to.
        // Deleting that row then removes c.mp4, and a resume must not bring the row back.
        rename(rows(activity).getChildAt(index), "c");
        File renamed = new File(saveFolder(), "c.mp4");
        assertTrue(renamed.exists());
        rows(activity).getChildAt(index).findViewById(R.id.icon_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(renamed.exists());
        assertEquals(1, rows(activity).getChildCount());
        controller.pause().resume();
        assertEquals(1, rows(activity).getChildCount());
    }

    @Test
    public void deleteRemovesFileAndRow() throws Exception {
        File clip = writeFile(saveFolder(), "clip.mp4", 6000);
        MainActivity activity = launch().get();

        // Delete asks for confirmation; only the positive button removes the file and its row.
        rows(activity).getChildAt(0).findViewById(R.id.icon_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(clip.exists());
        assertEquals(0, rows(activity).getChildCount());
    }

    @Test
    public void shareOffersTheVideoInAChooser() throws Exception {
        File clip = writeFile(saveFolder(), "clip.mp4", 6000);
        MainActivity activity = launch().get();
        // Drains launches from startup, so the next started activity is the share chooser.
        nextStartedActivity();

        rows(activity).getChildAt(0).findViewById(R.id.icon_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps a video/mp4 intent whose stream extra is the clip's file Uri.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        assertEquals(Uri.fromFile(clip), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rowPlaysTheRecordingBackClosesAndThePositionSurvivesRotation() throws Exception {
        File clip = writeFile(saveFolder(), "clip.mp4", 6000);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        nextStartedActivity();

        // Clicking a row starts a SHOW_VIDEO intent carrying the file path. It is fed back through
        // newIntent, so the same activity handles playback.
        rows(activity).getChildAt(0).performClick();
        Intent play = nextStartedActivity();
        assertEquals("SHOW_VIDEO", play.getAction());
        assertEquals(clip.getAbsolutePath(), play.getStringExtra("PATH"));
        controller.newIntent(play);
        idle();

        View overlay = find(activity, R.id.container_layout);
        // The player overlay becomes visible and the video view starts the clip.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        UniversalVideoView video = find(activity, R.id.video_view);
        assertEquals(clip.getAbsolutePath(), shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        UniversalMediaController controls = find(activity, R.id.media_controller);
        // The controller's second child is the control bar: child 0 toggles play and pause, child
        // 1 is the seek bar, and child 2 requests landscape.
        ViewGroup bar = (ViewGroup) controls.getChildAt(1);
        bar.getChildAt(0).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        bar.getChildAt(0).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        SeekBar seekBar = (SeekBar) bar.getChildAt(1);
        // A user-made progress change to 42000 seeks the video there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42000, true);
        assertEquals(42000, video.getCurrentPosition());
        bar.getChildAt(2).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        controller.recreate();
        idle();
        activity = controller.get();

        // After recreation, the restored view keeps the path and seeks a newly prepared player to
        // 42000, so the position survives rotation.
        UniversalVideoView restored = find(activity, R.id.video_view);
        assertEquals(clip.getAbsolutePath(), shadowOf(restored).getVideoPath());
        MediaPlayer player = preparedPlayer();
        shadowOf(restored).getOnPreparedListener().onPrepared(player);
        idle();
        assertEquals(42000, player.getCurrentPosition());

        UniversalMediaController restoredControls = find(activity, R.id.media_controller);
        // Back hides the player overlay and returns the requested orientation to unspecified.
        restoredControls.getBackButton().performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.container_layout).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    /** The platform's player, as the video view holds it once prepared. */
    private static MediaPlayer preparedPlayer() throws Exception {
        DataSource source = DataSource.toDataSource("test-clip");
        // Registers 100000 ms of media info under the source, so the player can prepare and 42000
        // lies inside the clip.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(100000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("test-clip");
        player.prepare();
        return player;
    }
}
