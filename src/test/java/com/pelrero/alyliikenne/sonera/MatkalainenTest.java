/*
 * Robolectric tests of the Matkalainen activity. They check that launching loads the start page
 * and passes local push broadcasts on to the page, and that an intent from a toast notification
 * sends the page to the alert map once. They also check that the Cordova bridge rejects an action
 * PushService does not accept. Every test begins with TestApp.reset so that singletons left by an
 * earlier test don't leak in.
 */
package com.pelrero.alyliikenne.sonera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seltera.push.PushConstants;

import java.util.Arrays;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.ShadowPage.class)
public class MatkalainenTest {

    private static final String START_PAGE = "file:///android_asset/www/index.html";

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void startLoadsStartPageAndHandsPushEventsToIt() throws Exception {
        Matkalainen activity = TestApp.launch().get();
        assertEquals(START_PAGE, shadowOf(TestApp.webView(activity)).getLastLoadedUrl());

        // The broadcast goes through LocalBroadcastManager, and runUntilIdle lets the main looper
        // deliver it before the page's recorded statements are read.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(PushConstants.UNREGISTRATION_SUCCEEDED));
        TestApp.runUntilIdle();
        assertEquals(Arrays.asList("\"com.seltera.push.UNREGISTRATION_SUCCEEDED\", null"), TestApp.pageEvents());
    }

    @Test
    public void openFromNotificationLoadsAlertMap() {
        ActivityController<Matkalainen> controller = TestApp.launch();
        Intent launch = controller.get().getIntent();
        CordovaWebView webView = TestApp.webView(controller.get());

        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
        // Moving the page away from the start page first lets the next assertions tell a new load
        // apart from the one made at launch.
        webView.loadUrl(START_PAGE + "#/other");
        controller.pause().resume();
        assertEquals("resumed without toast extras: nothing new", START_PAGE + "#/other", shadowOf(webView).getLastLoadedUrl());

        controller.pause().newIntent(new Intent(launch).putExtra(ToastNotification.EXTRAS_TOAST_ID, PushReceiver.TOAST_PUSH)
                .putExtra(PushReceiver.EXTRAS_KEY_TOAST_ITEM_ID, "42")).resume();
        assertEquals(START_PAGE + "#/alertmap/42", shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl(START_PAGE + "#/other");
        controller.pause().resume();
        assertEquals("resumed later: the notification is not opened again", START_PAGE + "#/other", shadowOf(webView).getLastLoadedUrl());

        // With the toast id but no item id, the same route is loaded without the trailing id.
        controller.pause().newIntent(new Intent(launch).putExtra(ToastNotification.EXTRAS_TOAST_ID, PushReceiver.TOAST_PUSH)).resume();
        assertEquals(START_PAGE + "#/alertmap", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bridgeAnswersUnknownActionAsInvalid() throws Exception {
        CordovaWebView webView = TestApp.webView(TestApp.launch().get());
        // exec answers with a JSON object whose status field tells how the call went. subscribe is
        // not among the actions the bridge accepts.
        JSONObject answer = new JSONObject(webView.exec("PushService", "subscribe", "[\"K\"]"));
        assertEquals("INVALID_ACTION", answer.getString("status"));
    }
}
