/*
 * Connects the generic payment layer to Google Play Billing, with the initRes flag, set by
 * onBillingClientSetupFinished, gating every pay entry point. checkOrder caches the order, fetches
 * SkuDetails when needed and starts the purchase flow. BillingManager then calls
 * onPurchasesUpdated, which turns new Play purchases into Purchase records, fills them from the
 * cached order and reports them through checkOrderDone. onQueryPurchasesFinished reports held
 * purchases again through subGiftcard. purchaseList and orderInfoList are shared state mirrored to
 * two files in the app files directory and pruned by consume; init must run first because it
 * builds the BillingManager and loads both files.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.netease.ntunisdk.base.JfGas;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.util.BillingManager;
import com.netease.ntunisdk.util.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BillingManager.BillingUpdatesListener so the manager's setup, purchase, query,
 * consume and acknowledge results come back to this same instance.
 */
public class SdkGoogleplay extends SdkBase implements BillingManager.BillingUpdatesListener{

    private static final String TAG = "UniSDK Googleplay";
    /**
     * Returned as is by getSDKVersion and with a "(1)" suffix by getUniSDKVersion.
     */
    private static final String SDK_VERSION = "3.0.0";

    /**
     * Created in init; every billing call goes through it, and exit destroys it.
     */
    private BillingManager mBillingManager;
    /**
     * Cache of SkuDetails keyed by the sku string Play returns; filled by ntCheckOrder, checkOrder
     * and the public querySkuDetails, and read by checkCurrency, checkOrder and getJfPaylMap, so a
     * cached entry lets checkOrder skip another network query.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Purchases not yet cleared by consume; replaced in init from the SdkGoogleplayPurchaseOrder
     * file, grown by onPurchasesUpdated and onQueryPurchasesFinished, and rewritten to that file
     * after each change. toUniPurchase checks it to drop purchases already held.
     */
    private List<Purchase> purchaseList = new ArrayList<>();
    /**
     * Orders passed to checkOrder, kept so later purchase results can be tied back to them by
     * comparing order id with a purchase's developer payload; mirrored to the
     * SdkGoogleplayOrderInfo file and pruned by consume or by a failed onPurchasesUpdated.
     */
    private List<OrderInfo> orderInfoList = new ArrayList<>();
    /**
     * The order most recently started by checkOrder; onPurchasesUpdated receives no order of its
     * own, so it logs against this one and, on failure, sets its status and reports it.
     */
    private OrderInfo checkOrderInfo;
    /**
     * Set only by onBillingClientSetupFinished, true when setup returned OK; each pay entry point
     * checks it before touching the billing client.
     */
    private boolean initRes = false;

    /**
     * Sets INNER_MODE_SECOND_CHANNEL to 1 at construction, before init runs.
     */
    public SdkGoogleplay(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
    }

    @Override
    public void init(final OnFinishInitListener initListener) {
        // Reports finishInit(2) right after creating the BillingManager, without waiting for
        // billing setup; initRes turns true only later in onBillingClientSetupFinished, so pay
        // calls made in between take their not-supported branches. The cast requires myCtx to be
        // an Activity.
        UniSdkUtils.i(TAG, "init");
        //支持查询商品详情
        setPropInt("FEATURE_HAS_QUERYSKUDETAILS", 1);
        mBillingManager = new BillingManager((Activity) myCtx, this);
        // Both persisted lists replace the empty lists from the field initialisers; a missing or
        // unreadable file yields an empty list.
        purchaseList = readObject();
        orderInfoList = readObjectOrderInfo();
        initListener.finishInit(2);
    }

    @Override
    public void sdkOnResume() {
        UniSdkUtils.d(TAG, "sdkOnResume");

    }

    @Override
    public void sdkOnPause() {
        UniSdkUtils.d(TAG, "sdkOnPause");

    }

    @Override
    public void login() {
            // Login is local: fixed UIN and SESSION strings are stored, LOGIN_STAT is set to 1 and
            // loginDone(0) fires synchronously, with no account service contacted.
            setPropStr("UIN", "GoogleplayUid");
            setPropStr("SESSION", "GoogleplaySession");  
            setPropInt("LOGIN_STAT", 1);
            loginDone(0);
    }

