/*
 * Wraps a Google Play BillingClient for one-time ("inapp") products. The constructor connects at
 * once; callers then query product details, launch a purchase for a chosen ProductDetails, and
 * query owned purchases. Results go to four optional listener interfaces, with a status where 0
 * means success, 1 a user cancel and 2 any other failure, plus a message on failure. The connected
 * flag is set by the setup callback and cleared on disconnect. It gates purchase launches,
 * purchase queries and detail processing. Results from setup and from the asynchronous queries are
 * posted to the main thread.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements com.android.billingclient.api.PurchasesUpdatedListener {
    private Activity activity;
    private BillingClient billingClient;
    /**
     * True only between a successful setup and a service disconnect. It is checked by
     * acknowledgePurchase, queryPurchases, launchPurchaseFlow and onProductDetailsResult.
     */
    private boolean connected;
    private boolean setupFinished;
    private ConnectionListener connectionListener;
    private DetailsListener detailsListener;
    private PurchaseListener purchaseListener;
    private HistoryListener purchaseQueryListener;

    /**
     * Product ids; queryProductDetails turns each one into one "inapp" product entry.
     */
    private List<String> skus;

    /*
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Response code 0 is BillingResponseCode.OK. Each purchase is reported with status 0 and
        // then acknowledged, but both steps run only while a purchase listener is set.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchaseListener!= null) {
                    purchaseListener.onPurchaseResult(purchase, 0, null);
                    acknowledgePurchase(purchase);
                }
            }
        } else if (billingResult.getResponseCode() == 1) {
            // Response code 1 is passed on with status 1.
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(null, 1, billingResult.getDebugMessage());
            }
        } else {
            // Handle any other error codes.
            if (purchaseListener != null) {
                // Any code other than 0 and 1 reaches here, and so does code 0 with a null list.
                // Both are reported as status 2 with the library's debug message.
                purchaseListener.onPurchaseResult(null, 2, billingResult.getDebugMessage());
            }
        }
    }

    private void acknowledgePurchase(final Purchase purchase) {
        // The call is skipped when disconnected, when the purchase state is not 1 (PURCHASED, so
        // pending purchases wait), or when the purchase is already acknowledged. Repeated reports
        // of the same purchase therefore do not resend the acknowledgement.
        if (!connected || (billingClient == null) || (purchase.getPurchaseState() != 1) || purchase.isAcknowledged()) {
            return;
        }
        com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // The result is only logged. A purchase whose acknowledgement failed stays unacknowledged,
        // so it passes the check above again the next time queryPurchases reports it.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            if (billingResult.getResponseCode() == 0) {
                AppUtils.logDebug("Purchase acknowledged");
            } else {
                AppUtils.logDebug("Failed to acknowledge Purchase");
            }
        });
    }

    /**
     * Runs on the main thread after queryProductDetails posts it. It checks the connection first,
     * then the response code, then the list, and reports exactly one outcome to the details
     * listener.
     */
    private void onProductDetailsResult(BillingResult billingResult, List<ProductDetails> skuDetails) {
        if (!connected || (billingClient == null)) {
            if (detailsListener != null) {
                detailsListener.onProductDetails(null, 2, "Something went wrong. Please try again later");
            }
            return;
        }

        // Process the result.
        if (billingResult.getResponseCode() != 0) {
            if (detailsListener != null) {
                detailsListener.onProductDetails(null, 2, billingResult.getDebugMessage());
            }
            return;
        }

        // An empty list is not null, so it is passed on with status 0.
        if (skuDetails == null) {
            if (detailsListener != null) {
                detailsListener.onProductDetails(null, 2, "Unable to retrieve items");
            }
        } else {
            if (detailsListener != null) {
                detailsListener.onProductDetails(skuDetails, 0, null);
            }
        }
    }

    private void startConnection() {
        AppUtils.logDebug("Creating billing client.");

        // Create the billing client and connect it
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The client built above sends purchase-flow results to onPurchasesUpdated through this
        // object. Connecting is asynchronous, so connected stays false until
        // onBillingSetupFinished reports code 0.
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  0) {
                    connected = true;
                    setupFinished = true;
                    if (connectionListener != null) {
                        // Posted to the main thread so the connection listener can update views.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                connectionListener.onConnectionResult(0, null);
                            }
                        });
                    }
                } else {
                    if (connectionListener != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                connectionListener.onConnectionResult(2, billingResult.getDebugMessage());
                            }
                        });
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared. From here on this instance reports status 2 from
                // launchPurchaseFlow, queryPurchases and product detail results.
                connected = false;
            }
        });
    }

    public BillingManager(Activity activity, List<String> skus) {
        this.activity = activity;
        this.skus = skus;
        // Set the connection listener right after constructing. The setup callback checks it when
        // setup finishes and sends no report if it is still null then.
        startConnection();
    }

    /**
     * Does not check the connection itself. That check runs on the main thread in
     * onProductDetailsResult when the response arrives.
     */
    public void queryProductDetails() {
        if (detailsListener != null) {
            detailsListener.onDetailsQueryStart();
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skus) {
            // Each id becomes one "inapp" product, so three ids ask for three products in a single
            // request.
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("inapp").build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, new com.android.billingclient.api.ProductDetailsResponseListener(){
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onProductDetailsResult(billingResult, productDetailsList);
                    }
                });
            }
        });
    }

    public void queryPurchases() {
        if (purchaseQueryListener != null) {
            purchaseQueryListener.onQueryStart();
        }
        // The listener has already received onQueryStart, and this check can then fail it with
        // status 2.
        if (!connected || (billingClient == null)) {
            if (purchaseQueryListener != null) {
                purchaseQueryListener.onPurchasesQueried(null, 2, "Something went wrong. Please try again later");
            }
            return;
        }
        billingClient.queryPurchasesAsync(com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new com.android.billingclient.api.PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == 0) {
                    if (purchaseQueryListener != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener receives the list before acknowledgements are sent.
                                // Acknowledgement runs only on this path, that is, only when a
                                // query listener is set.
                                purchaseQueryListener.onPurchasesQueried(purchases, 0, null);
                                for (Purchase purchase : purchases) {
                                    acknowledgePurchase(purchase);
                                }
                            }
                        });
                    }
                } else {
                    if (purchaseQueryListener != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // A fixed text replaces the library's debug message here.
                                purchaseQueryListener.onPurchasesQueried(null, 2, "Unable to fetch purchase");
                            }
                        });
                    }
                }
            }
        });
    }

    public void setDetailsListener(DetailsListener detailsListener) {
        this.detailsListener = detailsListener;
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    public void setPurchaseQueryListener(HistoryListener historyListener) {
        this.purchaseQueryListener = historyListener;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * A result code of 0 only means the Play purchase screen was shown. The purchase outcome
     * arrives later through onPurchasesUpdated.
     */
    public void launchPurchaseFlow(ProductDetails productDetails) {
        if (!connected || (billingClient == null)) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(null, 2, "Something went wrong. Please try again later.");
            }
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsList = new ArrayList<>();
        // Each flow buys exactly one product, the one passed in.
        productDetailsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build());
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsList).build();
        BillingResult responseCode = billingClient.launchBillingFlow(activity, purchaseParams);
        if (responseCode.getResponseCode() == 0) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFlowLaunched();
            }
        } else {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(null, 2, "Cannot start purchase flow.");
            }
        }
    }

    /**
     * Status 0 comes with a non-null list and a null message; status 2 comes with a null list and
     * a message.
     */
    public interface DetailsListener {
        void onProductDetails(List<ProductDetails> productDetails, int responseCode, String message);
        void onDetailsQueryStart();
    }

    public interface ConnectionListener {
        void onConnectionResult(int responseCode, String message);
    }

    public interface HistoryListener {
        void onQueryStart();
        void onPurchasesQueried(List<Purchase> purchases, int responseCode, String message);
    }

    /**
     * onPurchaseResult gets a purchase only with status 0. Statuses 1 and 2 come with a null
     * purchase and a message.
     */
    public interface PurchaseListener {
        void onPurchaseFlowLaunched();
        void onPurchaseResult(Purchase purchase, int responseCode, String message);
    }
}
