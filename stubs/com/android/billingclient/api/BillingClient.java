// Stand-in for Google Play Billing (not served here): the billing client. It never reaches Google Play and
// answers as for an unpaid user; only purchases that a test registers through registerPurchase exist.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final BillingResult RESULT_OK = new BillingResult(BillingResponseCode.OK, "");
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test hook of the stand-in, called only by tests: registers a purchase of productId that purchase queries
     * return and that a purchase flow for productId delivers.
     */
    public static void registerPurchase(String productId, int purchaseState) {
        purchases.add(new Purchase(productId, purchaseState, "token-" + purchases.size()));
    }

    /** Test hook of the stand-in: forgets all registered purchases (tests share one JVM). */
    public static void clearPurchases() {
        purchases.clear();
    }

    /** Setup always succeeds, reported on the main looper. */
    public void startConnection(final BillingClientStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(RESULT_OK);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        listener.onAcknowledgePurchaseResponse(RESULT_OK);
    }

    /** Answers one ProductDetails per product asked for, none with offer details. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            productDetailsList.add(new ProductDetails(product.productId));
        }
        listener.onProductDetailsResponse(RESULT_OK, productDetailsList);
    }

    /** Answers the registered purchases, which are all one-time products. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> result = new ArrayList<>();
        if (ProductType.INAPP.equals(params.productType)) {
            result.addAll(purchases);
        }
        listener.onQueryPurchasesResponse(RESULT_OK, result);
    }

    /**
     * Returns BILLING_UNAVAILABLE unless a test registered a purchase of a product asked for; then returns OK and
     * delivers the matching purchases to the PurchasesUpdatedListener on the main looper.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams productDetailsParams : params.productDetailsParamsList) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(productDetailsParams.productDetails.getProductId())) {
                    bought.add(purchase);
                }
            }
        }
        if (bought.isEmpty()) {
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Play Billing is not available here");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(RESULT_OK, bought);
            }
        });
        return RESULT_OK;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases need no setup in the stand-in. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }
}
