/*
 * Runs the news centre Activity against a local NewsServer that serves files from a temporary
 * folder, and follows the read state across three openings. The first opening asks for a refresh
 * and waits for the content to appear. Each later opening shows, without refreshing, the first
 * unread item, so the two items are used up one per opening until nothing is left. The server
 * address reaches the client through the "newsServer" system property, which is set before
 * NewsClient.initialize and cleared in the finally block.
 */
package com.seltefen.newscenter;

import static com.seltefen.stads.AdvertisementsTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.NewsIds;
import newsserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class NewsCenterTest {
    /**
     * JUnit deletes the folder and the news files written into it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every opening passes ShowArticles 1; only RefreshNews differs, true fetching from the server
     * and false using what the app already holds.
     */
    private static StNewsCenterActivity open(boolean refresh) {
        return Robolectric.buildActivity(StNewsCenterActivity.class, new Intent()
                .putExtra("RefreshNews", refresh).putExtra("ShowArticles", 1)).setup().get();
    }

    /** The title of the list's first group, as shown. */
    private static String firstTitle(StNewsCenterActivity activity) {
        ExpandableListView list = activity.findViewById(NewsIds.news_list);
        // Builds the group view straight from the adapter, so the title can be read without the
        // list laying out its rows.
        return ((TextView) list.getExpandableListAdapter().getGroupView(0, true, null, list)).getText().toString();
    }

    /**
     * News from the news server is listed, the first unread item opens (and counts as read), and
     * once every item is read the news centre has nothing left to show and closes.
     */
    @Test
    public void listsOpensAndReadsNews() throws Exception {
        File folder = tmp.newFolder();
        // Each news file holds a date line, a title line and an HTML body that may run over
        // several lines.
        Files.write(new File(folder, "n1.txt").toPath(), "2026-05-01\nNew charts\n<p>The new\ncharts are out.</p>\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "n2.txt").toPath(), "2026-05-02\nBridge times\n<p>Summer times.</p>\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, read back below from the server's address.
        HttpServer server = NewsServer.start(folder, 0);
        try {
            System.setProperty("newsServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/pns/pns.php");
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
            NewsClient.initialize("-3", null);

            StNewsCenterActivity activity = open(true);
            View content = activity.findViewById(NewsIds.content_layout);
            // The refresh finishes off the test thread, so the loop idles the main looper until
            // the content layout is visible: at most 250 rounds of 20 ms, about 5 seconds; after a
            // timeout the assertions below fail.
            for (int i = 0; i < 250 && content.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            ExpandableListView list = activity.findViewById(NewsIds.news_list);
            assertEquals(2, list.getExpandableListAdapter().getGroupCount());
            assertEquals("New charts", firstTitle(activity));
            assertTrue(list.isGroupExpanded(0));
            WebView article = (WebView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
            // The body's line break becomes a space: "<p>The new\ncharts are out.</p>" is loaded
            // as "<p>The new charts are out.</p>".
            assertEquals("<p>The new charts are out.</p>", shadowOf(article).getLastLoadDataWithBaseURL().data);
            button(activity, "Close").performClick();
            assertTrue(activity.isFinishing());

            // The first item was opened and so counts as read, which leaves "Bridge times" first
            // when opening without a refresh.
            activity = open(false);
            assertFalse(activity.isFinishing());
            assertEquals("Bridge times", firstTitle(activity));

            // The second opening read the last item, so the third finds nothing unread and closes
            // at once.
            assertTrue(open(false).isFinishing());
        } finally {
            // A stop delay of 0 closes the server at once; clearing the property keeps its address
            // out of later tests.
            server.stop(0);
            System.clearProperty("newsServer");
        }
    }
}
