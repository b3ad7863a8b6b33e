/*
 * Tests the sign-in screen against the server that TestSupport starts. The cases are an empty
 * field, a wrong and a right password, a failing network, an unregistered account, a first sign-in
 * without a profile, and a sign-in already stored. signIn builds a fresh LoginActivity, fills both
 * fields and clicks the button. Tests whose outcome follows a network reply wait for a toast or a
 * started activity before they assert.
 */
package com.ralroro.thepariksitcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.ralroro.thepariksitcentral.AdditionalStuffs.ProfileActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void server() {
        // The server is started once for the whole class.
        TestSupport.startServer();
    }

    /**
     * The activity is returned so the caller can inspect its toast, its started activity and its
     * views.
     */
    private LoginActivity signIn(String uid, String pass) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_userid)).setText(uid);
        ((EditText) activity.findViewById(R.id.input_password)).setText(pass);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void emptyFieldIsRefused() {
        // An empty field is refused before any request is made, so no wait is needed and nothing
        // is started.
        LoginActivity activity = signIn("S1001", "");
        assertEquals("Input Field cannot be empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordFails() {
        LoginActivity activity = signIn("S1001", "wrong");
        // The reply is awaited through the first toast that appears.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Login Failed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rightPasswordStoresTheUserAndOpensHome() {
        LoginActivity activity = signIn("S1001", "exam@123");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        SharedPreferences prefs = activity.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        // A successful sign-in stores the id, name and user type in the shared preferences, then
        // starts Home and finishes.
        assertEquals("S1001", prefs.getString("uid", null));
        assertEquals("Asha Verma", prefs.getString("uname", null));
        assertEquals("student", prefs.getString("usertype", null));
        assertEquals(Home_of_all_Fragments.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableServerHidesTheProgressAndSaysSo() {
        // every connection fails before it is made, as with no network
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Every connection attempt throws from here. The screen must still hide its
                // progress bar and show the network toast.
                throw new IllegalStateException("no network");
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            LoginActivity activity = signIn("S1001", "exam@123");
            TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Network Error. Try Again.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.findViewById(R.id.progressBarLogin).getVisibility());
        } finally {
            // This resets the default so that later tests connect normally.
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void unregisteredAccountShowsTheRedText() {
        LoginActivity activity = signIn("S1003", "gone33");
        // The test waits for this toast text specifically, rather than for any toast.
        TestSupport.waitFor(() -> "Not Registered".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uidpassIncorrct).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstSignInWithoutProfileOpensProfile() {
        // An account without a profile is sent to ProfileActivity, and the intent tells it which
        // screen it came from.
        LoginActivity activity = signIn("S1002", "newbie22");
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("loginActivity", next.getStringExtra("cameFrom"));
    }

    @Test
    public void storedSignInGoesStraightHome() {
        // With a sign-in already stored, LoginActivity starts Home during setup, without any
        // button being clicked.
        TestSupport.signIn();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Home_of_all_Fragments.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Home is left alone in the task: back from it never resumes this screen, which would start Home again
        assertTrue(activity.isFinishing());
    }
}
