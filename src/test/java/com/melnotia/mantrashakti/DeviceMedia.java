package com.melnotia.mantrashakti;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Plays the device's part for media under Robolectric: every data source (raw sounds and
 * recordings alike) is known to the player as a clip of a fixed length, and a SoundPool reports each
 * sample loaded on the main looper (registered in robolectric.properties).
 */
public final class DeviceMedia {
    public static final int CLIP_MS = 1500;

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
    }

    @Implements(SoundPool.class)
    public static class DeviceSoundPool extends ShadowSoundPool {
        @Implementation
        protected int load(Context context, int resId, int priority) {
            int soundId = super.load(context, resId, priority);
            new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
            return soundId;
        }
    }
}
