/*
 * Shared setup for the story tests: signedIn empties the stub server, clears a static
 * StoryStatusUtils instance by reflection and signs in PHONE, storing the member id in USER; story
 * seeds a server-side story with one text brick and one picture; picture writes a JPEG to the
 * app's external files folder and wraps it as an ImageItem. Since USER is static, it is only valid
 * after signedIn has run in the current test.
 */
package com.syvovio.smartalbum.createstory;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.image.ImageItem;
import com.syvovio.smartalbum.storysquare.StoryStatusUtils;
import com.syvovio.smartalbum.user.TestUsers;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import stubserver.ReplacementServer;
import stubserver.StoryApi;

/** What the create and owner tests share: a signed-in user, pictures on the phone, stories. */
public final class StoryFixture {
    /**
     * Phone number used to sign in; uploaded picture URLs contain it.
     */
    public static final String PHONE = "13800000007";
    /** The signed-in member's id. */
    public static String USER;

    private StoryFixture() {
    }

    /** The server replacement emptied and a member signed in (the app started). */
    public static void signedIn() throws Exception {
        // screens earlier tests left open would still hear of story changes: a fresh StoryStatusUtils
        Field single = StoryStatusUtils.class.getDeclaredField("storyStatusUtils");
        single.setAccessible(true);
        single.set(null, null);
        ReplacementServer.start();
        // Start comes before reset so that the first test also finds a running, empty server.
        ReplacementServer.reset();
        USER = TestUsers.signIn(RuntimeEnvironment.getApplication(), PHONE).getString("member_id");
        // the folders MainActivity's checkFolder makes at start
        new File(ConstData.COMPRESS_DIR).mkdirs();
    }

    /** A story of an author as the server holds it after a create. */
    public static String story(String author, String title) {
        // A text brick and a picture brick with format 3, the picture also serving as the cover;
        // the author and the title are filled in below.
        JSONObject body = JSON.parseObject("{\"face_figure\":\"http://upload.example/1/c.jpg\",\"figure_num\":1,"
                + "\"keywords\":[\"海\"],\"content\":[{\"type\":\"0\",\"data\":\"正文\",\"format\":3},"
                + "{\"type\":\"1\",\"data\":\"http://upload.example/1/c.jpg\",\"format\":3}],\"music\":{}}");
        body.put("authorId", author);
        body.put("title", title);
        // The id comes from the server's answer to the create call.
        return StoryApi.create(body).getString("id");
    }

    /** A JPEG on the phone, as the picker hands it over. */
    public static ImageItem picture(String name, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        // A colour of 0 is replaced by blue, so every picture gets a solid fill.
        bmp.eraseColor(color == 0 ? Color.BLUE : color);
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG at quality 90; the try-with-resources closes the stream before the path is
            // handed on.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageItem item = new ImageItem();
        item.imagePath = f.getAbsolutePath();
        item.imageName = name;
        return item;
    }
}
