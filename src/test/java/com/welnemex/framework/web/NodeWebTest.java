/*
 * Exercises NodeWeb's HTTP calls and Reachability's host checks against a local HTTPS server that
 * each test starts and stops, so every test sees the same fixed data. Nodes are anonymous
 * NodeDevices fed a model packet and a version packet. Successful lookups are checked against that
 * data. The server-down, wrong-content and error tests check that each call returns its empty
 * result (false, an empty list or null) without throwing. The Runner keeps Robolectric from
 * loading its own copy of the Apache HTTP classes.
 */
package com.welnemex.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.reading.ColorSense;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.util.Reachability;
import com.welnemex.framework.web.chroma.CalibrationItem;
import com.welnemex.framework.web.chroma.ChromaBatch;
import com.welnemex.framework.web.chroma.ChromaDeviceDetails;
import com.welnemex.framework.web.chroma.LookupTableItem;
import com.welnemex.framework.web.therma.EmissivityEntity;
import com.welnemex.stubs.web.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * NodeWeb and Reachability against the stand-in server (stubs/com/welnemex/stubs/web), which each
 * test starts; the JVM reaches it through stubs/hosts and the build's trust store.
 */
@RunWith(NodeWebTest.Runner.class)
public class NodeWebTest {
    /**
     * Robolectric, but org.apache.http (Reachability's DefaultHttpClient) comes from httpclient 4.5,
     * which the pom lists ahead of android-all, not from the few older classes of that package
     * inside android-all.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Classes Robolectric does not acquire load from the test classpath, so
            // org.apache.http comes from httpclient 4.5 rather than the sandbox.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.")
                    // a class too: sandboxes are shared by configurations equal without packages
                    .doNotAcquireClass("org.apache.http.impl.client.DefaultHttpClient").build();
        }
    }

    private static final String SERIAL = "CR2100042";
    private final Context context = RuntimeEnvironment.getApplication();
    private final NodeWeb web = new NodeWeb();
    /**
     * Set to null when serverDown stops it early, so stopServer skips a second stop.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** A node that has reported model "NK-" + model and firmware major.minor through its packets. */
    private static NodeDevice node(String model, int major, int minor) {
        // The link accepts every write and does nothing; only the node's parsed state matters
        // here.
        NodeDevice node = new NodeDevice(command -> true, "00:00:00:00:00:01") {
            public void connect() { }
            public void disconnect() { }
            public boolean sendBytes(byte[] input, int offset, int length) { return true; }
        };
        // Model packet (id 32): 'N' then three characters, reported back as NK- followed by them.
        node.processBytes(new byte[] {5, 32, 'N', (byte) model.charAt(0), (byte) model.charAt(1), (byte) model.charAt(2)});
        node.processBytes(new byte[] {5, 18, (byte) major, (byte) minor});
        return node;
    }

    @Test
    public void needsFirmwareUpdate() {
        // 02A needs an update at 1.7 but not 1.8, 02B needs one at 1.8 but not 2.3, and 01A at 0.1
        // needs none, so the threshold depends on the model.
        assertTrue(NodeWeb.needsFirmwareUpdate(node("02A", 1, 7)));
        assertFalse(NodeWeb.needsFirmwareUpdate(node("02A", 1, 8)));
        assertTrue(NodeWeb.needsFirmwareUpdate(node("02B", 1, 8)));
        assertFalse(NodeWeb.needsFirmwareUpdate(node("02B", 2, 3)));
        assertFalse(NodeWeb.needsFirmwareUpdate(node("01A", 0, 1)));
    }

    @Test
    public void downloadEmissivityTable() {
        List<EmissivityEntity> table = web.downloadEmissivityTable();
        assertEquals("[Aluminium, Aluminium, Brick, Steel, Water]", table.toString());
        assertEquals(0.05, table.get(0).getValue().doubleValue(), 1e-9);
    }

    @Test
    public void haveLatestEmmissivityTable() {
        // The two dates differ by one second and give opposite answers, so the table's cut-off on
        // the server lies within that second.
        assertTrue(web.haveLatestEmmissivityTable(new Date(1500000001000L)));
        assertFalse(web.haveLatestEmmissivityTable(new Date(1500000000000L)));
    }

    @Test
    public void fetchChromaDeviceDetails() {
        ChromaDeviceDetails details = NodeWeb.fetchChromaDeviceDetails(SERIAL);
        assertEquals(24, details.getCalibrationSet().size());
        assertEquals(1152L, (long) details.getCalibrationSet().get(0).getRedSense());
        assertEquals(7, (int) details.getChroma_batch().getNumber());
        assertEquals("lut_batch_7.csv", details.getChroma_batch().getLocalFileName());
    }

