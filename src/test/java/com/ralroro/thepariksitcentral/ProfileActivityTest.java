/*
 * Tests the profile screen under Robolectric against the local test server started by TestSupport.
 * Each test starts from the same stored sign-in, then fills or reads the school field, taps save
 * and checks where control goes next. Three outcomes are covered: first sign-in goes on to Home,
 * the drawer's path finishes back to Home, and a refused save stays put. The save answer arrives
 * from the network asynchronously, so each test waits with TestSupport.waitFor, which runs the
 * main looper until a condition holds.
 */
package com.ralroro.thepariksitcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.ralroro.thepariksitcentral.AdditionalStuffs.ProfileActivity;
import com.ralroro.thepariksitcentral.AdditionalStuffs.ProfileHelper;
import com.ralroro.thepariksitcentral.AdditionalStuffs.UserDetails;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the profile, from the first sign-in and from the drawer's picture. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * The app's private preferences file, reopened before each test; read for the server's update
     * stamp and written to force a refused save.
     */
    private SharedPreferences prefs;

    /**
     * Runs once for the class; startServer returns at once if something already answers on port
     * 443.
     */
    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    @Before
    public void signIn() {
        // The credentials are rewritten before every test, so the stale password set by the
        // refusal test does not carry into the next test.
        TestSupport.signIn();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds the activity through setup so its views exist, types the school and clicks save. It
     * returns without waiting, so callers must wait for the network result themselves.
     */
    private static ProfileActivity saveSchool(Intent intent, String school) {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        ((EditText) profile.findViewById(R.id.profileSchool)).setText(school);
        profile.findViewById(R.id.profileSave).performClick();
        return profile;
    }

    @Test
    public void firstSaveIsPostedKeptAndGoesHome() {
        // A cameFrom of loginActivity selects the first-sign-in path, where a successful save
        // starts Home rather than just finishing.
        ProfileActivity profile = saveSchool(new Intent().putExtra("cameFrom", "loginActivity"), "Hill Side School");
        assertEquals("Asha Verma", ((EditText) profile.findViewById(R.id.profileName)).getText().toString());
        // Peek leaves the started intent queued, so the next line can still take it with
        // getNextStartedActivity.
        TestSupport.waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertEquals(Home_of_all_Fragments.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        UserDetails kept = new ProfileHelper(profile).getProfileLocal();
        assertEquals("Hill Side School", kept.getSchool());
        // The stamp kept with the local profile must equal the one stored under
        // serverProfileUpdateStamp, which links the local copy to the server's answer.
        assertEquals(kept.getStamp(), prefs.getString("serverProfileUpdateStamp", null));
        assertTrue(DrawerActionsTest.lastKept("profile").contains("Hill Side School"));
    }

    @Test
    public void drawerPictureShowsTheKeptProfileAndReturnsAfterSave() {
        // A profile is kept locally before Home opens, so the drawer's path must show these stored
        // values rather than an empty form.
        UserDetails user = new UserDetails();
        user.setName("Asha Verma");
        user.setSchool("City Public School");
        new ProfileHelper(RuntimeEnvironment.getApplication()).updateProfileLocal(user);
        Home_of_all_Fragments home = HomeShellTest.openHome(new Intent());
        home.findViewById(R.id.profilePic).performClick();
        // Robolectric records the started intent without launching anything, so the profile
        // activity is built from it by hand.
        Intent fromDrawer = shadowOf(home).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, fromDrawer).setup().get();
        assertEquals("City Public School", ((EditText) profile.findViewById(R.id.profileSchool)).getText().toString());
        profile.findViewById(R.id.profileSave).performClick();
        // On the drawer's path, a successful save finishes the screen and starts nothing, leaving
        // Home underneath.
        TestSupport.waitFor(profile::isFinishing);
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void refusedSaveToastsAndStays() {
        // A wrong stored password makes the server refuse the save.
        prefs.edit().putString("pass", "stale").commit();
        ProfileActivity profile = saveSchool(new Intent().putExtra("cameFrom", "loginActivity"), "Nowhere");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Profile update failed. Please try again!", ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());
        assertNull(shadowOf(profile).getNextStartedActivity());
        // No profile may be kept locally after a refusal; getProfileLocal gives null when nothing
        // is stored.
        assertNull(new ProfileHelper(profile).getProfileLocal());
    }
}
