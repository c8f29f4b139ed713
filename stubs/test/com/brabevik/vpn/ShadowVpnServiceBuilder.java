// Stand-in for the tun device, which Robolectric lacks: a shadow of VpnService.Builder. Robolectric
// has no InetAddress.parseNumericAddress, so addRoute(String, int) goes to the InetAddress overload;
// establish() keeps the real config in `config` and returns a descriptor on a temporary file, `tun`.
package com.brabevik.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder
{
    public static VpnConfig config;
    public static ParcelFileDescriptor tun;

    @RealObject
    private VpnService.Builder m_builder;

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException
    {
        return m_builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    /**
     * Never returns null, unlike the real establish(), which does so when the app is not prepared.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException
    {
        config = ReflectionHelpers.getField(m_builder, "mConfig");
        config.addresses = ReflectionHelpers.getField(m_builder, "mAddresses");
        config.routes = ReflectionHelpers.getField(m_builder, "mRoutes");
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        return tun;
    }
}
