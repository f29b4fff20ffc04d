/*
 * Bridges Firebase Cloud Messaging to the app. The token, and the host, port and secret of each
 * request, are written to one private preferences file, and static getters read them back from any
 * Context. A received message also fills the PushRequest singleton in memory, flags a background
 * arrival in a second preferences file and raises a notification.
 */
package com.cylalor.authcontrolmobilehl.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cylalor.authcontrolmobilehl.domain.configuration.push.PushRequest;
import com.cylalor.authcontrolmobilehl.util.NotificationHelper;

import java.util.Map;

/**
 * Receives the push token and the push authentication requests. Both are kept in the private
 * "push" preferences, so the push screens can read them after the app was restarted.
 */
public class FirebaseMsgService extends FirebaseMessagingService {

    private static final String PREFS_NAME = "push";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_SECRET = "secret";

    /**
     * Keeps the new token. It is the push id sent when the device is provisioned.
     */
    @Override
    public void onNewToken(String token) {
        // apply writes to disk asynchronously, but the value is visible at once to getPushToken in
        // the same process.
        getPrefs(this).edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * Keeps the host, port and secret of the request, fills PushRequest with them and shows
     * the notification. When the app is not in the foreground, KEY_BG is set so MainActivity
     * reopens on the push screen.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A field missing from the message yields null here.
        Map<String, String> data = message.getData();
        String host = data.get(KEY_HOST);
        String port = data.get(KEY_PORT);
        String secret = data.get(KEY_SECRET);

        // Stored before PushRequest is filled, so the getters still see the request if the
        // in-memory singleton is lost with the process. Putting null for a missing field removes
        // that key, so its getter returns null again.
        getPrefs(this).edit()
                .putString(KEY_HOST, host)
                .putString(KEY_PORT, port)
                .putString(KEY_SECRET, secret)
                .apply();

        PushRequest request = PushRequest.getInstance();
        // The token comes from the preferences, not from the message, so it is null if onNewToken
        // has not yet run.
        request.setToken(getPushToken(this));
        request.setHost(host);
        request.setPort(port);
        request.setSecret(secret);

        SharedPreferences flags = getSharedPreferences("_", Context.MODE_PRIVATE);
        // KEY_FG defaults to false, so when it was never written the app is treated as not in the
        // foreground.
        if (!flags.getBoolean("KEY_FG", false)) {
            flags.edit().putBoolean("KEY_BG", true).apply();
        }

        NotificationHelper.showNotification(this);
    }

    /**
     * Get the kept push token. Not named getToken: the framework's Context declares a static
     * getToken(Context) returning IBinder, which a String method of that name would clash with.
     * @return the push token, or null if none was received
     */
    public static String getPushToken(Context context) {
        return getPrefs(context).getString(KEY_TOKEN, null);
    }

    /**
     * Get the host of the last push request.
     * @return the host, or null if no request was received
     */
    public static String getHost(Context context) {
        return getPrefs(context).getString(KEY_HOST, null);
    }

    /**
     * Get the secret of the last push request, the text shown to the user.
     * @return the secret, or null if no request was received
     */
    public static String getSecret(Context context) {
        return getPrefs(context).getString(KEY_SECRET, null);
    }

    /**
     * Get the port of the last push request.
     * @return the port, or null if no request was received
     */
    public static String getPort(Context context) {
        return getPrefs(context).getString(KEY_PORT, null);
    }

    /**
     * Every getter and both callbacks use this one file name, which is what lets the service and
     * the screens share the values.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
