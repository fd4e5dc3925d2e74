/*
 * Fetches the status page on the same server as a stream's address and passes the parsed result to
 * the listener, or the empty instance after any I/O failure.
 */
package com.garvevik.alarm.clock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a live stream's Shoutcast server.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // The server answers a stream unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = Streams.readText(in);
            } finally {
                connection.disconnect();
            }
            return ShoutcastInfo.parse(page);
        } catch (IOException e) {
            // A bad address, a refused connection or a read error all give empty() rather than an
            // exception.
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onShoutcastInfo(info);
    }
}
