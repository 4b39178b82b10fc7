/*
 * Drives the motion app's SplashActivity under Robolectric against a NodeStandIn that is paired
 * before each test, by tapping the drawer, clicking action bar items and reading fragments.
 * Activities are built through start, which keeps their controllers so the teardown can destroy
 * them. The test also registers itself with the shared DefaultNotifier for the three motion
 * sensors, and the callbacks store the latest readings. Because the Bluetooth link works on its
 * own threads, every check waits through await, which runs the main looper until a condition holds
 * or ten seconds pass.
 */
package com.welnemex.application.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welnemex.application.motion.fragment.MotionGraphFragment;
import com.welnemex.application.motion.fragment.MotionSettingsFragment;
import com.welnemex.framework.android.BaseActivity;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.MotionSensor;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.stubs.node.NodeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app and the NODE stand-in over Robolectric's Bluetooth link, driven as a user drives the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ConnectTest implements MotionSensor.AccelerometerListener, MotionSensor.GyroscopeListener, MotionSensor.MagnetometerListener {
    /**
     * One controller per started activity, so the teardown can destroy each one even when a test
     * stops halfway.
     */
    private final List<ActivityController<SplashActivity>> started = new ArrayList<>();
    private NodeStandIn node;
    /**
     * volatile because the sensor callbacks can write these fields while await reads them in its
     * loop.
     */
    private volatile MotionReading<Double> accel, previousAccel, gyro, mag;

    @Before
    public void pairNode() throws Exception {
        node = NodeStandIn.pair();
    }

    @After
    public void switchOff() throws Exception {
        // DefaultNotifier is a single shared instance, so this test's listeners are removed before
        // the next test starts.
        DefaultNotifier.instance().removeAccelerometerListener(this);
        DefaultNotifier.instance().removeGyroscopeListener(this);
        DefaultNotifier.instance().removeMagnetometerListener(this);
        node.switchOff();
        for (ActivityController<SplashActivity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void tappingTheNodeConnectsAndStreamsLiveGraphs() throws Exception {
        SplashActivity activity = start();
        // Group 0 of the drawer lists the devices, and its first child is the paired node.
        ExpandableListAdapter drawer = ((ExpandableListView) activity.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        assertEquals(NodeStandIn.NAME, ((NodeDevice) drawer.getChild(0, 0)).getName());

        tapNode(activity);
        await(() -> graphs(activity) != null && graphs(activity).isResumed());
        DefaultNotifier.instance().addAccelerometerListener(this);
        DefaultNotifier.instance().addGyroscopeListener(this);
        DefaultNotifier.instance().addMagnetometerListener(this);
        View view = graphs(activity).getView();
        // A non-null previousAccel means at least two accelerometer readings have come in.
        // Checking its source for 2 makes sure both time stamps come from the stream clock, which
        // the 20 ms check relies on. More than one line per chart means each chart has drawn at
        // least one segment besides its middle line.
        await(() -> previousAccel != null && previousAccel.getSource() == 2 && gyro != null && mag != null
                && lines(view, R.id.accelChart) > 1 && lines(view, R.id.gyroChart) > 1 && lines(view, R.id.magnetChart) > 1);

        // The stand-in's turn about z, decoded with the fixed scales of its firmware: gravity along z in g, the
        // turn rate in degrees per second, the earth's field in gauss; timed packets (source 2, the stream clock)
        // advance the clock by the stand-in's 20 ms period.
        assertEquals(1, accel.getZ(), 0.001);
        assertEquals(0, accel.getX(), 0.001);
        assertEquals(NodeStandIn.TURN_RATE, gyro.getZ(), 0.1);
        // A turn about z moves the horizontal field around the x-y plane, so only its length, the
        // hypotenuse of x and y, stays fixed.
        assertEquals(NodeStandIn.FIELD_H, Math.hypot(mag.getX(), mag.getY()), 0.005);
        assertEquals(NodeStandIn.FIELD_V, mag.getZ(), 0.001);
        // Consecutive stream-clock readings are one 20 ms period apart.
        assertEquals(20, accel.getTimeStamp().getTime() - previousAccel.getTimeStamp().getTime());

        // Once connected, the drawer shows the cube group at index 1.
        assertEquals(SplashActivity.VIEW_CUBE_GROUP_NAME, drawer.getGroup(1));
        assertEquals(activity.getString(R.string.motion), activity.getTitle().toString());
        assertNotNull(action(activity, "Record"));
    }

    @Test
    public void tappingTheConnectedNodeDisconnectsAndAgainReconnects() throws Exception {
        SplashActivity activity = start();
        tapNode(activity);
        await(() -> graphs(activity) != null);
        // The device is kept so that its own state can be checked after the activity lets go of
        // it.
        NodeDevice device = activity.getConnectedDevice();
        // A second tap on the node that is already connected disconnects it.
        tapNode(activity);
        await(() -> activity.getConnectedDevice() == null);
        assertFalse(device.isConnected());
        assertNull(graphs(activity));
        // With no device connected, the action bar no longer offers Record.
        assertNull(action(activity, "Record"));

        // tapped again, the NODE takes the next link
        tapNode(activity);
        await(() -> graphs(activity) != null);
        // the drawer offers the cube once: the node group, the cube, recordings and settings
        assertEquals(4, ((ExpandableListView) activity.findViewById(R.id.left_drawer)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aRecordingRunningWhenTheNodeIsLostCanBeStopped() throws Exception {
        SplashActivity activity = start();
        tapNode(activity);
        await(() -> graphs(activity) != null);
        // Clicking Record starts a recording in MotionApplication.
        action(activity, "Record").performClick();
        MotionApplication app = (MotionApplication) activity.getApplication();
        assertTrue(app.isRecording());

        // Switching the node off drops the link while the recording is still running.
        node.switchOff();
        await(() -> activity.getConnectedDevice() == null);
        // Stop is still offered with no device connected, and clicking it ends the recording.
        action(activity, "Stop").performClick();
        assertFalse(app.isRecording());
        assertNull(action(activity, "Record"));
    }

    @Test
    public void autoConnectConnectsToTheLastNodeAtStartOnlyWhenOn() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The last device address is stored, but the auto-connect setting is left unset.
        prefs.edit().putString(BaseActivity.LAST_DEVICE_ADDRESS_KEY, NodeStandIn.ADDRESS).commit();
        SplashActivity off = start();
        // 300 ms lets any connection attempt run, and with auto-connect off none should connect.
        idle(300);
        assertNull(off.getConnectedDevice());
        // The first activity is destroyed here and removed from started, so the teardown does not
        // destroy it a second time.
        started.remove(0).pause().stop().destroy();

        prefs.edit().putBoolean(off.getString(R.string.setting_auto_connect_previous), true).commit();
        SplashActivity activity = start();
        await(() -> graphs(activity) != null);
        assertEquals(NodeStandIn.ADDRESS, activity.getConnectedDevice().getAddress());
    }

    @Test
    public void aNodeThatFailsToConnectIsReportedAndTheAppStaysUsable() throws Exception {
        // With the node already switched off, the tap below cannot connect.
        node.switchOff();
        SplashActivity activity = start();
        tapNode(activity);
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(NodeStandIn.NAME + " failed to connect"));
        assertNull(activity.getConnectedDevice());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left_drawer).getVisibility());
        // Settings can still be opened from the drawer after the failed connect.
        assertTrue(activity.onGroupItemSelected(activity.getString(R.string.action_settings)));
        // Running the looper lets the fragment transaction commit before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(MotionSettingsFragment.TAG));
    }

    @Override
    public void onAccelerometerUpdate(MotionSensor sensor, MotionReading reading) {
        // The previous reading is shifted first, so the two fields always hold consecutive
        // readings.
        previousAccel = accel;
        accel = reading;
    }

    @Override
    public void onGyroscopeUpdate(MotionSensor sensor, MotionReading reading) {
        gyro = reading;
    }

    @Override
    public void onMagnetometerUpdate(MotionSensor sensor, MotionReading reading) {
        mag = reading;
    }

    private SplashActivity start() {
        // setup takes the activity through create, start and resume until it is visible.
        started.add(Robolectric.buildActivity(SplashActivity.class).setup());
        return started.get(started.size() - 1).get();
    }

    /** Taps the NODE in the device drawer. */
    private static void tapNode(SplashActivity activity) {
        ExpandableListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.expandGroup(0);
        // With group 0 expanded, flat position 0 is the group header and position 1 its first
        // child, the node.
        drawer.performItemClick(null, 1, 0);
    }

    /** The action the action bar offers under this title, or null when it offers none. */
    private static View action(SplashActivity activity, String title) {
        // Running the looper first applies any pending action bar update before the views are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text that contains the title, ignoring case, so the filter
        // below keeps exact matches only.
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        return found.stream().filter(view -> ((TextView) view).getText().toString().equals(title)).findFirst().orElse(null);
    }

    private static Fragment graphs(SplashActivity activity) {
        return activity.getFragmentManager().findFragmentByTag(MotionGraphFragment.TAG);
    }

    /** The lines a chart draws: its middle line, then one per axis between each two points it holds. */
    private static int lines(View graphs, int chart) {
        Canvas canvas = new Canvas();
        graphs.findViewById(chart).draw(canvas);
        // In LEGACY graphics mode the canvas shadow records draw calls, and its line history
        // counts the lines the chart drew.
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getLinePaintHistoryCount();
    }

    /** Runs the main looper while the link's threads work, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 5 ms, and the assertion fails with "timed out" once ten
        // seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // A time-based condition passed to await keeps the main looper running during the wait,
        // which Thread.sleep alone would not do.
        await(() -> System.currentTimeMillis() >= end);
    }
}
