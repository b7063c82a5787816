/*
 * Runs searches and downloads with JamendoStandIn as the app's server, which useForApp sets up.
 * setUp starts it before building the activity, and tearDown stops it; tests stop and restart it
 * to produce server failures. clickButton, latestAlertMessage, rowText and waitForTasks are static
 * so that PlaybackTest can share them. waitForTasks is the sync point: AsyncTask work runs on real
 * background threads, and the results it posts to the main thread only land when the main looper
 * idles.
 */
package aldelio.company.freemusicdownloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jamendo.JamendoStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import aldelio.company.freemusicdownloads.services.MusicService;

@RunWith(RobolectricTestRunner.class)
public class SearchAndDownloadTest {

    /**
     * startServers replaces this with each restart, so tearDown stops the latest instance.
     */
    private JamendoStandIn jamendo;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        startServers();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        jamendo.stop();
    }

    @Test
    public void searchListsTheFreeSongsThatMatch() throws Exception {
        search("rain");
        // The progress dialog is already showing before the task has finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitForTasks();

        assertFalse(progress.isShowing());
        ListView results = (ListView) activity.findViewById(R.id.list_view_search_results);
        // Two of the server's tracks match "rain", shown in the server's order.
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("Morning Rain", rowText(results, 0, R.id.radio_station_title));
        // The info line is "Artist: " followed by the artist's name.
        assertEquals("Artist: Lena Sky", rowText(results, 0, R.id.radio_station_info));
        assertEquals("Summer Rain", rowText(results, 1, R.id.radio_station_title));
    }

    @Test
    public void searchShowsTheEmptyViewOrAnAlert() throws Exception {
        search("nothing like this");
        waitForTasks();
        // A query with no matches shows the list's empty view rather than an alert.
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

        jamendo.stop();
        // With the server down, the search ends in the failure alert.
        search("rain");
        waitForTasks();
        assertEquals(activity.getString(R.string.test_failed_to_load_results), latestAlertMessage());
        startServers();

        // The request count is taken before going offline, to prove the offline search never
        // reaches the server.
        int requests = jamendo.requestCount();
        noNetwork();
        search("rain");
        waitForTasks();
        assertEquals(activity.getString(R.string.message_no_internet), latestAlertMessage());
        assertEquals(requests, jamendo.requestCount());
    }

    @Test
    public void downloadFetchesTheSongAndTheDownloadsScreenListsIt() throws Exception {
        search("rain");
        waitForTasks();
        tapResult(0);
        // The confirmation alert's message ends with the track's licence link.
        assertTrue(latestAlertMessage().endsWith(" http://creativecommons.org/licenses/by-sa/3.0/"));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitForTasks();

        // Saved as "artist - title (id).mp3" in FREE_MUSIC_DOWNLOADER; here "Lena Sky", "Morning
        // Rain" and id 1001.
        File song = new File(Environment.getExternalStorageDirectory(), "FREE_MUSIC_DOWNLOADER/Lena Sky - Morning Rain (1001).mp3");
        // The saved file must match the served track byte for byte.
        assertArrayEquals(Files.readAllBytes(JamendoStandIn.FOLDER.resolve("tracks/1001.mp3")), Files.readAllBytes(song.toPath()));
        // A finished download stops MusicService.
        assertEquals(MusicService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        // The Downloads screen then lists exactly the one new file, named as on disk.
        activity.findViewById(R.id.buttonDownloads).performClick();
        ListView files = (ListView) activity.findViewById(R.id.list_view_local_files);
        assertEquals(1, files.getAdapter().getCount());
        assertEquals(song.getName(), rowText(files, 0, R.id.radio_station_title));
    }

    @Test
    public void downloadHandlesExistingCancelledFailedAndOfflineCases() throws Exception {
        search("rain");
        waitForTasks();
        tapResult(0);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitForTasks();

        jamendo.stop();
        // A failed download must show the failure alert, and at the end no partial file may remain
        // among the saved files.
        tapResult(1);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitForTasks();
        assertEquals(activity.getString(R.string.test_failed_to_load_results), latestAlertMessage());
        startServers();

        // None of the following cases may contact the server: an existing file, a cancel and an
        // offline attempt.
        int requests = jamendo.requestCount();

        tapResult(0);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitForTasks();
        // Downloading the same song again is refused with the already-exists alert.
        assertEquals(activity.getString(R.string.message_file_already_exists), latestAlertMessage());

        tapResult(1);
        // Answering No cancels before any request is made.
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        waitForTasks();

        noNetwork();
        tapResult(1);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitForTasks();
        assertEquals(activity.getString(R.string.message_no_internet), latestAlertMessage());

        assertEquals(requests, jamendo.requestCount());
        // Only the first download left a file.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "FREE_MUSIC_DOWNLOADER").list().length);
    }

    private void search(String query) {
        ((SearchView) activity.findViewById(R.id.searchViewText)).setQuery(query, true);
    }

    private void startServers() throws Exception {
        jamendo = new JamendoStandIn();
        jamendo.useForApp();
    }

    private void noNetwork() {
        // A null active network makes hasNetworkConnection return false.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private void tapResult(int position) {
        ListView results = (ListView) activity.findViewById(R.id.list_view_search_results);
        results.performItemClick(results.getAdapter().getView(position, null, results), position, 0);
    }

    static void clickButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling runs what the button's click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestAlertMessage() {
        // The message of the newest AlertDialog, whichever test step showed it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String rowText(ListView list, int position, int textId) {
        // A fresh row is built for the position, so the text comes from the adapter's data and not
        // from a row on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    static void waitForTasks() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this no-op finishes
        // only after every task queued before it.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        // Fails the test after 10 seconds if the earlier tasks do not finish.
        done.get(10, TimeUnit.SECONDS);
        // Runs the results the finished tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
