/*
 * Launch-level tests of MainActivity: the toolbar title, the pager and bottom navigation kept in
 * step both ways, the banner, the services started and bound at launch and unbound at destroy.
 * Further tests run six launches in one process and check on which of them a conversion is logged,
 * check that an interstitial appears only after the main looper runs, and check that the crash
 * handler installed during launch writes its report and passes the exception on.
 */
package screen.recorder.facecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.telveza.ads.views.BannerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.utils.AdsUtils;
import screen.recorder.facecam.utils.CrashReportHandler;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsToolbarPagerNavigationAndBannerAndBindsServices() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        assertEquals("Screen Recorder", activity.getSupportActionBar().getTitle());
        ViewPager pager = find(activity, R.id.container);
        BottomNavigationView navigation = find(activity, R.id.bottom_nav_view);
        // Three pages; choosing the settings item moves the pager to index 2, and paging to index
        // 1 checks the second item.
        assertEquals(3, pager.getAdapter().getCount());
        navigation.setSelectedItemId(R.id.action_settings);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertTrue(navigation.getMenu().getItem(1).isChecked());

        BannerView banner = find(activity, R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", banner.getText().toString());

        // The list is the failure message so a miss shows everything that was started;
        // ServiceRecord is started without an action, which shows as :null.
        List<String> started = startedServiceActions();
        assertTrue(started.toString(), started.contains(".services.ServiceNotification:CREATE_NOTIFI"));
        assertTrue(started.contains(".services.ServiceRecord:null"));
        // Both bound connections are unbound by destroy, and the banner is hidden.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

        controller.pause().stop().destroy();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void everyThirdRunSendsTheConversion() {
        List<Integer> runsWithConversion = new ArrayList<>();
        // The preferences are not reset between these launches, since freshProcess runs once per
        // test, so the activity sees runs 1 to 6 of one install and only runs 3 and 6 log the
        // conversion.
        for (int run = 1; run <= 6; run++) {
            // Cleared before each launch so only that launch's log lines are read.
            ShadowLog.clear();
            launch();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ModernTracker")) {
                if (item.msg.startsWith("CONVERSION")) {
                    runsWithConversion.add(run);
                    assertTrue(item.msg, item.msg.contains("market=google"));
                }
            }
        }
        assertEquals(List.of(3, 6), runsWithConversion);
    }

    @Test
    public void interstitialShowsOnceReady() {
        MainActivity activity = launch().get();
        new AdsUtils().showFullScreen(activity);
        // The dialog that exists before idling is kept, so the check below proves a new dialog
        // appeared only once the main looper ran.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown != before && shown.isShowing());
        assertEquals("Ad", shadowOf(shown).getMessage().toString());
    }

    @Test
    public void crashReportIsWrittenAndHandedOn() throws Exception {
        // A fresh process: the handler that the runtime had installed before the app starts.
        Thread.UncaughtExceptionHandler runtimeHandler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Cleared so that attach installs a new handler, which takes the recording lambda set next
        // as its previous handler.
        ReflectionHelpers.setStaticField(CrashReportHandler.class, "installed", null);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            MainActivity activity = launch().get();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof CrashReportHandler);
            RuntimeException crash = new IllegalStateException("boom in test");
            // Called directly rather than by throwing, so the test thread does not die.
            handler.uncaughtException(Thread.currentThread(), crash);
            String report = new String(Files.readAllBytes(new File(activity.getFilesDir(), "crash_report.txt").toPath()));
            assertTrue(report.contains("IllegalStateException: boom in test"));
            assertEquals(List.of(crash), handedOn);
        } finally {
            // Put back so later tests in the same JVM run with the runtime's own handler.
            Thread.setDefaultUncaughtExceptionHandler(runtimeHandler);
        }
    }
}
