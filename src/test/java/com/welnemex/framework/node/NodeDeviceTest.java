/*
 * Checks NodeDevice at both edges through a FedNode: calls on it must write exact command strings
 * to node.sent, and fed packets must raise listener events and update its getters. Events
 * implements every listener kind and logs each callback as a short string. It is registered on the
 * DefaultNotifier singleton for one test at a time. idle() runs the main looper, where callbacks
 * are posted, and returns the log. The static modules() builder is shared with MotionSensorTest to
 * announce a module set.
 */
package com.welnemex.framework.node;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums.ModuleLocation;
import com.welnemex.framework.node.enums.NodeEnums.QuietModeSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** NodeDevice's commands and the events its packets raise, through a node fed bytes. */
@RunWith(RobolectricTestRunner.class)
public class NodeDeviceTest {
    private final FedNode node = new FedNode();
    private final Events events = new Events();

    @Before
    public void listen() {
        DefaultNotifier n = DefaultNotifier.instance();
        n.addStatusListener(events);
        n.addSensorDetectorListener(events);
        n.addButtonListener(events);
        n.addCryptoDataListener(events);
        n.addConnectionListener(events);
    }

    @After
    public void unlisten() {
        DefaultNotifier n = DefaultNotifier.instance();
        n.removeStatusListener(events);
        n.removeSensorDetectorListener(events);
        n.removeButtonListener(events);
        n.removeCryptoDataListener(events);
        n.removeConnectionListener(events);
    }

