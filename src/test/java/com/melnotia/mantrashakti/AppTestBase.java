/*
 * Sets up each test and provides helpers to start activities and run the main looper. Before every
 * test the media provider is installed, registered purchases are cleared and the store is made the
 * installer. launch() builds an activity through setup and then drains the main looper, so work
 * the activity posted has run before a test reads its views. advance() moves the looper clock for
 * timed work such as animations and delays.
 */
package com.melnotia.mantrashakti;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.core.AppUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Common ground of the tests: the app installed from the store (the install check passes), the
 * device's media part, and no purchase unless a test registers one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void installFromStore() {
        app = RuntimeEnvironment.getApplication();
        DeviceMedia.install();
        // Purchases are registered on BillingClient statically, so one test's purchase would
        // otherwise stay for the next.
        BillingClient.clearPurchases();
        // Makes the store the installer so the install check passes; the sideload test in HomeTest
        // sets it back to null.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs the tasks posted during setup, such as billing callbacks and dialogs.
        idle();
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /** Premium the way the app learns it: a registered purchase that Home's billing query finds. */
    protected void becomePremium() {
        BillingClient.registerPurchase(app.getString(R.string.sku_premium_feature), Purchase.PurchaseState.PURCHASED);
        // Launching Home runs its billing query; the check after it fails if Home did not record
        // premium.
        launch(HomeActivity.class);
        if (!AppUtils.isPremium(app)) throw new AssertionError("Home did not take up the purchase");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
