// Stand-in for the Qt side (C++/QML, not in this repository): a Robolectric shadow of
// PurchaseManager's natives that records each call in ShadowAppActivity.calls.
package com.brabevik.nativetools;

import static com.brabevik.vpn.ShadowAppActivity.record;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PurchaseManager.class)
public class ShadowPurchaseManager
{
    @Implementation
    protected static void connectedChanged(boolean connected) { record("connectedChanged", connected); }

    @Implementation
    protected static void productRegistered(String skuDetails) { record("productRegistered", skuDetails); }

    @Implementation
    protected static void purchaseSucceeded(String purchase) { record("purchaseSucceeded", purchase); }

    @Implementation
    protected static void purchaseRestored(String purchase) { record("purchaseRestored", purchase); }

    @Implementation
    protected static void purchaseFailed(int responseCode) { record("purchaseFailed", responseCode); }

    @Implementation
    protected static void purchaseConsumed(String purchase) { record("purchaseConsumed", purchase); }

    @Implementation
    protected static void billingResponseReceived(int responseCode) { record("billingResponseReceived", responseCode); }
}
