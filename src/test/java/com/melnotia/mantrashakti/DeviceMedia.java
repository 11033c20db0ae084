package com.melnotia.mantrashakti;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the device's part for media under Robolectric: every data source (raw sounds and
 * recordings alike) is known to the player as a clip of a fixed length.
 */
public final class DeviceMedia {
    public static final int CLIP_MS = 1500;

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
    }
}
