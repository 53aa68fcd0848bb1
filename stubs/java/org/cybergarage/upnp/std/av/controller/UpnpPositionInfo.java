package org.cybergarage.upnp.std.av.controller;

/**
 * Stand-in: the customised controller's GetPositionInfo answer; the app reads none of it.
 */
public class UpnpPositionInfo {
}
