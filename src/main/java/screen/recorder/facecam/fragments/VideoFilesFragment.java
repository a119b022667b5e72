/*
 * Shows the recorded video files and a button that starts or stops recording. A full load goes
 * through helper.getListVideos(this), which reports back through onFinishFilesSearch, and that
 * callback replaces filesList and the adapter's content. The lighter update() merges the helper's
 * current list into filesList, registers new files with MediaStore and refreshes the adapter. Full
 * loads run when the view is created and on each catalog-change event received while the fragment
 * is started. Merges run on resume, after a stop from the button and on the local RECEIVE_STOP
 * broadcast, and both paths write the shared filesList.
 */
package screen.recorder.facecam.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.facecam.R;
import screen.recorder.facecam.adapters.VideoFilesListAdapter;
import screen.recorder.facecam.dialogs.RateDialog;
import screen.recorder.facecam.helpers.MainHelper;
import screen.recorder.facecam.interfaces.OnFinishCallback;
import screen.recorder.facecam.utils.EventCatalogChange;
import screen.recorder.facecam.utils.SharedPreferences;

@SuppressWarnings("ALL")
public class VideoFilesFragment extends BaseFragment implements OnFinishCallback {

    /**
     * Main-thread handler that queues the full-load runnable from event callbacks; anything still
     * pending is removed in onDestroy.
     */
    private Handler handler;
    private LinearLayout listView;
    private VideoFilesListAdapter filesAdapter;
    private TextView noVideoText;
    private ImageView startBtn;
    /**
     * Built in onCreateView so that it captures the helper ensured there.
     */
    private Runnable runnable;
    private List<File> filesList = new ArrayList<>();

    public static Fragment newInstance() {
        return new VideoFilesFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();
        // helper is inherited; a new one is made only when none is present yet, and onViewCreated
        // depends on it.
        if (helper == null) {
            helper = new MainHelper(mActivity);
        }

        runnable = () -> helper.getListVideos(this);

        return inflater.inflate(R.layout.fragment_recorded_video, container, false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        startBtn = view.findViewById(R.id.start_record);
        helper.initService(startBtn);
        startBtn.setOnClickListener(v -> {

            // One button serves both actions, chosen by the stored running flag. After a stop,
            // update() runs at once to merge the new file; a start needs no list refresh.
            if (SharedPreferences.isRecordRunning(v.getContext())) {
                helper.stopRecord();
                update();
            } else {
                helper.startRecord();
            }
        });

        listView = view.findViewById(R.id.list_view);
        filesAdapter = new VideoFilesListAdapter(mActivity);
        filesAdapter.setContainer(listView);
        noVideoText = view.findViewById(R.id.text_no_video);
        noVideoText.setVisibility(View.VISIBLE);

        // Run at once, so that update() in onResume already knows the listed files and registers
        // none of them with MediaStore again.
        runnable.run();

        // Every RECEIVE_STOP broadcast runs update(); the receiver stays registered until
        // onDestroy.
        bManager = LocalBroadcastManager.getInstance(mActivity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_STOP);
        bManager.registerReceiver(bReceiver, intentFilter);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A change in count or any path not yet in filesList marks the list as changed, and only then
     * is the adapter handed filesList again. For example, with two listed files and three
     * returned, the third is appended, inserted by path into MediaStore's external Files table,
     * and the adapter is refreshed.
     */
    private void update() {
        boolean isAdded = false;
        List<File> fileList = helper.getListVideos();

        Uri uri = MediaStore.Files.getContentUri("external");
        if (fileList.size() != filesList.size()) {
            isAdded = true;
        }

        for (int i = 0; i < fileList.size(); i++) {

            if (!filesList.contains(fileList.get(i))) {
                filesList.add(fileList.get(i));
                ContentValues content = new ContentValues();
                content.put(MediaStore.MediaColumns.DATA, String.valueOf(fileList.get(i)));
                mActivity.getContentResolver().insert(uri, content);
                isAdded = true;
            }
            if (filesList.get(filesList.indexOf(fileList.get(i))).length() != fileList.get(i).length()) {
                filesList.set(filesList.indexOf(fileList.get(i)), fileList.get(i));
            }
        }
        if (isAdded) {
            if (filesAdapter != null) {
                filesAdapter.setVideoFiles(filesList);
            }
        }

        if (filesList != null && filesList.size() > 0) {
            noVideoText.setVisibility(View.GONE);
        } else {
            noVideoText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only between onStart and onStop, so catalog changes posted while the fragment
        // is stopped are not received here.
        EventBus.getDefault().register(this);


    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCatalogChangeEvent(EventCatalogChange event) {
        // The full load is posted to the handler rather than run inline. The rate prompt appears
        // only when it is not suppressed and the recorded count is a non-zero multiple of three:
        // counts 3 and 6 show it, while 0 and 4 do not.
        if (event.isChange()) {
            handler.post(runnable);
            if (!SharedPreferences.isRateDialogNoShow()) {
                if (SharedPreferences.getCountRecordedVideos() % 3 == 0 && SharedPreferences.getCountRecordedVideos() != 0) {
                    RateDialog.showDialog(getMainActivity());
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The merge runs first so that the empty-text check below sees the merged list; the record
        // button's visibility follows the current preference.
        update();
        toggleButton();
        if (filesList != null && filesList.size() > 0) {
            noVideoText.setVisibility(View.GONE);
        } else {
            noVideoText.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    /**
     * Shows or removes the in-screen record button according to the preference that
     * SettingsFragment toggles.
     */
    public void toggleButton() {
        if (SharedPreferences.isInsideButtonShow()) {
            startBtn.setVisibility(View.VISIBLE);
        } else {
            startBtn.setVisibility(View.GONE);
        }
    }

    private static final String RECEIVE_STOP = "screen.record.facecam.RECORD_STOP";
    LocalBroadcastManager bManager;
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared again even though the filter admits only RECEIVE_STOP.
            if (Objects.equals(intent.getAction(), RECEIVE_STOP)) {
                VideoFilesFragment.this.update();
            }
        }
    };

    @Override
    public void onDestroy() {
        bManager.unregisterReceiver(bReceiver);
        // Drops any queued full load so it does not run after destruction.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onFinishFilesSearch(ArrayList<File> mFiles) {
        // From here on, update() compares against this list; the adapter is built only if it is
        // missing and is otherwise just given the new files.
        filesList = mFiles;
        if (mFiles.size() > 0) {
            noVideoText.setVisibility(View.GONE);
        } else {
            noVideoText.setVisibility(View.VISIBLE);
        }
        if (filesAdapter == null) {
            filesAdapter = new VideoFilesListAdapter(getMainActivity());
            filesAdapter.setContainer(listView);
            filesAdapter.setVideoFiles(mFiles);
        } else {
            filesAdapter.setVideoFiles(mFiles);
        }

    }
}
