package com.drareno.freevideo.data;

import android.content.Context;
import android.content.SharedPreferences;

/** Where playback stopped on each page: "index position" under the page's address. */
public class HistoryStore {
    private final SharedPreferences prefs;

    private HistoryStore(Context context) {
        prefs = context.getSharedPreferences("history", Context.MODE_PRIVATE);
    }

    public static HistoryStore getInstance(Context context) {
        return new HistoryStore(context);
    }

    /** @return {index in the url list, position in milliseconds}, or null where nothing is saved */
    public long[] getProgress(String pageUrl) {
        String saved = prefs.getString(pageUrl, null);
        if (saved == null) {
            return null;
        }
        String[] parts = saved.split(" ");
        return new long[] {Long.parseLong(parts[0]), Long.parseLong(parts[1])};
    }

    public void saveProgress(String pageUrl, int index, long position) {
        prefs.edit().putString(pageUrl, index + " " + position).apply();
    }

    public void clearProgress(String pageUrl) {
        prefs.edit().remove(pageUrl).apply();
    }
}
