package com.welnemex.stubs.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the web hosts NodeWeb and Reachability call (sensorapi.example, chromaapi.example,
 * capserver.example, www.heroku.com): one HTTPS server on 127.0.0.1:443 answering from the data
 * files beside this class. The JVM reaches it through stubs/hosts and trusts it through the key
 * store the build makes with keytool (see the README). Paths it does not list answer 404,
 * which still counts as an answer for Reachability.
 */
public class StandInServer {

    /** Key store made by the build's keytool run, holding the certificate for all the hosts. */
    static final String KEY_STORE = System.getProperty("javax.net.ssl.trustStore", "target/standin.p12");
    static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    /** The data files, relative to the project directory. */
    static final Path DATA = Paths.get("stubs/com/welnemex/stubs/web");

    private final HttpsServer server;

    private StandInServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts serving on 127.0.0.1:443. */
    public static StandInServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.start();
        return new StandInServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        String body = null;
        if (path.startsWith("/api/node_models/")) {
            body = member(json("firmware_releases.json"), last);
        } else if (path.equals("/api/therma_materials/")) {
            body = member(json("therma_materials.json"), "materials");
        } else if (path.equals("/api/therma_materials/last_updated_at")) {
            body = member(json("therma_materials.json"), "last_updated_at");
        } else if (path.startsWith("/api/chroma_devices/")) {
            body = member(json("chroma_devices.json"), last);
            if (body == null) {
                // The unknown serial is answered with 200 and an errors body, the case NodeWeb checks for.
                body = "{\"errors\": [\"no chroma device with serial " + last + "\"]}";
            }
        } else if (path.startsWith("/lookup_tables/") && last.endsWith(".csv") && Files.isRegularFile(DATA.resolve(last))) {
            body = encode(text(last));
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A data file without its header: the '#' lines at the top that say what the file is. */
    private static String text(String file) throws IOException {
        String text = Files.readString(DATA.resolve(file));
        while (text.startsWith("#")) {
            text = text.substring(text.indexOf('\n') + 1);
        }
        return text;
    }

    private static JsonObject json(String file) throws IOException {
        return JsonParser.parseString(text(file)).getAsJsonObject();
    }

    private static String member(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null ? null : element.toString();
    }

    /**
     * The lookup-table file format NodeWeb.processEncryptedLUTfile reads: each character from
     * space to 'z' moved up 70 places (10 * 7), wrapping from 'z' to space; commas and line breaks
     * stay. NodeWeb moves them back down.
     */
    static String encode(String plain) {
        StringBuilder encoded = new StringBuilder();
        for (char c : plain.toCharArray()) {
            encoded.append(c < ' ' || c > 'z' || c == ',' ? c : (char) (' ' + (c - ' ' + 70) % 91));
        }
        return encoded.toString();
    }

    /** Starts the stand-in by hand; it serves until the process ends. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on https://127.0.0.1:443 (" + DATA + ")");
    }
}
