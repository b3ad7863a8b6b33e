package com.ralroro.thepariksitcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.ralroro.thepariksitcentral.HomeFragment.DisplayContent;
import com.ralroro.thepariksitcentral.HomeFragment.ListOfTopics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Follows the home tab from the subject list down to a topic's study materials. Tapping a subject
 * opens ListOfTopics, tapping a topic opens DisplayContent, and that screen's pages list videos
 * and PDFs. An item not on disk queues a DownloadManager request when tapped, while an item
 * already saved opens through a content URI without a new request. The list helper waits because a
 * list's rows may be filled only after its activity is set up.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /** Opens the home screen as a signed-in user whose storage and internet permissions are granted. */
    static Home_of_all_Fragments home() {
        TestSupport.startServer();
        TestSupport.signIn();
        TestSupport.forgetFileProviderRoots();
        TestSupport.grantPermissions();
        return Robolectric.buildActivity(Home_of_all_Fragments.class).setup().get();
    }

    /** Taps row {@code position} of the list, as the user would, and returns the activity it started. */
    static Intent tap(Activity activity, ListView list, int position) {
        // getView builds the row for that position, and performItemClick passes it to the list's
        // item click listener, using the position as the id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    static ListView list(Activity activity, int id) {
        // This polls until the view exists and its adapter reports at least one row.
        TestSupport.waitFor(() -> activity.findViewById(id) != null && ((ListView) activity.findViewById(id)).getCount() > 0);
        return activity.findViewById(id);
    }

    @Test
    public void topicMaterialDownloadsOrOpensFromDisk() throws Exception {
        Home_of_all_Fragments home = home();
        Intent topics = tap(home, list(home, R.id.homeSubjectList), 1);
        assertEquals("CHEMISTRY", topics.getStringExtra("clickedBy"));
        ListOfTopics listOfTopics = Robolectric.buildActivity(ListOfTopics.class, topics).setup().get();
        Intent content = tap(listOfTopics, listOfTopics.findViewById(R.id.topicList), 1);
        assertEquals(DisplayContent.class.getName(), content.getComponent().getClassName());
        assertEquals("Thermodynamics", content.getStringExtra("topic"));

        DisplayContent display = Robolectric.buildActivity(DisplayContent.class, content).setup().get();
        ListView videos = list(display, R.id.listViewVideo);
        ListView theory = list(display, R.id.listViewPDF);
        assertEquals(1, videos.getCount());
        // The video is not on disk, so tapping it queues exactly one download.
        tap(display, videos, 0);
        DownloadManager downloads = (DownloadManager) display.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertTrue(request.getUri().toString(), request.getUri().toString().contains("basis=video&id=V1"));
        // saved under the name that the list checks on disk
        File folder = new File(Environment.getExternalStorageDirectory(), "RALRORO-CENTRAL/Study Materials");
        assertEquals(new File(folder, "Physical-Thermodynamics-V1").getPath(), request.getDestination().getPath());

        // An empty file created under the PDF's name is enough for the list to treat that PDF as
        // saved.
        File onDisk = new File(folder, "Physical-Thermodynamics-P3");
        assertTrue(onDisk.getParentFile().mkdirs() && onDisk.createNewFile());
        // The tap opens the saved file instead of downloading it, and the request count staying at
        // 1 below confirms that.
        Intent view = tap(display, theory, 0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.ralroro.thepariksitcentral", view.getData().getAuthority());
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // the pages' views built again on the same fragments list each entry once
        int pdfs = theory.getCount();
        ((ViewPager) display.findViewById(R.id.view_pager)).getAdapter().notifyDataSetChanged();
        // Idling lets the pager rebuild its pages, and the lists are looked up again because their
        // views may have been replaced.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) display.findViewById(R.id.listViewVideo)).getCount());
        assertEquals(pdfs, ((ListView) display.findViewById(R.id.listViewPDF)).getCount());
    }
}
