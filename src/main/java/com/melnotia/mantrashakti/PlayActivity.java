/*
 * Plays a single mantra through PlaybackController and mirrors its state in the UI. getTitleText
 * resolves the mantra from the intent before onCreate uses it. onCreate then finds the views and
 * wires the buttons. It builds the controller with the stored volumes, loop settings and premium
 * flag, passing itself as the controller's callback. Through that callback the activity refreshes
 * the controls, toggles the effect buttons, keeps the now-playing notification and saves volumes.
 * The premium flag shapes behaviour throughout: free users get stop instead of pause,
 * interstitials and banners, and playback that stops when the screen pauses.
 */
package com.melnotia.mantrashakti;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import app.core.AdManager;
import app.core.AppUtils;
import app.core.LogoAnimator;
import app.core.MantraRepository;
import app.core.PlaybackController;
import app.core.VolumeDialog;

import com.mikepenz.iconics.IconicsDrawable;

import base.BaseActivity;

import model.Alarm;
import model.Mantra;

public class PlayActivity extends BaseActivity implements PlaybackController.Callback {
    /**
     * Resolved in getTitleText and read by initViews, the controller and the notification text.
     */
    private Mantra mantra;
    private ImageButton bellButton;
    private ImageButton sankhButton;

    private LogoAnimator flowerAnimator;

    /**
     * Built in onCreate after initViews. The click handlers and lifecycle callbacks below all use
     * it.
     */
    private PlaybackController mantraPlayer;
    private ImageButton uluButton;
    private ImageButton sankhUluBellButton;
    private ImageButton stopButton;
    private VolumeDialog volumeController;

    /**
     * Maps a controller track id to its button: 1 sankh, 2 bell, 3 ulu, and any other id, such as
     * the 4 from onSankhUluBellClicked, the sankhulu button. onTrackStarted(3) therefore selects
     * uluButton.
     */
    private ImageButton getModeButton(int trackType) {
        if (trackType == 1) {
            return this.sankhButton;
        }
        if (trackType == 3) {
            return this.uluButton;
        }
        return trackType == 2 ? this.bellButton : this.sankhUluBellButton;
    }

