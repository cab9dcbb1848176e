/*
 * Runs push server requests off the main thread: PushManager builds intents with the static
 * getIntent helpers and starts this service, and onHandleIntent dispatches on the action code.
 * Every request except registration takes the subscriber id from PushPreferences, so registration
 * must have stored it first. Results are reported as broadcasts through
 * PushUtilities.sendPushBroadcast, apart from the test push, which reports nothing.
 */
package com.seltera.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Set;

/**
 * Runs push server requests in the background
 */
public class PushIntentService extends IntentService {

        
    /**
     * Builds the base service intent; the overloads below add the extra each action needs.
     */
    protected static Intent getIntent(Context context, int action) {
        Intent intent = new Intent(context, PushIntentService.class);
        intent.putExtra(PushConstants.EXTRA_ACTION, action);
        return intent;
    }
    
    protected static Intent getIntent(Context context, int action, String regId) {
        Intent intent = getIntent(context, action);
        intent.putExtra(PushConstants.EXTRA_REGISTRATION_ID, regId);
        return intent;
    }
    
    /**
     * The events are serialized to JSON here, when the intent is built, so later changes to the
     * caller's set do not affect the request.
     */
    protected static Intent getIntent(Context context, int action, Set<String> events) {
        Intent intent = getIntent(context, action);
        intent.putExtra(PushConstants.EXTRA_EVENTS, PushUtilities.getEventsJson(events));
        return intent;
    }

    /**
     * IntentService requires a name; handled intents run one at a time on its single worker
     * thread.
     */
    public PushIntentService() {
        super(PushConstants.PUSH_INTENT_SERVICE_CLASS_NAME);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions without a case, including the NONE default, fall through the switch and are
        // ignored.
        int action = intent.getIntExtra(PushConstants.EXTRA_ACTION, PushConstants.SERVER_ACTION_NONE);
        switch (action) {
            case PushConstants.SERVER_ACTION_REGISTER:
                register(intent.getStringExtra(PushConstants.EXTRA_REGISTRATION_ID));
                break;
            case PushConstants.SERVER_ACTION_UPDATE_REGISTRATION:
                // Reads the stored subscriber id, which is an empty string if registration never
                // saved one.
                update(PushPreferences.getSubscriberId(getApplicationContext()));
                break;
            case PushConstants.SERVER_ACTION_SUBSCRIBE_TO_EVENTS:
                subscribe(PushPreferences.getSubscriberId(getApplicationContext()), intent.getStringExtra(PushConstants.EXTRA_EVENTS));
                break;
            case PushConstants.SERVER_ACTION_SEND_TEST_PUSH:
                sendTestPush(PushPreferences.getSubscriberId(getApplicationContext()));
                break;
            case PushConstants.SERVER_ACTION_GET_EVENT_SUBSCRIPTIONS:
                getSubscriptions(PushPreferences.getSubscriberId(getApplicationContext()));
                break;                
        }
    }
    
    /**
     * Registers the GCM id with the server, then stores the returned subscriber id and subscribes
     * to the saved events, in that order, because subscribe needs the id.
     */
    private void register(String regId) {
    	Subscriber subscriber = PushServerHandler.register(getApplicationContext(), regId);
    	
        // An invalid subscriber undoes the GCM registration and broadcasts failure; no flag or id
        // is stored.
        if (subscriber == null || subscriber.getSubscriberId() == null || subscriber.getSubscriberId().equals("")) {
        	GCMRegistrar.unregister(getApplicationContext());
        	PushUtilities.sendPushBroadcast(getApplicationContext(), new Intent(PushConstants.REGISTRATION_FAILED));
            return;
        }

        GCMRegistrar.setRegisteredOnServer(getApplicationContext(), true);

        PushPreferences.setSubscriberId(getApplicationContext(), subscriber.getSubscriberId());
        // subscribe sends its own success or failure broadcast, which therefore goes out before
        // REGISTRATION_SUCCEEDED; GCMIntentService.onRegistered sends the two in the opposite
        // order.
        subscribe(subscriber.getSubscriberId(), PushUtilities.getEventsJson(PushManager.getInstance(getApplicationContext()).getEvents()));
        
        PushUtilities.sendPushBroadcast(getApplicationContext(), new Intent(PushConstants.REGISTRATION_SUCCEEDED));
    }
    
    private void update(String subscriberId) {
        boolean succeeded = PushServerHandler.update(getApplicationContext(), subscriberId);
        if (succeeded) {
            PushUtilities.sendPushBroadcast(getApplicationContext(), new Intent(PushConstants.REGISTRATION_UPDATE_SUCCEEDED));
        } else {
            PushUtilities.sendPushBroadcast(getApplicationContext(), new Intent(PushConstants.REGISTRATION_UPDATE_FAILED));
        }
    }
    
    private void subscribe(String subscriberId, String eventsJson) {
        boolean succeeded = PushServerHandler.subscribe(getApplicationContext(), subscriberId, eventsJson);
        if (succeeded) {
            PushUtilities.sendPushBroadcast(getApplicationContext(), new Intent(PushConstants.EVENT_SUBSCRIPTION_SUCCEEDED));
        } else {
            PushUtilities.sendPushBroadcast(getApplicationContext(), new Intent(PushConstants.EVENT_SUBSCRIPTION_FAILED));
        }
    }
    
    /**
     * No broadcast follows, so callers get no result for the test push from this service.
     */
    private void sendTestPush(String subscriberId) {
        PushServerHandler.test(getApplicationContext(), subscriberId);
        
    }
    
    private void getSubscriptions(String subscriberId) {
        ArrayList<Subscription> subscriptions = PushServerHandler.subscriptions(getApplicationContext(), subscriberId);
        
        // A null list means the request failed; an empty list still counts as received.
        if (subscriptions != null) {
            Intent sendIntent = new Intent(PushConstants.EVENT_SUBSCRIPTIONS_RECEIVED);
            sendIntent.putParcelableArrayListExtra(PushConstants.EXTRA_SUBSCRIPTIONS, subscriptions);
            PushUtilities.sendPushBroadcast(getApplicationContext(), sendIntent);
        } else {
            PushUtilities.sendPushBroadcast(getApplicationContext(), new Intent(PushConstants.EVENT_SUBSCRIPTIONS_RECEIVE_FAILED));
        }      
    }
}
