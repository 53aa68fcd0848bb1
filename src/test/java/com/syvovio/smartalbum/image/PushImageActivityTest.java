/*
 * Robolectric tests of the screen that sends picked pictures to a UPnP renderer on the same Wi-Fi.
 * The main test fakes a connected Wi-Fi, registers two renderers with UpnpController, picks one
 * and returns two files from external storage as the picker's result. It then checks that each URL
 * the TV received points at the phone's HTTP server on port 54542 and serves that file's bytes. It
 * also checks that a file outside external storage gets a 404. After each test the UpnpControl
 * instance is destroyed, and the test waits until the port refuses connections so the next test
 * can bind it again.
 */
package com.syvovio.smartalbum.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.dlna.UpnpControl;
import com.syvovio.smartalbum.tools.FileUtils;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.controller.UpnpController;
import org.cybergarage.upnp.std.av.player.ConstantData;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushImageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() throws Exception {
        // Destroying the shared instance stops discovery and the HTTP server that the next test
        // would otherwise find still bound.
        UpnpControl.getInstance(app).destroy();
        // the HTTP server on 54542 stops on a worker thread
        waitFor(() -> {
            // A successful connect means the server is still listening, so waiting goes on.
            try (Socket s = new Socket("127.0.0.1", 54542)) {
                return false;
            } catch (Exception e) {
                // A refused connect means the port is free.
                return true;
            }
        }, 3000);
    }

    @Test
    public void chosenTvShowsEachPickedImageInTurn() throws Exception {
        // the phone on the Wi-Fi "Home" at 127.0.0.11; the TV's address begins with the phone's
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.11"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Device tv = new Device("客厅电视", "127.0.0.110");
        UpnpController.addRenderer(tv);
        // A second renderer makes the list hold two rows, so the pick below is a real choice.
        UpnpController.addRenderer(new Device("卧室电视", "127.0.0.12"));

        PushImageActivity a = Robolectric.buildActivity(PushImageActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_device);
        // Both renderers show once discovery has fed the list. Discovery runs off the main thread,
        // hence the 3 s wait.
        waitFor(() -> lv.getVisibility() == View.VISIBLE && lv.getAdapter().getCount() == 2, 3000);
        assertEquals("当前WiFi：Home", text(a, R.id.tv_wifi));
        // The adapter's order is not fixed, so the living-room TV's position is found by its name.
        int pos = lv.getAdapter().getItem(0).equals("客厅电视") ? 0 : 1;
        shadowOf(lv).performItemClick(pos);

        Button confirm = a.findViewById(R.id.btn_confirm);
        // After a renderer is chosen, the confirm button moves on to the step that picks pictures.
        assertEquals(a.getString(R.string.dlna_step3), confirm.getText().toString());
        confirm.performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SelectImageActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is asked to allow at most 50 pictures.
        assertEquals(50, pick.getIntExtra(SelectImageActivity.MAX_SELECT_NUM, 0));

        // the picker returns two pictures, one in a folder with a space in its name
        File[] pics = { picture("Camera", "a.jpg", 1), picture("My Trip", "海边 2.png", 2) };
        // The picker's result carries no data. The pictures travel through MyApp.selectImages, so
        // they are added before the result is delivered.
        for (File f : pics) {
            ImageItem item = new ImageItem();
            item.imagePath = f.getAbsolutePath();
            MyApp.get().selectImages.add(item);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);

        for (int i = 0; i < pics.length; i++) {
            final int shown = i + 1;
            // The TV records one URL and one image per picture shown, so picture i is waited for
            // until i + 1 entries exist, with up to 7 s each.
            waitFor(() -> tv.shownUrls.size() >= shown, 7000);
            String url = tv.shownUrls.get(i);
            // The host is the Wi-Fi address set above and the port is the server's.
            assertTrue(url, url.startsWith("http://127.0.0.11:54542/"));
            // Identical bytes show that the percent-encoded "My Trip" and "海边 2.png" segments
            // decode back to the same file.
            assertArrayEquals(Files.readAllBytes(pics[i].toPath()), tv.shownImages.get(i));
        }
        assertEquals(ConstantData.PLAYER_STATE.PLAYING, tv.getState());
        // the same server keeps the app's own files to itself
        File own = new File(app.getFilesDir(), "head.png");
        Files.write(own.toPath(), new byte[] { 1 });
        // The URL is built the way picture URLs are. The file lies in the app's private files
        // directory, not external storage, so the server must answer 404.
        HttpURLConnection get = (HttpURLConnection) new URL(FileUtils.getUrlFromFilePath("127.0.0.1", own.getPath())).openConnection();
        assertEquals(404, get.getResponseCode());

        // "exit" in the slideshow dialog stops the TV
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Cancel in the slideshow dialog stops the renderer and clears the picked pictures.
        d.findViewById(R.id.btn_cancel).performClick();
        assertEquals(ConstantData.PLAYER_STATE.STOPPED, tv.getState());
        assertTrue(MyApp.get().selectImages.isEmpty());
    }

    @Test
    public void offWifiTheTipShows() {
        // Robolectric's default network is mobile data
        PushImageActivity a = Robolectric.buildActivity(PushImageActivity.class).setup().get();
        // With no Wi-Fi, only the tip layout shows, and the connect steps stay hidden.
        assertEquals(a.getString(R.string.dlna_not_wifi), text(a, R.id.tv_tip));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_tip).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_connect).getVisibility());
    }

    private File picture(String folder, String name, int seed) throws Exception {
        File f = new File(new File(Environment.getExternalStorageDirectory(), folder), name);
        f.getParentFile().mkdirs();
        // Sizes 20001 and 20002 and byte patterns i*seed (seed 1: 0,1,2…; seed 2: 0,2,4…) make the
        // two files differ, so a swapped or mixed-up URL fails the byte check.
        byte[] bytes = new byte[20000 + seed];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * seed);
        }
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The condition is checked before anything runs, so one that is already true returns without
     * idling.
     */
    private static void waitFor(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            // Past the deadline the loop fails the test instead of spinning.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs the main looper's posted work, then gives worker threads 50 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
