/*
 * End-to-end tests of the push flow against the in-memory PushServer, which setUp starts on a
 * fixed loopback port with the credentials matkalainen and kehitys before launching the app. page
 * drives PushService through the Cordova bridge, asserts that the bridge answered OK, and then
 * runs broadcasts and services to completion with TestApp.runUntilIdle. Results are read from
 * three places: the push events the page got, the registration id GCMRegistrar stored, and the
 * server's records for the subscriber id the app saved. restartServer swaps in an empty server,
 * which is how a test gives the app a wrong password or a subscriber the server doesn't know.
 */
package com.seltera.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMRegistrar;
import com.pelrero.alyliikenne.sonera.TestApp;
import com.seltera.push.server.PushServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Push jobs run as the app runs them, against the push-server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ShadowPage.class)
public class PushTest {

    private static final int PORT = 18631;

    private PushServer server;
    private CordovaWebView webView;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        server = new PushServer("matkalainen", "kehitys");
        server.start(PORT);
        webView = TestApp.webView(TestApp.launch().get());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Replaces the push server with a new one, empty, that takes the given password. */
    private void restartServer(String password) throws Exception {
        server.stop();
        server = new PushServer("matkalainen", password);
        server.start(PORT);
    }

    private void page(String action, String key) throws Exception {
        // A null key sends an empty argument array and any other key a one-element array, so ""
        // sends [""], not [].
        String arguments = key == null ? "[]" : new JSONArray().put(key).toString();
        assertEquals("OK", new JSONObject(webView.exec("PushService", action, arguments)).getString("status"));
        TestApp.runUntilIdle();
    }

    private static String event(String action, String key) {
        // Builds text in the form pageEvents extracts: the quoted action, a comma and a space,
        // then the quoted key or the bare word null.
        return JSONObject.quote(action) + ", " + (key == null ? "null" : JSONObject.quote(key));
    }

