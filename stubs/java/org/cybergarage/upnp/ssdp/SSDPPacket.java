package org.cybergarage.upnp.ssdp;

/**
 * Stand-in: CyberGarage's SSDP packet, the announcement or search answer a device was found by.
 * Only the sender's address is kept.
 */
public class SSDPPacket {
    private final String remoteAddress;

    public SSDPPacket(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /** The IP address the packet came from, e.g. "192.168.1.20". */
    public String getRemoteAddress() {
        return remoteAddress;
    }
}
