/*
 * Checks how a media scan builds the album. MyApp.allImages holds pictures newest first. Pictures
 * under 50 KiB and pictures in the app's own FACE_DIR are left out. Folder groups and month groups
 * are derived from that list. Geotagged pictures get province and city rows through GeoUtil, and
 * clearInvalidImages removes rows whose files no longer exist. names is shared with the other
 * image tests to compare lists by file name.
 */
package com.syvovio.smartalbum.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.footprint.GeoDBHelper;
import com.syvovio.smartalbum.footprint.GeoUtil;
import com.syvovio.smartalbum.imagecache.MonthGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ImageSetTest {

    @Before
    public void setUp() {
        ReplacementServer.start();
        TestMedia.install();
    }

    /**
     * Returns imageName for each item in list order, so assertions can compare ordering as well as
     * membership.
     */
    static List<String> names(List<ImageItem> items) {
        List<String> names = new ArrayList<>();
        for (ImageItem i : items) {
            names.add(i.imageName);
        }
        return names;
    }

    @Test
    public void scanGroupsPicturesByFolderAndMonth() throws Exception {
        TestMedia.add("DCIM/Camera", "c1.jpg", 300, TestMedia.at(2015, 3, 2, 10), null, null);
        TestMedia.add("DCIM/Camera", "c2.jpg", 300, TestMedia.at(2015, 3, 2, 15), null, null);
        TestMedia.add("DCIM/Camera", "c3.jpg", 300, TestMedia.at(2015, 2, 10, 12), null, null);
        TestMedia.add("Pictures/Trip", "t1.jpg", 300, TestMedia.at(2015, 3, 5, 12), null, null);
        // At 20 pixels the file falls under the 50 KiB floor, so the scan skips it.
        TestMedia.add("Pictures/Trip", "tiny.jpg", 20, TestMedia.at(2015, 3, 6, 12), null, null); // under 50 KiB
        // Pictures in FACE_DIR are left out of the album.
        TestMedia.add(ConstData.FACE_DIR, "face.jpg", 300, TestMedia.at(2015, 3, 7, 12), null, null); // the app's own
        TestMedia.scan();

        // Newest first: t1 (Mar 5), c2 (Mar 2, 15:00), c1 (Mar 2, 10:00), c3 (Feb 10). tiny.jpg
        // and face.jpg are absent.
        assertEquals(Arrays.asList("t1.jpg", "c2.jpg", "c1.jpg", "c3.jpg"), names(MyApp.get().allImages));
        // The date is formatted without zero padding on month and day.
        assertEquals("2015/3/5 12:00:00", MyApp.get().allImages.get(0).imageDate);
        assertEquals("三年前", MyApp.get().allImages.get(0).imageTimeInterval);

        // Groups are named by the last folder component. Trip comes first because its newest
        // picture, from Mar 5, is newer than Camera's. Each group keeps newest-first order.
        List<ImageGroup> folders = ImageSet.getInstance().filterateFolderGroup(null, false);
        assertEquals(2, folders.size());
        assertEquals("Trip", folders.get(0).groupName);
        assertEquals(Arrays.asList("t1.jpg"), names(folders.get(0).imageList));
        assertEquals("Camera", folders.get(1).groupName);
        assertEquals(Arrays.asList("c2.jpg", "c1.jpg", "c3.jpg"), names(folders.get(1).imageList));

        List<MonthGroup> months = ImageSet.getInstance().getMonthGroupByList(MyApp.get().allImages);
        assertEquals(2, months.size());
        // A month key is the year followed by the unpadded month, so March 2015 is "20153".
        assertEquals("20153", months.get(0).month);
        // days lists each distinct day once, newest first. c1 shares Mar 2 with c2, so it adds no
        // entry.
        assertEquals(Arrays.asList("5", "2"), months.get(0).days);
        // indexs are positions in allImages of each day's first picture: t1 at 0 and c2 at 1.
        // February's c3 is at 3.
        assertEquals(Arrays.asList(0, 1), months.get(0).indexs);
        assertEquals("20152", months.get(1).month);
        assertEquals(Arrays.asList(3), months.get(1).indexs);
    }

    @Test
    public void geotaggedPicturesGetTheirProvinceAndCity() throws Exception {
        File chengdu = TestMedia.add("DCIM/Camera", "cd.jpg", 300, TestMedia.at(2015, 4, 1, 12), "30.65", "104.07");
        File beijing = TestMedia.add("DCIM/Camera", "bj.jpg", 300, TestMedia.at(2015, 4, 2, 12), "39.93", "116.42");
        TestMedia.add("DCIM/Camera", "sea.jpg", 300, TestMedia.at(2015, 4, 3, 12), "10.0", "150.0");
        TestMedia.scan();

        GeoUtil geo = GeoUtil.getInstance();
        // Geo lookup finishes after the scan returns, so the test polls until both rows exist.
        TestMedia.waitFor(() -> geo.hasGeoRecord(chengdu.getPath()) && geo.hasGeoRecord(beijing.getPath()));
        assertEquals(Arrays.asList(chengdu.getPath()), geo.getImagePathListByGeoInfo(GeoDBHelper.GEOTYPE_CITY, "成都市"));
        assertEquals(Arrays.asList(chengdu.getPath()), geo.getImagePathListByGeoInfo(GeoDBHelper.GEOTYPE_PROVINCE, "四川省"));
        // a municipality keeps its district in the city column
        assertEquals(Arrays.asList(beijing.getPath()), geo.getImagePathListByGeoInfo(GeoDBHelper.GEOTYPE_CITY, "东城区"));
        assertEquals(Arrays.asList(beijing.getPath()), geo.getImagePathListByGeoInfo(GeoDBHelper.GEOTYPE_PROVINCE, "北京市"));
        // a point nowhere near a place gets no row
        assertEquals(2, geo.getNameNumMap(GeoDBHelper.GEOTYPE_PROVINCE, null).size());
    }

    @Test
    public void rowsOfManyPicturesGoneFromStorageAreCleared() {
        GeoUtil geo = GeoUtil.getInstance();
        // Inserts more than a thousand rows whose paths have no file behind them.
        for (int i = 0; i < 1200; i++) {
            geo.insertImage("/sdcard/DCIM/Gone/" + i + ".jpg", "2015-04-01", "中国", "四川省", "成都市", "武侯区", "30.65", "104.07");
        }
        geo.clearInvalidImages();
        assertFalse(geo.hasGeoRecord("/sdcard/DCIM/Gone/0.jpg"));
        // No province count survives, so every one of the 1200 rows was removed, not only the
        // first.
        assertEquals(0, geo.getNameNumMap(GeoDBHelper.GEOTYPE_PROVINCE, null).size());
    }
}
