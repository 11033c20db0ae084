/*
 * Shows the settings screen as a list of rows, each marked by a string id that the click, toggle
 * and action callbacks switch on. loadSettingItems rebuilds the items list from stored preferences
 * and the recording count, then notifies the adapter, which was handed that list in setupRecycler.
 * For that reason setupRecycler must run before the first load in onCreate. The rows are rebuilt
 * on every resume, so a change made on another screen, such as a new recording, shows up. The
 * remaining methods open the store, Facebook or a mail chooser through intents.
 */
package com.melnotia.mantrashakti;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.SettingsAdapter;

import base.BaseActivity;

import app.core.AdManager;
import app.core.AppUtils;
import app.core.RecordingStorage;
import app.core.RepeatDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.ListItem;

public class SettingsActivity extends BaseActivity {
    private SettingsAdapter adapter;
    /**
     * Shown in the version row and in the feedback subject; stays N/A if the package lookup fails.
     */
    private String versionName = "N/A";
    /**
     * Cleared and refilled in place and never reassigned, so the reference handed to the adapter
     * stays the current one.
     */
    private List<ListItem> items = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_settings;
    }

    @Override
    protected String getTitleText() {
        return "Settings";
    }

    @Override
    protected boolean showsBackButton() {
        return false;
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
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logEvent("page_opened", "settings");

        try {
            // Flags 0 requests only basic package info, which is enough for versionName.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // setupRecycler must come first: loadSettingItems ends with adapter.notifyDataSetChanged,
        // which would throw on a null adapter.
        setupRecycler();
        loadSettingItems();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!AppUtils.isPremium(context))
            AdManager.getInstance().showBanner(findViewById(R.id.banner));

        // Also runs on every resume, so on first open the list is filled by both onCreate and
        // onResume.
        loadSettingItems();
    }

    @Override
    protected void onPause() {
        if (!AppUtils.isPremium(context))
            AdManager.getInstance().destroyBanner(findViewById(R.id.banner));

        super.onPause();
    }

    private void loadSettingItems() {
        // Clearing first keeps repeated loads from duplicating rows.
        items.clear();

        int loopCount = AppUtils.getLoopCount(context);
        // A stored loop count of -1 means unlimited and shows as Unlimited; any other value shows
        // as its number, for example 3 shows as 3.
        items.add(new ListItem("loopCount", getString(R.string.loop_no), loopCount == -1 ? "Unlimited" : "" + loopCount, true, getString(R.string.loop_sub)));

        RecordingStorage recordingStorage = new RecordingStorage(context);
        int records = recordingStorage.getRecordingCount();
        // With at least one recording, the row uses id voice, carries the stored play-with-voice
        // flag and a plural subtitle. With none, it becomes voiceRecord, and its action opens
        // RecordActivity.
        if (records > 0) {
            items.add(new ListItem("voice", getString(R.string.voice_main), getResources().getQuantityString(R.plurals.voice_sub, records), true, AppUtils.isPlayWithVoice(context)));
        }
        else {
            items.add(new ListItem("voiceRecord", getString(R.string.voice_main), getString(R.string.voice_sub_empty), true, getString(R.string.download_store)));
        }

        items.add(new ListItem("alarm", getString(R.string.alarm_main)));
        items.add(new ListItem("mail", getString(R.string.mail_main)));
        items.add(new ListItem("rate", getString(R.string.rate_main)));
        items.add(new ListItem("fb", getString(R.string.fb_main)));
        items.add(new ListItem("version", getString(R.string.version_main, versionName)));
        adapter.notifyDataSetChanged();
    }

    private void setupRecycler() {
        RecyclerView recyclerView = findViewById(R.id.settings_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));

        adapter = new SettingsAdapter(context, items);
        adapter.setListener(new SettingsAdapter.Listener() {
            @Override
            public void onItemClick(final int position) {
                // Rows are told apart by their id string; an id with no branch here does nothing
                // on click.
                final String id = items.get(position).getId();

                if (id.equals("mail"))
                    sendFeedbackEmail();
                else if (id.equals("rate"))
                    openPlayStore();
                else if (id.equals("fb"))
                    openFacebook();
                else if (id.equals("alarm")) {
                    Intent alarm = new Intent(context, AlarmActivity.class);
                    alarm.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(alarm);
                }
            }

            @Override
            public void onToggle(final int position, boolean isChecked) {
                final String id = items.get(position).getId();

                // Only the voice row reacts to its toggle; the new choice is logged and stored.
                if (id.equals("voice")) {
                    logEvent("voice_enabled", isChecked ? "true" : "false");
                    AppUtils.setPlayWithVoice(context, isChecked);
                }
            }

            @Override
            public void onItemAction(final int position) {
                final String id = items.get(position).getId();

                if (id.equals("loopCount")) {
                    // The dialog gets the premium flag, and on show the current count. A selection
                    // saves the count and updates this row's subtitle directly instead of
                    // reloading the whole list.
                    final RepeatDialog dialog = new RepeatDialog(context, AppUtils.isPremium(context));
                    dialog.setListener(new RepeatDialog.Listener() {
                        @Override
                        public void onRepeatSelected(int loopNumber) {
                            logEvent("loop_count", (loopNumber==-1 ? "Unlimited" : ""+loopNumber));
                            AppUtils.setLoopCount(context, loopNumber);
                            items.get(position).setSubtitle(loopNumber==-1 ? "Unlimited" : ""+loopNumber);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    dialog.show(AppUtils.getLoopCount(context));
                }
                else if (id.equals("voiceRecord")) {
                    Intent record = new Intent(context, RecordActivity.class);
                    record.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(record);
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    public void openFacebook() {
        Intent browserIntent;
        String facebookId = "100000000000000";
        String facebookUrl = "https://www.facebook.com/exampleapp";
        // Open the page in the Facebook app when it is installed, else in the browser
        try {
            // getPackageInfo throws when the package is absent, and the catch then builds the
            // intent from the web URL.
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            facebookUrl = "fb://page/" + facebookId;
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
        } catch (Exception e) {
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
        }

        browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(browserIntent);
    }

    public void sendFeedbackEmail() {
        String deviceInfo = "Unknown";
        int apiLevel = 0;
        try {
            apiLevel = Build.VERSION.SDK_INT;
            String deviceName = Build.MODEL;
            String deviceBrand = Build.MANUFACTURER;
            // A model name that already starts with the manufacturer is not prefixed again: brand
            // X with model X 100 gives X 100, not X X 100.
            if (deviceName.startsWith(deviceBrand)) {
                deviceInfo = deviceName;
            } else {
                deviceInfo = deviceBrand + " " + deviceName;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The subject packs the app name, version, device, API level and the premium flag as 1 or
        // 0. Locale.ENGLISH keeps the numbers in ASCII digits whatever the device locale.
        String subject = String.format(Locale.ENGLISH, "%s | v%s | %s (%d) | %d", "Mantra Shakti Android", versionName, deviceInfo, apiLevel, AppUtils.isPremium(context) ? 1 : 0);

        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("plain/text");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        startActivity(Intent.createChooser(mailIntent, "Send mail"));
    }

    public void openPlayStore() {
        try {
            // The market scheme targets the store app. When no app handles it,
            // ActivityNotFoundException leads to a toast instead of a crash.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to find Play Store app", Toast.LENGTH_LONG).show();
        }
    }
}
