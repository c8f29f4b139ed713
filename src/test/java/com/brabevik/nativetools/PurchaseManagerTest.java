/*
 * Checks PurchaseManager against the real Play Billing library when no Play Store exists. Each
 * step's effect on the Qt side is read from the recorded calls, which are cleared between steps so
 * each assertion sees only that step's calls.
 */
package com.brabevik.nativetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static com.brabevik.vpn.ShadowAppActivity.qtCalls;

import android.app.Activity;

import com.brabevik.vpn.AppActivity;
import com.brabevik.vpn.ShadowAppActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest
{
    /**
     * A purchase in Play Billing's JSON form, with token and state. It is used to show that
     * acknowledge and consume report nothing while billing is disconnected.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.brabevik.vpn\","
            + "\"productId\":\"vpn.month\",\"purchaseToken\":\"token-1\",\"purchaseState\":0}";

    @Test
    public void withoutThePlayStoreBillingAnswersUnavailableAndUnpaid()
    {
        // The recorded calls are static and shared by every test, so they are cleared before this
        // activity starts.
        ShadowAppActivity.calls.clear();
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        PurchaseManager purchases = new PurchaseManager(activity);

        purchases.startConnection();
        // 3 is Play Billing's BILLING_UNAVAILABLE, and connectedChanged(false) follows.
        assertEquals(List.of("billingResponseReceived(3)", "connectedChanged(false)"), qtCalls());
        assertFalse(purchases.connected());
        qtCalls().clear();

        purchases.registerProduct("vpn.month", "subs");
        assertEquals(List.of(), qtCalls());

        purchases.purchaseProduct(activity, "{\"productId\":\"vpn.month\",\"type\":\"subs\",\"price\":\"1.00 EUR\","
                + "\"price_amount_micros\":1000000,\"price_currency_code\":\"EUR\",\"title\":\"VPN\"}");
        // -1 is Play Billing's SERVICE_DISCONNECTED; the purchase flow fails at once instead of
        // opening a dialog.
        assertEquals(List.of("purchaseFailed(-1)"), qtCalls());
        qtCalls().clear();

        purchases.acknowledgePurchase(PURCHASE);
        purchases.consumePurchase(PURCHASE);
        assertEquals(List.of(), qtCalls());

        // A purchase JSON without the other fields, such as the token, makes consumePurchase throw
        // even while disconnected, so callers must pass a full purchase.
        assertThrows(RuntimeException.class, () -> purchases.consumePurchase("{\"productId\":\"vpn.month\"}"));
    }
}
