package com.syvovio.smartalbum.fastpass;

import static com.syvovio.smartalbum.image.TestMedia.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.image.BrowseImageActivity;
import com.syvovio.smartalbum.image.ImageItem;
import com.syvovio.smartalbum.image.SelectImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * A sender (SendIMGActivity) and a receiver (FindWifiApActivity, then ReceiveIMGActivity) in one
 * run: the host's Wi-Fi shows the sender's hotspot, whose gateway is this machine, and the
 * sockets are real on 127.0.0.1. Each transfer runs inside the 5 s before the sender's ping check
 * (/system/bin/ping, absent here) drops its clients. ConstData's folders are fixed when the class
 * loads, from the external storage of the first test that touches them: paths come from ConstData.
 */
@RunWith(RobolectricTestRunner.class)
public class FastPassTest {
    /**
     * The scan result, the joined connection and the sender's own access-point configuration all
     * carry this name, so the receiver matches the same hotspot the sender created.
     */
    private final String hotspot = SocketSet.WIFIAP_TAG + Build.MODEL;
    /**
     * Holds controllers in creation order, so tearDown destroys every activity a test opened,
     * including ones opened inside joinHotspot.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        WifiManager wm = (WifiManager) MyApp.get().getSystemService(Context.WIFI_SERVICE);
        // Two networks are scanned, but joinHotspot waits for exactly one list entry, so the
        // tagged hotspot must be the only one shown.
        ScanResult home = new ScanResult();
        home.SSID = "HomeWifi";
        ScanResult sender = new ScanResult();
        sender.SSID = hotspot;
        shadowOf(wm).setScanResults(Arrays.asList(home, sender));
        // once joined: the hotspot's SSID, an address, and its gateway 127.0.0.1
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(hotspot);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo packs the gateway's bytes into the int lowest byte first, so 0x7f is the first
        // octet and the value reads back as 127.0.0.1.
        dhcp.gateway = 0x0100007f;
        shadowOf(wm).setDhcpInfo(dhcp);
        // Pictures and received files are written under external storage, so it is marked mounted
        // before any test runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // Each controller is driven through the rest of its lifecycle, so the next test starts
            // without activities from the previous one.
            c.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the test touches them.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Writes a px-by-px JPEG of random colours under DCIM/Camera. The seed is px, so the same size
     * always gives the same image. Noise compresses poorly, so the file grows with px: 8, 60 and
     * 300 give a tiny, a medium and a large file.
     */
    private static File picture(String name, int px) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(px);
        for (int y = 0; y < px; y++) {
            for (int x = 0; x < px; x++) {
                img.setRGB(x, y, r.nextInt(0xffffff));
            }
        }
        ImageIO.write(img, "jpg", file);
        return file;
    }

    /** The receiver finds the hotspot, joins it and announces itself; returns its screen. */
    private FindWifiApActivity joinHotspot() throws Exception {
        FindWifiApActivity finder = open(FindWifiApActivity.class, null);
        ListView list = finder.findViewById(R.id.wifiap_lv);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        // Without populateItems the ListView has no child views, and getChildAt(0) would return
        // null.
        shadowOf(list).populateItems();
        // The entry shows only Build.MODEL, without the hotspot tag that is part of the SSID.
        assertEquals(Build.MODEL, ((TextView) list.getChildAt(0).findViewById(R.id.name_tv)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        return finder;
    }

    @Test
    public void theHubOpensSendReceiveAndTheReceivedFolder() {
        FastPassActivity hub = open(FastPassActivity.class, null);
        assertEquals(Build.MODEL, text(hub, R.id.hostname_tv));
        hub.findViewById(R.id.send_btn).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked before
        // the next one is made.
        assertEquals(SendIMGActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.receive_btn).performClick();
        assertEquals(FindWifiApActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.img_record).performClick();
        Intent record = shadowOf(hub).getNextStartedActivity();
        assertEquals(BrowseImageActivity.class.getName(), record.getComponent().getClassName());
        // The record button opens the received folder through BrowseImageActivity, passing
        // FASTPASS_DIR and the receive_images title as extras.
        assertEquals(ConstData.FASTPASS_DIR, record.getStringExtra("groupPath"));
        assertEquals(hub.getString(R.string.receive_images), record.getStringExtra("groupName"));
    }

    @Test
    public void picturesReachTheReceiverIntactAndJoinTheAlbum() throws Exception {
        File small = picture("small.jpg", 8);
        File middle = picture("middle.jpg", 60);
        File large = picture("large.jpg", 300);
        // Checks that the smallest picture really is under one kilobyte, so one transfer covers a
        // file below that size.
        assertTrue(small.length() < 1024);

        SendIMGActivity sender = open(SendIMGActivity.class, null);
        WifiManager wm = (WifiManager) MyApp.get().getSystemService(Context.WIFI_SERVICE);
        // Opening the sender sets the device's access-point SSID to the same tagged name the
        // receiver scans for.
        assertEquals(hotspot, wm.getWifiApConfiguration().SSID);
        FindWifiApActivity finder = joinHotspot();

        // the sender lists the receiver under its name
        ConnectUserView user = sender.findViewById(R.id.connectuser_cuv1);
        // The first user slot appears only once the receiver's announcement reaches the sender.
        waitFor(() -> user.getVisibility() == View.VISIBLE);
        assertEquals(Build.MODEL, ((TextView) user.findViewById(R.id.senduser_tv)).getText().toString());
        // Robolectric records started activities without launching them, so the test opens
        // ReceiveIMGActivity itself with the intent the finder produced.
        Intent receive = shadowOf(finder).getNextStartedActivityForResult().intent;
        assertEquals(hotspot, receive.getStringExtra("wifiapname"));
        ReceiveIMGActivity receiver = open(ReceiveIMGActivity.class, receive);

        // pick the receiver, then the pictures
        user.findViewById(R.id.connectuser_rl).performClick();
        sender.findViewById(R.id.send_btn).performClick();
        // The picker is opened for a result, and the test answers it directly instead of driving
        // SelectImageActivity.
        Intent pick = shadowOf(sender).getNextStartedActivityForResult().intent;
        assertEquals(SelectImageActivity.class.getName(), pick.getComponent().getClassName());
        // The send order is large, small, middle. The last check expects middle.jpg, the last one
        // picked, at the head of the album list.
        for (File f : new File[] {large, small, middle}) {
            ImageItem item = new ImageItem();
            item.imagePath = f.getPath();
            MyApp.get().selectImages.add(item);
        }
        // The result carries no data: the sender reads its picks from MyApp.selectImages, which is
        // filled just above.
        shadowOf(sender).receiveResult(pick, Activity.RESULT_OK, null);

        // Both sides must reach their done text before any count or byte comparison below is
        // meaningful.
        waitFor(() -> text(receiver, R.id.center_text).equals(receiver.getString(R.string.receive_done))
                && text(sender, R.id.center_text).equals(sender.getString(R.string.send_done)));
        assertEquals(sender.getString(R.string.send_done1), ((TextView) user.findViewById(R.id.sendpb_tv)).getText().toString());
        // The current and total views are joined, so "3" and "/3" give "3/3".
        assertEquals("3/3", text(receiver, R.id.pb_current_tv) + text(receiver, R.id.pb_total_tv));
        assertEquals(receiver.getString(R.string.receive_count, 3), text(receiver, R.id.receive_count));
        assertEquals(3, ((android.widget.GridView) receiver.findViewById(R.id.receive_gv)).getAdapter().getCount());
        for (File f : new File[] {large, small, middle}) {
            // FASTPASS_DIR is used as a plain prefix, so each received file keeps the name of its
            // source.
            File got = new File(ConstData.FASTPASS_DIR + f.getName());
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(got.toPath()));
            // Each received path is also handed to the media scanner.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(got.getAbsolutePath()));
        }
        assertEquals(ConstData.FASTPASS_DIR + "middle.jpg", MyApp.get().allImages.get(0).imagePath);

        // leaving the receiver drops the hotspot's network and closes the search
        receiver.findViewById(R.id.layout_top_back).performClick();
        assertTrue(receiver.isFinishing());
        // Robolectric does not send the result back, so the receiver's result code is forwarded to
        // the finder by hand. The finder then finishes, and the hotspot's configured network has
        // been removed.
        shadowOf(finder).receiveResult(receive, shadowOf(receiver).getResultCode(), null);
        assertTrue(finder.isFinishing());
        assertTrue(wm.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void aSixthReceiverIsRefused() throws Exception {
        SendIMGActivity sender = open(SendIMGActivity.class, null);
        // five other phones join first, each from its own address
        for (int i = 1; i <= 5; i++) {
            try (Socket s = new Socket()) {
                s.bind(new InetSocketAddress("127.0.0." + (i + 1), 0));
                s.connect(new InetSocketAddress("127.0.0.1", SocketSet.MSG_PORT), 2000);
                // The join exchange sends the phone's name as one line and expects
                // "connect_success" back. try-with-resources closes each socket afterwards, but
                // the slot stays filled within the 5 s ping window.
                new PrintWriter(s.getOutputStream(), true).println("phone" + i);
                assertEquals("connect_success", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            }
        }
        ConnectUserView fifth = sender.findViewById(R.id.connectuser_cuv5);
        waitFor(() -> fifth.getVisibility() == View.VISIBLE);
        // The fifth slot shows the name sent by the last phone.
        assertEquals("phone5", ((TextView) fifth.findViewById(R.id.senduser_tv)).getText().toString());

        FindWifiApActivity finder = joinHotspot();
        String refused = finder.getString(R.string.connect_max);
        // The refusal arrives as a custom toast view, so its text is read from tv_toast rather
        // than from the toast's message.
        waitFor(() -> ShadowToast.getLatestToast() != null && refused.equals(
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString()));
        // No intent was queued, so the refused receiver never opened ReceiveIMGActivity.
        assertNull(shadowOf(finder).getNextStartedActivity());
    }
}
