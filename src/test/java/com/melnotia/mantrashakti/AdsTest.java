package com.melnotia.mantrashakti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import app.core.AdManager;
import app.core.MantraRepository;

import static org.junit.Assert.*;

@Config(shadows = AdsTest.AdNetwork.class)
public class AdsTest extends AppTestBase {

    /** The ad network's part: keeps each interstitial load callback of the app for the test to answer. */
    @Implements(InterstitialAd.class)
    public static class AdNetwork {
        static final List<InterstitialAdLoadCallback> loads = new ArrayList<>();

        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
            loads.add(loadCallback);
        }
    }

    static class CountedAd extends InterstitialAd {
        int shown;

        @Override
        public void show(Activity activity) {
            shown++;
        }
    }

    /** Opens a screen and returns the number of banners in its ad container, checking a shown banner goes on pause. */
    private int banners(Class<? extends Activity> type, Intent intent, int containerId) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        ViewGroup container = controller.get().findViewById(containerId);
        int count = container.getChildCount();
        if (count > 0) {
            assertTrue(container.getChildAt(0) instanceof AdView);
            controller.pause();
            assertEquals(0, container.getChildCount());
        }
        return count;
    }

    private void assertBanners(int expected) {
        Intent play = new Intent(app, PlayActivity.class).putExtra("mantra", new MantraRepository(app).findByName("om"));
        assertEquals(expected, banners(HomeActivity.class, new Intent(app, HomeActivity.class), R.id.adView));
        assertEquals(expected, banners(SettingsActivity.class, new Intent(app, SettingsActivity.class), R.id.banner));
        assertEquals(expected, banners(RecordActivity.class, new Intent(app, RecordActivity.class), R.id.banner));
        assertEquals(expected, banners(AlarmActivity.class, new Intent(app, AlarmActivity.class), R.id.ad_container));
        assertEquals(expected, banners(PlayActivity.class, play, R.id.adView));
    }

    /** A free user's screens each show the banner and give it up on pause. */
    @Test
    public void freeUserScreensShowBanner() {
        assertBanners(1);
    }

    /** A premium user's screens show no banner, though the banner exists from a free launch. */
    @Test
    public void premiumUserScreensShowNoBanner() {
        launch(HomeActivity.class);
        becomePremium();
        assertBanners(0);
    }

    /** Interstitials show on every other trigger; the skipped trigger preloads the next ad, which the next showing uses. */
    @Test
    public void interstitialShowsEveryOtherTrigger() {
        AdNetwork.loads.clear();
        Activity home = launch(HomeActivity.class);
        assertEquals(1, AdNetwork.loads.size());
        CountedAd first = new CountedAd();
        AdNetwork.loads.get(0).onAdLoaded(first);
        AdManager ads = AdManager.getInstance();
        // The counter survives earlier tests: step to the first showing.
        ads.onInterstitialTrigger(home);
        if (first.shown == 0) ads.onInterstitialTrigger(home);
        assertEquals(1, first.shown);
        int loads = AdNetwork.loads.size();
        ads.onInterstitialTrigger(home);
        assertEquals(1, first.shown);
        assertEquals(loads + 1, AdNetwork.loads.size());
        CountedAd second = new CountedAd();
        AdNetwork.loads.get(loads).onAdLoaded(second);
        ads.onInterstitialTrigger(home);
        assertEquals(1, first.shown);
        assertEquals(1, second.shown);
        assertEquals(loads + 1, AdNetwork.loads.size());
        ads.onInterstitialTrigger(home);
        assertEquals(1, second.shown);
    }
}
