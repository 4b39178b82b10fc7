/*
 * Connects a SplashActivity to a FedNode and drives it through its left drawer. The cube view is
 * checked through the glRotatef calls its renderer makes on a recording GL10 proxy. The settings
 * screen is checked through the accel chart's drawn lines and through the rows stored in motion.db
 * for the chosen recording. The right drawer's app list is checked against a package manager that
 * offers only some apps. Legacy graphics mode lets the canvas shadow record drawn lines. Each test
 * starts after a firmware and module report and ends by stopping recording and destroying the
 * activity.
 */
package com.welnemex.application.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.welnemex.application.motion.fragment.ChartView;
import com.welnemex.application.motion.fragment.MotionCubeFragment;
import com.welnemex.application.motion.fragment.MotionGraphFragment;
import com.welnemex.application.motion.fragment.MotionSettingsFragment;
import com.welnemex.framework.node.FedNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The cube view, the settings screen and the app switcher of a SplashActivity connected to a fed node. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ViewsTest {
    private ActivityController<SplashActivity> controller;
    private SplashActivity activity;
    private final FedNode node = new FedNode();

    @Before
    public void connect() {
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        activity = controller.get();
        node.feed(5, 18, 21, 0);
        int[] modules = new int[26];
        modules[0] = 5;
        modules[1] = 11;
        // A module report whose bytes after the two header bytes are all zero.
        node.feed(modules);
        idle();
    }

    @After
    public void close() {
        ((MotionApplication) activity.getApplication()).onRecordingStop();
        controller.pause().stop().destroy();
    }

    @Test
    public void cubeTurnsWithQuaternionsUntilGraphsReturn() {
        pick(SplashActivity.VIEW_CUBE_GROUP_NAME);
        MotionCubeFragment cube = (MotionCubeFragment) activity.getFragmentManager().findFragmentByTag(MotionCubeFragment.TAG);
        assertTrue(cube.getView() instanceof GLSurfaceView);
        assertTrue(node.sent.contains("$AHRS,2,1,0$"));
        // The renderer is read from the fragment's field named renderer, so frames can be drawn
        // without a GL context.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(cube, "renderer");
        // 90 degrees about the sensor's x axis: s = cos 45, x = sin 45.
        feedQuaternion(0.70710677f, 0.70710677f, 0, 0);
        List<Object[]> turn = rotations(renderer);
        float[] expected = {90, 0.70710677f, 0, 0};
        // The second glRotatef turns by 2 acos(0.7071) = 90 degrees about the quaternion's vector
        // part (0.7071, 0, 0).
        for (int i = 0; i < 4; i++)
            assertEquals(expected[i], (Float) turn.get(1)[i], 1e-3);
        // 90 degrees about z: the yaw turn is given in degrees too
        feedQuaternion(0.70710677f, 0, 0, 0.70710677f);
        assertEquals(90f, (Float) rotations(renderer).get(0)[0], 1e-3);

        pick(SplashActivity.VIEW_MOTION_GRAPHS_GROUP_NAME);
        assertTrue(activity.getFragmentManager().findFragmentByTag(MotionGraphFragment.TAG).isResumed());
        assertTrue(node.sent.contains("$AHRS,0,0,0$"));
        assertTrue(groups().contains(SplashActivity.VIEW_CUBE_GROUP_NAME));
        feedQuaternion(1, 0, 0, 0);
        // An identity quaternion would give an angle of 0. The frame still shows the 90 degree
        // turn, so once the graphs are back the renderer no longer takes quaternions.
        assertEquals(90f, (Float) rotations(renderer).get(1)[0], 1e-3);
    }

    @Test
    public void sensitivitySettingSetsGraphRange() {
        pick(activity.getString(R.string.action_settings));
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(MotionSettingsFragment.TAG);
        ((ListPreference) settings.findPreference(activity.getString(R.string.setting_accelerometer_sensitivity))).setValue("4");
        // Leaves settings so the graph fragment, with the new 4 g sensitivity, is showing again.
        activity.getFragmentManager().popBackStackImmediate();
        // Twice x = 0x1000 of the 16 g scale: 2 g, half the chosen 4 g range.
        node.feed(1, 1, 0x10, 0, 0, 0, 0, 0);
        node.feed(1, 1, 0x10, 0, 0, 0, 0, 0);
        idle();
        ChartView chart = activity.findViewById(R.id.accelChart);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        chart.layout(0, 0, 100, 200);
        chart.draw(canvas);
        assertEquals(50f, shadowOf(canvas).getDrawnLine(1).stopY, 0.1);
    }

    @Test
    public void readingsGoToTheRecordingChosenInSettings() throws Exception {
        pick(activity.getString(R.string.action_settings));
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(MotionSettingsFragment.TAG);
        EditTextPreference group = (EditTextPreference) settings.findPreference("com.welnemex.preference.create_new_recording_group");
        // Calls the change listener directly, as committing the dialog would, which creates Walk
        // and makes it the recording list's entry.
        group.getOnPreferenceChangeListener().onPreferenceChange(group, "Walk");
        ListPreference list = (ListPreference) settings.findPreference(activity.getString(R.string.setting_recording_list));
        assertEquals("Walk", list.getEntry());
        String walk = list.getValue();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_recording));
        node.feed(1, 1, 0x10, 0, 0, 0, 0, 0);
        idle();
        // From here on, readings go to recording id "1". The first reading stays with Walk.
        list.getOnPreferenceChangeListener().onPreferenceChange(list, "1"); // the first recording
        node.feed(1, 1, 0x10, 0, 0, 0, 0, 0);
        idle();
        // Waits up to 100 × 100 ms = 10 s for the store timer to write both rows.
        for (int i = 0; i < 100 && stored(walk) + stored("1") < 2; i++)
            Thread.sleep(100);
        assertEquals(1, stored(walk));
        assertEquals(1, stored("1"));
    }

    /** Rows the application's timer has stored for the recording. */
    private long stored(String recording) {
        File file = activity.getDatabasePath("motion.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "MotionReadings", "recording_id = ?", new String[] {recording});
        } catch (SQLiteException notYetMade) {
            return 0;
        }
    }

    @Test
    public void pickedAppIsStartedOrReportedMissing() {
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.welnemex.application.luma", "L"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.welnemex.application.luma", "L"), withCategory(new IntentFilter("com.welnemex.application.luma.LAUNCH"), Intent.CATEGORY_DEFAULT));
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.welnemex.application.clima", "C"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.welnemex.application.clima", "C"), withCategory(new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER));
        // With checkActivities on, intents that no registered activity resolves start nothing, so
        // the picks for the unregistered Chroma and Oxa end in a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_apps));
        ListView apps = activity.findViewById(R.id.right_drawer);
        assertEquals(View.VISIBLE, apps.getVisibility());
        // Picking the running app itself starts no activity.
        apps.performItemClick(null, 3, 3); // Motion
        assertNull(shadowOf(activity).getNextStartedActivity());
        apps.performItemClick(null, 2, 2); // Luma
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.welnemex.application.luma.LAUNCH", started.getAction());
        assertEquals("com.welnemex.application.luma", started.getPackage());
        apps.performItemClick(null, 1, 1); // Clima
        assertEquals("com.welnemex.application.clima", shadowOf(activity).getNextStartedActivity().getPackage());
        apps.performItemClick(null, 0, 0); // Chroma
        assertEquals("Chroma is not installed", ShadowToast.getTextOfLatestToast());
        apps.performItemClick(null, 4, 4); // Oxa
        assertEquals("Oxa is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static IntentFilter withCategory(IntentFilter filter, String category) {
        filter.addCategory(category);
        return filter;
    }

    private void pick(String group) {
        ExpandableListView drawer = activity.findViewById(R.id.left_drawer);
        // Positions follow the drawer adapter's group order, so groups are picked by name rather
        // than by a fixed index.
        int position = groups().indexOf(group);
        drawer.performItemClick(null, position, position);
        idle();
    }

    private List<String> groups() {
        android.widget.ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++)
            names.add((String) adapter.getGroup(i));
        return names;
    }

    private void feedQuaternion(float s, float x, float y, float z) {
        ByteBuffer payload = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) 45).putFloat(s).putFloat(x).putFloat(y).putFloat(z);
        int[] bytes = new int[20];
        // get returns a signed byte, so bytes above 0x7F reach feed as negative ints. The last two
        // of the 20 bytes stay zero after the four floats.
        for (int i = 0; i < 20; i++)
            bytes[i] = payload.get(i);
        node.feed(bytes);
        idle();
    }

    /** The glRotatef arguments of one frame, drawn on a GL10 that only records. */
    private static List<Object[]> rotations(GLSurfaceView.Renderer renderer) {
        List<Object[]> calls = new ArrayList<>();
        // Every GL call returns null, and only glRotatef's arguments are kept, in call order.
        renderer.onDrawFrame((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glRotatef"))
                calls.add(args);
            return null;
        }));
        return calls;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
