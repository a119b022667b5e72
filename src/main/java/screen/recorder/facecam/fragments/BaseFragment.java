/*
 * Base for fragments hosted by MainActivity: on attach it casts the host to MainActivity and takes
 * that activity's helper, keeping the first values it gets, so that subclasses can use mActivity
 * and helper from then on.
 */
package screen.recorder.facecam.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import screen.recorder.facecam.activity.MainActivity;
import screen.recorder.facecam.helpers.MainHelper;

@SuppressLint("ValidFragment")
public class BaseFragment extends Fragment {


    protected MainActivity mActivity;
    protected MainHelper helper;

    /**
     * Writes nothing and skips super, so no state is put into outState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    /**
     * Both onAttach overloads run the same steps; a host that is not a MainActivity throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (mActivity == null) {
            mActivity = (MainActivity) context;
        }

        if (helper == null) {
            helper = mActivity.getHelper();
        }


    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mActivity == null) {
            mActivity = (MainActivity) context;
        }

        if (helper == null) {
            helper = mActivity.getHelper();
        }
    }


    public void back() {

        // Posted to the UI thread so that back() can be called from any thread.
        mActivity.runOnUiThread(() -> mActivity.onBackPressed());


    }


    public MainActivity getMainActivity() {
        return mActivity;
    }
}
