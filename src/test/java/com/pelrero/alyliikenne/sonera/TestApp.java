/*
 * Harness for the app's Robolectric tests. ShadowPage records each script the web view evaluates,
 * and pageEvents cuts those down to push-event arguments. reset clears those scripts and the
 * static singletons of PushManager, PushService and LocalBroadcastManager. runUntilIdle runs
 * queued broadcasts and the IntentServices they start until nothing is left.
 */
package com.pelrero.alyliikenne.sonera;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.seltera.push.PushManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app under Robolectric as Android would: activity, started services, broadcasts. */
public final class TestApp {

    /** Records every statement that the web view runs in the page. */
    @Implements(WebView.class)
    public static class ShadowPage extends ShadowWebView {
        static final List<String> statements = new ArrayList<String>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            statements.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Clears what a previous test left in the app's singletons. */
    public static void reset() {
        ReflectionHelpers.setStaticField(PushManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PushService.class, "pushKey", null);
        // LocalBroadcastManager keeps its instance in this static field. Without clearing it, a
        // new test would reach receivers that an earlier test's activity registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPage.statements.clear();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches Matkalainen from the launcher intent. */
    public static ActivityController<Matkalainen> launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup() runs create, start, postCreate, resume and visible in turn.
        return Robolectric.buildActivity(Matkalainen.class, intent).setup();
    }

    public static CordovaWebView webView(Matkalainen activity) {
        return (CordovaWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The push events that reached window.app.pushServiceEvent, with their keys. */
    public static List<String> pageEvents() {
        List<String> events = new ArrayList<String>();
        for (String statement : ShadowPage.statements) {
            // Keeps only the arguments of the pushServiceEvent call. For example, a statement
            // ending in pushServiceEvent("A", null);}, 0); becomes "A", null. A statement that
            // does not match is kept whole.
            events.add(statement.replaceAll(".*pushServiceEvent\\((.*)\\);}, 0\\);", "$1"));
        }
        return events;
    }

    /** Delivers broadcasts and runs the services that they start, until nothing is left. */
    public static void runUntilIdle() throws ClassNotFoundException {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The shadow application queues started services instead of running them, so each one
            // is taken here and run by hand. A service may broadcast or start another service,
            // hence the loop back to the main looper.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            ServiceController<? extends IntentService> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
            // startCommand makes the IntentService post the intent to its own worker looper, and
            // idling that looper runs onHandleIntent before destroy.
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            controller.destroy();
        }
    }
}
