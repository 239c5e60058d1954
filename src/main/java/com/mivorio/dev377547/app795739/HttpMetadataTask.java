/*
 * Handles one request per task. doInBackground keeps the URL and an error code in fields, and
 * onPostExecute reads them back on the main thread to choose the callbacks.
 */
package com.mivorio.dev377547.app795739;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html status page of a live stream's server on a worker thread. On the main thread
 * a failure is first reported to onError with the stream URL and a code (-1: the page is no status
 * line, -2: the server could not be reached, -3: the server answered with an HTTP error), then
 * onInfoReceived gets the status, or null after a failure.
 */
final class HttpMetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface Callback {

        void onInfoReceived(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final Callback callback;
    private String url;
    private int errorCode;

    HttpMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first URL is used, and it is kept for the error report in onPostExecute.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the stream's server.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers send the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, such as 204 or 404, is reported as -3.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads to the end of the stream and keeps the whole page in memory before parsing.
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                errorCode = -1;
            }
            return info;
        } catch (IOException e) {
            // Covers a failure to connect, to get the status or to read the body; all of these
            // give -2.
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // errorCode is still 0 after a success, and onError runs only when no info was produced.
        if (info == null) {
            callback.onError(url, errorCode);
        }
        // Runs after onError too, so receivers must accept null.
        callback.onInfoReceived(info);
    }
}
