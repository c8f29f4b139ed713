// Stand-in for a SoftEther VPN server (none can be had here): a small TCP server on loopback that
// holds one account (hub, user, password) and one address lease (address, subnet mask, DNS).
// Per connection it reads one line "HUB USER PASSWORD" and answers "OK <address> <mask> <dns>"
// when it matches the account, else "DENIED" and closes.
package com.brabevik.vpn;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SoftetherServer implements Closeable
{
    private final ServerSocket m_server;
    private final String m_account;
    private final String m_lease;

    public SoftetherServer(int port, String hub, String user, String password, String address, String mask, String dns) throws IOException
    {
        m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        m_account = hub + " " + user + " " + password;
        m_lease = "OK " + address + " " + mask + " " + dns;
        daemon(this::accept);
    }

    public int port()
    {
        return m_server.getLocalPort();
    }

    private static void daemon(Runnable task)
    {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept()
    {
        try {
            while (true) {
                Socket client = m_server.accept();
                daemon(() -> session(client));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void session(Socket client)
    {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            boolean ok = m_account.equals(in.readLine());
            client.getOutputStream().write(((ok ? m_lease : "DENIED") + "\n").getBytes(StandardCharsets.UTF_8));
            // An accepted session lasts until the client closes it.
            while (ok && in.read() >= 0) ;
        } catch (IOException e) {
            // client gone
        }
    }

    @Override
    public void close() throws IOException
    {
        m_server.close();
    }
}
