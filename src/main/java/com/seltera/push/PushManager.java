/*
 * Gives the app one entry point for push: it wraps GCMRegistrar registration and, when the device
 * is known to the server, hands server work to PushIntentService. The singleton keeps the
 * application context, the properties from push.properties and an enabled flag for the whole
 * process. Calls that need a server record first check GCMRegistrar.isRegisteredOnServer and
 * otherwise broadcast NOT_REGISTERED. Results arrive as broadcasts, which the app receives by
 * registering one receiver with setIntentReceiver.
 */
package com.seltera.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.Set;

/**
 * Wrapper class for the GCMRegistrar class. Implements a singleton pattern
 */
public class PushManager {
    private static final String TAG = "PushManager";

    /**
     * Created on the first getInstance call; the context passed to later calls is ignored.
     */
    private static PushManager instance;

    /**
     * The application context, so the singleton holds no reference to the caller's activity.
     */
    private Context context;
    private PushProperties properties;
    private BroadcastReceiver receiver;
    
    /**
     * Starts true; disablePush sets it false so that the next enablePush registers with GCM again
     * even if a registration id is still cached.
     */
    private boolean enabled;   
    
    private PushManager(Context context) {
        this.context = context.getApplicationContext();
        properties = PushProperties.readPushProperties(context);
        enabled = true;
    }

    public static PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context);
        }
        return instance;
    }
    
    protected PushProperties getPushProperties() {
    	return properties;
    }

    public void enablePush() {
        // checkDevice and checkManifest throw if the device or the manifest cannot use GCM, so
        // enablePush fails before any state changes.
        GCMRegistrar.checkDevice(context);
        
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        // Example: after disablePush, enabled is false, so a non-empty cached regId still leads to
        // a new GCM registration, whose result arrives in GCMIntentService.onRegistered.
        if (regId.equals("") || !enabled) {
            GCMRegistrar.register(context, properties.getSenderId());
        } else {
            if (GCMRegistrar.isRegisteredOnServer(context)) {
                Log.d(TAG, "Already registered on server");
            } else {
                Log.d(TAG, "Not registered on server");
                // Registered with GCM but not with the server: only the server step is repeated,
                // using the cached regId.
                context.startService(PushIntentService.getIntent(context, PushConstants.SERVER_ACTION_REGISTER, regId));
            }
        }
        
        enabled = true;
    }
    
    public void disablePush() {
        // Unregistration is asynchronous; the server record is removed later in
        // GCMIntentService.onUnregistered.
        GCMRegistrar.unregister(context);
        
        enabled = false;
    }
    
    /**
     * Sends a message to the server to update push information
     *
     */
    public void updatePush() {
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            context.startService(PushIntentService.getIntent(context, PushConstants.SERVER_ACTION_UPDATE_REGISTRATION));
        }
        else {
            PushUtilities.sendPushBroadcast(context, new Intent(PushConstants.NOT_REGISTERED));
        }
    }

    /*
     * Returns events this device is subscribed to
     */
    public Set<String> getEvents() {
        return PushPreferences.getEvents(context);
    }

    /*
     * Sets the events this device should subscribe to
     */
    public void setEvents(Set<String> events) {
        // Events are saved first, so even when not registered they are used by the subscription
        // that follows a later registration.
        PushPreferences.setEvents(context, events);
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            context.startService(PushIntentService.getIntent(context, PushConstants.SERVER_ACTION_SUBSCRIBE_TO_EVENTS, events));
        } else {
            PushUtilities.sendPushBroadcast(context, new Intent(PushConstants.NOT_REGISTERED));
	}
    }
    
    /**
     * Only two transitions act: null to a receiver registers it, and a receiver to null
     * unregisters it; passing a second receiver while one is set, or null when none is, does
     * nothing.
     */
    public void setIntentReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (this.receiver != null && receiver == null) {
            manager.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        else if (this.receiver == null && receiver != null) {
            this.receiver = receiver;
            // One registration per broadcast action; LocalBroadcastManager.unregisterReceiver
            // above removes all of them at once.
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.REGISTRATION_SUCCEEDED));
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.REGISTRATION_FAILED));
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.REGISTRATION_UPDATE_SUCCEEDED));
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.REGISTRATION_UPDATE_FAILED));
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.UNREGISTRATION_SUCCEEDED));
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.UNREGISTRATION_FAILED));
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.PUSH_MESSAGE_RECEIVED));
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.EVENT_SUBSCRIPTIONS_RECEIVED));
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.EVENT_SUBSCRIPTIONS_RECEIVE_FAILED));
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.EVENT_SUBSCRIPTION_SUCCEEDED));
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.EVENT_SUBSCRIPTION_FAILED));
            manager.registerReceiver(receiver, new IntentFilter(PushConstants.NOT_REGISTERED));
        }
    }
    
    public void sendTestPush(){
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            context.startService(PushIntentService.getIntent(context, PushConstants.SERVER_ACTION_SEND_TEST_PUSH));            
        } else {
            PushUtilities.sendPushBroadcast(context, new Intent(PushConstants.NOT_REGISTERED));
        }
    }
    
    public void receiveEventSubscriptions(){
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            context.startService(PushIntentService.getIntent(context, PushConstants.SERVER_ACTION_GET_EVENT_SUBSCRIPTIONS));            
        } else {
            PushUtilities.sendPushBroadcast(context, new Intent(PushConstants.NOT_REGISTERED));
        }
    }
}
