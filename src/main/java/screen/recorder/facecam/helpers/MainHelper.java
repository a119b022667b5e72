/*
 * MainHelper ties MainActivity to the recording and notification services, the three-tab pager and
 * the lists of saved files. The constructor loads preferences and stores the screen size and
 * density, initPager wires the toolbar, ViewPager and bottom navigation, and initService starts
 * and binds both services. When the record service binds, the screen capture consent screen opens,
 * and onActivityResult hands the resulting MediaProjection to ServiceRecord and ServiceScreenShot.
 * Recording is started and stopped by broadcasts, and the list methods scan the save folder and
 * delete files below a size limit as they go. The static saveDir is shared across instances and
 * refreshed on every video scan.
 */
package screen.recorder.facecam.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telveza.ads.views.BannerView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import screen.recorder.facecam.R;
import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.fragments.ImagesFragment;
import screen.recorder.facecam.fragments.SettingsFragment;
import screen.recorder.facecam.fragments.VideoFilesFragment;
import screen.recorder.facecam.services.ServiceNotification;
import screen.recorder.facecam.services.ServiceRecord;
import screen.recorder.facecam.services.ServiceScreenShot;
import screen.recorder.facecam.utils.SharedPreferences;

/**
 * Implements both listeners so the two widgets stay in step: a tab tap moves the pager, and a page
 * change marks the matching tab as checked.
 */
