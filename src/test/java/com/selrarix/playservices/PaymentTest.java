/*
 * Tests Payment's bridge between Google Play Billing and the engine. Robolectric has no store, so
 * connection fails and retries until the activity stops. The other steps are driven by calling
 * Payment's billing callbacks directly with built BillingResult, SkuDetails and Purchase objects.
 * engine() runs frames, then returns only the native notification lines added since the previous
 * call, advancing m_mark each time. Payment's own log lines under the "Payment" tag are counted to
 * check which failures were reported.
 */
package com.selrarix.playservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.jaldevan.eos.EOSActivity;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest
{
    /**
     * The purchase state is filled in with %d. The receipt names two product ids, and only "gems"
     * reaches the engine.
     */
    private static final String RECEIPT_JSON = "{\"orderId\":\"GPA.1\",\"productIds\":[\"gems\",\"gold\"],\"purchaseToken\":\"tok-1\",\"purchaseState\":%d}";

    private ActivityController<EOSActivity> m_controller;
    private EOSActivity m_activity;
    private Payment m_payment;
    /**
     * Log position already returned by engine(), so each call sees only new lines.
     */
    private int m_mark;

    @Before
    public void setUp() throws Exception
    {
        m_controller = Device.startGame();
        m_activity = m_controller.get();
        m_payment = m_activity.getPlayServices().getPayment();
    }

    @After
    public void tearDown() throws Exception
    {
        Device.shutdown(m_activity);
    }

    private static BillingResult result(int responseCode)
    {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private long logged(String text)
    {
        return ShadowLog.getLogsForTag("Payment").stream().filter(l -> l.msg.startsWith(text)).count();
    }

    /** What reached the engine from Payment since the last call. */
    private List<String> engine()
    {
        Device.runFrames(100);
        List<String> log = Device.engineLog();
        List<String> lines = new ArrayList<>(log.subList(m_mark, log.size()));
        m_mark = log.size();
        // Keeps Payment's native calls and drops nativeOnKeyboardClosed, which pausing also sends.
        lines.removeIf(l -> !l.startsWith("native") || l.startsWith("nativeOnKeyboardClosed"));
        return lines;
    }

    @Test
    public void unpaidWithoutAStoreAndTheConnectionLoopFollowsStartAndStop()
    {
        // Enough frames for the retry loop to fail setup at least twice.
        Device.runFrames(2100);
        long tries = logged("onBillingSetupFinished: failed (3)");
        assertTrue(tries >= 2);
        m_mark = Device.engineLog().size();
        m_payment.queryProducts(new String[] {"gems", "gold"});
        m_payment.startPurchase("gems");
        // Without a connection, each queried product fails on its own and the purchase fails at
        // once.
        assertEquals(List.of("nativeNotifyProductQueryFailed(gems)", "nativeNotifyProductQueryFailed(gold)", "nativeFailPurchase()"), engine());

        m_controller.pause().stop();
        tries = logged("onBillingSetupFinished");
        Device.runFrames(1500);
        // After stop, no further setup attempts are made.
        assertEquals(tries, logged("onBillingSetupFinished"));
    }

    @Test
    public void productsAndPurchasesReachTheEngine() throws Exception
    {
        Device.runFrames(1100);
        // Calling the setup callback with OK puts Payment in the connected state by hand.
        m_payment.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
        String[] ids = new String[45];
        for (int i = 0; i < ids.length; i++)
            ids[i] = "id" + i;
        m_payment.queryProducts(ids);
        shadowOf(Looper.getMainLooper()).idle();
        // The 45 ids are sent as three queries, and each logs a failure here.
        assertEquals(3, logged("onSkuDetailsResponse: failed"));

        m_mark = Device.engineLog().size();
        List<SkuDetails> skus = new ArrayList<>();
        String[][] prices = {{"gems", "1.234,56 €", "EUR"}, {"gold", "$1,234", "USD"}, {"wood", "12,99 €", "EUR"}, {"free", "Free", "EUR"}};
        for (String[] price : prices)
            skus.add(new SkuDetails("{\"productId\":\"" + price[0] + "\",\"type\":\"inapp\",\"price\":\"" + price[1] + "\",\"price_currency_code\":\"" + price[2] + "\"}"));
        m_payment.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), skus);
        // Prices are parsed from the formatted text. "1.234,56 €" becomes 1234.56, "$1,234"
        // becomes 1234.0 because the comma is read as a thousands separator, "12,99 €" becomes
        // 12.99, and "Free" becomes 0.0. The original text and currency are passed on too.
        assertEquals(List.of("nativeAddProductInfo(gems, 1234.56, 1.234,56 €, EUR)", "nativeAddProductInfo(gold, 1234.0, $1,234, USD)",
            "nativeAddProductInfo(wood, 12.99, 12,99 €, EUR)", "nativeAddProductInfo(free, 0.0, Free, EUR)"), engine());

        // An unknown product fails at once. A known one still fails to launch without a store, and
        // both failures are logged.
        m_payment.startPurchase("stone");
        assertEquals(List.of("nativeFailPurchase()"), engine());
        assertEquals(1, logged("startPurchase: either client is not connected or product doesn't exists"));
        m_payment.startPurchase("gems");
        engine();
        assertEquals(1, logged("startPurchase: failed ("));

        String json = String.format(RECEIPT_JSON, 1);
        m_payment.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
            List.of(new Purchase(json, "sig"), new Purchase(String.format(RECEIPT_JSON, 4), "sig")));
        m_payment.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        m_payment.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        // The receipt is the purchase JSON, "#", then the signature, with quotes escaped by a
        // backslash. The purchase filled with state 4 adds no line.
        String receipt = (json + "#sig").replace("\"", "\\\"");
        // USER_CANCELED maps to a cancel and ERROR maps to a failure.
        assertEquals(List.of("nativeAddPurchase(gems, GPA.1, " + receipt + ")", "nativeCancelPurchase()", "nativeFailPurchase()"), engine());

        m_payment.finishPurchase("gems", receipt);
        m_payment.finishPurchase("gems", "no delimiter");
        // A well-formed receipt gets as far as the consume call, which fails without a store. A
        // receipt without "#" raises an exception, and one without a purchaseToken is reported by
        // name.
        m_payment.finishPurchase("gems", "{}#sig");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("onConsumeResponse: failed"));
        assertEquals(1, logged("finishPurchase: Exception: "));
        assertEquals(1, logged("finishPurchase: Could not find purchaseToken in receipt '{}#sig'"));
    }
}
