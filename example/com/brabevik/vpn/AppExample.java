/*
 * Runs the app's Java host end to end in one Robolectric test. It opens AppActivity with a deep
 * link, connects a VPN to a local SoftetherServer through the shadowed engine, reads state back,
 * disconnects, and then tries the keychain and the purchase manager. Each effect on the Qt side is
 * read from ShadowAppActivity's recorded calls. Settings come from system properties with
 * defaults. The steps must run in order: the permission intent is set before the VPN start, the
 * dialog is answered before the service intent is taken, and the service is built before its state
 * is printed.
 */
package com.brabevik.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brabevik.nativetools.PurchaseManager;

import java.security.Security;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

// The start: Robolectric plays Android, ShadowAppActivity the Qt side, SoftetherServer the VPN
// server and ShadowSoftetherVpnService the engine (see README). It does the host's part only.
@RunWith(RobolectricTestRunner.class)
public class AppExample
{
    /**
     * Index of the first recorded Qt call not yet printed. It only grows because this class never
     * clears the shared list, so each print shows just the calls new since the last one.
     */
    private int m_printed = 0;

    /**
     * qtCalls() idles the main looper first, so broadcasts the service queued are delivered before
     * the list is counted.
     */
    private void printQtCalls()
    {
        List<String> calls = ShadowAppActivity.qtCalls();
        while (m_printed < calls.size())
            System.out.println("Qt side received: " + calls.get(m_printed++));
    }

    @Test
    public void run() throws Exception
    {
        // Launching with ACTION_VIEW makes the activity pass the link to the Qt side through
        // onOpenIntent, and -Dlink overrides the default.
        String link = System.getProperty("link", "brabevik://open?server=1");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();

        printQtCalls();
        System.out.println("getLatsIntent(): " + activity.getLatsIntent());
        System.out.println("getDeviceType(): " + activity.getDeviceType());
        System.out.println("requested orientation: " + activity.getRequestedOrientation() + " (1 = portrait)");

        String hub = System.getProperty("server.hub", "VPN");
        String user = System.getProperty("server.user", "brabevik");
        String password = System.getProperty("server.password", "secret");
        // Port 0 lets the system pick a free loopback port, read back with port(). The try block
        // closes the listening socket after the VPN part, so the keychain and billing steps run
        // with no server.
        try (SoftetherServer server = new SoftetherServer(0, hub, user, password,
                System.getProperty("server.address", "192.0.2.10"),
                System.getProperty("server.mask", "255.255.255.0"),
                System.getProperty("server.dns", "192.0.2.1"))) {
            System.out.println("SoftEther server stand-in on 127.0.0.1:" + server.port());

            // Android will ask the user for VPN permission.
            ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONFIRM"));
            // The state receiver is off by default, and a state broadcast sent before enabling
            // adds no Qt call (see AppActivityTest), so it is turned on before the start.
            activity.setBroadcastReceiverEnabled(true);
            // Passing -Dvpn.password that differs from the server's password makes the server
            // answer DENIED, and the Qt side then receives ERROR_AUTH instead of CONNECTED.
            activity.startSoftEtherVpnService(null, "127.0.0.1", server.port(), user,
                    System.getProperty("vpn.password", password), 2, 1, 0, 0, hub);

            ShadowActivity android = shadowOf(activity);
            // Answering the permission dialog with RESULT_OK is what makes the activity issue the
            // service start intent. RESULT_CANCELED would give onErrorOccurred(1) and a disconnect
            // intent instead.
            android.receiveResult(android.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            // Robolectric does not run started services by itself, so the service is built from
            // the captured intent. startCommand with start id 1 runs onStartCommand, which
            // connects to the server on this thread.
            ServiceController<SoftetherVpnService> service =
                    Robolectric.buildService(SoftetherVpnService.class, android.getNextStartedService()).create().startCommand(0, 1);
            printQtCalls();

            // config stays null unless the builder's establish() ran, which does not happen when
            // the server refuses the account, so the tun printout is skipped then.
            if (ShadowVpnServiceBuilder.config != null)
                System.out.println("tun: address " + ShadowVpnServiceBuilder.config.addresses
                        + ", route " + ShadowVpnServiceBuilder.config.routes.get(0).getDestination()
                        + ", DNS " + ShadowVpnServiceBuilder.config.dnsServers
                        + ", MTU " + ShadowVpnServiceBuilder.config.mtu);
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(notifications).getAllNotifications())
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

            System.out.println("getLastState():");
            // getLastState returns nothing and re-sends the current state, which shows up as a
            // recorded onNetworkStateChanged call.
            activity.getLastState();
            printQtCalls();

            System.out.println("stopSoftEtherVpn():");
            activity.stopSoftEtherVpn();
            // stopSoftEtherVpn only sends an intent. Delivering it to the same controller with
            // start id 2 makes the service stop the engine, close the tun and cancel the
            // notification, so the count printed next should be 0.
            service.withIntent(android.getNextStartedService()).startCommand(0, 2);
            printQtCalls();
            System.out.println("notifications left: " + shadowOf(notifications).size());

            System.out.println("service destroyed:");
            // Destroying the service reports onServiceDestroy to the Qt side and unregisters its
            // network callback.
            service.destroy();
            printQtCalls();
        }

        // The Qt side's keychain, with the Android Keystore stand-in installed as Android's provider.
        Security.addProvider(new AndroidKeyStoreProvider());
        // The provider is added before the keychain is made because NKeychain needs the
        // "AndroidKeyStore" provider to hold its key. Values land encrypted in the activity's
        // private preferences under their own name.
        NKeychain keychain = new NKeychain(activity, "brabevik");
        keychain.insert("password", password);
        // Java evaluates the concatenation left to right, so find() still sees the value before
        // remove() deletes it. Newlines in the encrypted string are dropped to keep the print on
        // one line.
        System.out.println("keychain: stored " + activity.getPreferences(Context.MODE_PRIVATE).getString("password", null).replace("\n", "")
                + ", find() " + keychain.find("password") + ", remove() " + keychain.remove("password"));

        // The Qt side's purchases, against the real Play Billing library (no Play Store here).
        PurchaseManager purchases = new PurchaseManager(activity);
        // With no Play Store, startConnection reports billingResponseReceived(3) and
        // connectedChanged(false) (see PurchaseManagerTest), and registerProduct then reports
        // nothing.
        purchases.startConnection();
        purchases.registerProduct(System.getProperty("sku", "vpn.month"), "subs");
        printQtCalls();
        // getUtmTags stays null because the install referrer check ends in FEATURE_NOT_SUPPORTED
        // here.
        System.out.println("connected(): " + purchases.connected() + ", getUtmTags(): " + activity.getUtmTags());
    }
}
