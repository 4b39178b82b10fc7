/*
 * Drives a MotionSensor through a FedNode. Each test reports a firmware version and a module set
 * so the node creates its motion sensor. It then either calls commands and compares the strings in
 * node.sent, or feeds packets and checks what the Readings collector received. Readings joins the
 * DefaultNotifier singleton before each test and leaves after it. Its lists fill only when idle()
 * runs the main looper. Accelerometer counts are signed 16-bit values scaled by range over 32767,
 * e.g. 0x4000 = 16384 at 16 g gives 8.00024.
 */
package com.welnemex.framework.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.MotionSensor.EventCode;
import com.welnemex.framework.node.interfaces.PercentProgressListener;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The motion sensor of a node fed bytes: its commands, readings, orientation and events. */
@RunWith(RobolectricTestRunner.class)
public class MotionSensorTest {
    /**
     * A new instance per test; node.sent keeps every command string the sensor writes, in order.
     */
    private final FedNode node = new FedNode();
    private final Readings r = new Readings();

    /** The node's motion sensor, for the firmware version major.minor. */
    private MotionSensor motion(int major, int minor) {
        // The version packet (prefix 5, id 18) comes first, so the module report is handled under
        // this firmware, which picks the scales.
        node.feed(5, 18, major, minor);
        // All ports are empty, but modules always reports the motion serial A0..A5, so the node
        // attaches a motion sensor; this report also writes $BATT$.
        NodeDeviceTest.modules(node, 0, 0, 0, 0, 0);
        return node.getMotionSensor();
    }

    @Before
    public void listen() {
        // Listeners go on a process-wide singleton, so unlisten must remove them or later tests'
        // packets would land in this instance's lists.
        DefaultNotifier n = DefaultNotifier.instance();
        n.addAccelerometerListener(r);
        n.addGyroscopeListener(r);
        n.addMagnetometerListener(r);
        n.addAHRSListener(r);
        n.addMotionEventListener(r);
    }

    @After
    public void unlisten() {
        DefaultNotifier n = DefaultNotifier.instance();
        n.removeAccelerometerListener(r);
        n.removeGyroscopeListener(r);
        n.removeMagnetometerListener(r);
        n.removeAHRSListener(r);
        n.removeMotionEventListener(r);
    }

