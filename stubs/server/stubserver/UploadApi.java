package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in (part of the server replacement): the picture cloud of the story platform, reached
 * through com.ch.cs (PhotoAlbumClient) and the WCS upload SDK stand-in.
 * <ul>
 * <li>GET /cs/fileapi/file/getPublicUploadToken?json={userName, userToken, fileName, fileMD5, ...}:
 * {"code":"0x1001","token":T} for a new file, {"code":"0x1005","msg":...} when (userName, fileMD5)
 * is already stored, {"code":"0x1002","msg":...} without a user name or user token;</li>
 * <li>POST /file/upload (the WCS upload host), multipart "token" and "file": keeps the file under
 * the token's user and MD5 and serves it at /&lt;user&gt;/&lt;md5&gt;&lt;ext&gt; on every host
 * (so also at UploadImage.makeupImageLink()'s images.example);</li>
 * <li>POST /cs/fileapi/info/imgurl {userName, md5}: {"code":"0x0000","data":"http://upload.example/
 * &lt;user&gt;/&lt;md5&gt;&lt;ext&gt;"} (the host CreateStoryFragment expects), or
 * {"code":"0x1003","msg":...} for a file it doesn't hold.</li>
 * </ul>
 */
public final class UploadApi {

    public static final String LINK_HOST = "http://upload.example";

    /** A stored picture. */
    public static final class Stored {
        public final String user;
        public final String md5;
        public final String fileName;
        public final byte[] data;

        Stored(String user, String md5, String fileName, byte[] data) {
            this.user = user;
            this.md5 = md5;
            this.fileName = fileName;
            this.data = data;
        }

        /** The path it is served at: /user/md5.ext */
        public String path() {
            int dot = fileName.lastIndexOf('.');
            return "/" + user + "/" + md5 + (dot > 0 ? fileName.substring(dot) : "");
        }
    }

    /** Upload tokens handed out and not used yet: token -> the token request. */
    private static final Map<String, JSONObject> TOKENS = new ConcurrentHashMap<>();
    /** Stored pictures by user + "/" + md5. */
    public static final Map<String, Stored> FILES = new ConcurrentHashMap<>();
    /** How many uploads reached /file/upload. */
    public static volatile int uploads;

    private UploadApi() {
    }

    public static void register() {
        ReplacementServer.onReset(UploadApi::reset);
        ReplacementServer.path("/cs/fileapi/file/getPublicUploadToken", UploadApi::token);
        ReplacementServer.path("/file/upload", UploadApi::upload);
        ReplacementServer.path("/cs/fileapi/info/imgurl", UploadApi::link);
    }

    static synchronized void reset() {
        TOKENS.clear();
        FILES.clear();
        uploads = 0;
    }

    private static void token(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(ReplacementServer.query(ex.getRequestURI().getRawQuery()).get("json"));
        JSONObject out = new JSONObject();
        String user = req.getString("userName");
        if (isEmpty(user) || isEmpty(req.getString("userToken"))) {
            out.put("code", "0x1002");
            out.put("msg", "user token invalid");
        } else if (FILES.containsKey(user + "/" + req.getString("fileMD5"))) {
            out.put("code", "0x1005");
            out.put("msg", "file exists");
        } else {
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, req);
            out.put("code", "0x1001");
            out.put("token", token);
        }
        ReplacementServer.sendJson(ex, out);
    }

    private static void upload(HttpExchange ex) throws IOException {
        Map<String, ReplacementServer.Part> parts = ReplacementServer.multipart(ex);
        ReplacementServer.Part token = parts.get("token");
        ReplacementServer.Part file = parts.get("file");
        JSONObject req = token == null ? null : TOKENS.remove(new String(token.data, "UTF-8"));
        JSONObject out = new JSONObject();
        if (req == null || file == null) {
            out.put("code", 401);
            out.put("message", req == null ? "token invalid" : "no file");
            ReplacementServer.send(ex, 401, "application/json", out.toJSONString().getBytes("UTF-8"));
            return;
        }
        String name = file.fileName != null ? file.fileName : req.getString("fileName");
        Stored s = new Stored(req.getString("userName"), req.getString("fileMD5"), name, file.data);
        FILES.put(s.user + "/" + s.md5, s);
        uploads++;
        ReplacementServer.path("/" + s.user + "/", UploadApi::serve);
        out.put("key", s.path().substring(1));
        out.put("size", s.data.length);
        ReplacementServer.sendJson(ex, out);
    }

    private static void link(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(new String(ReplacementServer.readAll(ex.getRequestBody()), "UTF-8"));
        Stored s = FILES.get(req.getString("userName") + "/" + req.getString("md5"));
        JSONObject out = new JSONObject();
        if (s == null) {
            out.put("code", "0x1003");
            out.put("msg", "no such image");
        } else {
            out.put("code", "0x0000");
            out.put("data", LINK_HOST + s.path());
        }
        ReplacementServer.sendJson(ex, out);
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        for (Stored s : FILES.values()) {
            if (s.path().equals(path)) {
                String lower = s.fileName.toLowerCase();
                String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif" : "image/jpeg";
                ReplacementServer.send(ex, 200, type, s.data);
                return;
            }
        }
        ReplacementServer.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
