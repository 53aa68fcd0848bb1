package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in (part of the server replacement): the launch image, the update record and the feedback
 * of the story platform.
 * <ul>
 * <li>GET /albumthird/mobile/getLaunchImage: {"code":"1000","data":{"isEnable","fileMd5","fileUrl"}}
 * for the launch image held (isEnable false when none); the file is served under {@link #FILES}.</li>
 * <li>action getUpdateAppByTargetHandler (the plain body UpdateManager posts, or the encrypted one):
 * the newest release held for param.target, its installer served under {@link #FILES} with its MD5.</li>
 * <li>action addFeedbackHandler: the feedback FeedbackActivity posts, kept in {@link #feedbacks()}.</li>
 * </ul>
 */
public final class CoreApi {

    /** Path prefix of the files this area serves (launch image, installers). */
    public static final String FILES = "/albumthird/files/";

    private static final Map<String, byte[]> files = new LinkedHashMap<>();
    private static final Map<String, JSONObject> releases = new LinkedHashMap<>();
    private static final List<JSONObject> feedbacks = new ArrayList<>();
    private static String launchImage;

    private CoreApi() {
    }

    public static void register() {
        ReplacementServer.onReset(CoreApi::reset);
        ReplacementServer.path("/albumthird/mobile/getLaunchImage", CoreApi::launchImage);
        ReplacementServer.path(FILES, CoreApi::file);
        ReplacementServer.func("getUpdateAppByTargetHandler", CoreApi::update);
        ReplacementServer.func("addFeedbackHandler", CoreApi::feedback);
        reset();
    }

    /** Back to what the server holds at start: a launch image, release 1 ("1.0") for Phone, no feedback. */
    static synchronized void reset() {
        files.clear();
        releases.clear();
        feedbacks.clear();
        setLaunchImage(png(360, 640, new Color(0xE8, 0x5A, 0x71)));
        publish("Phone", 1, "1.0", "optional", "第一版", ("installer Phone 1.0").getBytes());
    }

    /** Holds a new launch image (null: none, the app shows its own). */
    public static synchronized void setLaunchImage(byte[] image) {
        if (launchImage != null) {
            files.remove(launchImage);
        }
        launchImage = null;
        if (image != null) {
            launchImage = "launch_" + md5(image) + ".png";
            files.put(launchImage, image);
        }
    }

    /** Publishes a release for a target; returns its record, which the update request answers with. */
    public static synchronized JSONObject publish(String target, int versionCode, String versionNumber,
            String urgency, String log, byte[] installer) {
        String name = target + "_" + versionNumber + ".apk";
        files.put(name, installer);
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("versionCode", versionCode);
        r.put("versionNumber", versionNumber);
        r.put("target", target);
        r.put("installerMd5", md5(installer));
        r.put("publicDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        r.put("fileSize", String.valueOf(installer.length));
        r.put("installerFile", name);
        r.put("urgency", urgency);
        r.put("log", log);
        releases.put(target, r);
        return r;
    }

    /** The feedback received, oldest first. */
    public static synchronized List<JSONObject> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    private static synchronized Object update(Object param) {
        JSONObject p = param instanceof JSONObject ? (JSONObject) param : new JSONObject();
        JSONObject r = releases.get(p.getString("target"));
        if (r == null) {
            return new ReplacementServer.Reply(1001, "no release for " + p.getString("target"), null);
        }
        JSONObject out = new JSONObject(new LinkedHashMap<>(r));
        out.put("installerUrl", "http://server.photos.example:8080" + FILES + out.remove("installerFile"));
        return out;
    }

    private static synchronized Object feedback(Object param) {
        JSONObject p = param instanceof JSONObject ? (JSONObject) param : new JSONObject();
        if (p.getString("content") == null || p.getString("content").trim().isEmpty()) {
            return new ReplacementServer.Reply(1001, "empty feedback", null);
        }
        JSONObject f = new JSONObject(new LinkedHashMap<>(p));
        f.put("id", feedbacks.size() + 1);
        feedbacks.add(f);
        JSONObject out = new JSONObject();
        out.put("id", f.get("id"));
        return out;
    }

    private static void launchImage(HttpExchange ex) throws IOException {
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        synchronized (CoreApi.class) {
            data.put("isEnable", launchImage != null);
            data.put("fileMd5", launchImage == null ? "" : md5(files.get(launchImage)));
            String host = ex.getRequestHeaders().getFirst("Host");
            data.put("fileUrl", launchImage == null ? "" : "http://" + host + FILES + launchImage);
        }
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        out.put("code", "1000");
        out.put("data", data);
        ReplacementServer.sendJson(ex, out);
    }

    private static void file(HttpExchange ex) throws IOException {
        byte[] b;
        synchronized (CoreApi.class) {
            b = files.get(ex.getRequestURI().getPath().substring(FILES.length()));
        }
        if (b == null) {
            ReplacementServer.send(ex, 404, "text/plain", "no such file".getBytes("UTF-8"));
        } else {
            ReplacementServer.send(ex, 200, "application/octet-stream", b);
        }
    }

    public static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain one-colour PNG. */
    public static byte[] png(int w, int h, Color c) {
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
