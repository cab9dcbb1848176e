/*
 * Directs received GCM broadcasts to GCMIntentService by returning its fully qualified name from
 * PushConstants.
 */
package com.seltera.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMPushReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return PushConstants.GCM_INTENT_SERVICE_CLASS_NAME;
    }
}
