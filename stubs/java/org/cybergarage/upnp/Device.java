package org.cybergarage.upnp;

import android.util.Log;

import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.std.av.player.ConstantData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in: a CyberGarage UPnP device, here always a media renderer (a TV) found on the network.
 * Its AVTransport side is played here: the controller sets a URI, and Play makes the renderer fetch
 * that URI over HTTP on its own thread, as a TV would, and show what it got: each shown URL and
 * the bytes fetched from it are kept in order. A failed fetch shows nothing.
 */
public class Device {
    private static final String TAG = "UPnP-Renderer";

    private final String friendlyName;
    private final SSDPPacket ssdpPacket;

    private String avTransportURI;
    private ConstantData.PLAYER_STATE state = ConstantData.PLAYER_STATE.STOPPED;

    /** What this renderer has shown, in order: the URL, and at the same index the bytes fetched. */
    public final List<String> shownUrls = new CopyOnWriteArrayList<String>();
    public final List<byte[]> shownImages = new CopyOnWriteArrayList<byte[]>();

    /** A renderer called friendlyName that answers from remoteAddress. */
    public Device(String friendlyName, String remoteAddress) {
        this.friendlyName = friendlyName;
        this.ssdpPacket = new SSDPPacket(remoteAddress);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public SSDPPacket getSSDPPacket() {
        return ssdpPacket;
    }

    /** AVTransport SetAVTransportURI: the next Play shows this URI. */
    public synchronized boolean setAVTransportURI(String uri) {
        if (uri == null || uri.length() == 0) {
            return false;
        }
        avTransportURI = uri;
        state = ConstantData.PLAYER_STATE.STOPPED;
        return true;
    }

    /** AVTransport Play: fetches and shows the URI; a renderer already playing ignores it. */
    public synchronized boolean play() {
        if (avTransportURI == null) {
            return false;
        }
        if (state == ConstantData.PLAYER_STATE.PLAYING) {
            return true;
        }
        // A paused renderer is not resumed in place: Play sets PLAYING and fetches and shows the
        // URI again, adding a second entry to shownUrls, where a UPnP renderer resumes the paused
        // item.
        state = ConstantData.PLAYER_STATE.PLAYING;
        final String uri = avTransportURI;
        new Thread("renderer " + friendlyName) {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1;) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    Log.v(TAG, friendlyName + " shows " + uri + " (" + conn.getContentType() + ", "
                            + out.size() + " bytes)");
                    shownImages.add(out.toByteArray());
                    shownUrls.add(uri);
                } catch (Exception e) {
                    Log.w(TAG, friendlyName + " cannot fetch " + uri + ": " + e);
                }
            }
        }.start();
        return true;
    }

    /** AVTransport Pause: pauses a playing renderer or resumes a paused one. */
    public synchronized boolean pause() {
        if (state == ConstantData.PLAYER_STATE.PLAYING) {
            state = ConstantData.PLAYER_STATE.PAUSED_PLAYBACK;
        } else if (state == ConstantData.PLAYER_STATE.PAUSED_PLAYBACK) {
            state = ConstantData.PLAYER_STATE.PLAYING;
        } else {
            return false;
        }
        return true;
    }

    /** AVTransport Stop. */
    public synchronized boolean stop() {
        state = ConstantData.PLAYER_STATE.STOPPED;
        return true;
    }

    public synchronized ConstantData.PLAYER_STATE getState() {
        return state;
    }
}
