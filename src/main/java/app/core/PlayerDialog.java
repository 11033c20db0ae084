/*
 * Shows a dialog that plays one saved recording, with a play/stop button, an elapsed/total time
 * label and a seek bar the user can't move. playFile fills in the title, shows the dialog and
 * creates the player, and playback begins from the prepared listener. While playing is true, a
 * one-second runnable on the handler refreshes the controls. The button and the completion
 * listener go through startPlayback and pausePlayback, and dismissing the dialog releases the
 * player and stops the updates.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PlayerDialog {
    private MaterialDialog dialog;
    private TextView titleView;
    private TextView timeView;
    private ImageButton playButton;
    private SeekBar seekBar;
    private Context context;
    private MediaPlayer player;
    private boolean playing;
    private Handler handler;
    private boolean prepared;
    /**
     * Reposts itself each second only while playing, so clearing playing ends the chain even
     * before removeCallbacks runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                updateControls();
                handler.postDelayed(this, 1000L);
            }

        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public PlayerDialog(Context context) {
        this.context = context;
        this.handler = new Handler();
        this.dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.play_view_dialog, false)
                .positiveText(android.R.string.ok)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (player != null) {
                            if (player.isPlaying()) player.stop();
                            player.release();
                            player = null;
                            playing = false;
                            handler.removeCallbacks(progressUpdater);
                        }
                    }
                }).build();
        View view = this.dialog.getCustomView();
        this.titleView = view.findViewById(R.id.openme_file_playview_title);
        this.timeView = view.findViewById(R.id.openme_play_position);
        this.playButton = view.findViewById(R.id.openme_play_pause);
        this.seekBar = view.findViewById(R.id.openme_seekbar_player);

        // Consuming every touch keeps the seek bar display-only; only updateControls moves it.
        this.seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After dismissal player is null, so the button does nothing until playFile
                // creates a new player.
                if (player != null) {
                    if (playing) pausePlayback();
                    else startPlayback();
                    updateControls();
                }
            }
        });
    }

    /**
     * Seconds are taken within the current minute and minutes aren't wrapped at the hour: 125000
     * ms gives "02:05" and 3700000 ms gives "61:40".
     */
    private String formatTime(long ms) {
        return String.format(Locale.ENGLISH, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(ms),
                TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms)));
    }

    private void startPlayback() {
        // A tap before the prepared listener runs is ignored; playback then begins from that
        // listener.
        if (!prepared) return;
        playing = true;
        player.start();
        handler.post(progressUpdater);
    }

    private void pausePlayback() {
        // Rewinding to 0 makes the button act as stop rather than pause.
        playing = false;
        if (player.isPlaying()) {
            player.seekTo(0);
            player.pause();
        }
        handler.removeCallbacks(progressUpdater);
    }

    private void updateControls() {
        // Idle state: play icon, the position shown as 00:00 and the bar reset.
        if (!this.playing) {
            this.playButton.setImageDrawable(new IconicsDrawable(context)
                    .icon(FontAwesome.Icon.faw_play)
                    .color(ContextCompat.getColor(context, R.color.openme_colorOnPrimary))
                    .sizeDp(16));

            if (player != null)
                timeView.setText(String.format("%s/%s", formatTime(0L), formatTime(player.getDuration())));
            this.seekBar.setProgress(0);
        } else {
            this.playButton
                    .setImageDrawable(new IconicsDrawable(context)
                            .icon(FontAwesome.Icon.faw_stop)
                            .color(ContextCompat
                                    .getColor(context, R.color.openme_colorOnPrimary))
                            .sizeDp(16));

            if (player != null) {
                int duration = player.getDuration();
                int position = player.getCurrentPosition();

                this.timeView.setText(String.format("%s/%s", formatTime(position), formatTime(duration)));
                // The max is set on every refresh, so the bar's units stay milliseconds of this
                // file.
                this.seekBar.setMax(duration);
                this.seekBar.setProgress(position);
            }
        }
    }

    public void playFile(File file) {
        String fileName = file.getName();

        // The title drops everything from the last dot, so "Name-2.aac" shows as "PLAYING:
        // Name-2".
        this.titleView.setText("PLAYING: " + fileName.substring(0, fileName.lastIndexOf(".")));
        this.dialog.show();

        this.player = MediaPlayer.create(this.context, Uri.fromFile(file));
        // A file the player can't open gives null: the dialog then stays without playback.
        if (player == null) return;

        // Playback starts here, once prepared becomes true, not directly in playFile.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                prepared = true;
                startPlayback();
                updateControls();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                // On completion the dialog returns to the idle state with the player rewound,
                // ready to play again.
                pausePlayback();
                updateControls();
            }
        });
    }
}
