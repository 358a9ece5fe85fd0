/*
 * Static helper that obtains a GCM registration id and hands it to one caller-supplied callback.
 * initiateRegistrationProcess stores the callback and checks Google Play Services. A registration
 * id already saved through SharedPreferencesHelper is reported at once; otherwise
 * GcmRegistrationAsyncTask registers with the sender id from string resources, and its result is
 * reported and then saved. The pending callback and IsInitialized are static state shared by all
 * callers.
 */
package com.evdeto.general.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evdeto.general.AcApplication;
import com.evdeto.general.Logger;
import com.evdeto.general.preferences.SharedPreferencesHelper;
import com.evdeto.general.utils.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMManagerHelper {
    public final static String TAG = GCMManagerHelper.class.getSimpleName();
    private static GoogleCloudMessaging googleCloudMessaging;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Becomes true only when a non-empty registration id has been reported.
     */
    public static boolean IsInitialized = false;

    /**
     * Only one callback is held, so a second call to initiateRegistrationProcess before the first
     * finishes replaces the first callback.
     */
    public static IGCMRegistrationCallback registrationCallback;
    public interface IGCMRegistrationCallback {
        void onRegistered(String registrationId);
    }


    public static void initiateRegistrationProcess( Activity activity, IGCMRegistrationCallback callback )
    {
        registrationCallback = callback;
        checkGCM(activity);
    }

    /**
     * Clearing the callback makes each registration reach the caller at most once; null or empty
     * ids count as failure.
     */
    private static void notifyRegistrationIdAndNullCallback(String result) {
        IsInitialized = !TextUtils.isEmpty(result);
        if (registrationCallback != null) {
            registrationCallback.onRegistered(result);
        }
        registrationCallback = null;
    }

//for gcm registering
    private static void checkGCM(final Activity activity){
        // For a missing, outdated or disabled service a resolution dialog is shown with request
        // code 1; registration then still depends on checkPlayServices.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SERVICE_MISSING
                || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || resultCode == ConnectionResult.SERVICE_DISABLED) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                    activity, 1);
            dialog.show();
        }
        if (checkPlayServices()) {
            googleCloudMessaging = GoogleCloudMessaging.getInstance(activity);
            String regid = SharedPreferencesHelper.getSavedRegistrationId(activity);

            // An empty saved id means no registration is stored yet, so a new one is requested.
            if (regid.isEmpty()) {
                new GcmRegistrationAsyncTask(googleCloudMessaging, new IGCMRegistrationCallback() {
                    @Override
                    public void onRegistered(String registrationId) {
                        // Runs on the task's worker thread, and on failure receives null, which is
                        // reported before it is saved.
                        notifyRegistrationIdAndNullCallback(registrationId);

                        SharedPreferencesHelper.saveRegistrationId(activity, registrationId);
                    }
                }).execute();
            } else {
                notifyRegistrationIdAndNullCallback(regid);
            }
        } else {
            Logger.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Returns true only for SUCCESS; recoverable errors show a dialog on the current activity when
     * there is one and otherwise are logged.
     */
    private static boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AcApplication.GetApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Activity activity = AcApplication.GetCurrentActivity();
                if (activity != null)
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                else {
                    Logger.e(TAG, String.format("Play error: %d", resultCode));
                }
            } else {
                Logger.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * The callback is invoked from doInBackground, so it runs on a worker thread rather than the
     * main thread.
     */
    public final static class GcmRegistrationAsyncTask extends AsyncTask<Void, Void, Void> {
        private IGCMRegistrationCallback callback;
        private GoogleCloudMessaging gcm;

        public GcmRegistrationAsyncTask(GoogleCloudMessaging gcm, IGCMRegistrationCallback callback) {
            this.gcm = gcm;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Resources resources = AcApplication.GetApplicationContext().getResources();
                // The sender id comes from the string resource named gcm_sender_identifier, looked
                // up by name through Util.
                String senderIdentifier = resources.getString(Util.getResourcesId("gcm_sender_identifier", "string"));
                String regid = this.gcm.register(senderIdentifier);
                this.callback.onRegistered(regid);
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.d("GcmRegistrationTask", "Error : " + ex.getMessage());
                // Any exception, including a missing resource or a failed registration, is
                // reported as a null id.
                this.callback.onRegistered(null);
            }
            return null;
        }
    }

}
