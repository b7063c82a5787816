/*
 * Plays a list of songs as a started service. onStartCommand loads the list and start index from
 * the intent, builds a new player and receivers, then calls play(). play() prepares the current
 * track asynchronously, and onPrepared starts it. Control broadcasts, call-state changes and track
 * completion all act through play, pause, stop, playNext and playPrev, which share the position
 * index and the single MediaPlayer. While a track plays, a MediaObserver thread broadcasts
 * progress each second, and state changes go out as MAIN_ACTIVITY_ACTION broadcasts.
 */
package aldelio.company.freemusicdownloads.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import aldelio.company.freemusicdownloads.MainActivity;
import aldelio.company.freemusicdownloads.beans.FileItem;
import aldelio.company.freemusicdownloads.enums.ControlType;
import aldelio.company.freemusicdownloads.enums.ExtraType;
import aldelio.company.freemusicdownloads.enums.RadioStateType;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,  MediaPlayer.OnErrorListener {

    public static final String ACTION = "MUSIC_SERVICE_ACTION";
    private static final int NOTIFICATION_ID = 99999;
    public static final String ACTION_UPDATE_MUSIC_PROGRESS = "ACTION_UPDATE_MUSIC_PROGRESS";

    /**
     * The list is only cleared and refilled, never replaced, so getSongs() never returns null.
     */
    private final List<FileItem> songs = new ArrayList<FileItem>();

    private MediaPlayer player;
    private int position;
    private MediaObserver mediaObserver;
    private PhoneStateListener phoneStateListener;
    private BroadcastReceiver receiver;
    private BroadcastReceiver progressUpdateReceiver;
    /**
     * Set by onError and cleared by each play(); onCompletion reads it to decide whether to
     * advance.
     */
    private boolean hasError;

    public List<FileItem> getSongs() {
        return songs;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initPhoneStateListener();
        initMusicPlayer();
        if (intent != null) {
            // The extra is read as an Object array and copied into a FileItem[] so the list holds
            // typed items; when the extra is absent, the previous list is kept.
            Object[] songsExtra = (Object[]) intent.getSerializableExtra(ExtraType.SONGS.getName());
            if (songsExtra != null) {
                getSongs().clear();
                getSongs().addAll(Arrays.asList(Arrays.copyOf(songsExtra, songsExtra.length, FileItem[].class)));
            }
            // Without an index extra, playback restarts at 0, even when the old song list is kept.
            position = intent.getIntExtra(ExtraType.INDEX.getName(), 0);
        }

        if (receiver != null) {
            // A repeated start command registers new receivers, so the old ones are unregistered.
            unregisterReceiver(receiver);
            unregisterReceiver(progressUpdateReceiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String controlTypeName = intent.getStringExtra(ExtraType.CONTROL_TYPE.getName());
                ControlType controlType = ControlType.getTypeByName(controlTypeName);
                // Any control type other than the four listed stops playback.
                switch (controlType) {
                    case PLAY : {
                        play();
                    } break;
                    case PAUSE : {
                        pause();
                    } break;
                    case NEXT : {
                        playNext();
                    } break;
                    case PREV : {
                        playPrev();
                    } break;
                    default: {
                        stop();
                    } break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION);
        registerReceiver(receiver, intentFilter);

        progressUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int songProgress = intent.getIntExtra(ExtraType.SONG_PROGRESS.getName(), 0);
                try {
                    // Any exception from seeking is swallowed, so a progress broadcast that
                    // arrives while seeking fails leaves playback unchanged.
                    player.seekTo(songProgress);
                } catch (Exception ex) {
                    //do nothing
                }
            }
        };
        IntentFilter pfIntentFilter = new IntentFilter();
        pfIntentFilter.addAction(ACTION_UPDATE_MUSIC_PROGRESS);
        registerReceiver(progressUpdateReceiver, pfIntentFilter);
        // Playback starts on every start command, at the position from the intent, or at the
        // previous position when the intent is null.
        play();
        return super.onStartCommand(intent, flags, startId);
    }

    private void initPhoneStateListener() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null && phoneStateListener != null) {
            // A repeated start command makes a new listener, so the old one stops listening.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // A ringing or answered call stops playback, and the return to idle restarts the
                // current track from its beginning, because play() resets and re-prepares the
                // player.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    stop();
                } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                    play();
                } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    stop();
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void initMusicPlayer() {
        if (player != null) {
            // A repeated start command builds a new player, so the old one is let go.
            player.release();
        }
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running while audio plays with the screen off.
        player.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the phone listener and stops and releases the player; the receivers stay
        // registered until onDestroy.
        destroyInstances();
        return false;
    }

    public void stop() {
        stopObserver();
        // player.stop() is called only while playing; in any other state, only the observer, the
        // foreground notification and the STOPPED message are handled.
        if (player.isPlaying()) {
            player.stop();
        }
        // Passing true also removes the notification posted by showNotification.
        stopForeground(true);
        sendMessage(RadioStateType.STOPPED.getResourceId());
    }

    public void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

    private void stopObserver() {
        if (mediaObserver != null) {
            mediaObserver.stop();
        }
    }

    public void play() {
        hasError = false;
        // Returns silently for an empty list or a blank path, leaving the player, notification and
        // observer untouched.
        if (getSongs() == null || getSongs().size() == 0 || getSongs().get(position).getPath() == null || StringUtils.isBlank(getSongs().get(position).getPath())) {
            return;
        }
        try {
            // reset() puts the player back in the idle state that setDataSource needs, whatever
            // track it held before.
            player.reset();
            Uri trackUri = Uri.parse(getSongs().get(position).getPath());
            player.setDataSource(getApplicationContext(), trackUri);
            // The PREPARING message and the position broadcast go out while the player is still
            // preparing in the background.
            player.prepareAsync();
            showNotification();
            sendMessage(RadioStateType.PREPARING.getResourceId());
            sendPosition(position);
            // The old observer is told to stop before a new one starts, so only one observer keeps
            // looping.
            stopObserver();
            startObserver();
        } catch (Exception ex) {
            // Any failure while setting up the track is reported as an ERROR message, and playback
            // is not retried.
            sendMessage(RadioStateType.ERROR.getResourceId());
        }
    }

    private void startObserver() {
        mediaObserver = new MediaObserver();
        new Thread(mediaObserver).start();
    }

    /**
     * Wraps an offset around the list. With 3 songs, position 0 and offset -1 give -1 + 3 = 2.
     * Position 2 with offset 1 gives 3, which is past the last index 2, so the result is 0.
     */
    int getCalculatedPosition(int currentIndexOffset) {
        int wantedPosition = position + currentIndexOffset;
        if (wantedPosition < 0) {
            wantedPosition  = wantedPosition + getSongs().size();
        } else if (getSongs().size() - 1 < wantedPosition) {
            wantedPosition = 0;
        }
        return wantedPosition;
    }

    @SuppressWarnings("deprecation")
    private void showNotification() {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String playingCurrent = String.format("Playing: %s", getSongs().get(position).getName());

        // Tapping the notification brings MainActivity forward; CLEAR_TOP with SINGLE_TOP reuses
        // an existing instance instead of stacking a new one.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                intent,0);
        Notification notification = new Notification();
        notification.tickerText = playingCurrent;
        notification.icon = android.R.drawable.ic_media_play;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        notification.setLatestEventInfo(getApplicationContext(),"Free Music Downloads",
                playingCurrent, pi);
        // Starting service in foreground mode
        // Pass the Notification that appears in the status Bar and
        // is associated with the service
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances unless the track ended after an error and there is at most one song, so a
        // single failing song is not replayed in a loop.
        if (!hasError || CollectionUtils.size(getSongs()) > 1) {
            playNext();
        }
    }

    private void playNext() {
        position = getCalculatedPosition(1);
        play();
    }

    private void playPrev() {
        position = getCalculatedPosition(-1);
        play();
    }

    private void sendProgress(int duration, int progress) {
        Intent intent = new Intent();
        // Progress goes out on its own action, separate from the MAIN_ACTIVITY_ACTION used for
        // state and position.
        intent.setAction("SEEK_BAR_UPDATER_ACTION_1");

        intent.putExtra(ExtraType.SONG_DURATION.getName(), duration);
        intent.putExtra(ExtraType.SONG_PROGRESS.getName(), progress);

        sendBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent();
        intent.setAction("MAIN_ACTIVITY_ACTION");

        intent.putExtra(ExtraType.SONG_POSITION.getName(), position);
        sendBroadcast(intent);
    }

    private void sendMessage(int messageResourceId) {
        Intent intent = new Intent();
        intent.setAction("MAIN_ACTIVITY_ACTION");
        // The id must name a string resource; getString throws for an unknown id.
        String message = getApplication().getString(messageResourceId);
        if (message != null) {
            intent.putExtra(ExtraType.SERVICE_MESSAGE.getName(), message);
        }
        sendBroadcast(intent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        hasError = true;
        sendMessage(RadioStateType.ERROR.getResourceId());
        // Returning false marks the error as unhandled, which leads MediaPlayer to call
        // onCompletion next.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        sendMessage(RadioStateType.PLAYING.getResourceId());
        // Starting is deferred to this callback because prepareAsync returns before the player is
        // ready.
        mp.start();
    }

    private void destroyInstances() {
        TelephonyManager mgr = (TelephonyManager) this
                .getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            // Stopping the phone listener first keeps an idle call state from calling play() on
            // the player released below.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        stop();
        player.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyInstances();
        unregisterReceiver(receiver);
        unregisterReceiver(progressUpdateReceiver);
    }

    private class MediaObserver implements Runnable {

        /**
         * AtomicBoolean lets the service thread set the flag and the observer thread see it
         * without further locking.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while (!stop.get()) {
                try {
                    // Locks the player instance held on this pass; exceptions from querying the
                    // player in a bad state are swallowed, so polling continues.
                    synchronized (player) {
                        if (player.isPlaying()) {
                            sendProgress(player.getDuration(), player.getCurrentPosition());
                        }
                    }
                } catch (Exception exception) {
                    // do nothing, just eat an exception
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    //do nothing
                }
            }
            // After stopping, a duration of 1 with progress 0 is broadcast, which reads as zero
            // progress on a non-zero length.
            sendProgress(1, 0);
        }
    }
}
