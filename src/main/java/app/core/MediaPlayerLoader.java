/*
 * Creates a MediaPlayer for a raw resource and sets loaded once its prepared callback fires;
 * callers read both package-private fields directly.
 */
package app.core;

import android.content.Context;
import android.media.MediaPlayer;

class MediaPlayerLoader {
    boolean loaded;
    MediaPlayer player;

    MediaPlayerLoader(Context context, int resource) {
        player = MediaPlayer.create(context, resource);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                AppUtils.logDebug("mediaplayer loaded");
                loaded = true;
            }
        });
    }
}
