package com.pelrero.alyliikenne.sonera;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

/**
 * Hosts the Cordova web view. It loads the start page on the first resume, or on any resume opened
 * from a notification.
 */
public class Matkalainen extends CordovaActivity {

    /** Tracks whether this is the first time the activity is started. */
    private boolean firstStart = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The push receiver is registered only after the Cordova setup has run.
        super.init();
        PushService.onAppStart(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        Bundle extras = getActivity().getIntent().getExtras();
        String anchor = "";
        // A later plain resume does not reload, so the page keeps its current state.
        boolean openApp = firstStart;
        
        firstStart = false;
        
        if (extras != null && extras.containsKey(ToastNotification.EXTRAS_TOAST_ID)) {
            // Extras indicate that the app was opened from a notification, navigate to map.
            
            String id = extras.getString(PushReceiver.EXTRAS_KEY_TOAST_ITEM_ID, null);
            // Open the notification only once, not on every later resume.
            getActivity().getIntent().removeExtra(ToastNotification.EXTRAS_TOAST_ID);
            
            Log.d(ToastNotification.LOG_TAG, "opened from toast, id: " + id);
            
            // Example: with id "42" the app loads the start URL plus "#/alertmap/42". With no id
            // it loads the start URL plus "#/alertmap".
            anchor = "#/alertmap";
            
            if (id != null) {
                anchor += "/" + id;
            }
            
            openApp = true;
        } else {
            Log.d(ToastNotification.LOG_TAG, "not opened from toast");
        }
        
        if (openApp) {
            super.loadUrl(Config.getStartUrl() + anchor);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Replace the stored intent so onResume reads the new extras
        setIntent(intent);
        
        super.onNewIntent(intent);
    }
}
