/*
 * Stores the subscriber id and the subscribed event names in a private SharedPreferences file, the
 * events as a JSON array string. The subscriber id is written after server registration and read
 * by PushIntentService for later requests; the events are written by PushManager.setEvents and
 * read back when subscribing.
 */
package com.seltera.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class PushPreferences {
 
    protected static String getSubscriberId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PushConstants.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no id has been stored.
        return preferences.getString(PushConstants.PREFERENCE_SUBSCRIBER_ID, "");
    }
    
    protected static void setSubscriberId(Context context, String subscriberId) {
        SharedPreferences preferences = context.getSharedPreferences(PushConstants.PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PushConstants.PREFERENCE_SUBSCRIBER_ID, subscriberId);
        // commit writes synchronously, so the value is on disk before the caller continues.
        editor.commit();
    }
    
    
    protected static Set<String> getEvents(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PushConstants.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        
        Set<String> events = new HashSet<String>();
        try {
            // With no stored value the default "" is not valid JSON, so JSONArray throws and the
            // empty set is returned; a corrupt value behaves the same way.
            JSONArray eventsArray = new JSONArray(preferences.getString(PushConstants.PREFERENCE_EVENTS, ""));
            for (int i = 0; i < eventsArray.length(); i++) {
                // optString turns non-string elements into their string form.
                events.add(eventsArray.optString(i));
            }
            return events; 
        } catch (JSONException e) { }
        return events;   
    }
    
    protected static void setEvents(Context context, Set<String> events) {
        SharedPreferences preferences = context.getSharedPreferences(PushConstants.PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Builds the array from the set's elements in the set's iteration order.
        JSONArray eventsArray = new JSONArray(events);
        editor.putString(PushConstants.PREFERENCE_EVENTS, eventsArray.toString());
        editor.commit();
    }
}
