/*
 * Plays raw node packets into a SplashActivity under Robolectric and checks two things: readings
 * that arrive between two taps of the record item are stored in MotionReadings, and the history
 * screen shares and removes the checked recordings. Each test gets a new database helper, runs
 * AsyncTasks on the calling thread and idles the main looper after each fed packet, so the app has
 * handled it before the next step. The application's store timer writes rows on its own schedule,
 * so tests wait for a row count with stored before they query. Teardown ends any running
 * recording, destroys the activity and restores the default time zone.
 */
package com.welnemex.application.motion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.welnemex.application.motion.database.MotionDBHelper;
import com.welnemex.framework.android.BaseActivity;
import com.welnemex.framework.android.fragment.HistoryFragment;
import com.welnemex.framework.node.FedNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.*;

/** Recording the node's stream, then the history screen's share and remove, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final FedNode node = new FedNode();
    private ActivityController<SplashActivity> controller;
    private SplashActivity activity;
    private MotionApplication app;
    private HistoryFragment history;
    /**
     * Read when the test instance is built, before any test changes the default zone, so
     * disconnect can put it back for later tests in the same process.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void connect() throws Exception {
        // A new process: the helper kept from an earlier test opens that test's database.
        Field helper = MotionDBHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        // With the static field cleared, the next MotionDBHelper.instance call builds a helper for
        // this test's application.
        helper.set(null, null);
        // Any AsyncTask the app starts then runs to its end inside the call that starts it, so its
        // results are in place for the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (MotionApplication) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        activity = controller.get();
        node.feed(5, 18, 21, 0); // firmware 21.0: fixed scales, 16 g
        // all modules: no port modules, motion serial A10203040506
        node.feed(5, 11, 0, 0, 0, 0, 0, 0, 0xA1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        idle();
    }

    @After
    public void disconnect() {
        // Stops a recording only if one is still running, such as one left by a test that failed
        // between its two record taps.
        if (app.isRecording()) app.onRecordingStop();
        controller.pause().stop().destroy();
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One timed accel+gyro+mag packet, every axis at +/- full scale, then ms elapsed. */
    private void sample(int sign, int ms) {
        // A positive sign writes 0x7FFF (+32767) and a negative one 0x8001 (-32767), so both signs
        // reach full scale exactly and store as +16 or -16 g and +2000 or -2000 dps.
        int h = sign > 0 ? 0x7F : 0x80, l = sign > 0 ? 0xFF : 0x01;
        node.feed(1, 15, h, l, h, l, h, l, h, l, h, l, h, l, 4, 0x4C, 4, 0x4C, 3, 0xD4, ms, 0);
        idle();
    }

    private void quaternion() {
        // The bytes 00 00 80 3F are the little-endian float 1.0, so this is the identity
        // quaternion (s = 1, x = y = z = 0), which stores as a row of zeros.
        node.feed(1, 45, 0, 0, 0x80, 0x3F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        idle();
    }

    private void tapRecord() {
        shadowOf(activity).clickMenuItem(R.id.action_recording);
    }

    private long rows(String where) {
        return DatabaseUtils.queryNumEntries(MotionDBHelper.instance(app).getReadableDatabase(), "MotionReadings", where);
    }

    /** Waits for the 5 s store timer to have stored n rows. */
    private void stored(long n) throws InterruptedException {
        // Polls for at most 80 × 100 ms = 8 s, which is longer than one 5 s timer period, and
        // stops as soon as n rows are there. The exact assertEquals afterwards also fails if more
        // than n were stored.
        for (int i = 0; i < 80 && rows(null) < n; i++) Thread.sleep(100);
        assertEquals(n, rows(null));
    }

    @Test
    public void recordingStoresTheStreamUnderTheActiveRecordingAndDevice() throws Exception {
        sample(1, 20); // before the tap: not stored
        tapRecord();
        sample(-1, 20);
        quaternion();
        tapRecord();
        sample(1, 20); // after the second tap: not stored
        // Four rows: accel, gyro and mag from the one negative sample, plus the quaternion. The
        // samples fed before and after the taps add none.
        stored(4);
        SQLiteDatabase db = MotionDBHelper.instance(app).getReadableDatabase();
        long device = DatabaseUtils.longForQuery(db, "SELECT id FROM devices WHERE motion_serial = 'A10203040506'", null);
        assertEquals(4, rows("recording_id = " + app.getActiveRecording().getId() + " AND motion_device_id = " + device));
        // accel, gyro and mag share the stream clock's time, which the export pairs them by
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(DISTINCT creation_date) FROM MotionReadings WHERE data_type_id < 4", null));
        StringBuilder values = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT data_type_id, x_reading, y_reading, z_reading FROM MotionReadings ORDER BY data_type_id", null)) {
            while (c.moveToNext()) values.append(c.getInt(0)).append(' ').append(c.getFloat(1)).append(' ').append(c.getFloat(2)).append(' ').append(c.getFloat(3)).append(';');
        }
        // Types 1 to 3 hold the negative sample as -16 g and -2000 dps, plus the fixed mag value
        // of 1.0. Type 4 keeps only the quaternion's x, y and z, all 0 for the identity.
        assertEquals("1 -16.0 -16.0 -16.0;2 -2000.0 -2000.0 -2000.0;3 1.0 1.0 1.0;4 0.0 0.0 0.0;", values.toString());
    }

    /** Records two samples in Default, then one and a quaternion in a new recording "Walk"; opens the history. */
    private void recordTwoAndOpenHistory() throws Exception {
        tapRecord();
        sample(1, 20);
        sample(-1, 20);
        app.setRecordingEntity(app.writeRecordingEntity("Walk"));
        sample(1, 20);
        quaternion();
        tapRecord();
        // Ten rows in all: Default gets two samples of three rows each, and Walk gets one sample's
        // three rows plus the quaternion. The removal test relies on this 6 and 4 split.
        stored(10);
        activity.onGroupItemSelected(BaseActivity.HISTORY_GROUP_NAME);
        idle();
        history = (HistoryFragment) activity.getFragmentManager().findFragmentByTag(HistoryFragment.TAG);
        idle();
    }

    private ListView list() {
        return (ListView) history.getView().findViewById(R.id.history_list_view);
    }

    private void check(int position) {
        ListView list = list();
        // getView with no view to reuse builds a new row. Clicking its check box marks that
        // position's recording through whatever listener the adapter gave the box.
        list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_check_box).performClick();
    }

    private String share(boolean epoch) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MotionApplication.OUTPUT_TIME_FORMAT_KEY, epoch).commit();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) return null;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Read as the receiving app would; left open: closing needs java.io opened to Robolectric.
        return new Scanner(app.getContentResolver().openInputStream(uri)).useDelimiter("\\A").next();
    }

    private static String line(int sign, String mag, String group) {
        String a = sign > 0 ? "16.0 , " : "-16.0 , ", g = sign > 0 ? "2000.0 , " : "-2000.0 , ";
        return a + a + a + g + g + g + mag + mag + mag + "0 , A10203040506" + group;
    }

    @Test
    public void shareExportsEveryStoredRowOfTheCheckedRecordings() throws Exception {
        recordTwoAndOpenHistory();
        EditText search = (EditText) history.getView().findViewById(R.id.inputSearch);
        search.setText("WAL");
        assertEquals(1, list().getAdapter().getCount());
        check(0); // Walk
        search.setText("");
        assertEquals(2, list().getAdapter().getCount());
        check(0); // Default
        String[] epoch = share(true).split("\r\n");
        assertTrue(epoch[0], epoch[0].matches("#  epoch time,Accel X .*,Serial, Group "));
        // each sample once, with its mag reading
        List<String> expected = new ArrayList<>(Arrays.asList(line(1, "1.0 , ", " , Default"), line(-1, "1.0 , ", " , Default"),
                line(1, "1.0 , ", " , Walk"), "0.0 , 0.0 , 0.0 , 0.0 , 0.0 , 0.0 , 0.0 , 0.0 , 0.0 , 1 , A10203040506 , Walk"));
        List<String> exported = new ArrayList<>();
        for (int i = 1; i < epoch.length; i++) exported.add(epoch[i].replaceFirst("^\\d+ , ", ""));
        Collections.sort(expected);
        Collections.sort(exported);
        assertEquals(expected, exported);

        check(0); // Default off: Walk alone, no Group column
        // a zone where it is now afternoon, whose hours a 12-hour clock would give as morning ones
        int offset = Math.min(14, 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY));
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        String[] dated = share(false).split("\r\n");
        assertEquals("#  Date Received, Time Received,  Time Zone,Accel X  , Accel Y , Accel Z , X (dps), Y (dps) , Z (dps), "
                + "X (Gauss) , Y ( Gauss) , Z  (Gauss) , IsYPR,Serial,", dated[0]);
        // the same Walk lines, their epoch as date, time and zone
        SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy , HH:mm.ss.SSS ,  z  , ");
        List<String> walk = new ArrayList<>();
        for (String l : epoch) {
            int k = l.indexOf(' ');
            // k ends the epoch number, k + 3 skips the " , " after it, and length - 7 drops the
            // trailing " , Walk". That leaves the values that should follow the date, time and
            // zone in the dated export.
            if (l.endsWith(" , Walk")) walk.add(date.format(new Date(Long.parseLong(l.substring(0, k)))) + l.substring(k + 3, l.length() - 7));
        }
        assertEquals(2, walk.size());
        assertEquals(walk, Arrays.asList(dated).subList(1, dated.length));
    }

    @Test
    public void removeDeletesTheCheckedReadingsAndTheirExportIsEmpty() throws Exception {
        recordTwoAndOpenHistory();
        check(0); // Default
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        // Default held two samples of three rows each, hence six.
        assertEquals("6 readings removed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows("recording_id = 1"));
        assertEquals(4, rows(null));
        // Default is still the only checked recording. With its rows gone, the share starts no
        // chooser.
        assertNull(share(true));
        assertEquals("Nothing was exported", ShadowToast.getTextOfLatestToast());
    }
}