    private static String subscriberId() {
        return PushPreferences.getSubscriberId(TestApp.context());
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> iterator = object.keys(); iterator.hasNext();) {
            keys.add(iterator.next());
        }
        return keys;
    }

    @Test
    public void enablePushRegistersAndSubscribesKey() throws Exception {
        page("enablePush", "K");

        assertTrue(TestApp.pageEvents().contains(event(PushConstants.REGISTRATION_SUCCEEDED, null)));
        // The server keeps the GCM registration id as the subscriber's token.
        assertEquals(GCMRegistrar.getRegistrationId(TestApp.context()), server.getSubscriber(subscriberId()).getString("token"));
        assertEquals(Arrays.asList("K"), keys(server.getSubscriptions(subscriberId())));
    }

    @Test
    public void disablePushUnregistersAndEnablingAgainRegistersWithoutKey() throws Exception {
        page("enablePush", "K");
        String first = subscriberId();

        page("disablePush", null);
        assertTrue(TestApp.pageEvents().contains(event(PushConstants.UNREGISTRATION_SUCCEEDED, null)));
        assertNull(server.getSubscriber(first));
        assertEquals("", GCMRegistrar.getRegistrationId(TestApp.context()));
        assertTrue(PushManager.getInstance(TestApp.context()).getEvents().isEmpty());

        // keys would throw on a null object, so this also shows that enabling with an empty key
        // posted an empty subscription set for the new subscriber.
        page("enablePush", "");
        assertNotEquals(first, subscriberId());
        assertEquals(new ArrayList<String>(), keys(server.getSubscriptions(subscriberId())));
    }

    @Test
    public void refusedRegistrationIsRetriedThenFailsAndClearsKey() throws Exception {
        // With a password the server rejects, every request gets 401 and registration fails, with
        // the failure event carrying the key K.
        restartServer("wrong");

        page("enablePush", "K");
        assertTrue(TestApp.pageEvents().contains(event(PushConstants.REGISTRATION_FAILED, "K")));
        assertEquals("", GCMRegistrar.getRegistrationId(TestApp.context()));

        restartServer("kehitys");
        // Once the server takes the right password again, enabling with an empty key ends with an
        // empty subscription set, so K was not kept from the failed attempt.
        page("enablePush", "");
        assertTrue(TestApp.pageEvents().contains(event(PushConstants.REGISTRATION_SUCCEEDED, null)));
        assertEquals(new ArrayList<String>(), keys(server.getSubscriptions(subscriberId())));
    }

    @Test
    public void registrationIsRetriedAfterAFailedAttempt() throws Exception {
        // Seed 4662 draws a first back-off of zero.
        ReflectionHelpers.<Random>getStaticField(PushServerHandler.class, "random").setSeed(4662);
        server.stop();
        // A bare socket holds the port. It takes the first connection, closes the listener, starts
        // the real server and then drops the connection unanswered, so only the first attempt
        // fails and the retry finds the server up.
        final ServerSocket down = new ServerSocket(PORT);
        Thread firstAttempt = new Thread(() -> {
            try (Socket connection = down.accept()) {
                down.close();
                server.start(PORT);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        firstAttempt.start();

        page("enablePush", "K");
        // join waits for the thread, so the server has been restarted before its records are read.
        firstAttempt.join();
        assertTrue(TestApp.pageEvents().contains(event(PushConstants.REGISTRATION_SUCCEEDED, null)));
        assertEquals(Arrays.asList("K"), keys(server.getSubscriptions(subscriberId())));
    }

    @Test
    public void pushManagerCallsReachServer() throws Exception {
        PushManager manager = PushManager.getInstance(TestApp.context());
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(TestApp.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(PushConstants.EVENT_SUBSCRIPTIONS_RECEIVED));

        manager.updatePush();
        manager.sendTestPush();
        manager.receiveEventSubscriptions();
        TestApp.runUntilIdle();
        // Before any registration, each of the three PushManager calls ends with a NOT_REGISTERED
        // page event.
        assertEquals(Arrays.asList(event(PushConstants.NOT_REGISTERED, null), event(PushConstants.NOT_REGISTERED, null),
                event(PushConstants.NOT_REGISTERED, null)), TestApp.pageEvents());

        page("enablePush", "K");
        manager.updatePush();
        manager.sendTestPush();
        manager.receiveEventSubscriptions();
        TestApp.runUntilIdle();
        assertTrue(TestApp.pageEvents().contains(event(PushConstants.REGISTRATION_UPDATE_SUCCEEDED, null)));
        assertEquals(1, server.getTestPushes(subscriberId()));
        // Writing the received intent into a Parcel and reading it back runs Subscription's
        // writeToParcel and CREATOR, instead of handing over the objects already in memory.
        Parcel parcel = Parcel.obtain();
        received.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        List<Subscription> subscriptions = Intent.CREATOR.createFromParcel(parcel).getParcelableArrayListExtra(PushConstants.EXTRA_SUBSCRIPTIONS);
        assertEquals("K", subscriptions.get(0).getEvent());
        assertEquals(false, subscriptions.get(0).isIgnoreMessage());

        // An empty server answers 404 for the saved subscriber id, and the app turns that into
        // REGISTRATION_UPDATE_FAILED.
        restartServer("kehitys");
        manager.updatePush();
        TestApp.runUntilIdle();
        assertEquals(event(PushConstants.REGISTRATION_UPDATE_FAILED, null), TestApp.pageEvents().get(TestApp.pageEvents().size() - 1));
    }

    @Test
    public void eventsAreKeptAcrossPushManagers() {
        PushManager.getInstance(TestApp.context()).setEvents(new HashSet<String>(Arrays.asList("A", "B")));
        // Clearing the singleton makes getInstance build a new PushManager, so getting the same
        // set back shows that the events outlive the instance.
        ReflectionHelpers.setStaticField(PushManager.class, "instance", null);
        assertEquals(new HashSet<String>(Arrays.asList("A", "B")), PushManager.getInstance(TestApp.context()).getEvents());
    }
}
