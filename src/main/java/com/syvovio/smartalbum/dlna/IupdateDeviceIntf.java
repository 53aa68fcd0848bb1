/*
 * Callback receiving the refreshed name-to-renderer table when renderers appear or disappear.
 */
package com.syvovio.smartalbum.dlna;

import java.util.Hashtable;

import org.cybergarage.upnp.Device;

public interface IupdateDeviceIntf {

	void deviceAdded(Hashtable<String, Device>deviceTable);
	
	void deviceRemoved(Hashtable<String, Device>deviceTable);

}
