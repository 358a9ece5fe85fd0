// Stand-in for the Google Play services client library (no Play services app on these machines).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm", MESSAGE_TYPE_DELETED = "deleted_messages",
            MESSAGE_TYPE_SEND_ERROR = "send_error";
    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Derives a fixed UUID locally, whereas the real method registers with the GCM servers.
     */
    public String register(String senderId) {
        return UUID.nameUUIDFromBytes((packageName + ":" + senderId).getBytes()).toString();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
