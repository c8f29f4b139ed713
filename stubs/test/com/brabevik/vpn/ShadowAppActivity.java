// Stand-in for the Qt side (C++/QML, not in this repository): a Robolectric shadow of
// AppActivity's natives that records each call with its arguments, in order, in `calls`.
package com.brabevik.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity
{
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void record(String name, Object... args)
    {
        calls.add(name + "(" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")");
    }

    // The calls so far, once the main looper has delivered the broadcasts queued on it.
    public static List<String> qtCalls()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Implementation
    protected static void onNetworkStateChanged(String state, String proto) { record("onNetworkStateChanged", state, proto); }

    @Implementation
    protected static void onOpenIntent(String s) { record("onOpenIntent", s); }

    @Implementation
    protected static void onErrorOccurred(int error) { record("onErrorOccurred", error); }

    @Implementation
    protected static void onServiceDestroy() { record("onServiceDestroy"); }

    @Implementation
    protected static void onTraficChanged(long incoming, long outgoing) { record("onTraficChanged", incoming, outgoing); }
}
