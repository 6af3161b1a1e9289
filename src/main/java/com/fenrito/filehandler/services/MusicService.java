/*
 * Plays audio files from a saved set of file paths in a started background service, driven by
 * action intents from the player screen and from the buttons of its ongoing notification.
 * onStartCommand sends each action to a method that moves currentIndex, reloads the shared
 * MediaPlayer or seeks it, and then updates both the notification views and the optional
 * PlaybackCallback. A handler Runnable polls the player every 100 ms while playing and pushes
 * title, art, times and percent progress to the callback. The path set is stored in Prefs, so a
 * sticky restart can rebuild it before it handles a notification action. Player listener callbacks
 * chain prepare, start, completion and the next track.
 */
package com.fenrito.filehandler.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.fenrito.filehandler.R;
import com.fenrito.filehandler.activities.MusicPlayerActivity;
import com.fenrito.filehandler.artwork.AlbumArtLoader;
import com.fenrito.filehandler.logging.AppLog;
import com.fenrito.filehandler.preferences.MediaUtil;
import com.fenrito.filehandler.preferences.Prefs;
import com.fenrito.filehandler.preferences.TrackMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Background service to hold the playback.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Set in onCreate and never cleared here, so it stays null until the service has been created
     * at least once.
     */
    public static MusicService instance;

    static final String TAG = MusicService.class.getSimpleName();

    /**
     * Built once per foreground start and re-posted under id 101 each time its remote views
     * change.
     */
    private Notification notification;
    /**
     * The attached screen's listener, or null when no screen is attached; every use checks for
     * null, and the stop action clears it.
     */
    private PlaybackCallback callback;
    private MediaPlayer mediaPlayer;
    /**
     * Both views are null until startForegroundNotification runs, and the update methods skip
     * their notify calls while they are null.
     */
    private RemoteViews expandedViews;
    private RemoteViews collapsedViews;
    private NotificationManager notificationManager;
    /**
     * Index into an ArrayList copy of songList, which takes the set's iteration order, so an index
     * only stays meaningful while the set is unchanged.
     */
    private int currentIndex = 0;
    /**
     * Shuffle and repeat are set as opposites by their actions, and the stop action clears both.
     */
    private boolean shuffle = false;
    private boolean repeat = false;
    /**
     * When true, the progress Runnable stops rescheduling itself on its next run.
     */
    private boolean stopped = false;
    /**
     * File paths, where adding a path already present changes nothing.
     */
    private Set<String> songList = new HashSet<String>();
    /**
     * True once the callback has received the current track's name and art, so the Runnable sends
     * them only once per track and callback.
     */
    private boolean trackLoaded = false;

    private Handler handler = new Handler();
    /**
     * Polls the player every 100 ms and feeds the callback, keeping the screen in step even when
     * the screen attaches after the track was loaded.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!stopped) {
                String name;
                // With no listener attached, the flag is cleared so the next listener that
                // attaches gets the name, art and play state on the next tick.
                if (callback == null) {
                    trackLoaded = false;
                }
                if (callback != null && !trackLoaded) {
                    File file = new File(new ArrayList<String>(songList).get(currentIndex));
                    name = TrackMetadata.getTitle(file);
                    callback.setTrackName(name);
                    callback.setAlbumArt(Uri.fromFile(new File(new ArrayList<String>(songList).get(currentIndex))));
                    if (mediaPlayer.isPlaying()) {
                        callback.setPlaying(true);
                    } else {
                        callback.setPlaying(false);
                    }
                    trackLoaded = true;
                }
                long duration = mediaPlayer.getDuration();
                long position = mediaPlayer.getCurrentPosition();
                // The ratio is computed by MediaUtil from the position and duration in
                // milliseconds, to match the max of 100 that loadTrack gives the callback.
                int progress = MediaUtil.percentOf(position, duration);
                if (callback != null) {
                    callback.setDurationText(MediaUtil.formatDuration(duration));
                    callback.setPositionText(MediaUtil.formatDuration(position));
                    callback.setProgressPercent(progress);
                }
                // Reposts itself, so the loop continues until stopped is seen or the handler's
                // callbacks are removed.
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Screen-side hooks that the service calls on the main thread. Progress values are
     * percentages, since setMaxProgress is only ever called with 100.
     */
    public interface PlaybackCallback {
        public void setProgressPercent(int value);
        public void setPlaying(boolean value);
        public void resetProgress(int value);
        public void setTrackName(String value);
        public void setMaxProgress(int value);
        public void setDurationText(String value);
        public void setAlbumArt(Uri value);
        public void setPositionText(String value);
    }

    public MusicService() {
    }

    public static MusicService getInstance() {
        return instance;
    }

    /**
     * Inflates the collapsed and expanded layouts, wires their prev, play, next and collapse
     * buttons to this service's action intents, and starts the service in the foreground under id
     * 101. All PendingIntents use request code 0, and their distinct actions keep them from
     * matching one another. The play button starts as a pause icon because playback begins when
     * the track is prepared.
     */
    private void startForegroundNotification() {
        collapsedViews = new RemoteViews(getPackageName(), R.layout.status_bar);
        expandedViews = new RemoteViews(getPackageName(), R.layout.status_bar_expand);
        collapsedViews.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
        collapsedViews.setViewVisibility(R.id.status_bar_album_art, View.GONE);

        Bitmap albumArt = AlbumArtLoader.getDefaultArt(this);
        expandedViews.setImageViewBitmap(R.id.status_bar_album_art, albumArt);

        Intent notificationIntent = new Intent(this, MusicPlayerActivity.class);
        notificationIntent.setAction("com.fenrito.filehandler.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // isNotificationActive looks up this same activity intent and action to decide whether the
        // notification exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent prevIntent = new Intent(this, MusicService.class);
        prevIntent.setAction("com.fenrito.filehandler.action.prev");
        PendingIntent ppendingPrevIntent = PendingIntent.getService(this, 0, prevIntent, 0);

        Intent playIntent = new Intent(this, MusicService.class);
        playIntent.setAction("com.fenrito.filehandler.action.play");
        PendingIntent ppendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction("com.fenrito.filehandler.action.next");
        PendingIntent ppendingNextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        Intent stopForegroundIntent = new Intent(this, MusicService.class);
        stopForegroundIntent.setAction("com.fenrito.filehandler.action.stop.foreground");
        PendingIntent ppendingStopForegroundIntent = PendingIntent.getService(this, 0, stopForegroundIntent, 0);

        collapsedViews.setOnClickPendingIntent(R.id.status_bar_play, ppendingPlayIntent);
        expandedViews.setOnClickPendingIntent(R.id.status_bar_play, ppendingPlayIntent);
        collapsedViews.setOnClickPendingIntent(R.id.status_bar_next, ppendingNextIntent);
        expandedViews.setOnClickPendingIntent(R.id.status_bar_next, ppendingNextIntent);
        collapsedViews.setOnClickPendingIntent(R.id.status_bar_prev, ppendingPrevIntent);
        expandedViews.setOnClickPendingIntent(R.id.status_bar_prev, ppendingPrevIntent);
        collapsedViews.setOnClickPendingIntent(R.id.status_bar_collapse, ppendingStopForegroundIntent);
        expandedViews.setOnClickPendingIntent(R.id.status_bar_collapse, ppendingStopForegroundIntent);
        collapsedViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_white_36dp);
        expandedViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_white_36dp);
        // Placeholder text, which updateTrackName replaces once a track is loaded.
        collapsedViews.setTextViewText(R.id.status_bar_track_name, "Song Title");
        expandedViews.setTextViewText(R.id.status_bar_track_name, "Song Title");
        collapsedViews.setTextViewText(R.id.status_bar_artist_name, "Artist Name");
        expandedViews.setTextViewText(R.id.status_bar_artist_name, "Artist Name");
        expandedViews.setTextViewText(R.id.status_bar_album_name, "Album Name");

        notification = new Notification.Builder(this).build();
        notification.contentView = collapsedViews;
        notification.bigContentView = expandedViews;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.drawable.ic_music_player;
        notification.contentIntent = pendingIntent;
        // The id 101 given here is the one every later notify call reuses to replace this
        // notification.
        startForeground(101, notification);
    }

    /**
     * FLAG_NO_CREATE makes getActivity return an existing matching PendingIntent or null, without
     * creating one, so the result tells whether the main intent from startForegroundNotification
     * still exists.
     */
    private boolean isNotificationActive() {
        Intent intent = new Intent(this, MusicPlayerActivity.class).setAction("com.fenrito.filehandler.action.main");
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Replaces songList with the stored set plus the new path, saves it back and returns the
     * path's index. For example, stored {a, b} and song c give a three-path set, with c's index
     * taken from iteration order. A path already stored returns its existing index. A null or
     * empty song leaves songList empty and returns 0, so get(0) in loadTrack throws and
     * loadTrack's catch prints it.
     */
    public int addSong(String song) {
        int index = 0;
        songList.clear();
        if (song != null && !song.isEmpty()) {
            Set<String> tmp = Prefs.getInstance(getApplicationContext()).getStringSet("song_list");
            if (tmp != null && !tmp.isEmpty()) {
                tmp.add(song);
                songList.addAll(tmp);
            } else {
                songList.add(song);
            }
            Prefs.getInstance(getApplicationContext()).putStringSet("song_list", songList);
            index = new ArrayList<String>(songList).indexOf(song);
        }
        return index;
    }

    public PlaybackCallback getCallback() {
        return callback;
    }

    /**
     * Resets the player onto the path at index and prepares it asynchronously, so playback begins
     * in onPrepared. The notification title and any attached callback are updated straight away.
     * Without a callback, trackLoaded stays false and the Runnable sends the title and art later.
     * Any exception, such as an unreadable file or an index outside the list, is printed and the
     * remaining steps are skipped.
     */
    public void loadTrack(int index) {
        currentIndex = index;
        trackLoaded = false;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(new ArrayList<>(songList).get(index));
            mediaPlayer.prepareAsync();
            File file = new File(new ArrayList<String>(songList).get(index));
            String name = TrackMetadata.getTitle(file);
            updateTrackName(name);
            if (callback != null) {
                callback.setTrackName(name);
                callback.setAlbumArt(Uri.fromFile(new File(new ArrayList<>(songList).get(index))));
                callback.resetProgress(0);
                callback.setMaxProgress(100);
                trackLoaded = true;
            }
            startProgressUpdates();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * Each view change is only shown once the notification is re-posted under the same id, and
     * both checks pass only after startForegroundNotification.
     */
    public void updateTrackName(String name) {
        if (collapsedViews != null) {
            collapsedViews.setTextViewText(R.id.status_bar_track_name, name);
            notificationManager.notify(101, notification);
        }
        if (expandedViews != null) {
            expandedViews.setTextViewText(R.id.status_bar_track_name, name);
            notificationManager.notify(101, notification);
        }
    }

    public boolean ensureSongList() {
        // After a sticky restart the list is empty, so it is restored from preferences and the
        // new player is given the current track, ready to start or seek; returns false when
        // nothing is stored, making notification actions do nothing.
        if (songList == null || songList.isEmpty()) {
            Set<String> tmp = Prefs.getInstance(getApplicationContext()).getStringSet("song_list");
            if (tmp == null || tmp.isEmpty()) {
                return false;
            } else {
                // A copy: the stored set must not be changed, and addSong clears songList.
                songList = new HashSet<String>(tmp);
                AppLog.log(TAG, "returning prefs list size: " + songList.size());
                try {
                    // Uses currentIndex, which a freshly created instance holds at 0, and prepares
                    // synchronously, unlike loadTrack.
                    mediaPlayer.setDataSource(new ArrayList<String>(songList).get(currentIndex));
                    mediaPlayer.prepare();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * When the notification is gone, it is rebuilt first and the progress loop restarted, so that
     * a play tap works after a restart. Then the play state flips: a playing track pauses and
     * shows the play icon, and a paused one starts and shows the pause icon.
     */
    public void togglePlayPause() {
        if (!isNotificationActive()) {
            startForegroundNotification();
            stopped = false;
            startProgressUpdates();
            // Overwrites the placeholder title that the rebuilt notification starts with.
            updateTrackName(TrackMetadata.getTitle(new File(new ArrayList<String>(songList).get(currentIndex))));
            AppLog.log(TAG, "restart notification");
        }
        if (mediaPlayer.isPlaying()) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                if (callback != null) {
                    callback.setPlaying(false);
                }
                if (collapsedViews != null) {
                    collapsedViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_arrow_white_36dp);
                    expandedViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_arrow_white_36dp);
                    notificationManager.notify(101, notification);
                }
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                if (callback != null) {
                    callback.setPlaying(true);
                }
                if (collapsedViews != null) {
                    collapsedViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_white_36dp);
                    expandedViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_white_36dp);
                    notificationManager.notify(101, notification);
                }
            }
        }
    }

    /**
     * Jumps 5 s ahead, clamped at the end; for example, 58000 ms in a 60000 ms track seeks to
     * 60000.
     */
    public void fastForward() {
        int position = mediaPlayer.getCurrentPosition();
        if (position+5000 <= mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(position+5000);
        } else {
            mediaPlayer.seekTo(mediaPlayer.getDuration());
        }
    }

    /**
     * Jumps 5 s back, clamped at zero; for example, 3000 ms seeks to 0.
     */
    public void rewind() {
        int position = mediaPlayer.getCurrentPosition();
        if (position-5000 >= 0) {
            mediaPlayer.seekTo(position-5000);
        } else {
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * Wraps around: with three paths, index 2 goes to 0.
     */
    public void playNext() {
        if (currentIndex < songList.size() - 1) {
            loadTrack(currentIndex + 1);
        } else {
            loadTrack(0);
        }
    }

    /**
     * Wraps around: index 0 goes to the last index, so with three paths it goes to 2.
     */
    public void playPrevious() {
        if (currentIndex > 0) {
            loadTrack(currentIndex - 1);
        } else {
            loadTrack(songList.size() - 1);
        }

    }

    /**
     * Schedules the first run 100 ms later, and the Runnable keeps itself going after that.
     */
    public void startProgressUpdates() {
        handler.postDelayed(progressRunnable, 100);
    }

    /**
     * Set by onError so that the completion call which follows an error does not advance the
     * track. onCompletion clears it again.
     */
    boolean errorOccurred = false;

    /**
     * Returning null means clients cannot bind, so the service is used only through started
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * After a normal end, the next track is chosen by mode: repeat reloads the same index, shuffle
     * picks a random one, and otherwise playback moves on with wraparound. With four paths,
     * nextInt(4) yields 0 to 3 and may pick the track that just ended.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        AppLog.log(TAG, "onCompletion");
        if (!errorOccurred) {
            if (callback != null) {
                callback.setPlaying(false);
            }
            if (repeat) {
                loadTrack(currentIndex);
            } else if (shuffle) {
                Random r = new Random();
                int min = 0;
                int max = songList.size() - 1;
                currentIndex = r.nextInt((max - min) + 1);
                loadTrack(currentIndex);
            } else {
                if (currentIndex < songList.size() - 1) {
                    loadTrack(currentIndex + 1);
                } else {
                    loadTrack(0);
                }
            }
        } else {
            errorOccurred = false;
        }
    }

    /**
     * Creates the single player and registers this service for prepare, completion and error
     * events before any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.log(TAG, "onCreate()");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        instance = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returning false makes MediaPlayer call onCompletion next, which the flag turns into a no-op.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLog.log(TAG, "onError");
        errorOccurred = true;
        return false;
    }

    /**
     * Starts playback as soon as preparation finishes, so each load plays on its own.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        AppLog.log(TAG, "onPrepared");
        mediaPlayer.start();
        if (callback != null) {
            callback.setPlaying(true);
        }
    }

    /**
     * Dispatches on the intent action and always asks to be restarted sticky.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers no intent
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        // Rebuilds the notification, merges the song extra into the stored list and plays it.
        if (intent.getAction().equals("com.fenrito.filehandler.action.start.foreground")) {
            String song = intent.getStringExtra("song");
            stopped = false;
            startForegroundNotification();
            loadTrack(addSong(song));
        } else if (intent.getAction().equals("com.fenrito.filehandler.action.prev")) {
            // Actions that need a track do nothing when no list can be restored.
            if (ensureSongList()) {
                playPrevious();
            }
        } else if (intent.getAction().equals("com.fenrito.filehandler.action.play")) {
            if (ensureSongList()) {
                togglePlayPause();
            }
        } else if (intent.getAction().equals("com.fenrito.filehandler.action.next")) {
            if (ensureSongList()) {
                playNext();
            }
        } else if (intent.getAction().equals("com.fenrito.filehandler.action.forward")) {
            if (ensureSongList()) {
                fastForward();
            }
        } else if (intent.getAction().equals("com.fenrito.filehandler.action.backward")) {
            if (ensureSongList()) {
                rewind();
            }
        } else if (intent.getAction().equals("com.fenrito.filehandler.action.repeat")) {
            // Repeat and shuffle are kept exclusive, so turning repeat off turns shuffle on.
            repeat = intent.getBooleanExtra("repeat", false);
            shuffle = !repeat;
        } else if (intent.getAction().equals("com.fenrito.filehandler.action.shuffle")) {
            shuffle = intent.getBooleanExtra("shuffle", false);
            repeat = !shuffle;
        } else if (intent.getAction().equals("com.fenrito.filehandler.action.start.track.touch")) {
            // Halts the progress pushes while the user drags the seek bar, so the thumb is not
            // moved under their finger.
            handler.removeCallbacks(progressRunnable);
        } else if (intent.getAction().equals("com.fenrito.filehandler.action.stop.track.touch")) {
            handler.removeCallbacks(progressRunnable);
            int duration = mediaPlayer.getDuration();
            int progress = intent.getIntExtra("progress", 0);
            // The dragged percent is turned into milliseconds by MediaUtil, measured against the
            // track duration.
            int newPosition = MediaUtil.scaleByPercent(progress, duration);
            mediaPlayer.seekTo(newPosition);
            startProgressUpdates();
        } else if (intent.getAction().equals("com.fenrito.filehandler.action.stop.foreground")) {
            // Resets every mode flag so that a later start begins clean. Stopped ends the progress
            // loop, and the callback is blanked before it is detached.
            stopped = true;
            repeat = false;
            shuffle = false;
            trackLoaded = false;
            errorOccurred = false;
            if (callback != null) {
                callback.setPlaying(false);
                callback.resetProgress(0);
                callback.setMaxProgress(100);
                callback.setPositionText("");
                callback.setDurationText("");
            }
            mediaPlayer.stop();
            // After release this player cannot be used again. stopSelf lets the next start intent
            // create a new service and player through onCreate.
            mediaPlayer.release();
            setCallback(null);
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Stops and frees the player, and returns false so that onRebind is not requested.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mediaPlayer.stop();
        mediaPlayer.release();
        return false;
    }
}
