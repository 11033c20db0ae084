/*
 * Plays a short sound on a portrait-locked splash screen while a color pulse runs on the icon,
 * name and background, then moves on to the home screen. The sound and the animation are started
 * together in the prepared callback. The end of the sound is the only trigger in this class that
 * releases the player and opens HomeActivity, which also finishes the splash.
 */
package com.melnotia.mantrashakti;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.core.ColorPulseAnimator;

public class SplashActivity extends AppCompatActivity {

    private MediaPlayer mediaPlayer;
    /**
     * Built in onCreate from the icon, name and root views and two orange shades.
     */
    private ColorPulseAnimator pulseAnimator;

    private void openHomeActivity() {
        Intent main = new Intent(this, HomeActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);
        // Finishing removes the splash from the back stack, so back from the home screen does not
        // return here.
        finish();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_splash);

        pulseAnimator = new ColorPulseAnimator(
            findViewById(R.id.splash_app_icon),
            findViewById(R.id.splash_app_name),
            findViewById(R.id.splash_root),
            ContextCompat.getColor(this, R.color.orange_200), 
            ContextCompat.getColor(this, R.color.orange_500)
        );

        // The animation starts with the sound; the home screen opens when it ends
        mediaPlayer = MediaPlayer.create(this, R.raw.om_audio);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                pulseAnimator.start();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The player is released before moving on, since nothing here plays it again.
                mediaPlayer.release();
                openHomeActivity();
            }
        });
    }
}
