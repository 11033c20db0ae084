/*
 * Holds at most one screen wake lock for the whole app in a static field. Acquiring replaces any
 * earlier lock, and releasing drops it.
 */
package app.core;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockHelper {
    private static PowerManager.WakeLock wakeLock;

    public static void acquireWakeLock(Context context) {
        if (wakeLock != null) {
            // Releasing the old lock first stops repeated acquire calls from stacking locks.
            wakeLock.release();
        }
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP, context.getString(R.string.app_name));
            // No timeout is given, so the lock is held until releaseWakeLock.
            wakeLock.acquire();
        }
    }

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
