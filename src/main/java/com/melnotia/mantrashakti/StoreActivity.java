/*
 * Sells one premium product through BillingManager and keeps the stored premium flag in line with
 * what the store reports. The activity registers for every billing callback, and the calls chain:
 * a connection result leads to a product details query. The details fill the buy button and lead
 * to a purchases query, and each returned purchase goes through handlePurchase. onPremium does
 * nothing until onProductDetails has set inventoryLoaded, and then buys whatever product that
 * method tagged onto the button. handlePurchase turns a purchase's state into the button text, the
 * info text and the premium flag.
 */
package com.melnotia.mantrashakti;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import adapter.MantraAdapter;

import base.BaseActivity;

import app.core.AppUtils;
import app.core.BillingManager;

import java.util.ArrayList;
import java.util.List;

import model.Card;

public class StoreActivity extends BaseActivity implements BillingManager.ConnectionListener, BillingManager.DetailsListener, BillingManager.PurchaseListener, BillingManager.HistoryListener {

    /**
     * Set by handlePurchase; once true, onPremium ignores further taps.
     */
    boolean purchased;
    private String productId;
    private BillingManager billingManager;
    private Button purchaseButton;
    private TextView infoText;
    /**
     * Becomes true after a product details result other than code 2, and gates onPremium.
     */
    private boolean inventoryLoaded;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_store;
    }

    @Override
    protected String getTitleText() {
        return "Store";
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productId = getString(R.string.product_id);

        setupHeader();

        List<String> productIds = new ArrayList<>();
        productIds.add(productId);

        billingManager = new BillingManager(this, productIds);
        billingManager.setConnectionListener(this);
        billingManager.setDetailsListener(this);
        billingManager.setPurchaseQueryListener(this);
        billingManager.setPurchaseListener(this);

        // The progress indicator stays until onConnectionResult or onProductDetails hides it.
        showProgress();

        logEvent("page_opened", "store");
    }

    @SuppressLint("SetTextI18n")
    private void handlePurchase(Purchase purchase) {
        AppUtils.logDebug("handlePurchase: "+purchase.getProducts().get(0));

        // A purchase for another product skips the state checks but still reaches setPremium with
        // the current purchased value.
        if (purchase.getProducts().get(0).equalsIgnoreCase(productId)) {
            // A pending purchase disables the button and returns before setPremium, so the stored
            // flag keeps whatever the caller last set.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                showAlert("Your purchase is pending, please follow the instructions sent to you to complete the purchase.");
                purchaseButton.setText("Pending");
                purchaseButton.setEnabled(false);
                infoText.setText("Purchase is linked to your current Google Play account");
                return;
            }

            // Any state other than PURCHASED leaves purchased false.
            purchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
            if (purchased) {
                setUserProperty("type", "premium");
                purchaseButton.setText("Purchased");
                purchaseButton.setEnabled(false);
                infoText.setText("Purchase is linked to your current Google Play account");
            }
        }

        AppUtils.setPremium(context, purchased);
    }

    public void onPremium(View view) {
        // Taps are ignored until products are loaded, and again after a purchase.
        if (!inventoryLoaded || purchased)
            return;

        logEvent("page_action", "purchase_premium_started");

        // The tag is the ProductDetails that onProductDetails set on the button.
        ProductDetails productDetails = (ProductDetails) view.getTag();
        billingManager.launchPurchaseFlow(productDetails);
    }

    private void setupProductList() {
        List<Card> cards = new ArrayList<>();
        cards.add(new Card(getString(R.string.free_mantras), getString(R.string.free_mantras_desc), null, "faw_check"));
        cards.add(new Card(getString(R.string.premium_mantras), getString(R.string.premium_mantras_desc), null, "faw_check"));
        cards.add(new Card(getString(R.string.no_limitations), getString(R.string.no_limitations_desc), null, "faw_check"));

        RecyclerView recycler = findViewById(R.id.store_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());

        MantraAdapter adapter = new MantraAdapter(context, cards);
        recycler.setAdapter(adapter);
    }

    private void setupHeader() {
        ImageView image = findViewById(R.id.store_image);
        FontAwesome.Icon icon = FontAwesome.Icon.faw_crown;
        image.setImageDrawable(
            new IconicsDrawable(context)
                .icon(icon)
                .color(ContextCompat.getColor(context, R.color.blue_grey_500))
                .sizeDp(100)
        );

        purchaseButton = findViewById(R.id.purchase_button);
        infoText = findViewById(R.id.purchase_info);
        infoText.setText("");

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPremium(view);
            }
        });

        setupProductList();
    }

    @Override
    public void onQueryStart() {

    }

    @Override
    public void onPurchaseFlowLaunched() {

    }

    @Override
    public void onPurchasesQueried(List<Purchase> purchases, int responseCode, String debugMessage) {
        // The flag is reset to false first, so with an empty purchase list it stays false.
        AppUtils.setPremium(context, false);
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
    }

    @Override
    public void onConnectionResult(final int responseCode, String debugMessage) {
        hideProgress();

        // Response code 2 stops the chain with an alert; every other code goes on to query product
        // details.
        if (responseCode == 2) {
            showAlert("Store setup failed. Please try again later.");
            return;
        }

        billingManager.queryProductDetails();
    }

    @Override
    public void onProductDetails(List<ProductDetails> productDetailsList, int responseCode, String debugMessage) {
        hideProgress();

        if (responseCode == 2) {
            showAlert("Store setup failed. Please try again later.");
            return;
        }

        inventoryLoaded = true;
        AppUtils.logDebug("onInventoryQueryFinished ACTIVITY");

        for (ProductDetails p : productDetailsList) {
            // Only the configured product updates the button; an offer with no one-time details
            // falls back to Buy Now.
            if (p.getProductId().equals(productId)) {
                ProductDetails.OneTimePurchaseOfferDetails details = p.getOneTimePurchaseOfferDetails();
                if (details != null)
                    purchaseButton.setText(details.getFormattedPrice());
                else
                    purchaseButton.setText("Buy Now");
                // The button carries the product to buy
                purchaseButton.setTag(p);
                infoText.setText("One time payment.\nPurchase will be linked to your current Google Play account");
            }
        }

        // Purchases are queried only after the details, so handlePurchase can replace the price
        // label with Pending or Purchased.
        billingManager.queryPurchases();
    }

    @Override
    public void onDetailsQueryStart() {
        showProgress();
    }

    @Override
    public void onPurchaseResult(Purchase purchase, int responseCode, String debugMessage) {
        // 0 is the only code treated as success; any other code only shows the failure alert.
        if (responseCode != 0) {
            showAlert("Purchase failed. Please try again later.");
            return;
        }

        logEvent("page_action", "purchase_completed_"+purchase.getProducts().get(0));
        AppUtils.setPremium(context, false);

        if (purchase.getProducts().get(0).equals(productId))
            handlePurchase(purchase);
    }
}
