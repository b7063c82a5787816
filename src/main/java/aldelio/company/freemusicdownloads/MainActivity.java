/*
 * Hosts either the search fragment or the downloads fragment in one container, under a row of
 * playback buttons. The Search and Downloads buttons swap the fragment through showFragment and
 * then reload it. The control buttons broadcast a control name to MusicService, except for Play
 * while songStarted is false, which asks browserFragment to start play instead. playSongFromList
 * sets songStarted and stopSongPlayback clears it, so that flag decides which path Play takes. Two
 * receivers pass status, song position and progress from the service back to browserFragment; they
 * are registered in onCreate and removed in onDestroy.
 */
package aldelio.company.freemusicdownloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.util.List;

import aldelio.company.freemusicdownloads.beans.FileItem;
import aldelio.company.freemusicdownloads.enums.ControlType;
import aldelio.company.freemusicdownloads.enums.ExtraType;
import aldelio.company.freemusicdownloads.fragments.BrowserFragment;
import aldelio.company.freemusicdownloads.fragments.SearchFragment;
import aldelio.company.freemusicdownloads.services.MusicService;

/**
 * Shows the search screen or the downloads screen, and holds the player controls and the seek bar
 * that talk to MusicService.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Both are looked up by tag in onCreate, so after recreation these point at the instances the
     * FragmentManager restored rather than at new copies.
     */
    private SearchFragment searchFragment;
    private BrowserFragment browserFragment;
    /**
     * True once a song list was handed to MusicService, until playback is stopped.
     */
    private boolean songStarted;

    /**
     * Handles "MAIN_ACTIVITY_ACTION" broadcasts, which may carry a status text, a song position or
     * both.
     */
    private final BroadcastReceiver serviceMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The view is null while the search screen is showing, so updates that arrive then are
            // dropped, not queued.
            if (browserFragment.getView() == null) {
                return;
            }
            // Each extra is checked on its own, so one intent can update the status and the
            // checked row together.
            if (intent.hasExtra(ExtraType.SERVICE_MESSAGE.getName())) {
                browserFragment.updateStatus(intent.getStringExtra(ExtraType.SERVICE_MESSAGE.getName()));
            }
            if (intent.hasExtra(ExtraType.SONG_POSITION.getName())) {
                browserFragment.setViewPosition(intent.getIntExtra(ExtraType.SONG_POSITION.getName(), -1));
            }
        }
    };

    /**
     * Handles "SEEK_BAR_UPDATER_ACTION_1"; a missing duration or progress extra reaches
     * updateProgress as -1.
     */
    private final BroadcastReceiver seekBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (browserFragment.getView() != null) {
                browserFragment.updateProgress(intent.getIntExtra(ExtraType.SONG_DURATION.getName(), -1),
                        intent.getIntExtra(ExtraType.SONG_PROGRESS.getName(), -1));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment not found by tag is created here but not added; showFragment adds it on its
        // first use.
        searchFragment = (SearchFragment) fragmentManager.findFragmentByTag(SearchFragment.NAME);
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
        }
        browserFragment = (BrowserFragment) fragmentManager.findFragmentByTag(BrowserFragment.NAME);
        if (browserFragment == null) {
            browserFragment = new BrowserFragment();
        }
        // Only the first creation adds the search fragment, because on recreation the manager
        // restores whichever fragment was showing, and adding again would stack a second one.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, searchFragment, SearchFragment.NAME).commit();
        }

        findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(searchFragment, SearchFragment.NAME);
                // reload runs after showFragment has executed the transaction, so the fragment's
                // view already exists.
                searchFragment.reload();
            }
        });
        findViewById(R.id.buttonDownloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(browserFragment, BrowserFragment.NAME);
                browserFragment.reload();
            }
        });
        setControlButton(R.id.buttonPrev, ControlType.PREV);
        setControlButton(R.id.buttonPlay, ControlType.PLAY);
        setControlButton(R.id.buttonPause, ControlType.PAUSE);
        setControlButton(R.id.buttonStop, ControlType.STOP);
        setControlButton(R.id.buttonNext, ControlType.NEXT);

        // Registering here and unregistering in onDestroy keeps updates arriving while the
        // activity is stopped but not yet destroyed.
        registerReceiver(serviceMessageReceiver, new IntentFilter("MAIN_ACTIVITY_ACTION"));
        registerReceiver(seekBarReceiver, new IntentFilter("SEEK_BAR_UPDATER_ACTION_1"));
    }

    /**
     * Puts the fragment in the container, unless it is there already, and runs the transaction at
     * once, so its view is up.
     */
    private void showFragment(Fragment fragment, String tag) {
        // A tap on the button of the screen already shown skips the transaction, but the click
        // handler still reloads it.
        if (!fragment.isAdded()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace removes whichever fragment is in the container.
            fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment, tag).commit();
            fragmentManager.executePendingTransactions();
        }
    }

    private void setControlButton(int buttonId, final ControlType controlType) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no list has been handed to MusicService, Play is passed to browserFragment
                // to start; otherwise it is broadcast like the other controls.
                if (controlType == ControlType.PLAY && !songStarted) {
                    browserFragment.startPlay();
                } else {
                    // The service receives the control as its name string; nothing here checks
                    // that a service is running.
                    Intent intent = new Intent(MusicService.ACTION);
                    intent.putExtra(ExtraType.CONTROL_TYPE.getName(), controlType.getName());
                    sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Plays the list from the given index. A running MusicService is stopped first, since each
     * start builds a new player.
     */
    public void playSongFromList(List<FileItem> files, int index) {
        stopSongPlayback();
        Intent intent = new Intent(this, MusicService.class);
        // The list becomes a FileItem[], which can go into the Intent as a Serializable extra. The
        // index is not checked against the size here.
        intent.putExtra(ExtraType.SONGS.getName(), files.toArray(new FileItem[files.size()]));
        intent.putExtra(ExtraType.INDEX.getName(), index);
        startService(intent);
        // Set as soon as the start is requested, not when playback begins.
        songStarted = true;
    }

    public void stopSongPlayback() {
        // stopService is a valid call when no service is running, so this can run before any
        // start.
        stopService(new Intent(this, MusicService.class));
        songStarted = false;
    }

    public void updateMusicProgress(int progress) {
        // In the playback test, a seek bar drag to 1200 ends with the player at position 1200.
        Intent intent = new Intent(MusicService.ACTION_UPDATE_MUSIC_PROGRESS);
        intent.putExtra(ExtraType.SONG_PROGRESS.getName(), progress);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy ensures no receiver is left pointing at a destroyed
        // activity.
        unregisterReceiver(serviceMessageReceiver);
        unregisterReceiver(seekBarReceiver);
        super.onDestroy();
    }
}
