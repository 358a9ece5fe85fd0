/*
 * IntentService that handles each push intent handed over by a WakefulBroadcastReceiver.
 * GoogleCloudMessaging classifies the intent, and send-error, deleted and normal messages all go
 * to sendNotification. That method posts a status bar notification only when the extras contain
 * android_subject, then converts the extras to JSON and passes it to the package's
 * NotificationManager for processing. The receiver's wake lock is released at the end of every
 * intent, including those with empty extras.
 */
package com.evdeto.general.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.evdeto.MainActivity;
import com.evdeto.general.Logger;
import com.evdeto.general.utils.Util;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {

    /**
     * Overwritten with the current second for each notification, so ids range from 0 to 59 and a
     * later notification posted in the same second of another minute replaces the earlier one.
     */
    public static int NOTIFICATION_ID = 1;

    private final static String TAG = "GCMIntentService";

    private android.app.NotificationManager mNotificationManager;

    private NotificationCompat.Builder builder;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    public GCMIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle

            /**
             * GCM Messaging
             * Filter messages based on message type. Since it is likely that GCM will be extended in the future with new message types, just ignore any
             * message types you're not interested in, or that you don't recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification(extras);

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(extras);

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                Logger.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                sendNotification(extras);

                Logger.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle msg) {
        if(msg != null && msg.containsKey("android_subject"))
        {
            Logger.d("sendNotification", "sendNotification "+msg.toString());
            // Example: at 12:00:07 the id is 7.
            int seconds = Calendar.getInstance().get(Calendar.SECOND); // seconds of current time serve as notification id

            // The platform NotificationManager is fully qualified because the package has its own
            // NotificationManager class, used below.
            mNotificationManager = (android.app.NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // put extra into intent for Home activity
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("push_clicked", true);
            // Every notification uses request code 0, and FLAG_ONE_SHOT lets the pending intent
            // fire only once.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(Util.getResourcesId("icon", "drawable"))
                    .setContentTitle(msg.getString("android_subject"))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.getString("body")))
                    .setContentText(msg.getString("body"));

            mBuilder.setContentIntent(contentIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
            NOTIFICATION_ID = seconds;
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

            try {
                // Runs after notify, so the notification is already shown when a JSONException
                // here is logged.
                NotificationManager.Instance().processNotification(this.convertBundleToJsonMessage(msg), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bundle values arrive as strings: flags as "1" or "0" and numbers as decimal text, while
     * missing flags and numbers become false and 0. With org.json, putting a null string removes
     * the key instead of storing null.
     */
    private JSONObject convertBundleToJsonMessage(Bundle bundle) throws JSONException {
        JSONObject resultJson = new JSONObject();
        resultJson.put("should_save", this.getBoolValue(bundle.getString("should_save")));
        resultJson.put("msg_id", bundle.getString("msg_id"));
        resultJson.put("is_rich", this.getBoolValue(bundle.getString("is_rich")));
        resultJson.put("body", bundle.getString("body"));
        resultJson.put("type", this.getIntValue(bundle.getString("type")));
        resultJson.put("badge", this.getIntValue(bundle.getString("badge")));
        resultJson.put("content", bundle.getString("content"));

        // Optional keys are copied only when the bundle has them.
        if( bundle.containsKey("sound") )
        {
            resultJson.put("sound", bundle.getString("sound"));
        }
        if( bundle.containsKey("thumbnails") )
        {
            resultJson.put("thumbnails", bundle.getString("thumbnails"));
        }

        return resultJson;
    }

    /**
     * Example: "3" gives 3 and null gives 0.
     */
    private int getIntValue(String string) {
        int result = 0;

        if( string != null )
        {
            result = Integer.valueOf(string);
        }
        return result;
    }

    private boolean getBoolValue(String string) {
        boolean result = false;

        if( string != null )
        {
            // Only "1" is true; "0" or "2" give false.
            result = Integer.valueOf(string) == 1;
        }
        return result;
    }
}
