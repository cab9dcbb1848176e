/*
 * Static helpers for the push package: delivering intents in-process through
 * LocalBroadcastManager, and building the JSON event body used in subscription requests.
 */
package com.seltera.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushUtilities {

    protected static void sendPushBroadcast(final Context context, final Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Maps each event name to an empty object; for example, the set {a, b} gives {"a":{},"b":{}},
     * and an empty set gives "{}".
     */
    protected static String getEventsJson(final Set<String> events) {
        final JSONObject json = new JSONObject();
        Iterator<String> iterator = events.iterator();
        while (iterator.hasNext()) {
            try {
                json.put(iterator.next(), new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }
}
