/*
 * Player screen that keeps no playback state of its own. Each control and seek-bar drag becomes an
 * intent started on MusicService, and the service pushes the track name, times, progress, art and
 * play state back through the PlaybackCallback methods. The callback is attached in onResume by
 * polling for the service instance and detached in onPause, so updates reach only a screen in the
 * foreground. A new track is started only when the intent carries a resolvable file path and the
 * screen is not being restored.
 */
package com.fenrito.filehandler.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ipaulpro.afilechooser.utils.FileUtil;
import com.fenrito.filehandler.R;
import com.fenrito.filehandler.artwork.AlbumArtLoader;
import com.fenrito.filehandler.services.MusicService;

/**
 * Plays the audio file given as the intent's data through MusicService and shows the playback as
 * the service's PlaybackCallback; its controls send the service's actions. Opened without data
 * (from the notification) it shows the track already playing.
 */
public class MusicPlayerActivity extends BaseActivity implements MusicService.PlaybackCallback, View.OnClickListener {

    /**
     * Prefix of every action the service receives; action() appends the suffix, so "play" becomes
     * com.fenrito.filehandler.action.play.
     */
    private static final String ACTION = "com.fenrito.filehandler.action.";

    private ImageView albumArt;
    private TextView trackName;
    private TextView position;
    private TextView duration;
    private SeekBar seekBar;
    private ImageButton play;
    private ToggleButton repeat;
    private ToggleButton shuffle;
    /**
     * Main-thread handler that runs attach and its retries.
     */
    private final Handler handler = new Handler();
    // The service is created after startService returns, so the callback waits for its instance.
    private final Runnable attach = new Runnable() {
        @Override
        public void run() {
            if (MusicService.getInstance() != null) {
                MusicService.getInstance().setCallback(MusicPlayerActivity.this);
            } else {
                // Retries every 100 ms until the service exists; onPause removes any pending
                // retry.
                handler.postDelayed(this, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        setupToolbar(true, getString(R.string.music_player));
        albumArt = (ImageView) findViewById(R.id.music_album_art);
        trackName = (TextView) findViewById(R.id.music_track_name);
        position = (TextView) findViewById(R.id.music_position);
        duration = (TextView) findViewById(R.id.music_duration);
        seekBar = (SeekBar) findViewById(R.id.music_seek_bar);
        play = (ImageButton) findViewById(R.id.music_play);
        repeat = (ToggleButton) findViewById(R.id.music_repeat);
        shuffle = (ToggleButton) findViewById(R.id.music_shuffle);
        // All eight controls share onClick, which switches on the view id.
        int[] controls = {R.id.music_prev, R.id.music_backward, R.id.music_play, R.id.music_forward,
                R.id.music_next, R.id.music_repeat, R.id.music_shuffle, R.id.music_stop};
        for (int id : controls) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Tells the service a drag has begun, before any position is sent.
                startService(action("start.track.touch"));
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Only the final position is sent, when the finger lifts. onProgressChanged does
                // nothing, so the bar's moves during the drag send nothing.
                startService(action("stop.track.touch").putExtra("progress", bar.getProgress()));
            }
        });

        // A screen re-created after rotation must not start its track again.
        Uri uri = getIntent().getData();
        // FileUtil.getPath resolves the Uri to a file path. A null path starts nothing, and the
        // screen just shows what the service reports.
        String path = uri == null ? null : FileUtil.getPath(this, uri);
        if (path != null && savedInstanceState == null) {
            startService(action("start.foreground").putExtra("song", path));
        }
    }

    /**
     * Builds an explicit intent for MusicService, so startService either delivers the action to
     * the running service or creates the service first.
     */
    private Intent action(String name) {
        return new Intent(this, MusicService.class).setAction(ACTION + name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.music_prev:
                startService(action("prev"));
                break;
            case R.id.music_backward:
                startService(action("backward"));
                break;
            case R.id.music_play:
                startService(action("play"));
                break;
            case R.id.music_forward:
                startService(action("forward"));
                break;
            case R.id.music_next:
                startService(action("next"));
                break;
            case R.id.music_repeat:
                // The service turns shuffle off when repeat goes on, and on when it goes off.
                startService(action("repeat").putExtra("repeat", repeat.isChecked()));
                shuffle.setChecked(!repeat.isChecked());
                break;
            case R.id.music_shuffle:
                startService(action("shuffle").putExtra("shuffle", shuffle.isChecked()));
                repeat.setChecked(!shuffle.isChecked());
                break;
            case R.id.music_stop:
                // Sends the stop action; the screen itself stays open.
                startService(action("stop.foreground"));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting instead of calling directly runs attach through the handler, so it and its
        // retries can be cancelled with removeCallbacks.
        handler.post(attach);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(attach);
        MusicService service = MusicService.getInstance();
        // Detaches only if this screen is still the service's callback, so a newer screen that
        // attached meanwhile keeps its updates.
        if (service != null && service.getCallback() == this) {
            service.setCallback(null);
        }
    }

    @Override
    public void setProgressPercent(int value) {
        // The bar's scale is the one set by setMaxProgress; SeekBar clamps values outside 0 to
        // that maximum.
        seekBar.setProgress(value);
    }

    @Override
    public void setPlaying(boolean value) {
        play.setImageResource(value ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp);
    }

    @Override
    public void resetProgress(int value) {
        // Same effect as setProgressPercent; both only move the bar.
        seekBar.setProgress(value);
    }

    @Override
    public void setTrackName(String value) {
        trackName.setText(value);
    }

    @Override
    public void setMaxProgress(int value) {
        seekBar.setMax(value);
    }

    @Override
    public void setDurationText(String value) {
        duration.setText(value);
    }

    @Override
    public void setAlbumArt(Uri value) {
        // The Uri's path goes to AlbumArtLoader, which falls back to the default art when the file
        // can't be read or holds no picture.
        albumArt.setImageBitmap(AlbumArtLoader.getArt(this, value.getPath()));
    }

    @Override
    public void setPositionText(String value) {
        position.setText(value);
    }
}
