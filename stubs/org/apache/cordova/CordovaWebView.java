/*
 * Stand-in for Apache Cordova 3.x for Android (org.apache.cordova), the host that shows the
 * web app and loads its plugins: only the members that this project calls.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaWebView extends WebView {

    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    public CordovaWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "_cordovaNative");
    }

    void addPlugin(String service, CordovaPlugin plugin) {
        plugins.put(service, plugin);
    }

    /** Runs a statement in the page. */
    public void sendJavascript(String statement) {
        // Must run on the UI thread, unlike Cordova's sendJavascript, which queues from any
        // thread.
        evaluateJavascript(statement.replaceFirst("^javascript:", ""), null);
    }

    /**
     * The page's bridge (cordova.exec): hands the action and its JSON arguments to the plugin that
     * config.xml registers as the service, and answers {"status": ..., "message": ...}.
     */
    @JavascriptInterface
    public String exec(String service, String action, String arguments) throws JSONException {
        CordovaPlugin plugin = plugins.get(service);
        CallbackContext callbackContext = new CallbackContext();
        if (plugin == null) {
            callbackContext.status = "CLASS_NOT_FOUND_EXCEPTION";
        } else if (!plugin.execute(action, new CordovaArgs(new JSONArray(arguments)), callbackContext)
                && callbackContext.status == null) {
            callbackContext.status = "INVALID_ACTION";
        }
        return new JSONObject().put("status", callbackContext.status).put("message", callbackContext.message).toString();
    }
}
