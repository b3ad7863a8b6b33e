/*
 * Checks three actions of Home_of_all_Fragments: feedback and logout started from the drawer, and
 * the version check run when Home starts. Each test begins with a fresh sign-in and a new Home,
 * and keeps the app's shared preferences so it can alter the stored password or read what logout
 * removed. lastKept returns the server's record of the most recent request of a given kind.
 */
package com.ralroro.thepariksitcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import stubserver.StubServer;

/** Jobs 14 (feedback), 15 (logout) and 18 (update check), all started from Home's drawer or start. */
@RunWith(RobolectricTestRunner.class)
public class DrawerActionsTest {
    private Home_of_all_Fragments home;
    private SharedPreferences prefs;

    @BeforeClass
    public static void server() {
        // The server is started once per class, while the @Before method runs before each test.
        TestSupport.startServer();
    }

    @Before
    public void openHome() {
        TestSupport.signIn();
        home = HomeShellTest.openHome(new Intent());
        prefs = home.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This takes the last entry that StubServer.kept recorded, so an empty list would make get(-1)
     * throw IndexOutOfBoundsException.
     */
    static String lastKept(String what) {
        List<String> kept = StubServer.kept(what);
        return kept.get(kept.size() - 1);
    }

    private void sendFeedback(String text) {
        HomeShellTest.drawerTap(home, R.id.nav_feedback);
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.feedbackText);
        field.setText(text);
        ((LinearLayout) field.getParent()).getChildAt(1).performClick();
        // The post completes off the main thread, so the test waits for whichever toast comes
        // first.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void feedbackIsPostedAndKept() {
        sendFeedback("More mock tests please");
        assertEquals("FeedBack Submitted Successfully!", ShadowToast.getTextOfLatestToast());
        String last = lastKept("feedback");
        assertTrue(last, last.contains("More mock tests please") && last.contains("S1001"));
    }

    @Test
    public void refusedFeedbackToastsFailure() {
        // With a changed stored password, the server refuses the post and the failure toast is
        // shown.
        prefs.edit().putString("pass", "stale").commit();
        sendFeedback("Hello");
        assertEquals("Feedback Submission failed. Please try again!", ShadowToast.getTextOfLatestToast());
    }

    private void confirmLogout() {
        HomeShellTest.drawerTap(home, R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the positive button queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logoutClearsTheSignInAndOpensLogin() {
        confirmLogout();
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Logout removes uid and stores the string "false" under isAppAccessible. The server also
        // records a logout request carrying the user id.
        assertNull(prefs.getString("uid", null));
        assertEquals("false", prefs.getString("isAppAccessible", null));
        assertTrue(lastKept("logout").contains("S1001"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutOfflineKeepsTheSignIn() {
        // With no active network, logout stops at the toast and the stored uid stays.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        confirmLogout();
        assertEquals("Can't Signout. No Internet.", ShadowToast.getTextOfLatestToast());
        assertEquals("S1001", prefs.getString("uid", null));
    }

    /** Home's first start in a process checks the server's version (the stand-in's is "100"). */
    private void startProcessAndOpenHome() throws Exception {
        // RUN_ONCE is a private static flag. Setting it back to true by reflection before each
        // open lets that Home start run the version check again.
        Field runOnce = Home_of_all_Fragments.class.getDeclaredField("RUN_ONCE");
        runOnce.setAccessible(true);
        runOnce.set(null, true);
        // AsyncTask work then runs at once on the calling thread, so the check has finished when
        // idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HomeShellTest.openHome(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerServerVersionAsksToUpdate() throws Exception {
        startProcessAndOpenHome();
        // While the installed version is not older than the server's, no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Lowering the installed versionName makes the second start find the server's version
        // newer.
        shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).versionName = "0.9.0";
        startProcessAndOpenHome();
        assertEquals("NEW VERSION", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
