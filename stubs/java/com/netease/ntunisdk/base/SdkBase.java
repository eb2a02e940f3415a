// Stand-in for the UniSDK base (outside code, the host side of a channel plug-in): the channel's
// props and features, the base order check, and the results the channel reports, which reach the
// game through the listeners it sets.
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SdkBase {
    private static final String TAG = "UniSDK Base";

    protected Context myCtx;
    private final Map<String, String> props = new HashMap<>();
    private final Set<String> features = new HashSet<>();
    private OnLoginDoneListener loginListener;
    private OnOrderCheckListener orderListener;
    private OnQuerySkuDetailsListener querySkuDetailsListener;
    private OnExtendFuncListener extendFuncListener;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public abstract void init(OnFinishInitListener listener);

    public abstract void sdkOnResume();

    public abstract void sdkOnPause();

    public abstract void sdkOnActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void login();

    public abstract void logout();

    public abstract String getLoginSession();

    public abstract String getLoginUid();

    public abstract void checkOrder(OrderInfo order);

    public abstract Map<String, String> getJfPaylMap(OrderInfo order);

    public abstract void querySkuDetails(String itemType, List<String> sku);

    public abstract void queryInventory();

    protected abstract void queryInventory4PromoCodes();

    public abstract void consume(OrderInfo order);

    public abstract void removeCheckedOrders(String orderId);

    public abstract List<OrderInfo> getCheckedOrders();

    public abstract void openManager();

    public abstract String getChannel();

    public abstract void upLoadUserInfo();

    public abstract void exit();

    public abstract String getSDKVersion();

    protected abstract String getUniSDKVersion();

    public abstract void extendFunc(String json);

    public void setLoginListener(OnLoginDoneListener listener) {
        loginListener = listener;
    }

    public void setOrderListener(OnOrderCheckListener listener) {
        orderListener = listener;
    }

    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener listener) {
        querySkuDetailsListener = listener;
    }

    public void setExtendFuncListener(OnExtendFuncListener listener) {
        extendFuncListener = listener;
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public String getPropStr(String key) {
        String value = props.get(key);
        return value == null ? "" : value;
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public int getPropInt(String key, int defValue) {
        try {
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void setFeature(String name, boolean on) {
        if (on) {
            features.add(name);
        } else {
            features.remove(name);
        }
    }

    public boolean hasFeature(String name) {
        return features.contains(name);
    }

    public boolean hasLogin() {
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    protected void resetFields() {
        props.remove("UIN");
        props.remove("SESSION");
        props.remove("LOGIN_STAT");
    }

    /**
     * The base order check: the order server creates the order, whose sn becomes the order id, and
     * then the channel takes the payment in checkOrder. A refused order ends with status 3.
     */
    public void ntCheckOrder(final OrderInfo order) {
        new JfGas(this).createOrder(order, new JfGas.CreateOrderCallback() {
            @Override
            public void callbackResult(String res) {
                try {
                    JSONObject json = new JSONObject(res);
                    if (200 == json.optInt("code")) {
                        order.setOrderId(json.optString("sn"));
                        checkOrder(order);
                        return;
                    }
                } catch (JSONException e) {
                    UniSdkUtils.e(TAG, "createOrder:" + e.getMessage());
                }
                order.setOrderStatus(3);
                checkOrderDone(order);
            }
        });
    }

    protected void loginDone(int code) {
        UniSdkUtils.d(TAG, "loginDone:" + code);
        if (loginListener != null) {
            loginListener.loginDone(code);
        }
    }

    protected void checkOrderDone(OrderInfo order) {
        UniSdkUtils.d(TAG, "checkOrderDone:" + order);
        if (orderListener != null) {
            orderListener.orderCheckDone(order);
        }
    }

    protected void querySkuDetailsDone(List<SkuDetailsInfo> list) {
        UniSdkUtils.d(TAG, "querySkuDetailsDone:" + list.size());
        if (querySkuDetailsListener != null) {
            querySkuDetailsListener.querySkuDetailsFinished(list);
        }
    }

    public void extendFuncCall(String json) {
        UniSdkUtils.d(TAG, "extendFuncCall:" + json);
        if (extendFuncListener != null) {
            extendFuncListener.onExtendFuncCall(json);
        }
    }

    /** The client log record of a payment step; kept in the device log here. */
    protected void saveClientLog(OrderInfo order, String extraJson) {
        UniSdkUtils.d(TAG, "clientLog " + getChannel() + " " + getUniSDKVersion() + " order:"
                + (order == null ? "" : order.getOrderId()) + " " + extraJson);
    }
}
