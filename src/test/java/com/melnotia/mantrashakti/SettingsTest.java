/*
 * Robolectric tests of the settings list: the value each row shows, what clicking it starts, the
 * voice switch and the loop-count dialog. Helpers advance the clock so the RecyclerView binds,
 * fetch row views by adapter position, and return the intent a click started. The loop-count
 * dialog opens from row 0's action button. Its radio group holds the options, with the last child
 * being the custom count and its text input.
 */
package com.melnotia.mantrashakti;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.core.AppUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen lets all seven rows be bound, so row() can find each holder.
 */
@Config(qualifiers = "h800dp")
public class SettingsTest extends AppTestBase {
    private SettingsActivity settings;

    private View row(int position) {
        // Advancing lets the list bind. An unbound position would give a null holder.
        advance(100);
        return ((RecyclerView) settings.findViewById(R.id.settings_recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return text(row(position), id);
    }

    private int visibility(int position, int id) {
        return row(position).findViewById(id).getVisibility();
    }

    private Intent click(int position) {
        row(position).performClick();
        return nextStarted();
    }

    private RadioGroup openLoopCount() {
        row(0).findViewById(R.id.setting_action).performClick();
        idle();
        // The options radio group inside the dialog that just opened.
        return latestDialog().getCustomView().findViewById(R.id.openme_repeat_options);
    }

    private static EditText customInput() {
        return latestDialog().getCustomView().findViewById(R.id.openme_repeat_custom_input);
    }

    /** The rows show their values and open the recorder, alarms, feedback mail, store page, facebook page; back reports OK. */
    @Test
    public void rowsShowValuesAndOpenTheirTargets() {
        settings = launch(SettingsActivity.class);
        assertEquals("Unlimited", text(0, R.id.setting_subtitle));
        // With no take kept, row 1 shows an action button that opens the recorder, not a switch.
        assertEquals(app.getString(R.string.download_store), text(1, R.id.setting_action));
        assertEquals(View.VISIBLE, visibility(1, R.id.setting_action));
        assertEquals(View.GONE, visibility(1, R.id.setting_switch));
        row(1).findViewById(R.id.setting_action).performClick();
        assertEquals(RecordActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(AlarmActivity.class.getName(), click(2).getComponent().getClassName());
        Intent chooser = click(3);
        // Feedback is wrapped in a chooser; the inner send intent is its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The store row uses the market scheme with this app's package name.
        assertEquals("market://details?id=" + app.getPackageName(), click(4).getDataString());
        assertEquals("https://www.facebook.com/exampleapp", click(5).getDataString());
        // Once a package with that name is installed, row 5 switches from the web page to an app
        // link.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/100000000000000", click(5).getDataString());
        assertEquals("Version 1.0", text(6, R.id.setting_title));

        // With activity checks on, an intent that nothing resolves fails, so the store row falls
        // back to a toast.
        shadowOf(app).checkActivities(true);
        row(4).performClick();
        assertEquals("Unable to find Play Store app", ShadowToast.getTextOfLatestToast());

        // Back sets RESULT_OK, the result the play screen re-reads its settings on.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    /** With a recording kept, the voice row is a switch that stores play-with-voice. */
    @Test
    public void voiceSwitchStoresPlayWithVoice() throws Exception {
        File recordings = new File(app.getFilesDir(), app.getString(R.string.app_name));
        recordings.mkdirs();
        // A kept take turns row 1 into a switch.
        new File(recordings, "Name-1.aac").createNewFile();
        settings = launch(SettingsActivity.class);
        assertEquals(View.GONE, visibility(1, R.id.setting_action));
        assertEquals(View.VISIBLE, visibility(1, R.id.setting_switch));
        // Each click toggles the switch and stores the new value at once.
        row(1).findViewById(R.id.setting_switch).performClick();
        assertTrue(AppUtils.isPlayWithVoice(app));
        row(1).findViewById(R.id.setting_switch).performClick();
        assertFalse(AppUtils.isPlayWithVoice(app));
    }

    /** A free user can pick only Unlimited in the loop count dialog. */
    @Test
    public void freeUserLoopCountOnlyUnlimited() {
        settings = launch(SettingsActivity.class);
        RadioGroup options = openLoopCount();
        // Radio ids equal their positions here, so checked id 0 is the first child, Unlimited.
        assertEquals(0, options.getCheckedRadioButtonId());
        assertTrue(options.getChildAt(0).isEnabled());
        // Children 1 to 5 are disabled for a free user, and their labels say "(Premium Users
        // Only)".
        for (int i = 1; i < 6; i++) assertFalse(options.getChildAt(i).isEnabled());
        assertEquals("27 (Premium Users Only)", ((TextView) options.getChildAt(2)).getText().toString());
    }

    /** A premium user's preset or custom count is stored and shown; reopening preselects it; a bad custom text means Unlimited. */
    @Test
    public void premiumUserChoosesPresetOrCustomLoopCount() {
        becomePremium();
        settings = launch(SettingsActivity.class);
        // Child 2 is the preset 27. Picking it stores the count at once, with no confirm.
        openLoopCount().getChildAt(2).performClick();
        assertEquals(27, AppUtils.getLoopCount(app));
        assertEquals("27", text(0, R.id.setting_subtitle));
        latestDialog().dismiss();

        RadioGroup options = openLoopCount();
        assertEquals(2, options.getCheckedRadioButtonId());
        // Child 5 is the custom count. It shows the input, and its value is saved only on the
        // positive button.
        options.getChildAt(5).performClick();
        assertEquals(View.VISIBLE, customInput().getVisibility());
        customInput().setText("20");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(20, AppUtils.getLoopCount(app));
        assertEquals("20", text(0, R.id.setting_subtitle));

        assertEquals(5, openLoopCount().getCheckedRadioButtonId());
        assertEquals("20", customInput().getText().toString());
        // An empty custom text stores -1, which is shown as Unlimited.
        customInput().setText("");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(-1, AppUtils.getLoopCount(app));
        assertEquals("Unlimited", text(0, R.id.setting_subtitle));
    }
}
