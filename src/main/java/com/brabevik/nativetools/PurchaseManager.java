/*
 * Connects the Play Billing library to native code. Java entry points start the connection, look
 * up product details and owned purchases, launch a purchase, and acknowledge or consume one.
 * Results come back asynchronously through the static native callbacks. One BillingClient, built
 * in the constructor with the purchase-update listener attached, serves every operation. Nothing
 * here checks m_connected before using the client, so connectedChanged is how the native side
 * learns when calls can succeed. Products and purchases cross the boundary as their original JSON
 * strings, and acknowledge and consume read the purchase token back out of that JSON.
 */
package com.brabevik.nativetools;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager
{
    private Context m_context;
    private BillingClient m_billingClient;
    private PurchasesUpdatedListener m_purchasesUpdatedListener;
    private PurchasesResponseListener m_purchasesResponseListener;
    /**
     * Changed only by the setup listener on OK, on BILLING_UNAVAILABLE, or on disconnect. Any
     * other setup code leaves the previous value.
     */
    private boolean m_connected = false;

    /**
     * Implemented in native code. Each one carries either the library's original JSON or a
     * BillingResponseCode integer.
     */
    private static native void connectedChanged(boolean connected);
    private static native void productRegistered(String skuDetails);
    private static native void purchaseSucceeded(String purchase);
    private static native void purchaseRestored(String purchase);
    private static native void purchaseFailed(int responseCode);
    private static native void purchaseConsumed(String purchase);
    private static native void billingResponseReceived(int responseCode);

    public PurchaseManager(Context context)
    {
        m_context = context;

        m_purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Success needs both an OK code and a non-null list. Any other code, including a
                // user cancel, and an OK with a null list, reach purchaseFailed with that code.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    for ( Purchase p : purchases )
                    {
                        // No purchase-state filter is applied, so pending purchases allowed by
                        // enablePendingPurchases are reported here as well.
                        purchaseSucceeded(p.getOriginalJson());
                    }
                } else {
                    purchaseFailed(billingResult.getResponseCode());
                }
            }
        };

        // Owned purchases found by queryPurchasesAsync go to purchaseRestored instead of
        // purchaseSucceeded. The result code is not examined.
        m_purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult,
                                                 List<Purchase> purchases) {
                if(!purchases.isEmpty()) {
                    for ( Purchase p : purchases )
                    {
                        purchaseRestored(p.getOriginalJson());
                    }
                }
            }
        };

        m_billingClient = BillingClient.newBuilder(m_context)
                .setListener(m_purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    public boolean connected()
    {
        return m_connected;
    }

    public void startConnection()
    {
        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Every setup code is forwarded first, so the native side sees codes such as
                // SERVICE_UNAVAILABLE that leave m_connected unchanged.
                billingResponseReceived(billingResult.getResponseCode());

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK ) {
                    // The BillingClient is ready.
                    Log.d("PurchaseManager", "onBillingSetupFinished true");
                    m_connected = true;
                    connectedChanged(m_connected);

                } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ) {
                    m_connected = false;
                    connectedChanged(m_connected);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted here. startConnection has to be called again.
                Log.d("PurchaseManager", "onBillingServiceDisconnected");
                m_connected = false;
                connectedChanged(m_connected);
            }
        });
    }

    /**
     * type is one of the library's SkuType strings, "inapp" or "subs". The details query and the
     * purchases query go out back to back, and their callbacks may arrive in either order.
     */
    public void registerProduct(String sku, String type)
    {
        Log.d("PurchaseManager", "registerProduct: " + sku + " " + type);

        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(type);
        m_billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        Log.d("PurchaseManager", "onSkuDetailsResponse:" + billingResult.getResponseCode());
                        // A null list returns before billingResponseReceived, so that code is
                        // never reported. An empty list reports the code but registers no product.
                        if(skuDetailsList == null)
                            return;

                        billingResponseReceived(billingResult.getResponseCode());
                        if(skuDetailsList.isEmpty())
                            return;
                        // Only the first entry is taken, because the query names a single sku.
                        String skuInfo = skuDetailsList.get(0).getOriginalJson();
                        productRegistered(skuInfo);
                    }
                });
        // Each registration queries owned purchases again. Registering three "inapp" products
        // therefore reports each owned "inapp" purchase three times through purchaseRestored.
        m_billingClient.queryPurchasesAsync(type, m_purchasesResponseListener);
    }

    public void purchaseProduct(Activity activity, String skuInfo)
    {
        Log.d("PurchaseManager", "purchaseProduct:" + skuInfo);
        try {
            // skuInfo must be JSON in the form productRegistered delivered. Malformed input is
            // rethrown as an unchecked RuntimeException.
            SkuDetails skuDetails = new SkuDetails(skuInfo);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // The returned code is dropped. The purchase outcome arrives later through
            // m_purchasesUpdatedListener.
            m_billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void acknowledgePurchase(String jsonPurchase)
    {
        Log.d("PurchaseManager", "acknowledgePurchase:" + jsonPurchase);

        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener()
        {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult)
            {
                // Code 0 is BillingResponseCode.OK. Success is reported through purchaseConsumed,
                // the same callback consumePurchase uses, so the native side gets the same
                // callback for both. Failures produce no callback.
                if (billingResult.getResponseCode() == 0)
                {
                    purchaseConsumed(jsonPurchase);
                }
            }
        };

        try {
            JSONObject jsonObject = new JSONObject(jsonPurchase);
            // getString throws JSONException when "purchaseToken" is absent, which surfaces as a
            // RuntimeException.
            String token = jsonObject.getString("purchaseToken");
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(token)
                    .build();

            m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

        } catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void consumePurchase(String jsonPurchase)
    {
        Log.d("PurchaseManager", "consumePurchase:" + jsonPurchase);

        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
            {
                // The listener reports the JSON it captured from the enclosing call and does not
                // use the purchaseToken argument.
                if (billingResult.getResponseCode() == 0)
                {
                    purchaseConsumed(jsonPurchase);
                }
            }
        };

        try {
            JSONObject jsonObject = new JSONObject(jsonPurchase);
            String token = jsonObject.getString("purchaseToken");

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(token)
                    .build();

            // Consuming a purchase lets the same in-app item be bought again.
            m_billingClient.consumeAsync(consumeParams, consumeResponseListener);

        } catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

}
