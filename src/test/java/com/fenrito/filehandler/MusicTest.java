/*
 * Drives MusicService the way the system would: intents started on the application are queued by
 * Robolectric, then drained and handed to one service instance through onStartCommand. Meanwhile
 * the main looper's clock is moved forward by hand so that playback, progress updates and track
 * completion happen. Songs are empty files whose durations are registered with ShadowMediaPlayer
 * beforehand. The static MusicService.instance is cleared before each test so that no test sees a
 * service left by another. The tests check the player screen and its notification controls, the
 * track order under next, prev, repeat and shuffle, and the stored list after a restart.
 */
package com.fenrito.filehandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrito.filehandler.preferences.Prefs;
import com.fenrito.filehandler.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * send appends the action name, so "next" becomes the action
     * com.fenrito.filehandler.action.next.
     */
    private static final String ACTION = "com.fenrito.filehandler.action.";

    @Before
    public void noServiceYet() {
        // The static field outlives a single test, so it is reset before each one.
        MusicService.instance = null;
    }

    private static File song(String name, int millis) throws Exception {
        File file = Handlers.file("Music/" + name, new byte[64]);
        // MediaInfo takes the duration and a preparation delay of 0, so the shadow player prepares
        // at once and reports millis as the track's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file;
    }

    // Does what the system does with the intents the app sends to the service.
    private static MusicService deliverStarts(MusicService service) {
        Intent intent;
        // Drains the queue of started services, including intents started while earlier ones were
        // being handled. The first intent creates the service when none is given, and callers pass
        // the returned instance back in so that every intent reaches the same service.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MusicService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
        return service;
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward, running every message posted for that span, such
        // as progress ticks and track completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsAnOpenedAudioFileWithControlsAndNotification() throws Exception {
        // 125000 ms is 125 s, shown as 2:05; after 1500 ms of play the position shows 0:01,
        // because only whole seconds are shown.
        File file = song("song.mp3", 125000);
        Activity player = Handlers.open(Handlers.view(file, "audio/mpeg")).get();
        // Opening the file started the service, so this call creates the service from that intent.
        MusicService service = deliverStarts(null);
        idle(1500);
        assertEquals("song.mp3", text(player, R.id.music_track_name));
        assertEquals("2:05", text(player, R.id.music_duration));
        assertEquals("0:01", text(player, R.id.music_position));
        assertNotNull(((ImageView) player.findViewById(R.id.music_album_art)).getDrawable());

        // Playback began when the file was opened, so Play here pauses it: 2000 ms later the
        // position still reads 0:01.
        player.findViewById(R.id.music_play).performClick();
        deliverStarts(service);
        idle(2000);
        assertEquals("0:01", text(player, R.id.music_position));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's RemoteViews are inflated into a parent view so that its Play button
        // can be clicked, which sends its intent to the service. Playback resumes, and 1.5 s plus
        // 2 s gives 0:03.
        FrameLayout shade = new FrameLayout(RuntimeEnvironment.getApplication());
        shade.addView(notification.contentView.apply(RuntimeEnvironment.getApplication(), shade));
        shade.findViewById(R.id.status_bar_play).performClick();
        deliverStarts(service);
        idle(2000);
        assertEquals("0:03", text(player, R.id.music_position));

        player.findViewById(R.id.music_stop).performClick();
        deliverStarts(service);
        // Stop makes the service call stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tracksFollowTheListWithRepeatAndShuffle() throws Exception {
        final List<String> played = new ArrayList<>();
        MusicService service = null;
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            // Three 1000 ms songs are added one at a time through the song path extra, all to the
            // same service.
            send("start.foreground", "song", song(name, 1000).getAbsolutePath());
            service = deliverStarts(service);
        }
        // A dynamic proxy implements PlaybackCallback and records only the track names passed to
        // setTrackName; every other call returns null.
        service.setCallback((MusicService.PlaybackCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MusicService.PlaybackCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setTrackName")) {
                        played.add((String) args[0]);
                    }
                    return null;
                }));
        for (String action : new String[]{"next", "next", "next", "prev", "prev", "prev"}) {
            send(action, null, null);
            deliverStarts(service);
        }
        // The three nexts visit each song once and land back on c.mp3, the last one added. The
        // three prevs then walk that cycle backwards, wrapping around to c.mp3 again.
        List<String> next = new ArrayList<>(played.subList(0, 3));
        assertEquals(new HashSet<>(Arrays.asList("a.mp3", "b.mp3", "c.mp3")), new HashSet<>(next));
        assertEquals("c.mp3", next.get(2));
        assertEquals(Arrays.asList(next.get(1), next.get(0), "c.mp3"), played.subList(3, 6));

        // The current track is c.mp3. With 1000 ms tracks, 2500 ms lets it and the following track
        // finish, so next.get(0) and then next.get(1) start.
        idle(2500);
        assertEquals(Arrays.asList(next.get(0), next.get(1)), played.subList(6, 8));
        // With repeat on, next.get(1) finishes within the next 1000 ms and is played again instead
        // of moving on.
        send("repeat", "repeat", true);
        deliverStarts(service);
        idle(1000);
        assertEquals(Arrays.asList(next.get(1)), played.subList(8, played.size()));

        // Shuffle is turned on while repeat stays on. Over about twelve more completions, only the
        // three songs play, and more than one of them does.
        send("shuffle", "shuffle", true);
        deliverStarts(service);
        played.clear();
        idle(12000);
        assertTrue(new HashSet<>(Arrays.asList("a.mp3", "b.mp3", "c.mp3")).containsAll(played));
        assertTrue(new HashSet<>(played).size() > 1);
    }

    @Test
    public void afterARestartPlayPlaysTheStoredListAndAddingKeepsIt() throws Exception {
        send("start.foreground", "song", song("a.mp3", 5000).getAbsolutePath());
        deliverStarts(null);
        // The system restarts a killed service with no intent, then Play is pressed.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // Play reaches the fresh instance that was built without an intent. The test expects its
        // media player, read through reflection, to be playing from the list kept in Prefs.
        send("play", null, null);
        deliverStarts(service);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer")).isPlaying());
        send("start.foreground", "song", song("b.mp3", 5000).getAbsolutePath());
        deliverStarts(service);
        // Adding b.mp3 after the restart must extend the stored song_list to two paths rather than
        // replace it.
        assertEquals(2, Prefs.getInstance(RuntimeEnvironment.getApplication()).getStringSet("song_list").size());
    }

    private static void send(String action, String extra, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicService.class).setAction(ACTION + action);
        // String values go in as string extras, and any other non-null value is cast to Boolean; a
        // null value adds no extra.
        if (value instanceof String) {
            intent.putExtra(extra, (String) value);
        } else if (value != null) {
            intent.putExtra(extra, (Boolean) value);
        }
        // Under Robolectric this only queues the intent; deliverStarts hands it to the service.
        RuntimeEnvironment.getApplication().startService(intent);
    }
}
