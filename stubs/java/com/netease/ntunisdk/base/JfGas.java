// Stand-in for NetEase's order server client (gas3; outside code and a game server that can't be
// had): createOrder answers code 200 with a new sn, and queryProduct answers with the products the
// game registered in OrderInfo, since no server holds others.
package com.netease.ntunisdk.base;

import java.util.UUID;

public class JfGas {
    private static final String TAG = "UniSDK JfGas";

    public interface CreateOrderCallback {
        void callbackResult(String res);
    }

    public interface QueryProductCallback {
        void callbackResult();
    }

    private final SdkBase sdk;

    public JfGas(SdkBase sdk) {
        this.sdk = sdk;
    }

    public void createOrder(OrderInfo order, CreateOrderCallback callback) {
        String sn = UUID.randomUUID().toString().replace("-", "");
        UniSdkUtils.d(TAG, "createOrder " + order.getProductId() + " " + sdk.getJfPaylMap(order) + " sn:" + sn);
        callback.callbackResult("{\"code\":200,\"sn\":\"" + sn + "\"}");
    }

    public void queryProduct(QueryProductCallback callback) {
        UniSdkUtils.d(TAG, "queryProduct:" + OrderInfo.getProductList().keySet());
        callback.callbackResult();
    }
}
