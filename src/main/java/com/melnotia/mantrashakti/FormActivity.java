/*
 * Builds the add or edit alarm form, lets the user pick a mantra and a time, and returns a new
 * Alarm to the caller with RESULT_OK. formType is set only in getTitleText, so it must have run
 * before onCreate reads it after super.onCreate. The pickers store their choices in the
 * LayoutBuilder under the keys "mantra", "hours" and "minutes" and update the matching text views.
 * saveAlarm reads those keys back, checks them and, when editing, sends back the index it was
 * given.
 */
package com.melnotia.mantrashakti;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;

import base.BaseActivity;

import app.core.AppUtils;
import app.core.LayoutBuilder;
import app.core.MantraRepository;

import model.Alarm;
import model.Mantra;
import model.MantraType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FormActivity extends BaseActivity {

    private ArrayList<Mantra> mantras = new ArrayList<>();
    private ArrayList<String> mantraNames = new ArrayList<>();

    /**
     * -1 means no mantra is chosen yet; the value becomes the preselected row of the mantra
     * dialog.
     */
    private int mantraIndex = -1;
    /**
     * The time picker starts at 18:00 when adding; editing overwrites these with the alarm's time.
     */
    private int hour = 18, minute = 0;
    private LayoutBuilder formBuilder;
    private String formType;

    /**
     * Not null only when editing; saveAlarm uses this to decide whether to return an index.
     */
    private Alarm alarm;

    private TextView mantraView, timeView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_form;
    }

    @Override
    protected String getTitleText() {
        // Side effect: stores the form type that onCreate and the save action depend on.
        formType = getIntent().getStringExtra("type");

        return AppUtils.toTitleCase(formType);
    }

    @Override
    protected boolean hasToolbarMenu() {
        return false;
    }

    @Override
    protected boolean showsBackButton() {
        return false;
    }

    @Override
    public void onMenuItemSelected(int menuItemId) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout formLayout = findViewById(R.id.form_container);

        formBuilder = new LayoutBuilder(context, formLayout);
        formBuilder.setListener(new LayoutBuilder.ActionListener() {
            @Override
            public void onAction() {
                // only two types of form required
                if (formType.equals("add_alarm") || formType.equals("edit_alarm")) {
                    saveAlarm();
                }
            }
        });

        // Other form types get no fields at all.
        if (formType.equals("add_alarm") || formType.equals("edit_alarm")) {
            alarm = getIntent().getParcelableExtra("alarm");
            buildForm();
        }
    }

    /**
     * Checks the mantra first, then hours, then minutes, and stops at the first missing value with
     * a toast. A fresh Alarm is built from the three values only; nothing else from the edited
     * alarm is copied into it.
     */
    private void saveAlarm() {
        HashMap<String, Object> formValues = formBuilder.getValues();

        if (!validateField(formValues, "mantra", getString(R.string.select_mantra_error))) {
            return;
        }

        if (!validateField(formValues, "hours", getString(R.string.select_time_error))) {
            return;
        }

        if (!validateField(formValues, "minutes", getString(R.string.select_time_error))) {
            return;
        }

        String mantra = formValues.get("mantra").toString();
        // Hours and minutes are stored as strings (see showTime and pickTime), hence the parsing
        // back to int.
        int hour = Integer.parseInt(formValues.get("hours").toString());
        int minute = Integer.parseInt(formValues.get("minutes").toString());
        Alarm alarm = new Alarm(hour, minute, mantra);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("alarm", alarm);

        if (this.alarm != null) {
            // edit
            int index = getIntent().getIntExtra("index", -1);
            resultIntent.putExtra("index", index);
        }

        setResult(RESULT_OK, resultIntent);

        finish();
    }

    /**
     * Flattens all groups into one list, skipping groups with null or empty mantra arrays. It
     * appends without clearing, so it must run only once per form.
     */
    private void loadMantras() {
        MantraRepository mantraRepository = new MantraRepository(context);
        ArrayList<MantraType> mantraGroups = mantraRepository.loadGroups();

        for (MantraType mantraGroup : mantraGroups) {
            if (mantraGroup.getMantras() == null || mantraGroup.getMantras().length <= 0) {
                continue;
            }

            mantras.addAll(Arrays.asList(mantraGroup.getMantras()));

        }

        // String.compareTo is case-sensitive: all upper-case initials sort before lower-case ones,
        // so "Zeta" precedes "alpha".
        Collections.sort(mantras, new Comparator<Mantra>() {
            @Override
            public int compare(Mantra mantra, Mantra other) {
                return mantra.getName().compareTo(other.getName());
            }
        });

        // mantraNames is built in the same order as mantras, so a dialog row position indexes both
        // lists.
        for (Mantra mantra : mantras) {
            mantraNames.add(mantra.getName());
        }
    }

    private void buildForm() {
        // load mantras for subsequent use
        this.loadMantras();

        formBuilder.addTitle(getString(R.string.mantra));

        mantraView = formBuilder.addSubtitle(getString(R.string.select_mantra));

        // The view shows the mantra's name, but the form value is the slug, which is what
        // saveAlarm puts into the Alarm.
        if (alarm != null) {
            mantraIndex = findMantraIndex(alarm.getMantra());
            mantraView.setText(mantras.get(mantraIndex).getName());
            formBuilder.put("mantra", alarm.getMantra());
        }

        formBuilder.addButton(getString(R.string.pick), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickMantra(mantraIndex);
            }
        });

        formBuilder.addSpacer();


        formBuilder.addTitle(getString(R.string.with_alarm));

        timeView = formBuilder.addSubtitle(getString(R.string.pick_time));

        // showTime also writes hours and minutes into the form, so an edited alarm passes
        // validation without reopening the picker.
        if (alarm != null) {
            hour = alarm.getHours();
            minute = alarm.getMinutes();
            showTime();
        }

        formBuilder.addButton(getString(R.string.pick), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the fields when clicked, so the picker reopens at the last chosen time.
                pickTime(hour, minute);
            }
        });

        formBuilder.addSpacer();

        formBuilder.addActionButton(getString(R.string.save));
    }

    /**
     * Linear search by slug returning the first match, or -1 when no mantra has it.
     */
    private int findMantraIndex(String slug) {
        for (int index = 0; index < mantras.size(); index++) {
            if (!slug.equals(mantras.get(index).getSlug())) continue;

            return index;
        }

        return -1;
    }

    private void pickMantra(int mantraIndex) {
        new MaterialDialog.Builder(FormActivity.this)
                .title(R.string.select_mantra)
                .items(mantraNames)
                .itemsCallbackSingleChoice(mantraIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which indexes mantras directly because the dialog shows mantraNames in
                        // the same order; the field mantraIndex is updated so the next open
                        // preselects this row.
                        final Mantra mantra = mantras.get(which);

                        formBuilder.put("mantra", mantra.getSlug());
                        FormActivity.this.mantraIndex = which;
                        mantraView.setText(mantra.getName());

                        return true;
                    }
                })
                .negativeText(android.R.string.cancel)
                .show();
    }

    /**
     * false selects a 12-hour display; hourOfDay still arrives in 0–23, e.g. 6 PM gives 18.
     */
    private void pickTime(int hour, int minute) {
        TimePickerDialog picker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
                FormActivity.this.hour = hourOfDay;
                FormActivity.this.minute = minuteOfHour;

                formBuilder.put("hours", "" + FormActivity.this.hour);
                formBuilder.put("minutes", "" + FormActivity.this.minute);

                timeView.setText(Alarm.formatTime(hourOfDay, minuteOfHour));
            }
        }, hour, minute, false);

        picker.setTitle(R.string.pick_time);
        picker.show();
    }

    private void showTime() {
        formBuilder.put("hours", "" + hour);
        formBuilder.put("minutes", "" + minute);

        timeView.setText(Alarm.formatTime(hour, minute));
    }

    /**
     * Fails on a missing key, a null value or text that is blank after trimming (so " " fails),
     * showing the given message.
     */
    private boolean validateField(HashMap<String, Object> formValues, String key, String errorMsg) {
        // make sure that form field is not empty
        if (!formValues.containsKey(key) || formValues.get(key) == null || formValues.get(key).toString().trim().length() <= 0) {
            AppUtils.showToast(context, errorMsg);
            return false;
        }

        return true;
    }

}
