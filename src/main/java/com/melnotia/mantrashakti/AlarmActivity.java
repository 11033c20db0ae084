/*
 * Shows the stored alarms in a list and lets the user add, edit, switch on or off and delete them,
 * keeping the system schedule in step with storage. Add and edit open FormActivity with request
 * codes 1 and 2. onActivityResult writes the returned alarm to AlarmStore and schedules it through
 * AlarmReceiver. reloadAlarms then pulls the whole list back from the store into the adapter. Each
 * change cancels the old schedule before storing, because the schedule is found by the alarm's
 * creation time rather than by its list position.
 */
package com.melnotia.mantrashakti;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.melnotia.mantrashakti.custom.MyRecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import adapters.AlarmAdapter;

import base.BaseActivity;

import com.mikepenz.iconics.IconicsDrawable;

import app.core.AdManager;
import app.core.AlarmStore;
import app.core.AppUtils;

import model.Alarm;

import java.util.ArrayList;

public class AlarmActivity extends BaseActivity {

    /**
     * Replaced by a fresh list from the store on every reload; the edit path indexes into it, so
     * its positions must line up with the store's positions used by update and remove.
     */
    private ArrayList<Alarm> alarms = new ArrayList<>();
    private AlarmAdapter alarmAdapter;
    private AlarmStore alarmStore;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_recycler;
    }

    @Override
    protected String getTitleText() {
        return "Alarms";
    }

    @Override
    protected boolean hasToolbarMenu() {
        return false;
    }

    @Override
    protected boolean showsBackButton() {
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logEvent("page_opened", "alarm");

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_plus)
                .color(Color.WHITE)
                .sizeDp(16));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddForm();
            }
        });

        // alarm storage
        alarmStore = new AlarmStore(context);

        // setups recycler
        MyRecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setEmptyView(findViewById(R.id.empty_container));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(context, linearLayoutManager.getOrientation()));

        // The adapter starts with the current list instance, but reloadAlarms replaces the field,
        // so later lists reach the adapter only through setAlarms.
        alarmAdapter = new AlarmAdapter(context, alarms);
        alarmAdapter.setListener(new AlarmAdapter.Listener() {
            // Cancels first, so switching an alarm on twice cannot leave two schedules, and
            // switching it off leaves none; the new state is stored in both cases.
            @Override
            public void onActiveChanged(int index, final Alarm alarm, boolean isActive) {
                // remove the older schedule
                AlarmReceiver.cancelAlarm(context, alarm);

                // update its active status
                alarm.setActive(isActive);

                // if the changes indicate setting up, then setup
                if (alarm.isActive()) {
                    AlarmReceiver.scheduleAlarm(context, alarm);
                }

                // update the alarms retention
                alarmStore.update(index, alarm);
            }

            @Override
            public void onEdit(int index, final Alarm alarm) {
                openEditForm(index, alarm);
            }

            @Override
            public void onDelete(final int index, final Alarm alarm) {
                // Nothing happens unless the user confirms; removal shifts the positions of later
                // alarms, so the list is reloaded at once to keep adapter indexes matching the
                // store.
                new MaterialDialog.Builder(context)
                        .content(R.string.delete_alarm_msg)
                        .positiveText(android.R.string.yes)
                        .negativeText(android.R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                AlarmReceiver.cancelAlarm(context, alarm);

                                alarmStore.remove(index);
                                reloadAlarms();
                            }
                        })
                        .show();
            }
        });

        recyclerView.setAdapter(alarmAdapter);

        reloadAlarms();
    }

    @Override
    public void onMenuItemSelected(int menuItemId) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Non-premium users get a banner while the screen is in front; onPause tears it down, so
        // each resume shows a fresh one.
        if (!AppUtils.isPremium(context)) {
            AdManager.getInstance().showBanner(findViewById(R.id.ad_container));
        }
    }

    @Override
    protected void onPause() {
        if (!AppUtils.isPremium(context)) {
            AdManager.getInstance().destroyBanner(findViewById(R.id.ad_container));
        }

        super.onPause();
    }

    /**
     * Request code 1 marks an add in onActivityResult; no alarm or index is passed, so
     * FormActivity opens with an empty form.
     */
    private void openAddForm() {
        Intent intent = new Intent(context, FormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "add_alarm");
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 2 marks an edit; FormActivity sends the index back unchanged so the result can
     * be written to the same position.
     */
    private void openEditForm(int index, Alarm alarm) {
        Intent intent = new Intent(context, FormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "edit_alarm");
        intent.putExtra("alarm", alarm);
        intent.putExtra("index", index);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled form leaves storage and schedules untouched; any request code other than 1
        // is handled as an edit.
        if (resultCode == RESULT_OK) {
            Alarm alarm;

            if (requestCode == 1) {
                // the new alarm
                if (data == null) {
                    AppUtils.showToast(context, getString(R.string.alarm_setup_error));
                    return;
                }

                alarm = data.getParcelableExtra("alarm");
                alarmStore.add(alarm);
                // A newly added alarm is always scheduled, while an edited one is scheduled only
                // if it is active.
                AlarmReceiver.scheduleAlarm(context, alarm);

            } else {
                // updated alarm
                if (data == null) {
                    AppUtils.showToast(context, getString(R.string.alarm_setup_error));
                    return;
                }

                // The returned index picks the old alarm whose schedule has to be cancelled before
                // the new one replaces it at that position.
                int index = data.getIntExtra("index", -1);
                alarm = alarms.get(index);

                // cancel the older alarm
                AlarmReceiver.cancelAlarm(context, alarm);

                // get the new one and update
                alarm = data.getParcelableExtra("alarm");
                alarmStore.update(index, alarm);

                // schedule if needed
                if (alarm.isActive()) {
                    AlarmReceiver.scheduleAlarm(context, alarm);
                }
            }

            reloadAlarms();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The store is the source of truth; the list is re-read rather than patched in place after
     * each add, update or removal.
     */
    private void reloadAlarms() {
        alarms = alarmStore.getAll();
        alarmAdapter.setAlarms(alarms);
    }

}
