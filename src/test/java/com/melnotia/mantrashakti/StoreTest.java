package com.melnotia.mantrashakti;

import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

import app.core.AppUtils;
import app.core.BillingManager;

import static org.junit.Assert.*;

public class StoreTest extends AppTestBase {
    private static final String FAILED = "Purchase failed. Please try again later.";
    private StoreActivity store;

    private Button button() {
        return store.findViewById(R.id.purchase_button);
    }

    private String info() {
        return text(store, R.id.purchase_info);
    }

    private static String alert() {
        return latestDialog().getContentView().getText().toString();
    }

    private void register(int state) {
        BillingClient.registerPurchase(app.getString(R.string.product_id), state);
    }

    private void buy() {
        button().performClick();
        idle();
    }

    private void assertPurchased() {
        assertEquals("Purchased", button().getText().toString());
        assertFalse(button().isEnabled());
        assertEquals("Purchase is linked to your current Google Play account", info());
        assertTrue(AppUtils.isPremium(app));
        boolean[] acknowledged = new boolean[1];
        BillingClient.newBuilder(app).build().queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                (result, purchases) -> acknowledged[0] = purchases.get(0).isAcknowledged());
        assertTrue(acknowledged[0]);
    }

    private void purchasesUpdated(int code) {
        BillingManager billing = ReflectionHelpers.getField(store, "billingManager");
        billing.onPurchasesUpdated(ReflectionHelpers.callConstructor(BillingResult.class,
                ClassParameter.from(int.class, code), ClassParameter.from(String.class, "")), null);
        idle();
    }

    /** A free user sees the offer; a flow the store cannot start is alerted and leaves the user free. */
    @Test
    public void freeUserSeesOfferAndUnavailableFlowIsAlerted() {
        store = launch(StoreActivity.class);
        assertEquals("Buy Now", button().getText().toString());
        assertEquals("One time payment.\nPurchase will be linked to your current Google Play account", info());
        buy();
        assertEquals(FAILED, alert());
        assertFalse(AppUtils.isPremium(app));
    }

    /** Buying through the flow delivers the purchase, which is acknowledged and makes the user premium. */
    @Test
    public void flowPurchaseMakesUserPremium() {
        store = launch(StoreActivity.class);
        register(Purchase.PurchaseState.PURCHASED);
        buy();
        assertPurchased();
    }

    /** A purchase already made is restored on opening the store. */
    @Test
    public void madePurchaseIsRestored() {
        register(Purchase.PurchaseState.PURCHASED);
        store = launch(StoreActivity.class);
        assertPurchased();
    }

    /** A pending purchase disables the button with the pending alert and leaves the user free. */
    @Test
    public void pendingPurchaseIsShownAndStaysFree() {
        register(Purchase.PurchaseState.PENDING);
        store = launch(StoreActivity.class);
        assertEquals("Pending", button().getText().toString());
        assertFalse(button().isEnabled());
        assertTrue(alert().startsWith("Your purchase is pending"));
        assertFalse(AppUtils.isPremium(app));
    }

    /** A cancelled or failed purchase update is alerted and leaves the user free. */
    @Test
    public void cancelledOrFailedPurchaseIsAlerted() {
        store = launch(StoreActivity.class);
        for (int code : new int[] {1, 6}) {
            ShadowDialog.reset();
            purchasesUpdated(code);
            assertEquals(FAILED, alert());
        }
        assertFalse(AppUtils.isPremium(app));
        assertEquals("Buy Now", button().getText().toString());
    }

    /** Home keeps the stored premium flag when the purchases query fails, and rewrites it when the query answers. */
    @Test
    public void homeKeepsPremiumWhenPurchasesQueryFails() {
        register(Purchase.PurchaseState.PURCHASED);
        HomeActivity home = launch(HomeActivity.class);
        assertTrue(AppUtils.isPremium(app));
        BillingManager billing = ReflectionHelpers.getField(home, "billingManager");
        BillingManager.HistoryListener query = ReflectionHelpers.getField(billing, "purchaseQueryListener");
        query.onPurchasesQueried(null, 2, "Unable to fetch purchase");
        assertTrue(AppUtils.isPremium(app));
        query.onPurchasesQueried(new ArrayList<>(), 0, null);
        assertFalse(AppUtils.isPremium(app));
    }
}
