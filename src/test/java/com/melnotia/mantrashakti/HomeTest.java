/*
 * Covers Home and the screens around it: the splash, the install check, the grid, the first-launch
 * alarm, premium and the banner, the rating count, the menus and the language switch. Timing tests
 * pause the Choreographer and step the looper in 50 ms slices, so animation state and the moment
 * the splash hands over are fixed by looper time, with DeviceMedia's 1500 ms clip ending the
 * sound. Other tests launch Home repeatedly in one test to check state kept across launches, and
 * read started activities from the shadow application.
 */
package com.melnotia.mantrashakti;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import app.core.AlarmStore;
import app.core.AppUtils;
import app.core.ColorPulseAnimator;
import hotchemi.android.rate.AppRate;
import model.Alarm;
import model.Mantra;
import model.MantraType;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    /** J1: the launcher splash plays om with the pulse; the sound's end opens Home and closes the splash. */
    @Test
    public void splashPlaysOmThenOpensHome() {
        // With the Choreographer paused, animation frames follow the looper clock, so the pulse
        // colour depends only on the advance steps.
        ShadowChoreographer.setPaused(true);
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = launch(SplashActivity.class, start);
        MediaPlayer player = ReflectionHelpers.getField(splash, "mediaPlayer");
        assertEquals(R.raw.om_audio, shadowOf(player).getSourceResId());
        assertTrue(player.isPlaying());
        assertEquals(ContextCompat.getColor(app, R.color.orange_200), background(splash));
        // 29 steps of 50 ms reach 1450 ms: the pulse shows orange_500 and Home has not started.
        // One more step reaches 1500 ms, the clip's length, and the sound's end opens Home.
        for (int t = 0; t < 1450; t += 50) advance(50);
        assertEquals(ContextCompat.getColor(app, R.color.orange_500), background(splash));
        assertNull(nextStarted());
        advance(50);
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** The splash pulse started again after it has ended flashes again at 1.4 s. */
    @Test
    public void pulseFlashesAgainWhenRestarted() {
        ShadowChoreographer.setPaused(true);
        SplashActivity splash = launch(SplashActivity.class);
        // 60 steps reach 3000 ms, well past the clip's end and the first pulse.
        for (int t = 0; t < 3000; t += 50) advance(50);
        ColorPulseAnimator pulse = ReflectionHelpers.getField(splash, "pulseAnimator");
        pulse.start();
        // Another 1450 ms after the restart reaches the same orange_500 peak as the first run.
        for (int t = 0; t < 1450; t += 50) advance(50);
        assertEquals(ContextCompat.getColor(app, R.color.orange_500), background(splash));
    }

    private static int background(Activity splash) {
        return ((ColorDrawable) splash.findViewById(R.id.splash_root).getBackground()).getColor();
    }

    /** J2: a sideloaded install gets the "not validated" dialog whose OK finishes Home; nothing else is set up. */
    @Test
    public void sideloadedInstallIsStoppedByDialog() {
        // A null installer counts as a sideloaded install.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), null);
        HomeActivity home = launch(HomeActivity.class);
        MaterialDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.app_not_validated_title), dialog.getTitleView().getText().toString());
        assertFalse(home.isFinishing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(home.isFinishing());
        assertTrue(new AlarmStore(app).getAll().isEmpty());
        // Neither the default alarm nor its schedule was set up.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(AppUtils.isLoadFirstTime(app));
    }

    /** J3: one card per mantra type (picture of one of its mantras) plus Alarm and Record, each opening its screen. */
    @Test
    public void gridCardsOpenTheirScreens() {
        HomeActivity home = launch(HomeActivity.class);
        RecyclerView grid = home.findViewById(R.id.grid);
        // Four mantra-type cards plus Alarm and Record.
        assertEquals(6, grid.getAdapter().getItemCount());
        String[] titles = {"Om", "Deva", "Gayatri", "Rashi", "Alarm", "Record"};
        for (int i = 0; i < 6; i++) assertEquals(titles[i], ((TextView) card(grid, i).itemView.findViewById(R.id.grid_title)).getText().toString());
        Intent om = tap(grid, 0);
        assertEquals(PlayActivity.class.getName(), om.getComponent().getClassName());
        assertEquals("om", ((Mantra) om.getParcelableExtra("mantra")).getSlug());
        Intent deva = tap(grid, 1);
        assertEquals(MantraActivity.class.getName(), deva.getComponent().getClassName());
        MantraType type = deva.getParcelableExtra("mantraType");
        assertEquals("Deva", type.getName());
        int picture = shadowOf(((ImageView) card(grid, 1).itemView.findViewById(R.id.grid_image)).getDrawable()).getCreatedFromResId();
        boolean ofType = false;
        // The card's picture matches one of the type's mantras when it is the drawable named by
        // that mantra's slug.
        for (Mantra mantra : type.getMantras()) ofType |= picture == app.getResources().getIdentifier(mantra.getSlug(), "drawable", app.getPackageName());
        assertTrue(ofType);
        assertEquals(AlarmActivity.class.getName(), tap(grid, 4).getComponent().getClassName());
        assertEquals(RecordActivity.class.getName(), tap(grid, 5).getComponent().getClassName());
    }

    private static RecyclerView.ViewHolder card(RecyclerView grid, int position) {
        // A detached holder created and bound through the adapter, so the check does not depend on
        // the grid having laid out its children.
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    private Intent tap(RecyclerView grid, int position) {
        card(grid, position).itemView.performClick();
        return nextStarted();
    }

    /** J4: the first launch stores and schedules a daily 18:00 "om" alarm; later launches add none. */
    @Test
    public void firstLaunchAddsDefaultAlarmOnce() {
        launch(HomeActivity.class);
        // The second launch must not add another default alarm.
        launch(HomeActivity.class);
        List<Alarm> stored = new AlarmStore(app).getAll();
        assertEquals(1, stored.size());
        Alarm alarm = stored.get(0);
        // The minutes are padded to two digits, so 18:00 comes out as "18:00".
        assertEquals("18:00 om", alarm.getHours() + ":" + String.format("%02d", alarm.getMinutes()) + " " + alarm.getMantra());
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        // A wake-up alarm, so it fires even while the device sleeps.
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** J5: Home's purchase query makes a buyer premium without banner; a free user stays free and gets the banner. */
    @Test
    public void purchaseQueryDecidesPremiumAndBanner() {
        HomeActivity free = launch(HomeActivity.class);
        assertFalse(AppUtils.isPremium(app));
        LinearLayout container = free.findViewById(R.id.adView);
        // A free user gets exactly one AdView, created with the activity as its context.
        assertEquals(1, container.getChildCount());
        assertSame(free, ((AdView) container.getChildAt(0)).getContext());
        BillingClient.registerPurchase(app.getString(R.string.sku_premium_feature), Purchase.PurchaseState.PURCHASED);
        launch(HomeActivity.class);
        assertTrue(AppUtils.isPremium(app));
        // The third launch, now premium, adds no banner.
        assertEquals(0, ((LinearLayout) launch(HomeActivity.class).findViewById(R.id.adView)).getChildCount());
    }

    /** J6: every Home launch feeds the rating prompt's launch count. */
    @Test
    public void homeLaunchesAreCountedForRating() {
        // Clears the rating library's static singleton so the count starts from this test's
        // preferences.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        launch(HomeActivity.class);
        assertEquals(1, app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));
        launch(HomeActivity.class);
        assertEquals(2, app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));
    }

    /** J7: the menus of Home, Mantra, Play and Record open record, store and settings. */
    @Test
    public void menusOpenTheirScreens() {
        HomeActivity home = launch(HomeActivity.class);
        Menu menu = menu(home);
        // Home's items: 1 language, 2 store, 3 settings. The other screens number theirs
        // differently, as the calls below show.
        assertEquals(3, menu.size());
        assertEquals(app.getString(R.string.language), menu.findItem(1).getTitle().toString());
        assertOpens(home, menu, 2, StoreActivity.class);
        assertOpens(home, menu, 3, SettingsActivity.class);
        RecyclerView grid = home.findViewById(R.id.grid);
        MantraActivity mantra = launch(MantraActivity.class, tap(grid, 1));
        menu = menu(mantra);
        assertOpens(mantra, menu, 1, RecordActivity.class);
        assertOpens(mantra, menu, 2, StoreActivity.class);
        assertOpens(mantra, menu, 3, SettingsActivity.class);
        PlayActivity play = launch(PlayActivity.class, tap(grid, 0));
        menu = menu(play);
        assertOpens(play, menu, 1, StoreActivity.class);
        // Play opens settings for a result with request code 2 rather than by a plain start.
        play.onOptionsItemSelected(menu.findItem(2));
        ShadowActivity.IntentForResult settings = shadowOf(play).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(2, settings.requestCode);
        RecordActivity record = launch(RecordActivity.class);
        menu = menu(record);
        assertOpens(record, menu, 1, StoreActivity.class);
        assertOpens(record, menu, 2, SettingsActivity.class);
    }

    private static Menu menu(Activity activity) {
        // A fresh RoboMenu filled by the activity's onPrepareOptionsMenu; onCreateOptionsMenu is
        // not called.
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void assertOpens(Activity activity, Menu menu, int id, Class<?> screen) {
        activity.onOptionsItemSelected(menu.findItem(id));
        assertEquals(screen.getName(), nextStarted().getComponent().getClassName());
    }

    /** J8: choosing Hindi stores "hi" and recreates Home in Hindi; choosing the current language changes nothing. */
    @Test
    public void languageDialogSwitchesToHindi() {
        // Built by hand to keep the controller: the language change recreates the activity, and
        // controller.get() then returns the new instance.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        HomeActivity home = controller.get();
        chooseLanguage(home, 1);
        assertEquals("hi", AppUtils.getAppLang(app));
        HomeActivity hindi = controller.get();
        assertNotSame(home, hindi);
        assertEquals("भाषा", menu(hindi).findItem(1).getTitle().toString());
        // Hindi is now the current language, so choosing it again leaves the same instance.
        chooseLanguage(hindi, 1);
        assertSame(hindi, controller.get());
        assertEquals("hi", AppUtils.getAppLang(app));
    }

    private static void chooseLanguage(HomeActivity home, int which) {
        home.onOptionsItemSelected(menu(home).findItem(1));
        idle();
        MaterialDialog dialog = latestDialog();
        // which is the row position in the language dialog; row 1 is Hindi.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(which).itemView.performClick();
        idle();
    }
}
