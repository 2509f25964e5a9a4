/*
 * A singleton that reads and writes boolean flags in the app's private SharedPreferences file
 * named by AppConstants.preferenceName. It uses the application context, so no activity is needed.
 */
package com.lorroto.fidyguidev2.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorroto.fidyguidev2.MyApplication;
import com.lorroto.fidyguidev2.helpers.AppConstants;

public class PreferenceManager {

    private static PreferenceManager _instance;

    private PreferenceManager() {

    }

    public static PreferenceManager getInstance() {
        if (_instance == null) {
            _instance = new PreferenceManager();
        }
        return _instance;
    }

    private static SharedPreferences GetSharedPreferences() {
        return MyApplication.getInstance().getApplicationContext().getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
    }

    public void setBooleanForKey(boolean value, String key) {
        // commit writes synchronously before returning.
        GetSharedPreferences().edit().putBoolean(key, value).commit();
    }

    public boolean getBooleanForKey(String key) {
        // Keys that are absent read as false.
        return getBooleanForKey(key, false);
    }

    public boolean getBooleanForKey(String key, boolean defaultValue) {
        return GetSharedPreferences().getBoolean(key, defaultValue);
    }
}
