/*
 * Records microphone takes of up to ten seconds into the storage directory and keeps an in-memory
 * list of the saved files for display, reporting each step to a Listener. initStorage must run
 * before recording or listing, since both use storage. startRecording builds a fresh MediaRecorder
 * and starts a one-second ticker on the handler. stopRecording is called by the user or by the
 * ticker at ten seconds. It releases the recorder, resets the counter and rescans the directory,
 * so the list includes the new take.
 */
package app.core;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import model.AudioFile;

public class Recorder {
    private RecordingStorage storage;
    private MediaRecorder recorder;
    private Context context;
    private Listener callback;
    private boolean recording;
    private Handler handler = new Handler();
    private int elapsedSeconds = 0;
    /**
     * Positions passed to deleteRecording and getRecordingFile index this list; refreshRecordings
     * rebuilds it.
     */
    private ArrayList<AudioFile> recordings = new ArrayList<>();
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                elapsedSeconds++;
                callback.onTick(elapsedSeconds);
                // The first tick runs a second after start, so the tenth tick and the stop come ten
                // seconds in.
                if (elapsedSeconds >= 10) {
                    callback.onTimeLimitReached();
                    stopRecording();
                }
                // After a stop at ten seconds this repost still happens, but the next run sees
                // recording false and ends the chain.
                handler.postDelayed(this, 1000L);
            }

        }
    };

    public Recorder(Context context, Listener callback) {
        this.context = context;
        this.callback = callback;
    }

    public void deleteRecording(int position) {
        AudioFile audioFile = recordings.get(position);

        boolean success = audioFile.getFile().delete();
        // The entry leaves the list only if the file was deleted, so the list keeps matching the
        // disk.
        if (success) recordings.remove(position);
        callback.onDeleted(success);
    }

    public void refreshRecordings() {
        recordings.clear();
        File dir = storage.getDirectory();
        File[] records = dir.listFiles();
        // Only plain files are listed; subdirectories are skipped.
        for (File file : records) {
            if (file.isFile())
                recordings.add(new AudioFile(file));
        }
        callback.onRecordingsRefreshed();
    }

    public File getRecordingFile(int position) {
        return recordings.get(position).getFile();
    }

    public ArrayList<AudioFile> getRecordings() {
        return recordings;
    }

    public int getRecordingCount() {
        // Counts entries on disk, which can differ from the size of recordings until
        // refreshRecordings runs.
        return storage.getRecordingCount();
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void initStorage() {
        storage = new RecordingStorage(context);
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecording() {
        // A new recorder is made for each take; stopRecording, or a failed prepare, releases it.
        recorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the encoder, in this order,
        // before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Takes the first unused Name-N.aac path from storage.
        File file = storage.newRecordingFile();
        recorder.setOutputFile(file.getAbsolutePath());
        // Records 44.1 kHz AAC at 384 kbps in an MPEG-4 container.
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(384000);
        try {
            recorder.prepare();
            recorder.start();
            recording = true;
            handler.postDelayed(ticker, 1000L);
            callback.onRecordingStarted();

        } catch (IOException e) {
            recorder.release();
            recorder = null;
            callback.onRecordingFailed();
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        // Returns at once when no take is in progress, such as after a failed prepare.
        if (recorder == null) return;
        recording = false;
        recorder.stop();
        recorder.release();
        recorder = null;
        handler.removeCallbacks(ticker);
        // The counter is reset only here, so the next take counts from zero.
        elapsedSeconds = 0;
        refreshRecordings();
        callback.onRecordingStopped();
    }

    public interface Listener {
        void onTick(int seconds);

        void onDeleted(boolean success);

        void onRecordingsRefreshed();

        void onRecordingStopped();

        void onRecordingStarted();

        void onRecordingFailed();

        void onTimeLimitReached();
    }
}
