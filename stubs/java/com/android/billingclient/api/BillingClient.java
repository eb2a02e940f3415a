// Stand-in for the Play Billing library's client (a billing service: not rebuilt). It answers
// unpaid: its catalogue (CATALOGUE) and the user's purchases not yet consumed (OWNED) start empty,
// and only a test's own call adds a product, adds a purchase made outside the app (addPurchase,
// e.g. a promo code) or answers the purchase screen that launchBillingFlow opened
// (answerPurchaseFlow). Every answer comes later on the main thread, as the service's would.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final Map<String, SkuDetails> CATALOGUE = new LinkedHashMap<>();
    public static final List<Purchase> OWNED = new ArrayList<>();
    /** The answer to startConnection: BILLING_UNAVAILABLE plays a device without the store. */
    public static int setupResponseCode = BillingResponseCode.OK;
    private static BillingClient flowClient;
    private static BillingFlowParams flowParams;
    private static int orderCount;
    private static String packageName = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        packageName = context.getPackageName();
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // The listener is taken without any check. The library's build instead throws
            // IllegalArgumentException when no purchases-updated listener was set.
            return new BillingClient(listener);
        }
    }

    private BillingResult result(int code) {
        return new BillingResult(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED, "");
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = setupResponseCode == BillingResponseCode.OK;
            stateListener.onBillingSetupFinished(new BillingResult(setupResponseCode, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = CATALOGUE.get(sku);
            if (ready && details != null && details.getType().equals(params.getSkuType())) {
                list.add(details);
            }
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
    }

    /** Opens the purchase screen, which waits for answerPurchaseFlow. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!CATALOGUE.containsKey(params.skuDetails.getSku())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        if (ready) {
            flowClient = this;
            flowParams = params;
        }
        return result(BillingResponseCode.OK);
    }

    /** The user's answer on the open purchase screen: OK buys the product, any other code fails. */
    public static void answerPurchaseFlow(final int responseCode) {
        final BillingClient client = flowClient;
        final BillingFlowParams params = flowParams;
        if (client == null) {
            throw new IllegalStateException("no purchase screen is open");
        }
        flowClient = null;
        final List<Purchase> purchases = responseCode != BillingResponseCode.OK ? null : Collections.singletonList(
                addPurchase(params.skuDetails.getSku(), params.obfuscatedAccountId, params.obfuscatedProfileId));
        client.handler.post(() -> client.listener.onPurchasesUpdated(new BillingResult(responseCode, ""), purchases));
    }

    /** A purchase of a catalogue product, owned until consumed; ids are null when none were given. */
    public static Purchase addPurchase(String sku, String obfuscatedAccountId, String obfuscatedProfileId) {
        Map<String, Object> json = new HashMap<>();
        json.put("orderId", "GPA.0000-" + (++orderCount));
        json.put("packageName", packageName);
        json.put("productId", sku);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 1);
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("autoRenewing", SkuType.SUBS.equals(CATALOGUE.get(sku).getType()));
        if (obfuscatedAccountId != null) {
            json.put("obfuscatedAccountId", obfuscatedAccountId);
        }
        if (obfuscatedProfileId != null) {
            json.put("obfuscatedProfileId", obfuscatedProfileId);
        }
        Purchase purchase = new Purchase(new JSONObject(json));
        OWNED.add(purchase);
        return purchase;
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener purchasesListener) {
        final List<Purchase> list = new ArrayList<>();
        for (Purchase p : OWNED) {
            if (ready && skuType.equals(CATALOGUE.get(p.getSku()).getType())) {
                list.add(p);
            }
        }
        handler.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    private Purchase owned(String purchaseToken) {
        for (Purchase p : OWNED) {
            if (ready && p.getPurchaseToken().equals(purchaseToken)) {
                return p;
            }
        }
        return null;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final Purchase p = owned(params.getPurchaseToken());
        OWNED.remove(p);
        handler.post(() -> consumeListener.onConsumeResponse(
                result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener acknowledgeListener) {
        final Purchase p = owned(params.getPurchaseToken());
        if (p != null) {
            // This changes the held Purchase object in place. With the library, a Purchase read
            // from JSON keeps its acknowledged flag until the purchases are queried again.
            p.acknowledged = true;
        }
        handler.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(
                result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }
}
