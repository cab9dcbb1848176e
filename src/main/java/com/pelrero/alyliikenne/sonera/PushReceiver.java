/*
 * Receives push broadcasts and splits them by action: a received message becomes a system
 * notification, while every other action goes to PushService.notifyPushEvent, which relays it to
 * the web view. Messages whose GCM type is a send error or a deletion are only logged. Any other
 * payload has its message and id extras turned into a notification. That notification's tap extras
 * carry the id, which the main activity later reads to open the alert map.
 */
package com.pelrero.alyliikenne.sonera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.seltera.push.PushConstants;

public class PushReceiver extends BroadcastReceiver {

    public static final String TOAST_PUSH = "push";
    public static final String EXTRAS_KEY_TOAST_ITEM_ID = "id";
    /**
     * Both this payload key and the notification extras key are "id", so the id keeps its name
     * from payload to activity.
     */
    public static final String TOAST_KEY_ID = "id";
    public static final String TOAST_KEY_MESSAGE = "message";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        Log.d(PushService.LOG_TAG, "Received push intent: " + action);
        
        if (action.equals(PushConstants.PUSH_MESSAGE_RECEIVED)) {
            pushMessageReceived(context, intent);
        } else {
            PushService.notifyPushEvent(action);
        }
    }
    
    private void pushMessageReceived(Context context, Intent intent) {
        Log.d(PushService.LOG_TAG, "Push received");

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        Bundle extras = intent.getExtras();

        // An intent with no extras has no payload to show and is only logged.
        if (extras != null && !extras.isEmpty()) {
            for (String key: extras.keySet()) {
                Log.d(PushService.LOG_TAG, "Key: " + key);
            }
            
            String messageType = gcm.getMessageType(intent);
            Log.d(PushService.LOG_TAG, "Message type: " + messageType);
            
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(PushService.LOG_TAG, "Toast error");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(PushService.LOG_TAG, "Toast deleted");
            } else {
                Log.d(PushService.LOG_TAG, "Received: " + extras.toString());
                
                String message = extras.getString(TOAST_KEY_MESSAGE);
                String id = extras.getString(TOAST_KEY_ID);
                
                Bundle toastExtras = new Bundle();
                // A missing id is stored as null; the activity then opens the alert map without an
                // item suffix.
                toastExtras.putString(EXTRAS_KEY_TOAST_ITEM_ID, id);
                
                ToastNotification.showToast("Liikennetiedoite", message, TOAST_PUSH, toastExtras, context);
            }
        } else {
            Log.d(PushService.LOG_TAG, "No push data");
        }
    }
}