    @Override
    public String getLoginSession() {
        // When not logged in the session is the literal "not_login", while getLoginUid returns an
        // empty string.
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    @Override
    public void ntCheckOrder(final OrderInfo order) {
        // Pre-check ahead of the base ntCheckOrder: queries SkuDetails for the order's Play sku,
        // caches the match, then lets checkCurrency veto the order. When initRes is false nothing
        // runs and no callback fires for the order.
        if (initRes) {
            // The Play sku is the order's sdkPids entry for "google_play", falling back to the
            // generic product id when that entry is absent or empty.
            String sku = order.getSdkPids().get(getChannel());
            if (TextUtils.isEmpty(sku)) {
                sku = order.getProductId();
            }
            final String payCode = sku;
            int type = 0;
            // A channel goods type of 3 selects subscriptions; any other or missing value queries
            // in-app products.
            if (order.getChannelGoodsTypes() != null && order.getChannelGoodsTypes().containsKey(getChannel())) {
                type = (Integer) order.getChannelGoodsTypes().get(getChannel());
            }
            UniSdkUtils.d(TAG, "google play checkorder, paycode:" + payCode + ",type:" + type);
            String itemType = BillingClient.SkuType.INAPP;
            if (3 == type) {
                itemType = BillingClient.SkuType.SUBS;
            }
            UniSdkUtils.d(TAG, "itemType:" + itemType);
            List<String> skuList = new ArrayList<>();
            skuList.add(payCode);
            mBillingManager.querySkuDetailsAsync(itemType, skuList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    UniSdkUtils.d(TAG, "responseCode:" + billingResult.getResponseCode());
                    // Only the first sku equal to payCode, ignoring case, is cached; a failed or
                    // empty query leaves the map as it was.
                    if (list != null && !list.isEmpty()) {
                        for (SkuDetails skuDetails : list) {
                            if (payCode.equalsIgnoreCase(skuDetails.getSku())) {
                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                break;
                            }
                        }
                    }
                    int goodsType = 0;
                    if (order.getChannelGoodsTypes() != null
                            && order.getChannelGoodsTypes().containsKey(getChannel())) {
                        goodsType = (Integer) order.getChannelGoodsTypes().get(getChannel());
                    }
                    JSONObject extraJson = new JSONObject();
                    // checkCurrency reads only the cache, so when the query above found nothing
                    // the check passes and the order continues to the base implementation.
                    boolean currencyOK = checkCurrency(order, payCode,
                            3 == goodsType ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
                    if (!currencyOK) {
                        try {
                            extraJson.putOpt("step", "Check_start");
                            extraJson.putOpt("func", "checkOrder");
                            extraJson.putOpt("payCode", payCode);
                            extraJson.put("res_code", 400);
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(order, extraJson.toString());
                        // Status 9 and the error reason are set before checkOrderDone, and the
                        // order never reaches the base ntCheckOrder.
                        order.setOrderStatus(9);
                        order.setOrderErrReason("\u4e0d\u652f\u6301\u7684\u5e01\u79cd\u7c7b\u578b");
                        checkOrderDone(order);
                    } else {
                        // SdkGoogleplay.super is required because this runs inside the anonymous
                        // listener, where a plain super would refer to the listener's own
                        // superclass.
                        SdkGoogleplay.super.ntCheckOrder(order);
                    }
                }
            });
        }
    }

    @Override
    public void checkOrder(final OrderInfo order) {
        // Starts a purchase: logs Check_start, stores the order in orderInfoList and on disk,
        // records it as checkOrderInfo, then launches the Play purchase flow with cached
        // SkuDetails or, when absent, after an async query. The purchase result arrives later in
        // onPurchasesUpdated, not here. Without initRes only a toast is shown.
        UniSdkUtils.i(TAG, "checkOrder");
        if (initRes) {
            String sku = order.getSdkPids().get(getChannel());
            if (TextUtils.isEmpty(sku)) {
                sku = order.getProductId();
            }
            final String payCode = sku;
            int type = 0;
            if (order.getChannelGoodsTypes() != null && order.getChannelGoodsTypes().containsKey(getChannel())) {
                type = (Integer) order.getChannelGoodsTypes().get(getChannel());
            }
            UniSdkUtils.d(TAG, "google play checkorder, paycode:" + payCode + ",type:" + type);
            // Declared final so the query callback can reuse the same object; each later putOpt
            // overwrites the same keys.
            final JSONObject extraJson = new JSONObject();
            try {
                extraJson.putOpt("step", "Check_start");
                extraJson.putOpt("func", "checkOrder");
                extraJson.putOpt("payCode", payCode);
                extraJson.put("res_code", 200);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(order, extraJson.toString());
            // Persisted before the purchase flow starts, so the order's user data survives a
            // process restart until consume or a failed result removes it.
            orderInfoList.add(order);
            writeObjectOrderInfo();
            checkOrderInfo = order;
            // The role id passed to the purchase flow is the order's user name when set, otherwise
            // the USERINFO_UID property.
            String roleId = SdkMgr.getInst().getPropStr("USERINFO_UID");
            if (!TextUtils.isEmpty(order.getUserName())) {
                roleId = order.getUserName();
            }
            // Cache hit: the purchase flow starts at once with no further query.
            if (skuDetailsMap.containsKey(payCode)) {
                UniSdkUtils.d(TAG, "skuDetailsMap has contain " + payCode);
                mBillingManager.initiatePurchaseFlow(roleId, order.getOrderId(), skuDetailsMap.get(payCode));
            } else {
                UniSdkUtils.d(TAG, "skuDetailsMap not contain " + payCode);
                List<String> skuList = new ArrayList<>();
                skuList.add(payCode);
                try {
                    extraJson.putOpt("step", "GetProductInfo");
                    extraJson.putOpt("func", "checkOrder");
                    extraJson.putOpt("payCode", payCode);
                    extraJson.put("res_code", 100);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                }
                saveClientLog(order, extraJson.toString());
                String itemType = BillingClient.SkuType.INAPP;
                if (3 == type) {
                    itemType = BillingClient.SkuType.SUBS;
                }
                UniSdkUtils.d(TAG, "itemType:" + itemType);
                mBillingManager.querySkuDetailsAsync(itemType, skuList, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        UniSdkUtils.d(TAG, "responseCode:" + billingResult.getResponseCode());
                        // Recomputed inside the callback because the outer roleId is reassigned,
                        // is therefore not effectively final and cannot be captured.
                        String roleId = SdkMgr.getInst().getPropStr("USERINFO_UID");
                        if (!TextUtils.isEmpty(order.getUserName())) {
                            roleId = order.getUserName();
                        }
                        // Non-empty result: the first sku equal to payCode ignoring case is cached
                        // and purchased. If none equals it, no flow starts and nothing is reported
                        // for this order.
                        if (list != null && !list.isEmpty()) {
                            UniSdkUtils.d(TAG, "SkuDetails list size:" + list.size());
                            try {
                                extraJson.putOpt("step", "GetProductInfo");
                                extraJson.putOpt("func", "SkuDetailsResponseListener.onSkuDetailsResponse");
                                extraJson.putOpt("raw_code", billingResult.getResponseCode());
                                extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                                extraJson.putOpt("payCode", payCode);
                                extraJson.put("res_code", 200);
                            } catch (JSONException e) {
                                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                            }
                            saveClientLog(order, extraJson.toString());
                            SkuDetails matchedDetails = null;
                            for (SkuDetails skuDetails : list) {
                                if (payCode.equalsIgnoreCase(skuDetails.getSku())) {
                                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                    matchedDetails = skuDetails;
                                    break;
                                }
                            }
                            if (matchedDetails != null) {
                                mBillingManager.initiatePurchaseFlow(roleId, order.getOrderId(), matchedDetails);
                            }
                            // The return keeps the empty-result branch below from also running.
                            return;
                        }
                        UniSdkUtils.d(TAG, "querySkuDetailsAsync empty");
                        try {
                            extraJson.putOpt("step", "GetProductInfo");
                            extraJson.putOpt("func", "SkuDetailsResponseListener.onSkuDetailsResponse");
                            extraJson.putOpt("raw_code", billingResult.getResponseCode());
                            extraJson.putOpt("raw_msg", billingResult.getDebugMessage());
                            extraJson.putOpt("payCode", payCode);
                            extraJson.put("res_code", 400);
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(order, extraJson.toString());
                        // An empty or failed query ends the order with status 3 through
                        // checkOrderDone; the order stays in orderInfoList.
                        order.setOrderStatus(3);
                        checkOrderDone(order);
                    }
                });
            }
        } else {
            // getNotSupportTip supplies a string resource id, so the toast shows the
            // not_support_google_iap text.
            Toast.makeText(myCtx, getNotSupportTip(), Toast.LENGTH_SHORT).show();
        }
    }

    // 以 "NOT" 开头的列表为禁用币种，否则为允许币种
    private boolean checkCurrency(OrderInfo order, String payCode, String itemType) {
        // Decides whether the cached SkuDetails currency passes a ';'-separated list taken from
        // the order, or from the PRICE_LOCALE_ID property when the order's value is empty. With no
        // cached details or no list, the order passes. Matching is substring containment; for
        // currency KRW, "NOTJPY;KRW" gives false, "NOT;USD" gives true, "USD;EUR" gives false and
        // "USD;KRW" gives true.
        boolean currencyOK = true;
        SkuDetails skuDtls = skuDetailsMap.get(payCode);
        if (skuDtls == null) {
            UniSdkUtils.d(TAG, "skuDetailsMap not contain " + payCode);
            return currencyOK;
        }
        String currencyCode = skuDtls.getPriceCurrencyCode();
        UniSdkUtils.d(TAG, "currencyCode = " + currencyCode);
        String priceLocaleIdStr = getArrPriceLocaleId(order);
        if (TextUtils.isEmpty(priceLocaleIdStr)) {
            priceLocaleIdStr = SdkMgr.getInst().getPropStr("PRICE_LOCALE_ID");
        }
        if (!TextUtils.isEmpty(priceLocaleIdStr)) {
            String[] arrPriceLocaleId = priceLocaleIdStr.split(";");
            if (arrPriceLocaleId != null && arrPriceLocaleId.length > 0) {
                if (arrPriceLocaleId[0].startsWith("NOT")) {
                    // In deny mode the leading "NOT" element is scanned too, so a code written
                    // inside it, like JPY in "NOTJPY", is also denied.
                    for (String localeId : arrPriceLocaleId) {
                        if (localeId.contains(currencyCode)) {
                            return false;
                        }
                    }
                    return currencyOK;
                }
                // Allow mode: the currency must appear in at least one element, otherwise
                // currencyOK becomes false.
                boolean found = false;
                for (String localeId : arrPriceLocaleId) {
                    if (localeId.contains(currencyCode)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    currencyOK = false;
                }
            }
        }
        return currencyOK;
    }

    // 通过反射调用，兼容没有该方法的 OrderInfo 版本
    private String getArrPriceLocaleId(OrderInfo order) {
        // Calls getArrPriceLocaleId on OrderInfo through reflection and converts the result with
        // String.valueOf; any reflection failure, including the method being absent, is printed
        // and yields "", which makes checkCurrency fall back to the PRICE_LOCALE_ID property.
        try {
            Class<?> clz = Class.forName("com.netease.ntunisdk.base.OrderInfo");
            Method method = clz.getDeclaredMethod("getArrPriceLocaleId");
            return String.valueOf(method.invoke(order));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public Map<String, String> getJfPaylMap(OrderInfo order) {
        // Builds extra payment parameters: client_cny only when SkuDetails for the order's Play
        // sku are already cached, plus the IS_DEVICE_ROOTED property, device model and OS version.
        // Without initRes it logs the not-supported text and returns an empty map.
        Map<String, String> sdkParams = new HashMap<>();
        if (initRes) {
            Map<String, String> sdkPids = order.getSdkPids();
            String payCode = "";
            // Unlike checkOrder, a null sdkPids map is tolerated here and falls back to the
            // product id.
            if (sdkPids != null) {
                payCode = sdkPids.get(getChannel());
            }
            if (TextUtils.isEmpty(payCode)) {
                payCode = order.getProductId();
            }
            SkuDetails skuDtls = skuDetailsMap.get(payCode);
            if (skuDtls != null) {
                sdkParams.put("client_cny", skuDtls.getPriceCurrencyCode());
            }
            sdkParams.put("is_jail_break", SdkMgr.getInst().getPropStr("IS_DEVICE_ROOTED"));
            sdkParams.put("devname", UniSdkUtils.getMobileModel());
            sdkParams.put("os_ver", UniSdkUtils.getMobileVersion());
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
        return sdkParams;
    }

    @Override
    public void logout() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public  String getChannel() {
        return "google_play";
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void exit() {
        // Destroys the billing client and clears both lists in memory only; the files keep their
        // contents, so a later init restores them.
        UniSdkUtils.d(TAG, "exit...");

        if(mBillingManager!=null) {
            mBillingManager.destroy();
        }

        if(purchaseList!=null) {
            purchaseList.clear();
        }
        if(orderInfoList!=null){
            orderInfoList.clear();
        }

        resetFields();
    }

    private void addPurchase(Purchase newP) {
        purchaseList.add(newP);
    }

    private void writeObject(){
        // Serialises the whole purchaseList into SdkGoogleplayPurchaseOrder under the app files
        // directory, replacing the previous file; getFD().sync() forces the bytes to storage
        // before close so a crash right after does not lose them. IO errors are printed and the
        // in-memory list is kept.
        UniSdkUtils.d(TAG, "writeObject, purchase count:" + purchaseList.size());

        ObjectOutputStream objectOut = null;
        FileOutputStream fileOut;
        try {
            String filePath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            File f = new File(filePath);
            // mkdirs runs only when the files directory does not exist yet, so the output stream
            // has a directory to open in.
            if (!f.exists()) {
                UniSdkUtils.d(TAG, filePath + " not exists");
                f.mkdirs();
            }

            String fileName = filePath  + File.separator + "SdkGoogleplayPurchaseOrder";
            fileOut = new FileOutputStream(fileName);

            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(purchaseList);
            fileOut.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void writeObjectOrderInfo(){
        // Same write as writeObject, for orderInfoList into the SdkGoogleplayOrderInfo file;
        // OrderInfo has to be Serializable for ObjectOutputStream to accept it.
        UniSdkUtils.d(TAG, "writeObject, OrderInfo count:" + orderInfoList.size());

        ObjectOutputStream objectOut = null;
        FileOutputStream fileOut;
        try {
            String filePath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            File f = new File(filePath);
            if (!f.exists()) {
                UniSdkUtils.d(TAG, filePath + " not exists");
                f.mkdirs();
            }

            String fileName = filePath  + File.separator + "SdkGoogleplayOrderInfo";
            fileOut = new FileOutputStream(fileName);

            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(orderInfoList);
            fileOut.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<Purchase> readObject() {
        // Reads the list written by writeObject; a missing file, corrupt stream or unknown class
        // leaves the returned list empty instead of throwing. try-with-resources closes both
        // streams, and each restored purchase is logged.
        List<Purchase> list = new ArrayList<>();
        try {
            String filePath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath()
                    + File.separator + "SdkGoogleplayPurchaseOrder";
            File f = new File(filePath);
            if (f.exists()) {
                try (FileInputStream fis = new FileInputStream(f);
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    Object obj = ois.readObject();
                    if (obj != null) {
                        // The unchecked cast relies on the file holding the ArrayList that
                        // writeObject stored.
                        list = (ArrayList<Purchase>) obj;
                        UniSdkUtils.d(TAG, "Purchase read success");
                    }
                }
            } else {
                UniSdkUtils.d(TAG, filePath +  " not exists");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        UniSdkUtils.d(TAG, "history purchase:");
        UniSdkUtils.d(TAG, "Purchase Count: " + list.size());
        for (Purchase p : list) {
            UniSdkUtils.d(TAG, "purchase:" + p.toString());
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private List<OrderInfo> readObjectOrderInfo() {
        // Mirror of readObject for the OrderInfo file, with the same empty-list result on any
        // failure.
        List<OrderInfo> list = new ArrayList<>();
        try {
            String filePath = myCtx.getApplicationContext().getFilesDir().getAbsolutePath()
                    + File.separator + "SdkGoogleplayOrderInfo";
            File f = new File(filePath);
            if (f.exists()) {
                try (FileInputStream fis = new FileInputStream(f);
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    Object obj = ois.readObject();
                    if (obj != null) {
                        list = (ArrayList<OrderInfo>) obj;
                        UniSdkUtils.d(TAG, "OrderInfo read success");
                    }
                }
            } else {
                UniSdkUtils.d(TAG, filePath +  " not exists");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        UniSdkUtils.d(TAG, "history OrderInfo:");
        UniSdkUtils.d(TAG, "OrderInfo Count: " + list.size());
        for (OrderInfo p : list) {
            UniSdkUtils.d(TAG, "OrderInfo:" + p.toString());
        }
        return list;
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; this class takes no action on activity results.
        UniSdkUtils.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    }

    @Override
    public void querySkuDetails(String itemType, List<String> sku) {
        // Public product query: copies the ids, sends them in one async call, caches every
        // returned SkuDetails and hands SkuDetailsInfo objects, with the price in micros as a
        // decimal string, to querySkuDetailsDone. An empty or failed result fires no callback.
        UniSdkUtils.d(TAG, "call querySkuDetails");
        if(initRes) {
            StringBuilder sb = new StringBuilder();
            List<String> skuList = new ArrayList<>();
            for(String s : sku) {
                skuList.add(s);
                sb.append(" ").append(s);
            }
            UniSdkUtils.d(TAG, "ids:" + sb.toString());

            // Any itemType other than subs, compared ignoring case, becomes inapp; for example
            // "consumable" or null both become inapp.
            if(!BillingClient.SkuType.SUBS.equalsIgnoreCase(itemType)) {
                itemType = BillingClient.SkuType.INAPP;
            }
            UniSdkUtils.d(TAG, "itemType:" + itemType);

            mBillingManager.querySkuDetailsAsync(itemType, skuList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    UniSdkUtils.d(TAG, "responseCode:" + billingResult.getResponseCode());
                    if(list != null && !list.isEmpty()) {
                        UniSdkUtils.d(TAG, "SkuDetails list size:" + list.size());
                        List<SkuDetailsInfo> skuDetailsInfoList = new ArrayList<>();
                        for(SkuDetails skuDetails : list) {
                            //保存商品查询结果
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            SkuDetailsInfo skuDetailsInfo = new SkuDetailsInfo(
                                    skuDetails.getSku(),
                                    skuDetails.getType(),
                                    skuDetails.getPrice(),
                                    Long.toString(skuDetails.getPriceAmountMicros()),
                                    skuDetails.getPriceCurrencyCode(),
                                    skuDetails.getTitle(),
                                    skuDetails.getDescription()
                                    );
                            UniSdkUtils.d(TAG, skuDetailsInfo.toString());
                            skuDetailsInfoList.add(skuDetailsInfo);
                        }
                        querySkuDetailsDone(skuDetailsInfoList);
                    }
                }
            });
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
    }

    @Override
    public void queryInventory() {
        // Runs the restore query only when the ENABLE_GOOGE_PLAY_PROMO_CODES feature is absent;
        // with the feature present this call does nothing here.
        UniSdkUtils.d(TAG, "queryInventory...");
        boolean enable = SdkMgr.getInst().hasFeature("ENABLE_GOOGE_PLAY_PROMO_CODES");
        UniSdkUtils.d(TAG, "promo codes:" + enable);
        if(!enable) {
            queryInventory4PromoCodes();
        }
    }

    @Override
    protected void queryInventory4PromoCodes() {
        // Logs a restore step with no order attached and asks BillingManager for owned purchases;
        // the answer comes back in onQueryPurchasesFinished.
        if(initRes) {
            UniSdkUtils.d(TAG, "queryInventory4PromoCodes...");
            JSONObject extraJson = new JSONObject();
            try {
                extraJson.putOpt("step", "UpdateTransaction_restored");
                extraJson.putOpt("func", "queryInventory4PromoCodes");
                extraJson.putOpt("channel", getChannel());
                extraJson.put("res_code", 200);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(null, extraJson.toString());
            mBillingManager.queryPurchases();
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
    }

    private int getNotSupportTip() {
        // Looks up the not_support_google_iap string resource by name in the app package;
        // getIdentifier returns 0 when no such resource exists.
        return myCtx.getResources().getIdentifier("not_support_google_iap", "string", myCtx.getPackageName());
    }

    private String getNotSupportTipStr() {
        return myCtx.getString(getNotSupportTip());
    }

    @Override
    public void consume(OrderInfo order) {
        // Clears local records of a finished order: every matching Purchase and every cached
        // OrderInfo with the same order id is dropped, both files are rewritten and Check_end is
        // logged. The Play-side consume and acknowledge were already requested in
        // consumeAndAcknowledge. Both scans run inside synchronized(purchaseList), which excludes
        // only other code synchronizing on that same list object.
        UniSdkUtils.d(TAG, "consume order:" + order.toString());

        if (initRes) {
            UniSdkUtils.d(TAG, "removeCheckedOrders...");
            synchronized (purchaseList) {
                List<Purchase> consumedPurchases = new ArrayList<>();
                // A purchase matches when the order id equals its developer payload, or when the
                // order id or orderEtc equals its original json or that json in Base64.DEFAULT
                // form, line breaks included. getCheckedOrders puts the original json in orderEtc,
                // so orders it produced match by that route as well.
                for (Purchase p : purchaseList) {
                    // 按 orderId、原始 json 或其 Base64 编码匹配待消耗的购买记录
                    if (((!TextUtils.isEmpty(order.getOrderId())) && order.getOrderId().equals(p.getDeveloperPayload()))
                            || p.getOriginalJson().equals(order.getOrderId())
                            || p.getOriginalJson().equals(order.getOrderEtc())
                            || Base64.encodeToString(p.getOriginalJson().getBytes(), Base64.DEFAULT).equals(order.getOrderId())
                            || Base64.encodeToString(p.getOriginalJson().getBytes(), Base64.DEFAULT).equals(order.getOrderEtc())) {
                        consumedPurchases.add(p);
                        UniSdkUtils.d(TAG, "orderid:" + order.getOrderId() + ",orderEtc:" + order.getOrderEtc() + ",consume purchase:" + p);
                    }
                }
                UniSdkUtils.d(TAG, "consume size:" + consumedPurchases.size());
                purchaseList.removeAll(consumedPurchases);

                // Order ids are compared exactly, and every cached order carrying that id is
                // removed, not just the first.
                List<OrderInfo> consumedOrders = new ArrayList<>();
                for (OrderInfo oi : orderInfoList) {
                    if (oi.getOrderId().equals(order.getOrderId())) {
                        consumedOrders.add(oi);
                        UniSdkUtils.d(TAG, "consume OrderInfo:" + oi);
                    }
                }

                UniSdkUtils.d(TAG, "consume size:" + consumedOrders.size());
                orderInfoList.removeAll(consumedOrders);

                writeObject();
                writeObjectOrderInfo();

                JSONObject extraJson = new JSONObject();
                try {
                    extraJson.putOpt("step", "Check_end");
                    extraJson.putOpt("func", "consume");
                    extraJson.put("res_code", 200);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                }
                saveClientLog(order, extraJson.toString());
            }
        } else {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
        }
    }

    @Override
    public void removeCheckedOrders(String orderId) {
        // Builds a throwaway OrderInfo carrying only the given order id and delegates to consume,
        // so purchases are found by comparing that id with the developer payload, the original
        // json or its Base64 form.
        OrderInfo oi = new OrderInfo("undefine");
        oi.setOrderId(orderId);
        consume(oi);
    }

    // 返回尚未消耗的购买记录对应的订单
    @Override
    public List<OrderInfo> getCheckedOrders() {
        // Each unconsumed purchase becomes a new OrderInfo with status 2, the developer payload as
        // order id, the original json as orderEtc and the signature, plus user data from the first
        // cached order with that id. Nothing is removed here, so repeated calls return the same
        // orders until consume runs.
        UniSdkUtils.d(TAG, "getCheckedOrders...");
        List<OrderInfo> resList = new ArrayList<>();
        for(Purchase p : purchaseList) {
            UniSdkUtils.d(TAG, "getCheckedOrders:" + p.toString());
            OrderInfo orderInfo = new OrderInfo(p.getSku());

            resetPid(orderInfo, p);

            for (OrderInfo oi : orderInfoList) {
                if (oi.getOrderId().equals(p.getDeveloperPayload())) {
                    orderInfo.setUserData(oi.getUserData());
                    break;
                }
            }
            if (TextUtils.isEmpty(orderInfo.getUserData())) {
                UniSdkUtils.e(TAG, "orderInfo.getUserData() empty");
            } else {
                UniSdkUtils.d(TAG, "orderInfo.getUserData():" + orderInfo.getUserData());
            }

            orderInfo.setOrderId(p.getDeveloperPayload());
            // The purchase's account id fills the user name only when the new order has none.
            if (TextUtils.isEmpty(orderInfo.getUserName()))
                orderInfo.setUserName(p.getAccountId());
            orderInfo.setOrderEtc(p.getOriginalJson());
            orderInfo.setSignature(p.getSignature());
            orderInfo.setOrderStatus(2);
            orderInfo.setOrderChannel(getChannel());
            resList.add(orderInfo);
        }
        return resList;
    }

    private boolean resetPid(OrderInfo orderInfo,Purchase p){
        // Maps a Play sku back to the game's registered product id: when the sku is not itself
        // registered and the product list is non-empty, each registered product's google_play
        // sdkPid is compared and the first match becomes productId. Returns true when the sku is
        // registered or the list is empty, otherwise only on a match. Example: registered "gem100"
        // with google_play pid "p.gem100" and purchase sku "p.gem100" gives productId "gem100".
        // Callers ignore the result.
        boolean match = true;
        Hashtable<String, OrderInfo.ProductInfo> pList = OrderInfo.getProductList();

        if (!OrderInfo.hasProduct(p.getSku()) && pList != null && !pList.isEmpty()) {
            UniSdkUtils.d(TAG, "check reg product id");
            for (String regPid : pList.keySet()) {
                match = false;
                OrderInfo.ProductInfo pInfo = pList.get(regPid);
                Map<String, String> sdkPids = pInfo.sdkPids;
                if (sdkPids != null && !sdkPids.isEmpty()) {
                    UniSdkUtils.d(TAG, "sdkPids length:" + sdkPids.size());
                    for (String key : sdkPids.keySet()) {
                        if (key.equals(getChannel()) && p.getSku().equals(sdkPids.get(key))) {
                            match = true;
                            break;
                        }
                    }
                }
                if (match) {
                    UniSdkUtils.d(TAG, "check reg product id:" + regPid);
                    orderInfo.setProductId(regPid);
                    break;
                }
            }
        }

        return match;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        // Reports "3.0.0(1)".
        return SDK_VERSION + "(1)";
    }

    @Override
    public void extendFunc(String json){
        // Dispatches game calls by methodId: getGiftcardOrder turns the supplied orderInfo JSON
        // into an OrderInfo and creates its server order through giftcardGas3CreateOrder;
        // querySkuDetails passes a ';'-separated sku string to the private variant, which answers
        // through extendFuncCall. Other ids are ignored, and malformed JSON is only logged.
        try {
            JSONObject obj = new JSONObject(json);
            String method = obj.optString("methodId");
            UniSdkUtils.d(TAG, "extendFunc:" + method);
            if("getGiftcardOrder".equals(method)) {
                OrderInfo orderInfo = OrderInfo.jsonStr2Obj(obj.optJSONObject("orderInfo").toString());
                if(orderInfo != null) {
                    giftcardGas3CreateOrder(orderInfo);
                } else {
                    UniSdkUtils.d(TAG, "extendFunc getGiftcardOrder orderInfo null");
                }
            } else if("querySkuDetails".equals(method)) {
                if(initRes) {
                    String itemType = obj.optString("itemType");
                    String skus = obj.optString("skus");//;号分割
                    querySkuDetails(itemType, skus);
                } else {
                    UniSdkUtils.e(TAG, getNotSupportTipStr());
                }
            }
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
        }
    }

    private void giftcardGas3CreateOrder(final OrderInfo orderInfo) {
        // Asks JfGas to create a server order for a restored purchase; on code 200 the returned sn
        // becomes the order id, on any other code or an unparsable reply the status becomes 3.
        // checkOrderDone runs in every case once the callback arrives.
        UniSdkUtils.d(TAG, "orderInfo pid:" + orderInfo.getProductId());
        // create gas3 order
        JfGas gas3 = new JfGas((SdkBase) SdkMgr.getInst());
        gas3.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
            @Override
            public void callbackResult(String res) {
                try {
                    JSONObject json = new JSONObject(res);
                    int code = json.optInt("code");
                    if(200 == code) {
                        String sn = json.optString("sn");
                        orderInfo.setOrderId(sn);
                    } else {
                        orderInfo.setOrderStatus(3);
                    }
                } catch (JSONException e) {
                    UniSdkUtils.e(TAG, "promo codes createorder fail:" + e.getMessage());
                    orderInfo.setOrderStatus(3);
                }
                checkOrderDone(orderInfo);
            }
        });
    }

    private void querySkuDetails(String itemType, String skus) {
        // Private variant used by extendFunc: an empty itemType or skus, or no initRes, returns
        // early with no reply. For skus "a;b" the query is ["a","b"]; the reply is a JSON object
        // with methodId "querySkuDetails" and result holding the product array as a string, "[]"
        // when nothing came back. Unlike the public variant, results are not put into
        // skuDetailsMap.
        if(TextUtils.isEmpty(itemType)) {
            UniSdkUtils.d(TAG, "itemType is empty");
            return;
        }
        if(TextUtils.isEmpty(skus)) {
            UniSdkUtils.d(TAG, "skus is empty");
            return;
        }
        if(!initRes) {
            UniSdkUtils.e(TAG, getNotSupportTipStr());
            return;
        }
        String[] skuArr = skus.split(";");
        UniSdkUtils.d(TAG, "skuArr:" + Arrays.toString(skuArr));
        List<String> skuList = new ArrayList<>();
        for(String s : skuArr) {
            skuList.add(s);
        }

        if(!BillingClient.SkuType.SUBS.equalsIgnoreCase(itemType)) {
            itemType = BillingClient.SkuType.INAPP;
        }
        UniSdkUtils.d(TAG, "itemType:" + itemType);
        mBillingManager.querySkuDetailsAsync(itemType, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                UniSdkUtils.d(TAG, "responseCode:" + billingResult.getResponseCode());
                JSONObject callbackObj = new JSONObject();
                JSONArray result = new JSONArray();
                try {
                    callbackObj.put("methodId", "querySkuDetails");
                    if(!(list == null || list.isEmpty())) {
                        for(SkuDetails sdkDetail : list) {
                            JSONObject listObj = new JSONObject();
                            listObj.put("productId", sdkDetail.getSku());
                            listObj.put("price", sdkDetail.getPrice());
                            //商品金额的微单位。
                            listObj.put("priceAmountMicros", Long.toString(sdkDetail.getPriceAmountMicros()));
                            listObj.put("priceCurrencyCode", sdkDetail.getPriceCurrencyCode());
                            listObj.put("title", sdkDetail.getTitle());
                            listObj.put("description", sdkDetail.getDescription());
                            result.put(listObj);
                        }
                    }
                    callbackObj.put("result", result.toString());
                    extendFuncCall(callbackObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBillingClientSetupFinished() {
        // Gate for the whole class: any non-OK setup code keeps pay calls in their not-supported
        // branches.
        int finishCode = mBillingManager.getBillingClientResponseCode();
        UniSdkUtils.d(TAG, "onBillingClientSetupFinished code:" + finishCode);
        if(finishCode == BillingClient.BillingResponseCode.OK) {
            // google 初始化完成
            initRes = true;
        } else {
            initRes = false;
        }
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        // Only logs; local purchase records are removed by consume, not here.
        UniSdkUtils.d(TAG, "onConsumeFinished. token: " + token + ", result: " + result);
    }

    @Override
    public void onAcknowledgePurchaseFinished(String token, int result) {
        // Only logs the acknowledge outcome for the token.
        UniSdkUtils.d(TAG, "onAcknowledgePurchaseFinished. token: " + token + ", result: " + result);
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<com.android.billingclient.api.Purchase> purchases) {
        // Handles the purchase flow result. On OK, purchases not already held are appended and
        // written to disk, then each becomes an OrderInfo with status 2, filled from the cached
        // order whose id equals its developer payload, is consumed and acknowledged on Play and
        // reported through checkOrderDone. Otherwise checkOrderInfo gets status 11 for a user
        // cancel or 3 for any other code, is dropped from orderInfoList and reported.
        JSONObject extraJson = new JSONObject();
        try {
            extraJson.putOpt("step", "UpdateTransaction");
            extraJson.putOpt("func", "onPurchasesUpdated");
            extraJson.putOpt("raw_code", resultCode);
            extraJson.put("res_code", 100);
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        // The entry log is written before the result code is checked, so every result, success or
        // not, leaves a res_code 100 record.
        saveClientLog(checkOrderInfo, extraJson.toString());
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            List<Purchase> list = toUniPurchase(purchases);
            // Written to disk before any report, so the purchase is still held for
            // getCheckedOrders or a restore if the process dies before consume.
            purchaseList.addAll(list);
            writeObject();
            try {
                extraJson.putOpt("step", "UpdateTransaction");
                extraJson.putOpt("func", "onPurchasesUpdated");
                extraJson.putOpt("raw_code", resultCode);
                extraJson.put("res_code", 200);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(checkOrderInfo, extraJson.toString());
            UniSdkUtils.d(TAG, "PurchasesUpdate count:" + list.size());
            for (Purchase p : list) {
                OrderInfo orderInfo = new OrderInfo(p.getSku());
                resetPid(orderInfo, p);
                if(!TextUtils.isEmpty(p.getDeveloperPayload())) {//游戏透传了 orderId
                    // Only the first cached order with the same id is used; its non-empty uid,
                    // aid, server id, user name and QR params are copied over, and QR params also
                    // mark the order as a web payment.
                    for (OrderInfo oi : orderInfoList) {
                        if (oi.getOrderId().equals(p.getDeveloperPayload())) {
                            orderInfo.setUserData(oi.getUserData());
                            // 从缓存的订单补全透传信息
                            if (!TextUtils.isEmpty(oi.getUid())) {
                                orderInfo.setUid(oi.getUid());
                            }
                            if (!TextUtils.isEmpty(oi.getAid())) {
                                orderInfo.setAid(oi.getAid());
                            }
                            if (!TextUtils.isEmpty(oi.getServerId())) {
                                orderInfo.setServerId(oi.getServerId());
                            }
                            if (!TextUtils.isEmpty(oi.getUserName())) {
                                orderInfo.setUserName(oi.getUserName());
                            }
                            if (!TextUtils.isEmpty(oi.getQrCodeParams())) {
                                orderInfo.setQrCodeParams(oi.getQrCodeParams());
                                orderInfo.setIsWebPayment(true);
                            }
                            break;
                        }
                    }
                }
                if (TextUtils.isEmpty(orderInfo.getUserData())) {
                    UniSdkUtils.e(TAG, "orderInfo.getUserData() empty");
                } else {
                    UniSdkUtils.d(TAG, "orderInfo.getUserData():" + orderInfo.getUserData());
                }

                orderInfo.setOrderId(p.getDeveloperPayload());
                if (TextUtils.isEmpty(orderInfo.getUserName()))
                    orderInfo.setUserName(p.getAccountId());
                orderInfo.setOrderEtc(p.getOriginalJson());
                orderInfo.setSignature(p.getSignature());
                orderInfo.setOrderChannel(getChannel());
                orderInfo.setOrderStatus(2);

                // Consume and acknowledge are both requested on Play before the game hears of the
                // order; the local Purchase record stays until consume(OrderInfo) is called.
                consumeAndAcknowledge(p);
                checkOrderDone(orderInfo);
            }

            try {
                extraJson.putOpt("step", "UpdateTransaction");
                extraJson.putOpt("func", "onPurchasesUpdated");
                extraJson.putOpt("raw_code", resultCode);
                extraJson.put("res_code", 300);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(checkOrderInfo, extraJson.toString());

        } else {
            // Handle any other error codes.
            if(resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // 用户点击取消
                checkOrderInfo.setOrderStatus(11);
                UniSdkUtils.d(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            }else {
                checkOrderInfo.setOrderStatus(3);
                UniSdkUtils.d(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
            }
            try {
                extraJson.putOpt("step", "UpdateTransaction");
                extraJson.putOpt("func", "onPurchasesUpdated");
                extraJson.putOpt("raw_code", resultCode);
                extraJson.put("res_code", 400);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(checkOrderInfo, extraJson.toString());
            UniSdkUtils.d(TAG, "orderInfoList.remove(orderInfo)");
            // The failed order is dropped from the cache and the file rewritten, so it cannot fill
            // a later purchase's data.
            if(checkOrderInfo != null) {
                orderInfoList.remove(checkOrderInfo);
                writeObjectOrderInfo();
            }
            checkOrderDone(checkOrderInfo);
        }
    }
    
    private void subGiftcard(OrderInfo orderInfo, Purchase p, JSONObject extraJson) {
        // Reports one restored purchase: fills the OrderInfo from the first cached order whose id
        // equals the developer payload, sets status 10, logs, and requests consume and acknowledge
        // on Play. The order id then comes from the payload if present; otherwise, with the
        // UNISDK_JF_GAS3 feature, from a server order made by giftcardGas3CreateOrder, possibly
        // through the game first; otherwise from a local "giftcard_" id.
        UniSdkUtils.d(TAG, "subGiftcard...");
        for (OrderInfo oi : orderInfoList) {
            if (oi.getOrderId().equals(p.getDeveloperPayload())) {
                orderInfo.setUserData(oi.getUserData());
                // 从缓存的订单补全透传信息
                if (!TextUtils.isEmpty(oi.getUid())) {
                    orderInfo.setUid(oi.getUid());
                }
                if (!TextUtils.isEmpty(oi.getAid())) {
                    orderInfo.setAid(oi.getAid());
                }
                if (!TextUtils.isEmpty(oi.getServerId())) {
                    orderInfo.setServerId(oi.getServerId());
                }
                if (!TextUtils.isEmpty(oi.getUserName())) {
                    orderInfo.setUserName(oi.getUserName());
                }
                if (!TextUtils.isEmpty(oi.getQrCodeParams())) {
                    orderInfo.setQrCodeParams(oi.getQrCodeParams());
                    orderInfo.setIsWebPayment(true);
                }
                break;
            }
        }
        if (TextUtils.isEmpty(orderInfo.getUserData())) {
            UniSdkUtils.e(TAG, "orderInfo.getUserData() empty");
        } else {
            UniSdkUtils.d(TAG, "orderInfo.getUserData():" + orderInfo.getUserData());
        }

        orderInfo.setOrderId(p.getDeveloperPayload());
        orderInfo.setOrderEtc(p.getOriginalJson());
        orderInfo.setSignature(p.getSignature());

        orderInfo.setOrderStatus(10);
        orderInfo.setOrderChannel(getChannel());

        saveClientLog(orderInfo, extraJson.toString());

        consumeAndAcknowledge(p);

        if(SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
            UniSdkUtils.d(TAG, "using gas3");
            if(TextUtils.isEmpty(orderInfo.getOrderId())) {
                // promo codes create gas3
                int giftcardOrder = SdkMgr.getInst().getPropInt("ENABLE_GET_GIFTCATD_ORDER", 0);
                // When ENABLE_GET_GIFTCATD_ORDER is 1 the game is asked through extendFuncCall
                // with methodId getGiftcardOrder, the same id extendFunc accepts, so a reply
                // carrying orderInfo reaches giftcardGas3CreateOrder, which then calls
                // checkOrderDone. A JSON error falls back to creating the order directly.
                if (1 == giftcardOrder) {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.putOpt("methodId", "getGiftcardOrder");
                        jsonObj.putOpt("orderInfo", OrderInfo.obj2Json(orderInfo));
                        extendFuncCall(jsonObj.toString());
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "extendFuncCall getGiftcardOrder exception");
                        e.printStackTrace();
                        giftcardGas3CreateOrder(orderInfo);
                    }
                } else {
                    giftcardGas3CreateOrder(orderInfo);
                }
            } else {
                checkOrderDone(orderInfo);
            }
        } else {
            UniSdkUtils.d(TAG, "using gas2");
            if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                UniSdkUtils.d(TAG, "gen unisdkOrderId");
                // The random id is used only when Play gives no order id; a Play order id "abc"
                // yields "giftcard_abc".
                String unisdkOrderId = "giftcard_" + UUID.randomUUID().toString();
                if (!TextUtils.isEmpty(p.getOrderId())) {
                    UniSdkUtils.d(TAG, "unisdkOrderId = google play order id");
                    unisdkOrderId = "giftcard_" + p.getOrderId();
                }
                orderInfo.setOrderId(unisdkOrderId);
            }
            checkOrderDone(orderInfo);
        }
    }

    @Override
    public void onQueryPurchasesFinished(int resultCode, List<com.android.billingclient.api.Purchase> purchases) {
        // Handles the restore query. A non-OK code is only logged. On OK, purchases not already
        // held are appended and written to disk, then the whole purchaseList, including purchases
        // loaded from disk or reported earlier, is walked and each goes to subGiftcard with its
        // sku mapped to a registered product id. When the product list is still empty,
        // JfGas.queryProduct is called per purchase and the mapping and subGiftcard run in its
        // callback.
        UniSdkUtils.d(TAG, "Query inventory finished.");
        JSONObject extraJson = new JSONObject();
        try {
            extraJson.putOpt("step", "QueryInventoryFinishedListener");
            extraJson.putOpt("func", "onQueryPurchasesFinished");
            extraJson.putOpt("raw_code", resultCode);
            extraJson.putOpt("channel", getChannel());
            extraJson.put("res_code", 100);
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extraJson.toString());
        if (resultCode != BillingClient.BillingResponseCode.OK) {
            try {
                extraJson.putOpt("step", "QueryInventoryFinishedListener");
                extraJson.putOpt("func", "onQueryPurchasesFinished");
                extraJson.putOpt("raw_code", resultCode);
                extraJson.put("res_code", 400);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(null, extraJson.toString());
            UniSdkUtils.d(TAG, "Failed to query inventory, resultCode:" + resultCode);
        } else {
            List<Purchase> list = toUniPurchase(purchases);
            UniSdkUtils.d(TAG, "Query inventory count:" + list.size());
            purchaseList.addAll(list);
            writeObject();
            try {
                extraJson.putOpt("step", "QueryInventoryFinishedListener");
                extraJson.putOpt("func", "onQueryPurchasesFinished");
                extraJson.putOpt("raw_code", resultCode);
                extraJson.put("raw_size", list.size());
                extraJson.put("res_code", 200);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(null, extraJson.toString());
            // raw_size is removed so it does not appear in the later log entries that reuse this
            // object.
            if(extraJson.has("raw_size")) {
                extraJson.remove("raw_size");
            }
            // extraJson is one object shared by this loop and every queryProduct callback, so each
            // log written later carries whatever fields were put on it last.
            for (Purchase p : purchaseList) {
                UniSdkUtils.d(TAG, "checkOrderDone inventory:" + p.toString());
                final OrderInfo orderInfo = new OrderInfo(p.getSku());
                boolean match = true;
                Hashtable<String, OrderInfo.ProductInfo> pList = OrderInfo.getProductList();
                // Same sku-to-product mapping as resetPid, done inline against the currently
                // loaded product list.
                if (pList != null && !pList.isEmpty()) {
                    // 将谷歌 sku 映射回游戏注册的商品 id
                    if (!OrderInfo.hasProduct(p.getSku())) {
                        UniSdkUtils.d(TAG, "check reg product id");
                        for (String regPid : pList.keySet()) {
                            match = false;
                            OrderInfo.ProductInfo pInfo = pList.get(regPid);
                            Map<String, String> sdkPids = pInfo.sdkPids;
                            if (sdkPids != null && !sdkPids.isEmpty()) {
                                UniSdkUtils.d(TAG, "sdkPids length:" + sdkPids.size());
                                for (String key : sdkPids.keySet()) {
                                    if (key.equals(getChannel()) && p.getSku().equals(sdkPids.get(key))) {
                                        match = true;
                                        break;
                                    }
                                }
                            }
                            if (match) {
                                UniSdkUtils.d(TAG, "check reg product id:" + regPid);
                                orderInfo.setProductId(regPid);
                                break;
                            }
                        }
                    }
                    subGiftcard(orderInfo, p, extraJson);
                } else {
                    // The callback reads OrderInfo.getProductList() again, relying on queryProduct
                    // to have loaded it; a still-empty list leaves the Play sku as the product id.
                    UniSdkUtils.d(TAG, "pList is empty, call gas3.queryProduct...");
                    JfGas gas3 = new JfGas((SdkBase) SdkMgr.getInst());
                    gas3.queryProduct(new JfGas.QueryProductCallback() {
                        @Override
                        public void callbackResult() {
                            UniSdkUtils.d(TAG, "check reg product id on callbackResult");

                            boolean match = true;
                            Hashtable<String, OrderInfo.ProductInfo> pList = OrderInfo.getProductList();

                            UniSdkUtils.d(TAG, "p.getSku()=" + p.getSku() + ", pList.size()=" + (pList == null ? 0 : pList.size()));

                            if (!OrderInfo.hasProduct(p.getSku()) && pList != null && !pList.isEmpty()) {
                                for (String regPid : pList.keySet()) {
                                    match = false;
                                    OrderInfo.ProductInfo pInfo = pList.get(regPid);
                                    Map<String, String> sdkPids = pInfo.sdkPids;
                                    UniSdkUtils.d(TAG, "regPid=" + regPid + "sdkPids=" + sdkPids);
                                    if (sdkPids != null && !sdkPids.isEmpty()) {
                                        UniSdkUtils.d(TAG, "sdkPids length:" + sdkPids.size());
                                        for (String key : sdkPids.keySet()) {
                                            if (key.equals(getChannel()) && p.getSku().equals(sdkPids.get(key))) {
                                                match = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (match) {
                                        UniSdkUtils.d(TAG, "check reg product id:" + regPid);
                                        orderInfo.setProductId(regPid);
                                        break;
                                    }
                                }
                            }

                            // Checkorder done
                            subGiftcard(orderInfo, p, extraJson);

                            try {
                                extraJson.putOpt("step", "QueryInventoryFinishedListener");
                                extraJson.putOpt("func", "QueryProductCallback.callbackResult");
                                extraJson.put("res_code", 500);
                            } catch (JSONException e) {
                                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                            }
                            saveClientLog(null, extraJson.toString());
                        }
                    });
                }
            }
            // Res code 300 marks the end of the loop; logs and reports from queryProduct callbacks
            // may arrive after this entry.
            try {
                extraJson.putOpt("step", "QueryInventoryFinishedListener");
                extraJson.putOpt("func", "QueryInventoryFinishedListener.onQueryInventoryFinished");
                extraJson.putOpt("raw_code", resultCode);
                extraJson.put("res_code", 300);
            } catch (JSONException e) {
                UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
            }
            saveClientLog(null, extraJson.toString());
            UniSdkUtils.d(TAG, "Initial inventory query finished; checkOrderDone");
        }
    }

    private void consumeAndAcknowledge(Purchase p){
        // Requests both a consume and an acknowledge for the same token, one after the other,
        // without waiting on either result.
        mBillingManager.consumeAsync(p.getToken(), p.getDeveloperPayload());
        mBillingManager.acknowledgePurchase(p.getToken(), p.getDeveloperPayload());
    }

    private List<Purchase> toUniPurchase(List<com.android.billingclient.api.Purchase> purchases) {

        List<Purchase> list = new ArrayList<>();
        if(purchases!=null && !purchases.isEmpty()) {
            UniSdkUtils.d(TAG, "toUniPurchase, purchases > 0");
            for (com.android.billingclient.api.Purchase googleP : purchases) {
                boolean isExist = false;
                for(Purchase uniExistP :  purchaseList) {
                    // Example: a restore returning a purchase already added by onPurchasesUpdated
                    // yields nothing new, so purchaseList gets no duplicate of it.
                    if(uniExistP.getToken().equalsIgnoreCase(googleP.getPurchaseToken()) && uniExistP.getOriginalJson().equalsIgnoreCase(googleP.getOriginalJson())) {
                        isExist = true;
                        break;
                    }
                }
                if(!isExist) {
                    Purchase uniP = new Purchase();
                    uniP.setDeveloperPayload(googleP.getAccountIdentifiers().getObfuscatedProfileId());
                    uniP.setAccountId(googleP.getAccountIdentifiers().getObfuscatedAccountId());
                    uniP.setOrderId(googleP.getOrderId());
                    uniP.setOriginalJson(googleP.getOriginalJson());
                    uniP.setPackageName(googleP.getPackageName());
                    uniP.setPurchaseState(googleP.getPurchaseState());
                    uniP.setPurchaseTime(googleP.getPurchaseTime());
                    uniP.setSignature(googleP.getSignature());
                    uniP.setSku(googleP.getSku());
                    uniP.setToken(googleP.getPurchaseToken());
                    uniP.setAcknowledged(googleP.isAcknowledged());
                    uniP.setAutoRenewing(googleP.isAutoRenewing());
                    list.add(uniP);
                }
            }
        }
        return list;
    }
}
