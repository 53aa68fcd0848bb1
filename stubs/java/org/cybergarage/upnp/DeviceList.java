package org.cybergarage.upnp;

import java.util.Vector;

/**
 * Stand-in: CyberGarage's list of devices (a Vector, as in the library).
 */
public class DeviceList extends Vector<Device> {

    public Device getDevice(int n) {
        return get(n);
    }
}
