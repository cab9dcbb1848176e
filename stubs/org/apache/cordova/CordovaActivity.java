/*
 * Stand-in for Apache Cordova 3.x for Android (org.apache.cordova), the host that shows the
 * web app and loads its plugins: only the members that this project calls.
 */
package org.apache.cordova;

import android.app.Activity;

import java.util.Map;

public class CordovaActivity extends Activity implements CordovaInterface {

    protected CordovaWebView appView;

    /** Creates the web view, shows it, and creates the plugins that res/xml/config.xml names. */
    public void init() {
        Config.init(this);
        appView = new CordovaWebView(this);
        setContentView(appView);
        for (Map.Entry<String, String> feature : Config.getPlugins().entrySet()) {
            try {
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(feature.getValue()).newInstance();
                plugin.initialize(this, appView);
                appView.addPlugin(feature.getKey(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + feature.getKey() + " can not be created", e);
            }
        }
    }

    public void loadUrl(String url) {
        // Needs init() first, unlike Cordova's loadUrl, which calls init itself.
        appView.loadUrl(url);
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
