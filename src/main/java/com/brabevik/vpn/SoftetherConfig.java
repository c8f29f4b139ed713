/*
 * Holds the network settings of one tunnel session as raw byte arrays: client and gateway MAC
 * addresses, assigned IP, subnet mask and DNS server. The MTU is fixed at 1500 and has no setter.
 * Each setter keeps the array it is given, without copying it.
 */
package com.brabevik.vpn;

public class SoftetherConfig {

    private byte[] m_clientMacAddress;
    private byte[] m_assignedIpAddress;
    private byte[] m_subnetMask;
    private byte[] m_dnsServerIpAddress;
    private int m_mtu = 1500;
    private byte[] m_defaultGatewayMacAddress;

    public void setClientMacAddress(byte[] value) { m_clientMacAddress = value; }
    public byte[] clientMacAddress() { return m_clientMacAddress; }

    public void setAssignedIpAddress(byte[] value) { m_assignedIpAddress = value; }
    public byte[] assignedIpAddress() { return m_assignedIpAddress; }

    public void setSubnetMask(byte[] value) { m_subnetMask = value; }
    public byte[] subnetMask() { return m_subnetMask; }

    public void setDnsServerIpAddress(byte[] value) { m_dnsServerIpAddress = value; }
    public byte[] dnsServerIpAddress() { return m_dnsServerIpAddress; }

    public int mtu() { return m_mtu; }

    public void setDefaultGatewayMacAddress(byte[] value) { m_defaultGatewayMacAddress = value; }
    public byte[] defaultGatewayMacAddress() { return m_defaultGatewayMacAddress; }

}
