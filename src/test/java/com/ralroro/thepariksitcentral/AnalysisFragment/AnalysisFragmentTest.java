/*
 * Drives the analysis tab of Home_of_all_Fragments, which is opened through the "goto" extra after
 * the shared TestSupport setup in openAnalysisTab. The row helper waits until the RecyclerView has
 * bound at least two items and laid out a child for each of them, then finds a row by its exam
 * name. The state and icon helpers read a row's status text and the resource that its button image
 * came from. One test walks a released result from its first listing through download, opening the
 * PDF and the re-download prompt. Another checks that rebuilding the tab's view lists no result
 * twice. The third captures the solution request through a ResponseCache to check how the password
 * is encoded.
 */
package com.ralroro.thepariksitcentral.AnalysisFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralroro.thepariksitcentral.Home_of_all_Fragments;
import com.ralroro.thepariksitcentral.R;
import com.ralroro.thepariksitcentral.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnalysisFragmentTest {
    private Home_of_all_Fragments home;

    @Before
    public void openAnalysisTab() {
        TestSupport.startServer();
        TestSupport.signIn();
        TestSupport.forgetFileProviderRoots();
        // on a device the public directories lie under the storage root; Robolectric keeps them apart
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        TestSupport.grantPermissions();
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window so the rows are laid out and clicks reach them.
        home = Robolectric.buildActivity(Home_of_all_Fragments.class,
                new Intent().putExtra("goto", "analysis")).setup().visible().get();
    }

    private ViewGroup row(String examname) {
        RecyclerView list = home.findViewById(R.id.analysis_lists);
        // Both counts are awaited because getChildAt below only sees rows that are already laid
        // out. With fewer children than items, a row could be missed and the AssertionError
        // thrown.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2
                && list.getChildCount() == list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.analysis_name)).getText().toString().equals(examname)) {
                return row;
            }
        }
        // If no row's name text equals examname exactly, the test fails with that name instead of
        // handing null to the caller.
        throw new AssertionError("no row " + examname);
    }

    private static String state(ViewGroup row) {
        return ((TextView) row.findViewById(R.id.stateofimg)).getText().toString();
    }

    private static int icon(ViewGroup row) {
        // getCreatedFromResId gives the drawable resource id the button image was loaded from, so
        // the tests can compare it against R.drawable values.
        return shadowOf(((ImageButton) row.findViewById(R.id.analyze_download)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsResultsShowsMarksAndDownloadsThenOpensTheSolution() {
        ViewGroup pending = row("Physics Weekly 2");
        ViewGroup released = row("Chemistry Weekly 3");
        assertEquals("pending", state(pending));
        assertEquals(R.drawable.hourglass, icon(pending));
        assertEquals("todownload", state(released));
        assertEquals(R.drawable.download, icon(released));

        pending.findViewById(R.id.analyze_download).performClick();
        assertEquals("Solution not released yet \n Please wait", ShadowToast.getTextOfLatestToast());

        // Child 1 of the row is clicked as the area that opens the details dialog, whose list must
        // hold two entries for this result.
        released.getChildAt(1).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Chemistry Weekly 3", ((TextView) details.findViewById(R.id.analysisName1)).getText().toString());
        assertEquals(2, ((ListView) details.findViewById(R.id.resultListViewAnalysis)).getAdapter().getCount());

        released.findViewById(R.id.stepni).performClick();
        assertEquals("File doesn't exist. \n Download file first.", ShadowToast.getTextOfLatestToast());
        released.findViewById(R.id.analyze_download).performClick();
        // This is the path the download is expected to write on external storage.
        File pdf = new File(Environment.getExternalStorageDirectory(), "RALRORO-CENTRAL/ANALYSIS/090-Chemistry Weekly 3.pdf");
        // The download finishes off the main thread, so the test polls for the completion toast
        // before it looks at the file.
        TestSupport.waitFor(() -> "Analysis Download Complete".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pdf.length() > 0);
        // No file of the same name may remain in the temp folder once the download has completed.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "RALRORO-CENTRAL/temp/" + pdf.getName()).exists());
        // Right after completion, the open button is shown and the progress bar hidden. The state
        // text and icon are checked only after the idle below runs the queued main-looper work.
        assertEquals(View.VISIBLE, released.findViewById(R.id.stepni).getVisibility());
        assertEquals(View.GONE, released.findViewById(R.id.pbar).getVisibility());
        // the row shows the download at once, its button back for a re-download
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("downloaded", state(released));
        assertEquals(R.drawable.checked, icon(released));
        assertEquals(View.VISIBLE, released.findViewById(R.id.analyze_download).getVisibility());

        released.findViewById(R.id.stepni).performClick();
        // getNextStartedActivity also removes the intent it returns, so each started activity is
        // read once.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The viewer receives a FileProvider content URI under the package authority rather than a
        // file path.
        assertEquals(FileProvider.getUriForFile(home, "com.ralroro.thepariksitcentral", pdf), open.getData());
        assertEquals("application/pdf", open.getType());

        // the tab opened again finds the file: the download button asks before downloading again
        home.<BottomNavigationView>findViewById(R.id.navigation).setSelectedItemId(R.id.navigation_analysis);
        // Idling runs the tab switch's fragment work so the new list exists before row() looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup again = row("Chemistry Weekly 3");
        assertEquals(R.drawable.checked, icon(again));
        again.findViewById(R.id.analyze_download).performClick();
        // android.R.id.message is the message view of a standard AlertDialog.
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Are You Sure to Delete file and download again?", question.getText().toString());
    }

    @Test
    public void theTabsViewMadeAgainListsEachResultOnce() {
        row("Chemistry Weekly 3");
        // The count after the first load must equal the count after the view is rebuilt, so
        // results appended a second time would fail the check.
        int results = home.<RecyclerView>findViewById(R.id.analysis_lists).getAdapter().getItemCount();
        FragmentManager fragments = home.getSupportFragmentManager();
        Fragment tab = fragments.findFragmentById(R.id.fragment_container);
        // Detaching and then attaching destroys and recreates the fragment's view but keeps the
        // same Fragment instance and its fields. commitNow applies each step at once.
        fragments.beginTransaction().detach(tab).commitNow();
        fragments.beginTransaction().attach(tab).commitNow();
        RecyclerView again = home.findViewById(R.id.analysis_lists);
        TestSupport.waitFor(() -> again.getAdapter() != null);
        assertEquals(results, again.getAdapter().getItemCount());
    }

    @Test
    public void thePasswordReachesTheServerAsStored() {
        // the solution's address as the app asks for it, read as a server reads it
        List<URI> asked = new CopyOnWriteArrayList<>();
        // The default ResponseCache is consulted by URL connections before each request, so get
        // sees every requested URI. Returning null lets the real request go ahead.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Only the solution download request is recorded; all other requests pass through
                // unrecorded.
                if (uri.getPath().endsWith("15.pdfDownloadSolutionGenerator.php")) {
                    asked.add(uri);
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            LinearLayout released = (LinearLayout) row("Chemistry Weekly 3").findViewById(R.id.stepni).getParent();
            // The static download entry is called directly with a password that holds & and +,
            // characters that change a query when they are not encoded.
            AnalysisFragment.fileDownloadManagement(home, released, TestSupport.UID, "tea&biscuits+2");
            TestSupport.waitFor(() -> !asked.isEmpty());
            // The second query parameter, once decoded, must give back the password exactly. A raw
            // & would split it into two parameters, and a raw + would decode to a space.
            assertEquals("pass=tea&biscuits+2", URLDecoder.decode(asked.get(0).getRawQuery().split("&")[1], StandardCharsets.UTF_8));
        } finally {
            // This resets the process-wide default so that later tests are not intercepted.
            ResponseCache.setDefault(null);
        }
    }
}
