package com.welnemex.framework.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.reading.ColorConverter;
import com.welnemex.framework.node.reading.ColorSense;
import com.welnemex.framework.node.reading.VTRGBCReading;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Chroma devices made from calibration bytes: the node's 512 crypto bytes with a chroma on port A,
 * or web calibrations through the public constructor. Calibrations are made from each model's own
 * reference table, so a patch's sense values must read as that patch's colour.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromaDeviceTest {
    private static final int W = 40000;
    private final FedNode node = new FedNode();
    private final List<Object> told = new ArrayList<>();
    private final ChromaDevice.ChromaListener listener = new ChromaDevice.ChromaListener() {
        public void onWhitePointCalComplete(ChromaDevice chroma, boolean success) { told.add(success); }
        public void onChromaTemperatureReading(ChromaDevice chroma, Float celsius) { told.add(celsius); }
        public void onChromaReadingReceived(ChromaDevice chroma, VTRGBCReading reading) { told.add(reading); }
    };

    @Before
    public void listen() {
        DefaultNotifier.instance().addChromaListener(listener);
    }

    @After
    public void stopListening() {
        DefaultNotifier.instance().removeChromaListener(listener);
    }

    /** The reading class's D50 reference table, X, Y, Z a patch. */
    private static double[][] table(String reading) throws Exception {
        for (Field f : Class.forName("com.welnemex.framework.node.reading.ChromaReading$" + reading).getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == double[][].class) {
                f.setAccessible(true);
                return (double[][]) f.get(null);
            }
        }
        throw new AssertionError(reading);
    }

    /**
     * Sense values of the patches: the table adapted to the model's light by its reading class,
     * through the curve 600 v^0.9 that the models fit. Model 2.0 fits only a matrix: 600 v.
     */
    private static int[][] senses(float model, double[][] table) throws Exception {
        if (model != 2.0f) {
            VTRGBCReading any = new ColorSense(0, 1, 1, 1, "").toRGBC(new ChromaDevice("0", model, 0, new byte[512]));
            Method adapt = VTRGBCReading.class.getDeclaredMethod("updateTriStimulas2ChromaLight", double[][].class);
            adapt.setAccessible(true);
            table = (double[][]) adapt.invoke(any, (Object) table);
        }
        int[][] senses = new int[table.length][3];
        for (int i = 0; i < table.length; i++) {
            for (int c = 0; c < 3; c++) senses[i][c] = (int) Math.round(600 * Math.pow(table[i][c], model == 2.0f ? 1 : 0.9));
        }
        return senses;
    }

    /** size bytes of items W, W, W, with the patches' senses from item first on. */
    private static byte[] calibration(int size, int first, int[][] senses) {
        ByteBuffer cal = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (cal.remaining() >= 2) cal.putChar((char) W);
        for (int i = 0; i < senses.length; i++) {
            for (int c = 0; c < 3; c++) cal.putChar((first + i) * 6 + 2 * c, (char) senses[i][c]);
        }
        return cal.array();
    }

    /** The node reports a chroma of the subtype on port A, then reads cal as its crypto data. */
    private ChromaDevice attach(int subtype, byte[] cal) {
        int[] modules = new int[26];
        modules[0] = 5;
        modules[1] = 11;
        modules[2] = 6;
        modules[4] = subtype;
        node.feed(modules);
        for (int p = 0; p < 32; p++) {
            int[] packet = new int[20];
            packet[0] = 5;
            packet[1] = 16;
            packet[2] = p / 2;
            packet[3] = p % 2;
            for (int i = 0; i < 16; i++) packet[4 + i] = cal[p * 16 + i];
            node.feed(packet);
        }
        return (ChromaDevice) node.getSensorOnPortA();
    }

    /** Feeds a chroma packet and returns the one event it brings. */
    private Object feed(int command, int... values) {
        told.clear();
        int[] packet = new int[2 + values.length * 2];
        packet[0] = 6;
        packet[1] = command;
        for (int i = 0; i < values.length; i++) {
            packet[2 + 2 * i] = values[i];
            packet[3 + 2 * i] = values[i] >> 8;
        }
        node.feed(packet);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, told.size());
        return told.get(0);
    }

    private Object read(int red, int green, int blue) {
        return feed(0, 0, red, green, blue);
    }

    private static void near(double[] d50XYZ, Object reading) {
        double[] lab = ColorConverter.xyz2Lab(d50XYZ[0], d50XYZ[1], d50XYZ[2], false);
        double[] got = ((VTRGBCReading) reading).getD50LAB();
        assertEquals(0, Math.hypot(Math.hypot(lab[0] - got[0], lab[1] - got[1]), lab[2] - got[2]), 0.1);
    }

    private void readsPatches(int subtype, float model, String reading, int firstItem) throws Exception {
        double[][] table = table(reading);
        int[][] senses = senses(model, table);
        attach(subtype, calibration(512, firstItem, senses));
        for (int i = 0; i < senses.length; i++) near(table[i], read(senses[i][0], senses[i][1], senses[i][2]));
    }

    @Test
    public void eachModelReadsItsReferencePatches() throws Exception {
        // 1.0 reads its 52 patches from item 6, 1.1 to 1.3 their 51 from item 0, 2.1 its first 24
        readsPatches(0, 1.0f, "Chroma10Reading", 6);
        readsPatches(1, 1.1f, "Chroma11Reading", 0);
        readsPatches(5, 2.1f, "Chroma21Reading", 0);
        // 2.0's 96 patches with white and black point take 588 bytes, more than the crypto data:
        // such a calibration comes from the web, through the public constructor
        double[][] table = table("Chroma20Reading");
        int[][] s = senses(2.0f, table);
        ChromaDevice chroma = new ChromaDevice("CR20", 2.0f, 0, calibration(588, 0, s));
        near(table[95], new ColorSense(0, s[95][0], s[95][1], s[95][2], "patch 95").toRGBC(chroma));
    }

    private boolean whitePoint(ChromaDevice chroma, int red, int green, int blue) {
        chroma.requestWhitePointCal();
        assertEquals("$VERA,255,3,0,120$", node.sent.get(node.sent.size() - 1));
        return (Boolean) read(red, green, blue);
    }

    @Test
    public void whitePointCalibration() throws Exception {
        double[][] table = table("Chroma11Reading");
        int[][] senses = senses(1.1f, table);
        int[] p = senses[5];
        byte[] cal = calibration(512, 0, senses);
        cal[84 * 6 + 1] = 0; // the last item is not the white point
        ChromaDevice chroma = attach(1, cal);
        // a 1.1 made from the same calibration, as from the web, has the same white point
        assertArrayEquals(chroma.getWhitePoint().toArray(), new ChromaDevice("CR11", 1.1f, 0, cal).getWhitePoint().toArray(), 0);
        // white (item 83) measured at 0.8 of the calibration's: readings are scaled by 1.25
        assertEquals(true, whitePoint(chroma, 32000, 32000, 32000));
        near(table[5], read(Math.round(p[0] * 0.8f), Math.round(p[1] * 0.8f), Math.round(p[2] * 0.8f)));
        // a zero channel fails, and so does a ratio above 2; both leave readings unscaled
        assertEquals(false, whitePoint(chroma, 32000, 0, 32000));
        near(table[5], read(p[0], p[1], p[2]));
        assertEquals(true, whitePoint(chroma, 32000, 32000, 32000));
        assertEquals(false, whitePoint(chroma, 32000, 32000, 19000));
        near(table[5], read(p[0], p[1], p[2]));
    }

    @Test
    public void temperatureAndEightSensePacket() {
        ChromaDevice chroma = attach(5, new byte[512]);
        chroma.requestChromaTemp(true);
        assertEquals("$VERAT,1$", node.sent.get(node.sent.size() - 1));
        int bits = Float.floatToIntBits(23.5f);
        // an 8-sense packet (not supported) is skipped whole, though its payload holds a temperature
        node.feed(6, 3, 0, 6, 2, bits, bits >> 8, bits >> 16, bits >> 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(23.5f, feed(2, bits, bits >> 16));
    }
}