    /**
     * Callbacks are posted rather than delivered while feeding, so the log is complete only after
     * the queue runs.
     */
    private List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return events.log;
    }

    @Test
    public void commandsReachTheLinkAsTheirStrings() {
        node.requestVersion();
        node.requestStatus();
        node.requestSensorUpdate();
        node.requestModuleSubtypes();
        node.requestModuleVersions();
        node.requestSerial();
        node.requestBatteryLevel();
        node.requestLedABlue((short) 1, (short) 2, (short) 3, (short) 4);
        node.requestLedsOn((byte) 1, (byte) 2, (byte) 3, (byte) 4, (short) 500);
        node.ledsPulse((byte) 1, (byte) 2, (byte) 3, (byte) 4, (short) 500, (short) 2);
        node.ledsOff();
        node.ledRestoreDefaultBehavior();
        node.renameDevice("Lab");
        node.reboot();
        // A single write carries both the setting and a status query, so it appears as one entry,
        // $QM,1$$QM?$.
        node.requestQuietMode(QuietModeSetting.ON);
        node.requestQuietModeStatus();
        // The flag is written inverted: true sends 0 and false sends 1.
        node.requestSleepBehavior(true);
        node.requestSleepBehavior(false);
        node.requestCryptoData();
        node.writeChromaCryptoBlock((short) 3, "0123456789abcdef".getBytes());
        assertEquals(Arrays.asList("$VER$", "$STAT$", "$STATALLMODS$", "$STATMOD$", "$STATMODVER$", "$SER$", "$BATT$",
                "$SLED,1,2,3,4,0,0$", "$SLED,1,2,3,4,500,0$", "$SLED,1,2,3,4,500,2$", "$SLED,0,0,0,0,0,0$", "$CLED$",
                "$ATSN,Lab$", "$RST$", "$QM,1$$QM?$", "$QM?$", "$SLDSB,0$", "$SLDSB,1$", "$CRYPTORD,0$",
                "$CRYPTOWB,0,3,0123456789abcdef$"), node.sent);
        assertEquals("Lab", node.getName());
    }

    @Test
    public void statusPacketsRaiseTheirEvents() {
        // 99 is not a packet prefix and is skipped until the 5 that starts version 1.2.
        node.feed(99, 5, 18, 1, 2); // a bad prefix byte, then the version
        // The little-endian bytes form the float 0x40200000 = 2.5.
        node.feed(5, 0, 0, 0, 0x20, 0x40); // battery 2.5
        // The model comes back as VK-123: the first character, then K-, then the rest.
        node.feed(5, 32, 'V', '1', '2', '3');
        node.feed(5, 17, 1);
        node.feed(5, 9, 2, 1, 2, 3, 4, 5, 6);
        // Three packets in one feed (ids 7, 8, 10); the parser splits them itself and raises
        // modules, submodules and versions.
        node.feed(5, 7, 0, 0, 5, 8, 0, 0, 5, 10, 0, 0);
        node.feed(5, 5, 0, 5, 6, 0);
        assertEquals(Arrays.asList("version", "battery", "model", "quiet", "serial PortB", "modules", "submodules",
                "versions", "pushed", "released"), idle());
        assertEquals("1.2", node.getFirmwareVersion());
        assertEquals(2.5f, node.getBatteryLevel(), 0f);
        assertEquals("VK-123", node.getModel());
        assertEquals(QuietModeSetting.ON, node.getQuietMode());
    }

    /** Type, subtype and version of ports A and B, then the serials of motion, A and B (6 bytes each). */
    static void modules(FedNode node, int typeA, int typeB, int subB, int serialA, int serialB) {
        // Two header bytes, six type, subtype and version bytes, then three 6-byte serials: 2 + 6
        // + 18 = 26.
        int[] p = new int[26];
        p[0] = 5;
        p[1] = 11;
        p[2] = typeA;
        p[3] = typeB;
        p[5] = subB;
        p[6] = 3;
        p[7] = 3;
        for (int i = 0; i < 6; i++) {
            // The motion serial is fixed at A0..A5, so every call reports the same motion module.
            // A and B repeat one byte six times, shown as twelve hex digits such as 111111111111.
            p[8 + i] = 0xA0 + i;
            p[14 + i] = serialA;
            p[20 + i] = serialB;
        }
        node.feed(p);
    }

    @Test
    public void modulesOnThePortsAreConnectedReplacedAndRemoved() {
        node.feed(5, 18, 1, 2);
        modules(node, 4, 6, 4, 0x11, 0x22); // clima on A, chroma 2.0 on B
        modules(node, 4, 6, 4, 0x11, 0x22); // unchanged
        // Only A's serial changes, so the old A is disconnected before the new one connects and B
        // is left alone.
        modules(node, 4, 6, 4, 0x33, 0x22); // another clima on A
        // Type 0 clears both ports; motion stays because its serial is unchanged.
        modules(node, 0, 0, 0, 0, 0);
        assertEquals(Arrays.asList("version", "+Motion MOTION A0A1A2A3A4A5", "+PortA CLIMA 111111111111",
                "+PortB CHROMA 222222222222", "init", "-PortA CLIMA 111111111111", "+PortA CLIMA 333333333333",
                "-PortA CLIMA 333333333333", "-PortB CHROMA 222222222222"), idle());
        // Every module report writes $BATT$; only the first, under firmware 1.2, also writes
        // $KORECONF$.
        assertEquals(Arrays.asList("$BATT$", "$KORECONF$", "$BATT$", "$BATT$", "$BATT$"), node.sent);
    }

    @Test
    public void cryptoHalvesFillTheBuffer() {
        List<String> halves = new ArrayList<>();
        // Block 16 is past blocks 0..15, and the expected log starts at half 0.0, so this packet
        // raises no event.
        node.feed(5, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0); // block 16 does not exist
        for (int block = 0; block < 16; block++) {
            for (int half = 0; half < 2; half++) {
                int[] p = {5, 16, block, half, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                for (int i = 0; i < 16; i++) {
                    // Each value is its position in the whole buffer, e.g. block 3, half 1, i 2
                    // gives 3 × 32 + 16 + 2 = 114; feed truncates it to a byte, matching the
                    // (byte) i check.
                    p[4 + i] = block * 32 + half * 16 + i;
                }
                node.feed(p);
                halves.add("half " + block + "." + half);
            }
        }
        halves.add("crypto");
        assertEquals(halves, idle());
        for (int i = 0; i < NodeDevice.CRYPTO_SIZE; i++) {
            assertEquals((byte) i, events.crypto.get(i));
        }
    }

    /**
     * Connection callbacks other than init completion stay empty, keeping them out of the logs.
     */
    static class Events implements NodeDevice.StatusListener, NodeDevice.SensorDetector, NodeDevice.ButtonListener,
            NodeDevice.CryptoDataListener, NodeDevice.ConnectionListener {
        final List<String> log = new ArrayList<>();
        ByteBuffer crypto;

        public void onBatteryLevelUpdate(NodeDevice c) { log.add("battery"); }
        public void onModulesUpdate(NodeDevice c) { log.add("modules"); }
        public void onSerialsReceived(NodeDevice c, ModuleLocation l) { log.add("serial " + l); }
        public void onModuleVersionsUpdated(NodeDevice c) { log.add("versions"); }
        public void onQuietModeUpdated(NodeDevice c) { log.add("quiet"); }
        public void onSubModulesUpdate(NodeDevice c) { log.add("submodules"); }
        public void onFirmwareVersionReceived(NodeDevice c) { log.add("version"); }
        public void onModelReceived(NodeDevice c) { log.add("model"); }
        public void onSensorConnected(NodeDevice c, BaseSensor s) { log.add("+" + name(s)); }
        public void onSensorDisconnected(NodeDevice c, BaseSensor s) { log.add("-" + name(s)); }
        public void onReleased(NodeDevice c) { log.add("released"); }
        public void onPushed(NodeDevice c) { log.add("pushed"); }
        public void nodeDeviceDidUpdateCryptoData(NodeDevice c, int block, int half) { log.add("half " + block + "." + half); }
        public void nodeDeviceDidTransmitCryptoData(NodeDevice c, ByteBuffer b) { log.add("crypto"); crypto = b; }
        public void onConnecting(NodeDevice c) { }
        public void onConnected(NodeDevice c) { }
        public void onDisconnect(NodeDevice c) { }
        public void onNodeDiscovered(NodeDevice r) { }
        public void nodeDeviceFailedToInit(NodeDevice c) { }
        public void onConnectionFailed(NodeDevice c, Exception e) { }
        public void onCommunicationInitCompleted(NodeDevice c) { log.add("init"); }

        private static String name(BaseSensor s) {
            return s.getConnectedPort() + " " + s.getModuleType() + " " + s.getSerialNumber();
        }
    }
}
