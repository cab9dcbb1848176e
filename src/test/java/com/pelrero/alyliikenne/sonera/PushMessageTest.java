/*
 * Tests what happens to an incoming GCM message. deliver broadcasts it with the GCM receive action
 * to the app's own package, runs the receiver and the services it starts through
 * TestApp.runUntilIdle, and reads the posted notifications from the shadow NotificationManager.
 * open then feeds a notification's content intent to the running activity as a new intent and
 * returns the URL it loaded.
 */
package com.pelrero.alyliikenne.sonera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A GCM message delivered to the app as Google's service delivers it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ShadowPage.class)
public class PushMessageTest {

    private ActivityController<Matkalainen> controller;

    @Before
    public void setUp() {
        TestApp.reset();
        controller = TestApp.launch();
    }

    /**
     * Returns every notification posted so far, not only the one for this message, so counts add
     * up over all the deliveries in a test.
     */
    private static List<Notification> deliver(Intent message) throws Exception {
        TestApp.context().sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(TestApp.context().getPackageName()));
        TestApp.runUntilIdle();
        return shadowOf((NotificationManager) TestApp.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Opens the app from the notification's content intent and answers the page it loaded. */
    private String open(Notification notification) {
        // getSavedIntent gives the intent that the PendingIntent wraps. It must name Matkalainen,
        // or replaying it into this activity would not test where the notification really leads.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Matkalainen.class.getName(), intent.getComponent().getClassName());
        controller.pause().newIntent(intent).resume();
        return shadowOf(TestApp.webView(controller.get())).getLastLoadedUrl();
    }

    @Test
    public void messageShowsNotificationThatOpensAlertMap() throws Exception {
        List<Notification> notifications = deliver(new Intent().putExtra("message", "Onnettomuus Kehä I:llä").putExtra("id", "42"));

        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Liikennetiedoite", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Onnettomuus Kehä I:llä", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL removes the notification when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("file:///android_asset/www/index.html#/alertmap/42", open(notification));
    }

    @Test
    public void messagesWithoutDataOrOfOtherTypesShowNothingAndNoIdOpensMap() throws Exception {
        deliver(new Intent());
        deliver(new Intent().putExtra("message_type", "send_error").putExtra("message", "m"));
        // Because deliver counts all notifications so far, zero here shows that none of the three
        // messages posted anything: the one with no extras, the send error or the deleted-messages
        // notice.
        assertEquals(0, deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3")).size());

        List<Notification> notifications = deliver(new Intent().putExtra("message", "m"));
        assertEquals(1, notifications.size());
        assertEquals("file:///android_asset/www/index.html#/alertmap", open(notifications.get(0)));
    }
}
