/*
 * Drives the study tab end to end against the local test server. It goes from cached subject cards
 * and a fetched refresh to the topic list and the file list, then opens a PDF row and a video row
 * in DisplayVideoPDF. Each screen is built by hand from the intent the previous one started, since
 * Robolectric records started activities without launching them. Watch times are read from the
 * default shared preferences and compared with the body the server kept for "track". A second test
 * toggles the shadow connectivity to check that the refresh spinner stays off offline and stops
 * when the screen pauses.
 */
package com.ralroro.thepariksitcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralroro.thepariksitcentral.HomeFragment.ListOfTopics;
import com.ralroro.thepariksitcentral.StudyFragment.DisplayStudyContent;
import com.ralroro.thepariksitcentral.StudyFragment.DisplayVideoPDF;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StudyTabTest {

    @Test
    public void studyFilesOpenAndWatchTimeIsPosted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A cached list with one subject, CACHED, lets the tab draw a card before the network
        // answers.
        app.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("listOfStudyItems", "{\"data\":[\"CACHED\"],\"dataTopic\":{\"CACHED\":{}}}").commit();
        // Robolectric does not create Picasso's content provider unless asked, and rows with
        // pictures load through Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Home_of_all_Fragments home = HomeTabTest.home();
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_study);
        home.getSupportFragmentManager().executePendingTransactions();
        LinearLayout cards = home.findViewById(R.id.subjectPopulatorHome);
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeForStudy);
        // the cached cards first, then the fetched ones; a swipe refresh replaces them again
        assertEquals("CACHED", cards.getChildAt(0).getTag());
        // The fetch starts as the tab opens, so the spinner is already running while the cached
        // card shows.
        assertTrue(swipe.isRefreshing());
        TestSupport.waitFor(() -> !swipe.isRefreshing());
        // After the fetch, the fetched CHEMISTRY card sits at index 1, after the cached one.
        assertEquals("CHEMISTRY", cards.getChildAt(1).getTag());
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        TestSupport.waitFor(() -> !swipe.isRefreshing());
        // Still two cards after the refresh: the fetched set replaces the earlier cards rather
        // than being appended.
        assertEquals(2, cards.getChildCount());

        // Card 1 is CHEMISTRY; its click starts ListOfTopics, marked as sent by the study
        // fragment.
        cards.getChildAt(1).performClick();
        Intent topics = shadowOf(home).getNextStartedActivity();
        assertEquals("studyFragment", topics.getStringExtra("sentby"));
        ListOfTopics listOfTopics = Robolectric.buildActivity(ListOfTopics.class, topics).setup().get();
        Intent content = HomeTabTest.tap(listOfTopics, listOfTopics.findViewById(R.id.topicList), 1);
        assertEquals(DisplayStudyContent.class.getName(), content.getComponent().getClassName());
        DisplayStudyContent files = Robolectric.buildActivity(DisplayStudyContent.class, content).setup().get();
        ListView list = HomeTabTest.list(files, R.id.list);

        // a PDF row: the WebView loads it, and the download icon enqueues it
        DisplayVideoPDF pdf = Robolectric.buildActivity(DisplayVideoPDF.class, HomeTabTest.tap(files, list, 1)).setup().get();
        // The viewer loads the file's open link, while the download icon enqueues its
        // direct-download link; both carry the same file id.
        assertEquals("https://drive.google.com/open?id=stubDriveFormula03",
                shadowOf((WebView) pdf.findViewById(R.id.pdfviewer)).getLastLoadedUrl());
        View download = pdf.findViewById(R.id.pdfDownload);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        DownloadManager downloads = (DownloadManager) pdf.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://drive.google.com/uc?export=download&id=stubDriveFormula03",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // a video row: a double tap on forward moves the second by 10; leaving posts the watch counts
        ActivityController<DisplayVideoPDF> video = Robolectric.buildActivity(DisplayVideoPDF.class, HomeTabTest.tap(files, list, 0)).setup();
        shadowOf(Looper.getMainLooper()).idle(); // the player reports ready once attached, then plays
        SharedPreferences watch = PreferenceManager.getDefaultSharedPreferences(app);
        // currentSpan holds the player's current second; the -1 default would show that nothing
        // was stored.
        float second = watch.getFloat("currentSpan", -1);
        // Child 1 of the player view is the forward control.
        View forward = ((ViewGroup) video.get().findViewById(R.id.youtube_player_view)).getChildAt(1);
        forward.performClick();
        forward.performClick();
        // Two clicks in a row count as a double tap and move the second by exactly 10, compared
        // with a small float tolerance.
        assertEquals(second + 10, watch.getFloat("currentSpan", -1), 0.01);
        video.get().findViewById(R.id.youtube_player_view).performClick(); // pauses the player
        // 400 ms of real time pass while paused, time the screen shows but nobody watches.
        Thread.sleep(400);
        // Pausing the activity posts the watch counts, which the server keeps under "track".
        video.pause();
        TestSupport.waitFor(() -> !StubServer.kept("track").isEmpty());
        JSONObject kept = new JSONObject(StubServer.kept("track").get(0));
        assertEquals("V1", kept.getString("videoId"));
        assertEquals(String.valueOf(watch.getLong("watchOverallV1", -1)), kept.getString("watchOverall"));
        assertEquals(String.valueOf(watch.getLong("watchActualV1", -1)), kept.getString("watchActual"));
        assertEquals("1", kept.getString("watchFreq"));
        // the paused time counts on screen only, and a second stay adds only its own time
        long overall = watch.getLong("watchOverallV1", -1);
        // watchOverall counts the paused on-screen time and watchActual does not, so their gap is
        // at least the 400 ms slept above.
        assertTrue(overall - watch.getLong("watchActualV1", -1) >= 400);
        video.resume().pause();
        // The second stay is short, so it adds less than the whole first total; for example, with
        // a first total of 450 ms the rise must stay under 450.
        assertTrue(watch.getLong("watchOverallV1", -1) - overall < overall);
        video.stop().destroy();
        // leaving a video before its player is ready (it is not yet on screen) adds no watched time
        long actual = watch.getLong("watchActualV1", -1);
        // Stops at resume without visible(), unlike setup(), so the player never attaches and
        // never reports ready.
        ActivityController<DisplayVideoPDF> early = Robolectric.buildActivity(DisplayVideoPDF.class, HomeTabTest.tap(files, list, 0)).create().start().resume();
        Thread.sleep(300);
        early.pause();
        assertEquals(actual, watch.getLong("watchActualV1", -1));
        early.stop().destroy();

        // Reopening the file list must show the kept watch data: row 0's alldata text is JSON
        // whose "watch" string holds watchFreq 1.
        DisplayStudyContent again = Robolectric.buildActivity(DisplayStudyContent.class, content).setup().get();
        ListView list2 = HomeTabTest.list(again, R.id.list);
        TextView row = list2.getAdapter().getView(0, null, list2).findViewById(R.id.alldata);
        assertEquals("1", new JSONObject(new JSONObject(row.getText().toString()).getString("watch")).getString("watchFreq"));
        // rows drawn again load their pictures through one loader, with no new threads each
        long loaders = picassoThreads();
        for (int i = 0; i < 3; i++) {
            list2.getAdapter().getView(i % 2, null, list2);
        }
        assertEquals(loaders, picassoThreads());
    }

    /**
     * Counts live threads whose names start with Picasso-Dispatcher.
     */
    private static long picassoThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Picasso-Dispatcher")).count();
    }

    @Test
    public void theSpinnerStopsOfflineAndWhenTheScreenIsLeft() {
        // There is no @Before in this class, so this test starts the server and signs in itself.
        TestSupport.startServer();
        TestSupport.signIn();
        // Without these grants Home would start Dexter's permission activity on resume.
        TestSupport.grantPermissions();
        ActivityController<Home_of_all_Fragments> home = Robolectric.buildActivity(Home_of_all_Fragments.class).setup();
        ConnectivityManager connectivity = (ConnectivityManager) home.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept for later, since null makes the app see no connection.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((BottomNavigationView) home.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_study);
        home.get().getSupportFragmentManager().executePendingTransactions();
        SwipeRefreshLayout swipe = home.get().findViewById(R.id.swipeForStudy);
        // With no connection, opening the tab starts no refresh.
        assertFalse(swipe.isRefreshing());

        // online, the user leaves before the subjects arrive: the request ends, and so does the spinner
        shadowOf(connectivity).setActiveNetworkInfo(online);
        ((SwipeRefreshLayout.OnRefreshListener) home.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        assertTrue(swipe.isRefreshing());
        // Pausing before the subjects arrive must stop the spinner at once, with no waiting.
        home.pause();
        assertFalse(swipe.isRefreshing());
    }
}
