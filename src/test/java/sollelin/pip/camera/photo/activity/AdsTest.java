/*
 * Robolectric tests of MainActivity's ad grid against an AdServer process, started once for the
 * class. Each test launches the activity, runs the main looper until Volley's answers arrive, and
 * checks both the screen and the count lines the server prints per request. The last test switches
 * to a server with an empty ad list and restores the shared URL afterwards.
 */
package sollelin.pip.camera.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.GridView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import sollelin.pip.camera.photo.R;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static AdServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdServer();
        // ServerConfig.getServerUrl reads this property on each call, so every launch from here on
        // talks to this process.
        System.setProperty("pip.adserver.url", server.url);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
        System.clearProperty("pip.adserver.url");
    }

    private static MainActivity launchWithAds() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A non-null adsGridView is taken as the ads having been shown; await gives up after 500
        // rounds of at least 10 ms, about 5 seconds.
        AdServer.await(() -> activity.adsGridView != null);
        return activity;
    }

    @Test
    public void firstLaunchRecordsTheDownloadAndEveryLaunchShowsTheAds() throws Exception {
        MainActivity activity = launchWithAds();
        assertEquals("updatedownloadcount.php sollelin.pip.camera.photo 1", server.nextCount(5));
        GridView grid = activity.adsGridView;
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Photo Collage", activity.adItems.get(0).getAppName());
        assertEquals("Mirror Photo", activity.adItems.get(2).getAppName());

        MainActivity second = launchWithAds();
        assertEquals(3, second.adsGridView.getAdapter().getCount());
        // A second launch in the same test reports no download: no count line arrives within one
        // second, and the count response stays empty.
        assertNull(server.nextCount(1));
        assertEquals("", second.countResponse);
    }

    @Test
    public void yesOnAnAdRecordsTheClickAndOpensItsStorePageNoDoesNothing() throws Exception {
        MainActivity activity = launchWithAds();
        // Takes this launch's download-count line so that the next nextCount call reads the click
        // count.
        server.nextCount(5);
        GridView grid = activity.adsGridView;

        grid.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        grid.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.example.pencilsketch", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("updatecount.php com.example.pencilsketch 1", server.nextCount(5));
        // The server prints the count line when the request arrives, but the reply is still
        // delivered on the main looper, so the test waits for countResponse.
        AdServer.await(() -> !activity.countResponse.isEmpty());
        assertTrue(activity.countResponse.contains("\"success\": 1"));
    }

    @Test
    public void anAnswerWithoutSuccessShowsNoGrid() throws Exception {
        File noAds = File.createTempFile("ads", ".json");
        Files.write(noAds.toPath(), "[]".getBytes());
        try (AdServer empty = new AdServer(noAds.getPath())) {
            System.setProperty("pip.adserver.url", empty.url);
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            assertTrue(empty.nextCount(5).startsWith("updatedownloadcount.php"));
            long settled = System.currentTimeMillis() + 1000;
            AdServer.await(() -> System.currentTimeMillis() > settled);
            assertNull(activity.adsGridView);
            assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.layout_gridplayapp_MAIN)).getChildCount());
        } finally {
            // Restores the shared server's URL even when an assertion fails, so later tests do not
            // call the closed empty server.
            System.setProperty("pip.adserver.url", server.url);
        }
    }
}
