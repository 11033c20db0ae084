/*
 * Robolectric tests that drive the mantra list and the play screen through their views, then check
 * playback, the counter, the notification and the dialogs. A create listener set before each test
 * collects every shadowed MediaPlayer. After the fake clock moves past clip lengths, playing() and
 * playingRecording() read which sources are in the STARTED state. Tests set premium, loop count,
 * voice mode and empty recording files before opening the screen, because the screen reads them
 * when it is created. open() builds, sets up and idles a fresh activity each time, and its players
 * join the same shared list.
 */
package com.melnotia.mantrashakti;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.core.AppUtils;
import app.core.MantraRepository;
import model.Alarm;
import model.Mantra;
import model.MantraType;

import static com.melnotia.mantrashakti.DeviceMedia.CLIP_MS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J9 mantra list and J10 play screen, with the PlaybackController rules they rest on. */
public class PlayTest extends AppTestBase {
    /**
     * Holds the shadow of every MediaPlayer made in the test, in creation order. It is never
     * cleared, so players from earlier activities in the same test stay in it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void watchPlayers() {
        // Set in @Before so that players made during the activity's own setup are caught too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private Mantra mantra(String slug) {
        // Builds a new repository on each call and looks the mantra up by slug. The result is both
        // put in the intent and compared with what the screen shows.
        return new MantraRepository(app).findByName(slug);
    }

    private ActivityController<PlayActivity> open(Intent intent) {
        // setup() runs create, start and resume, and idle() then runs the posted main-looper work,
        // so the prompt and the counters are settled before any assertion.
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        idle();
        return controller;
    }

    private Intent intent(String slug) {
        // The mantra goes in as a parcelable extra under "mantra", the same key the list screen is
        // checked to use in mantraListOpensPlay.
        return new Intent(app, PlayActivity.class).putExtra("mantra", mantra(slug));
    }

    private PlayActivity open(String slug) {
        return open(intent(slug)).get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the handlers the click posted, so their effects are visible to the next assertion.
        idle();
    }

    /** Raw resource ids of the players now playing (0 for a recording). */
    private List<Integer> playing() {
        // Entries keep creation order. A player opened from a file has source id 0, so a 0 in the
        // list stands for a recording.
        List<Integer> sources = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) sources.add(player.getSourceResId());
        }
        return sources;
    }

    private DataSource playingRecording() {
        DataSource source = null;
        for (ShadowMediaPlayer player : players) {
            // Only a started player with no raw resource counts as a recording. Finding a second
            // one fails the test.
            if (player.getState() == ShadowMediaPlayer.State.STARTED && player.getSourceResId() == 0) {
                assertNull("one recording at a time", source);
                source = player.getDataSource();
            }
        }
        return source;
    }

    private DataSource recordings(String... names) throws IOException {
        // Takes are kept in a folder named by the app_name string under the files dir. RecordTest
        // and SettingsTest use the same path.
        File folder = new File(app.getFilesDir(), app.getString(R.string.app_name));
        folder.mkdirs();
        // Empty files are enough, because the shadow player opens them unless an exception is
        // registered for their data source.
        for (String name : names) new File(folder, name).createNewFile();
        // Returns the source of the last name only; for example, recordings("b.aac") gives b's
        // source. That is the key addException and playingRecording use.
        return DataSource.toDataSource(app, Uri.fromFile(new File(folder, names[names.length - 1])));
    }

    private void loseFocus() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Uses the listener of the latest focus request, so play must already have asked for
        // focus. AUDIOFOCUS_LOSS is the permanent-loss case.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
    }

    private boolean notified() {
        // Notification id 1 is the one posted while looping, as freePlayCountsAndStops shows it
        // appearing and going away.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1) != null;
    }

    /** J9: a type's mantras are listed with name and line; tapping one opens Play with it. */
    @Test
    public void mantraListOpensPlay() {
        // Takes the second group, which needs at least two mantras because row 1 is clicked below.
        MantraType type = new MantraRepository(app).loadGroups().get(1);
        MantraActivity list = launch(MantraActivity.class, new Intent(app, MantraActivity.class).putExtra("mantraType", type));
        RecyclerView rows = list.findViewById(R.id.cardList);
        // Compares against the laid-out child count, so every one of the type's rows must be on
        // screen.
        assertEquals(type.getMantras().length, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            assertEquals(type.getMantras()[i].getName(), ((TextView) row.findViewById(R.id.mantra_title)).getText().toString());
            assertEquals(type.getMantras()[i].getText().getLine(), ((TextView) row.findViewById(R.id.mantra_subtitle)).getText().toString());
        }
        rows.getChildAt(1).performClick();
        Intent started = nextStarted();
        assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(type.getMantras()[1].getSlug(), ((Mantra) started.getParcelableExtra("mantra")).getSlug());
    }

    /** J10 free: text and verse, play starts the loop with "n/∞", mode and notification; play again stops. */
    @Test
    public void freePlayCountsAndStops() {
        PlayActivity play = open("om");
        assertEquals(mantra("om").getText().getLine(), text(play, R.id.mantraText));
        assertEquals(mantra("om").getText().getVerse(), text(play, R.id.mantraVerse));
        assertEquals(View.GONE, play.findViewById(R.id.button_stop).getVisibility());
        click(play, R.id.button_play);
        // With no toast, the free loop started and no limit was hit.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(playing().contains(R.raw.om));
        // The limit shows ∞ because the stored loop count is unlimited unless a test sets it.
        assertEquals("0/∞", text(play, R.id.play_count));
        assertEquals("Mode: Tanpura", text(play, R.id.limit_mode));
        assertTrue(notified());
        // The extra 100 ms lets one clip end with some margin, so the counter steps to 1.
        advance(CLIP_MS + 100);
        assertEquals("1/∞", text(play, R.id.play_count));
        // For a free user a second press stops: players end, the count resets and the notification
        // is removed.
        click(play, R.id.button_play);
        assertTrue(playing().isEmpty());
        assertEquals("0/∞", text(play, R.id.play_count));
        assertFalse(notified());
    }

    /** J10 premium: no prompt, stop shown; play pauses keeping the count, stop resets it; leaving the screen keeps playing. */
    @Test
    public void premiumPausesAndPlaysOffScreen() {
        becomePremium();
        // Keeps the latest dialog from before the open, so an unchanged reference proves the
        // screen showed none.
        Dialog before = ShadowDialog.getLatestDialog();
        ActivityController<PlayActivity> controller = open(intent("om"));
        PlayActivity play = controller.get();
        assertSame("no free-user prompt", before, ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, play.findViewById(R.id.button_stop).getVisibility());
        click(play, R.id.button_play);
        advance(CLIP_MS + 100);
        // For a premium user the second press pauses, so the count stays at 1 until stop is
        // pressed.
        click(play, R.id.button_play);
        assertTrue(playing().isEmpty());
        assertEquals("1/∞", text(play, R.id.play_count));
        click(play, R.id.button_stop);
        assertEquals("0/∞", text(play, R.id.play_count));
        click(play, R.id.button_play);
        // pause() stands for leaving the screen; a premium loop keeps the mantra playing.
        controller.pause();
        idle();
        assertTrue(playing().contains(R.raw.om));
    }

    /** J10 free: back while playing only stops and stays, a second back leaves; leaving the screen stops. */
    @Test
    public void freeBackStopsFirstAndPauseStops() {
        PlayActivity play = open("om");
        click(play, R.id.button_play);
        // The first back only stops the playing free loop, and the activity stays open.
        play.onBackPressed();
        assertTrue(playing().isEmpty());
        assertFalse(play.isFinishing());
        play.onBackPressed();
        assertTrue(play.isFinishing());
        ActivityController<PlayActivity> controller = open(intent("om"));
        click(controller.get(), R.id.button_play);
        controller.pause();
        assertTrue(playing().isEmpty());
    }

    /** Loop limit: "n/limit" while looping; the loop stops after the limit with the limit toast. */
    @Test
    public void loopStopsAtLimit() {
        becomePremium();
        // Trace with a limit of 2: 0/2 at start, 1/2 after the first clip, 2/2 after the second
        // with the mantra still playing. The third clip's end stops the loop and resets the
        // counter to 0/2.
        AppUtils.setLoopCount(app, 2);
        PlayActivity play = open("om");
        click(play, R.id.button_play);
        assertEquals("0/2", text(play, R.id.play_count));
        advance(CLIP_MS + 100);
        assertEquals("1/2", text(play, R.id.play_count));
        // A bare CLIP_MS is enough here because the first advance already added the 100 ms margin.
        advance(CLIP_MS);
        assertEquals("2/2", text(play, R.id.play_count));
        assertTrue(playing().contains(R.raw.om));
        advance(CLIP_MS);
        assertTrue(playing().isEmpty());
        assertEquals("0/2", text(play, R.id.play_count));
        assertEquals("Played 2 times: the repeat limit is reached.", ShadowToast.getTextOfLatestToast());
        assertFalse(notified());
    }

    /** Focus loss stops a free user's loop (count reset) but pauses a premium user's (count kept). */
    @Test
    public void focusLossStopsFreePausesPremium() {
        PlayActivity play = open("om");
        click(play, R.id.button_play);
        advance(CLIP_MS + 100);
        loseFocus();
        assertTrue(playing().isEmpty());
        assertEquals("0/∞", text(play, R.id.play_count));
        // Premium is set after the first activity; the second open reads the new state when it is
        // created.
        becomePremium();
        play = open("om");
        click(play, R.id.button_play);
        advance(CLIP_MS + 100);
        loseFocus();
        assertTrue(playing().isEmpty());
        assertEquals("1/∞", text(play, R.id.play_count));
    }

    /** Each effect button plays its own sound and stays selected until that sound ends. */
    @Test
    public void effectsPlayTheirSoundWhileSelected() {
        PlayActivity play = open("om");
        // Each pair holds a button id and the raw sound that button must play.
        int[][] effects = {{R.id.sankh, R.raw.det_em_start}, {R.id.bell, R.raw.business_theme},
                {R.id.ulu, R.raw.singing_bowl}, {R.id.sankhulu, R.raw.sankh_ulu_bell}};
        for (int[] effect : effects) {
            click(play, effect[0]);
            assertTrue(play.findViewById(effect[0]).isSelected());
            // Equality with a one-item list means exactly one player is started, and it is the
            // effect's sound, so the mantra is not playing.
            assertEquals(List.of(effect[1]), playing());
            advance(CLIP_MS + 100);
            assertFalse(play.findViewById(effect[0]).isSelected());
            assertTrue(playing().isEmpty());
        }
    }

    /** Clicking logo1 runs the flower animation: the flower shrinks away from the logo, then grows back over it. */
    @Test
    public void logoClickAnimatesFlower() {
        PlayActivity play = open("om");
        View flower = play.findViewById(R.id.flower);
        View logo = play.findViewById(R.id.logo1);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // With the choreographer paused, animation frames move only with the fake clock, so each
        // advance(100) steps the animation.
        ShadowChoreographer.setPaused(true);
        logo.performClick();
        float smallest = flower.getScaleX();
        float highest = flower.getY();
        // 80 steps of 100 ms give 8 s of animation, sampled for the smallest scale and the topmost
        // position.
        for (int i = 0; i < 80; i++) {
            advance(100);
            smallest = Math.min(smallest, flower.getScaleX());
            // Y grows downward, so the minimum Y is the highest point the flower reaches.
            highest = Math.min(highest, flower.getY());
        }
        assertEquals(0.5f, smallest, 0.01f);
        assertTrue(highest < logo.getY());
        // The end state is scale 1.5, fully opaque and at the logo's Y.
        assertEquals(1.5f, flower.getScaleX(), 0.01f);
        assertEquals(1f, flower.getAlpha(), 0.01f);
        assertEquals(logo.getY(), flower.getY(), 0.01f);
    }

    /** The volume dialog shows the stored mantra, tanpura and voice volumes, and each slider saves its own. */
    @Test
    public void volumeDialogShowsAndSavesEachVolume() {
        // Stored before the open so that the dialog has the values to read.
        AppUtils.setMantraVolume(app, 40);
        AppUtils.setTanpuraVolume(app, 50);
        AppUtils.setVoiceVolume(app, 60);
        PlayActivity play = open("om");
        click(play, R.id.volButton);
        View view = (latestDialog()).getCustomView();
        SeekBar mantra = view.findViewById(R.id.sb_mantra);
        SeekBar tanpura = view.findViewById(R.id.sb_tanpura);
        SeekBar voice = view.findViewById(R.id.sb_voice);
        assertEquals(40, mantra.getProgress());
        assertEquals(50, tanpura.getProgress());
        assertEquals(60, voice.getProgress());
        // Setting progress from code still fires the change listeners, which save at once with no
        // confirm step.
        mantra.setProgress(41);
        tanpura.setProgress(52);
        voice.setProgress(63);
        assertEquals(41, AppUtils.getMantraVolume(app));
        assertEquals(52, AppUtils.getTanpuraVolume(app));
        assertEquals(63, AppUtils.getVoiceVolume(app));
    }

    /** The free-user prompt: ticking stores the flag so it isn't shown again; upgrade opens the store. */
    @Test
    public void freePromptTickAndUpgrade() {
        open("om");
        MaterialDialog prompt = latestDialog();
        assertEquals(app.getString(R.string.dialog_play_with_voice_message), prompt.getContentView().getText().toString());
        // Ticking the dialog's prompt checkbox stores the flag right away, before any button is
        // pressed.
        prompt.findViewById(com.afollestad.materialdialogs.R.id.md_promptCheckbox).performClick();
        assertTrue(AppUtils.getBackgroundPlaybackPrompt(app));
        // The negative button is the upgrade action, which starts StoreActivity.
        prompt.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertEquals(StoreActivity.class.getName(), nextStarted().getComponent().getClassName());
        open("om");
        // The same dialog is still the latest one, so the second open showed no prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    /** Returning from settings (request 2, OK) re-reads the loop limit, which then applies, and the voice mode. */
    @Test
    public void settingsResultRereadsLoopCountAndVoice() throws IOException {
        becomePremium();
        // One empty take exists, so the voice setting has a recording to use.
        recordings("a.aac");
        PlayActivity play = open("om");
        assertEquals("Mode: Tanpura", text(play, R.id.limit_mode));
        // Menu item id 2 starts settings for a result, with request code 2 as asserted below.
        play.onOptionsItemSelected(new RoboMenuItem(2));
        ShadowActivity.IntentForResult settings = shadowOf(play).getNextStartedActivityForResult();
        assertEquals(2, settings.requestCode);
        // The values change while settings is open; the screen must re-read them on the OK result
        // for the asserts below to pass.
        AppUtils.setLoopCount(app, 1);
        AppUtils.setPlayWithVoice(app, true);
        shadowOf(play).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("0/1", text(play, R.id.play_count));
        assertEquals("Mode: Voice", text(play, R.id.limit_mode));
        click(play, R.id.button_play);
        // With a limit of 1, the loop is over within two clips plus margin, so the mantra no
        // longer plays.
        advance(2 * CLIP_MS + 100);
        assertFalse(playing().contains(R.raw.om));
    }

    /** The alarm route shows the alarm's mantra; a rashi mantra hides logo1 and the flower. */
    @Test
    public void alarmRouteShowsItsMantraAndRashiHidesLogo() {
        // With "from" set to "notification", the mantra comes from the Alarm extra's name "mesh"
        // and not from a "mantra" extra.
        Intent intent = new Intent(app, PlayActivity.class).putExtra("from", "notification").putExtra("alarm", new Alarm(6, 0, "mesh"));
        PlayActivity play = open(intent).get();
        assertEquals(mantra("mesh").getName(), play.getTitle().toString());
        assertEquals(mantra("mesh").getText().getLine(), text(play, R.id.mantraText));
        // "mesh" is a rashi mantra, so logo1 and the flower are hidden.
        assertEquals(View.GONE, play.findViewById(R.id.logo1).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.flower).getVisibility());
    }

    /** Voice mode with recordings: mode says voice; recordings take turns, 2 s after the mantra and after each other. */
    @Test
    public void recordingsRotateInVoiceMode() throws IOException {
        // Two takes are made so the rotation between them can be seen.
        recordings("a.aac", "b.aac");
        AppUtils.setPlayWithVoice(app, true);
        PlayActivity play = open("om");
        assertEquals("Mode: Voice", text(play, R.id.limit_mode));
        click(play, R.id.button_play);
        // Trace: the first take starts at 2000 ms, so none is playing at 1900 ms and one is at
        // 2100 ms. It ends at CLIP_MS+2000, so none plays at CLIP_MS+3900. The second starts at
        // CLIP_MS+4000, and one more cycle brings back the first.
        advance(1900);
        assertNull(playingRecording());
        advance(200);
        DataSource first = playingRecording();
        assertNotNull(first);
        advance(CLIP_MS + 1800);
        assertNull(playingRecording());
        advance(200);
        DataSource second = playingRecording();
        assertNotNull(second);
        assertNotEquals(first, second);
        advance(CLIP_MS + 2000);
        assertEquals(first, playingRecording());
    }

    /** A recording the player can't open stays out of the rotation; the others still play. */
    @Test
    public void unreadableRecordingIsLeftOut() throws IOException {
        DataSource readable = recordings("a.aac");
        // Registers an IOException that the shadow player throws when it is given b's source.
        ShadowMediaPlayer.addException(recordings("b.aac"), new IOException("unreadable"));
        AppUtils.setPlayWithVoice(app, true);
        PlayActivity play = open("om");
        click(play, R.id.button_play);
        advance(2100);
        assertEquals(readable, playingRecording());
        advance(CLIP_MS + 2000);
        // A full cycle later, the readable take plays again, so b was skipped.
        assertEquals(readable, playingRecording());
    }

    /** Leaving the screen for good releases every player it made, even while a premium loop plays. */
    @Test
    public void destroyReleasesEveryPlayer() throws IOException {
        becomePremium();
        recordings("a.aac");
        AppUtils.setPlayWithVoice(app, true);
        ActivityController<PlayActivity> controller = open(intent("om"));
        click(controller.get(), R.id.button_play);
        // Tears down fully while the premium loop plays, then advances so any delayed start still
        // queued would run.
        controller.pause().stop().destroy();
        advance(2 * CLIP_MS + 4000);
        assertEquals(6, players.size());
        // Every player made, including ones from setup, must be in the END state.
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    /** Lookups end when the default mantra is missing too, e.g. with no groups read: they give null. */
    @Test
    public void lookupWithoutDefaultGivesNull() {
        // With no groups, findByName finds neither the slug nor the default mantra.
        MantraRepository empty = new MantraRepository(app) {
            @Override
            public ArrayList<MantraType> loadGroups() {
                return new ArrayList<>();
            }
        };
        assertNull(empty.findByName("gayatri"));
    }
}
