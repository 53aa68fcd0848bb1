/*
 * Stands in for the device media store in Robolectric tests. install() registers it under the
 * "media" authority, onCreate builds two in-memory SQLite tables, and the static add methods
 * insert image rows that query() and delete() later serve to the app. The database handle is
 * static and is set only in onCreate, so add() must follow install() in the same test. scan() and
 * waitFor() let a test block on the app's ImageSet scan or on main-looper work, each bounded to
 * ten seconds.
 */
package com.syvovio.smartalbum.image;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The host's media store for the tests (content://media): image rows and thumbnails in an
 * in-memory table, queried with the caller's projection, selection and order. add() writes a real
 * JPEG on external storage and its row, as the phone's media scanner would.
 */
public class TestMedia extends ContentProvider {
    /**
     * Shared by the static add helpers and the provider instance; each onCreate replaces it with a
     * fresh in-memory database, so rows never carry over from one install() to the next.
     */
    private static SQLiteDatabase db;

    /** Registers the provider; call in @Before (Robolectric resets providers between tests). */
    public static void install() {
        Robolectric.setupContentProvider(TestMedia.class, "media");
    }

    /**
     * Local-time epoch milliseconds for the given hour. m is 1-based and shifted to Calendar's
     * 0-based month, so m = 3 becomes month index 2. Minutes and seconds are zeroed, but
     * milliseconds keep whatever getInstance() read.
     */
    public static long at(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.set(y, m - 1, d, h, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * Scans on a worker thread as the splash does (no picker open: listeners of earlier tests'
     * screens are dropped) and waits for the scan listener.
     */
    public static void scan() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // Dropping every registered listener first means only the latch below can answer this
        // scan.
        ImageSet.getInstance().scanListenerMap.clear();
        ImageSet.getInstance().registerScanListener("test", done::countDown);
        // getImageData runs off the test thread, as in the app; the latch lets this thread block
        // until the listener reports.
        new Thread(() -> ImageSet.getInstance().getImageData()).start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Removed so a later scan cannot count down this test's latch.
        ImageSet.getInstance().removeScanListener("test");
    }

    /** Waits (bounded) for the condition, running the main looper between looks. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline for the whole wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Tasks that worker threads post to the main looper only run when it is idled, so the
            // condition may depend on this step.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that becomes true on the last look still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives worker threads time to progress between looks.
            Thread.sleep(20);
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        // Latitude and longitude are TEXT because add() stores the caller's strings as they are.
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " date_modified INTEGER, latitude TEXT, longitude TEXT)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT)");
        return true;
    }

    /**
     * A picture of side px (noisy, so 300 px is well over 50 KiB) taken at the given time, in dir
     * (absolute, or under external storage).
     */
    public static File add(String dir, String name, int px, long timeMs, String lat, String lng) throws Exception {
        // A dir starting with "/" is used as is; any other dir is resolved under external storage.
        File file = dir.startsWith("/") ? new File(dir, name)
                : new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        file.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
        // Seeded by the name's hash, so the same name always yields the same pixels and file size.
        Random r = new Random(name.hashCode());
        for (int y = 0; y < px; y++) {
            for (int x = 0; x < px; x++) {
                // Random colours per pixel defeat JPEG compression, which keeps the file large.
                img.setRGB(x, y, r.nextInt(0xffffff));
            }
        }
        ImageIO.write(img, "jpg", file);
        // Set after writing, because writing the file would update the time again.
        file.setLastModified(timeMs);
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", name);
        // Read after the JPEG is on disk, so the row holds the real size.
        v.put("_size", file.length());
        // The store keeps seconds: a timeMs of 90500 is stored as 90.
        v.put("date_modified", timeMs / 1000);
        v.put("latitude", lat);
        v.put("longitude", lng);
        db.insert("media", null, v);
        return file;
    }

    /** The row of a picture the test put on external storage, taken at its last-modified time. */
    public static void add(File file) {
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", file.getName());
        v.put("_size", file.length());
        v.put("date_modified", file.lastModified() / 1000);
        db.insert("media", null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(uri.getLastPathSegment());
        return qb.query(db, projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows enter only through the static add methods.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes from the table named by the last path segment, as query() does.
        return db.delete(uri.getLastPathSegment(), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and reports zero rows.
        return 0;
    }
}
