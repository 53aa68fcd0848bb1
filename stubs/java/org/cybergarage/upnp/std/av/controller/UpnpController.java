package org.cybergarage.upnp.std.av.controller;

import android.content.Context;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in: the customised CyberGarage AV control point. The network's media renderers are the
 * ones the host gives with addRenderer. A started stack finds the renderers already there while it
 * starts, and hears each one added later; each find calls OnRenderDeviceAdded. Transport actions
 * go to the renderer chosen with SetMR and answer false when none is chosen; SetAVTransportURI
 * reports its result through OnSetAVTransportURIResult before it returns.
 */
public class UpnpController {
    private static final List<Device> renderers = new CopyOnWriteArrayList<Device>();
    private static final List<UpnpController> started = new CopyOnWriteArrayList<UpnpController>();

    private IUpnpControllerInterface listener;
    private Device curMR;

    /** A renderer joins the network: every started stack hears of it. */
    public static void addRenderer(Device renderer) {
        renderers.add(renderer);
        for (UpnpController controller : started) {
            controller.listener.OnRenderDeviceAdded();
        }
    }

    public void setContext(Context context) {
    }

    public boolean initUpnpProtocolControllerStack(IUpnpControllerInterface listener) {
        if (listener == null) {
            return false;
        }
        this.listener = listener;
        started.add(this);
        // the search: the renderers on the network answer
        for (int i = 0; i < renderers.size(); i++) {
            listener.OnRenderDeviceAdded();
        }
        return true;
    }

    public void deinitUpnpProtocolControllerStack() {
        started.remove(this);
        curMR = null;
    }

    public boolean getIsStartedOK() {
        return started.contains(this);
    }

    /** A new search finds nothing beyond what the stack has already heard of. */
    public void restartSearch() {
    }

    /** The renderers found so far; null while the stack is not started. */
    public DeviceList GetMR(Context context) {
        if (!getIsStartedOK()) {
            return null;
        }
        DeviceList list = new DeviceList();
        list.addAll(renderers);
        return list;
    }

    public boolean SetMR(Device device) {
        if (!getIsStartedOK() || !renderers.contains(device)) {
            return false;
        }
        curMR = device;
        return true;
    }

    public Device GetCurMR() {
        return curMR;
    }

    public boolean SetAVTransportURI(String url) {
        boolean ok = curMR != null && curMR.setAVTransportURI(url);
        listener.OnSetAVTransportURIResult(ok ? 0 : -1, curMR);
        return ok;
    }

    public boolean Play() {
        return curMR != null && curMR.play();
    }

    public boolean Pause() {
        return curMR != null && curMR.pause();
    }

    public boolean Stop() {
        return curMR != null && curMR.stop();
    }

    /** A single pushed item has no previous or next. */
    public boolean Next() {
        return false;
    }

    public boolean Previous() {
        return false;
    }

    /** Play modes (repeat, shuffle) apply to play lists, which this renderer has none of. */
    public boolean SetPlayMode(String mode) {
        return false;
    }

    public void GetDMRStatus() {
        if (curMR != null) {
            listener.OnDmrStatusResult(0, curMR, curMR.getState());
        }
    }

    /** An image has no duration: 0. */
    public void GetDmrMediaDuration() {
        if (curMR != null) {
            listener.OnDmrMediaInfoResult(0, curMR, 0);
        }
    }

    public void GetPositionInfo() {
        if (curMR != null) {
            listener.OnGetPositionInfoResult(0, curMR, new UpnpPositionInfo());
        }
    }
}