    /**
     * Listener calls are posted to the main looper, not made while bytes are fed; running its
     * queue makes them reach Readings.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertXYZ(MotionReading<?> reading, double x, double y, double z) {
        assertEquals(x, (Double) reading.getX(), 1e-4);
        assertEquals(y, (Double) reading.getY(), 1e-4);
        assertEquals(z, (Double) reading.getZ(), 1e-4);
    }

    @Test
    public void commandsReachTheLinkAsTheirStrings() {
        MotionSensor m = motion(21, 0);
        node.sent.clear();
        m.setStreamMode(true, false, true);
        m.setStreamMode(false, true, false, false);
        // The 40000 requested comes out as 32767, the signed 16-bit maximum.
        m.setStreamMode(true, true, true, 40000, 7, false);
        m.startSensor();
        m.stopSensor();
        // The first AHRS field is a two-bit value (first flag 1, second flag 2, so true,true gives
        // 3); the second field is 1 whenever either flag is set.
        m.setOrientationStreamMode(false, false);
        m.setOrientationStreamMode(true, true);
        m.setOrientationStreamMode(false, true);
        m.setOrientationStreamMode(true, false);
        m.startHighSpeedAccelerometer(200, true, false);
        // Rejected rate and flag combinations throw before writing, so neither adds an entry to
        // node.sent.
        assertThrows(IllegalArgumentException.class, () -> m.startHighSpeedAccelerometer(175, true, true));
        assertThrows(IllegalArgumentException.class, () -> m.startHighSpeedAccelerometer(100, true, true));
        m.stopHighSpeedAccelerometer();
        m.fetchHighSpeedAccelerometerCollection();
        m.requestMagnetometerCalibration();
        m.requestGyroscopeCalibration();
        assertEquals(Arrays.asList("$KORE,1,0,1,0,0,1$", "$KORE,0,1,0,0,0,0$", "$KORE,1,1,1,32767,7,0$",
                "$KORE,1,1,1,0,0,1$", "$KORE,0,0,0,0,0,0$", "$AHRS,0,0,0$", "$AHRS,3,1,0$", "$AHRS,2,1,0$",
                "$AHRS,1,1,0$", "$HSAC,1,200,1,0$", "$HSAC,0,0,0,0$", "$HSACF$", "$KORECAL,3$", "$KORECAL,2$"), node.sent);
    }

    @Test
    public void readingsAreScaledAndTimedPacketsAdvanceTheStreamClock() {
        // No motion sensor exists yet; the first accelerometer reading asserted below comes from
        // the later untimed packet, so this one produces nothing.
        node.feed(1, 9, 0x40, 0, 0, 0, 0, 0, 20, 0); // before the node has reported its motion sensor: dropped
        MotionSensor m = motion(21, 0); // above 20.9: 16 g, 2000 deg/s, magnetometer divisors 1100 and 980
        // Id 7 holds big-endian 16-bit x, y, z for the accelerometer, gyroscope and magnetometer.
        // Gyro 0x4000 gives 2000 × 16384 / 32767 = 1000.0305. Magnetometer 0x044C = 1100 and
        // 0x03D4 = 980 over their divisors give 1.
        node.feed(1, 7, 0x40, 0, 0xC0, 0, 0x7F, 0xFF, 0x40, 0, 0, 0, 0, 0, 0x04, 0x4C, 0, 0, 0x03, 0xD4);
        long before = System.currentTimeMillis();
        // Starting the stream fixes the clock base between these two samples. Each timed packet
        // adds its little-endian millisecond delta to a running stamp, so the first lands 20 ms
        // after the base.
        m.setStreamMode(true, true);
        long after = System.currentTimeMillis();
        node.feed(1, 9, 0x40, 0, 0, 0, 0, 0, 20, 0); // timed accelerometer, 20 ms on
        node.feed(2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0); // all three, 25 ms on
        idle();
        assertXYZ(r.accel.get(0), 8.00024, -8.00024, 16);
        assertXYZ(r.gyro.get(0), 1000.0305, 0, 0);
        assertXYZ(r.mag.get(0), 1, 0, 1);
        assertEquals(0, r.accel.get(0).getSource());
        long t1 = r.accel.get(1).getTimeStamp().getTime();
        assertTrue(t1 >= before + 20 && t1 <= after + 20);
        assertEquals(2, r.accel.get(1).getSource());
        assertEquals(t1 + 25, r.accel.get(2).getTimeStamp().getTime());
        assertEquals(t1 + 25, r.gyro.get(1).getTimeStamp().getTime());
        assertEquals(t1 + 25, r.mag.get(1).getTimeStamp().getTime());
        // a timed packet whose payload starts further into the buffer, 10 ms on
        m.processData((byte) 9, new byte[] {7, 7, 0x40, 0, 0, 0, 0, 0, 10, 0}, 2, 8);
        idle();
        assertEquals(t1 + 35, r.accel.get(3).getTimeStamp().getTime());
    }

    @Test
    public void orientationAndMotionEventsAreDecoded() {
        motion(21, 0);
        // yaw 90, pitch -45, roll 10 and quaternion 1, 0.5, 0.25, -0.5 as floats, each packet with 2 more bytes
        node.feed(2, 1, 0, 0, 0xB4, 0x42, 0, 0, 0x34, 0xC2, 0, 0, 0x20, 0x41, 5, 0);
        node.feed(2, 2, 0, 0, 0x80, 0x3F, 0, 0, 0, 0x3F, 0, 0, 0x80, 0x3E, 0, 0, 0, 0xBF, 5, 0);
        // Codes 1, 0 and 7 are fed, but only two events are expected, so code 7 raises none.
        node.feed(1, 16, 0, 1, 1, 16, 0, 0, 1, 16, 0, 7);
        idle();
        VTYPRReading ypr = r.ypr.get(0);
        assertEquals(Arrays.asList(90f, -45f, 10f), Arrays.asList(ypr.getYaw(), ypr.getPitch(), ypr.getRoll()));
        VTQuatReading q = r.quat.get(0);
        assertEquals(Arrays.asList(1f, 0.5f, 0.25f, -0.5f), Arrays.asList(q.getQ0(), q.getQ1(), q.getQ2(), q.getQ3()));
        assertEquals(Arrays.asList(EventCode.MOTION_DETECTED, EventCode.NO_MOTION_DETECTED), r.events);
    }

    @Test
    public void koreConfigurationSetsTheScales() {
        motion(20, 0); // up to 20.0 the scales come from the device
        assertTrue(node.sent.contains("$KORECONF$"));
        // KORECONF answer (id 20) giving 4 g, 250 deg/s and magnetometer gain 2.
        node.feed(5, 20, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0); // 4 g, 250 deg/s, gain 2: divisors 855 and 760
        // 0x7FFF now scales to 4 and 250; 0x0357 = 855 and 0x02F8 = 760 divide to 1, showing the
        // gain took effect.
        node.feed(1, 7, 0x7F, 0xFF, 0, 0, 0, 0, 0x7F, 0xFF, 0, 0, 0, 0, 0x03, 0x57, 0, 0, 0x02, 0xF8);
        idle();
        assertXYZ(r.accel.get(0), 4, 0, 0);
        assertXYZ(r.gyro.get(0), 250, 0, 0);
        assertXYZ(r.mag.get(0), 1, 0, 1);
    }

    @Test
    public void highSpeedCollectionIsFetchedWithProgress() {
        MotionSensor m = motion(21, 0);
        m.startHighSpeedAccelerometer(200, true, false);
        // Codes 1, 0, 2 map in order to collection start, end and ready.
        node.feed(21, 2, 0, 1, 21, 2, 0, 0, 21, 2, 0, 2); // collection start, end, ready
        m.fetchHighSpeedAccelerometerCollection(r);
        node.feed(21, 1, 0, 0, 0, 2, 0, 1); // 2 readings, wave 0 of 1
        // Raw 6-byte readings with no packet prefix; each of the two announced reports its share,
        // 50 then 100 percent.
        node.feed(0x40, 0, 0, 0, 0, 0, 0xC0, 0, 0, 0, 0, 0);
        idle();
        // A header with zero readings ends the transfer, and the next bytes are parsed as packets
        // again.
        node.feed(21, 1, 0, 0, 0, 0, 0, 0); // end of the transfer
        node.feed(1, 1, 0x7F, 0xFF, 0, 0, 0, 0);
        idle();
        assertEquals(Arrays.asList(EventCode.HIGH_SPEED_COLLECTION_START, EventCode.HIGH_SPEED_COLLECTION_END,
                EventCode.HIGH_SPEED_COLLECTION_READY, EventCode.HIGH_SPEED_TRANSMISSION_START,
                EventCode.HIGH_SPEED_TRANSMISSION_COMPLETE), r.events);
        assertEquals(Arrays.asList(50f, 100f), r.progress);
        assertXYZ(r.accel.get(0), 8.00024, 0, 0);
        assertXYZ(r.accel.get(1), -8.00024, 0, 0);
        // 1000 ms / 200 Hz = 5 ms between fetched readings.
        assertEquals(5, r.accel.get(1).getTimeStamp().getTime() - r.accel.get(0).getTimeStamp().getTime()); // 200 Hz
        assertXYZ(r.accel.get(2), 16, 0, 0);
    }

    /**
     * Each callback only appends, so every list keeps delivery order.
     */
    static class Readings implements MotionSensor.AccelerometerListener, MotionSensor.GyroscopeListener,
            MotionSensor.MagnetometerListener, MotionSensor.OrientationListener, MotionSensor.MotionEventListener,
            PercentProgressListener {
        final List<MotionReading<?>> accel = new ArrayList<>();
        final List<MotionReading<?>> gyro = new ArrayList<>();
        final List<MotionReading<?>> mag = new ArrayList<>();
        final List<VTYPRReading> ypr = new ArrayList<>();
        final List<VTQuatReading> quat = new ArrayList<>();
        final List<EventCode> events = new ArrayList<>();
        final List<Float> progress = new ArrayList<>();

        public void onAccelerometerUpdate(MotionSensor s, MotionReading reading) { accel.add(reading); }
        public void onGyroscopeUpdate(MotionSensor s, MotionReading reading) { gyro.add(reading); }
        public void onMagnetometerUpdate(MotionSensor s, MotionReading reading) { mag.add(reading); }
        public void onAHRSReading(MotionSensor s, VTQuatReading reading) { quat.add(reading); }
        public void onYPRReading(MotionSensor s, VTYPRReading reading) { ypr.add(reading); }
        public void onMotionEventUpdate(MotionSensor s, EventCode code) { events.add(code); }
        public void onProgressUpdate(MotionSensor s, float percent) { progress.add(percent); }
    }
}
