/*
 * Wraps a Play Billing client for one activity. The constructor connects, and on success asks the
 * listener to query SKU details and hands it the in-app purchases already owned. Purchases
 * launched later come back through onPurchasesUpdated and consumptions through onConsumeFinished,
 * and both reach the same listener.
 */
package io.dordavan.com.coloringbook.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingListener {
        void querySkuDetails();

        void onConsumeFinished(String token, int responseCode);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Every id here, premium included, is queried as an in-app product type.
     */
    private static final List<String> SKUS = Arrays.asList("coin30", "coin90", "coin300", "coin1000", "premium");

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(responseCode -> {
            // Any other setup result is ignored, so the listener gets no SKU query and no owned
            // purchases.
            if (responseCode == BillingResponse.OK) {
                listener.querySkuDetails();
                listener.onPurchasesUpdated(billingClient.queryPurchases(SkuType.INAPP).getPurchasesList());
            }
        });
    }

    /**
     * The outcome arrives later in onPurchasesUpdated below, not as a return value.
     */
    public void initiatePurchaseFlow(String skuId, String skuType) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build());
    }

    public void querySkuDetailsAsync(SkuDetailsResponseListener skuDetailsListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(SKUS).setType(SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, skuDetailsListener);
    }

    public void consumeAsync(String token) {
        // Consuming lets the same product be bought again; the callback's arguments are swapped
        // into the listener's token-first order.
        billingClient.consumeAsync(token, (responseCode, purchaseToken) -> listener.onConsumeFinished(purchaseToken, responseCode));
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Cancellations and errors are dropped, so the listener only hears of successful, non-null
        // purchase lists.
        if (responseCode == BillingResponse.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        }
    }
}
