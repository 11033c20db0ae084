/*
 * Owns the recordings directory, a folder named after the app inside the app's private files
 * directory, and hands out new file names, listings and counts for it. Only getDirectory and
 * newRecordingFile create the directory. listRecordings and getRecordingCount can therefore meet a
 * missing one, where File.listFiles returns null.
 */
package app.core;

import android.content.Context;

import java.io.File;

public class RecordingStorage {
    private String recordingsDir;

    public RecordingStorage(Context context) {
        this.recordingsDir = context.getFilesDir() + File.separator + context.getString(R.string.app_name);
    }

    private void ensureDirectory() {
        File dir = new File(recordingsDir);
        if (!dir.exists()) dir.mkdirs();
    }

    File[] listRecordings() {
        File dir = new File(recordingsDir);
        // Returns null while the directory doesn't exist yet.
        return dir.listFiles();
    }

    File getDirectory() {
        ensureDirectory();
        return new File(recordingsDir + File.separator);
    }

    File newRecordingFile() {
        ensureDirectory();
        // Probes Name-1, Name-2 and so on until a name is free: with Name-1 and Name-2 present it
        // returns Name-3, and if only Name-2 exists it returns Name-1. The file itself is not
        // created.
        File file = new File(recordingsDir + File.separator + "Name-1.aac");
        int num = 1;
        while (file.exists()) {
            num++;
            file = new File(recordingsDir + File.separator + "Name-" + num + ".aac");
        }
        return file;
    }

    public int getRecordingCount() {
        File dir = new File(recordingsDir);
        File[] records = dir.listFiles();
        // A missing directory gives null and counts as zero; subdirectories count like files.
        if (records == null || records.length <= 0) return 0;
        return records.length;

    }

}
