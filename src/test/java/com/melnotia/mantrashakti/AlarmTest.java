/*
 * Drives the alarm screens end to end under Robolectric. Alarms are built through their Parcel
 * creator, stored with AlarmStore and scheduled with AlarmReceiver. The list activity, the form
 * activity and the receiver are then exercised, and the results are checked against the store's
 * contents and the PendingIntents held by the shadow AlarmManager. Scheduled alarms are told apart
 * by request code, which the tests expect to be the alarm's createdOn cast to int. Form helpers
 * address fields by child position in form_container, so the form's child order is assumed
 * throughout. fire() stands in for the system delivering a one-off alarm, so whatever the receiver
 * schedules afterwards is what the schedule shows.
 */
package com.melnotia.mantrashakti;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.AlarmSerializer;
import app.core.AlarmStore;
import model.Alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alarms: the list, the form, the firing (J11-J13) and the rules under them. */
public class AlarmTest extends AppTestBase {
    /**
     * One hour in milliseconds, used only for the wait bounds in triggerIsNextOccurrence.
     */
    private static final long HOUR = 3600_000L;

    /**
     * The write order has to match the order in which Alarm.CREATOR reads: hours, minutes, slug,
     * active as a byte, createdOn. Going through the creator builds the same object the app gets
     * back from a Parcel.
     */
    private static Alarm alarm(int hours, int minutes, String slug, boolean active, long createdOn) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(hours);
        parcel.writeInt(minutes);
        parcel.writeString(slug);
        parcel.writeByte((byte) (active ? 1 : 0));
        parcel.writeLong(createdOn);
        // Rewinds to the start so createFromParcel reads from the first int written; without it
        // reading would begin past the end of the data.
        parcel.setDataPosition(0);
        return Alarm.CREATOR.createFromParcel(parcel);
    }

    /** Stores and schedules the alarms as the app had done, then opens the list. */
    private AlarmActivity listWith(Alarm... alarms) {
        // Each alarm is stored and scheduled before the activity starts, so the list reads them
        // all on creation. The edit and delete tests expect the store to keep them in add order.
        for (Alarm alarm : alarms) {
            new AlarmStore(app).add(alarm);
            AlarmReceiver.scheduleAlarm(app, alarm);
        }
        // The activity is launched only after every alarm is in the store.
        return launch(AlarmActivity.class);
    }

    private static View row(Activity list, int index) {
        // Gives the RecyclerView time on the looper to lay out; findViewHolderForAdapterPosition
        // returns null for a position not laid out, which would fail on itemView.
        advance(100);
        return ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Collects the request code of every scheduled PendingIntent into a set, so comparisons with
     * codes(...) ignore order.
     */
    private Set<Integer> scheduledRequestCodes() {
        Set<Integer> codes = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarmManager().getScheduledAlarms()) {
            codes.add(shadowOf(scheduled.operation).getRequestCode());
        }
        return codes;
    }

    /**
     * Builds the expected set of request codes for equality with scheduledRequestCodes.
     */
    private static Set<Integer> codes(Integer... codes) {
        return new HashSet<>(Arrays.asList(codes));
    }

    private List<String> storedSlugs() {
        // Slugs in store order; unlike the request codes, this is a list, so the order is part of
        // each assertion.
        List<String> slugs = new ArrayList<>();
        for (Alarm alarm : new AlarmStore(app).getAll()) slugs.add(alarm.getMantra());
        return slugs;
    }

    /** Delivers the alarm held under this request code to the receiver; like a fired one-off alarm, it leaves the schedule. */
    private void fire(int requestCode) {
        // Iterates over a copy, because the cancel inside the loop changes the alarm manager's
        // schedule.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : new ArrayList<>(alarmManager().getScheduledAlarms())) {
            if (shadowOf(scheduled.operation).getRequestCode() != requestCode) continue;
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(scheduled.operation);
            // The cancel comes before delivery: the receiver reschedules under the same request
            // code, so cancelling afterwards would remove the fresh entry that
            // firedAlarmNotifiesAndOpensPlay expects to find.
            new AlarmReceiver().onReceive(app, shadowOf(scheduled.operation).getSavedIntent());
        }
    }

    private Notification notification() {
        // Reads the notification posted with id 0; a later firing under that id replaces an
        // earlier one.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static View formField(Activity form, int index) {
        // Fields are children of form_container by position: 1 shows the mantra, 2 opens the
        // mantra chooser, 5 shows the time, 6 opens the time picker and 8 saves.
        return ((ViewGroup) form.findViewById(R.id.form_container)).getChildAt(index);
    }

    private static String fieldText(Activity form, int index) {
        return ((TextView) formField(form, index)).getText().toString();
    }

    private static MaterialDialog pickMantra(Activity form, int index) {
        // Clicking field 2 opens the chooser. The 100 ms advance lets its list lay out before the
        // row at the index is clicked. The dialog is returned so callers can read its items.
        formField(form, 2).performClick();
        advance(100);
        MaterialDialog dialog = latestDialog();
        dialog.getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
        return dialog;
    }

    private static void pickTime(Activity form, int hours, int minutes) {
        formField(form, 6).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the time on the picker and confirms with the positive button, as a user would.
        picker.updateTime(hours, minutes);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void save(Activity form) {
        formField(form, 8).performClick();
    }

    /** J11: stored alarms are listed with their time and mantra; no alarms show the empty view. */
    @Test
    public void listShowsStoredAlarmsOrEmptyView() {
        // The store is empty at first, so the empty view shows; listWith then opens a second list
        // over one stored alarm.
        assertEquals(View.VISIBLE, launch(AlarmActivity.class).findViewById(R.id.empty_container).getVisibility());
        AlarmActivity list = listWith(alarm(6, 5, "hare_krishna", true, 1));
        assertEquals(View.GONE, list.findViewById(R.id.empty_container).getVisibility());
        // Compared with Alarm.formatTime, so the test holds whatever time format the app uses.
        assertEquals(Alarm.formatTime(6, 5), text(row(list, 0), R.id.alarm_time));
        assertEquals("Hare krishna", text(row(list, 0), R.id.alarm_mantra));
    }

    /** J11/J12: fab opens the add form; save checks mantra before time; the result is stored and scheduled. */
    @Test
    public void addAlarmThroughForm() {
        AlarmActivity list = launch(AlarmActivity.class);
        list.findViewById(R.id.fab).performClick();
        // Robolectric records the started form instead of running it, so its intent, of type
        // add_alarm, is handed to a FormActivity launched here.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("add_alarm", started.intent.getStringExtra("type"));
        FormActivity form = launch(FormActivity.class, started.intent);

        // Saving with nothing chosen, and then with only a time chosen, both give the mantra
        // error: the time alone is not enough, and the mantra is checked first.
        save(form);
        assertEquals(app.getString(R.string.select_mantra_error), ShadowToast.getTextOfLatestToast());
        pickTime(form, 7, 15);
        save(form);
        assertEquals(app.getString(R.string.select_mantra_error), ShadowToast.getTextOfLatestToast());
        // Row 2 of the chooser is Hare Krishna. The chooser lists seven names, already in natural
        // String order, which sort(null) confirms.
        List<CharSequence> names = pickMantra(form, 2).getItems();
        List<CharSequence> sorted = new ArrayList<>(names);
        sorted.sort(null);
        assertEquals(7, names.size());
        assertEquals(sorted, names);
        assertEquals("Hare Krishna", fieldText(form, 1));
        assertEquals(Alarm.formatTime(7, 15), fieldText(form, 5));
        // The form stays open until a save passes the checks.
        assertFalse(form.isFinishing());
        save(form);

        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        // An add result carries no index; an edit result does, so the list can tell adding apart
        // from replacing.
        assertFalse(result.hasExtra("index"));
        // The result is delivered to the list by hand, as the two activities are not linked here.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, result);
        Alarm stored = new AlarmStore(app).getAll().get(0);
        assertEquals(Arrays.asList("hare_krishna"), storedSlugs());
        assertEquals(7, stored.getHours());
        assertEquals(15, stored.getMinutes());
        // The new alarm is scheduled under its own createdOn, cast to int, and nothing else is
        // scheduled.
        assertEquals(codes((int) stored.getCreatedOn()), scheduledRequestCodes());
        assertEquals(Alarm.formatTime(7, 15), text(row(list, 0), R.id.alarm_time));
    }

    /** J11/J12: edit opens the prefilled form; its result (with the index) replaces that alarm and its schedule. */
    @Test
    public void editAlarmThroughForm() {
        // The createdOn values 1, 2 and 3 double as the alarms' request codes.
        AlarmActivity list = listWith(alarm(6, 0, "om", true, 1), alarm(20, 30, "shiva", true, 2), alarm(9, 0, "mesh", true, 3));
        row(list, 1).findViewById(R.id.alarm_edit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("edit_alarm", started.intent.getStringExtra("type"));
        // The index extra is the row's adapter position.
        assertEquals(1, started.intent.getIntExtra("index", -1));
        FormActivity form = launch(FormActivity.class, started.intent);
        assertEquals("Om Namah Shivaya", fieldText(form, 1));
        assertEquals(Alarm.formatTime(20, 30), fieldText(form, 5));
        formField(form, 6).performClick();
        // The time picker opens at the stored 20:30.
        ShadowTimePickerDialog picker = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        assertEquals(20, picker.getHourOfDay());
        assertEquals(30, picker.getMinute());
        // Row 6 of the chooser replaces the mantra shiva with vrishabh; the time stays unchanged.
        pickMantra(form, 6);
        save(form);

        Intent result = shadowOf(form).getResultIntent();
        assertEquals(1, result.getIntExtra("index", -1));
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(Arrays.asList("om", "vrishabh", "mesh"), storedSlugs());
        Alarm edited = new AlarmStore(app).getAll().get(1);
        assertEquals(20, edited.getHours());
        assertEquals(30, edited.getMinutes());
        // Alarms 1 and 3 keep their schedules, and the middle alarm is scheduled under the edited
        // alarm's createdOn.
        assertEquals(codes(1, 3, (int) edited.getCreatedOn()), scheduledRequestCodes());
        assertEquals("Vrishabh", text(row(list, 1), R.id.alarm_mantra));
    }

    /** J11: delete asks first; yes cancels that alarm's schedule and removes it, keeping the others' order. */
    @Test
    public void deleteAlarmAfterConfirm() {
        AlarmActivity list = listWith(alarm(6, 0, "om", true, 1), alarm(7, 0, "shiva", true, 2), alarm(8, 0, "mesh", true, 3));
        row(list, 1).findViewById(R.id.alarm_delete).performClick();
        MaterialDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.delete_alarm_msg), dialog.getContentView().getText().toString());
        // Nothing is removed before the dialog is answered.
        assertEquals(3, storedSlugs().size());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Arrays.asList("om", "mesh"), storedSlugs());
        // Only the deleted alarm's code 2 is cancelled.
        assertEquals(codes(1, 3), scheduledRequestCodes());
        // Mesh moves up into row 1.
        assertEquals("Mesh", text(row(list, 1), R.id.alarm_mantra));
    }

    /** J11/J13: the switch cancels, reschedules only when on, stores the flag; the rescheduled alarm still fires. */
    @Test
    public void activeSwitchCancelsAndReschedules() {
        // The alarm's createdOn of 5 is its request code.
        AlarmActivity list = listWith(alarm(6, 0, "ganesh", true, 5));
        View active = row(list, 0).findViewById(R.id.alarm_active);
        // The first click turns the alarm off: its schedule is cancelled and the stored flag
        // becomes false.
        active.performClick();
        assertTrue(scheduledRequestCodes().isEmpty());
        assertFalse(new AlarmStore(app).getAll().get(0).isActive());
        active.performClick();
        assertEquals(codes(5), scheduledRequestCodes());
        assertTrue(new AlarmStore(app).getAll().get(0).isActive());
        // Fires the rescheduled entry to show that it reaches the receiver.
        fire(5);
        assertEquals(app.getString(R.string.time_to_chant_the_mantra), notification().extras.getString(Notification.EXTRA_TEXT));
    }

    /** J13: the fired alarm notifies with the mantra's picture, repeats next day, frees the wake lock; a tap opens its mantra. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firedAlarmNotifiesAndOpensPlay() {
        // Scheduled directly, without the store or any activity.
        AlarmReceiver.scheduleAlarm(app, alarm(6, 0, "om", true, 1));
        AlarmReceiver.scheduleAlarm(app, alarm(7, 0, "ganesh", true, 2));
        // Both notifications use id 0, so the ganesh one fired second is the one that is read.
        fire(1);
        fire(2);
        Notification notification = notification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.time_to_chant_the_mantra), notification.extras.getString(Notification.EXTRA_TEXT));
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        // sameAs compares pixels; the native graphics mode gives the decoded bitmaps real pixel
        // data.
        assertTrue(picture.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.ganesh)));
        // After firing, both codes are scheduled again, because the receiver reschedules each
        // alarm.
        assertEquals(codes(1, 2), scheduledRequestCodes());
        assertTrue(alarmManager().peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
        // The most recently created wake lock has been released.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wakeLock);
        assertFalse(wakeLock.isHeld());

        // The notification's tap intent, launched here, opens PlayActivity on the mantra of the
        // last alarm fired.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        PlayActivity play = launch(PlayActivity.class, tap);
        assertEquals("Ganesh Mantra", play.getTitle().toString());
        assertEquals("ॐ गं गणपतये नमः", ((TextView) play.findViewById(R.id.mantraText)).getText().toString());
    }

    /** Rule: the next trigger is the next occurrence of the time: earlier today goes to tomorrow, later stays today. */
    @Test
    public void triggerIsNextOccurrence() {
        // Checks a time two minutes in the past and one two minutes ahead; the scheduled trigger
        // drops the seconds.
        for (long offset : new long[]{-2 * 60_000L, 2 * 60_000L}) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(System.currentTimeMillis() + offset);
            // Taken before scheduling, so the measured wait is never shorter than the real one.
            long before = System.currentTimeMillis();
            AlarmReceiver.scheduleAlarm(app, alarm(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), "om", true, 1));
            Calendar trigger = Calendar.getInstance();
            trigger.setTimeInMillis(alarmManager().getNextScheduledAlarm().getTriggerAtMs());
            long wait = trigger.getTimeInMillis() - before;
            assertEquals(at.get(Calendar.HOUR_OF_DAY), trigger.get(Calendar.HOUR_OF_DAY));
            assertEquals(at.get(Calendar.MINUTE), trigger.get(Calendar.MINUTE));
            assertEquals(0, trigger.get(Calendar.SECOND));
            // For example, at 10:00:40 with +2 min the alarm is 10:02, the trigger is 10:02:00 and
            // the wait is 80 s, within 0 to 120 s. With -2 min the alarm is 09:58, moved to
            // tomorrow, and the wait is about 23 h 57 m. The 22 to 25 h bounds leave room for a
            // daylight-saving shift.
            assertTrue("wait " + wait, offset < 0 ? wait > 22 * HOUR && wait <= 25 * HOUR : wait > 0 && wait <= offset);
        }
    }

    /** Rule: an alarm keeps all its fields through the scheduled intent and the receiver's notification. */
    @Test
    public void alarmRoundTripKeepsAllFields() {
        // An inactive alarm whose createdOn is beyond int range, so its request code is only the
        // truncated int cast that fire() also uses.
        AlarmReceiver.scheduleAlarm(app, alarm(23, 59, "gayatri", false, 1_700_000_000_123L));
        Intent broadcast = shadowOf(alarmManager().peekNextScheduledAlarm().operation).getSavedIntent();
        // The broadcast carries the alarm as bytes from AlarmSerializer, while the notification's
        // tap intent carries it as a Parcelable; both copies are checked.
        Alarm serialized = AlarmSerializer.deserialize(broadcast.getByteArrayExtra("alarm"), Alarm.CREATOR);
        // Inactive or not, scheduleAlarm left an entry, as peekNextScheduledAlarm found it.
        fire((int) 1_700_000_000_123L);
        Alarm delivered = shadowOf(notification().contentIntent).getSavedIntent().getParcelableExtra("alarm");
        for (Alarm alarm : new Alarm[]{serialized, delivered}) {
            assertEquals(23, alarm.getHours());
            assertEquals(59, alarm.getMinutes());
            assertEquals("gayatri", alarm.getMantra());
            assertFalse(alarm.isActive());
            assertEquals(1_700_000_000_123L, alarm.getCreatedOn());
        }
    }
}
