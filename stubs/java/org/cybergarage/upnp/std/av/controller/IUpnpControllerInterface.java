/*
 * Callbacks through which the controller reports each renderer action's result and changes in the
 * renderers found.
 */
package org.cybergarage.upnp.std.av.controller;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.player.ConstantData;

/**
 * Stand-in: the customised controller's callbacks. result 0 means success.
 */
public interface IUpnpControllerInterface {
    void OnPlayResult(int result, Device device);

    void OnPauseResult(int result, Device device);

    void OnSeekResult(int result, Device device);

    void OnStopResult(int result, Device device);

    void OnNextResult(int result, Device device);

    void OnPreviousResult(int result, Device device);

    void OnSetAVTransportURIResult(int result, Device device);

    void OnGetPositionInfoResult(int result, Device device, UpnpPositionInfo info);

    void OnDmrStatusResult(int result, Device device, ConstantData.PLAYER_STATE status);

    void OnDmrMediaInfoResult(int result, Device device, long duration);

    void OnSetMouseResult(int result, Device device);

    void OnRenderDeviceAdded();

    void OnRenderDeviceRemoved();

    void OnSetMessageResult(int result, Device device);
}
