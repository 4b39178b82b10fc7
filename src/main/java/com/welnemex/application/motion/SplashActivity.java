/*
 * Adds motion-specific drawer entries and fragment switching to the shared base activity. After a
 * device connects, it shows the graph fragment. If the graphs are already up, it sets the sensor's
 * stream mode instead. From then on the left drawer's adapter holds one view toggle, cube or
 * graphs, and selecting it swaps both the fragment and the toggle. The adapter is fetched in
 * onCreate, so the callbacks that edit the drawer rely on onCreate having run. A disconnect pops
 * the top fragment.
 */
package com.welnemex.application.motion;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import com.welnemex.application.motion.fragment.MotionCubeFragment;
import com.welnemex.application.motion.fragment.MotionGraphFragment;
import com.welnemex.application.motion.fragment.MotionSettingsFragment;
import com.welnemex.framework.android.BaseActivity;
import com.welnemex.framework.android.adapters.ExpandableListAdapter;
import com.welnemex.framework.node.NodeDevice;

public class SplashActivity extends BaseActivity {
    public static final String VIEW_CUBE_GROUP_NAME = " View Cube";
    public static final String VIEW_MOTION_GRAPHS_GROUP_NAME = " View Graphs";
    /**
     * Read from the left drawer's ExpandableListView in onCreate. The group add and remove calls
     * below edit this adapter directly.
     */
    private ExpandableListAdapter mListAdapter;

    @Override
    public void onSettingsMenuItemPressed() {
        animateToFragment(new MotionSettingsFragment(), MotionSettingsFragment.TAG);
    }

    @Override
    public void onCommunicationInitCompleted(NodeDevice device) {
        super.onCommunicationInitCompleted(device);
        // The graphs are shown after connecting, so the drawer offers the cube instead.
        // The cube item is removed too, so a reconnect does not offer it twice.
        this.mListAdapter.removeGroupItem(VIEW_MOTION_GRAPHS_GROUP_NAME);
        this.mListAdapter.removeGroupItem(VIEW_CUBE_GROUP_NAME);
        addGroupItem(VIEW_CUBE_GROUP_NAME);
        setTitle(getString(R.string.motion));
        invalidateOptionsMenu();
        Fragment chartFrag = getFragmentManager().findFragmentByTag(MotionGraphFragment.TAG);
        // With no graph fragment yet, one is opened. Otherwise the existing graphs stay in place,
        // and the sensor's streaming is set up here before the device drawer closes.
        if (chartFrag == null) {
            animateToFragment(new MotionGraphFragment(), MotionGraphFragment.TAG);
        } else {
            device.getMotionSensor().setStreamMode(true, true, true, 0, 0, true);
            viewDeviceDrawer(false);
        }
        ((MotionApplication) getApplication()).replaceMotionSerial(device.getMotionSensor().getSerialNumber());
    }

    @Override
    public boolean onGroupItemSelected(String groupName) {
        if (groupName.equals(VIEW_CUBE_GROUP_NAME)) {
            Fragment chartFrag = getFragmentManager().findFragmentByTag(MotionGraphFragment.TAG);
            // The graph fragment is popped first, so the cube replaces it rather than stacking
            // above it. The branch below does the same for the cube.
            if (chartFrag != null) {
                getFragmentManager().popBackStackImmediate();
            }
            animateToFragment(new MotionCubeFragment(), MotionCubeFragment.TAG);
            // Swapping the toggle leaves the drawer offering only the view that is not on screen.
            this.mListAdapter.removeGroupItem(VIEW_CUBE_GROUP_NAME);
            addGroupItem(VIEW_MOTION_GRAPHS_GROUP_NAME);
            viewDeviceDrawer(false);
            return true;
        } else if (groupName.equals(VIEW_MOTION_GRAPHS_GROUP_NAME)) {
            Fragment cubeFrag = getFragmentManager().findFragmentByTag(MotionCubeFragment.TAG);
            if (cubeFrag != null) {
                getFragmentManager().popBackStackImmediate();
            }
            animateToFragment(new MotionGraphFragment(), MotionGraphFragment.TAG);
            this.mListAdapter.removeGroupItem(VIEW_MOTION_GRAPHS_GROUP_NAME);
            addGroupItem(VIEW_CUBE_GROUP_NAME);
            viewDeviceDrawer(false);
            return true;
        } else {
            // Any other group, such as a device or app entry, is left to the base activity.
            return super.onGroupItemSelected(groupName);
        }
    }

    @Override
    public void onDisconnect(NodeDevice device) {
        super.onDisconnect(device);
        // popBackStackImmediate throws IllegalStateException once the activity state is saved.
        // Catching it keeps disconnect handling from crashing.
        try {
            getFragmentManager().popBackStackImmediate();
            invalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast to the framework adapter type. The drawer view must already exist after
        // super.onCreate.
        this.mListAdapter = (ExpandableListAdapter) ((ExpandableListView) findViewById(R.id.left_drawer)).getExpandableListAdapter();
        // Passing false applies the XML defaults only if they have not been applied before, so
        // user-changed settings survive.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // The data file name is overwritten on every create. commit writes it synchronously,
        // before any recording reads it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("com.welnemex.preference.DATA_FILE_NAME", "motionData").commit();
    }

    @Override
    public boolean isAutoConnect() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as false, so auto-connect stays off until the user enables it.
        return prefs.getBoolean(getString(R.string.setting_auto_connect_previous), false);
    }

    @Override
    public void onSelectedApp(String appName) {
        // Picking this same app does nothing, which avoids relaunching the running activity.
        if (!appName.equals(getString(R.string.motion))) {
            super.onSelectedApp(appName);
        }
    }

    private void addGroupItem(String groupName) {
        // Inserts ahead of the last two groups. For example, with 5 groups the index is 3, so the
        // new item becomes the fourth and the final two stay last.
        int index = this.mListAdapter.getGroupCount() - 2;
        this.mListAdapter.addGroupItem(index, groupName);
    }
}
