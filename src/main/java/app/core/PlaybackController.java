/*
 * Drives a mantra practice session and reports every state change to a Callback. The session is
 * made of a looping clip chosen by the mantra's slug, a continuous SoundPool ambience, four effect
 * players and a rotation of the user's saved recordings. init must run first: it requests audio
 * focus, builds the players and loads the recordings, and play, stop, pause and release reach into
 * what it built. While playing, the loop clip's completion listener restarts it until loopLimit is
 * reached, and each recording's completion queues the next one two seconds later through the
 * shared handler. The playing flag gates the completion listeners and the delayed runnable, so
 * stop and pause silence them by clearing it.
 */
package app.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

import model.Mantra;

public class PlaybackController implements AudioManager.OnAudioFocusChangeListener {
    private Context context;
    private Mantra mantra;
    private RecordingStorage storage;
    private MediaPlayerLoader loopPlayer;
    private SoundPool soundPool;
    /**
     * Id returned by SoundPool.play for the running ambience; 0 means no stream is active, which
     * setVolume checks before adjusting it.
     */
    private int streamId;
    /**
     * Sample id from SoundPool.load; it can play only after the load-complete callback has set
     * soundLoaded.
     */
    private int soundId;
    private MediaPlayerLoader sankhPlayer;
    private MediaPlayerLoader bellPlayer;
    private MediaPlayerLoader uluPlayer;
    private MediaPlayerLoader sankhUluBellPlayer;
    /**
     * Recordings that joined the rotation, in the order their prepared callbacks fired; trackIndex
     * points into this list.
     */
    private ArrayList<MediaPlayer> tracks = new ArrayList<>();
    /**
     * Set by refreshTracks from the number of files on disk, not from tracks.size(), so it can be
     * true while tracks is still empty.
     */
    private boolean hasTracks;
    private Handler handler = new Handler();
    /**
     * Starts the recording at trackIndex and reports onReset; trackCompletion and play post it two
     * seconds ahead, and stop, pause and release remove it.
     */
    private Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                tracks.get(trackIndex).start();
                callback.onReset();
            }
        }
    };
    private AudioManager audioManager;
    private int trackIndex;
    private boolean playing;

    /**
     * Whether the recordings rotation runs alongside the loop; it is read only when play starts.
     */
    private boolean looping;
    /**
     * -1 means no limit; otherwise it is the number of restarts allowed after the first
     * play-through.
     */
    private int loopLimit;
    /**
     * Restarts of the loop clip in this session; stop resets it, pause keeps it.
     */
    private int playCount;
    private int volume;
    private int effectVolume;
    private int backgroundVolume;
    private Callback callback;
    private boolean soundLoaded;
    /**
     * Advances trackIndex cyclically: with three tracks the order is 0, 1, 2, 0, and each next
     * start comes two seconds after the previous one ends.
     */
    private MediaPlayer.OnCompletionListener trackCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (playing) {
                trackIndex++;
                if (trackIndex >= tracks.size())
                    trackIndex = 0;
                handler.postDelayed(advanceRunnable, 2000L);
            }
        }
    };
    private boolean pauseOnFocusLoss;

    public PlaybackController(Context context, Mantra mantra, boolean looping, int loopLimit, int volume, int effectVolume, int bgVolume, boolean pauseOnFocusLoss, Callback callback) {
        this.context = context;
        this.mantra = mantra;
        this.looping = looping;
        this.loopLimit = loopLimit;
        this.volume = volume;
        this.effectVolume = effectVolume;
        this.backgroundVolume = bgVolume;
        this.pauseOnFocusLoss = pauseOnFocusLoss;
        this.callback = callback;
    }

    /**
     * Recordings use the logarithmic curve, so level 90 sets both channels to 0.5.
     */
    private void applyVolume(MediaPlayer mediaPlayer, int level) {
        float volume = toLogVolume(level);
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void initLoopPlayer() {
        // The slug is looked up as a raw resource name, so the mantra needs a raw file of that
        // name; getIdentifier returns 0 when none exists.
        int rawRes = resourceId(mantra.getSlug());
        loopPlayer = new MediaPlayerLoader(context, rawRes);
        loopPlayer.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (!playing) return;
                // playCount is checked before it grows, so with loopLimit 3 the clip restarts
                // three times and stops after its fourth play in all.
                if (loopLimit == -1 || playCount < loopLimit) {
                    loopPlayer.player.start();
                    playCount++;
                    callback.onPlayCountChanged(playCount);
                } else {
                    stop();
                    callback.onLimitReached(loopLimit);
                }
            }
        });
        // Applies the stored level now that loopPlayer exists, since setBackgroundVolume uses it
        // directly.
        setBackgroundVolume(backgroundVolume);
    }

    private void initPlayers() {
        initLoopPlayer();
        initSoundPool();
        sankhPlayer = createPlayer(R.raw.det_em_start, 1);
        bellPlayer = createPlayer(R.raw.business_theme, 2);
        uluPlayer = createPlayer(R.raw.singing_bowl, 3);
        sankhUluBellPlayer = createPlayer(R.raw.sankh_ulu_bell, 4);
    }

    private void initSoundPool() {
        // At most one stream at a time, on the music stream.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // The load status is not checked; any completion marks the sound as loaded.
                soundLoaded = true;
            }
        });
        // Only the slug "om", in any letter case, gets its own ambience; every other mantra shares
        // the second sample.
        int soundRes = mantra.getSlug().equalsIgnoreCase("om") ? R.raw.om_bell : R.raw.thunder_sound;
        soundId = soundPool.load(context, soundRes, 1);
        // Re-applies the stored level and reports it through the callback, so callback must be set
        // before init runs.
        setVolume(volume);
    }

    private void loadTracks() {
        // The previous players are released first, so a refresh after a new recording doesn't keep
        // the old ones alive.
        for (MediaPlayer track : tracks)
            track.release();
        tracks.clear();
        for (File file : storage.listRecordings()) {
            MediaPlayer track = MediaPlayer.create(context, Uri.fromFile(file));
            // A recording the player can't open gives null and stays out of the rotation.
            if (track == null) continue;
            track.setOnCompletionListener(trackCompletion);
            applyVolume(track, effectVolume);
            // A track joins the rotation only when this prepared callback runs.
            track.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    tracks.add(track);
                }
            });
        }
    }

    /**
     * Rewinds and pauses an effect player if it is sounding, and reports onTrackFinished either
     * way.
     */
    private void stopTrack(int trackId) {
        MediaPlayerLoader track = playerFor(trackId);
        if (track.player.isPlaying()) {
            track.player.seekTo(0);
            track.player.pause();
        }
        callback.onTrackFinished(trackId);
    }

    // Maps a 0-100 level to a logarithmic volume factor.
    private float toLogVolume(int level) {
        // Level 0 gives 0 (silent), 90 gives 0.5 and 99 and 100 give 1.0, so most of the change
        // happens near the top of the range.
        int numerator = Math.max(1, 100 - level);
        return (float) (1.0D - Math.log(numerator) / Math.log(100));
    }

    public void setPauseOnFocusLoss(boolean pauseOnFocusLoss) {
        this.pauseOnFocusLoss = pauseOnFocusLoss;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setVolume(int level) {
        // The ambience uses a linear scale, unlike toLogVolume: level 50 gives 0.5 on both
        // channels.
        float volume = level * 0.01F;
        // With no active stream the level is only stored; play reads it when it starts the next
        // stream.
        if (soundPool != null && streamId != 0)
            soundPool.setVolume(streamId, volume, volume);
        this.volume = level;
        callback.onVolumeChanged(level);
    }

    public void setLoopLimit(int limit) {
        loopLimit = limit;
    }

    /**
     * The trackId given here is the one reported on completion and the one playerFor maps back to
     * this player.
     */
    private MediaPlayerLoader createPlayer(int raw, final int trackId) {
        MediaPlayerLoader mediaPlayer = new MediaPlayerLoader(context, raw);
        mediaPlayer.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                callback.onTrackFinished(trackId);
            }
        });
        return mediaPlayer;
    }

    public void setEffectVolume(int level) {
        // Applies to the recordings loaded now; loadTracks applies the stored level to any loaded
        // later.
        for (MediaPlayer track : tracks)
            applyVolume(track, level);
        this.effectVolume = level;
        callback.onEffectVolumeChanged(level);
    }

    public void play() {
        if (playing) return;
        // Nothing starts until the loop clip has loaded.
        if (!loopPlayer.loaded) {
            callback.onPlaybackBlocked();
            return;
        }
        if (!soundLoaded)
            callback.onPlaybackBlocked();
        playing = true;
        if (loopPlayer != null)
            loopPlayer.player.start();
        // The first recording starts two seconds after the loop, at trackIndex, which stop resets
        // to 0 and pause keeps.
        if (hasTracks && looping)
            handler.postDelayed(advanceRunnable, 2000L);
        if (soundPool != null) {
            float level = volume * 0.01F;
            // Loop count -1 repeats the sample until it is paused; the returned stream id is kept
            // for volume changes and pause.
            streamId = soundPool.play(soundId, level, level, 1, -1, 1.0F);
        }
        callback.onPlaybackStarted();
    }

    public void stop() {
        // When already stopped only the counters are reset, but onPlaybackStopped is still
        // reported.
        if (!playing) {
            playCount = 0;
            trackIndex = 0;
        } else {
            playing = false;
            if (loopPlayer != null) {
                // Rewinding before pausing makes the next play start the clip from the beginning,
                // unlike pause.
                loopPlayer.player.seekTo(0);
                loopPlayer.player.pause();
            }
            if (soundPool != null) {
                soundPool.pause(streamId);
                streamId = 0;
            }
            playCount = 0;
            for (MediaPlayer mediaPlayer : tracks) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.pause();
                }
            }
            trackIndex = 0;
            handler.removeCallbacks(advanceRunnable);
            // Stops each of the four effect players, which fires onTrackFinished for all four ids.
            stopTrack(1);
            stopTrack(2);
            stopTrack(3);
            stopTrack(4);
        }
        callback.onPlaybackStopped();
    }

    private int resourceId(String res) {
        return context.getResources().getIdentifier(res, "raw", context.getPackageName());
    }

    private MediaPlayerLoader playerFor(int playerId) {
        // Ids 1 to 3 select their player; any other id falls through to sankhUluBellPlayer.
        return playerId == 1 ? sankhPlayer : (playerId == 3 ? uluPlayer : (playerId == 2 ? bellPlayer : sankhUluBellPlayer));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // AudioManager's loss values are negative and its gains positive, so this reacts to every
        // kind of focus loss, including transient and duckable ones.
        if (focusChange <= 0) {
            if (playing)
                if (pauseOnFocusLoss) pause();
                else stop();
        }
    }

    public void release() {
        // Must follow init: it uses audioManager, the players and the sound pool that init
        // creates.
        audioManager.abandonAudioFocus(this);
        handler.removeCallbacks(advanceRunnable);
        loopPlayer.player.release();
        sankhPlayer.player.release();
        bellPlayer.player.release();
        uluPlayer.player.release();
        sankhUluBellPlayer.player.release();
        for (MediaPlayer track : tracks)
            track.release();
        soundPool.release();
    }

    public int getPlayCount() {
        return playCount;
    }

    public void init() {
        storage = new RecordingStorage(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        initPlayers();
        refreshTracks();
    }

    public void refreshTracks() {
        // Counts files on disk rather than playable ones, so an unreadable recording still makes
        // hasTracks true.
        hasTracks = storage.getRecordingCount() > 0;
        if (hasTracks)
            loadTracks();
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isLooping() {
        // The rotation counts as active only when there are recordings to rotate.
        return (looping && hasTracks);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        // There is no rewind here, so play resumes the loop clip where it stopped; playCount and
        // trackIndex are kept too.
        if (loopPlayer != null) loopPlayer.player.pause();
        if (soundPool != null) {
            soundPool.pause(streamId);
            streamId = 0;
        }
        for (MediaPlayer mediaPlayer : tracks) {
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        }
        handler.removeCallbacks(advanceRunnable);
        // The effects are rewound even on pause, so they don't resume.
        stopTrack(1);
        stopTrack(2);
        stopTrack(3);
        stopTrack(4);
        callback.onPlaybackStopped();
    }

    public void playTrack(int trackId) {
        MediaPlayerLoader track = playerFor(trackId);
        // A player already sounding is rewound, so the effect restarts from the beginning.
        if (track.player.isPlaying()) {
            track.player.seekTo(0);
            track.player.pause();
        }

        if (!track.loaded)
            callback.onTrackNotReady();
        track.player.start();
        callback.onTrackStarted(trackId);
    }

    public void setBackgroundVolume(int level) {
        float volume = toLogVolume(level);
        // Uses the same logarithmic curve as the recordings.
        loopPlayer.player.setVolume(volume, volume);
        this.backgroundVolume = level;
        callback.onBackgroundVolumeChanged(level);
    }

    /**
     * Receives every notification synchronously, from the controller's own methods and from the
     * media listeners it installs.
     */
    public interface Callback {
        void onEffectVolumeChanged(int level);

        void onBackgroundVolumeChanged(int level);

        void onVolumeChanged(int level);

        void onTrackNotReady();

        void onPlaybackStarted();

        void onPlaybackBlocked();

        void onLimitReached(int loopLimit);

        void onPlayCountChanged(int newCount);

        void onPlaybackStopped();

        void onReset();

        void onTrackFinished(int trackId);

        void onTrackStarted(int trackId);
    }
}
