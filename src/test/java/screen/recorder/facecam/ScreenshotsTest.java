/*
 * Robolectric tests for the screenshots page of MainActivity and for its image viewer and cropper.
 * Each test first writes real JPEG files into the screenshots folder under saveFolder(). It then
 * launches the activity, drives its views by clicks and touches, and checks the files on disk, the
 * list rows and the intents the activity starts. Native graphics mode gives real Bitmap pixels and
 * compression, so the crop test can check decoded sizes and colours. Helpers such as launch, find,
 * idle and nextStartedActivity come from AppTestBase.
 */
package screen.recorder.facecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.helpers.MainHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotsTest extends AppTestBase {

    /**
     * A new File is built on each call, so it always follows whatever saveFolder() returns at that
     * moment.
     */
    private File screenshots() {
        return new File(saveFolder(), "screenshots");
    }

    /** A 200 x 160 picture: red on the left half, blue on the right. */
    private File writeImage(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 160; y++) {
                // The colours split at x = 100 so a crop can be checked by colour. In the crop
                // test, cropped x 10 is bitmap x 30 (red) and cropped x 90 is bitmap x 110 (blue).
                bitmap.setPixel(x, y, x < 100 ? Color.rgb(200, 0, 0) : Color.rgb(0, 0, 200));
            }
        }
        // FileOutputStream does not create missing folders, so the folder must exist before the
        // file is opened.
        screenshots().mkdirs();
        File file = new File(screenshots(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy even at quality 100, so later checks use a colour threshold rather
            // than the exact value 200.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /**
     * Page 1 of the container pager is the screenshots page. The idle call lets the page be built
     * before its RecyclerView is looked up.
     */
    private RecyclerView openScreenshotsPage(MainActivity activity) {
        ((ViewPager) find(activity, R.id.container)).setCurrentItem(1);
        idle();
        return find(activity, R.id.recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // throws unless the list has already laid out that position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsImagesOverFiveHundredBytesAndOpensOne() throws Exception {
        // Only the JPEG is expected to be listed. The 500-byte image must be gone after launch,
        // and the text file must not appear as a row.
        File shot = writeImage("shot.jpg");
        File tiny = writeFile(screenshots(), "tiny.png", 500);
        writeFile(screenshots(), "notes.txt", 900);
        ActivityController<MainActivity> controller = launch();
        RecyclerView list = openScreenshotsPage(controller.get());

        assertFalse(tiny.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, controller.get().findViewById(R.id.text_no_images).getVisibility());
        assertEquals("shot", ((TextView) row(list, 0).findViewById(R.id.text_title)).getText().toString());
        assertTrue(mediaStoreInserts.isEmpty());
        // The size label must match MainHelper.readableFileSize of the file's real length, not a
        // fixed string.
        assertEquals(MainHelper.readableFileSize(shot.length()), ((TextView) row(list, 0).findViewById(R.id.text_size)).getText().toString());

        // The result is dropped, so the call after the click returns the intent that the click
        // started.
        nextStartedActivity();
        row(list, 0).performClick();
        Intent open = nextStartedActivity();
        assertEquals("SHOW_IMAGE", open.getAction());
        // The row opens the viewer with the same action and PATH extra that openViewer builds
        // below.
        assertEquals(shot.getAbsolutePath(), open.getStringExtra("PATH"));
    }

    @Test
    public void renameDeleteAndShareAScreenshot() throws Exception {
        writeImage("shot.jpg");
        writeImage("holiday.jpg");
        MainActivity activity = launch().get();
        RecyclerView list = openScreenshotsPage(activity);
        // The test does not fix the order of the two rows, so it finds whichever row is titled
        // "shot".
        int index = ((TextView) row(list, 0).findViewById(R.id.text_title)).getText().toString().equals("shot") ? 0 : 1;

        // "holiday" clashes with holiday.jpg, so the expected result is holiday(1).jpg and not an
        // overwrite.
        rename(row(list, index), "holiday");
        // This advances the looper clock so that delayed work from the rename runs before the
        // files are checked.
        idleFor(1100);
        File renamed = new File(screenshots(), "holiday(1).jpg");
        assertTrue(renamed.exists());
        assertFalse(new File(screenshots(), "shot.jpg").exists());
        assertEquals("holiday(1)", ((TextView) row(list, index).findViewById(R.id.text_title)).getText().toString());

        nextStartedActivity();
        row(list, index).findViewById(R.id.icon_share).performClick();
        // The started activity is a chooser, and the share intent itself is carried in
        // EXTRA_INTENT. Its stream must be the renamed file, which shows the row's path was
        // updated.
        Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(renamed), share.getParcelableExtra(Intent.EXTRA_STREAM));

        row(list, index).findViewById(R.id.icon_delete).performClick();
        // This confirms the delete dialog. Without the positive click the file would stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(renamed.exists());
        // Only holiday.jpg is left in the list.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    private MainActivity openViewer(String action, File image) {
        // This builds the same intent shape the list row sends: an action plus the image's
        // absolute path as PATH.
        Intent intent = new Intent(app, MainActivity.class).setAction(action).putExtra("PATH", image.getAbsolutePath());
        return launch(intent).get();
    }

    @Test
    public void viewerTogglesBarsSharesDeletesAndGoesBack() throws Exception {
        File shot = writeImage("shot.jpg");
        MainActivity activity = openViewer("SHOW_IMAGE", shot);
        View top = find(activity, R.id.layout_top);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_layout).getVisibility());
        assertEquals("shot.jpg", ((TextView) find(activity, R.id.image_name)).getText().toString());
        // The viewer opens with its bars hidden. Each tap on the image flips both bars, so two
        // taps return them to hidden.
        assertEquals(View.GONE, top.getVisibility());

        find(activity, R.id.image_layout).performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());
        find(activity, R.id.image_layout).performClick();
        assertEquals(View.GONE, top.getVisibility());

        nextStartedActivity();
        find(activity, R.id.button_share).performClick();
        Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(shot), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Back only hides the viewer; the file is left untouched.
        find(activity, R.id.icon_back).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.container_layout).getVisibility());

        // This shows the image again in the same activity so its delete button can be tried.
        activity.showImageCropper(shot.getAbsolutePath(), false);
        idle();
        find(activity, R.id.button_del).performClick();
        assertFalse(shot.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.container_layout).getVisibility());
    }

    @Test
    public void cropSavesTheDraggedPartBesideTheImage() throws Exception {
        File shot = writeImage("shot.jpg");
        MainActivity activity = openViewer("CROP_IMAGE", shot);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crop_layout).getVisibility());
        CropImageView cropView = find(activity, R.id.cropImageView);

        // Drag over the bitmap's pixels (20, 30) to (120, 110), given in the view's coordinates.
        float[] corners = {20, 30, 120, 110};
        // The image matrix maps bitmap pixels to view coordinates. After mapPoints, corners holds
        // the view positions of pixels (20, 30) and (120, 110).
        Matrix toView = new Matrix(cropView.getImageMatrix());
        toView.mapPoints(corners);
        // The drag is down at the first corner, then move and up at the second. The expected crop
        // is 120 − 20 = 100 pixels wide and 110 − 30 = 80 pixels tall.
        touch(cropView, MotionEvent.ACTION_DOWN, corners[0], corners[1]);
        touch(cropView, MotionEvent.ACTION_MOVE, corners[2], corners[3]);
        touch(cropView, MotionEvent.ACTION_UP, corners[2], corners[3]);
        // Confirming saves the crop beside the source as shot_crop.jpg.
        find(activity, R.id.crop_text).performClick();

        Bitmap cropped = BitmapFactory.decodeFile(new File(screenshots(), "shot_crop.jpg").getPath());
        assertEquals(100, cropped.getWidth());
        assertEquals(80, cropped.getHeight());
        // Cropped (10, 40) is bitmap (30, 70), in the red half. Cropped (90, 40) is bitmap (110,
        // 70), in the blue half.
        assertTrue(Color.red(cropped.getPixel(10, 40)) > 150);
        assertTrue(Color.blue(cropped.getPixel(90, 40)) > 150);
        assertEquals(View.GONE, activity.findViewById(R.id.crop_layout).getVisibility());

        // Later crops of the same image get a rising number, crop1 then crop2, instead of
        // overwriting shot_crop.jpg.
        find(activity, R.id.button_crop).performClick();
        find(activity, R.id.crop_text).performClick();
        assertTrue(new File(screenshots(), "shot_crop1.jpg").exists());
        find(activity, R.id.button_crop).performClick();
        find(activity, R.id.crop_text).performClick();
        assertTrue(new File(screenshots(), "shot_crop2.jpg").exists());
    }
}
