package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in: the replacement for the app's servers, which can't be had here. One small HTTP server
 * holding its data in memory, listening on 127.0.0.1 on the ports that the app's URLs name;
 * stubs/hosts maps every host name to this machine. Each area of the app registers what it answers
 * in its own class (see {@link #AREAS}):
 * <ul>
 * <li>the story platform: POST /albumthird/mobile/func, body {"json": AES(...), "version": N} or
 * the plain update body, dispatched on "action", reply {"code":...,"data":...};</li>
 * <li>the shop, user and chat API: GET /mobile/index.php?act=A&op=O&json=AES(param), reply body
 * AES of {"status":...,"message":...,"response":...};</li>
 * <li>anything else by path prefix.</li>
 * </ul>
 * Tests start it in-process ({@link #start()}); {@link Main} starts it alone.
 */
public final class ReplacementServer {

    /** The key of ConstData.ECOMMERCE_AES_KEY (story platform, uploadAvatar's query). */
    public static final String STORY_KEY = "AES_KEY_16_BYTES";
    /** The key that tools.HttpGetThread uses for the shop/user/chat API. */
    public static final String SHOP_KEY = "YOUR_AES_KEY_16B";
    public static final int[] PORTS = {80, 8080, 8090};

    /** Area classes, each with a static register() that adds its handlers; reset() clears their data. */
    static final String[] AREAS = {
            "stubserver.CoreApi",
            "stubserver.PlacesApi",
            "stubserver.UserApi",
            "stubserver.UploadApi",
            "stubserver.StoryApi",
            "stubserver.StoryOwnerApi",
            "stubserver.DynamicApi",
            "stubserver.CouponApi",
            "stubserver.ChatApi",
            "stubserver.ShopApi",
    };

    /** A story-platform action: gets "param" (a JSONObject, a JSON string or null). */
    public interface Func {
        Object handle(Object param) throws Exception;
    }

    /** A shop/user/chat call: gets the decrypted json (empty when none) and the query. */
    public interface Shop {
        Object handle(JSONObject json, Map<String, String> query) throws Exception;
    }

    /** A reply with a code other than 1000 (story) or a status other than 1 (shop). */
    public static final class Reply {
        public final Object code;
        public final String message;
        public final Object data;

        public Reply(Object code, String message, Object data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    private static final Map<String, Func> FUNCS = new ConcurrentHashMap<>();
    private static final Map<String, Shop> SHOPS = new ConcurrentHashMap<>();
    private static final Map<String, HttpHandler> PATHS = new ConcurrentHashMap<>();
    private static final List<Runnable> RESETS = new ArrayList<>();
    private static final ThreadLocal<HttpExchange> CURRENT = new ThreadLocal<>();
    private static final String GLOBAL = "stubserver.running";
    private static List<HttpServer> servers;
    private static boolean registered;

    private ReplacementServer() {
    }

    public static void func(String action, Func f) {
        FUNCS.put(action, f);
    }

    public static void shop(String act, String op, Shop s) {
        SHOPS.put(act + "/" + (op == null ? "" : op), s);
    }

    public static void path(String prefix, HttpHandler h) {
        PATHS.put(prefix, h);
    }

    public static void onReset(Runnable r) {
        RESETS.add(r);
    }

    /**
     * Starts the server if this class loader's copy isn't running. A copy started by another class
     * loader (another Robolectric sandbox) is stopped first, so the data seen is this one's.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void start() {
        Object other = System.getProperties().get(GLOBAL);
        if (servers != null && other == servers) {
            return;
        }
        // HttpServer is a platform class, the same in every sandbox.
        if (other instanceof List) {
            for (Object s : (List<Object>) other) {
                ((HttpServer) s).stop(0);
            }
        }
        if (!registered) {
            registered = true;
            for (String area : AREAS) {
                try {
                    Class.forName(area).getMethod("register").invoke(null);
                } catch (Exception e) {
                    throw new IllegalStateException(area, e);
                }
            }
        }
        List<HttpServer> list = new ArrayList<>();
        try {
            // The address that stubs/hosts gives the app's host names (127.0.0.1).
            InetAddress here = InetAddress.getByName("server.photos.example");
            for (int port : PORTS) {
                HttpServer s = HttpServer.create(new InetSocketAddress(here, port), 50);
                s.createContext("/", ReplacementServer::dispatch);
                s.setExecutor(Executors.newCachedThreadPool());
                s.start();
                list.add(s);
            }
        } catch (IOException e) {
            for (HttpServer s : list) {
                s.stop(0);
            }
            throw new IllegalStateException(e);
        }
        servers = list;
        System.getProperties().put(GLOBAL, list);
    }

    /** Clears the data every area holds. */
    public static synchronized void reset() {
        for (Runnable r : RESETS) {
            r.run();
        }
    }

    /** The request being answered on this thread (for a handler that needs its body or headers). */
    public static HttpExchange exchange() {
        return CURRENT.get();
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        CURRENT.set(ex);
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/albumthird/mobile/func")) {
                story(ex);
            } else if (path.startsWith("/mobile/index.php")) {
                shop(ex);
            } else {
                String best = null;
                for (String p : PATHS.keySet()) {
                    if (path.startsWith(p) && (best == null || p.length() > best.length())) {
                        best = p;
                    }
                }
                if (best == null) {
                    send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
                } else {
                    PATHS.get(best).handle(ex);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t).getBytes("UTF-8"));
        } finally {
            CURRENT.remove();
            ex.close();
        }
    }

    private static void story(HttpExchange ex) throws Exception {
        JSONObject body = JSON.parseObject(new String(readAll(ex.getRequestBody()), "UTF-8"));
        JSONObject req = body;
        if (body.containsKey("json")) {
            String plain = decrypt(body.getString("json"), STORY_KEY);
            req = plain == null ? null : JSON.parseObject(plain);
        }
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        Func f = req == null ? null : FUNCS.get(req.getString("action"));
        if (req == null) {
            out.put("code", 1002);
            out.put("msg", "cannot decrypt the request");
        } else if (f == null) {
            out.put("code", 1001);
            out.put("msg", "unknown action " + req.getString("action"));
        } else {
            Object p = req.get("param");
            if (p instanceof String && ((String) p).trim().startsWith("{")) {
                p = JSON.parseObject((String) p);
            } else if (p instanceof String && ((String) p).trim().startsWith("[")) {
                p = JSON.parseArray((String) p);
            }
            Object r = f.handle(p);
            if (r instanceof Reply) {
                out.put("code", ((Reply) r).code);
                out.put("msg", ((Reply) r).message);
                out.put("data", ((Reply) r).data);
            } else {
                out.put("code", 1000);
                out.put("data", r);
            }
        }
        sendJson(ex, out);
    }

    private static void shop(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JSONObject json = new JSONObject();
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        if (q.containsKey("json")) {
            String plain = decrypt(q.get("json"), SHOP_KEY);
            if (plain == null) {
                plain = decrypt(q.get("json"), STORY_KEY);
            }
            if (plain == null) {
                send(ex, 200, "text/plain", "not encrypted with a known key".getBytes("UTF-8"));
                return;
            }
            json = JSON.parseObject(plain);
        }
        String act = q.get("act");
        String op = q.containsKey("op") ? q.get("op") : "";
        Shop s = SHOPS.get(act + "/" + op);
        if (s == null) {
            out.put("status", 0);
            out.put("message", "unknown call " + act + "/" + op);
        } else {
            Object r = s.handle(json, q);
            if (r instanceof Reply) {
                out.put("status", ((Reply) r).code);
                out.put("message", ((Reply) r).message);
                out.put("response", ((Reply) r).data);
            } else {
                out.put("status", 1);
                out.put("message", "ok");
                out.put("response", r);
            }
        }
        byte[] b = encrypt(out.toJSONString(), SHOP_KEY).getBytes("UTF-8");
        send(ex, 200, "text/plain;charset=utf-8", b);
    }

    public static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** One part of a multipart/form-data body: its file name (null for a plain field) and bytes. */
    public static final class Part {
        public String fileName;
        public byte[] data;
    }

    /** The parts of a request's multipart/form-data body by field name (none when it isn't one). */
    public static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = new LinkedHashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes("ISO-8859-1"), start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, "UTF-8");
            Part p = new Part();
            p.data = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = attr(head, "name");
            p.fileName = attr(head, "filename");
            if (name != null) {
                parts.put(name, p);
            }
            pos = next + 2;
        }
        return parts;
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void sendJson(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json;charset=utf-8", JSON.toJSONString(json).getBytes("UTF-8"));
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    /** The app's cipher (tools.AESUtils): AES/ECB/PKCS5Padding, Base64 text; null on failure. */
    public static String encrypt(String text, String key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            return java.util.Base64.getEncoder().encodeToString(c.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String text, String key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            return new String(c.doFinal(java.util.Base64.getMimeDecoder().decode(text)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
