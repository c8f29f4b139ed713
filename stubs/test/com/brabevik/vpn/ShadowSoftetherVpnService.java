// Stand-in for the native SoftEther client library (libsoftethervpn, with ssl_1_1 and crypto_1_1):
// a Robolectric shadow of SoftetherVpnService's natives that does the engine's part plainly over
// one TCP connection to SoftetherServer. Callbacks are plain calls on the service, on the calling thread.
package com.brabevik.vpn;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(SoftetherVpnService.class)
public class ShadowSoftetherVpnService extends ShadowVpnService
{
    @RealObject
    private SoftetherVpnService m_service;
    private String m_logPath;
    private Socket m_socket;
    private String[] m_lease;
    private int m_fd;

    private void log(String event)
    {
        try (FileWriter writer = new FileWriter(m_logPath, true)) {
            writer.write(event + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] address(String numeric)
    {
        try {
            return InetAddress.getByName(numeric).getAddress();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void setLogFilePath(String path)
    {
        m_logPath = path;
        log("log file " + path);
    }

    @Implementation
    protected int start(Bundle config)
    {
        m_service.onStatusChanged(1);
        String hello = config.getString("hubname") + " " + config.getString("username") + " " + config.getString("password") + "\n";
        int port = config.getShort("port") & 0xFFFF; // an unsigned 16-bit port
        try {
            log("connecting to " + config.getString("hostname") + ":" + port);
            m_socket = new Socket(config.getString("hostname"), port);
            byte[] sent = hello.getBytes(StandardCharsets.UTF_8);
            m_socket.getOutputStream().write(sent);
            m_service.onUpdateOutgoing(sent.length);
            String answer = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            log("server answered " + answer);
            if (answer != null)
                m_service.onUpdateIncoming(answer.getBytes(StandardCharsets.UTF_8).length + 1);
            if (answer == null || !answer.startsWith("OK ")) {
                m_socket.close();
                return -1;
            }
            m_lease = answer.split(" ");
            return m_socket.getLocalPort();
        } catch (IOException e) {
            log("connect failed: " + e);
            return -1;
        }
    }

    @Implementation
    protected SoftetherConfig getConfig()
    {
        if (m_lease == null)
            return null;
        SoftetherConfig config = new SoftetherConfig();
        config.setAssignedIpAddress(address(m_lease[1]));
        config.setSubnetMask(address(m_lease[2]));
        config.setDnsServerIpAddress(address(m_lease[3]));
        return config;
    }

    @Implementation
    protected boolean setFileDescriptor(int fd)
    {
        m_fd = fd;
        log("tun fd " + fd);
        m_service.onStatusChanged(2);
        return true;
    }

    @Implementation
    protected boolean stop(int version)
    {
        log("stop " + version);
        try {
            if (m_socket != null)
                m_socket.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        m_socket = null;
        m_lease = null;
        m_service.onClose();
        m_service.onStatusChanged(0);
        return true;
    }
}
