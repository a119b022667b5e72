/*
 * Tests of the ongoing notification that ServiceNotification posts and of the floating ActionMenu
 * overlay it adds. Services are built with Robolectric controllers, and the notification's
 * RemoteViews are inflated into real views so their buttons can be clicked and their icons read.
 * Native graphics mode gives the icon bitmaps real pixels, which showsStop samples to tell the
 * record icon from the stop icon. The overlay is driven with synthetic touches and clicks, and its
 * position, fan-out and removal are read from its layout params and the window manager's views.
 */
package screen.recorder.facecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.services.ServiceNotification;
import screen.recorder.facecam.utils.SharedPreferences;
import screen.recorder.facecam.views.ActionMenu;

/**
 * Native graphics decode drawables into real pixels, so sampling a bitmap tells one icon from
 * another.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationAndOverlayButtonTest extends AppTestBase {

    private ServiceController<ServiceNotification> start(String action) {
        Intent intent = new Intent(app, ServiceNotification.class).setAction(action);
        // Creates the service and delivers the action as start id 1, then idles so posted work
        // runs.
        ServiceController<ServiceNotification> controller = Robolectric.buildService(ServiceNotification.class, intent).create().startCommand(0, 1);
        idle();
        return controller;
    }

    private Notification notification() {
        // The notification posted under id 202; null once it has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(202);
    }

    private View notificationView() {
        // Each call inflates a fresh view from the current RemoteViews, so after any state change
        // the tests read it again instead of reusing an old one.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    /** The record slot shows the red record icon or the dark stop icon. */
    private boolean showsStop(View content) {
        Bitmap icon = ((BitmapDrawable) ((ImageView) content.findViewById(R.id.button_stop)).getDrawable()).getBitmap();
        // Samples a pixel 4 from the left edge at half height; a red channel below 100 means the
        // dark stop icon, anything else the red record icon.
        int pixel = icon.getPixel(4, icon.getHeight() / 2);
        return Color.red(pixel) < 100;
    }

    @Test
    public void notificationHasControlsThatReachTheService() {
        start("CREATE_NOTIFI");
        Notification notification = notification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.item_notification_small, notification.contentView.getLayoutId());
        View content = notificationView();
        assertTrue(!showsStop(content));

        // A click on the record slot switches the icon to stop and starts ServiceRecord with
        // START_RECORD.
        content.findViewById(R.id.button_stop).performClick();
        idle();
        assertTrue(showsStop(notificationView()));
        assertTrue(startedServiceActions().contains(".services.ServiceRecord:START_RECORD"));

        // Drops one earlier start so the check below sees only the gallery button's.
        nextStartedActivity();
        notificationView().findViewById(R.id.button_gallery).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        notificationView().findViewById(R.id.button_screenshot).performClick();
        idle();
        // The screenshot is delayed: nothing starts at once, and after 1000 ms exactly one
        // START_SCREEN does.
        assertTrue(startedServiceActions().isEmpty());
        idleFor(1000);
        assertEquals(List.of(".services.ServiceScreenShot:START_SCREEN"), startedServiceActions());

        notificationView().findViewById(R.id.button_close).performClick();
        idle();
        assertNull(notification());
    }

    @Test
    public void recordIconFollowsTheRecordingState() {
        ServiceController<ServiceNotification> controller = start("CREATE_NOTIFI");
        // Changing the preference alone is not enough; the TOGGLE_BUTTON broadcast is what makes
        // the service redraw.
        SharedPreferences.setRecordRunning(true, app);
        app.sendBroadcast(new Intent("screen.record.TOGGLE_BUTTON"));
        idle();
        assertTrue(showsStop(notificationView()));

        SharedPreferences.setRecordRunning(false, app);
        // Drains the queue first, so the SHOW_HIDE_BUTTON check below sees only what the time tick
        // caused.
        startedServiceActions();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertTrue(!showsStop(notificationView()));
        assertTrue(startedServiceActions().contains(".services.ServiceNotification:SHOW_HIDE_BUTTON"));

        // After destroy a time tick starts nothing.
        controller.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertTrue(startedServiceActions().isEmpty());

        // Started again in the same process, the service keeps the icon in step.
        start(null);
        SharedPreferences.setRecordRunning(true, app);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertTrue(showsStop(notificationView()));
    }

    private static void tap(View view) {
        // Down and up at one point with no move counts as a tap, not a drag.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    @Test
    public void overlayButtonFansOutItsActionsAndCloses() {
        start("CREATE_NOTIFI");
        ActionMenu menu = overlay(ActionMenu.class);
        assertEquals(View.VISIBLE, menu.getVisibility());
        View button = menu.findViewById(R.id.button_overlay);

        tap(button);
        // 400 ms lets the fan-out run; a gallery translation that is not zero shows it moved out
        // from the button.
        idleFor(400);
        assertTrue(menu.findViewById(R.id.gallery).getTranslationX() != 0 || menu.findViewById(R.id.gallery).getTranslationY() != 0);
        menu.findViewById(R.id.record).performClick();
        assertTrue(broadcastActions().contains("screen.record.BUTTON_STOP"));
        idleFor(400);

        tap(button);
        idleFor(400);
        menu.findViewById(R.id.screenshot).performClick();
        assertTrue(broadcastActions().contains("screen.record.BUTTON_SCREEN"));
        idleFor(400);

        tap(button);
        idleFor(400);
        menu.findViewById(R.id.close).performClick();
        assertNull(overlay(ActionMenu.class));
    }

    @Test
    public void dragMovesTheButtonAndStoresWhere() {
        start("CREATE_NOTIFI");
        ActionMenu menu = overlay(ActionMenu.class);
        View button = menu.findViewById(R.id.button_overlay);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of 50 right and 30 down from the down point is applied to the window's x and y
        // and stored in the preferences.
        touch(button, MotionEvent.ACTION_MOVE, 60, 40);
        touch(button, MotionEvent.ACTION_UP, 60, 40);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) menu.getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(30, params.y);
        assertEquals(50f, SharedPreferences.getLastButtonPositionX(), 0);
        assertEquals(30f, SharedPreferences.getLastButtonPositionY(), 0);
        // No fan opened: a drag is not a tap.
        assertNull(button.getTag());
    }

    @Test
    public void showHideButtonFollowsTheSetting() {
        ServiceController<ServiceNotification> controller = start("CREATE_NOTIFI");
        ActionMenu menu = overlay(ActionMenu.class);
        SharedPreferences.setButtonOn(false);
        // Each command gets the next start id, and visibility follows the button setting read when
        // the command arrives.
        controller.withIntent(new Intent("SHOW_HIDE_BUTTON")).startCommand(0, 2);
        assertEquals(View.GONE, menu.getVisibility());
        SharedPreferences.setButtonOn(true);
        controller.withIntent(new Intent("SHOW_HIDE_BUTTON")).startCommand(0, 3);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertNotNull(overlay(ActionMenu.class));

        // Destroying the service removes the overlay window.
        controller.destroy();
        assertNull(overlay(ActionMenu.class));
    }
}
