/*
 * Cordova plugin that enables and disables push from JavaScript and reports push lifecycle events
 * back to the page. Its state is static and shared with PushReceiver: the manager, a weak web view
 * reference, and a key waiting to be subscribed. enablePush stores the key and enables push. When
 * the registration-succeeded event later arrives through notifyPushEvent, the key is set as the
 * manager's only event and then cleared. pushManager is assigned in initialize, so execute and
 * notifyPushEvent rely on initialize having run first.
 */
package com.pelrero.alyliikenne.sonera;

import android.util.Log;

import com.seltera.push.PushConstants;
import com.seltera.push.PushManager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends CordovaPlugin {

    public static final String LOG_TAG = "push";

    /**
     * Held weakly so this static field does not keep the view alive; get() returns null once the
     * view is collected.
     */
    private static WeakReference<CordovaWebView> webView = null;
    private static PushManager pushManager = null;
    private static String pushKey = null;
    
    /**
     * Called from the activity's onCreate so that push broadcasts reach PushReceiver.onReceive.
     */
    public static void onAppStart(CordovaInterface cordova) {
        Log.d(LOG_TAG, "Setting receiver");
        PushManager manager = getPushManager(cordova);
        manager.setIntentReceiver(new PushReceiver());
    }
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        
        PushService.pushManager = getPushManager(cordova);
        PushService.webView = new WeakReference<CordovaWebView>(webView);
    }
    
    private static PushManager getPushManager(CordovaInterface cordova) {
        return PushManager.getInstance(cordova.getActivity());
    }
    
    @Override
    public boolean execute(String action, CordovaArgs data, CallbackContext callbackContext) throws JSONException {
        boolean handled = true;
        
        if ("enablePush".equals(action)) {
            try {
                // Read push key from arguments
                String key = data.getString(0).trim();
                
                Log.d(LOG_TAG, "Enabling push in Android device with key " + key);
                
                // The key is trimmed first, so " abc " is stored as "abc"; a blank key leaves any
                // earlier pending key in place.
                if (key.length() > 0) {
                    // Key is present, save it; it is subscribed once registration succeeds
                    PushService.pushKey = key;
                } else {
                    Log.d(LOG_TAG, "No push key");
                }
                
                // Enable the push
                pushManager.enablePush();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Push registration failed", ex);
                
                callbackContext.error(ex.getMessage());
                return false;
            }
            callbackContext.success();
        } else if ("disablePush".equals(action)) {
            try {
                Log.d(LOG_TAG, "Disabling push in Android device");
                
                // Clear events for intent receiver
                PushService.pushKey = null;
                // An empty event set drops the subscription before push itself is disabled.
                pushManager.setEvents(new HashSet<String>());
                
                pushManager.disablePush();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Push unregistration failed", ex);
                
                callbackContext.error(ex.getMessage());
                return false;
            }
            callbackContext.success();
        } else {
            // Returning false tells Cordova that this plugin does not handle the action.
            handled = false;
        }
        
        return handled;
    }
    
    /**
     * Call to notify Javascript about push events
     * @param event event from intent filter
     */
    public static void notifyPushEvent(String event) {
        if (PushConstants.REGISTRATION_SUCCEEDED.equals(event) && PushService.pushKey != null) {
            // Registration to push server is now complete, subscribe to push key events
            
            Log.d(LOG_TAG, "Subscribing to " + PushService.pushKey);
            Set<String> events = new HashSet<String>();
            events.add(PushService.pushKey);
            pushManager.setEvents(events);
            PushService.pushKey = null;
        }
        
        // Wrap call to Javascript in setTimeout
        
        CordovaWebView webView = PushService.webView == null ? null : PushService.webView.get();
        
        // The subscription above still happens when no view is reachable, but the event is not
        // delivered to the page.
        if (webView == null) {
            Log.e(LOG_TAG, "No web view available");
        } else {
            Log.d(LOG_TAG, "Notifying push event: " + event);
            
            // JSONObject.quote escapes and wraps each value, so event x is passed as "x". The
            // pending key is sent too, and it is null right after a successful subscription.
            String javascript = "javascript:setTimeout(function() {window.app.pushServiceEvent(" + JSONObject.quote(event) + ", " +
                    (PushService.pushKey == null ? "null" : JSONObject.quote(PushService.pushKey)) + ");}, 0);";
            
            webView.sendJavascript(javascript);
            
            // Registration failed, clear pushKey to allow re-subscribing
            if (PushConstants.REGISTRATION_FAILED.equals(event)) {
                PushService.pushKey = null;
            }
        }
    }
}