    @Test
    public void lookupTableCorrectsReadingsOfItsBatch() throws Exception {
        ChromaDeviceDetails details = NodeWeb.fetchChromaDeviceDetails(SERIAL);
        ChromaBatch batch = details.getChroma_batch();
        // The table is downloaded first, then decrypted from the file under the same local name;
        // both must succeed before batch 7 has a table.
        assertTrue(web.fetchLookupTable(context, batch.getNumber(), batch.getLookup_table_url(), batch.getLocalFileName()));
        assertTrue(web.processEncryptedLUTfile(context, batch.getLocalFileName(), batch.getNumber()));

        // The parsed table lands in VTRGBCReading's private static LUTMap, keyed by batch number,
        // so reflection reads it.
        Field field = VTRGBCReading.class.getDeclaredField("LUTMap");
        field.setAccessible(true);
        List<LookupTableItem> lut = ((Map<Integer, List<LookupTableItem>>) field.get(null)).get(7);
        assertEquals(4, lut.size());
        assertEquals(-1.5f, lut.get(2).getDeltaL(), 0f);
        assertEquals(40f, lut.get(3).getA(), 0f);

        // Six bytes per item: red, green and blue sense as little-endian unsigned 16-bit values.
        ByteBuffer cal = ByteBuffer.allocate(details.getCalibrationSet().size() * 6).order(ByteOrder.LITTLE_ENDIAN);
        for (CalibrationItem item : details.getCalibrationSet()) {
            // (char) (long) unboxes each Long and keeps its low 16 bits, e.g. 1152 = 0x0480
            // becomes bytes 0x80, 0x04.
            cal.putChar((char) (long) item.getRedSense()).putChar((char) (long) item.getGreenSense()).putChar((char) (long) item.getBlueSense());
        }
        float model = Float.parseFloat(details.getChroma_model_number());
        ColorSense sense = new ColorSense(9000, 5657, 5894, 4893, "patch 19");
        // Batch 0 has no entry in LUTMap and gives the uncorrected D65 LAB; batch 7 applies the
        // table just loaded.
        double[] plain = sense.toRGBC(new ChromaDevice(SERIAL, model, 0, cal.array())).getD65LAB();
        double[] corrected = sense.toRGBC(new ChromaDevice(SERIAL, model, 7, cal.array())).getD65LAB();
        // Patch 19's sense reads near L 80, a 0, b 0, so the third row's deltas apply.
        assertEquals(80, plain[0], 5);
        // Corrected values differ from the plain ones by exactly the third row's deltas: L -1.5, a
        // +0.3, b +0.8.
        assertEquals(plain[0] - 1.5, corrected[0], 1e-6);
        assertEquals(plain[1] + 0.3, corrected[1], 1e-6);
        assertEquals(plain[2] + 0.8, corrected[2], 1e-6);
    }

    /** Runs both checks and returns what the listener was told, by host. */
    private Map<String, Boolean> reachability() throws Exception {
        Map<String, Boolean> told = new HashMap<>();
        Reachability.ReachabilityListener listener = (reachable, host) -> told.put(host, reachable);
        Reachability cap = Reachability.startCAPServerReachableCheckWithListener(listener, context);
        Reachability cloud = Reachability.startChromaCloudReachableCheckWithListener(listener, context);
        // Waits up to 10 seconds for each background check; idling the looper afterwards delivers
        // any listener calls posted there.
        cap.get(10, TimeUnit.SECONDS);
        cloud.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return told;
    }

    @Test
    public void reachableWhileServerAnswers() throws Exception {
        Map<String, Boolean> told = reachability();
        assertEquals(Boolean.TRUE, told.get("https://capserver.example"));
        assertEquals(Boolean.TRUE, told.get("https://www.heroku.com"));
    }

    @Test
    public void serverDown() throws Exception {
        // With the server stopped every request fails to connect; clearing the field stops
        // stopServer from stopping it twice.
        server.stop();
        server = null;
        // The same 02A 1.7 node that needs an update while the server runs gets false once it is
        // unreachable.
        assertFalse(NodeWeb.needsFirmwareUpdate(node("02A", 1, 7)));
        assertTrue(web.downloadEmissivityTable().isEmpty());
        assertFalse(web.haveLatestEmmissivityTable(new Date()));
        assertNull(NodeWeb.fetchChromaDeviceDetails(SERIAL));
        assertFalse(web.fetchLookupTable(context, 7, "https://chromaapi.example/lookup_tables/lut_batch_7.csv", "lut_batch_7.csv"));
        Map<String, Boolean> told = reachability();
        assertEquals(Boolean.FALSE, told.get("https://capserver.example"));
        assertEquals(Boolean.FALSE, told.get("https://www.heroku.com"));
    }

    /** A handler answering 200 with the body. */
    private static HttpHandler answering(String body) {
        return exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length comes from the UTF-8 bytes, not the char count, so multibyte text is
            // sized right.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    @Test
    public void serverAnswersWhatIsNotItsData() {
        // Reflection reaches the private HttpServer so this test can add its own handlers.
        HttpServer https = ReflectionHelpers.getField(server, "server");
        // HttpServer picks the context with the longest matching path prefix, so these paths
        // override the normal answers.
        https.createContext("/api/node_models/N02A", answering("<html><body>Bad Gateway</body></html>"));
        https.createContext("/api/node_models/N02B", answering("{\"model\": \"N02B\"}"));
        https.createContext("/api/therma_materials/", answering("<html><body>Bad Gateway</body></html>"));
        assertFalse(NodeWeb.needsFirmwareUpdate(node("02A", 1, 7)));
        assertFalse(NodeWeb.needsFirmwareUpdate(node("02B", 1, 8)));
        assertTrue(web.downloadEmissivityTable().isEmpty());
        assertFalse(web.haveLatestEmmissivityTable(new Date()));
    }

    @Test
    public void serverAnswersError() {
        // An unknown serial and a batch with no table both get error answers, returning null and
        // false.
        assertNull(NodeWeb.fetchChromaDeviceDetails("CR0000000"));
        assertFalse(web.fetchLookupTable(context, 9, "https://chromaapi.example/lookup_tables/lut_batch_9.csv", "lut_batch_9.csv"));
    }
}
