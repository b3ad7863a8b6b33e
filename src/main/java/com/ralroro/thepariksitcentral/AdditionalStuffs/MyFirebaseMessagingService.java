/*
 * Receives Firebase Cloud Messaging pushes and token refreshes for the app. A data message whose
 * "type" is "notification" and that carries a "message" becomes a system notification that opens
 * the login screen; any other data is only logged. A refreshed token is saved in the shared
 * preferences under "firebase_token", where LoginActivity also reads it for its login request. The
 * token is then posted to the server with the stored uid and pass, but only when the device is
 * online and a uid is stored.
 */
package com.ralroro.thepariksitcentral.AdditionalStuffs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralroro.thepariksitcentral.CheckConnectivity;
import com.ralroro.thepariksitcentral.LoginActivity;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Wrapping the data map in a JSONObject makes getString throw when "type" is absent, so
        // such a message skips the notification and lands in the catch, while the logging below
        // still runs.
        JSONObject data = new JSONObject(remoteMessage.getData());
        try {
            String type = data.getString("type");
            // Any other "type" value, or a "notification" message without a "message" key, shows
            // nothing.
            if(type.equals("notification")) {
                if(data.has("message")){
                    sendNotification(data.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            scheduleJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Stores the refreshed token and sends it to the server.
     */
    @Override
    public void onNewToken(String token) {
        // The token is stored before any upload is tried, so a skipped or failed upload still
        // leaves it for LoginActivity to send along with the credentials.
        SharedPreferences prefs = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Log.d(TAG, "Refreshed token: " + token);
        editor.putString("firebase_token", token);
        editor.apply();
        sendRegistrationToServer(token);

    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Sends the token to the server for the logged-in user.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Nothing is sent unless the device is online and a uid is stored; "false" is the default
        // that means no login has been saved, and in that case the method returns silently.
        CheckConnectivity checkConnectivity = new CheckConnectivity(this);
        boolean connected = checkConnectivity.checkConnectivity();
        if(connected) {
            SharedPreferences prefs = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
            String uid = prefs.getString("uid", "false");
            String pass = prefs.getString("pass", "false");
            if (!uid.equals("false")) {
                // The networking library has to be initialized before a request is built, and this
                // service can run without any screen having done so.
                AndroidNetworking.initialize(getApplicationContext());
                AndroidNetworking.post(Utils.firebaseToken)
                        .addBodyParameter("uid", uid)
                        .addBodyParameter("pass", pass)
                        .addBodyParameter("token", token)
                        .setTag("UpdateToken")
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // The "success" value is read only to check that the reply is
                                    // well formed; its value is not acted on, and a missing field
                                    // is just logged.
                                    response.getString("success");
                                } catch (JSONException e) {
                                    Log.d(TAG, "EXCEPTIONHERE");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                // A network or server failure is only logged; the token stays
                                // saved in preferences.
                                Log.d(TAG, "ERRORHERE");
                            }
                        });
            }
        }else {
            // onNewToken runs on a worker thread: the toast is shown from the main one
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "No Internet. Token Failed", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // Tapping the notification opens LoginActivity, which forwards to the home screen when a
        // login is already stored; CLEAR_TOP removes activities above an existing instance of it.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With FLAG_ONE_SHOT the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(getString(R.string.fcm_message))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset the user's settings for
            // it, so doing this on every message is harmless.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
