/*
 * Runs the SdkGoogleplay channel through SdkMgr under Robolectric. The BillingClient's catalogue,
 * owned purchases, setup result and purchase-flow answer are static fields that the tests set.
 * start plays the host: it creates the channel, hooks list-collecting listeners and calls init,
 * and calling it again later acts as a restart that reads orders back from the
 * SdkGoogleplayOrderInfo file. Billing setup and results run through the main looper, so the tests
 * idle it after each step before checking listeners, toasts or the file.
 */
package com.netease.ntunisdk;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.SkuDetailsInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkGoogleplayTest {
    private final List<Integer> inits = new ArrayList<>();
    private final List<Integer> logins = new ArrayList<>();
    private final List<OrderInfo> orders = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private SdkBase sdk;

    @Before
    public void setUp() throws Exception {
        // These fields are static and outlive a test, so each test clears them and then lists
        // gold_1 and gold_2 in USD.
        BillingClient.CATALOGUE.clear();
        BillingClient.OWNED.clear();
        BillingClient.setupResponseCode = OK;
        OrderInfo.getProductList().clear();
        sku("gold_1", "USD");
        sku("gold_2", "USD");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = start();
    }

    // The host's part: SdkMgr creates the channel, the game's listeners collect what arrives.
    private SdkBase start() {
        SdkBase s = SdkMgr.init(activity, "com.netease.ntunisdk.SdkGoogleplay");
        s.setLoginListener(logins::add);
        s.setOrderListener(orders::add);
        s.setExtendFuncListener(calls::add);
        // init answers its listener at once with 2, before the looper is idled.
        s.init(inits::add);
        return s;
    }

    private static void sku(String id, String currency) throws Exception {
        // A minimal inapp SKU: every product costs 990000 micros in the given currency, which
        // getJfPaylMap later reports as client_cny.
        BillingClient.CATALOGUE.put(id, new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"1\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"" + currency + "\",\"title\":\"t\",\"description\":\"d\"}"));
    }

    private static OrderInfo order(String productId, String orderId) {
        OrderInfo o = new OrderInfo(productId);
        o.setOrderId(orderId);
        o.setUserName("role-7");
        o.setUserData("ud-" + orderId);
        return o;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File orderFile() {
        return new File(activity.getFilesDir(), "SdkGoogleplayOrderInfo");
    }

    @SuppressWarnings("unchecked")
    private List<String> savedOrderIds() throws Exception {
        List<String> ids = new ArrayList<>();
        // The file holds one serialized List<OrderInfo>; reading throws if the file doesn't exist.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(orderFile()))) {
            for (OrderInfo o : (List<OrderInfo>) in.readObject()) {
                ids.add(o.getOrderId());
            }
        }
        return ids;
    }

    /**
     * Both idles are needed: the first lets checkOrder start the purchase flow, and the second
     * delivers the answer given to it.
     */
    private void buy(String productId, String orderId, int answer) {
        sdk.checkOrder(order(productId, orderId));
        idle();
        BillingClient.answerPurchaseFlow(answer);
        idle();
    }

    @Test
    public void initReportsAtOnceAndPaymentsWaitForBillingSetup() {
        assertEquals(Arrays.asList(2), inits);
        sdk.checkOrder(order("gold_1", "o-1"));
        // Billing setup is still queued, so the order is refused with a toast and no order is
        // reported.
        assertEquals("Google Play payment is not available", ShadowToast.getTextOfLatestToast());
        idle();
        sdk.login();
        assertEquals(Arrays.asList(0), logins);
        assertEquals("GoogleplayUid", sdk.getLoginUid());
        assertEquals("GoogleplaySession", sdk.getLoginSession());

        // A store whose setup fails also refuses the order: a second toast appears, nothing is
        // saved and nothing is reported.
        BillingClient.setupResponseCode = BILLING_UNAVAILABLE;
        SdkBase noStore = start();
        idle();
        noStore.checkOrder(order("gold_1", "o-2"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(orderFile().exists());
        assertTrue(orders.isEmpty());
    }

    @Test
    public void querySkuDetailsAnswersThroughBothWays() throws Exception {
        idle();
        List<SkuDetailsInfo> details = new ArrayList<>();
        sdk.setQuerySkuDetailsListener(details::addAll);
        sdk.querySkuDetails("inapp", Arrays.asList("gold_1", "gold_2"));
        // extendFunc takes the SKUs as one semicolon-separated string and answers through the
        // extend listener with a JSON result array; an unknown SKU gives an empty array.
        sdk.extendFunc("{\"methodId\":\"querySkuDetails\",\"itemType\":\"inapp\",\"skus\":\"gold_1;gold_2\"}");
        sdk.extendFunc("{\"methodId\":\"querySkuDetails\",\"itemType\":\"inapp\",\"skus\":\"gold_9\"}");
        idle();
        assertEquals(2, details.size());
        assertTrue(details.get(1).toString().contains("sku=gold_2"));
        JSONObject answer = new JSONObject(calls.get(0));
        assertEquals("querySkuDetails", answer.getString("methodId"));
        assertEquals("gold_2", new JSONArray(answer.getString("result")).getJSONObject(1).getString("productId"));
        assertEquals("[]", new JSONObject(calls.get(1)).getString("result"));
    }

    @Test
    public void checkOrderPaysAndReportsThePurchase() throws Exception {
        idle();
        sdk.checkOrder(order("gold_1", "o-1"));
        idle();
        // The order is written to disk before the purchase flow is answered.
        assertEquals(Arrays.asList("o-1"), savedOrderIds());
        BillingClient.answerPurchaseFlow(OK);
        Purchase bought = BillingClient.OWNED.get(0);
        idle();
        assertEquals("role-7", bought.getAccountIdentifiers().getObfuscatedAccountId());
        OrderInfo done = orders.get(0);
        assertEquals(2, done.getOrderStatus());
        assertEquals("o-1", done.getOrderId());
        assertEquals(bought.getOriginalJson(), done.getOrderEtc());
        assertEquals("ud-o-1", done.getUserData());
        // A successful purchase is reported with status 2 and the purchase JSON as orderEtc, and
        // it is consumed, leaving no owned purchase.
        assertTrue(BillingClient.OWNED.isEmpty());
    }

    @Test
    public void failedPurchasesEndTheOrder() throws Exception {
        idle();
        buy("gold_1", "o-1", USER_CANCELED);
        buy("gold_1", "o-2", ERROR);
        sdk.checkOrder(order("gold_9", "o-3"));
        idle();
        // USER_CANCELED gives status 11 and ERROR gives 3. An unknown SKU also fails with 3
        // without any purchase-flow answer, and only that order stays in the file.
        assertEquals(3, orders.size());
        assertEquals(11, orders.get(0).getOrderStatus());
        assertEquals(3, orders.get(1).getOrderStatus());
        assertEquals("o-3", orders.get(2).getOrderId());
        assertEquals(3, orders.get(2).getOrderStatus());
        assertEquals(Arrays.asList("o-3"), savedOrderIds());
    }

    @Test
    public void ntCheckOrderKeepsToThePriceLocales() throws Exception {
        sku("gold_jp", "JPY");
        idle();
        sdk.setPropStr("PRICE_LOCALE_ID", "NOT;JPY");
        // With PRICE_LOCALE_ID set to NOT;JPY, a JPY product is refused at once with status 9 and
        // the asserted reason.
        sdk.ntCheckOrder(new OrderInfo("gold_jp"));
        idle();
        assertEquals(9, orders.get(0).getOrderStatus());
        assertEquals("\u4e0d\u652f\u6301\u7684\u5e01\u79cd\u7c7b\u578b", orders.get(0).getOrderErrReason());

        sdk.setPropStr("PRICE_LOCALE_ID", "USD;JPY");
        OrderInfo order = new OrderInfo("gold_jp");
        sdk.ntCheckOrder(order);
        idle();
        BillingClient.answerPurchaseFlow(OK);
        idle();
        // ntCheckOrder fills in an id for an OrderInfo that has none, and the finished order
        // carries the same id.
        assertFalse(order.getOrderId().isEmpty());
        assertEquals(order.getOrderId(), orders.get(1).getOrderId());
        assertEquals(2, orders.get(1).getOrderStatus());

        OrderInfo own = new OrderInfo("gold_jp");
        // The order's own locale list takes precedence over the USD;JPY property.
        own.setArrPriceLocaleId("NOT;JPY");
        sdk.ntCheckOrder(own);
        idle();
        assertEquals(9, orders.get(2).getOrderStatus());
    }

    @Test
    public void queryInventoryReportsUnconsumedPurchases() throws Exception {
        idle();
        Purchase promo = BillingClient.addPurchase("gold_1", null, null);
        sdk.queryInventory();
        idle();
        assertEquals(10, orders.get(0).getOrderStatus());
        // An owned purchase with no known order is reported at once with status 10 and the id
        // giftcard_ followed by the purchase's order id.
        assertEquals("giftcard_" + promo.getOrderId(), orders.get(0).getOrderId());

        OrderInfo.regProduct("p_gold", Collections.singletonMap("google_play", "gold_2"));
        // With UNISDK_JF_GAS3 on and gold_2 registered as p_gold's google_play id, the gold_2
        // purchase is reported under p_gold with a generated id. It appears at index 1, after the
        // still-unconsumed gold_1 purchase.
        sdk.setFeature("UNISDK_JF_GAS3", true);
        BillingClient.addPurchase("gold_2", null, null);
        orders.clear();
        sdk.queryInventory();
        idle();
        OrderInfo gas3 = orders.get(1);
        assertEquals("p_gold", gas3.getProductId());
        assertEquals(10, gas3.getOrderStatus());
        assertFalse(gas3.getOrderId().isEmpty() || gas3.getOrderId().startsWith("giftcard_"));

        // With ENABLE_GET_GIFTCATD_ORDER set, no order is reported; instead a getGiftcardOrder
        // call goes to the game, and passing it back through extendFunc reports the order without
        // any idle.
        sdk.setPropInt("ENABLE_GET_GIFTCATD_ORDER", 1);
        orders.clear();
        sdk.queryInventory();
        idle();
        assertTrue(orders.isEmpty());
        String call = calls.get(1);
        assertEquals("getGiftcardOrder", new JSONObject(call).getString("methodId"));
        sdk.extendFunc(call);
        assertEquals("p_gold", orders.get(0).getProductId());
        assertFalse(orders.get(0).getOrderId().isEmpty());
    }

    @Test
    public void checkedOrdersLastOnDiskUntilConsumed() throws Exception {
        idle();
        buy("gold_1", "o-1", OK);
        buy("gold_2", "o-2", OK);
        // A fresh start reads both paid orders back from disk, keeping their ids, user data and
        // status.
        SdkBase again = start();
        idle();
        List<OrderInfo> checked = again.getCheckedOrders();
        assertEquals(2, checked.size());
        assertEquals("o-1", checked.get(0).getOrderId());
        assertEquals("ud-o-1", checked.get(0).getUserData());
        assertEquals(2, checked.get(0).getOrderStatus());

        // removeCheckedOrders by id and consume each drop an order both from memory and from the
        // file.
        again.removeCheckedOrders("o-1");
        again.consume(orders.get(1));
        assertTrue(again.getCheckedOrders().isEmpty());
        assertTrue(savedOrderIds().isEmpty());
        assertTrue(start().getCheckedOrders().isEmpty());
    }

    @Test
    public void payParamsAndExit() throws Exception {
        idle();
        buy("gold_1", "o-1", OK);
        Map<String, String> params = sdk.getJfPaylMap(new OrderInfo("gold_1"));
        assertEquals("USD", params.get("client_cny"));
        assertTrue(params.keySet().containsAll(Arrays.asList("devname", "os_ver", "is_jail_break")));
        // exit clears only the in-memory list; a new start still finds the paid order on disk.
        sdk.exit();
        assertTrue(sdk.getCheckedOrders().isEmpty());
        assertEquals(1, start().getCheckedOrders().size());
    }
}
