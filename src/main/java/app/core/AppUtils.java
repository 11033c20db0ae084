/*
 * Static helpers for string formatting, for reading and writing app settings in one private
 * SharedPreferences file, and for showing toasts and verbose log lines. Each getter returns a
 * fixed default when its key has never been written. Each setter saves one key in the background.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

public class AppUtils {
    /**
     * Underscores become spaces, and then only the first character is upper-cased, so "loop_count"
     * becomes "Loop count". Null or empty input gives an empty string rather than null.
     */
    public static String toTitleCase(String s) {
        if (s != null && !s.isEmpty()) {
            return capitalize(s.replace('_', ' '));
        }
        return "";

    }

    /**
     * Only index 0 changes and the rest keeps its case, so "mANTRA" becomes "MANTRA". Null or
     * empty input returns "", so callers never get null.
     */
    public static String capitalize(String s) {
        if (s != null && !s.isEmpty()) {
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
        return "";
    }


    //region Prefs
    private static SharedPreferences getPrefs(Context context) {
        // The file is named after the package and opened in private mode, so every getter and
        // setter below reads and writes the same store.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getAppLang(Context context) {
        return getPrefs(context).getString("AppLang", "en");
    }

    public static boolean getBackgroundPlaybackPrompt(Context context) {
        return getPrefs(context).getBoolean("BackgroundPlaybackPrompt", false);
    }

    public static boolean isLoadFirstTime(Context context) {
        return getPrefs(context).getBoolean("LoadFirstTime", false);
    }

    public static int getLoopCount(Context context) {
        return getPrefs(context).getInt("LoopCount", -1);
    }

    public static int getMantraVolume(Context context) {
        return getPrefs(context).getInt("MantraVolume", 100);
    }

    public static boolean isPlayWithVoice(Context context) {
        return getPrefs(context).getBoolean("PlayWithVoice", false);
    }

    public static boolean isPremium(Context context) {
        return getPrefs(context).getBoolean("Premium", false);
    }

    public static int getTanpuraVolume(Context context) {
        return getPrefs(context).getInt("TanpuraVolume", 75);
    }

    public static int getVoiceVolume(Context context) {
        return getPrefs(context).getInt("VoiceVolume", 75);
    }

    public static void setAppLang(Context context, String appLang) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new value. No setter checks the range of its value or
        // whether it is null.
        getPrefs(context).edit().putString("AppLang", appLang).apply();
    }

    public static void setBackgroundPlaybackPrompt(Context context, boolean backgroundPlaybackPrompt) {
        getPrefs(context).edit().putBoolean("BackgroundPlaybackPrompt", backgroundPlaybackPrompt).apply();
    }

    public static void setLoadFirstTime(Context context, boolean loadFirstTime) {
        getPrefs(context).edit().putBoolean("LoadFirstTime", loadFirstTime).apply();
    }

    public static void setLoopCount(Context context, int loopCount) {
        getPrefs(context).edit().putInt("LoopCount", loopCount).apply();
    }

    public static void setMantraVolume(Context context, int mantraVolume) {
        getPrefs(context).edit().putInt("MantraVolume", mantraVolume).apply();
    }

    public static void setPlayWithVoice(Context context, boolean playWithVoice) {
        getPrefs(context).edit().putBoolean("PlayWithVoice", playWithVoice).apply();
    }

    public static void setPremium(Context context, boolean premium) {
        getPrefs(context).edit().putBoolean("Premium", premium).apply();
    }

    public static void setTanpuraVolume(Context context, int tanpuraVolume) {
        getPrefs(context).edit().putInt("TanpuraVolume", tanpuraVolume).apply();
    }

    public static void setVoiceVolume(Context context, int voiceVolume) {
        getPrefs(context).edit().putInt("VoiceVolume", voiceVolume).apply();
    }
    //endregion Prefs

    public static void showToast(Context context, String message) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void logDebug(String message) {
        // Writes at verbose level, not debug, under the fixed tag "MyApp".
        Log.v("MyApp", message);
    }
}
