/*
 * Lists image files in a RecyclerView and keeps that list in step with what the helper reports.
 * The first scan runs from onViewCreated through the helper's callback form of getListImages,
 * whose result arrives in onFinishFilesSearch and attaches the adapter. Each onResume then calls
 * update, which merges in the helper's direct file list, registers new files with MediaStore and
 * refreshes the adapter. While the fragment is started it listens on EventBus for catalog changes
 * and reruns the scan on the main thread.
 */
package screen.recorder.facecam.fragments;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.facecam.R;
import screen.recorder.facecam.adapters.ImageFilesAdapter;
import screen.recorder.facecam.helpers.MainHelper;
import screen.recorder.facecam.interfaces.OnFinishCallback;
import screen.recorder.facecam.utils.EventCatalogChange;

public class ImagesFragment extends BaseFragment implements OnFinishCallback {

    /**
     * Backing list, handed to the adapter through setImageFiles; both onFinishFilesSearch and
     * update reassign it.
     */
    private List<File> imagesList = new ArrayList<>();
    private TextView noImagesText;
    private RecyclerView recyclerView;
    private ImageFilesAdapter screensRecyclerAdapter;
    /**
     * The handler and runnable let catalog events queue a rescan; onDestroy removes any rescan
     * still pending.
     */
    private Handler handler;
    private Runnable runnable;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();
        // A fragment restored before the activity has built its helper makes its own, as the
        // first scan runs at once.
        if (helper == null) {
            helper = new MainHelper(mActivity);
        }
        runnable = () -> helper.getListImages(ImagesFragment.this);
        return inflater.inflate(R.layout.fragment_screenshots, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler_view);
        noImagesText = view.findViewById(R.id.text_no_images);
        // Stays visible until a scan reports at least one file.
        noImagesText.setVisibility(View.VISIBLE);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getMainActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reaches the RecyclerView only on the first call to onFinishFilesSearch.
        screensRecyclerAdapter = new ImageFilesAdapter(imagesList, mActivity);
        // Run at once, so that update() in onResume already knows the listed files and registers
        // none of them with MediaStore again.
        runnable.run();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so events sent while stopped are not
        // received, and the update in onResume covers that gap.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {

        update();

        if (imagesList != null && imagesList.size() > 0) {
            noImagesText.setVisibility(View.GONE);
        } else {
            noImagesText.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    /**
     * Appends new files and inserts each into MediaStore's external files table. If the helper now
     * reports fewer files, its list replaces imagesList outright. The adapter is notified only
     * when isAdded was set.
     */
    private void update() {

        List<File> files;
        boolean isAdded = false;
        if (helper != null) {
            files = helper.getListImages();
        } else {
            helper = new MainHelper(mActivity);
            files = helper.getListImages();
        }

        Uri external = MediaStore.Files.getContentUri("external");

        if (imagesList != null && files != null) {
            // A size mismatch alone marks a change, even when no file is new.
            if (files.size() != imagesList.size()) {
                isAdded = true;
            }
        }

        if (files != null && imagesList != null) {
            for (int i = 0; i < files.size(); i++) {
                // contains and indexOf rely on File.equals, which compares paths.
                if (!imagesList.contains(files.get(i))) {
                    imagesList.add(files.get(i));

                    ContentValues values = new ContentValues();
                    // Only the DATA column is set, so MediaStore records the file by its path
                    // alone.
                    values.put(MediaStore.Files.FileColumns.DATA, String.valueOf(files.get(i)));
                    mActivity.getContentResolver().insert(external, values);

                    isAdded = true;
                }
                if (imagesList.get(imagesList.indexOf(files.get(i))).length() != files.get(i).length()) {
                    imagesList.set(imagesList.indexOf(files.get(i)), files.get(i));
                }
            }
        }
        assert files != null;
        // When files have gone, the helper's list replaces imagesList wholesale; for example, 5
        // listed and 4 found leaves the 4.
        if (files.size() < imagesList.size()) {
            isAdded = true;
            imagesList = files;
        }

        if (isAdded) {
            if (screensRecyclerAdapter != null) {
                screensRecyclerAdapter.setImageFiles(imagesList);
                screensRecyclerAdapter.notifyDataSetChanged();
            }
        }

        if (imagesList != null && imagesList.size() > 0) {
            noImagesText.setVisibility(View.GONE);
        } else {
            noImagesText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCatalogChangeEvent(EventCatalogChange event) {
        // Posting queues the rescan behind the current main-thread work instead of running it
        // inside the event delivery.
        if (event.isChange()) {
            handler.post(runnable);
        }
    }

    public static Fragment newInstance() {
        return new ImagesFragment();
    }

    @Override
    public void onFinishFilesSearch(ArrayList<File> mFiles) {

        // The delivered list becomes the backing list; the adapter is set on the first delivery
        // and only given the new list after that.
        imagesList = mFiles;
        if (mFiles.size() > 0) {
            noImagesText.setVisibility(View.GONE);
        } else {
            noImagesText.setVisibility(View.VISIBLE);
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(screensRecyclerAdapter);
            screensRecyclerAdapter.setImageFiles(mFiles);
        } else {
            screensRecyclerAdapter.setImageFiles(mFiles);
        }

    }


    @Override
    public void onDestroy() {
        // Drops a rescan still queued by a catalog event so that it does not run after the
        // fragment is destroyed.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
}
