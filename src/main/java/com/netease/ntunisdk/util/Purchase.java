/*
 * A plain serializable record of one purchase. Every field is set through a setter, and some
 * fields can be read only through toString. Its field set and serialVersionUID decide whether
 * lists saved earlier can still be read back.
 */
package com.netease.ntunisdk.util;

import java.io.Serializable;

/**
 * A Google Play purchase as SdkGoogleplay keeps it until the game consumes it. Serializable, since
 * the list of them is written to disk.
 */
public class Purchase implements Serializable {
    /**
     * Fixed so that saved instances still deserialize after compatible changes. A different value
     * would make Java serialization reject data written before the change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from orderId below; getDeveloperPayload says what it holds.
     */
    private String developerPayload;
    private String accountId;
    private String orderId;
    private String originalJson;
    private String packageName;
    /**
     * Has a setter but no getter, so it is read only through toString.
     */
    private int purchaseState;
    private long purchaseTime;
    private String signature;
    private String sku;
    private String token;
    private boolean acknowledged;
    private boolean autoRenewing;

    /** The order id the game passed to the purchase flow (the obfuscated profile id). */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    /** The role id passed to the purchase flow (the obfuscated account id). */
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * A separate field from developerPayload; the two are stored and returned independently.
     */
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * The purchase data kept as its raw JSON string, set through setOriginalJson.
     */
    public String getOriginalJson() {
        return originalJson;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    /**
     * Kept only through its getter and setter; toString leaves it out.
     */
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    @Override
    public String toString() {
        // Prints every field except signature, including the token and the raw JSON.
        return "Purchase{sku=" + sku + ", orderId=" + orderId + ", developerPayload=" + developerPayload
                + ", accountId=" + accountId + ", packageName=" + packageName + ", purchaseState=" + purchaseState
                + ", purchaseTime=" + purchaseTime + ", token=" + token + ", acknowledged=" + acknowledged
                + ", autoRenewing=" + autoRenewing + ", originalJson=" + originalJson + "}";
    }
}
