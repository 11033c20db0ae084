/*
 * Builds the home screen: a two-column grid with one card per mantra group, each carrying the slug
 * of a randomly chosen mantra from that group, followed by fixed Alarm and Record cards. onCreate
 * first checks the installer package. When it is not one of the listed store packages, the screen
 * stops at a blocking dialog. Otherwise it fills the cards, builds the grid, stores one default
 * alarm on first launch, sets up the rating prompt and starts a billing query. The billing
 * callbacks refresh the stored premium flag and then show the AdManager banner for non-premium
 * users, which onResume and onPause also show and remove. The menu opens the language dialog, the
 * store or settings.
 */
package com.melnotia.mantrashakti;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.android.billingclient.api.Purchase;
import com.melnotia.mantrashakti.custom.MyRecyclerView;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import app.core.AdManager;
import app.core.AlarmStore;
import app.core.AppUtils;
import app.core.BillingManager;
import app.core.MantraRepository;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.mikepenz.iconics.IconicsDrawable;

import adapter.MantraGridAdapter;

import base.BaseActivity;

import model.Alarm;
import model.Card;
import model.MantraType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class HomeActivity extends BaseActivity {

    /**
     * Grid data in display order, groups first and then Alarm and Record. The click handler
     * indexes this list by adapter position, so it is filled before setupMantraGrid runs.
     */
    ArrayList<Card> cards = new ArrayList<>();

    private BillingManager billingManager;

    @Override
    protected boolean shouldShowBanner() {
        return false;
    }

    /**
     * Despite the name, shows no purchase dialog. For non-premium users it initialises AdManager
     * with the three ad unit ids and shows the banner in R.id.adView.
     */
    private void showPurchasePrompt() {
        if (!AppUtils.isPremium(activity)) {
            AdManager.getInstance().init(this,
                    getString(R.string.reward_short_video), getString(R.string.banner_home_Footer), getString(R.string.interstitial_full_screen));
            AdManager.getInstance().showBanner(findViewById(R.id.adView));
        }
    }

    /**
     * The random pick makes the slug on a group card vary between launches, and the MantraType is
     * kept on the card for the click handler. A group with zero mantras makes nextInt(0) throw
     * IllegalArgumentException.
     */
    private void loadMantraItems() {
        MantraRepository mantraRepository = new MantraRepository(activity);
        for (MantraType mantraType : mantraRepository.loadGroups()) {
            int n = mantraType.getMantras().length;
            int mantraIndex = new Random().nextInt(n);
            Card card=new Card(mantraType.getName(), mantraType.getMantras()[mantraIndex].getSlug());
            card.setObject(mantraType);
            cards.add(card);
        }

        // These two cards are recognised by position alone, 4 and 5, which lands on them only when
        // loadGroups returns exactly four groups.
        cards.add(new Card("Alarm", "alarm"));
        cards.add(new Card("Record", "record"));
    }

    private void setupMantraGrid() {
        MyRecyclerView myRecyclerView = findViewById(R.id.grid);
        myRecyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        myRecyclerView.setItemAnimator(new DefaultItemAnimator());
        MantraGridAdapter mantraGridAdapter = new MantraGridAdapter(activity, cards);
        mantraGridAdapter.setOnGridItemClickListener(new MantraGridAdapter.GridItemClickListener() {
            @Override
            public void onGridItemClick(int position) {
                Intent intent;
                if (position == 4) {
                    intent = new Intent(activity, AlarmActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (position == 5) {
                    intent = new Intent(activity, RecordActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // Every position other than 4 and 5 is taken to be a group card, so its stored
                    // object is cast back to MantraType.
                    MantraType mantraType = (MantraType) cards.get(position).getObject();
                    Parcelable extra = mantraType;

                    String extraKey;
                    // Other groups go to MantraActivity whole under mantraType, the key its
                    // getTitleText reads. om sends its first mantra under mantra, the key
                    // PlayActivity reads.
                    if (mantraType.getName().equalsIgnoreCase("om")) {
                        // "om" has a single mantra, so it is played directly
                        extra = mantraType.getMantras()[0];
                        intent = new Intent(activity, PlayActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        extraKey = "mantra";
                    } else {
                        intent = new Intent(activity, MantraActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        extraKey = "mantraType";
                    }
                    intent.putExtra(extraKey, extra);
                    startActivity(intent);
                }
            }
        });
        myRecyclerView.setAdapter(mantraGridAdapter);
    }

    /**
     * The connection listener either shows the banner at once (state 2) or asks for purchases. The
     * purchase listener then updates the stored premium flag and shows the banner, so
     * showPurchasePrompt is reached on both paths.
     */
    private void setupBilling() {
        final String premiumSku = getString(R.string.sku_premium_feature);
        List<String> skuList = new ArrayList<>();
        skuList.add(premiumSku);
        billingManager = new BillingManager(this, skuList);
        billingManager.setConnectionListener(new BillingManager.ConnectionListener() {
            @Override
            public void onConnectionResult(int connectionState, String message) {
                if (connectionState == 2) {
                    showPurchasePrompt();
                    return;
                }
                billingManager.queryPurchases();
            }
        });

        billingManager.setPurchaseQueryListener(new BillingManager.HistoryListener() {
            @Override
            public void onQueryStart() {
            }

            @Override
            public void onPurchasesQueried(List<Purchase> purchases, int responseCode, String message) {
                // Only response code 0 rewrites the stored flag, and then a missing premium
                // purchase writes false. Any other code keeps the previous value, and the banner
                // check below runs either way.
                if (responseCode == 0) {
                    boolean isPremium = false;
                    // The last purchase of the premium sku decides the state
                    for (Purchase purchase : purchases) {
                        if (purchase.getProducts().get(0).equalsIgnoreCase(premiumSku)) {
                            // Purchase state 1 is PURCHASED in Play Billing, so a pending premium
                            // purchase counts as not premium.
                            isPremium = purchase.getPurchaseState() == 1;
                        }
                    }
                    // Save premium status
                    AppUtils.setPremium(activity, isPremium);
                }
                showPurchasePrompt();
            }
        });
    }

    /**
     * Any stored language other than en preselects the Hindi entry. Picking the entry already
     * selected changes nothing, and picking the other one stores en or hi.
     */
    private void showLanguageDialog() {
        String lang = AppUtils.getAppLang(activity);
        int selectedIndex = lang.equals("en") ? 0 : 1;
        new MaterialDialog.Builder(activity)
                .title("Select Language")
                .items(new String[]{"English", "हिन्दी"})
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (selectedIndex != which) {
                            String newLang = which == 0 ? "en" : "hi";
                            AppUtils.setAppLang(activity, newLang);
                            recreate(); // Recreate activity to apply language change
                        }
                        return false;
                    }
                })
                .show();

    }
    /**
     * AppRate waits for 3 days since install and 5 launches, reminds after 1 day and offers no
     * Never button. monitor counts this launch, and the dialog shows only once those conditions
     * hold.
     */
    private void setupRatingPrompt() {
        hotchemi.android.rate.AppRate.with(activity).setInstallDays(3)
                .setLaunchTimes(5)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(false)
                .setShowNeverButton(false)
                .monitor();
        hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * A null installer, as with adb or sideloaded installs, counts as others. Either way the
     * result is logged as an installed-from event.
     */
    private boolean isInstalledFromStore(Context context) {
        List<String> stores = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (installer != null && stores.contains(installer)) {
            logEvent("installed-from", "google");
            return true;
        } else {
            logEvent("installed-from", "others");
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();

        // The non-cancelable dialog's only way out is OK, which finishes the activity. Returning
        // here skips the grid, the first-run alarm, the rating prompt and billing.
        if (!isInstalledFromStore(activity)) {
            new MaterialDialog.Builder(activity)
                    .title(R.string.app_not_validated_title)
                    .content(R.string.app_install_from_store_text)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            finish();
                        }
                    })
                    .cancelable(false)
                    .show();
            return;
        }

        loadMantraItems();
        setupMantraGrid();
        // The stored flag stays false until this block sets it, so the default Alarm(18, 0, "om")
        // is stored and scheduled once rather than on every launch.
        if (!AppUtils.isLoadFirstTime(activity)) {
            AppUtils.setLoadFirstTime(activity, true);
            Alarm alarm = new Alarm(18, 0, "om");
            AlarmStore alarmStore = new AlarmStore(activity);
            alarmStore.add(alarm);
            AlarmReceiver.scheduleAlarm(activity, alarm);
        }
        setupRatingPrompt();
        // Reports the premium flag as stored before setupBilling below has run its purchase query.
        setUserProperty("type", AppUtils.isPremium(activity) ? "premium" : "free");
        setupBilling();
    }

    /**
     * Ids 1 to 3 are those added in onPrepareOptionsMenu, and every id is still passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            showLanguageDialog();
        }
        Intent intent;
        if (item.getItemId() == 2) {
            intent = new Intent(activity, StoreActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (item.getItemId() == 3) {
            intent = new Intent(activity, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPermissionResult(int requestCode) {
    }

    /**
     * Non-premium users lose the banner here and get it back in onResume.
     */
    @Override
    protected void onPause() {
        if (!AppUtils.isPremium(activity)) {
            AdManager.getInstance().destroyBanner(findViewById(R.id.adView));
        }
        super.onPause();
    }

    /**
     * Cleared first so repeated preparation doesn't stack items. Language stays in the overflow,
     * while Store and Settings always show as white action-bar icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, 1, 0, R.string.language);

        MenuItem storeItem = menu.add(0, 2, 1, R.string.store);
        storeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        storeItem.setIcon(
                new IconicsDrawable(activity)
                        .icon(FontAwesome.Icon.faw_shopping_cart)
                        .color(Color.WHITE).actionBar());

        MenuItem settingsItem = menu.add(0, 3, 2, R.string.action_settings);
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        settingsItem.setIcon(
                new IconicsDrawable(activity)
                        .icon(FontAwesome.Icon.faw_cog)
                        .color(Color.WHITE).actionBar());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!AppUtils.isPremium(activity)) {
            AdManager.getInstance().showBanner(findViewById(R.id.adView));
        }

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_home;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected boolean showsBackButton() {
        return false;
    }
}
