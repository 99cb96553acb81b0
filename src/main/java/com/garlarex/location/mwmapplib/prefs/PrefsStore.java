package com.garlarex.location.mwmapplib.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlarex.location.mwmapplib.util.AppConstants;

/**
 * SharedPreferences store behind AppPreferences: the global store, or one store per active user in
 * a file of its own.
 */
class PrefsStore {

    private final SharedPreferences prefs;

    PrefsStore(Context context) {
        this.prefs = context.getSharedPreferences(AppConstants.deviceSpecific, Context.MODE_PRIVATE);
    }

    PrefsStore(Context context, String activeUser) {
        this.prefs = context.getSharedPreferences(AppConstants.deviceSpecific + "_" + activeUser,
                Context.MODE_PRIVATE);
    }

    String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    void setString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    void setLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    void setInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    void setFloat(String key, float value) {
        prefs.edit().putFloat(key, value).commit();
    }
}
