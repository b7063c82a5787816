/*
 * Drives the downloads screen and MusicService together under Robolectric. setUp writes three
 * 1536-byte mp3 files into the download folder and makes every simulated MediaPlayer report a
 * length of 5000 ms and a preparation of 300 ms. It also records the newest player and opens the
 * downloads screen. Robolectric only records a startService call, so the tests take the started
 * Intent and build the service themselves. idleFor then advances the main looper's clock so that
 * preparation and song completion happen.
 */
package aldelio.company.freemusicdownloads;

import static aldelio.company.freemusicdownloads.SearchAndDownloadTest.clickButton;
import static aldelio.company.freemusicdownloads.SearchAndDownloadTest.latestAlertMessage;
import static aldelio.company.freemusicdownloads.SearchAndDownloadTest.rowText;
import static aldelio.company.freemusicdownloads.SearchAndDownloadTest.waitForTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import jamendo.JamendoStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import aldelio.company.freemusicdownloads.services.MusicService;
import aldelio.company.freemusicdownloads.tasks.DownloadMusicItemTask;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Song length in milliseconds that every simulated player reports.
     */
    private static final int DURATION = 5000;
    /**
     * Milliseconds of looper time the simulated player needs before it is prepared.
     */
    private static final int PREPARATION = 300;

    private File folder;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<MusicService> service;
    /**
     * Each newly created player overwrites this field, so after a restart it refers to the newer
     * player.
     */
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // Uses the app's own download folder name, on Robolectric's external storage.
        folder = new File(Environment.getExternalStorageDirectory(), DownloadMusicItemTask.MUSIC_DOWNLOADS);
        folder.mkdirs();
        for (String name : new String[]{"one.mp3", "two.mp3", "three.mp3"}) {
            // 1536 bytes give 1536 / 1024 = 1.5, so each row reads "Size: 1.5 kB".
            Files.write(new File(folder, name).toPath(), new byte[1536]);
        }
        // The same info is returned for any data source, so preparation succeeds for whatever path
        // the service sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // showFragment runs the transaction at once, and idling then delivers anything the reload
        // posted.
        activity.findViewById(R.id.buttonDownloads).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Stays null in tests that never start a service.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void downloadsScreenListsTheFilesOrTheEmptyView() {
        ListView files = list();
        assertEquals(3, files.getAdapter().getCount());
        assertEquals("Size: 1.5 kB", rowText(files, 0, R.id.radio_station_info));

        for (File file : folder.listFiles()) {
            // After the files are deleted, the next Downloads click skips the transaction, since
            // the fragment is already added, and only reloads the list, which now shows the empty
            // view.
            file.delete();
        }
        activity.findViewById(R.id.buttonDownloads).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void tappedSongPlaysInTheForegroundAndTheNextFollows() throws Exception {
        tapRow(1);
        assertEquals(activity.getString(R.string.state_preparing), status());
        // Row 1 gets checked from the SONG_POSITION the service broadcasts.
        assertEquals(1, list().getCheckedItemPosition());
        // The service runs in the foreground, with a notification ticker of "Playing: " followed
        // by the row title.
        assertEquals("Playing: " + rowText(list(), 1, R.id.radio_station_title),
                shadowOf(service.get()).getLastForegroundNotification().tickerText);
        // Advancing the clock by PREPARATION lets the player finish preparing, so the status
        // changes to playing.
        idleFor(PREPARATION);
        assertEquals(activity.getString(R.string.state_playing), status());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarSongProgress);
        // The seek bar update is driven in real time rather than by the looper's clock, so this
        // polls up to 50 × 100 ms = 5 s, idling after each sleep to deliver the broadcasts.
        for (int i = 0; i < 50 && seekBar.getMax() != DURATION; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(DURATION, seekBar.getMax());

        // Advancing the clock by the whole song length reaches its end, and the service moves on
        // to index 2.
        idleFor(DURATION);
        assertEquals(2, list().getCheckedItemPosition());
    }

    @Test
    public void controlButtonsAndSeekBarReachTheService() {
        // songStarted is still false, so Play goes to browserFragment, which starts the service;
        // the test then runs it and checks that row 0 is checked.
        press(R.id.buttonPlay);
        runStartedService();
        assertEquals(0, list().getCheckedItemPosition());
        idleFor(PREPARATION);
        press(R.id.buttonPause);
        assertFalse(player.isPlaying());
        // songStarted is now true, so Play is broadcast to the service; the test allows another
        // PREPARATION of looper time before checking.
        press(R.id.buttonPlay);
        idleFor(PREPARATION);
        assertTrue(player.isPlaying());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarSongProgress);
        // Calls the listener with fromUser set to true, as a user drag to 1200 would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1200, player.getCurrentPosition());

        // With three songs, Prev from index 0 wraps to 2, and Next from 2 wraps back to 0.
        press(R.id.buttonPrev);
        assertEquals(2, list().getCheckedItemPosition());
        press(R.id.buttonNext);
        assertEquals(0, list().getCheckedItemPosition());

        press(R.id.buttonStop);
        // Stop must both take the service out of the foreground and report the stopped status.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(activity.getString(R.string.state_stopped), status());
    }

    @Test
    public void longPressDeletesTheFileOnlyOnYes() {
        // The row title is the file name, so it is also used to locate the file on disk.
        String name = rowText(list(), 0, R.id.radio_station_title);
        longPressRow(0);
        assertEquals("Do you want to delete `" + name + "`?", latestAlertMessage());
        // Answering No must leave the file in place.
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(folder, name).exists());

        longPressRow(0);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // Answering Yes stops the service before the file goes, and the list shrinks from 3 rows
        // to 2.
        assertNotNull(shadowOf(activity).getNextStoppedService());
        assertFalse(new File(folder, name).exists());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("File `" + name + "` was deleted.", latestAlertMessage());
    }

    @Test
    public void phoneCallStopsPlaybackUntilIdle() {
        tapRow(0);
        idleFor(PREPARATION);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(TelephonyManager.class);

        // A ringing call must pause the player and show the stopped status.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
        assertEquals(activity.getString(R.string.state_stopped), status());

        // Back to idle, playback resumes after another PREPARATION of looper time.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idleFor(PREPARATION);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aSecondStartCommandLeavesOnePlayerAndOneSetOfListeners() {
        tapRow(0);
        idleFor(PREPARATION);
        MediaPlayer first = player;
        // A second start command, with startId 2, on the same service instance.
        service.startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        // The first player must be released (state END) once the second start builds a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // If listeners had been registered twice, Next would advance two steps; from 0 it must
        // land on exactly 1.
        press(R.id.buttonNext);
        assertEquals(1, list().getCheckedItemPosition());

        // After destroy, phone state changes must leave the status at stopped, showing that no
        // listener from the destroyed service acts on the call.
        service.destroy();
        service = null;
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.state_stopped), status());
    }

    @Test
    public void recreationShowsTheStatusAndTheSearchResultsAgain() throws Exception {
        tapRow(0);
        idleFor(PREPARATION);
        // After recreation, the status text shows playing again.
        activity = controller.recreate().get();
        assertEquals(activity.getString(R.string.state_playing), status());

        JamendoStandIn jamendo = new JamendoStandIn();
        jamendo.useForApp();
        activity.findViewById(R.id.buttonSearch).performClick();
        ((SearchView) activity.findViewById(R.id.searchViewText)).setQuery("rain", true);
        waitForTasks();
        // The server is stopped before recreation, so the 2 results seen afterwards must come from
        // saved state, since a new request would fail.
        jamendo.stop();
        activity = controller.recreate().get();
        assertEquals(2, ((ListView) activity.findViewById(R.id.list_view_search_results)).getAdapter().getCount());
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.list_view_local_files);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.textCurrentStatus)).getText().toString();
    }

    /** Taps a row, then does the host's part: runs MusicService with the intent that was started. */
    private void tapRow(int position) {
        // getView with a null convertView builds a fresh row to pass as the clicked view.
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, 0);
        runStartedService();
    }

    private void runStartedService() {
        // getNextStartedService removes the intent from the recorded queue, so each call sees the
        // next start.
        Intent started = shadowOf(activity).getNextStartedService();
        // flags 0 and startId 1 for the first start command.
        service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void longPressRow(int position) {
        // The long click listener is called directly, since performItemClick only simulates a
        // normal click.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getAdapter().getView(position, null, list()), position, 0);
    }

    private void press(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // Idling delivers the broadcast and anything the service posts in reply.
        ShadowLooper.idleMainLooper();
    }

    private static void idleFor(int millis) {
        // Advances the paused main looper's clock, running every message due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
