package com.evdeto.general.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves and handles shared preferences for the app.<br>
 * It keeps the acid and the features list given from the server in the app settings,
 * and the GCM registration id together with the app version in a separate preferences file.
 */
public class SharedPreferencesHelper {
    private static final String APP_SETTINGS_NAME = "_app_settings";
    private static final String GCM_PREFERENCES_NAME = "_gcm_preferences_name";
    //Key names:
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ACID = "acid";
    private static final String PROPERTY_FEATURES = "features";

    /**
     * A helper function to make sure the GCM preferences file is always the same one.
     * @param context The context which calls the preferences.
     * @return The preferences storage used for Google Cloud Messaging information.
     */
    private static SharedPreferences getSharedPreferencesForGcm(Context context) {
        // The GCM values live in their own file, so they are kept apart from the acid and features
        // in the app settings file.
        return context.getSharedPreferences(GCM_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This is the general preferences helper in order to save preferences that can be used
     * across the app.
     * @param context The context which calls the preferences.
     * @return The preferences content for the app in its general purpose.
     */
    private static SharedPreferences getSharedPreferencesForApp(Context context) {
        return context.getSharedPreferences(APP_SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    public static String getSavedAcid(Context context) {
        // Returns an empty string, not null, when no acid has been saved.
        return getSharedPreferencesForApp(context).getString(PROPERTY_ACID, "");
    }
    public static void setSavedAcid(Context context, String acid) {
        SharedPreferences.Editor editor = getSharedPreferencesForApp(context).edit();
        editor.putString(PROPERTY_ACID, acid);
        // apply() writes to disk asynchronously, but the new value is visible to reads in this
        // process right away.
        editor.apply();
    }

    /**
     * A helper function to save the list of features provided by the server.
     * @param context The context which calls the preferences.
     * @param featuresList The features list provided by the server.
     */
    public static void saveFeaturesList(Context context, JSONObject featuresList){
        SharedPreferences.Editor editor = getSharedPreferencesForApp(context).edit();
        // Stored as the object's JSON text, which getSavedFeaturesList parses back into a new
        // JSONObject.
        editor.putString(PROPERTY_FEATURES, featuresList.toString());
        editor.apply();
    }

    /**
     * A helper function to get the features list that was saved locally.
     * @param context The context which calls the preferences.
     * @return The features list provided by the server, or null if it can't be parsed.
     */
    public static JSONObject getSavedFeaturesList(Context context) {
        // With nothing saved, the empty string does not parse as a JSON object, so callers get
        // null before the first save.
        String returnedFeaturesList = getSharedPreferencesForApp(context).getString(PROPERTY_FEATURES, "");
        JSONObject featuresResponse = null;
        try {
            featuresResponse = new JSONObject(returnedFeaturesList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return featuresResponse;
    }

    //Part for Google Cloud Messaging.
    /**
     * Gets the Registration ID saved for the specific app.
     *
     * @return The saved registration id, or an empty string if none is saved or the app version changed.
     */
    public static String getSavedRegistrationId(Context context) {
        final SharedPreferences prefs = getSharedPreferencesForGcm(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Reading the version code on every call means an app update makes the stored id read as
        // empty until saveRegistrationId runs again with the new version.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    public static void saveRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getSharedPreferencesForGcm(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The id and the version it was saved under go in one editor, so apply() writes them
        // together and they stay paired.
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
                // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
