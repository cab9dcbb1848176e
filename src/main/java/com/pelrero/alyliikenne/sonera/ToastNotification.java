/*
 * Posts a system notification whose tap reopens the app's launch activity with extras.
 * EXTRAS_TOAST_ID marks the intent as coming from a notification, which the main activity checks
 * in onResume. Devices below API 11 get the legacy Notification constructor with its fields set
 * directly, and later ones use Notification.Builder. Both paths apply the same vibration, light
 * and auto-cancel behaviour.
 */
package com.pelrero.alyliikenne.sonera;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.CordovaPlugin;

public class ToastNotification extends CordovaPlugin {

    public static final String LOG_TAG = "toast";
    public static final String EXTRAS_TOAST_ID = "toast_id";
    
    /**
     * The pattern alternates wait and vibrate: wait 1000 ms, vibrate 1000 ms, pause 1000 ms,
     * vibrate 1000 ms, pause 1000 ms.
     */
    private static final long[] VIBRATION_TIMINGS = { 1000, 1000, 1000, 1000, 1000 };
    /**
     * Opaque red in ARGB, blinking 200 ms on and 200 ms off.
     */
    private static final int LED_COLOR = 0xFFFF0000;
    private static final int LED_ON_MS = 200;
    private static final int LED_OFF_MS = 200;

    @SuppressLint("NewApi")
    public static void showToast(String title, String message, String id, Bundle extras, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Log.d(LOG_TAG, "Showing toast: " + title + ", " + message);
        
        // Get intent for main activity
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());

        // Reuse the activity if it's already on top of the stack
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Set extras for intent
        intent.putExtra(EXTRAS_TOAST_ID, id);
        
        // Caller extras are merged after the toast id, so a caller key named toast_id would
        // replace it.
        if (extras != null) {
        	intent.putExtras(extras);
        }
        
        // Wrap intent in pending intent so it can be used after notification handling has finished
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        int icon = R.drawable.icon;
        long when = System.currentTimeMillis();
        
        Notification notification;
        
        if (Build.VERSION.SDK_INT < 11) {
            // Use legacy Notification object
            notification = new Notification(icon, title, when);
            notification.setLatestEventInfo(context, title, message, pIntent);
            
            notification.vibrate = VIBRATION_TIMINGS;
            notification.ledARGB = LED_COLOR;
            notification.ledOnMS = LED_ON_MS;
            notification.ledOffMS = LED_OFF_MS;
            
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            // Use Notification.Builder
            notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(message)
                    .setSmallIcon(icon)
                    .setContentIntent(pIntent)
                    .setWhen(when)
                    .setAutoCancel(true)
                    .setLights(LED_COLOR, LED_ON_MS, LED_OFF_MS)
                    .setVibrate(VIBRATION_TIMINGS).getNotification();
        }
        
        // Notification id 0 is reused, so each new notification replaces the previous one.
        // Together with request code 0 and FLAG_UPDATE_CURRENT, the pending intent also carries
        // only the latest extras.
        notificationManager.notify(0, notification);
        
        Log.d(LOG_TAG, "Toast displayed");
    }
}
