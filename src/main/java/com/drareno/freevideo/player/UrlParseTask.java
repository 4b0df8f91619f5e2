/*
 * Follows the redirects of one address off the main thread and hands the final address back
 * through a Callback on the main thread. doInBackground opens the connection, reads the status and
 * returns the address it ended at or the caught exception, and onPostExecute tells the two apart
 * by type.
 */
package com.drareno.freevideo.player;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Resolves the address that the page handed over to the one its redirects end at. */
public class UrlParseTask extends AsyncTask<String, Void, Object> {
    public interface Callback {
        void onParsed(String url);

        void onError(Exception e);
    }

    private final Callback callback;

    public UrlParseTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                int status = connection.getResponseCode();
                // Any status of 400 or more is a failure, so a 404 reaches onError rather than
                // onParsed.
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " from " + urls[0]);
                }
                return connection.getURL().toString();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // The exception is returned, not thrown, so that onPostExecute can report it on the
            // main thread.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            callback.onError((Exception) result);
        } else {
            callback.onParsed((String) result);
        }
    }
}
