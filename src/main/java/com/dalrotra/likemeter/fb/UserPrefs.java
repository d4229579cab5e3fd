/*
 * Saves and reads one user key string in an app-private SharedPreferences file, using a fixed file
 * name and key.
 */
package com.dalrotra.likemeter.fb;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs {
    public static String getUserKey(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences("com.sample.facebooklikeanalyzer.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        return sharedPref.getString("_user_pref_key", "");
    }

    public static void saveUserKey(Context context, String userKey) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("com.sample.facebooklikeanalyzer.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("_user_pref_key", userKey);
        // commit writes synchronously, so a getUserKey call made right after this one sees the new
        // value.
        editor.commit();
    }
}
