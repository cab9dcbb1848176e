/*
 * Holds the shared string and number keys that tie the push classes together: action codes passed
 * from PushManager to PushIntentService, broadcast actions sent back to the app, preference and
 * property keys, and values for server requests. The values are part of the contract with outside
 * code, since apps filter broadcasts by the action strings and write push.properties with the
 * property keys.
 */
package com.seltera.push;

public final class PushConstants {
    protected static final long BACKOFF_MILLI_SECONDS = 5000;
    protected static final int MAX_ATTEMPTS = 3;
    
    /**
     * Action codes stored under EXTRA_ACTION by PushIntentService.getIntent and switched on in
     * onHandleIntent; SERVER_ACTION_NONE is the default for a missing extra and matches no case,
     * so such an intent does nothing.
     */
    protected static final int SERVER_ACTION_NONE = 0;
    protected static final int SERVER_ACTION_REGISTER = 1;
    protected static final int SERVER_ACTION_UPDATE_REGISTRATION = 2;
    protected static final int SERVER_ACTION_SUBSCRIBE_TO_EVENTS = 3;
    protected static final int SERVER_ACTION_SEND_TEST_PUSH = 4;
    protected static final int SERVER_ACTION_GET_EVENT_SUBSCRIPTIONS = 5;
    
    /**
     * Extra keys on the service intent: regId carries the GCM registration id for
     * SERVER_ACTION_REGISTER, events carries the event set already serialized as a JSON array.
     */
    protected static final String EXTRA_ACTION = "action";
    protected static final String EXTRA_REGISTRATION_ID = "regId";
    protected static final String EXTRA_EVENTS = "events";

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    protected static final String PUSH_INTENT_SERVICE_CLASS_NAME = "PushIntentService";
    /**
     * Must equal the real package and class name of GCMIntentService, because GCMPushReceiver
     * returns it to the GCM library to start that service.
     */
    protected static final String GCM_INTENT_SERVICE_CLASS_NAME = "com.seltera.push.GCMIntentService";
    
    /**
     * Broadcast actions sent to the app; PushManager.setIntentReceiver registers a receiver for
     * each one, and receivers must match on these string values rather than the constant names.
     */
    public static final String REGISTRATION_SUCCEEDED = "com.seltera.push.REGISTRATION_SUCCEEDED";
    public static final String REGISTRATION_FAILED = "com.seltera.push.REGISTRATION_FAILED";
    public static final String REGISTRATION_UPDATE_SUCCEEDED = "com.seltera.push.REGISTRATION_UPDATE_SUCCEEDED";
    public static final String REGISTRATION_UPDATE_FAILED = "com.seltera.push.REGISTRATION_UPDATE_FAILED";
    public static final String UNREGISTRATION_SUCCEEDED = "com.seltera.push.UNREGISTRATION_SUCCEEDED";
    public static final String UNREGISTRATION_FAILED = "com.seltera.push.UNREGISTRATION_FAILED";
    public static final String PUSH_MESSAGE_RECEIVED = "com.seltera.push.PUSH_RECEIVED";
    public static final String EVENT_SUBSCRIPTION_SUCCEEDED = "com.seltera.push.EVENT_SUBSCRIPTION_SUCCEEDED";
    public static final String EVENT_SUBSCRIPTION_FAILED = "com.seltera.push.EVENT_SUBSCRIPTION_FAILED";
    public static final String EVENT_SUBSCRIPTIONS_RECEIVED = "com.seltera.push.EVENT_SUBSCRIPTIONS_RECEIVED";
    public static final String EVENT_SUBSCRIPTIONS_RECEIVE_FAILED = "com.seltera.push.EVENT_SUBSCRIPTIONS_RECEIVE_FAILED";
    public static final String NOT_REGISTERED = "com.seltera.push.NOT_REGISTERED";
    
    /**
     * Extra key under which an ArrayList of Subscription parcelables travels on
     * EVENT_SUBSCRIPTIONS_RECEIVED.
     */
    public static final String EXTRA_SUBSCRIPTIONS = "subscriptions";
    
    /**
     * SharedPreferences file and keys used by PushPreferences; the events value is stored as a
     * JSON array string.
     */
    protected static final String PREFERENCES_FILE_NAME = "PushPreferences";
    protected static final String PREFERENCE_SUBSCRIBER_ID = "subscriberId";
    protected static final String PREFERENCE_EVENTS = "events";
    
    
    /**
     * Asset file and keys read by PushProperties.readPushProperties; each setting has a prod and a
     * dev variant, and inProduction picks which one the getters return.
     */
    protected static final String PROPERTIES_FILE_NAME = "push.properties";
    protected static final String PROPERTY_PRODUCTION_SERVER_URL = "prodServerUrl";
    protected static final String PROPERTY_PRODUCTION_USER_NAME = "prodUsername";
    protected static final String PROPERTY_PRODUCTION_PASSWORD = "prodPassword";
    protected static final String PROPERTY_PRODUCTION_PROTOCOL = "prodProtocol";
    protected static final String PROPERTY_DEVELOPMENT_SERVER_URL = "devServerUrl";
    protected static final String PROPERTY_DEVELOPMENT_USERNAME = "devUsername";
    protected static final String PROPERTY_DEVELOPMENT_PASSWORD = "devPassword";
    protected static final String PROPERTY_DEVELOPMENT_PROTOCOL = "devProtocol";
    protected static final String PROPERTY_SENDER_ID = "senderId";
    protected static final String PROPERTY_IN_PRODUCTION = "inProduction";
    
    protected static final String SUBSCRIBERS_URL_PATH = "/subscribers";
    protected static final String SUBSCRIBER_URL_PATH = "/subscriber/";
    protected static final String SUBSCRIPTIONS_URL_PATH = "/subscriptions";
    protected static final String TEST_URL_PATH = "/test";
    
    /**
     * The remaining values are standard HTTP media types, charset and header names, followed by
     * field names used in server requests.
     */
    protected static final String ENTITY_URLENCODED = "application/x-www-form-urlencoded";
    protected static final String ENTITY_JSON = "application/json";
    
    protected static final String ENCODING_UTF8 = "UTF-8";
    
    protected static final String AUTHORIZATION = "Authorization";
    protected static final String BASIC = "Basic";
    protected static final String CONTENT_TYPE = "Content-Type";
    
    protected static final String ID = "id";
    protected static final String CREATED = "created";
    protected static final String UPDATED = "updated";
    protected static final String TOKEN = "token";
    protected static final String PROTOCOL = "proto";
    protected static final String LANGUAGE = "lang";
    protected static final String IGNORE_MESSAGE = "ignore_message";
}
