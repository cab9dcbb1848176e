/*
 * Stand-in for Apache Cordova 3.x for Android (org.apache.cordova), the host that shows the
 * web app and loads its plugins: only the members that this project calls.
 */
package org.apache.cordova;

/** What a plugin answers to one call of the page. */
public class CallbackContext {

    String status;
    String message;

    /**
     * Only records; Cordova sends.
     */
    public void success() {
        status = "OK";
    }

    public void error(String message) {
        status = "ERROR";
        this.message = message;
    }
}
