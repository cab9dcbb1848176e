/*
 * A smoke run rather than a check: it launches Matkalainen from the launcher intent, takes the
 * content view's first child as the web view and prints the last URL it loaded. It asserts nothing
 * and uses neither TestApp.reset nor the ShadowPage shadow.
 */
package com.pelrero.alyliikenne.sonera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: launches Matkalainen under Robolectric from the launcher intent and prints the page it loaded. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Matkalainen activity = Robolectric.buildActivity(Matkalainen.class, intent).create().start().resume().get();
        // Same lookup as TestApp.webView: the web view must be the first child of the content
        // view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Matkalainen loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
