package com.transsion.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.core.CoreUtil;

/**
 * Stand-in for the maker's core library: strings kept in a named SharedPreferences file.
 */
public class SharedPreferencesUtil {
    private final SharedPreferences prefs;

    private SharedPreferencesUtil(String name) {
        prefs = CoreUtil.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstance(String name) {
        return new SharedPreferencesUtil(name);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
