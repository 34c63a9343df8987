package com.pelvatix.ads.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvatix.ads.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET requests. They block, so call them off the UI thread.
 */
public class HttpUtils {

    private static final Logger logger = Logger.getInstance(HttpUtils.class);

    private static final int DEFAULT_TIMEOUT_MILLIS = 15000;

    /**
     * The result of a request. code is the HTTP status, or -1 when no response came; the body is
     * set only for a 200.
     */
    public static class Response {
        public int code = -1;
        public String content;
        public Bitmap bitmap;
        public File file;
    }

    private interface BodyReader {
        void read(InputStream body, Response response) throws IOException;
    }

    public static Response getContentFromGetRequest(String url) {
        return get(url, DEFAULT_TIMEOUT_MILLIS, (body, response) -> response.content = IOUtils.read(body, "UTF-8"));
    }

    public static Response getBitmapFromGetRequest(String url) {
        return get(url, DEFAULT_TIMEOUT_MILLIS, (body, response) -> response.bitmap = BitmapFactory.decodeStream(body));
    }

    /**
     * Downloads the body into the file.
     *
     * @param timeoutMillis The connect and read timeout; zero or less waits for ever.
     */
    public static Response getFileFromGetRequest(String url, final File file, int timeoutMillis) {
        return get(url, timeoutMillis, (body, response) -> {
            try (OutputStream outputStream = new FileOutputStream(file)) {
                IOUtils.copy(body, outputStream);
            }
            response.file = file;
        });
    }

    private static Response get(String url, int timeoutMillis, BodyReader bodyReader) {
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(Math.max(timeoutMillis, 0));
            connection.setReadTimeout(Math.max(timeoutMillis, 0));
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                bodyReader.read(connection.getInputStream(), response);
            }
            response.code = code;
        } catch (Exception e) {
            logger.e(String.format("GET request to '%s' failed", url), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }
}
