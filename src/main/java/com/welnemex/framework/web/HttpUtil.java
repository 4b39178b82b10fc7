package com.welnemex.framework.web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Blocking HTTP requests for the web API; call them off the main thread.
 */
public class HttpUtil {

    /**
     * Sends a GET to url. On HTTP 200 the body, read as UTF-8, is put into response and true is
     * returned; any other status gives false and leaves response as it was.
     */
    public static boolean sendGet(String url, AtomicReference<String> response) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            response.set(new String(body.toByteArray(), StandardCharsets.UTF_8));
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
