/*
 * Stand-in for Apache Cordova 3.x for Android (org.apache.cordova), the host that shows the
 * web app and loads its plugins: only the members that this project calls.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/** The app's configuration, read from res/xml/config.xml. */
public class Config {

    private static String startUrl;
    private static final Map<String, String> plugins = new LinkedHashMap<String, String>();

    public static void init(Activity activity) {
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        XmlResourceParser xml = activity.getResources().getXml(id);
        String feature = null;
        plugins.clear();
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("content".equals(xml.getName())) {
                    // Always prefixes the asset folder, even to a src with a scheme, unlike
                    // Cordova, which keeps such URLs.
                    startUrl = "file:///android_asset/www/" + xml.getAttributeValue(null, "src");
                } else if ("feature".equals(xml.getName())) {
                    feature = xml.getAttributeValue(null, "name");
                } else if ("param".equals(xml.getName()) && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    plugins.put(feature, xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("config.xml can not be read", e);
        } finally {
            xml.close();
        }
    }

    public static String getStartUrl() {
        return startUrl;
    }

    /** Plugin class names by service name. */
    static Map<String, String> getPlugins() {
        return plugins;
    }
}
