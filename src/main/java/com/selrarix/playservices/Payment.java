/*
 * Bridges Google Play Billing and native code for in-app products. After onStart, a handler loop
 * runs once a second while active, building a BillingClient and reconnecting it whenever it is
 * neither connected nor connecting. Product queries fill m_skus, and startPurchase can only buy
 * products found there, so queryProducts must succeed first. Purchases, whether from the billing
 * flow or from queryPurchases, are turned into a receipt and passed to PaymentNative;
 * finishPurchase takes such a receipt back, pulls the purchase token out of it and consumes the
 * purchase. Results, cancels and failures reach native code only through PaymentNative.
 */
package com.selrarix.playservices;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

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
import com.selrarix.base.INativeCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment implements
        PurchasesUpdatedListener,
        PurchasesResponseListener,
        BillingClientStateListener,
        ConsumeResponseListener,
        SkuDetailsResponseListener {
    /**
     * Separates the purchase JSON from its signature inside a receipt; handlePurchase and
     * finishPurchase must agree on it.
     */
    private static final char RECEIPT_DELIMITER = '#';
    private static String TAG = "Payment";

    private BillingClient m_client;
    private Activity m_activity;
    private Handler m_handler;
    private PaymentNative m_native;
    private List<SkuDetails> m_skus;
    /**
     * Set by onStart and cleared by onStop; it alone keeps the connect loop alive.
     */
    private boolean m_isActive = false;
    /**
     * Set while startConnection is pending and cleared by either connection callback, so only one
     * connection attempt runs at a time.
     */
    private boolean m_isConnecting = false;
    private boolean m_isConnected = false;
    private Runnable m_connect;

    public Payment(Activity activity, Handler handler, INativeCallback nativeCallbacks) {
        m_activity = activity;
        m_handler = handler;
        m_native = new PaymentNative(nativeCallbacks);
        m_skus = new ArrayList<>();

        // Runs on the handler and posts itself again every 1000 ms while active, so a dropped
        // connection is retried within about a second.
        m_connect = () -> {
            if (m_isActive) {
                if (m_client == null) {
                    m_client = BillingClient.newBuilder(m_activity)
                            .setListener(this)
                            .enablePendingPurchases()
                            .build();
                }
                // A lost connection (onBillingServiceDisconnected) or a failed setup leaves both
                // flags false, which starts a new attempt on the next run.
                if (!m_isConnected && !m_isConnecting) {
                    m_isConnecting = true;
                    m_client.startConnection(this);
                }

                m_handler.postDelayed(m_connect, 1000);
            }
        };
    }

    public void onDestroy() {
    }

    public void onStart() {
        // A new client is built on each start, since onStop ended the old one's connection.
        m_client = null;
        m_isActive = true;
        m_isConnecting = false;
        m_isConnected = false;
        m_handler.postDelayed(m_connect, 1000);
    }

    public void onStop() {
        // Once inactive, the connect loop does not post itself again at its next run.
        m_isActive = false;
        if (m_client != null) {
            m_client.endConnection();
        }
    }

    /**
     * Linear search over the details from the last queryProducts; returns null when the product
     * was not returned there.
     */
    private SkuDetails findSkuDetails(String productId) {
        SkuDetails skuDetails = null;
        for (SkuDetails item : m_skus) {
            if (item.getSku().equals(productId)) {
                skuDetails = item;
                break;
            }
        }

        return skuDetails;
    }

    public boolean isAvailable() {
        return (m_client != null && m_isConnected);
    }

    public void startPurchase(String productId) {
        // Unavailable billing and an unknown product both end in failPurchase; on OK the result
        // comes later through onPurchasesUpdated.
        SkuDetails skuDetails = (isAvailable() ? findSkuDetails(productId) : null);
        if (skuDetails != null) {
            BillingFlowParams billingFlow =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
            BillingResult result = m_client.launchBillingFlow(m_activity, billingFlow);
            int responseCode = result.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, String.format("startPurchase: failed (%d)", responseCode));
                m_native.failPurchase();
            }
        } else {
            Log.i(TAG, "startPurchase: either client is not connected or product doesn't exists");
            m_native.failPurchase();
        }
    }

    /**
     * Pending purchases are skipped; only purchased ones reach native code.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String productId = "";
            List<String> productIds = purchase.getSkus();
            // The first product of the purchase is used; with no products the id stays empty.
            if (!productIds.isEmpty()) {
                productId = productIds.get(0);
            }
            String transactionId = purchase.getOrderId();
            String signature = purchase.getSignature();
            // Receipt is the original JSON, '#', then the signature; quotes are then escaped with
            // a backslash, so {"a":1} with signature S becomes {\"a\":1}#S.
            String receipt = String.format("%s%s%s", purchase.getOriginalJson(), RECEIPT_DELIMITER, signature);
            receipt = receipt.replace("\"", "\\\"");
            m_native.addPurchase(productId, transactionId, receipt);
        }
    }

    public void finishPurchase(String productId, String receipt) {
        if (isAvailable()) {
            try {
                // The JSON part runs up to the first '#'; with no '#' indexOf gives -1, substring
                // throws, and the second catch logs it.
                int index = receipt.indexOf(RECEIPT_DELIMITER);
                String jsonReceipt = receipt.substring(0, index);
                // Reverses the quote escaping added in handlePurchase before parsing.
                jsonReceipt = jsonReceipt.replace("\\\"", "\"");
                JSONObject json = new JSONObject(jsonReceipt);
                String purchaseToken = json.getString("purchaseToken");
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                // The purchase is consumed, so the same product can be bought again; the outcome
                // is only logged in onConsumeResponse.
                m_client.consumeAsync(consumeParams, this);
            } catch (JSONException e) {
                Log.i(TAG, String.format("finishPurchase: Could not find purchaseToken in receipt '%s'", receipt));
            } catch (Exception e) {
                Log.i(TAG, "finishPurchase: Exception: " + e);
            }
        }
    }

    /**
     * Results arrive in onQueryPurchasesResponse and go through handlePurchase like new purchases.
     */
    public void queryPurchases() {
        if (isAvailable()) {
            m_client.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
        }
    }

    public void queryProducts(String[] productIds) {
        if (isAvailable()) {
            // Details from earlier queries are dropped; each batch response below appends to
            // m_skus.
            m_skus.clear();
            int index = 0;
            while (index < productIds.length) {
                List<String> skuList = new ArrayList<>();
                // Ids are sent in batches of at most 20, one async query each: 45 ids make batches
                // of 20, 20 and 5.
                for (int i = index; i < Math.min(index + 20, productIds.length); ++i) {
                    skuList.add(productIds[i]);
                }
                index += skuList.size();
                SkuDetailsParams skuDetailsParams =
                    SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                m_client.querySkuDetailsAsync(skuDetailsParams, this);
            }
        } else {
            // Without a connection each requested id is reported as failed, one callback per id.
            for (int i = 0; i < productIds.length; ++i) {
                m_native.notifyProductQueryFailed(productIds[i]);
            }
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skus) {
        int responseCode = result.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Each returned product is both sent to native code, with its price parsed to a
            // number, and kept for startPurchase.
            if (skus != null) {
                for (SkuDetails sku : skus) {
                    String productId = sku.getSku();
                    String priceFormatted = sku.getPrice();
                    String currency = sku.getPriceCurrencyCode();
                    float price = parsePrice(priceFormatted);
                    m_native.addProductInfo(productId, price, priceFormatted, currency);
                    m_skus.add(sku);
                }
            }
        } else {
            Log.i(TAG, String.format("onSkuDetailsResponse: failed (%d) [%s]", responseCode, result.getDebugMessage()));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        m_isConnecting = false;
        m_isConnected = false;
        Log.i(TAG, "onBillingServiceDisconnected: service disconnected!");
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // The connecting flag is cleared on every outcome, so a failed setup is retried by the
        // connect loop.
        m_isConnecting = false;
        int responseCode = result.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            m_isConnected = true;
            Log.i(TAG, "onBillingSetupFinished: ok");
        } else {
            Log.i(TAG, String.format("onBillingSetupFinished: failed (%d) [%s]", responseCode, result.getDebugMessage()));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
                // OK without a purchase list is treated as a failed purchase.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else {
                    m_native.failPurchase();
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: canceled");
                m_native.cancelPurchase();
                break;
            default:
                Log.i(TAG, String.format("onPurchasesUpdated: failed (%d) [%s]", responseCode, result.getDebugMessage()));
                m_native.failPurchase();
                break;
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            Log.i(TAG, String.format("onQueryPurchasesResponse: failed (%d) [%s]", responseCode, result.getDebugMessage()));
        }
    }

    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        int responseCode = result.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "onConsumeResponse: ok");
        } else {
            Log.i(TAG, String.format("onConsumeResponse: failed (%d) [%s]", responseCode, result.getDebugMessage()));
        }
    }

    // Parses a localized price from the end, detecting decimal and grouping separators.
    private static float parsePrice(String price) {
        int length = price.length();
        boolean hasDigit = false;
        char delimiter = 0;
        float multiplier = 1.0f;
        float value = 0.0f;
        // Scans right to left, summing digits by place value; the first separator with fewer than
        // three digits after it becomes the decimal point and divides the digits so far into a
        // fraction.
        for (int i = length - 1; i >= 0; --i) {
            char c = price.charAt(i);
            if (c >= '0' && c <= '9') {
                value += multiplier * (c - '0');
                multiplier *= 10.0f;
                hasDigit = true;
            } else if (c == '.' || c == ',') {
                if (hasDigit) {
                    if (delimiter == 0) {
                        // Three or more digits after the last separator mean it groups thousands,
                        // so the other character becomes the decimal mark: "1.234" gives 1234,
                        // while "1,234.56" takes '.' as decimal, 56 becomes 0.56, the ',' is
                        // skipped and the result is 1234.56.
                        if (multiplier >= 1e3) {
                            delimiter = (c == '.' ? ',' : '.');
                        } else {
                            value /= multiplier;
                            delimiter = c;
                            multiplier = 1.0f;
                        }
                    } else if (delimiter == c) {
                        break;
                    }
                }
            } else if (hasDigit) {
                break;
            }
        }

        return value;
    }
}
