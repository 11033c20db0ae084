/*
 * Records short voice clips and lists the saved ones so each can be played or deleted. A Recorder
 * does the capture and storage and reports back through the Listener callbacks implemented here.
 * Each state change ends in updateControls, which redraws the button icon and the elapsed time
 * from the recorder's current state. The adapter is given recorder.getRecordings(), and the
 * refresh and delete callbacks only call notifyDataSetChanged on it. onCreate must create the
 * recorder before setupRecycler and updateControls, because both read from it. A recording is
 * stopped when the screen pauses, and the list is reloaded on every resume.
 */
package com.melnotia.mantrashakti;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.melnotia.mantrashakti.custom.MyRecyclerView;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import adapter.RecordingAdapter;

import base.BaseActivity;

import app.core.AdManager;
import app.core.AppUtils;
import app.core.PlayerDialog;
import app.core.Recorder;

import model.AudioFile;

import java.io.File;

public class RecordActivity extends BaseActivity implements Recorder.Listener {

    /**
     * Created in onCreate; every other method here assumes it is non-null.
     */
    private Recorder recorder;
    /**
     * One dialog is reused for every playback request from the list.
     */
    private PlayerDialog player;
    /**
     * Null until setupRecycler runs, which is why onRecordingsRefreshed checks it before
     * notifying.
     */
    private RecordingAdapter recordingAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_record;
    }

    @Override
    protected String getTitleText() {
        return "Record";
    }

    @Override
    protected boolean showsBackButton() {
        return true;
    }

    @Override
    protected boolean hasToolbarMenu() {
        return false;
    }

    @Override
    public void onMenuItemSelected(int menuItemId) {
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_OK before the default back handling finishes the activity, so a caller that
        // started this screen for a result receives it.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.record_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecordClicked(view);
            }
        });

        // The recorder must exist and have its storage set up before setupRecycler asks it for the
        // recordings and before updateControls reads its state.
        recorder = new Recorder(context, this);
        recorder.initStorage();
        player = new PlayerDialog(context);

        setupRecycler();
        // Asks for microphone permission up front; onRecordClicked asks again if it was not
        // granted.
        requestRecordPermission();
        updateControls();

        logEvent("page_opened", "recording");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!AppUtils.isPremium(context))
            AdManager.getInstance().showBanner(findViewById(R.id.banner));

        // Reloads the recordings on every resume; the adapter is refreshed when the recorder
        // answers with onRecordingsRefreshed.
        recorder.refreshRecordings();
    }

    @Override
    protected void onPause() {
        if (!AppUtils.isPremium(context))
            AdManager.getInstance().destroyBanner(findViewById(R.id.banner));

        // A recording still in progress is stopped here, so this screen does not keep capturing
        // after it leaves the foreground.
        if (recorder.isRecording())
            recorder.stopRecording();

        super.onPause();
    }

    private void setupRecycler() {
        MyRecyclerView recycler = findViewById(R.id.recycler);
        recycler.setEmptyView(findViewById(R.id.empty));
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));

        recordingAdapter = new RecordingAdapter(context, recorder.getRecordings());
        recordingAdapter.setListener(new RecordingAdapter.Listener() {
            @Override
            public void onPlay(int position) {
                // A null file means the position has nothing playable behind it, so the user gets
                // a message instead of playback.
                File file = recorder.getRecordingFile(position);
                if (file == null) {
                    showMessage(getString(R.string.recording_missing));
                    return;
                }

                player.playFile(file);
                logEvent("page_action", "recording_played");
            }

            @Override
            public void onDelete(final int position) {
                // Ask for confirmation before deleting the recording
                new MaterialDialog.Builder(context)
                    .title(R.string.recording_delete)
                    .content(R.string.recording_delete_msg)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Deletes by the position captured when the dialog opened; whether it
                            // worked comes back through onDeleted.
                            recorder.deleteRecording(position);
                        }
                    })
                    .show();
            }
        });

        recycler.setAdapter(recordingAdapter);
    }

    private boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestRecordPermission() {
        // 7 is the request code passed to the base class's rationale helper.
        requestPermissionWithRationale(new String[] {Manifest.permission.RECORD_AUDIO}, R.string.rationale_record, 7);
    }

    /**
     * A tap toggles recording. A running recording is always stopped first, so the count limit and
     * the permission check only gate starting a new one. Example: with 5 recordings saved, a tap
     * during recording still stops it, but the next tap shows the limit alert.
     */
    private void onRecordClicked(View view) {
        if (recorder.isRecording()) {
            recorder.stopRecording();
            return;
        }

        // At 5 or more saved recordings no new one starts, and the alert text is filled with the
        // same 5.
        if (recorder.getRecordingCount() >= 5) {
            showAlert(getString(R.string.recording_limit, 5));
            return;
        }

        if (!hasRecordPermission()) {
            requestRecordPermission();
            return;
        }

        // The button and timer are not changed here; they update when the recorder calls
        // onRecordingStarted.
        recorder.startRecording();
    }

    /**
     * Rebuilds the button icon and the time text from the recorder's state alone, so any callback
     * can call it without passing data along.
     */
    private void updateControls() {
        ImageButton button = findViewById(R.id.record_btn);
        // Idle shows 00:00. While recording, the elapsed seconds are turned into milliseconds for
        // formatDuration, so 75 s is passed as 75000.
        String timeText = "00:00";

        if (recorder.isRecording()) {
            timeText = AudioFile.formatDuration(recorder.getElapsedSeconds() * 1000);
            button.setImageDrawable(new IconicsDrawable(context)
                    .icon(FontAwesome.Icon.faw_stop)
                    .color(Color.WHITE)
                    .sizeDp(32));
        }
        else {
            button.setImageDrawable(new IconicsDrawable(context)
                    .icon(FontAwesome.Icon.faw_microphone)
                    .color(Color.WHITE)
                    .sizeDp(32));
        }

        TextView timeView = findViewById(R.id.recording_time);
        timeView.setText(timeText);

        TextView limitText = findViewById(R.id.recording_limit);
        limitText.setText(getString(R.string.recording_limit_text, 10));
    }

    @Override
    public void onTick(int elapsedSec) {
        updateControls();
    }

    @Override
    public void onRecordingStopped() {
        // Redraws the idle state once the recorder reports the stop.
        updateControls();
        logEvent("page_action", "recording_done");
    }

    @Override
    public void onTimeLimitReached() {
        AppUtils.showToast(context, getString(R.string.recording_limit_text, 10));
    }

    @Override
    public void onRecordingStarted() {
        updateControls();
    }

    @Override
    public void onRecordingsRefreshed() {
        if (recordingAdapter != null)
            recordingAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRecordingFailed() {
        AppUtils.showToast(context, getString(R.string.recording_error));
    }

    @Override
    public void onDeleted(boolean success) {
        if (success) {
            AppUtils.showToast(context, getString(R.string.recording_deleted));
            // Only a successful delete refreshes the list; on failure the rows are left as they
            // were.
            recordingAdapter.notifyDataSetChanged();
            logEvent("page_action", "recording_deleted");
        }
        else
            AppUtils.showToast(context, getString(R.string.recording_delete_fail));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on each prepare, so the two items are not added again
        // every time.
        menu.clear();

        // Item ids 1 and 2 are the values matched in onOptionsItemSelected.
        MenuItem product = menu.add(0, 1, 0, R.string.upgrade);
        product.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        FontAwesome.Icon icon = FontAwesome.Icon.faw_shopping_cart;
        product.setIcon(new IconicsDrawable(context)
                .icon(icon)
                .color(Color.WHITE)
                .actionBar());

        MenuItem settings = menu.add(0, 2, 1, R.string.settings);
        settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        icon = FontAwesome.Icon.faw_cog;
        settings.setIcon(new IconicsDrawable(context)
                .icon(icon)
                .color(Color.WHITE)
                .actionBar());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==  1) {
            Intent intent = new Intent(context, StoreActivity.class);
            // CLEAR_TOP brings back an existing instance of the target in the back stack, closing
            // the activities above it, instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else if (item.getItemId() == 2) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
}
