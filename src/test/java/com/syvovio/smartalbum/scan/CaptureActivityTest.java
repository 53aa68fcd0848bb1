/*
 * Feeds synthetic camera preview frames to the scan screen and checks that a decoded QR link is
 * opened. frame draws a 300×300 QR matrix centred in a grey NV21 frame of the preview size. The
 * test fires the preview surface's callbacks so the activity opens its camera, then sends a blank
 * frame and the QR frame. It polls the main looper until a VIEW intent for the link is started,
 * and the screen must be finishing.
 */
package com.syvovio.smartalbum.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.URLData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** A preview frame (NV21, as the camera gives it) showing the QR code of text. */
    private static byte[] frame(String text, int w, int h) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds w·h luma bytes followed by w·h/2 interleaved chroma bytes; 640×480 gives
        // 307200 + 153600 = 460800.
        byte[] f = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Offsets centre the code; for w = 640 the offset is 170, so x from 170 to 469
                // maps to qx 0 to 299, and any pixel outside that range stays white.
                int qx = x - (w - 300) / 2, qy = y - (h - 300) / 2;
                boolean black = qx >= 0 && qy >= 0 && qx < 300 && qy < 300 && m.get(qx, qy);
                // Dark modules get luma 0 and all others 255.
                f[y * w + x] = (byte) (black ? 0 : 255);
            }
        }
        // Chroma of 128 is neutral, so the frame is a pure grey-scale image.
        java.util.Arrays.fill(f, w * h, f.length, (byte) 128);
        return f;
    }

    @Test
    public void aQrFrameFromThePreviewIsDecodedAndItsLinkOpened() throws Exception {
        ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity a = c.get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) a.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            // The fake holder does not call its callbacks by itself; calling surfaceCreated by
            // hand is what lets the activity open its camera and start the preview.
            cb.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The activity's camera is read from its private field named camera.
        Camera camera = ReflectionHelpers.getField(a, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        // Frames are built at the preview size the activity set, so their length matches what the
        // callback expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A blank frame goes first, so the test also needs decoding to carry on after a frame
        // without a code.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // nothing in view
        shadowOf(camera).invokePreviewCallback(frame(URLData.DOWNLOAD_APK_URL, size.width, size.height));
        Intent opened = null;
        // Polls up to 100 times at 50 ms, about five seconds, because decoding runs off the main
        // thread and posts its result.
        for (int i = 0; i < 100 && opened == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URLData.DOWNLOAD_APK_URL, opened.getDataString());
        assertTrue(a.isFinishing());
    }
}
