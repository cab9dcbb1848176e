/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which can't be had here: only the
 * members that this project calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** The type of a received message: its message_type extra, "gcm" for a plain message. */
    public String getMessageType(Intent intent) {
        // Play services gives null when the action isn't RECEIVE; this ignores the action.
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? "gcm" : messageType;
    }
}
