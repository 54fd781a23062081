/*
 * Reads string entries from the app manifest's meta-data and stores a bind flag as a string in the
 * default shared preferences.
 */
package com.fennotix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class AppMetaData {
    public static String value = "";

    public static String getMetaData(Context context, String key){
        String result = null;

        // Returns null when the context or key is null, the package is not found, there is no
        // meta-data bundle, or the key has no string entry.
        if (context != null && key != null) {
            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                Bundle bundle = null;
                if (appInfo != null) {
                    bundle = appInfo.metaData;
                }
                if (bundle != null) {
                    result = bundle.getString(key);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return result;
    }

    public static void setBindFlag(Context context, boolean flag){
        // The flag is stored as the string "ok" or "not" under "bind_flag", not as a boolean, so
        // readers must compare strings.
        String state = "not";
        if(flag){
            state = "ok";
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("bind_flag",state);
        // commit writes synchronously and blocks until the value is stored.
        edit.commit();

    }
}
