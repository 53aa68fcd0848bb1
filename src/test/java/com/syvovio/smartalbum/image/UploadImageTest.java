/*
 * Exercises UploadImage against ReplacementServer. Each test writes a small JPEG into the app
 * cache, passes it to the UploadImage singleton with a phone and token, and polls the main looper
 * until the callback reports a status. The first test checks that the returned link serves the
 * same bytes and that uploading the same picture again adds no file transfer. The second checks
 * that an empty token yields a failure status and no stored file.
 */
package com.syvovio.smartalbum.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubserver.ReplacementServer;
import stubserver.UploadApi;

@RunWith(RobolectricTestRunner.class)
public class UploadImageTest {

    private static final String PHONE = "13800000001";

    /**
     * A status of -1 means no answer yet; upload() polls on it. The fields are volatile so a write
     * from another thread reaches the polling loop.
     */
    static class Result implements UploadImage.ImageUploadCallBack {
        volatile int status = -1;
        volatile String result;

        public void onUpload(String filePath, int percent) {
        }

        public void onResult(String filePath, int status, String result) {
            // Set before status, so once the loop sees a status of zero or more, the result is
            // already visible.
            this.result = result;
            this.status = status;
        }
    }

    @Before
    public void setUp() {
        // Started, then reset, so each test runs against a server in a known starting state.
        ReplacementServer.start();
        ReplacementServer.reset();
    }

    @Test
    public void pictureLandsOnTheServerAndComesBackAsALinkOnceUploaded() throws Exception {
        File pic = picture("story1.jpg");
        Result first = upload(pic, "user-token");
        assertEquals(UploadImage.STATUS_GETLINK_SUCCESS, first.status);
        JSONObject reply = JSON.parseObject(first.result);
        assertEquals("0x0000", reply.getString("code"));
        String url = reply.getString("data");
        // The link is built under the phone number set through setInfo.
        assertTrue(url, url.startsWith("http://upload.example/" + PHONE + "/"));
        // The server's copy must match the local file byte for byte.
        assertArrayEquals(Files.readAllBytes(pic.toPath()), fetch(url));
        assertEquals(1, UploadApi.uploads);

        // the same picture again: the token request answers 0x1005, only the link is fetched
        Result again = upload(pic, "user-token");
        // The repeat still ends with a link.
        assertEquals(UploadImage.STATUS_GETLINK_SUCCESS, again.status);
        assertEquals(url, JSON.parseObject(again.result).getString("data"));
        // The counter is unchanged, so the second run sent no file.
        assertEquals(1, UploadApi.uploads);
    }

    @Test
    public void refusedTokenReachesTheCallerAsAFailure() throws Exception {
        // An empty token is refused before any file is sent.
        Result r = upload(picture("story2.jpg"), "");
        assertEquals(UploadImage.STATUS_UPLOAD_FAILURE, r.status);
        assertEquals("user token invalid", r.result);
        // The server stored nothing.
        assertTrue(UploadApi.FILES.isEmpty());
    }

    private static Result upload(File pic, String token) throws InterruptedException {
        UploadImage.getInstance().setInfo("my story", PHONE, token);
        Result r = new Result();
        UploadImage.getInstance().uploadImage(pic.getName(), pic.getAbsolutePath(), r);
        // Up to 500 rounds of 20 ms, about ten seconds. If no answer comes, r is returned with
        // status -1 and the caller's assertions fail.
        for (int i = 0; i < 500 && r.status < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return r;
    }

    private static File picture(String name) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The red channel is 20 times the name length: "story1.jpg" has 10 characters, giving red
        // 200.
        bmp.eraseColor(Color.rgb(name.length() * 20, 120, 200));
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG at quality 90.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the link over HTTP, as a client of the server would.
        try (InputStream in = new URL(url).openStream()) {
            return ReplacementServer.readAll(in);
        }
    }
}
