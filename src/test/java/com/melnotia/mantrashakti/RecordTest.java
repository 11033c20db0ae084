/*
 * Robolectric tests of the recording screen: the mic permission flow, the 10-second take, naming
 * of takes, the five-take cap, and each row's play and delete. DeviceRecorder stands in for
 * MediaRecorder's prepare. It creates the output file a real device would write and can fail one
 * prepare through the static micBusy flag. Helpers press the record button, read the timer and
 * collect list rows after the clock lets the RecyclerView bind.
 */
package com.melnotia.mantrashakti;

import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs DeviceRecorder for every test in the class. The tall screen lets all rows be laid out,
 * which rows() relies on.
 */
@Config(shadows = RecordTest.DeviceRecorder.class, qualifiers = "h800dp")
public class RecordTest extends AppTestBase {
    private RecordActivity record;

    /** The device's part of a take: the microphone's output file exists once the recorder is prepared; a busy microphone fails the next prepare. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * A one-shot flag: the test sets it before pressing, and prepare clears it when it fails.
         */
        static boolean micBusy;
        /**
         * The last recorder that was prepared, kept so a test can check its state after a failed
         * take.
         */
        static DeviceRecorder last;

        @Implementation
        @Override
        protected void prepare() {
            // Stored before the busy check so that a failing recorder is captured too.
            last = this;
            if (micBusy) {
                micBusy = false;
                // The flag is cleared first so that only this prepare fails. fail() throws the
                // checked IOException from a method that cannot declare it.
                DeviceRecorder.<RuntimeException>fail(new IOException("microphone busy"));
            }
            super.prepare();
            try {
                // The shadow writes nothing, so an empty file is made at the output path for the
                // list to show.
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        /** Throws the device's checked IOException through prepare(), whose shadow can't declare it. */
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> void fail(Throwable e) throws E {
            // The cast to E is erased at runtime, so the checked exception passes through
            // unwrapped. Here it is called with E set to RuntimeException.
            throw (E) e;
        }
    }

    private void open() {
        // Granted before launch so the screen records without asking.
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        record = launch(RecordActivity.class);
    }

    private void press() {
        record.findViewById(R.id.record_btn).performClick();
        idle();
    }

    private void take() {
        press();
        // A two-second take; the second press stops and saves it.
        advance(2000);
        press();
    }

    private String time() {
        return text(record, R.id.recording_time);
    }

    private List<View> rows() {
        // Lets the RecyclerView lay out and bind after the list changes.
        advance(100);
        RecyclerView list = record.findViewById(R.id.recycler);
        List<View> rows = new ArrayList<>();
        // findViewHolderForAdapterPosition gives null for an unbound position, so every row must
        // be laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    private static String name(View row) {
        return text(row, R.id.recording_name);
    }

    private View row(String name) {
        for (View row : rows()) if (name(row).equals(name)) return row;
        throw new AssertionError(name + " is not listed");
    }

    /** The listed names in order, e.g. "Name-1.aac Name-3.aac". */
    private String names() {
        // The TreeSet sorts the names, so the result does not depend on list order.
        TreeSet<String> names = new TreeSet<>();
        for (View row : rows()) names.add(name(row));
        return String.join(" ", names);
    }

    private static String content() {
        return latestDialog().getContentView().getText().toString();
    }

    private void click(String name, int button) {
        row(name).findViewById(button).performClick();
        idle();
    }

    private static void confirm() {
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private File file(String name) {
        return new File(new File(app.getFilesDir(), app.getString(R.string.app_name)), name);
    }

    /** A take counts the seconds, runs until the tenth second, then stops with the limit toast and is listed. */
    @Test
    public void takeStopsAtTenSecondsAndIsListed() {
        open();
        assertEquals("00:00", time());
        press();
        // 3.5 s shows 00:03, so the timer drops the fraction of a second.
        advance(3500);
        assertEquals("00:03", time());
        advance(6000);
        assertEquals("00:09", time());
        assertNull(ShadowToast.getLatestToast());
        // At 10.5 s the take has stopped with the limit toast and is listed as Name-1.aac.
        advance(1000);
        assertEquals(app.getString(R.string.recording_limit_text, 10), ShadowToast.getTextOfLatestToast());
        assertEquals("00:00", time());
        assertEquals("Name-1.aac", names());
        // More time passing does not restart the timer.
        advance(5000);
        assertEquals("00:00", time());
    }

    /** A take whose microphone is busy fails with the error toast and releases its recorder; the next take records. */
    @Test
    public void busyMicFailsTakeAndReleasesRecorder() {
        open();
        // Set after open, so the first prepare in this test fails.
        DeviceRecorder.micBusy = true;
        press();
        assertEquals(app.getString(R.string.recording_error), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
        take();
        assertEquals("Name-1.aac", names());
    }

    /** A row's play opens the player with the take's name; its delete asks first, then removes the file. */
    @Test
    public void rowPlaysAndDeletesAfterConfirmation() {
        open();
        take();
        click("Name-1.aac", R.id.recording_play);
        // The dialog title drops the extension: "PLAYING: " followed by Name-1.
        assertEquals("PLAYING: Name-1", ((TextView) latestDialog().getCustomView().findViewById(R.id.openme_file_playview_title)).getText().toString());
        latestDialog().dismiss();
        click("Name-1.aac", R.id.recording_delete);
        assertEquals(app.getString(R.string.recording_delete_msg), content());
        // The file stays on disk until the dialog is confirmed.
        assertTrue(file("Name-1.aac").exists());
        confirm();
        assertFalse(file("Name-1.aac").exists());
        assertEquals(app.getString(R.string.recording_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("", names());
    }

    /** A take gets the first free name, and with five takes kept a sixth is refused with the limit alert. */
    @Test
    public void takesGetFirstFreeNameAndAtMostFive() {
        open();
        take();
        take();
        take();
        // Deleting the middle take leaves a gap at Name-2.
        click("Name-2.aac", R.id.recording_delete);
        confirm();
        assertEquals("Name-1.aac Name-3.aac", names());
        // These three takes get the free names 2, 4 and 5, in that order.
        take();
        take();
        take();
        assertEquals("Name-1.aac Name-2.aac Name-3.aac Name-4.aac Name-5.aac", names());
        // The sixth press shows the limit alert instead of recording, so the timer stays at 00:00.
        press();
        assertEquals(app.getString(R.string.recording_limit, 5), content());
        advance(2000);
        assertEquals("00:00", time());
        assertEquals(5, rows().size());
    }

    /** Without the mic permission the screen asks (after the rationale when due) instead of recording; once granted it records. */
    @Test
    public void recordsOnlyWithMicPermission() {
        // A rationale is due at launch, so the screen shows it and requests nothing until it is
        // confirmed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        record = launch(RecordActivity.class);
        assertNull(shadowOf(record).getLastRequestedPermission());
        assertEquals(app.getString(R.string.rationale_record), content());
        confirm();
        ShadowActivity.PermissionsRequest request = shadowOf(record).getLastRequestedPermission();
        // The screen requests with code 7, and the grant result is later sent back with the same
        // code.
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[] {RECORD_AUDIO}, request.requestedPermissions);

        // With no rationale due, a press requests again directly, giving a new request object, and
        // nothing records.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        press();
        assertNotSame(request, shadowOf(record).getLastRequestedPermission());
        advance(2000);
        assertEquals("00:00", time());

        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // 0 is PERMISSION_GRANTED. After this callback, a press records and the timer counts.
        record.onRequestPermissionsResult(7, new String[] {RECORD_AUDIO}, new int[] {0});
        press();
        advance(2000);
        assertEquals("00:02", time());
    }
}
