/*
 * Stand-in for Apache Cordova 3.x for Android (org.apache.cordova), the host that shows the
 * web app and loads its plugins: only the members that this project calls.
 */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    Activity getActivity();
}
