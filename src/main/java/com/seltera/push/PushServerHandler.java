/*
 * Talks to the push server over HTTP for this device. The static entry points (register, update,
 * unregister, subscribe, subscriptions and test) read the server URL and credentials from the
 * PushManager's PushProperties. Each then calls a private worker that builds the request URL,
 * sends it through one of the post, get or delete helpers with a Basic authorization header, and
 * maps the HTTP status to a result. Workers throw IOException for network errors and for statuses
 * worth retrying, and UnrecoverableException for 400 and 404 replies. Most entry points retry the
 * first with a randomized, growing delay and stop at once on the second. All of them block the
 * calling thread, including while sleeping between attempts, and report failure as null or false.
 */
package com.seltera.push;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushServerHandler {

    private static final String TAG = "PushServerHandler";
    /**
     * Upper bound of the retry loops. The test loop starts its counter at 1, so it gets two
     * attempts while the others get three.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * In milliseconds. It is the fixed first delay for subscribe, subscriptions and test, and the
     * exclusive bound of the random first delay in register and update.
     */
    private static final int BACKOFF_MILLI_SECONDS = 5000;
    /**
     * One generator shared by every call to draw the delays between attempts.
     */
    private static final Random random = new Random();


    /**
     * Resolved through the PushManager instance for the context. The retrying methods other than
     * register call this inside the try, so each attempt reads the current URL and credentials.
     */
    private static PushProperties getPushProperties(final Context context) {
        return PushManager.getInstance(context).getPushProperties();
    }

    /**
     * Returns the Subscriber parsed from the server reply. It returns null when every attempt
     * fails, when the server answers 400, or when the thread is interrupted while waiting.
     */
    protected static Subscriber register(final Context context, final String registrationId) {
        Log.d(TAG, "Server action: Register");

        // The first delay is drawn uniformly from 0 to 4999 ms, so several devices failing
        // together do not retry in step.
        long backoff = random.nextInt(BACKOFF_MILLI_SECONDS);
        final PushProperties pushProperties = getPushProperties(context);

        // The protocol, token and language form fields are built once, before the loop, and the
        // same list is sent on every attempt.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PushConstants.PROTOCOL, pushProperties.getProtocol()));
        params.add(new BasicNameValuePair(PushConstants.TOKEN, registrationId));
        params.add(new BasicNameValuePair(PushConstants.LANGUAGE, getLanguageCode()));

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            Log.d(TAG, "Attempt #" + i + " to register");
            try {
                return registerSubscriber(pushProperties, params);
            } catch (IOException e) {
                Log.w(TAG, "Failed to register on attempt " + (i + 1));
                if (i < MAX_ATTEMPTS) {
                    try {
                        // Wait before the next attempt. On interrupt, the flag is set again so
                        // callers can still see it, and the loop ends with the failure result.
                        Thread.sleep(backoff);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    // The next delay is random in 0 to twice the previous one, inclusive; for
                    // example, 5000 gives a draw from 0 to 10000 ms. The bound is computed as a
                    // long before narrowing to int, and with at most three attempts it stays near
                    // 20000 at most.
                    backoff = random.nextInt((int) (2L * backoff) + 1);
                }
            } catch (UnrecoverableException e) {
                break;
            }
        }

        return null;
    }

    /**
     * Posts an empty form to the subscriber's own URL and returns true only on a 204. It uses the
     * same retry scheme as register, including the random first delay. Replies of 400 or 404 end
     * the loop without further attempts.
     */
    public static boolean update(final Context context, final String subscriberId) {
        Log.d(TAG, "Server action: Update registration");

        long backoff = random.nextInt(BACKOFF_MILLI_SECONDS);

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            Log.d(TAG, "Attempt #" + i + " to update registration");
            try {
                final PushProperties pushProperties = getPushProperties(context);
                return updateSubscriberRegistration(pushProperties, subscriberId);
            } catch (IOException e) {
                Log.w(TAG, "Failed to update registration on attempt " + (i + 1));
                if (i < MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    // Same random delay with a doubling bound as in register.
                    backoff = random.nextInt((int) (2L * backoff) + 1);
                }
            } catch (UnrecoverableException e) {
                break;
            }
        }

        return false;
    }

    /**
     * Makes a single attempt with no retry and no delay. A 204 gives true; a network error, a 400,
     * a 404 or any other status gives false.
     */
    protected static boolean unregister(final Context context, final String subscriberId) {
        Log.d(TAG, "Server action: Unregister");
        try {
            final PushProperties pushProperties = getPushProperties(context);
            return unregisterSubscriber(pushProperties, subscriberId);
        } catch (IOException e) {
            return false;
        } catch (UnrecoverableException e) {
            return false;
        }
    }

    /**
     * events is sent as the raw JSON request body, such as the object built by
     * PushUtilities.getEventsJson. Unlike register and update, the first delay is a fixed 5000 ms,
     * so the second wait is drawn from 0 to 10000 ms.
     */
    protected static boolean subscribe(final Context context, final String subscriberId, final String events) {
        Log.d(TAG, "Server action: Subscribe");

        long backoff = BACKOFF_MILLI_SECONDS;

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            Log.d(TAG, "Attempt #" + i + " to subscribe");
            try {
                final PushProperties pushProperties = getPushProperties(context);
                return subscribeToEvents(pushProperties, subscriberId, events);
            } catch (IOException e) {
                Log.w(TAG, "Failed to subscribe to events on attempt " + (i + 1));
                if (i < MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    backoff = random.nextInt((int) (2L * backoff) + 1);
                }
            } catch (UnrecoverableException e) {
                break;
            }
        }

        return false;
    }

    /**
     * Returns the parsed subscription list, which is empty when the reply lists no events. It
     * returns null when every attempt fails, when the server replies 400 or 404, or when the
     * thread is interrupted.
     */
    protected static ArrayList<Subscription> subscriptions(final Context context, final String subscriberId) {
        Log.d(TAG, "Server action: Get subscriptions");

        long backoff = BACKOFF_MILLI_SECONDS;

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            Log.d(TAG, "Attempt #" + i + " to get subscriptions");
            try {
                final PushProperties pushProperties = getPushProperties(context);
                return getEventSubscriptions(pushProperties, subscriberId);
            } catch (IOException e) {
                Log.w(TAG, "Failed to get subscriptions on attempt " + (i + 1));
                if (i < MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    backoff = random.nextInt((int) (2L * backoff) + 1);
                }
            } catch (UnrecoverableException e) {
                break;
            }
        }

        return null;
    }

    /**
     * Asks the server to send a test push to this subscriber. Because the counter starts at 1,
     * there are at most two attempts, with a fixed 5000 ms first delay.
     */
    protected static boolean test(final Context context, final String subscriberId) {
        Log.d(TAG, "Server action: Send test push");

        long backoff = BACKOFF_MILLI_SECONDS;

        for (int i = 1; i < MAX_ATTEMPTS; i++) {
            Log.d(TAG, "Attempt #" + i + " to get push");
            try {
                final PushProperties pushProperties = getPushProperties(context);
                return sendTestPush(pushProperties, subscriberId);
            } catch (IOException e) {
                Log.w(TAG, "Failed to send test push on attempt " + (i + 1));
                if (i < MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    backoff = random.nextInt((int) (2L * backoff) + 1);
                }
            } catch (UnrecoverableException e) {
                break;
            }
        }

        return false;
    }

    /**
     * POSTs the form to the subscribers collection. A 200 means the token was already known and a
     * 201 that it was created; both bodies are parsed the same way. A 400 becomes unrecoverable,
     * and any other status becomes an IOException so the caller retries.
     */
    private static Subscriber registerSubscriber(final PushProperties pushProperties, final ArrayList<NameValuePair> params) throws IOException, UnrecoverableException {
        final String authorizationHeader = getAuthorization(pushProperties);
        final String url = pushProperties.getServerUrl() + PushConstants.SUBSCRIBERS_URL_PATH;
        final HttpResponse response = post(url, authorizationHeader, params);

        Subscriber subscriber = null;
        final int status = response.getStatusLine().getStatusCode();
        switch (status) {
            case 200:
                Log.d(TAG, "Subscriber previously registered (HTTP status code: " + status + ")");
                // Reading the entity consumes the response body. parseSubscriber never returns
                // null, so a 200 or 201 always yields a Subscriber, even when the body is not
                // valid JSON.
                subscriber = parseSubscriber(EntityUtils.toString(response.getEntity()));
                break;
            case 201:
                Log.d(TAG, "Subscriber successfully registered (HTTP status code: " + status + ")");
                subscriber = parseSubscriber(EntityUtils.toString(response.getEntity()));
                break;
            case 400:
                Log.d(TAG, "Invalid specified registration id or protocol (HTTP status code: " + status + ")");
                throw new UnrecoverableException("HTTP status code " + status);
            default:
                Log.d(TAG, "Subscriber registration failed (HTTP status code: " + status + ")");
                throw new IOException("HTTP status code " + status);
        }
        
        return subscriber;
    }

    /**
     * The URL is the server URL, then the subscriber path, then the id appended as given. The body
     * is an empty form, and success is judged by the status alone.
     */
    private static boolean updateSubscriberRegistration(final PushProperties pushProperties, final String subscriberId) throws IOException, UnrecoverableException {
        final String authorization = getAuthorization(pushProperties);
        final String url = pushProperties.getServerUrl() + PushConstants.SUBSCRIBER_URL_PATH + subscriberId;
        final HttpResponse response = post(url, authorization, new ArrayList<NameValuePair>());
        final int status = response.getStatusLine().getStatusCode();
        switch (status) {
            case 204:
                Log.d(TAG, "Subscriber info edited successfully (HTTP status code: " + status + ")");
                return true;
            case 400:
                Log.d(TAG, "Format of the subscriber id or a field value is invalid (HTTP status code: " + status + ")");
                throw new UnrecoverableException("HTTP status code " + status);
            case 404:
                Log.d(TAG, "The specified subscriber does not exist (HTTP status code: " + status + ")");
                throw new UnrecoverableException("HTTP status code " + status);
            default:
                Log.d(TAG, "Subscriber registration update failed (HTTP status code: " + status + ")");
                throw new IOException("HTTP status code " + status);
        }
    }

    /**
     * Same URL as the update, sent as DELETE. A 400 or 404 is unrecoverable; any other status
     * except 204 becomes an IOException.
     */
    private static boolean unregisterSubscriber(final PushProperties pushProperties, final String subscriberId) throws IOException, UnrecoverableException {
        final String authorization = getAuthorization(pushProperties);
        final String url = pushProperties.getServerUrl() + PushConstants.SUBSCRIBER_URL_PATH + subscriberId;
        final HttpResponse response = delete(url, authorization);
        final int status = response.getStatusLine().getStatusCode();
        switch (status) {
            case 204:
                Log.d(TAG, "Subscriber unregistered successfully (HTTP status code: " + status + ")");
                return true;
            case 400:
                Log.d(TAG, "Invalid subscriber id format (HTTP status code: " + status + ")");
                throw new UnrecoverableException("HTTP status code " + status);
            case 404:
                Log.d(TAG, "The specified subscriber does not exist (HTTP status code: " + status + ")");
                throw new UnrecoverableException("HTTP status code " + status);
            default:
                Log.d(TAG, "Subscriber unregistration failed (HTTP status code: " + status + ")");
                throw new IOException("HTTP status code " + status);
        }
    }

    /**
     * Posts events as JSON to the subscriber's subscriptions URL. A 200, 201 or 204 counts as
     * success, and the response body is not read.
     */
    private static boolean subscribeToEvents(final PushProperties pushProperties, final String subscriberId, final String events) throws IOException, UnrecoverableException {
        final String authorization = getAuthorization(pushProperties);
        final String url = pushProperties.getServerUrl() + PushConstants.SUBSCRIBER_URL_PATH + subscriberId + PushConstants.SUBSCRIPTIONS_URL_PATH;
        final HttpResponse response = post(url, authorization, events);
        final int status = response.getStatusLine().getStatusCode();
        switch (status) {
            case 200:
                Log.d(TAG, "Subscription succeeded (HTTP status code: " + status + ")");
                return true;
            case 201:
                Log.d(TAG, "Subscription successfully created (HTTP status code: " + status + ")");
                return true;
            case 204:
                Log.d(TAG, "Subscription successfully updated (HTTP status code: " + status + ")");
                return true;
            case 400:
                Log.d(TAG, "Invalid subscriber id event name format (HTTP status code: " + status + ")");
                throw new UnrecoverableException("HTTP status code " + status);
            case 404:
                Log.d(TAG, "The specified subscriber does not exist (HTTP status code: " + status + ")");
                throw new UnrecoverableException("HTTP status code " + status);
            default:
                Log.d(TAG, "Subscription failed (HTTP status code: " + status + ")");
                throw new IOException("HTTP status code " + status);
        }
    }

    /**
     * GETs the same subscriptions URL. Only a 200 succeeds, and its body is handed to
     * parseSubscriptions.
     */
    private static ArrayList<Subscription> getEventSubscriptions(final PushProperties pushProperties, final String subscriberId) throws IOException, UnrecoverableException {
        final String authorization = getAuthorization(pushProperties);
        final String url = pushProperties.getServerUrl() + PushConstants.SUBSCRIBER_URL_PATH + subscriberId + PushConstants.SUBSCRIPTIONS_URL_PATH;
        final HttpResponse response = get(url, authorization);
        final int status = response.getStatusLine().getStatusCode();
        switch (status) {
            case 200:
                Log.d(TAG, "Getting subscriptions succeeded (HTTP status code: " + status + ")");
                return parseSubscriptions(EntityUtils.toString(response.getEntity()));
            case 400:
                Log.d(TAG, "Invalid subscriber id format (HTTP status code: " + status + ")");
                throw new UnrecoverableException("HTTP status code " + status);
            case 404:
                Log.d(TAG, "The specified subscriber does not exist (HTTP status code: " + status + ")");
                throw new UnrecoverableException("HTTP status code " + status);
            default:
                Log.d(TAG, "Getting subscriptions failed (HTTP status code: " + status + ")");
                throw new IOException("HTTP status code " + status);
        }
    }

    /**
     * Posts an empty form to the subscriber's test path. A 200 or 201 returns true; any other
     * status throws.
     */
    private static boolean sendTestPush(final PushProperties pushProperties, final String subscriberId) throws IOException, UnrecoverableException {
        final String authorization = getAuthorization(pushProperties);
        final String url = pushProperties.getServerUrl() + PushConstants.SUBSCRIBER_URL_PATH + subscriberId + PushConstants.TEST_URL_PATH;
        final HttpResponse response = post(url, authorization, new ArrayList<NameValuePair>());
        final int status = response.getStatusLine().getStatusCode();
        switch (status) {
            case 200:
                Log.d(TAG, "Subscriber exists, information returned (HTTP status code: " + status + ")");
                return true;
            case 201:
                Log.d(TAG, "Push created (HTTP status code: " + status + ")");
                return true;
            case 400:
                Log.d(TAG, "Invalid subscriber id format (HTTP status code: " + status + ")");
                throw new UnrecoverableException("HTTP status code " + status);
            case 404:
                Log.d(TAG, "The specified subscriber does not exist (HTTP status code: " + status + ")");
                throw new UnrecoverableException("HTTP status code " + status);
            default:
                Log.d(TAG, "Event subscription failed (HTTP status code: " + status + ")");
                throw new IOException("HTTP status code " + status);
        }
    }

    /**
     * Fills a new Subscriber from the JSON reply. Missing keys leave 0 in the timestamps and empty
     * strings in the text fields, the opt* defaults. If the body cannot be parsed, the error is
     * printed and the blank Subscriber is still returned.
     */
    private static Subscriber parseSubscriber(final String response) {
        Subscriber subscriber = new Subscriber();

        try {
            JSONObject jsonObject = new JSONObject(response);
            subscriber.setCreated(jsonObject.optLong(PushConstants.CREATED));
            subscriber.setUpdated(jsonObject.optLong(PushConstants.UPDATED));
            subscriber.setProtocol(jsonObject.optString(PushConstants.PROTOCOL));
            subscriber.setRegistrationId(jsonObject.optString(PushConstants.TOKEN));
            subscriber.setLanguage(jsonObject.optString(PushConstants.LANGUAGE));
            subscriber.setSubscriberId(jsonObject.optString(PushConstants.ID));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return subscriber;
    }

    /**
     * Expects one top-level key per event name, each mapped to an object that may hold the
     * ignore-message flag. A missing flag reads as false. A body that cannot be parsed gives an
     * empty list.
     */
    private static ArrayList<Subscription> parseSubscriptions(final String response) {
        ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

        try {
            JSONObject jsonObject = new JSONObject(response);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                Subscription subscription = new Subscription();
                String event = iterator.next();
                subscription.setEvent(event);
                // getJSONObject throws when a value is not an object. The loop then stops, and the
                // entries already collected are returned.
                subscription.setIgnoreMessage(jsonObject.getJSONObject(event).optBoolean(PushConstants.IGNORE_MESSAGE));
                subscriptions.add(subscription);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return subscriptions;
    }

    /**
     * Creates a fresh DefaultHttpClient for every request, so no connection state is shared
     * between calls. The parameters are sent form-urlencoded in UTF-8, and an empty list gives an
     * empty body. The response is returned unread; the caller consumes its entity.
     */
    private static HttpResponse post(final String url, final String authorization, final ArrayList<NameValuePair> params) throws IOException {
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader(PushConstants.AUTHORIZATION, authorization);
        httpPost.setHeader(PushConstants.CONTENT_TYPE, PushConstants.ENTITY_URLENCODED);
        httpPost.setEntity(new UrlEncodedFormEntity(params, PushConstants.ENCODING_UTF8));
        return httpClient.execute(httpPost);
    }

    /**
     * Works like the form variant but sends content unchanged as a UTF-8 body with the JSON
     * content type.
     */
    private static HttpResponse post(final String url, final String authorization, final String content) throws IOException {
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader(PushConstants.AUTHORIZATION, authorization);
        httpPost.setHeader(PushConstants.CONTENT_TYPE, PushConstants.ENTITY_JSON);
        httpPost.setEntity(new StringEntity(content, PushConstants.ENCODING_UTF8));
        return httpClient.execute(httpPost);
    }

    /**
     * Sends only the authorization header, with no body and no content type.
     */
    private static HttpResponse get(final String url, final String authorization) throws IOException {
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpUriRequest httpGet = new HttpGet(url);
        httpGet.addHeader(PushConstants.AUTHORIZATION, authorization);
        return httpClient.execute(httpGet);
    }
    
    private static HttpResponse delete(final String url, final String authorization) throws IOException {
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpUriRequest delete = new HttpDelete(url);
        delete.addHeader(PushConstants.AUTHORIZATION, authorization);
        return httpClient.execute(delete);
    }

    /**
     * The language code of the default locale, such as "en". register sends it as the subscriber's
     * language.
     */
    private static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Builds a Basic value: "username:password" encoded as UTF-8, then Base64 with NO_WRAP so that
     * no line break ends up in the header. For example, user a and password b give the scheme
     * constant, a space, then YTpi. The value is rebuilt on every request.
     */
    private static String getAuthorization(final PushProperties pushProperties) throws UnsupportedEncodingException {
        final String username = pushProperties.getUsername();
        final String password = pushProperties.getPassword();
        final String loginPassword = username + ":" + password;
        return PushConstants.BASIC + " " + Base64.encodeToString(loginPassword.getBytes(PushConstants.ENCODING_UTF8), Base64.NO_WRAP);
    }

    /**
     * Checked exception for server replies that retrying cannot fix (400 and 404). The retry loops
     * break on it instead of sleeping.
     */
    private static class UnrecoverableException extends Exception {
        private UnrecoverableException() {
        }

        private UnrecoverableException(String message) {
            super(message);
        }
    }
}
