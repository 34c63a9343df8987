package com.pelvatix.ads.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /**
     * Reads the stream to its end and closes it.
     *
     * @return The text read, decoded with the charset.
     */
    public static String read(InputStream inputStream, String charset) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copy(inputStream, outputStream);
        return outputStream.toString(charset);
    }

    /**
     * Copies the stream to its end into the output stream, and closes the input stream.
     */
    static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        try (InputStream in = inputStream) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        }
    }
}