    /**
     * Needs initViews first, since four of these listeners go on button fields it assigns.
     */
    private void setupClickListeners() {
        this.sankhUluBellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayActivity.this.onSankhUluBellClicked(view);
            }
        });
        this.uluButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayActivity.this.onUluClicked(view);
            }
        });
        this.bellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayActivity.this.onBellClicked(view);
            }
        });
        this.sankhButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayActivity.this.onSankhClicked(view);
            }
        });
        findViewById(R.id.logo1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayActivity.this.onFlowerClicked(view);
            }
        });
        findViewById(R.id.button_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayActivity.this.onPlayPauseClicked(view);
            }
        });
        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayActivity.this.onStopClicked(view);
            }
        });
        findViewById(R.id.volButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayActivity.this.onVolumeClicked(view);
            }
        });
    }

    private void initViews() {
        this.bellButton = findViewById(R.id.bell);
        this.sankhButton = findViewById(R.id.sankh);
        this.uluButton = findViewById(R.id.ulu);
        this.sankhUluBellButton = findViewById(R.id.sankhulu);
        this.stopButton = findViewById(R.id.button_stop);
        ((TextView) findViewById(R.id.mantraText)).setText(this.mantra.getText().getLine());
        ((TextView) findViewById(R.id.mantraVerse)).setText(this.mantra.getText().getVerse());
        // A result of 0 means no icon resource, and the layout's own image is kept.
        int mantraIconResId = getIconResId(this.mantra.getSlug());
        if (mantraIconResId != 0) {
            ((ImageView) findViewById(R.id.mantraIcon)).setImageResource(mantraIconResId);
        }
        this.stopButton.setImageDrawable(new IconicsDrawable(this.activity).icon(FontAwesome.Icon.faw_stop).colorRes(R.color.play_button_icon).sizeDp(18));
    }

    /**
     * The dialog starts from the stored mantra, voice and tanpura levels. Each slider drives a
     * differently named controller setter, and the matching callback below saves the level.
     * Tanpura uses setVolume and onVolumeChanged, mantra uses setBackgroundVolume and
     * onBackgroundVolumeChanged, and voice uses setEffectVolume and onEffectVolumeChanged.
     */
    private void setupVolumeController() {
        this.volumeController = new VolumeDialog(this.activity, AppUtils.getMantraVolume(this.activity), AppUtils.getVoiceVolume(this.activity), AppUtils.getTanpuraVolume(this.activity));
        this.volumeController.setListener(new VolumeDialog.VolumeListener() {
            @Override
            public void onTanpuraVolumeChanged(int progress) {
                PlayActivity.this.mantraPlayer.setVolume(progress);
            }

            @Override
            public void onMantraVolumeChanged(int progress) {
                PlayActivity.this.mantraPlayer.setBackgroundVolume(progress);
            }

            @Override
            public void onVoiceVolumeChanged(int progress) {
                PlayActivity.this.mantraPlayer.setEffectVolume(progress);
            }
        });
    }

    private void onSankhUluBellClicked(View view) {
        logEvent("page_action", "sankh_ulu_bell");
        this.mantraPlayer.playTrack(4);
    }

    private void onBellClicked(View view) {
        logEvent("page_action", "bell");
        this.mantraPlayer.playTrack(2);
    }

    private void onFlowerClicked(View view) {
        logEvent("page_action", "flower_animation");
        this.flowerAnimator.start();
    }

    /**
     * While playing, premium users pause and free users stop, after showInterstitialAd, which does
     * nothing for premium users. When idle it calls play.
     */
    private void onPlayPauseClicked(View view) {
        if (this.mantraPlayer.isPlaying()) {
            showInterstitialAd();
            if (AppUtils.isPremium(this.activity)) {
                this.mantraPlayer.pause();
            } else {
                this.mantraPlayer.stop();
            }
        } else {
            this.mantraPlayer.play();
        }
    }

    private void onSankhClicked(View view) {
        logEvent("page_action", "sankh");
        this.mantraPlayer.playTrack(1);
    }

    private void onStopClicked(View view) {
        this.mantraPlayer.stop();
    }

    private void onUluClicked(View view) {
        logEvent("page_action", "ulu");
        this.mantraPlayer.playTrack(3);
    }

    private void onVolumeClicked(View view) {
        logEvent("page_action", "volume_dialog");
        this.volumeController.show();
    }

    /**
     * Posts an ongoing, silent notification whose tap reopens PlayActivity. CLEAR_TOP with
     * SINGLE_TOP reuses an instance already in the task instead of restarting it. From API 31 a
     * PendingIntent must state its mutability, hence FLAG_MUTABLE there and no flag on older
     * versions.
     */
    private void showNowPlayingNotification(String text) {
        Intent intent = new Intent(activity, PlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = (Build.VERSION.SDK_INT >= 31)
                ? PendingIntent.FLAG_MUTABLE
                : 0;

        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "mantraPlaying")
                .setSmallIcon(R.drawable.ic_play)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSound(null)
                .setColor(Color.RED);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) return;

        // Notification channels exist from API 26, and the id here must match the builder's
        // mantraPlaying. Re-creating an existing channel keeps its sound setting. The null sound
        // keeps notifications silent there, while the builder's setSound covers older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "mantraPlaying",
                    "Now Playing",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Shows currently playing mantra");
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        // Id 1 is the one cancelNowPlayingNotification removes, and posting again replaces the
        // earlier notification.
        notificationManager.notify(1, builder.build());
    }

    /**
     * Shown on each open to free users until they tick the checkbox, whose state is saved as soon
     * as it changes. The upgrade button leads to the store through resumeOrOpenStore.
     */
    private void showSettingsPrompt() {
        if (!AppUtils.isPremium(this.activity) && !AppUtils.getBackgroundPlaybackPrompt(this.activity)) {
            new MaterialDialog.Builder(activity).content(R.string.dialog_play_with_voice_message).checkBoxPrompt(getString(R.string.dialog_play_with_voice_tickbox), false, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AppUtils.setBackgroundPlaybackPrompt(PlayActivity.this.activity, isChecked);
                }
            }).negativeText(R.string.dialog_play_with_voice_upgrade).negativeColor(Color.RED).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    PlayActivity.this.resumeOrOpenStore();
                }
            }).positiveText(android.R.string.ok).cancelable(true).show();
        }
    }

    private void showInterstitialAd() {
        if (!AppUtils.isPremium(this.activity)) {
            AdManager.getInstance().onInterstitialTrigger(this);
        }
    }

    /**
     * Pauses for premium users and stops for free ones before opening StoreActivity, the same
     * split the play button and the settings item use.
     */
    private void resumeOrOpenStore() {
        if (AppUtils.isPremium(activity)) {
            mantraPlayer.pause();
        } else {
            mantraPlayer.stop();
        }
        Intent storeIntent = new Intent(activity, StoreActivity.class);
        storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(storeIntent);
    }

    /**
     * Premium users get a stop button and a pause icon while playing. Free users get only the play
     * button, which shows a stop icon while playing.
     */
    private void updateControls() {
        this.stopButton.setVisibility(AppUtils.isPremium(this.activity) ? View.VISIBLE : View.GONE);
        ImageButton playButton = findViewById(R.id.button_play);
        TextView playCountView = findViewById(R.id.play_count);
        TextView limitModeView = findViewById(R.id.limit_mode);
        if (this.mantraPlayer.isPlaying()) {
            playButton.setImageDrawable(new IconicsDrawable(this.activity).icon(AppUtils.isPremium(this.activity) ? FontAwesome.Icon.faw_pause : FontAwesome.Icon.faw_stop).colorRes(R.color.play_button_icon).sizeDp(18));
        } else {
            playButton.setImageDrawable(new IconicsDrawable(this.activity).icon(FontAwesome.Icon.faw_play).colorRes(R.color.play_button_icon).sizeDp(18));
        }
        // Shows play count over limit. A play count of 3 with a stored loop count of 10 shows
        // 3/10, and a loop count of -1 shows 3/∞.
        playCountView.setText(this.mantraPlayer.getPlayCount() + "/" + (AppUtils.getLoopCount(this.activity) != -1 ? String.valueOf(AppUtils.getLoopCount(this.activity)) : "∞"));
        // isLooping chooses the voice or the tanpura mode name. onActivityResult sets it from
        // isPlayWithVoice.
        limitModeView.setText(getString(R.string.play_mode_message, getString(this.mantraPlayer.isLooping() ? R.string.mode_voice : R.string.mode_tanpura)));
    }

    /**
     * Stores the level as the mantra volume, which the next controller and volume dialog start
     * from.
     */
    @Override
    public void onBackgroundVolumeChanged(int level) {
        AppUtils.setMantraVolume(this.activity, level);
    }

    @Override
    public void onPlayCountChanged(int newCount) {
        updateControls();
    }

    @Override
    public void onPlaybackBlocked() {
        AppUtils.showToast(this.activity, getString(R.string.message_playback_block));
    }

    @Override
    protected boolean shouldShowBanner() {
        return !AppUtils.isPremium(this.activity);
    }

    /**
     * Stores the level as the voice volume, read again when the controller and dialog are next
     * built.
     */
    @Override
    public void onEffectVolumeChanged(int level) {
        AppUtils.setVoiceVolume(this.activity, level);
    }

    @Override
    public void onReset() {
        updateControls();
    }

    @Override
    public void onPlaybackStarted() {
        updateControls();
        showNowPlayingNotification("Playing " + this.mantra.getName());
    }

    /**
     * Called from onPlaybackStopped and from getTitleText.
     */
    public void cancelNowPlayingNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }
    }

    @Override
    public void onTrackStarted(int trackId) {
        getModeButton(trackId).setSelected(true);
    }

    @Override
    public void onTrackNotReady() {
        AppUtils.showToast(this.activity, getString(R.string.message_playback_block));
    }

    /**
     * For any user, reaching the loop limit shows the limit in a toast and refreshes the count.
     * Free users also get an interstitial.
     */
    @Override
    public void onLimitReached(int loopLimit) {
        AppUtils.showToast(this.activity, getString(R.string.message_total_limit_reached, loopLimit));
        updateControls();
        showInterstitialAd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the settings screen opened from the menu. Settings are re-read so
        // changes apply to the running controller.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            this.mantraPlayer.setLooping(AppUtils.isPlayWithVoice(this.activity));
            this.mantraPlayer.refreshTracks();
            this.mantraPlayer.setLoopLimit(AppUtils.getLoopCount(this.activity));
            updateControls();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Premium users, or anyone not playing, stop and leave. A free user pressing back during
     * playback only stops and sees an interstitial, and the next press leaves once the player
     * reports it is not playing.
     */
    @Override
    public void onBackPressed() {
        if (AppUtils.isPremium(this.activity) || !this.mantraPlayer.isPlaying()) {
            this.mantraPlayer.stop();
            super.onBackPressed();
            return;
        }
        this.mantraPlayer.stop();
        showInterstitialAd();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(new IconicsDrawable(activity)
                    .icon(FontAwesome.Icon.faw_arrow_left)
                    .color(ContextCompat.getColor(activity, R.color.matteGold))
                    .actionBar());

        }

        initViews();
        setupClickListeners();
        // mantra was set in getTitleText. The controller is built after initViews so its
        // callbacks can reach the buttons.
        this.mantraPlayer = new PlaybackController(this.activity, this.mantra, AppUtils.isPlayWithVoice(this.activity), AppUtils.getLoopCount(this.activity), AppUtils.getTanpuraVolume(this.activity), AppUtils.getVoiceVolume(this.activity), AppUtils.getMantraVolume(this.activity), AppUtils.isPremium(this.activity), this);
        this.mantraPlayer.init();
        ImageView logoImageView = findViewById(R.id.logo1);
        ImageView flowerImageView = findViewById(R.id.flower);
        // Rashi mantras hide the logo and flower, though the animator is still built on the hidden
        // views.
        if (mantra.getType().equalsIgnoreCase("rashi")) {
            logoImageView.setVisibility(View.GONE);
            flowerImageView.setVisibility(View.GONE);
        }

        this.flowerAnimator = new LogoAnimator(flowerImageView, logoImageView);
        setupVolumeController();
        showSettingsPrompt();
        logEvent("selected_mantra", this.mantra.getSlug());

        // From API 33, posting notifications needs the runtime POST_NOTIFICATIONS permission,
        // requested here with request code 300. onPermissionResult does nothing with the outcome,
        // so playback proceeds either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
            requestPermissionWithRationale(permission, R.string.permission_notification_message, 300);
        }
    }

    @Override
    public void onPermissionResult(int requestCode) {
    }

    @Override
    protected void onDestroy() {
        // Releases the controller. onPause has already stopped playback for free users only.
        this.mantraPlayer.release();
        super.onDestroy();
    }

    /**
     * Here id 1 is Store and id 2 is Settings. Settings opens with request code 2, which
     * onActivityResult answers by re-reading the play settings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == 1) {
            resumeOrOpenStore();
        } else if (menuItem.getItemId() == 2) {
            if (AppUtils.isPremium(activity)) {
                mantraPlayer.pause();
            } else {
                mantraPlayer.stop();
            }
            Intent settingsIntent = new Intent(activity, SettingsActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(settingsIntent, 2);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Free users lose both the banner and playback when the screen leaves the foreground, while
     * premium playback keeps running.
     */
    @Override
    protected void onPause() {
        if (!AppUtils.isPremium(this.activity)) {
            AdManager.getInstance().destroyBanner(findViewById(R.id.adView));
        }
        if (!AppUtils.isPremium(this.activity)) {
            this.mantraPlayer.stop();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuItem storeItem = menu.add(0, 1, 1, R.string.store);
        storeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        storeItem.setIcon(new IconicsDrawable(this.activity).icon(FontAwesome.Icon.faw_shopping_cart).color(ContextCompat.getColor(this.activity, R.color.play_menu_icon)).actionBar());
        MenuItem settingsItem = menu.add(0, 2, 2, R.string.action_settings);
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        settingsItem.setIcon(new IconicsDrawable(this.activity).icon(FontAwesome.Icon.faw_cog).color(ContextCompat.getColor(this.activity, R.color.play_menu_icon)).actionBar());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AppUtils.isPremium(this.activity)) {
            AdManager.getInstance().showBanner(findViewById(R.id.adView));
        }
        // The flag follows the premium state on every resume, so a purchase made in StoreActivity
        // applies on return.
        this.mantraPlayer.setPauseOnFocusLoss(AppUtils.isPremium(this.activity));
        updateControls();
    }

    @Override
    public void onTrackFinished(int trackId) {
        getModeButton(trackId).setSelected(false);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_play;
    }

    @Override
    public void onPlaybackStopped() {
        updateControls();
        cancelNowPlayingNotification();
    }

    /**
     * Clears any notification left from an earlier session first. The mantra comes from the mantra
     * extra unless from is notification. In that case the alarm extra's mantra name is looked up
     * with findByName. A missing extra on either path makes the dereference below throw
     * NullPointerException.
     */
    @Override
    protected String getTitleText() {
        cancelNowPlayingNotification();
        MantraRepository mantraRepository = new MantraRepository(this.activity);
        String from = getIntent().getStringExtra("from");
        this.mantra = (from == null || !from.equalsIgnoreCase("notification")) ? (Mantra) getIntent().getParcelableExtra("mantra") : mantraRepository.findByName(((Alarm) getIntent().getParcelableExtra("alarm")).getMantra());
        return this.mantra.getName();
    }

    @Override
    protected boolean showsBackButton() {
        return false;
    }

    /**
     * Stores the level as the tanpura volume, which the dialog and controller start from next
     * time.
     */
    @Override
    public void onVolumeChanged(int level) {
        AppUtils.setTanpuraVolume(this.activity, level);
    }
}
