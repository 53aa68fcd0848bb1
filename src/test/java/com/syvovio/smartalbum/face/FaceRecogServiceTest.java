/*
 * Runs FaceRecogService over generated photos of two drawn "people" and checks that every photo is
 * scanned, that exactly one unnamed face is stored per person with a crop smaller than the photo,
 * and that a second start scans only photos newer than the saved face_lasttime. photo draws each
 * face with noise and a set modification time and registers it with TestMedia; runService starts
 * the service and waits until it has saved the newest photo's time and stopped itself. The
 * HWFaceLib callback fills `scanned` and is cleared after each test.
 */
package com.syvovio.smartalbum.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;

import com.gardanex.faceRec.HWFaceLib;
import com.syvovio.smartalbum.image.ImageSet;
import com.syvovio.smartalbum.image.TestMedia;
import com.syvovio.smartalbum.tools.SharedPref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceRecogServiceTest {

    /**
     * Synchronized because the library callback may add paths from a worker thread while the test
     * reads the list.
     */
    private final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());
    private final File friends = new File(Environment.getExternalStorageDirectory(), "Pictures/Friends");
    /**
     * One hour ago, rounded down to whole seconds, e.g. 7 200 500 ms becomes 7200 s, minus 3600
     * gives 3 600 000 ms, so set file times compare exactly.
     */
    private final long start = (System.currentTimeMillis() / 1000 - 3600) * 1000;

    @After
    public void tearDown() {
        // Removing the callback keeps later tests from writing into this instance's list.
        HWFaceLib.onResultCallback(null);
    }

    @Test
    public void scanRecordsOneFacePerPersonThenOnlyNewPhotos() throws Exception {
        TestMedia.install();
        HWFaceLib.onResultCallback((type, path) -> scanned.add(path));
        List<String> alice = new ArrayList<>();
        List<String> bob = new ArrayList<>();
        // Alice variants 0 and 1 at minutes 0 and 2, Bob variants 1 and 2 at minutes 1 and 3, so
        // bob1 is the newest photo.
        for (int i = 0; i < 2; i++) {
            alice.add(photo("alice" + i + ".jpg", false, i, 2 * i));
            bob.add(photo("bob" + i + ".jpg", true, i + 1, 2 * i + 1));
        }
        runService(bob.get(1));

        // Compared as sets: each photo must be scanned, in any order.
        assertEquals(new HashSet<>(concat(alice, bob)), new HashSet<>(scanned));
        List<FaceItem> faces = FaceDBHelper.instence(RuntimeEnvironment.getApplication()).getAllFaces();
        assertEquals(2, faces.size());
        Set<String> people = new HashSet<>();
        for (FaceItem face : faces) {
            assertEquals("未命名", face.faceName);
            assertEquals("-1", face.faceId);
            // Maps each stored face to the person whose photo it came from; an unknown path stays
            // as itself so that the set check below fails.
            people.add(alice.contains(face.facePath) ? "alice" : bob.contains(face.facePath) ? "bob" : face.facePath);
            Bitmap crop;
            try (FileInputStream in = new FileInputStream(face.faceThumbnailPath)) {
                crop = BitmapFactory.decodeStream(in);
            }
            // The crop lies inside the 640x480 photo and is wider than 50 pixels.
            assertTrue(crop.getWidth() < 640 && crop.getHeight() < 480 && crop.getWidth() > 50);
        }
        assertEquals(new HashSet<>(List.of("alice", "bob")), people);

        // a new photo: the next start scans only that one
        scanned.clear();
        // Variant 2 at minute 4 is newer than every earlier photo, so it alone must be scanned.
        String alice2 = photo("alice2.jpg", false, 2, 4);
        runService(alice2);
        assertEquals(List.of(alice2), scanned);
    }

    /** Starts the service as the host does and waits for it to save the newest photo's time and stop. */
    private void runService(String newest) throws Exception {
        // The image data is loaded first so that the service sees the photos registered through
        // TestMedia.
        ImageSet.getInstance().getImageData();
        FaceRecogService service = Robolectric.buildService(FaceRecogService.class).create().startCommand(0, 1).get();
        String expected = String.valueOf(new File(newest).lastModified());
        SharedPref pref = new SharedPref(RuntimeEnvironment.getApplication(), "preference_face");
        for (int i = 0; i < 600 && !(expected.equals(pref.getString("face_lasttime", "0"))
                && shadowOf(service).isStoppedBySelf()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(expected, pref.getString("face_lasttime", "0"));
        // Guards against the service finishing without scanning anything.
        assertNotEquals(0, scanned.size());
    }

    /**
     * Draws a "person" on a noisy background and saves it as a photo taken `minute` minutes
     * after the start: one with a round pale face and close eyes, the other with a long darker face,
     * wide eyes and a wide mouth. Each variant moves and scales the face and changes the background.
     */
    private String photo(String name, boolean longFace, int variant, int minute) throws Exception {
        int w = 640;
        int h = 480;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        int[] backgrounds = {Color.rgb(60, 80, 120), Color.rgb(90, 60, 50), Color.rgb(40, 90, 60)};
        c.drawColor(backgrounds[variant % 3]);
        // Scale by variant: 0 gives 0.8, 1 gives 1.05, 2 gives 1.3; the centre moves right, e.g.
        // cx 200, 310, 420.
        float s = 0.8f + 0.25f * variant;
        float cx = 200 + 110 * variant;
        float cy = 220 + 20 * (variant % 2);
        float rx = (longFace ? 70 : 90) * s;
        // For a long face at variant 2: rx 91 and ry 149.5 around (420, 220), which stays inside
        // the 640x480 frame.
        float ry = (longFace ? 115 : 90) * s;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(longFace ? Color.rgb(170, 130, 100) : Color.rgb(235, 200, 170));
        c.drawOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), p);
        p.setColor(Color.rgb(25, 25, 30));
        float eyeX = (longFace ? 0.45f : 0.3f) * rx;
        float eyeR = (longFace ? 0.12f : 0.1f) * rx;
        c.drawCircle(cx - eyeX, cy - 0.2f * ry, eyeR, p);
        c.drawCircle(cx + eyeX, cy - 0.2f * ry, eyeR, p);
        p.setColor(Color.rgb(120, 30, 40));
        float mouth = (longFace ? 0.5f : 0.25f) * rx;
        float my = cy + (longFace ? 0.5f : 0.45f) * ry;
        c.drawRect(cx - mouth, my - 0.05f * ry, cx + mouth, my + 0.05f * ry, p);
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        // Seeded by the name's hash, so each file's noise is the same on every run.
        Random noise = new Random(name.hashCode());
        for (int i = 0; i < px.length; i++) {
            // Noise from -12 to 12 is added equally to all three channels and then clamped to
            // 0..255.
            int n = noise.nextInt(25) - 12;
            px[i] = Color.rgb(clamp(Color.red(px[i]) + n), clamp(Color.green(px[i]) + n), clamp(Color.blue(px[i]) + n));
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
        friends.mkdirs();
        File f = new File(friends, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The modification time places the photo `minute` minutes after start, which sets the scan
        // order and the saved face_lasttime.
        f.setLastModified(start + minute * 60_000L);
        // Registered as media so that ImageSet and the service can find the file.
        TestMedia.add(f);
        return f.getAbsolutePath();
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }
}