public class MainHelper implements
        BottomNavigationView.OnNavigationItemSelectedListener,
        ViewPager.OnPageChangeListener {
    /**
     * Sent with the capture intent in connection and matched in onActivityResult to pick out the
     * consent result.
     */
    private static final int RECORD_REQUEST_CODE = 105;
    /**
     * Static, so the first constructed helper sets it and later ones keep it; getListVideos
     * overwrites it from preferences on every scan.
     */
    private static String saveDir;
    /**
     * Created lazily and reused by getVideoDuration and getDuration, so each call points it at a
     * new file with setDataSource.
     */
    private MediaMetadataRetriever retriever;
    private String saveDirScreens;
    private File folder;
    private ServiceRecord mServiceRecord;
    private ServiceNotification mServiceNotification;
    private ServiceNotification.PushBinder pushBinder;
    private MediaProjectionManager projectionManager;
    private MainActivity mActivity;
    private BannerView bannerView;
    private ViewPager viewPager;
    private Fragment fragment;
    private FrameLayout appBarLayout;
    private ImageView startBtn;
    private BottomNavigationView bottomNavView;
    private VideoFilesFragment recFragment;
    /**
     * Last tab checked by onPageSelected; stays null until the first page change.
     */
    private MenuItem prevMenuItem;

    public MainHelper(MainActivity activity) {
        SharedPreferences.initSharedPreferences(activity);
        // A stored resolution index above 5 is reset to 0, so later reads always see an index from
        // 0 to 5.
        if (SharedPreferences.getSelectedResolution() > 5)
            SharedPreferences.setSelectedResolution(0);

        SharedPreferences.getLastDestroy();

        // folder has no initializer, so this always builds it from the current save folder;
        // saveDir is only filled if no earlier instance set it.
        if (folder == null)
            folder = new File(SharedPreferences.getCurrentSaveFolder());
        if (saveDir == null)
            saveDir = folder.toString();
        // mkdirs also creates any missing parent folders of the save path.
        if (!folder.exists())
            folder.mkdirs();

        mActivity = activity;
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the full physical screen, including areas the system bars cover.
        display.getRealSize(size);
        int height = size.y;
        int width = size.x;

        DisplayMetrics metrics = new DisplayMetrics();

        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        display.getMetrics(metrics);
        // Density, height and width are saved to preferences so other components can read them
        // there.
        SharedPreferences.setDisplayDpi(metrics.densityDpi);
        SharedPreferences.setDisplayHeight(height);
        SharedPreferences.setDisplayWidth(width);
    }

    /**
     * Must run after the activity has set its content view, because every view here is looked up
     * by id; onPageSelected relies on bottomNavView set here.
     */
    public void initPager() {
        appBarLayout = mActivity.findViewById(R.id.appBarLayout);
        Toolbar toolbar = mActivity.findViewById(R.id.my_awesome_toolbar);
        mActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mActivity.getResources().getString(R.string.name_app));
        }
        viewPager = mActivity.findViewById(R.id.container);
        bottomNavView = mActivity.findViewById(R.id.bottom_nav_view);
        bottomNavView.setOnNavigationItemSelectedListener(this);
        TabFragmentPagerAdapter viewPagerAdapter = new TabFragmentPagerAdapter(mActivity.getSupportFragmentManager());
        // With three pages and a limit of 3, every page stays in memory once it has been created.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // Second listener: onPageScrolled fires repeatedly during a drag whose left page is 0, so
        // toggleButton can be called many times in one swipe.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position == 0 && recFragment != null) {
                    recFragment.toggleButton();
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0 && recFragment != null) {
                    recFragment.toggleButton();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Works only on Lollipop and later, where the projection manager is fetched and both services
     * are started and bound. The notification service is started first with its create action.
     * Errors are only printed.
     */
    public void initService(ImageView mStartBtn) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                projectionManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent recordIntent = new Intent(mActivity, ServiceRecord.class);
                Intent notificationIntent = new Intent(mActivity, ServiceNotification.class);
                notificationIntent.setAction("CREATE_NOTIFI");
                mActivity.startService(notificationIntent);
                mActivity.startService(recordIntent);
                // Binding is asynchronous: mServiceNotification and mServiceRecord stay null until
                // the connection callbacks below run.
                mActivity.bindService(notificationIntent, pushConnection, Context.BIND_AUTO_CREATE);
                mActivity.bindService(recordIntent, connection, Context.BIND_AUTO_CREATE);
                // Set only on Lollipop and later, so getStartBtn returns null on older versions.
                startBtn = mStartBtn;
            }
        } catch (Exception anEx) {
            anEx.printStackTrace();
        }
    }

    /**
     * Meant to follow a successful initService; unbindService throws IllegalArgumentException for
     * a connection that was never bound.
     */
    public void destroyService() {
        mActivity.unbindService(pushConnection);
        mActivity.unbindService(connection);
    }

    /**
     * The activity forwards its results here; projectionManager comes from initService, and the
     * same projection goes to both services through their static setters.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                ServiceRecord.setMediaProject(mediaProjection);
                ServiceScreenShot.setMediaProject(mediaProjection);
            }
        }
    }

    /**
     * Recording is not called directly; the action string is broadcast to whichever receiver is
     * registered for it, and stopRecord works the same way.
     */
    public void startRecord() {
        Intent intentRecord = new Intent();
        intentRecord.setAction("screen.record.BUTTON_RECORD");
        mActivity.sendBroadcast(intentRecord);
    }

    public void stopRecord() {
        Intent intentRecord = new Intent();
        intentRecord.setAction("screen.record.BUTTON_STOP");
        mActivity.sendBroadcast(intentRecord);
    }

    /**
     * The banner view is looked up once and cached on the first call.
     */
    public BannerView getBanner() {
        if (bannerView == null) {
            bannerView = mActivity.findViewById(R.id.banner);
        }
        return bannerView;
    }

    /**
     * Picks the unit from the base-1024 logarithm: 1536 gives log1024 of about 1.06, so group 1,
     * 1536/1024 = 1.5, and the result is "1.5 kB". Zero or negative sizes return "0" with no unit.
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Rereads the save folder from preferences, deletes every plain file under 5000 bytes whatever
     * its type, and keeps files whose name contains ".mp4" anywhere. If anything throws, the
     * fragment callback is never called.
     */
    public void getListVideos(VideoFilesFragment mFragment) {
        try {
            saveDir = new File(SharedPreferences.getCurrentSaveFolder()).toString();
            ArrayList<File> inFiles = new ArrayList<>();
            File[] files = new File(saveDir).listFiles();
            if (files != null && files.length > 0)
                for (File file : files) {
                    if (!file.isDirectory()) {
                        if (file.length() < 5000)
                            file.delete();
                        else if (file.getName().contains(".mp4")) {
                            inFiles.add(file);
                        }
                    }
                }
            mFragment.onFinishFilesSearch(inFiles);
        } catch (Exception mE) {
            mE.printStackTrace();
        }
    }

    /**
     * Same scan and deletion as the callback version; on an exception it returns whatever files
     * were collected before the failure.
     */
    public List<File> getListVideos() {
        ArrayList<File> inFiles = new ArrayList<>();
        try {
            saveDir = new File(SharedPreferences.getCurrentSaveFolder()).toString();
            File[] files = new File(saveDir).listFiles();
            if (files != null && files.length > 0)
                for (File file : files) {
                    if (!file.isDirectory()) {
                        if (file.length() < 5000)
                            file.delete();
                        else if (file.getName().contains(".mp4")) {
                            inFiles.add(file);
                        }
                    }
                }
        } catch (Exception mE) {
            mE.printStackTrace();
        }
        return inFiles;
    }

    /**
     * Tries the media store row for the file path first and falls back to the file's own metadata,
     * then formats the milliseconds as mm:ss. Minutes are not capped at 60: 3,725,000 ms gives
     * "62:05".
     */
    @SuppressLint("DefaultLocale")
    public String getVideoDuration(File mFile) {
        String duration = null;
        try {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            // Look the video up in the media store by its path
            String selection = MediaStore.Video.Media.DATA + "=?";
            String[] selectionArgs = {mFile.getAbsolutePath()};

            String[] projection = {MediaStore.Video.Media.DURATION};
            Cursor cursor = mActivity.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    // The result of moveToFirst is not checked, so with no matching row getString
                    // throws and the catch below falls back to getDuration.
                    cursor.moveToFirst();

                    duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                } finally {
                    cursor.close();
                }
            } else
                duration = "0";
            // A missing or zero media store duration is read from the file with the retriever
            // instead.
            if (duration == null || duration.equals("0")) {
                if (retriever == null)
                    retriever = new MediaMetadataRetriever();
                if (mFile != null && mFile.exists()) {
                    retriever.setDataSource(mFile.getAbsolutePath());
                    duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                }
            }
            int millis = 0;
            // If the retriever returns null here, isEmpty throws and the catch retries through
            // getDuration.
            if (!duration.isEmpty()) {
                millis = Integer.parseInt(duration);
            }

            // Seconds are the total seconds minus whole minutes: 125000 ms gives 2 minutes and 125
            // - 120 = 5 seconds, so "02:05".
            duration = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the lookup above is retried once with the retriever alone.
            duration = getDuration(mFile);
        }
        return duration;
    }

    /**
     * Reads the duration only through the retriever; any failure, including null metadata, yields
     * "00:00".
     */
    @SuppressLint("DefaultLocale")
    private String getDuration(File mFile) {
        String duration;
        try {
            if (retriever == null)
                retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mFile.getAbsolutePath());
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int millis = 0;
            if (!duration.isEmpty()) {
                millis = Integer.parseInt(duration);
            }

            duration = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        } catch (Exception e) {
            duration = "00:00";
        }
        return duration;
    }

    /**
     * Scans the screenshots subfolder of the save folder, deletes files of 500 bytes or less
     * whatever their type, and keeps names containing ".png", ".jpg" or ".jpeg". Exceptions are
     * printed and the fragment is not called back.
     */
    public void getListImages(ImagesFragment mImagesFragment) {
        try {
            saveDirScreens = new File(SharedPreferences.getCurrentSaveFolder() + "/" + "screenshots/").toString();
            ArrayList<File> inFiles = new ArrayList<>();
            File[] files = new File(saveDirScreens).listFiles();
            if (files != null && files.length > 0)
                for (File file : files) {
                    if (!file.isDirectory()) {
                        if (file.length() > 500) {
                            if (file.getName().contains(".png") || file.getName().contains(".jpg") || file.getName().contains(".jpeg")) {
                                inFiles.add(file);
                            }
                        } else
                            file.delete();
                    }
                }
            mImagesFragment.onFinishFilesSearch(inFiles);
        } catch (Exception mE) {
            mE.printStackTrace();
        }
    }

    /**
     * Does nothing until pushConnection has connected, and creates the overlay view only while the
     * service reports it is not yet set up.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void createButton() {
        if (mServiceNotification != null) {
            if (!mServiceNotification.isInited())
                mServiceNotification.initOverlayView();
        }
    }

    /**
     * Same filter and deletion as the callback version, but with no try block, so any exception
     * reaches the caller.
     */
    public List<File> getListImages() {
        saveDirScreens = new File(SharedPreferences.getCurrentSaveFolder() + "/" + "screenshots/").toString();
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = new File(saveDirScreens).listFiles();
        if (files != null && files.length > 0)
            for (File file : files) {
                if (!file.isDirectory()) {
                    if (file.length() > 500) {
                        if (file.getName().contains(".png") || file.getName().contains(".jpg") || file.getName().contains(".jpeg")) {
                            inFiles.add(file);
                        }
                    } else
                        file.delete();
                }
            }
        return inFiles;
    }

    public ServiceConnection getConnection() {
        return connection;
    }

    public ServiceRecord getServiceRecord() {
        return mServiceRecord;
    }

    /**
     * Returns the folder set by the first constructor or by the latest getListVideos scan; it can
     * be null before any helper is built.
     */
    public static String getSaveDir() {
        return saveDir;
    }

    public MainActivity getMainActivity() {
        return mActivity;
    }

    public FrameLayout getAppBarLayout() {
        return appBarLayout;
    }

    /**
     * Returns whichever fragment the adapter created last, which is not necessarily the one on
     * screen.
     */
    public Fragment getFragment() {
        return fragment;
    }

    public ImageView getStartBtn() {
        return startBtn;
    }

    /**
     * Returning false leaves the tap itself from marking the item checked; the check mark is set
     * in onPageSelected once the pager moves.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_records:
                viewPager.setCurrentItem(0);
                // Tapping the records tab also toggles the fragment's button, alongside the calls
                // made by the pager listener.
                if (recFragment != null)
                    recFragment.toggleButton();
                break;
            case R.id.action_screenshots:
                viewPager.setCurrentItem(1);
                break;
            case R.id.action_settings:
                viewPager.setCurrentItem(2);
                break;
        }
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The first time, prevMenuItem is null, so item 0 is unchecked directly. Menu item indexes
     * must match page positions 0 to 2, or getItem(position) marks the wrong tab.
     */
    @Override
    public void onPageSelected(int position) {
        if (prevMenuItem != null) {
            prevMenuItem.setChecked(false);
        } else {
            bottomNavView.getMenu().getItem(0).setChecked(false);
        }

        bottomNavView.getMenu().getItem(position).setChecked(true);
        prevMenuItem = bottomNavView.getMenu().getItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    // Pager adapter for the three bottom navigation tabs

    private class TabFragmentPagerAdapter extends FragmentPagerAdapter {
        TabFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Kept in recFragment so the pager and navigation callbacks can reach the
                    // records page.
                    recFragment = new VideoFilesFragment();
                    fragment = recFragment;
                    break;
                case 1:
                    fragment = ImagesFragment.newInstance();
                    break;
                case 2:
                    fragment = SettingsFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * POSITION_NONE makes the pager treat every page as changed whenever notifyDataSetChanged
         * is called.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }


    /**
     * When the record service binds, its instance is stored and the capture consent screen opens
     * right away; the user's answer arrives through onActivityResult with RECORD_REQUEST_CODE.
     * projectionManager is set in initService before the bind, so it is available here.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceRecord.RecordBinder binder = (ServiceRecord.RecordBinder) service;
            mServiceRecord = binder.getRecordService();
            if (Build.VERSION.SDK_INT >= 21) {
                Intent captureIntent = projectionManager.createScreenCaptureIntent();
                try {
                    mActivity.startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
                } catch (Exception mE) {
                    mE.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };
    /**
     * When the notification service binds, its instance is stored for createButton and
     * createNotification is called on it at once.
     */
    private ServiceConnection pushConnection = new ServiceConnection() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            pushBinder = (ServiceNotification.PushBinder) service;
            mServiceNotification = pushBinder.getPushService();
            mServiceNotification.createNotification();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

}
