/*
 * Runs ExamActivity, its submit page, the result screen and the NotifyExamMinimised watchdog
 * against exam 101 from the local test server. Before each test the exam list is fetched once and
 * kept in a static field, S1002's credentials are stored, and the exam's zip is downloaded and
 * unpacked into the exams directory. That way every test starts from a freshly unpacked exam even
 * after one submits it. Helpers read and tap views, search views by text or hint, and read answer
 * keys straight from the activity's ExamObject. Time is moved with the main looper's idleFor,
 * which drives the hour countdown and the watchdog's limit without real waiting.
 */
package com.ralroro.thepariksitcentral.TestsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.ralroro.thepariksitcentral.AdditionalStuffs.UnZip;
import com.ralroro.thepariksitcentral.Home_of_all_Fragments;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.TestSupport;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.ExamEndsSubmitPage;
import com.ralroro.thepariksitcentral.TestsFragment.EXAM.ExamObject;
import com.ralroro.thepariksitcentral.TestsFragment.ListExam.TestItem;
import com.ralroro.thepariksitcentral.Utils;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Jobs 10-12 over the stand-in's exam 101 (PHYSICS key A, C, 12; CHEMISTRY key B, D), unpacked from
 * its zip as the exam list does; taken as S1002, so that its submission leaves S1001's lists alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest {
    /**
     * Base of the exam endpoints; each request appends its script name.
     */
    private static final String EXAMS = "https://www.examportal.example/exam/androidApp/exams/";
    private static final String ID = "101";
    /** Fetched once: the server lists no exam that the user has submitted. */
    private static String list;
    /**
     * The list entry for exam 101 as JSON, passed to the activity under testItem.
     */
    private String testItem;
    /**
     * A bare activity, never taken through its lifecycle, used only as the Context for
     * Utils.getDirectoryForExams.
     */
    private Activity any;

    @Before
    public void downloadExam() throws Exception {
        TestSupport.startServer();
        // Robolectric creates these content providers only when asked; Picasso's is needed to load
        // question images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Fetched only while null: after the submit test the server no longer lists exam 101, so a
        // second fetch would lose it.
        if (list == null) {
            HttpURLConnection post = (HttpURLConnection) new URL(EXAMS + "01.echoAllExam.php").openConnection();
            post.setDoOutput(true);
            // setDoOutput makes this a POST; the body is form-encoded credentials.
            post.getOutputStream().write("uid=S1002&pass=newbie22&fromApp=android&version=100".getBytes(StandardCharsets.UTF_8));
            list = new String(read(post), StandardCharsets.UTF_8);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("uid", "S1002").putString("pass", "newbie22").putString("listOfExams", list).commit();
        for (TestItem item : new Gson().fromJson(list, TestItem[].class)) {
            // Keeps the entry whose id is 101; other entries leave testItem as it was.
            testItem = item.getId().equals(ID) ? new Gson().toJson(item) : testItem;
        }
        any = Robolectric.buildActivity(Activity.class).get();
        File zip = Utils.getDirectoryForExams(any, ID + ".zip");
        zip.getParentFile().mkdirs();
        // The zip is fetched again for each test, since a successful submission deletes the
        // unpacked exam.
        Files.write(zip.toPath(), read((HttpURLConnection) new URL(EXAMS + "01.downloadZip.php?examId=" + ID).openConnection()));
        // unzip reports "success" on success; any other result fails the setup.
        assertEquals("success", new UnZip().unzip(zip.getPath(), Utils.getDirectoryForExams(any, ID).getPath()));
        zip.delete();
    }

    /**
     * Reads the whole body; getInputStream throws on an HTTP error status, which fails the caller.
     */
    private static byte[] read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** ExamActivity with the extras that GeneralInstructions gives. */
    private ActivityController<ExamActivity> startExam() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamActivity.class)
                .putExtra("testItem", testItem).putExtra("orientation", "Potrait");
        return Robolectric.buildActivity(ExamActivity.class, intent).setup();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The view showing the text or hint. */
    private static TextView find(View root, String text) {
        // Matches on text or hint; String.valueOf turns a null hint into "null", which no searched
        // text equals.
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || text.contentEquals(String.valueOf(((TextView) root).getHint())))) {
            return (TextView) root;
        }
        // Depth-first in child order; the first match wins and null means none.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String key(ExamActivity a, String subject, int n) {
        // n counts from 1, while the subject's question list counts from 0.
        return a.examObject.getQuesArray().get(subject).get(n - 1).getKey();
    }

    private static int palette(Activity a, int n) {
        View button = a.findViewById(R.id.questionPaletteFull).findViewWithTag("button" + n);
        // The resource id that the button's background was built from tells its palette colour.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    private static void answerInteger(Activity a, String answer) {
        tap(a, R.id.forIntegerTextView);
        // The answer field is found by its hint; the positive button confirms, and idle runs what
        // the click posted.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), "Your Answer...")).setText(answer);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void switchSubject(Activity a, String subject) {
        ((View) find(a.findViewById(R.id.nav_view), subject).getParent()).performClick();
    }

    private static SharedPreferences examPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Utils.PREFS_EXAM_MANAGEMENT, Context.MODE_PRIVATE);
    }

    private static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Also removes the intent it returns; null means nothing was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void takingAnExamKeepsTheAnswersAndResumesThem() {
        ActivityController<ExamActivity> exam = startExam();
        ExamActivity a = exam.get();
        // One second of the hour has passed, so the timer reads 59:59.
        idle(1000);
        assertEquals("59:59", text(a, R.id.examTimer));
        assertEquals("PHYSICS- 1", text(a, R.id.logQuestionNo));
        // Waits until the first question's image has been decoded at width 600 from the unpacked
        // files.
        TestSupport.waitFor(() -> {
            Object image = ((ImageView) ((ViewPager) a.findViewById(R.id.questionPopulatorPager)).getChildAt(0)
                    .findViewById(R.id.exam_question2)).getDrawable();
            return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == 600;
        });

        tap(a, R.id.checkBoxA);
        tap(a, R.id.button_next);
        assertEquals("PHYSICS- 2", text(a, R.id.logQuestionNo));
        tap(a, R.id.checkBoxB);
        tap(a, R.id.button_clear_response);
        // After clearing, the key reads Z and the button is red; marking for review then changes
        // these to Y and yellow, as checked below.
        assertEquals("Z", key(a, "PHYSICS", 2));
        assertEquals(R.drawable.button_red, palette(a, 2));
        tap(a, R.id.button_mark_review);
        tap(a, R.id.button_next);
        // Question 3 is the integer one, so the integer input shows instead of choices.
        assertEquals(View.VISIBLE, a.findViewById(R.id.forInteger).getVisibility());
        answerInteger(a, "12");
        tap(a, R.id.button_prev);
        assertEquals("PHYSICS- 2", text(a, R.id.logQuestionNo));
        assertEquals("A", key(a, "PHYSICS", 1));
        assertEquals("Y", key(a, "PHYSICS", 2));
        assertEquals("12", key(a, "PHYSICS", 3));
        assertEquals(R.drawable.button_green, palette(a, 1));
        assertEquals(R.drawable.button_yellow, palette(a, 2));
        assertEquals(R.drawable.button_green, palette(a, 3));

        a.findViewById(R.id.questionPaletteFull).findViewWithTag("button1").performClick();
        assertEquals("PHYSICS- 1", text(a, R.id.logQuestionNo));
        switchSubject(a, "CHEMISTRY");
        assertEquals("CHEMISTRY- 1", text(a, R.id.logQuestionNo));
        // CHEMISTRY has two questions, so its palette has no third button.
        assertNull(a.findViewById(R.id.questionPaletteFull).findViewWithTag("button3"));
        tap(a, R.id.checkBoxD);

        // Stopping keeps the exam, and a new activity reloads it with one minimise counted.
        exam.pause().stop();
        ActivityController<ExamActivity> again = startExam();
        ExamActivity resumed = again.get();
        assertEquals(1, (int) resumed.examObject.getNoOfTimesMinimised());
        assertEquals("D", key(resumed, "CHEMISTRY", 1));
        assertEquals("12", key(resumed, "PHYSICS", 3));
        // The reloaded exam opens at PHYSICS question 1 with its A answer checked.
        assertTrue(((RadioButton) resumed.findViewById(R.id.checkBoxA)).isChecked());

        // recreated, as on a configuration change, the exam opens at the subject and question shown
        switchSubject(resumed, "CHEMISTRY");
        tap(resumed, R.id.button_next);
        assertEquals("CHEMISTRY- 2", text(again.recreate().get(), R.id.logQuestionNo));
    }

    @Test
    public void theCountdownRunningOutSubmitsTheExam() {
        ExamActivity a = startExam().get();
        // 3,599 seconds is one short of the hour and starts nothing; two more seconds pass the
        // end.
        idle(3599000);
        assertNull(started(a));
        idle(2000);
        // Peek leaves the intent for started() to take next.
        assertEquals("COMPLETED", new Gson().fromJson(shadowOf(a).peekNextStartedActivity().getStringExtra("extras"),
                ExamObject.class).getStatus());
        assertEquals(ExamEndsSubmitPage.class.getName(), started(a));
    }

    @Test
    public void submittingScoresEachSubjectAndClearsTheExam() {
        ExamActivity a = startExam().get();
        tap(a, R.id.checkBoxA);
        tap(a, R.id.button_next);
        tap(a, R.id.checkBoxB);
        switchSubject(a, "CHEMISTRY");
        tap(a, R.id.checkBoxB);
        // Final submit asks for confirmation, which the positive button gives.
        tap(a, R.id.btn_final_submit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ExamEndsSubmitPage page = Robolectric.buildActivity(ExamEndsSubmitPage.class,
                shadowOf(a).getNextStartedActivity()).setup().get();

        System.setProperty("https.proxyHost", "127.0.0.1"); // no network: nothing listens on port 9
        // The finally block clears the proxy, so later requests reach the server again.
        System.setProperty("https.proxyPort", "9");
        try {
            tap(page, R.id.finalSubmit);
            // The button hides while the request runs and shows again once it fails.
            assertEquals(View.INVISIBLE, page.findViewById(R.id.finalSubmit).getVisibility());
            TestSupport.waitFor(() -> page.findViewById(R.id.finalSubmit).getVisibility() == View.VISIBLE);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertEquals("Server Busy, Submission Failed. Please try after sometime.", ShadowToast.getTextOfLatestToast());
        // A failed submission keeps the unpacked exam for another try.
        assertTrue(Utils.getDirectoryForExams(any, ID).exists());

        tap(page, R.id.finalSubmit);
        TestSupport.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        SeeResult result = Robolectric.buildActivity(SeeResult.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ListView table = result.findViewById(R.id.resultListView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < table.getAdapter().getCount(); i++) {
            View row = table.getAdapter().getView(i, null, table);
            for (int id : new int[]{R.id.subjectName, R.id.totalQues, R.id.correct, R.id.incorrect, R.id.mark}) {
                rows.append(((TextView) row.findViewById(id)).getText()).append(' ');
            }
        }
        // Each row is subject, total, correct, incorrect and mark. PHYSICS answered A, B and
        // nothing against A, C, 12, giving one correct and one incorrect. CHEMISTRY answered B and
        // nothing against B, D, giving one correct.
        assertEquals("PHYSICS 3 1 1 3 CHEMISTRY 2 1 0 4 ", rows.toString());
        // A successful submission removes the unpacked exam, its saved state and its entry in the
        // cached exam list.
        assertFalse(Utils.getDirectoryForExams(any, ID).exists());
        assertFalse(examPrefs().contains(ID));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("listOfExams", "").contains("\"id\":\"" + ID + "\""));

        find(result.getWindow().getDecorView(), "ANALYSIS").performClick();
        // ANALYSIS goes to Home with goto set to analysis.
        assertEquals("analysis", shadowOf(result).peekNextStartedActivity().getStringExtra("goto"));
        assertEquals(Home_of_all_Fragments.class.getName(), started(result));
    }

    @Test
    public void anExamLeftFor15SecondsEndsAtTheNextResume() {
        ActivityController<ExamActivity> exam = startExam();
        exam.pause().stop();
        // Stopping starts the watchdog service; Robolectric only records it, so the test builds it
        // and delivers the intent.
        Intent watchdog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotifyExamMinimised.class.getName(), watchdog.getComponent().getClassName());
        Robolectric.buildService(NotifyExamMinimised.class, watchdog).create().startCommand(0, 1);
        // No status at 14 seconds and MALPRACTICE at 16 places the limit between them.
        idle(14000);
        assertFalse(examPrefs().contains(ID + "status"));
        idle(2000);
        assertEquals("MALPRACTICE", examPrefs().getString(ID + "status", ""));
        Notification last = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Integer.parseInt(ID));
        assertEquals("The exam have been submitted because of inappropriate action",
                last.extras.getString(Notification.EXTRA_TEXT));

        // Coming back after the limit shows the termination toast and goes to the submit page.
        exam.start().resume();
        assertEquals("Exam Terminated due to Inappropriate action", ShadowToast.getTextOfLatestToast());
        assertEquals(ExamEndsSubmitPage.class.getName(), started(exam.get()));
    }

    @Test
    public void comingBackInTimeKeepsTheExamGoingUpToTenMinimises() {
        ActivityController<ExamActivity> exam = startExam();
        exam.pause().stop();
        ServiceController<NotifyExamMinimised> watchdog = Robolectric.buildService(NotifyExamMinimised.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Back after 10 seconds, under the limit; with the watchdog destroyed, 10 more seconds
        // must write no status.
        idle(10000);
        exam.start().resume();
        watchdog.destroy();
        idle(10000);
        assertFalse(examPrefs().contains(ID + "status"));
        // The first stop counted as minimise 1, so pauses 2 to 10 are allowed and the eleventh
        // ends the exam.
        for (int i = 2; i <= 10; i++) {
            exam.pause().resume();
        }
        assertNull(started(exam.get()));
        exam.pause().resume();
        assertEquals(ExamEndsSubmitPage.class.getName(), started(exam.get()));
    }

    @Test
    public void anExamSubmittedAfterTenMinimisesStaysCompleted() {
        ActivityController<ExamActivity> exam = startExam();
        // Ten minimises reach the limit without ending the exam; the later stop must not overwrite
        // the COMPLETED status.
        for (int i = 1; i <= 10; i++) {
            exam.pause().resume();
        }
        tap(exam.get(), R.id.btn_final_submit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        exam.pause().stop();
        assertEquals("COMPLETED", new Gson().fromJson(examPrefs().getString(ID, ""), ExamObject.class).getStatus());
    }

    @Test
    public void theWatchdogStoppedBeforeItsFirstTickLeavesTheExamAlone() {
        ActivityController<ExamActivity> exam = startExam();
        exam.pause().stop();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<NotifyExamMinimised> watchdog = Robolectric.buildService(NotifyExamMinimised.class, intent).create();
        // restarted after its process is killed, the watchdog is given its exam's intent again
        assertEquals(Service.START_REDELIVER_INTENT, watchdog.get().onStartCommand(intent, 0, 1));
        exam.start().resume();
        watchdog.destroy();
        // Well past the limit, yet neither a status nor a started screen may appear.
        idle(16000);
        assertFalse(examPrefs().contains(ID + "status"));
        assertNull(started(exam.get()));
    }
}
