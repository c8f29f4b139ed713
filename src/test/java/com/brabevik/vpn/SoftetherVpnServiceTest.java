/*
 * Connects SoftetherVpnService, started from AppActivity, through the shadowed engine to a fresh
 * loopback SoftetherServer for each test. It checks the states and traffic the Qt side receives,
 * the tun settings given to the builder, the notification and the teardown. setUp resets the
 * static recordings and builder config, enables the state receiver and makes VPN permission need a
 * dialog. tearDown closes the server so its port is freed.
 */
package com.brabevik.vpn;

import static com.brabevik.vpn.ShadowAppActivity.qtCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SoftetherVpnServiceTest
{
    /**
     * The server's answer for the matching account: 37 characters plus the newline make 38 bytes,
     * which the engine counts as incoming.
     */
    private static final String LEASE = "OK 192.0.2.10 255.255.255.0 192.0.2.1\n";
    /**
     * What the engine sends for hub VPN, user brabevik and password secret: 20 bytes counted as
     * outgoing.
     */
    private static final String HELLO = "VPN brabevik secret\n";

    private SoftetherServer m_server;
    private AppActivity m_activity;
    private ShadowActivity m_android;

    @Before
    public void setUp() throws IOException
    {
        ShadowAppActivity.calls.clear();
        // config is static, so it is reset here; a refused connection is then recognised by config
        // staying null.
        ShadowVpnServiceBuilder.config = null;
        m_server = new SoftetherServer(0, "VPN", "brabevik", "secret", "192.0.2.10", "255.255.255.0", "192.0.2.1");
        m_activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        m_android = shadowOf(m_activity);
        m_activity.setBroadcastReceiverEnabled(true);
        // A non-null prepare result makes the activity ask for permission through
        // startActivityForResult, which request() then answers.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONFIRM"));
    }

    @After
    public void tearDown() throws IOException
    {
        m_server.close();
    }

    private ShadowNotificationManager notifications()
    {
        return shadowOf(m_activity.getSystemService(NotificationManager.class));
    }

    private void request(String username, String password, int dialogResult)
    {
        m_activity.startSoftEtherVpnService(null, "127.0.0.1", m_server.port(), username, password, 2, 1, 0, 0, "VPN");
        // The dialog result decides what follows. RESULT_OK leads to a start intent, and
        // RESULT_CANCELED leads to an error and a disconnect intent.
        m_android.receiveResult(m_android.getNextStartedActivityForResult().intent, dialogResult, null);
    }

    private ServiceController<SoftetherVpnService> connect(String password)
    {
        request("brabevik", password, Activity.RESULT_OK);
        // The service is built from the captured intent and started with start id 1. The engine
        // connects on this thread, so the calls are recorded when this returns.
        return Robolectric.buildService(SoftetherVpnService.class, m_android.getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void connectSetsUpTheTunAndReportsStatesAndTraffic()
    {
        connect("secret");

        // Worked order: CONNECTING, then 20 bytes out, then 38 bytes in while 20 out stays, then
        // CONNECTED once the tun descriptor is handed to the engine.
        assertEquals(List.of("onNetworkStateChanged(CONNECTING, SOFTETHER)",
                "onTraficChanged(0, " + HELLO.length() + ")",
                "onTraficChanged(" + LEASE.length() + ", " + HELLO.length() + ")",
                "onNetworkStateChanged(CONNECTED, SOFTETHER)"), qtCalls());
        assertEquals("[192.0.2.10/24]", ShadowVpnServiceBuilder.config.addresses.toString());
        assertEquals("0.0.0.0/0", ShadowVpnServiceBuilder.config.routes.get(0).getDestination().toString());
        assertEquals(List.of("192.0.2.1"), ShadowVpnServiceBuilder.config.dnsServers);
        assertEquals(1500, ShadowVpnServiceBuilder.config.mtu);
        // The connected notification has id 1, and its text names the server host.
        assertEquals("Connected to 127.0.0.1",
                notifications().getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void refusalsReachTheQtSide()
    {
        connect("wrong");
        // With the wrong password the server answers DENIED and the engine's start returns -1. The
        // service reports ERROR_AUTH and never establishes a tun.
        assertEquals("onNetworkStateChanged(ERROR_AUTH, SOFTETHER)", qtCalls().get(qtCalls().size() - 1));
        assertNull(ShadowVpnServiceBuilder.config);

        ShadowAppActivity.calls.clear();
        request("brabevik", "secret", Activity.RESULT_CANCELED);
        // A cancelled dialog gives error 1 on the Qt side and a disconnect intent instead of a
        // start.
        assertEquals(List.of("onErrorOccurred(1)"), qtCalls());
        assertEquals("esoftether.disconnect", m_android.getNextStartedService().getAction());

        request(null, "secret", Activity.RESULT_OK);
        // With a null user name the dialog is still shown, but after RESULT_OK no service intent
        // is sent.
        assertNull(m_android.getNextStartedService());
    }

    @Test
    public void lastStateDisconnectAndServiceEnd()
    {
        ServiceController<SoftetherVpnService> service = connect("secret");
        ConnectivityManager connectivity = m_activity.getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        qtCalls().clear();

        m_activity.getLastState();
        assertEquals(List.of("onNetworkStateChanged(CONNECTED, SOFTETHER)"), qtCalls());

        m_activity.stopSoftEtherVpn();
        service.withIntent(m_android.getNextStartedService()).startCommand(0, 2);
        // Index 1 because getLastState's call sits at index 0 after the clear above.
        assertEquals("onNetworkStateChanged(DISCONNECTED, SOFTETHER)", qtCalls().get(1));
        // Stopping closes the tun descriptor that establish() returned.
        assertFalse(ShadowVpnServiceBuilder.tun.getFileDescriptor().valid());
        assertEquals(0, notifications().size());

        service.destroy();
        // onServiceDestroy comes third, after the CONNECTED repeat and DISCONNECTED.
        assertEquals("onServiceDestroy()", qtCalls().get(2));
        assertEquals(0, shadowOf(connectivity).getNetworkCallbacks().size());
    }
}
