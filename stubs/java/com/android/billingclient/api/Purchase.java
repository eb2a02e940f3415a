// Stand-in for the Play Billing library (a billing service, not rebuilt; see BillingClient): one
// purchase, read from the JSON the store keeps for it.
package com.android.billingclient.api;

import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;
    boolean acknowledged;

    Purchase(JSONObject json) {
        this.json = json;
    }

    public String getOriginalJson() {
        return json.toString();
    }

    /**
     * Always empty here, whereas the library returns the store's signature over the original JSON.
     */
    public String getSignature() {
        return "";
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getSku() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(json.optString("obfuscatedAccountId", null),
                json.optString("obfuscatedProfileId", null));
    }
}
