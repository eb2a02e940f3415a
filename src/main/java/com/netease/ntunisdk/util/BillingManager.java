/*
 * Turns the Play Billing client's asynchronous calls into callbacks on one BillingUpdatesListener,
 * which receives plain response codes and purchase lists. The constructor builds the client with
 * this object as its purchase listener and starts connecting at once, so setup finishes later on
 * the listener. Purchase updates, purchase queries, consumes and acknowledges all come back
 * through that listener. querySkuDetailsAsync is the exception: its answer goes to the listener
 * the caller passes in. destroy ends the connection.
 */
package com.netease.ntunisdk.util;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client for SdkGoogleplay. Creating it starts the connection; every answer
 * of the client goes on to the BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "UniSDK BillingManager";

    /**
     * Every int passed here is a BillingClient.BillingResponseCode value.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onAcknowledgePurchaseFinished(String token, int result);

        void onPurchasesUpdated(int resultCode, List<Purchase> purchases);

        void onQueryPurchasesFinished(int resultCode, List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;
    /**
     * The setup answer; until it comes the service counts as disconnected.
     */
    private int mBillingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // setListener(this) makes the client deliver every purchase result to onPurchasesUpdated
        // below.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        UniSdkUtils.d(TAG, "Starting setup.");
        // Connecting is asynchronous. The constructor returns before setup is done, and readiness
        // is signalled only by onBillingClientSetupFinished.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The code is stored before the listener is told, so getBillingClientResponseCode
                // is already current when onBillingClientSetupFinished runs.
                mBillingClientResponseCode = billingResult.getResponseCode();
                UniSdkUtils.d(TAG, "Setup finished. Response code: " + mBillingClientResponseCode);
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Does not check the connection state. The answer goes straight to the given listener, not to
     * mBillingUpdatesListener.
     */
    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * The role id goes out as the purchase's obfuscated account id and the order id as its
     * obfuscated profile id, which SdkGoogleplay reads back from the purchase. A flow that does not
     * start is reported as a failed purchase.
     */
    public void initiatePurchaseFlow(String roleId, String orderId, SkuDetails skuDetails) {
        UniSdkUtils.d(TAG, "initiatePurchaseFlow sku:" + skuDetails.getSku() + ", roleId:" + roleId + ", orderId:" + orderId);
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                .setObfuscatedAccountId(roleId).setObfuscatedProfileId(orderId).build();
        // launchBillingFlow only reports whether the flow started. The purchase's own result comes
        // later through onPurchasesUpdated.
        int code = mBillingClient.launchBillingFlow(mActivity, params).getResponseCode();
        if (code != BillingClient.BillingResponseCode.OK) {
            UniSdkUtils.e(TAG, "launchBillingFlow failed, code:" + code);
            // The list is null here because no purchase took place.
            mBillingUpdatesListener.onPurchasesUpdated(code, null);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        UniSdkUtils.d(TAG, "onPurchasesUpdated code:" + billingResult.getResponseCode());
        // The code and list are passed on unchanged, including a null list when the client gives
        // one.
        mBillingUpdatesListener.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
    }

    /**
     * Queries the purchases not yet consumed, in-app products first, then subscriptions, and
     * reports them together. A failed subscription query leaves the in-app ones reported alone.
     */
    public void queryPurchases() {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, final List<Purchase> inapp) {
                // If the in-app query fails, its code and list go out at once and subscriptions
                // are never queried.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mBillingUpdatesListener.onQueryPurchasesFinished(billingResult.getResponseCode(), inapp);
                    return;
                }
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> subs) {
                        // The in-app list is copied so that adding subscriptions never changes the
                        // list the client handed over. inapp is final so the inner listener can
                        // read it.
                        List<Purchase> all = new ArrayList<>(inapp);
                        if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            all.addAll(subs);
                        } else {
                            UniSdkUtils.e(TAG, "query subs failed, code:" + subsResult.getResponseCode());
                        }
                        // Always reports OK here. For example, 2 in-app purchases and a failed
                        // subscription query are reported as OK with those 2.
                        mBillingUpdatesListener.onQueryPurchasesFinished(BillingClient.BillingResponseCode.OK, all);
                    }
                });
            }
        });
    }

    /**
     * The payload is only logged: the billing client carries none with a consume or acknowledge.
     */
    public void consumeAsync(String purchaseToken, String payload) {
        UniSdkUtils.d(TAG, "consumeAsync token:" + purchaseToken + ", payload:" + payload);
        // Only the token goes into the request; the payload is not part of it.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                // The token comes from the client's response, not from the argument.
                mBillingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode());
            }
        });
    }

    public void acknowledgePurchase(final String purchaseToken, String payload) {
        UniSdkUtils.d(TAG, "acknowledgePurchase token:" + purchaseToken + ", payload:" + payload);
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // The acknowledge response carries no token, so the captured purchaseToken
                // parameter is used to tell the listener which purchase finished.
                mBillingUpdatesListener.onAcknowledgePurchaseFinished(purchaseToken, billingResult.getResponseCode());
            }
        });
    }

    public void destroy() {
        UniSdkUtils.d(TAG, "Destroying the manager.");
        // Ends the client's connection. The manager's other calls depend on that client.
        mBillingClient.endConnection();
    }
}
