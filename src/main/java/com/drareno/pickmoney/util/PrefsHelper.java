/*
 * Reads a string from the app's default shared preferences, giving defValue where the key is
 * absent.
 */
package com.drareno.pickmoney.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefsHelper {
    public static String getString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }
}
