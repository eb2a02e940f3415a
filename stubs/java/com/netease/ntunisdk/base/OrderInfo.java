// Stand-in for the UniSDK base's order (outside code): one payment order as the game and the channel
// pass it around, and the registry of the game's products with each channel's product id (sdkPids).
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class OrderInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Hashtable<String, ProductInfo> products = new Hashtable<>();

    public static class ProductInfo {
        public final Map<String, String> sdkPids;

        ProductInfo(Map<String, String> sdkPids) {
            this.sdkPids = sdkPids;
        }
    }

    private String productId;
    private String orderId = "";
    private int orderStatus;
    private String orderErrReason = "";
    private String orderEtc = "";
    private String signature = "";
    private String orderChannel = "";
    private String userData = "";
    private String uid = "";
    private String aid = "";
    private String serverId = "";
    private String userName = "";
    private String qrCodeParams = "";
    private boolean isWebPayment;
    private String arrPriceLocaleId = "";
    private final HashMap<String, String> sdkPids = new HashMap<>();
    private final HashMap<String, Integer> channelGoodsTypes = new HashMap<>();

    public OrderInfo(String productId) {
        this.productId = productId;
        if (hasProduct(productId)) {
            sdkPids.putAll(products.get(productId).sdkPids);
        }
    }

    /** The game registers its products, with the channel product ids keyed by channel. */
    public static void regProduct(String productId, Map<String, String> sdkPids) {
        products.put(productId, new ProductInfo(new HashMap<>(sdkPids)));
    }

    public static Hashtable<String, ProductInfo> getProductList() {
        return products;
    }

    public static boolean hasProduct(String productId) {
        return productId != null && products.containsKey(productId);
    }

    public static JSONObject obj2Json(OrderInfo o) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", o.productId).put("orderId", o.orderId).put("orderStatus", o.orderStatus)
                .put("orderErrReason", o.orderErrReason).put("orderEtc", o.orderEtc).put("signature", o.signature)
                .put("orderChannel", o.orderChannel).put("userData", o.userData).put("uid", o.uid).put("aid", o.aid)
                .put("serverId", o.serverId).put("userName", o.userName);
        return json;
    }

    public static OrderInfo jsonStr2Obj(String str) {
        try {
            JSONObject json = new JSONObject(str);
            OrderInfo o = new OrderInfo(json.getString("productId"));
            o.orderId = json.optString("orderId");
            o.orderStatus = json.optInt("orderStatus");
            o.orderErrReason = json.optString("orderErrReason");
            o.orderEtc = json.optString("orderEtc");
            o.signature = json.optString("signature");
            o.orderChannel = json.optString("orderChannel");
            o.userData = json.optString("userData");
            o.uid = json.optString("uid");
            o.aid = json.optString("aid");
            o.serverId = json.optString("serverId");
            o.userName = json.optString("userName");
            return o;
        } catch (JSONException e) {
            return null;
        }
    }

    public Map<String, String> getSdkPids() {
        return sdkPids;
    }

    public Map<String, Integer> getChannelGoodsTypes() {
        return channelGoodsTypes;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderErrReason() {
        return orderErrReason;
    }

    public void setOrderErrReason(String orderErrReason) {
        this.orderErrReason = orderErrReason;
    }

    public String getOrderEtc() {
        return orderEtc;
    }

    public void setOrderEtc(String orderEtc) {
        this.orderEtc = orderEtc;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setOrderChannel(String orderChannel) {
        this.orderChannel = orderChannel;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getQrCodeParams() {
        return qrCodeParams;
    }

    public void setQrCodeParams(String qrCodeParams) {
        this.qrCodeParams = qrCodeParams;
    }

    public void setIsWebPayment(boolean isWebPayment) {
        this.isWebPayment = isWebPayment;
    }

    /** The currencies this order may be paid in, ";"-separated, "NOT;..." for those it may not. */
    public String getArrPriceLocaleId() {
        return arrPriceLocaleId;
    }

    public void setArrPriceLocaleId(String arrPriceLocaleId) {
        this.arrPriceLocaleId = arrPriceLocaleId;
    }

    @Override
    public String toString() {
        return "OrderInfo{productId=" + productId + ", orderId=" + orderId + ", orderStatus=" + orderStatus
                + ", orderErrReason=" + orderErrReason + ", orderChannel=" + orderChannel + ", userData=" + userData
                + ", userName=" + userName + ", isWebPayment=" + isWebPayment + ", orderEtc=" + orderEtc + "}";
    }
}
