package model;

import java.io.File;
import java.util.Locale;

/**
 * A saved recording.
 */
public class AudioFile {
    private File file;

    public AudioFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Formats milliseconds as "mm:ss", e.g. 75000 gives "01:15".
     */
    public static String formatDuration(long ms) {
        return String.format(Locale.ENGLISH, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
