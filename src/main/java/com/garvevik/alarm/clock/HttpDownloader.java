/*
 * Streams an HTTP response into a file in chunks and refuses a non-200 answer or a listed content
 * type. A listener learns the length, chooses the buffer size and can stop the copy early. The
 * connection is disconnected on every path, and a failed or stopped transfer deletes the output
 * file.
 */
package com.garvevik.alarm.clock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches an address over HTTP into a file.
 */
final class HttpDownloader {

    interface ProgressListener {
        void setTotalBytes(long total);

        /**
         * Told the bytes read so far; answering true stops the download.
         */
        boolean onProgress(long bytesRead);

        int getBufferSize();
    }

    private HttpDownloader() {
    }

    /**
     * Throws IOException for an answer other than 200 or of an unacceptable content type. A
     * stopped download leaves no file behind.
     */
    static void download(String url, File outputFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Asking for the code sends the request, and any answer other than 200 throws before
            // the output file is opened.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is ignored, so "Audio/MPEG; charset=x" matches
                // an entry of "audio/mpeg".
                String mimeType = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                    }
                }
            }
            // Passed on as reported, which is -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(outputFile)) {
                // The size must be positive, because a zero-length buffer makes read return 0 and
                // ends the copy at once with an empty file.
                byte[] buffer = new byte[listener.getBufferSize()];
                long total = 0;
                int n;
                // A stop is seen only after the chunk just read has been written, and read gives
                // -1 at the end of the stream.
                while (!stopped && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    total += n;
                    stopped = listener.onProgress(total);
                }
            } catch (IOException e) {
                outputFile.delete();
                throw e;
            }
            if (stopped) {
                outputFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
