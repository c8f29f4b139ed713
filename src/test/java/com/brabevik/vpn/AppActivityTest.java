/*
 * Checks AppActivity's start-up and its install referrer check under Robolectric. The Qt side is
 * observed through ShadowAppActivity's recorded calls, cleared before each test because the list
 * is static.
 */
package com.brabevik.vpn;

import static com.brabevik.vpn.ShadowAppActivity.qtCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
    @Before
    public void clearCalls()
    {
        ShadowAppActivity.calls.clear();
    }

    @Test
    public void startOpensTheLinkAndGatesBroadcasts()
    {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("brabevik://open?server=1"))).setup().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Robolectric's default device gives device type 0.
        assertEquals(0, activity.getDeviceType());
        // getLatsIntent returns the launching intent's data as a string.
        assertEquals("brabevik://open?server=1", activity.getLatsIntent());
        assertEquals(List.of("onOpenIntent(brabevik://open?server=1)"), ShadowAppActivity.calls);

        Intent state = new Intent("filter.esoftether.state.changed").putExtra("state", "CONNECTED");
        activity.sendBroadcast(state);
        // The receiver is off after start-up, so the broadcast adds nothing and the list still
        // holds only onOpenIntent.
        assertEquals(1, qtCalls().size());

        activity.setBroadcastReceiverEnabled(true);
        activity.sendBroadcast(state);
        // Once enabled, the "state" extra is forwarded with protocol SOFTETHER as the second
        // recorded call.
        assertEquals("onNetworkStateChanged(CONNECTED, SOFTETHER)", qtCalls().get(1));

        ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, "vpn").setShortLabel("VPN").build();
        // getShortcutList wraps the one shortcut it is given in a list.
        assertEquals(List.of(shortcut), AppActivity.getShortcutList(shortcut));
    }

    @Test
    public void installReferrerCheckEndsUnsupportedWithoutThePlayStore() throws InterruptedException
    {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        String tag = "getInstallReferrerFromClient referrerUrl";
        // The referrer check logs from another thread, so the test polls the log up to 500 times
        // with a 10 ms sleep, about 5 s, before reading the first entry.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(tag).isEmpty(); i++)
            Thread.sleep(10);
        assertEquals("FEATURE_NOT_SUPPORTED", ShadowLog.getLogsForTag(tag).get(0).msg);
        assertNull(activity.getUtmTags());
        // On FEATURE_NOT_SUPPORTED the activity leaves the checkedInstallReferrer flag unset and
        // has no UTM tags.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("checkedInstallReferrer"));
    }
}
