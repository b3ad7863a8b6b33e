/*
 * Robolectric tests of MyFirebaseMessagingService. A new token is saved in preferences and, when
 * online, sent to the StubServer with the signed-in uid. Offline, it is still saved and a toast is
 * shown, even when the call comes from a worker thread. Only data messages of type notification
 * produce a system notification carrying the message text.
 */
package com.ralroro.thepariksitcentral.AdditionalStuffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.ralroro.thepariksitcentral.TestSupport;
import com.ralroro.thepariksitcentral.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private MyFirebaseMessagingService service;

    @Before
    public void createService() {
        // Server and sign-in come first so the service finds a uid and pass in preferences when it
        // sends a token.
        TestSupport.startServer();
        TestSupport.signIn();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void newTokenIsStoredAndSentToTheServer() {
        // nanoTime makes the token unique, so the kept-token check cannot match one sent by an
        // earlier test.
        String token = "token-" + System.nanoTime();
        service.onNewToken(token);
        assertEquals(token, service.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("firebase_token", null));
        // the stand-in keeps a token only when uid and pass are right
        TestSupport.waitFor(() -> StubServer.kept("token").contains("{\"uid\":\"S1001\",\"token\":\"" + token + "\"}"));
    }

    @Test
    public void offlineTheTokenIsKeptForLaterAndTheUserTold() {
        // No active network makes the service take its offline path.
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.onNewToken("offline-token");
        assertEquals("offline-token", service.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("firebase_token", null));
        // The toast is posted to the main looper; idling it runs that work before the toast text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Internet. Token Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineTokenFromFirebaseWorkerThreadIsToldWithoutACrash() throws Exception {
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Throwable[] thrown = new Throwable[1];
        // Firebase may deliver a new token off the main thread; any throwable is captured here
        // because an exception on this thread would not fail the test by itself.
        Thread worker = new Thread(() -> {
            try {
                service.onNewToken("worker-token");
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        worker.start();
        worker.join();
        assertNull(thrown[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Internet. Token Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationMessageIsShownAndOtherTypesAreNot() {
        // A data message of type result must not produce a notification.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("type", "result").addData("message", "ignored").build());
        assertEquals(0, notifications().size());

        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("type", "notification").addData("message", "Exam EX092 opens at 10").build());
        assertEquals(1, notifications().size());
        // The notification's text is the message data field.
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Exam EX092 opens at 10", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
