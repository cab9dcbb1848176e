/*
 * Handles GCM callbacks on the library's background service: a new registration is recorded with
 * the push server and subscribed to the saved events, an unregistration removes the server record,
 * and incoming messages are re-sent as broadcasts. Results of server work go out only as
 * PushUtilities.sendPushBroadcast intents with PushConstants actions. The sender id and the event
 * set both come from the PushManager singleton, so its properties must be loaded before GCM asks
 * for them.
 */
package com.seltera.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";

    @Override
    protected String[] getSenderIds(Context context) {
        // Returns the single id read from push.properties; a missing senderId property yields an
        // array holding one empty string.
        return PushManager.getInstance(context).getPushProperties().getSenderIds();
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.i(TAG, "Device registered: regId = " + regId);
        
        // A null subscriber, or one whose id is null or empty, counts as failure, and the GCM
        // registration is then undone so the device is not left registered with GCM but unknown to
        // the server.
        Subscriber subscriber = PushServerHandler.register(context, regId);
                
        if (subscriber == null || subscriber.getSubscriberId() == null || subscriber.getSubscriberId().equals("")) {
            PushUtilities.sendPushBroadcast(context, new Intent(PushConstants.REGISTRATION_FAILED));
            GCMRegistrar.unregister(getApplicationContext());
            return;
        } else {
            // Success is broadcast before the server flag and the subscriber id are stored, so a
            // receiver that reacts at once may still find isRegisteredOnServer false.
            PushUtilities.sendPushBroadcast(context, new Intent(PushConstants.REGISTRATION_SUCCEEDED));
        }
        
        GCMRegistrar.setRegisteredOnServer(context, true);
        PushPreferences.setSubscriberId(getApplicationContext(), subscriber.getSubscriberId());
        // Subscribes with the events saved by PushManager.setEvents, converted to JSON; the
        // subscription result is a second, separate broadcast after the registration one.
        boolean succeeded = PushServerHandler.subscribe(context, subscriber.getSubscriberId(), PushUtilities.getEventsJson(PushManager.getInstance(getApplicationContext()).getEvents()));
        
        if (succeeded) {
            PushUtilities.sendPushBroadcast(getApplicationContext(), new Intent(PushConstants.EVENT_SUBSCRIPTION_SUCCEEDED));
        } else {
            PushUtilities.sendPushBroadcast(getApplicationContext(), new Intent(PushConstants.EVENT_SUBSCRIPTION_FAILED));
        }
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i(TAG, "Device unregistered: regId = " + regId);
        
        // Only unregistrations that follow a completed server registration reach the server; the
        // unregister issued after a failed server registration lands in the else branch.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            boolean succeeded = PushServerHandler.unregister(context, PushPreferences.getSubscriberId(context));
            if (succeeded) {
                PushUtilities.sendPushBroadcast(getApplicationContext(), new Intent(PushConstants.UNREGISTRATION_SUCCEEDED));
            } else {
                PushUtilities.sendPushBroadcast(getApplicationContext(), new Intent(PushConstants.UNREGISTRATION_FAILED));
            }
            // The flag is cleared even when the server call failed, so a later registration is not
            // skipped as already done.
            GCMRegistrar.setRegisteredOnServer(context, false);
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        Intent pushIntent = new Intent(PushConstants.PUSH_MESSAGE_RECEIVED);
        // Every extra of the GCM intent, including the message payload, is copied onto the
        // broadcast.
        pushIntent.putExtras(intent);
        PushUtilities.sendPushBroadcast(context, pushIntent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Logs, then leaves the retry decision to the base class.
        return super.onRecoverableError(context, errorId);
    }
}
