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

public class BillingManager implements e1.f_2 {
    private Activity activity;
    private BillingClient billingClient;
    private boolean connected;
    private boolean setupFinished;
    private ConnectionListener connectionListener;
    private DetailsListener detailsListener;
    private PurchaseListener purchaseListener;
    private HistoryListener purchaseQueryListener;

    private List<String> skus;

    /*
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void a(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.b() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchaseListener!= null) {
                    purchaseListener.onPurchaseResult(purchase, 0, null);
                    acknowledgePurchase(purchase);
                }
            }
        } else if (billingResult.b() == 1) {
            // Response code 1 is passed on with status 1.
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(null, 1, billingResult.a());
            }
        } else {
            // Handle any other error codes.
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(null, 2, billingResult.a());
            }
        }
    }

    private void acknowledgePurchase(final Purchase purchase) {
        if (!connected || (billingClient == null) || (purchase.c() != 1) || purchase.f()) {
            return;
        }
        e1.a_2 acknowledgePurchaseParams = e1.a_2.b().b(purchase.d()).a();
        billingClient.a(acknowledgePurchaseParams, billingResult -> {
            if (billingResult.b() == 0) {
                AppUtils.logDebug("Purchase acknowledged");
            } else {
                AppUtils.logDebug("Failed to acknowledge Purchase");
            }
        });
    }

    private void onProductDetailsResult(BillingResult billingResult, List<ProductDetails> skuDetails) {
        if (!connected || (billingClient == null)) {
            if (detailsListener != null) {
                detailsListener.onDetailsResult(null, 2, "Something went wrong. Please try again later");
            }
            return;
        }

        // Process the result.
        if (billingResult.b() != 0) {
            if (detailsListener != null) {
                detailsListener.onDetailsResult(null, 2, billingResult.a());
            }
            return;
        }

        if (skuDetails == null) {
            if (detailsListener != null) {
                detailsListener.onDetailsResult(null, 2, "Unable to retrieve items");
            }
        } else {
            if (detailsListener != null) {
                detailsListener.onDetailsResult(skuDetails, 0, null);
            }
        }
    }

    private void startConnection() {
        AppUtils.logDebug("Creating billing client.");

        // Create the billing client and connect it
        billingClient = BillingClient.c(activity)
                .c(this)
                .b()
                .a();

        billingClient.f(new e1.c_2() {
            @Override
            public void a(BillingResult billingResult) {
                if (billingResult.b() ==  0) {
                    connected = true;
                    setupFinished = true;
                    if (connectionListener != null) {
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
                                connectionListener.onConnectionResult(2, billingResult.a());
                            }
                        });
                    }
                }
            }
            @Override
            public void b() {
                connected = false;
            }
        });
    }

    public BillingManager(Activity activity, List<String> skus) {
        this.activity = activity;
        this.skus = skus;
        startConnection();
    }

    public void queryProductDetails() {
        if (detailsListener != null) {
            detailsListener.onDetailsQueryStarted();
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skus) {
            products.add(QueryProductDetailsParams.Product.a().b(sku).c("inapp").a());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.a().b(products).a();
        billingClient.d(params, new e1.d_2(){
            @Override
            public void a(BillingResult billingResult, List<ProductDetails> productDetailsList) {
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
            purchaseQueryListener.onQueryStarted();
        }
        if (!connected || (billingClient == null)) {
            if (purchaseQueryListener != null) {
                purchaseQueryListener.onQueryResult(null, 2, "Something went wrong. Please try again later");
            }
            return;
        }
        billingClient.e(e1.g_2.a().b("inapp").a(), new e1.e_2() {
            @Override
            public void a(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.b() == 0) {
                    if (purchaseQueryListener != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                purchaseQueryListener.onQueryResult(purchases, 0, null);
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
                                purchaseQueryListener.onQueryResult(null, 2, "Unable to fetch purchase");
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

    public void launchPurchaseFlow(ProductDetails productDetails) {
        if (!connected || (billingClient == null)) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(null, 2, "Something went wrong. Please try again later.");
            }
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsList = new ArrayList<>();
        productDetailsList.add(BillingFlowParams.ProductDetailsParams.a()
                        .b(productDetails)
                        .a());
        BillingFlowParams purchaseParams = BillingFlowParams.a().b(productDetailsList).a();
        BillingResult responseCode = billingClient.b(activity, purchaseParams);
        if (responseCode.b() == 0) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFlowStarted();
            }
        } else {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(null, 2, "Cannot start purchase flow.");
            }
        }
    }

    public interface DetailsListener {
        void onDetailsResult(List<ProductDetails> productDetails, int responseCode, String message);
        void onDetailsQueryStarted();
    }

    public interface ConnectionListener {
        void onConnectionResult(int responseCode, String message);
    }

    public interface HistoryListener {
        void onQueryStarted();
        void onQueryResult(List<Purchase> purchases, int responseCode, String message);
    }

    public interface PurchaseListener {
        void onPurchaseFlowStarted();
        void onPurchaseResult(Purchase purchase, int responseCode, String message);
    }
}
