/*
 * Exercises the Home shell: switching tabs from the bottom bar and the drawer, the "goto" extra,
 * pressing back twice to leave, the kiosk prompt hidden behind the student id, and drawer items
 * that start other activities. openHome and drawerTap are package-visible and are also used by
 * DrawerActionsTest. drawerTap fires a drawer item, drains the main looper and returns the intent
 * that the item started, or null if it started none. Activities reached from the drawer are then
 * built from those intents to check what they show or load.
 */
package com.ralroro.thepariksitcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.ralroro.thepariksitcentral.AdditionalStuffs.ExamTimeTableWebsite;
import com.ralroro.thepariksitcentral.AdditionalStuffs.OfficialWebsite;
import com.ralroro.thepariksitcentral.AdditionalStuffs.Wallet;
import com.ralroro.thepariksitcentral.AnalysisFragment.AnalysisFragment;
import com.ralroro.thepariksitcentral.HomeFragment.HomeFragment;
import com.ralroro.thepariksitcentral.StudyFragment.StudyFragment;
import com.ralroro.thepariksitcentral.TestsFragment.ListExam.TestsFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 (home shell), 16 (web pages, share, rate) and 17 (wallet). */
@RunWith(RobolectricTestRunner.class)
public class HomeShellTest {

    @BeforeClass
    public static void server() {
        // The server is started once per class.
        TestSupport.startServer();
    }

    @Before
    public void signIn() {
        TestSupport.signIn();
    }

    /** Opens Home as LoginActivity does, with the storage permissions granted (else Dexter's activity). */
    static Home_of_all_Fragments openHome(Intent intent) {
        TestSupport.grantPermissions();
        return Robolectric.buildActivity(Home_of_all_Fragments.class, intent).setup().get();
    }

    static Intent drawerTap(Home_of_all_Fragments home, int id) {
        ((NavigationView) home.findViewById(R.id.nav_view_2)).getMenu().performIdentifierAction(id, 0);
        idle();
        // getNextStartedActivity also removes the intent, so each tap's result can be read only
        // once.
        return shadowOf(home).getNextStartedActivity();
    }

    private static Object tab(Home_of_all_Fragments home) {
        // The fragment currently in the container is the tab being shown.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bottomBarAndDrawerSwitchTabsInStep() {
        Home_of_all_Fragments home = openHome(new Intent());
        assertTrue(tab(home) instanceof HomeFragment);
        assertEquals("Asha Verma", ((TextView) home.findViewById(R.id.sidebar_student_name)).getText().toString());
        assertEquals("S1001", ((TextView) home.findViewById(R.id.sidebar_student_id)).getText().toString());
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view_2)).getMenu();
        Menu bottom = ((BottomNavigationView) home.findViewById(R.id.navigation)).getMenu();

        // A bottom-bar click both switches the tab and checks the matching drawer item; the drawer
        // tap below tests the reverse direction.
        home.findViewById(R.id.navigation_study).performClick();
        idle();
        assertTrue(tab(home) instanceof StudyFragment);
        assertTrue(drawer.findItem(R.id.nav_study).isChecked());

        drawerTap(home, R.id.nav_tests);
        assertTrue(tab(home) instanceof TestsFragment);
        assertTrue(bottom.findItem(R.id.navigation_tests).isChecked());

        // An item that is not a tab leaves the shown tab and both marks as they are.
        drawerTap(home, R.id.nav_wallet);
        assertTrue(tab(home) instanceof TestsFragment);
        assertTrue(bottom.findItem(R.id.navigation_tests).isChecked() && drawer.findItem(R.id.nav_tests).isChecked());
    }

    @Test
    public void gotoExtraOpensItsTab() {
        Home_of_all_Fragments home = openHome(new Intent().putExtra("goto", "analysis"));
        assertTrue(tab(home) instanceof AnalysisFragment);
        assertTrue(((BottomNavigationView) home.findViewById(R.id.navigation)).getMenu()
                .findItem(R.id.navigation_analysis).isChecked());
        // A fresh activity is built for the second extra.
        home = openHome(new Intent().putExtra("goto", "tests"));
        assertTrue(tab(home) instanceof TestsFragment);
    }

    @Test
    public void backTwiceLeaves() {
        Home_of_all_Fragments home = openHome(new Intent());
        // The first back press only warns. The second, right after it, moves the task to the back
        // instead of finishing the activity.
        home.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(home).isTaskMovedToBack());
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());
    }

    @Test
    public void fiveQuickTapsOnTheIdAskForTheKioskPassword() {
        Home_of_all_Fragments home = openHome(new Intent());
        // Five clicks in a row on the student id open the password dialog.
        for (int i = 0; i < 5; i++) {
            home.findViewById(R.id.sidebar_student_id).performClick();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A wrong password only toasts.
        assertEquals("Wrong Password!", ShadowToast.getTextOfLatestToast());
    }

    private static String loadedUrl(Class<? extends Activity> page, Intent intent) {
        Activity activity = Robolectric.buildActivity(page, intent).setup().get();
        // Both web pages use a WebView with the same id, and the shadow reports the last URL
        // loaded into it.
        return shadowOf((WebView) activity.findViewById(R.id.webViewOfficialPage)).getLastLoadedUrl();
    }

    @Test
    public void websitesLoadTheirPagesWithTheUid() {
        Home_of_all_Fragments home = openHome(new Intent());
        // Each page adds the source tag and the signed-in uid as query parameters to its base
        // address.
        assertEquals(Utils.officialWebsite + "?source=ralroroAndroidApp&uid=S1001",
                loadedUrl(OfficialWebsite.class, drawerTap(home, R.id.nav_site)));
        assertEquals(Utils.officialTimeTableWebsite + "?source=ralroroAndroidApp&uid=S1001",
                loadedUrl(ExamTimeTableWebsite.class, drawerTap(home, R.id.exam_time_table)));
    }

    @Test
    public void shareStartsAChooser() {
        Intent chooser = drawerTap(openHome(new Intent()), R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with the app's store page address.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.ralroro.thepariksitcentral"));
    }

    @Test
    public void rateOpensTheMarketOrToastsWithoutOne() {
        Home_of_all_Fragments home = openHome(new Intent());
        assertEquals("market://details?id=com.ralroro.thepariksitcentral",
                drawerTap(home, R.id.nav_rate).getDataString());
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the market intent now fails and the app toasts instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        drawerTap(home, R.id.nav_rate);
        assertEquals("Cannot find the App", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void walletOpens() {
        Intent wallet = drawerTap(openHome(new Intent()), R.id.nav_wallet);
        // The intent returned by the drawer tap is used to build the Wallet screen so its action
        // bar title can be checked.
        Wallet screen = Robolectric.buildActivity(Wallet.class, wallet).setup().get();
        assertEquals("Wallet", screen.getSupportActionBar().getTitle());
    }
}
