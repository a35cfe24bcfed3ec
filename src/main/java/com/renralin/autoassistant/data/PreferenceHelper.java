/*
 * Thin wrapper over one private SharedPreferences file. Every getter and setter goes through
 * getString and setString with its own key, so the five values never share a key.
 */
package com.renralin.autoassistant.data;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * Saved account data of this install: e-mail and password for the automatic login, the garage
 * code with its database key, and the device token. A value never saved reads as "".
 */
public class PreferenceHelper {
    private static final String PREFERENCES = "user_preferences";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String CODE = "code";
    private static final String GARAGE = "garage";
    private static final String DEVICE = "device";

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app. Every call looks the file up again by name
        // rather than keeping it.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        // Because the default is "", callers cannot tell a cleared value from one that was never
        // saved.
        return getPreferences(context).getString(key, "");
    }

    private static void setString(Context context, String key, String value) {
        // apply() commits to memory at once and writes to disk in the background, so a read right
        // after a set already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getEmail(Context context) {
        return getString(context, EMAIL);
    }

    public static void setEmail(Context context, String email) {
        setString(context, EMAIL, email);
    }

    public static String getPassword(Context context) {
        return getString(context, PASSWORD);
    }

    public static void setPassword(Context context, String password) {
        setString(context, PASSWORD, password);
    }

    public static String getCode(Context context) {
        return getString(context, CODE);
    }

    public static void setCode(Context context, String code) {
        setString(context, CODE, code);
    }

    public static String getGarage(Context context) {
        return getString(context, GARAGE);
    }

    public static void setGarage(Context context, String garage) {
        setString(context, GARAGE, garage);
    }

    public static String getDevice(Context context) {
        return getString(context, DEVICE);
    }

    public static void setDevice(Context context, String device) {
        setString(context, DEVICE, device);
    }
}
