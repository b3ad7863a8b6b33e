/*
 * Robolectric tests of the Tests tab in Home_of_all_Fragments. They seed the exam-status
 * preferences and exam folders, open the tab, then check several things: each row's button label,
 * the cached exam list, the details dialog, what a good or damaged download leaves on disk, and
 * the launch of GeneralInstructions and then ExamActivity. TestSupport.startServer runs once per
 * class, while openHome builds a fresh signed-in activity before each test. Every row lookup
 * depends on openTestsTab having run first. The helpers find rows by their visible topic text, so
 * a test sees only rows that are laid out as children of the list.
 */
package com.ralroro.thepariksitcentral.TestsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.ralroro.thepariksitcentral.Home_of_all_Fragments;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.TestSupport;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.ExamObject;
import com.ralroro.thepariksitcentral.TestsFragment.ListExam.TestItem;
import com.ralroro.thepariksitcentral.Utils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Jobs 7-9: the Tests tab's exam list, downloading an exam, and its instructions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ExamListTest {
    /**
     * Kept so a test can pause and resume the activity. The tab redoes its pruning and relabelling
     * on resume, as the assertions after each pause().resume() show.
     */
    private ActivityController<Home_of_all_Fragments> controller;
    private Home_of_all_Fragments home;

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    @Before
    public void openHome() {
        TestSupport.signIn();
        TestSupport.grantPermissions();
        // setup() drives the activity to resumed, and visible() attaches its window so the
        // RecyclerView lays out rows that row() can find.
        controller = Robolectric.buildActivity(Home_of_all_Fragments.class).setup().visible();
        home = controller.get();
    }

    /** Opens the Tests tab from the bottom bar and waits for the server's list. */
    private void openTestsTab() {
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tests);
        // The appearance of the "Mock Test 1" row is taken as the sign that the list has arrived
        // and been bound.
        TestSupport.waitFor(() -> row("Mock Test 1") != null);
    }

    /**
     * Returns null when no laid-out row shows exactly this topic. That includes a row scrolled off
     * screen, since only getChildCount children are searched.
     */
    private View row(String examName) {
        RecyclerView list = home.findViewById(R.id.test_lists);
        // The null check lets waitFor poll before the fragment has inflated test_lists, instead of
        // throwing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.test_topic)).getText().toString().equals(examName)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Expects the row to exist, because it dereferences row() directly.
     */
    private String button(String examName) {
        return ((Button) row(examName).findViewById(R.id.button_test_start)).getText().toString();
    }

    private static void tapText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches text that contains the given string, ignoring case, and only
        // the first match is clicked. If nothing matches, get(0) throws IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    private void download(String examName, String toast) {
        row(examName).findViewById(R.id.button_test_start).performClick();
        // Polls until the most recent toast has exactly this text. It does not wait for the
        // download to stop in any other sense.
        TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachExamByItsStatePrunesTheExpiredAndDetailsOpen() {
        // As the exam screens leave them: 101 finished, 104 paused, 105 unpacked but not begun.
        SharedPreferences exams = home.getSharedPreferences("RalroroExamManagement", Context.MODE_PRIVATE);
        // Each status is stored as the Gson JSON of an ExamObject under the exam id. commit()
        // writes synchronously, so the data is there before the tab reads it.
        for (String[] saved : new String[][]{{"101", "COMPLETED"}, {"104", "PAUSED"}}) {
            ExamObject examObject = new ExamObject();
            examObject.setStatus(saved[1]);
            exams.edit().putString(saved[0], new Gson().toJson(examObject)).commit();
        }
        for (String id : new String[]{"101", "104", "105"}) {
            // mkdirs returns false for a directory that already exists, so the assertion also
            // checks that the test starts from empty storage.
            assertTrue(Utils.getDirectoryForExams(home, id).mkdirs());
        }
        openTestsTab();
        // Mock Test 1 is 101 (completed, with a folder), giving SUBMIT. Chemistry Unit Test is 102
        // (no record, no folder), giving DOWNLOAD. Daily Practice 4 is 104 (paused), giving RESUME
        // TEST. Damaged Paper is 105 (folder but no record), giving START TEST.
        assertEquals("SUBMIT", button("Mock Test 1"));
        assertEquals("DOWNLOAD", button("Chemistry Unit Test"));
        assertEquals("RESUME TEST", button("Daily Practice 4"));
        assertEquals("START TEST", button("Damaged Paper"));
        String cached = home.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).getString("listOfExams", "");
        // On the first load the cache under "listOfExams" still holds the expired 103 beside 102.
        // The ids are checked as quoted JSON strings.
        assertTrue(cached.contains("\"102\"") && cached.contains("\"103\""));

        // Back to the app: the expired 103 leaves the list and the cache.
        controller.pause().resume();
        // The resume drops the expired Physics Quiz 7 row, and the following lines check that the
        // cache loses it too.
        TestSupport.waitFor(() -> row("Physics Quiz 7") == null);
        cached = home.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).getString("listOfExams", "");
        assertTrue(cached.contains("\"102\"") && !cached.contains("\"103\""));

        // An expired exam taken to the end but not yet sent stays, to be submitted.
        ExamObject finished = new ExamObject();
        finished.setStatus("COMPLETED");
        exams.edit().putString("103", new Gson().toJson(finished)).commit();
        assertTrue(Utils.getDirectoryForExams(home, "103").mkdirs());
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        TestSupport.waitFor(() -> row("Physics Quiz 7") != null);
        // The second resume would prune 103 again, except that it now has a COMPLETED record and a
        // folder. idle() runs the posted work before the label is read.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SUBMIT", button("Physics Quiz 7"));

        tapText(row("Mock Test 1"), "DETAILS");
        // The details dialog is the most recent one shown, and its fields are read from its decor
        // view.
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Mock Test 1", text(details, R.id.examName1));
        assertEquals("60 minutes", text(details, R.id.test_duration));
        assertEquals("20", text(details, R.id.max_mark));
        assertEquals("PHYSICS: 3\nCHEMISTRY: 2", text(details, R.id.forSubject));
        assertEquals("Topics- Kinematics, Mole Concept", text(details, R.id.forTopic));
        SimpleDateFormat day = new SimpleDateFormat("dd-MMM-yyyy");
        // The release is expected one day (86400000 ms) before now and the due date two days
        // (172800000 ms) after, formatted as dd-MMM-yyyy in the default locale.
        assertEquals(day.format(new Date(System.currentTimeMillis() - 86400000L)) + "\n (Release)", text(details, R.id.forRelDate));
        assertEquals(day.format(new Date(System.currentTimeMillis() + 172800000L)) + "\n (Due)", text(details, R.id.forDueDate));
    }

    @Test
    public void downloadUnpacksTheExamAndTheButtonFollowsItsStart() {
        openTestsTab();
        // The rows bound again while the zip downloads, as on a refresh, offer no second download.
        row("Mock Test 1").findViewById(R.id.button_test_start).performClick();
        RecyclerView list = home.findViewById(R.id.test_lists);
        list.getAdapter().notifyDataSetChanged();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals("DOWNLOADING", button("Mock Test 1"));
        TestSupport.waitFor(() -> "Exam Ready".equals(ShadowToast.getTextOfLatestToast()));
        File exam = Utils.getDirectoryForExams(home, "101");
        assertTrue(new File(exam, "Instructions.txt").isFile());
        // The unpacked tree keeps the zip's folders, such as PHYSICS/QK.
        assertTrue(new File(exam, "PHYSICS/QK/3.INTEGER.png").isFile());
        // The zip is looked up beside the exam folders by passing "101.zip" as the id. It must be
        // gone once the exam is unpacked.
        assertFalse(Utils.getDirectoryForExams(home, "101.zip").exists());
        assertEquals("START TEST", button("Mock Test 1"));

        // 102 starts in two hours, by the real clock of both the app and the server.
        download("Chemistry Unit Test", "Exam Ready");
        // Either label is accepted because a minute boundary may pass before the label is
        // computed. For example, 7199 seconds left reads as 1h 59m. The label itself is the
        // failure message.
        assertTrue(button("Chemistry Unit Test"), button("Chemistry Unit Test").matches("After (1h 59m|2h 0m)"));

        // A start more than a day away shows all its hours.
        SharedPreferences prefs = home.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        TestItem[] items = new Gson().fromJson(prefs.getString("listOfExams", ""), TestItem[].class);
        for (TestItem item : items) {
            // startsat is in seconds, so the start becomes now + 90000 s, which is 25 hours. Every
            // other item keeps its own start.
            item.setStartsat(item.getId().equals("102") ? System.currentTimeMillis() / 1000 + 90000 : item.getStartsat());
        }
        prefs.edit().putString("listOfExams", new Gson().toJson(items)).commit();
        // The rewritten cache is what the tab rebinds from on resume. The expected 24h 59m or 25h
        // 0m shows that hours are not rolled up into days.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button("Chemistry Unit Test"), button("Chemistry Unit Test").matches("After (24h 59m|25h 0m)"));
    }

    @Test
    public void aRefreshFailingAfterTheTabIsLeftIsQuiet() {
        openTestsTab();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeTestContainer);
        // HttpURLConnection reads these JVM-wide properties for https URLs, so the refresh's
        // connection fails.
        System.setProperty("https.proxyHost", "127.0.0.1"); // no network: nothing listens on port 9
        System.setProperty("https.proxyPort", "9");
        try {
            ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
            ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_quiz);
            home.getSupportFragmentManager().executePendingTransactions();
            TestSupport.waitFor(() -> !swipe.isRefreshing());
        } finally {
            // Cleared in finally because the proxy settings would otherwise break the network for
            // later tests in the same JVM.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // A quiet failure means the detached fragment showed no "Failed, Refresh Again" toast.
        assertFalse("Failed, Refresh Again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void badZipIsDeletedAndOffersDownloadAgain() {
        openTestsTab();
        download("Damaged Paper", "Something went wrong. Please Redownload");
        // After a damaged zip, neither the partial folder nor the zip is left behind, so the row
        // falls back to DOWNLOAD.
        assertFalse(Utils.getDirectoryForExams(home, "105").exists());
        assertFalse(Utils.getDirectoryForExams(home, "105.zip").exists());
        assertEquals("DOWNLOAD", button("Damaged Paper"));
    }

    @Test
    public void startTestShowsTheExamsInstructionsThenStartsTheExamInTheChosenOrientation() {
        openTestsTab();
        download("Mock Test 1", "Exam Ready");
        download("Daily Practice 4", "Exam Ready");

        row("Mock Test 1").findViewById(R.id.button_test_start).performClick();
        // getNextStartedActivity pops the intent the click recorded, and buildActivity launches
        // GeneralInstructions with it as the app would.
        GeneralInstructions own = Robolectric.buildActivity(GeneralInstructions.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Mock Test 1 shows its own instructions text, while Daily Practice 4 below shows the
        // general instructions.
        assertTrue(text(own.getWindow().getDecorView(), R.id.genIns).contains("Each right answer gives 4 marks"));

        row("Daily Practice 4").findViewById(R.id.button_test_start).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        GeneralInstructions general = Robolectric.buildActivity(GeneralInstructions.class, started).setup().get();
        assertEquals("Daily Practice 4", text(general.getWindow().getDecorView(), R.id.examName));
        assertTrue(text(general.getWindow().getDecorView(), R.id.genIns).contains("General Instructions"));

        tapText(general.getWindow().getDecorView(), "START EXAM");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent exam = shadowOf(general).getNextStartedActivity();
        assertEquals(ExamActivity.class.getName(), exam.getComponent().getClassName());
        // The testItem extra is handed on unchanged from the instructions screen to ExamActivity.
        assertEquals(started.getStringExtra("testItem"), exam.getStringExtra("testItem"));
        // "Potrait" is the exact extra value the app sends, spelled as it stands.
        assertEquals("Potrait", exam.getStringExtra("orientation"));
    }
}
