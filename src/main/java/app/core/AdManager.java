/*
 * Wraps Google Mobile Ads as one shared instance: init stores the unit ids, initializes the SDK
 * with a test-device configuration, and starts loading one adaptive banner and one interstitial.
 * Screens attach the banner to a LinearLayout with showBanner and detach it with destroyBanner.
 * Interstitial triggers pass through a counter that shows on alternate calls and reloads on the
 * others. All state lives in instance fields, so init must run before any other call; the banner
 * and unit ids are null until then.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.RequestConfiguration;

import com.google.android.gms.ads.MobileAds;

import java.util.Arrays;
import java.util.List;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdManager {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static AdManager instance = new AdManager();
    private InterstitialAd interstitialAd;
    private AdView bannerView;

    private String appKey;
    private String bannerUnitId;
    private String interstitialUnitId;
    /**
     * Holds 1 when the next trigger is skipped, and 0 or 2 when it shows; it starts at 0, so the
     * first trigger shows.
     */
    private int interstitialCounter;
    /**
     * Set by the banner listener only for error code 3, and cleared when showBanner retries the
     * load.
     */
    private boolean bannerFailed;

    public static AdManager getInstance() {
        return instance;
    }

    private AdManager(){
    }

    private void initAds(Activity activity) {
        MobileAds.initialize(activity);
        List<String> testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID");
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        // The request configuration is set before either ad is requested, so both requests carry
        // it.
        loadBanner(activity);
        startInterstitialLoad(activity);
    }

    private void startInterstitialLoad(Context context) {
        loadInterstitial(context);
    }

    private void loadInterstitial(final Context context) {
        try {
            InterstitialAd.load(context, interstitialUnitId, createAdRequest(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    AdManager.this.interstitialAd = interstitialAd;
                }
            });
        } catch (Exception e ){
            e.printStackTrace();
        }
    }

    private void showInterstitial(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        }


    }

    public void init(Activity activity, String appKey, String bannerUnitId, String interstitialUnitId) {
        this.appKey = appKey;
        this.bannerUnitId = bannerUnitId;
        this.interstitialUnitId = interstitialUnitId;
        initAds(activity);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    public void destroyBanner(View rootView){
        LinearLayout bannerContainer = (LinearLayout) rootView;
        if (bannerView != null) {
            bannerView.destroy();
            clearBannerParent(bannerContainer);
        }
    }

    /**
     * Android throws when a view that already has a parent is added again, so the banner is
     * detached from whatever layout held it, and the target container is emptied so it ends up
     * holding only the banner.
     */
    private void clearBannerParent(LinearLayout bannerContainer) {
        LinearLayout oldParent = (LinearLayout) bannerView.getParent();

        if (oldParent != null) {
            if (oldParent.getChildCount() > 0) {
                oldParent.removeAllViews();
            }
        }

        if (bannerContainer.getChildCount() > 0) {
            bannerContainer.removeAllViews();
        }
    }

    public void showBanner(View rootView) {
        // Retries once per recorded failure, and only when the banner is next shown.
        if (bannerFailed) {
            bannerView.loadAd(createAdRequest());
            bannerFailed = false;
        }

        LinearLayout bannerContainer = (LinearLayout) rootView;

        if (bannerView != null) {

            clearBannerParent(bannerContainer);

            bannerView.resume();

            bannerContainer.addView(bannerView);
        }
    }

    private AdSize bannerSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converts the screen width to density-independent pixels for the adaptive size, e.g. 1080
        // px at density 2.75 gives 392.7, truncated to 392 dp.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    private void loadBanner(Activity activity) {
        bannerView = new AdView(activity);
        bannerView.setAdSize(bannerSize(activity));
        bannerView.setAdUnitId(bannerUnitId);
        bannerView.loadAd(createAdRequest());
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (error.getCode() == 3) {
                    AdManager.this.bannerFailed = true;
                }

                AppUtils.logDebug("banner ad failed: " + error.toString());
            }
        });
    }

    public void onInterstitialTrigger(Activity activity) {
        maybeShowInterstitial(activity, false);
    }

    public void maybeShowInterstitial(Activity activity, boolean force) {
        // With force set, the ad is shown at once and the counter is left untouched.
        if (!force) {
            // Every other trigger is skipped and used to preload the next interstitial
            if (interstitialCounter % 2 != 0) {
                interstitialCounter++;

                if (interstitialCounter == 2) {
                    loadInterstitial(activity);
                }

                return;
            }
            interstitialCounter = 1;
        }

        showInterstitial(activity);
    }
}
