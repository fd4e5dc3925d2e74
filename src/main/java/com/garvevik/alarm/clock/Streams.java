/*
 * Copies one stream into another in 8 KB chunks, and reads a whole stream as UTF-8 text by way of
 * that copy.
 */
package com.garvevik.alarm.clock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies and reads whole streams.
 */
final class Streams {

    private Streams() {
    }

    /**
     * Neither stream is closed here, so closing them is up to the caller; the copy ends when read
     * returns -1.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The rest of the stream as UTF-8 text.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        copy(in, data);
        return data.toString("UTF-8");
    }
}
