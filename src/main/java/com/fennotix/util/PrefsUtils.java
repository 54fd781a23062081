/*
 * Stores and reads single values in the private "share_date" preferences file. The typed accessor
 * is chosen from the simple class name of the value or the default. Only String, Integer, Boolean,
 * Float and Long are handled. A put and a get on the same key must use the same type, since
 * SharedPreferences throws ClassCastException when the stored type differs.
 */
package com.fennotix.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    public static void putPreference(Context context, String key, Object object) {
        // A null object throws NullPointerException here, before anything is written.
        String type = object.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences("share_date",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if ("String".equals(type)) {
            editor.putString(key, (String) object);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) object);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) object);
        }

        // commit writes synchronously and blocks until the file is saved.
        editor.commit();
    }

    public static Object getPreference(Context context, String key, Object defaultObject) {
        // The default's type decides which getter is used, so the default must match the stored
        // type, for example 0L for a Long key.
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences("share_date",
                Context.MODE_PRIVATE);

        if ("String".equals(type)) {
            return sharedPreferences.getString(key, (String) defaultObject);
        } else if ("Integer".equals(type)) {
            return sharedPreferences.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultObject);
        } else if ("Float".equals(type)) {
            return sharedPreferences.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return sharedPreferences.getLong(key, (Long) defaultObject);
        }

        // Reached for unsupported default types.
        return null;
    }
}
