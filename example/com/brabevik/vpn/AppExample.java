package com.brabevik.vpn;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: Robolectric plays Android and the Qt side's natives are recorded (see README).
@RunWith(RobolectricTestRunner.class)
public class AppExample
{
    @Test
    public void run()
    {
        String link = System.getProperty("link", "brabevik://open?server=1");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();

        System.out.println("Qt side received: " + ShadowAppActivity.calls);
        System.out.println("getLatsIntent(): " + activity.getLatsIntent());
        System.out.println("getDeviceType(): " + activity.getDeviceType());
        System.out.println("requested orientation: " + activity.getRequestedOrientation() + " (1 = portrait)");
    }
}
