/*
 * Runs on the AsyncTask background thread. It takes the server root from the stream URL, fetches
 * the status page there and parses it, and TrackInfoTask then hands the result to the listener on
 * the main thread.
 */
package com.talvibex.aghani.annasr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The status of a SHOUTcast live stream, read from the 7.html page at the stream's root; a failed
 * fetch gives StreamInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    /** SHOUTcast servers answer 7.html only to a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... streamUris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUris[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // A cancel stops the read early, and whatever part of the page arrived is still
                // parsed.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            }
            // A page that does not parse throws NumberFormatException, a RuntimeException, which
            // ends in the catch below.
            return StreamInfo.parseShoutcastStatus(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            // Timeouts, network errors, a URL with a bad form and parse failures all give the same
            // empty result.
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
