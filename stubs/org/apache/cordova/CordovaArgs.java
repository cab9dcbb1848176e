/*
 * Stand-in for Apache Cordova 3.x for Android (org.apache.cordova), the host that shows the
 * web app and loads its plugins: only the members that this project calls.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaArgs {

    private final JSONArray baseArgs;

    public CordovaArgs(JSONArray args) {
        this.baseArgs = args;
    }

    public String getString(int index) throws JSONException {
        return baseArgs.getString(index);
    }
}
