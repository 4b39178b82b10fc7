/*
 * Puts a clima module on port A of a FedNode and checks both directions. It checks the command
 * lines the sensor's stream methods send. It also checks how fed temperature, pressure, humidity
 * and light packets reach four listeners on DefaultNotifier's shared instance, with their values,
 * sources and timestamps. The listeners are removed after each test because that instance outlives
 * it. Commands sent during setup are cleared, so only each test's own lines are compared.
 */
package com.welnemex.framework.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums.ModuleType;
import com.welnemex.framework.node.reading.SensorReading;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A clima module on port A of a node fed bytes: its commands and readings. */
@RunWith(RobolectricTestRunner.class)
public class ClimaSensorTest {
    private final FedNode node = new FedNode();
    private final List<SensorReading<Float>> temperature = new ArrayList<>();
    private final List<SensorReading<Integer>> pressure = new ArrayList<>();
    private final List<SensorReading<Float>> humidity = new ArrayList<>();
    private final List<SensorReading<Float>> light = new ArrayList<>();
    private final ClimaSensor.ClimaTemperatureListener t = (s, reading) -> temperature.add(reading);
    private final ClimaSensor.ClimaPressureListener p = (s, reading) -> pressure.add(reading);
    private final ClimaSensor.ClimaHumidityListener h = (s, reading) -> humidity.add(reading);
    private final ClimaSensor.ClimaLightListener l = (s, reading) -> light.add(reading);
    private ClimaSensor clima;

    @Before
    public void join() {
        DefaultNotifier n = DefaultNotifier.instance();
        n.addClimaTemperatureListener(t);
        n.addClimaPressureListener(p);
        n.addClimaHumidityListener(h);
        n.addClimaLightListener(l);
        node.feed(5, 18, 21, 0);
        NodeDeviceTest.modules(node, 4, 0, 0, 0x11, 0);
        clima = node.findSensor(ModuleType.CLIMA);
        // Drops the setup traffic so the stream test compares only its own four lines.
        node.sent.clear();
    }

    @After
    public void unlisten() {
        DefaultNotifier n = DefaultNotifier.instance();
        n.removeClimaTemperatureListener(t);
        n.removeClimaPressureListener(p);
        n.removeClimaHumidityListener(h);
        n.removeClimaLightListener(l);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamCommandsReachTheLink() {
        clima.setStreamMode(true, false, true);
        clima.setStreamMode(false, true, false, 40000, -5, false);
        clima.startSensor();
        clima.stopSensor();
        // Each call sends one line, in order. The numeric arguments 40000 and -5 go out as 32767
        // and 0, so they are held to the range 0 to 32767.
        assertEquals(Arrays.asList("$CLIMA,1,0,1,0,0,1$", "$CLIMA,0,1,0,32767,0,0$", "$CLIMA,1,1,1,0,0,1$",
                "$CLIMA,0,0,0,0,0,1$"), node.sent);
    }

    @Test
    public void readingsAreDecodedAndTimedPacketsAdvanceTheStreamClock() {
        node.feed(4, 0, 235, 0, 0, 0, 0xCD, 0x8B, 0x01, 0); // 23.5 degrees, 101325 Pa
        node.feed(4, 1, 0xD7, 0x11); // 45.67 %
        node.feed(4, 3, 0, 0, 0x48, 0x41); // 12.5
        long before = System.currentTimeMillis();
        clima.startSensor();
        // The stream clock starts at startSensor, so its wall time is bracketed for the timestamp
        // check below.
        long after = System.currentTimeMillis();
        node.feed(4, 17, 0xD7, 0x11, 20, 0); // 20 ms on
        node.feed(4, 16, 235, 0, 0, 0, 0xCD, 0x8B, 0x01, 0, 30, 0); // 30 ms on
        // 0xFFF6 is -10 as a signed 16-bit value. Humidity at +20 gives t1, temperature and
        // pressure land at +50 (t1 + 30), and light at +40 (t1 + 20).
        node.feed(4, 19, 0, 0, 0x48, 0x41, 0xF6, 0xFF); // 10 ms back
        idle();
        assertEquals(23.5f, temperature.get(0).getValue(), 1e-4f);
        assertEquals(101325, (int) pressure.get(0).getValue());
        assertEquals(45.67f, humidity.get(0).getValue(), 1e-4f);
        assertEquals(12.5f, light.get(0).getValue(), 0f);
        // Untimed packets give source 0, and timed ones give source 2.
        assertEquals(0, humidity.get(0).getSource());
        long t1 = humidity.get(1).getTimeStamp().getTime();
        assertTrue(t1 >= before + 20 && t1 <= after + 20);
        assertEquals(2, humidity.get(1).getSource());
        assertEquals(t1 + 30, temperature.get(1).getTimeStamp().getTime());
        assertEquals(t1 + 30, pressure.get(1).getTimeStamp().getTime());
        assertEquals(t1 + 20, light.get(1).getTimeStamp().getTime());
    }

    @Test
    public void datalogDateStampsOnlyTheNextReading() {
        node.feed(32, 0x88, 0x00, 0x10, 0x5E, 0x5F, 0, 0, 0, 0); // 1600000000 s
        node.feed(4, 0, 235, 0, 0, 0, 0xCD, 0x8B, 0x01, 0);
        node.feed(4, 1, 0xD7, 0x11);
        idle();
        assertEquals(1600000000000L, temperature.get(0).getTimeStamp().getTime());
        // Temperature, the first reading after the datalog packet, takes its date and source 1.
        // Pressure from the same packet, and humidity after it, are back to source 0.
        assertEquals(1, temperature.get(0).getSource());
        assertEquals(0, pressure.get(0).getSource());
        assertEquals(0, humidity.get(0).getSource());
    }
}
