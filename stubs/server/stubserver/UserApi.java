package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in (part of the server replacement): the sign-in service of the shop API, which isn't
 * rebuilt. It keeps the accounts it was given (phone, password, nickname, avatar), the SMS codes
 * it "sent" (a test reads them with {@link #code(String)}) and the session tokens, and checks
 * phone, password and code against them. Its failure messages are the texts the app compares
 * with its strings platform_phone_notexist1, platform_pwd_error and platform_phone_notregister.
 */
public final class UserApi {

    /** strings.xml platform_phone_notexist1. */
    public static final String PHONE_NOT_EXIST = "用户名不存在";
    /** strings.xml platform_pwd_error. */
    public static final String PASSWORD_ERROR = "密码错误";
    /** strings.xml platform_phone_notregister. */
    public static final String PHONE_NOT_REGISTERED = "该手机号未注册";
    public static final String PHONE_REGISTERED = "该手机号已注册";
    public static final String CODE_ERROR = "验证码错误";
    public static final String TOKEN_INVALID = "请重新登录";

    /** One account. */
    public static final class Account {
        public String memberId;
        public String phone;
        public String password;
        public String nickname;
        public String avatar = "";
    }

    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, String> CODES = new LinkedHashMap<>();
    private static final Map<String, Account> SESSIONS = new LinkedHashMap<>();
    private static final Map<String, byte[]> AVATARS = new LinkedHashMap<>();
    private static final Random RANDOM = new Random();
    private static int nextId = 1;

    private UserApi() {
    }

    public static void register() {
        ReplacementServer.onReset(UserApi::reset);
        ReplacementServer.shop("login", "", (json, q) -> login(json));
        ReplacementServer.shop("login", "register", (json, q) -> signUp(json));
        ReplacementServer.shop("login", "sendMobileCode", (json, q) -> sendCode(json));
        ReplacementServer.shop("login", "forget_password", (json, q) -> forgetPassword(json));
        ReplacementServer.shop("member_index", "logout", (json, q) -> logout(json));
        ReplacementServer.shop("member_index", "getUserInfo", (json, q) -> member(json, UserApi::userInfo));
        ReplacementServer.shop("member_index", "updateUser", (json, q) -> member(json, UserApi::updateUser));
        ReplacementServer.shop("member_index", "uploadAvatar", (json, q) -> member(json, UserApi::uploadAvatar));
        ReplacementServer.path("/avatar/", UserApi::avatar);
    }

    static synchronized void reset() {
        ACCOUNTS.clear();
        CODES.clear();
        SESSIONS.clear();
        AVATARS.clear();
        nextId = 1;
    }

    /** The last code sent to a phone (null when none is pending). */
    public static synchronized String code(String phone) {
        return CODES.get(phone);
    }

    /**
     * For tests: the account of that phone (made when missing) signed in afresh; the user JSON is
     * what the app stores after a login.
     */
    public static synchronized JSONObject signedIn(String phone, String password) {
        Account a = ACCOUNTS.get(phone);
        if (a == null) {
            a = new Account();
            a.memberId = String.valueOf(nextId++);
            a.phone = phone;
            a.password = password;
            a.nickname = phone;
            ACCOUNTS.put(phone, a);
        }
        return (JSONObject) signIn(a);
    }

    public static synchronized Account account(String phone) {
        return ACCOUNTS.get(phone);
    }

    /** The account with that member id (null when none). */
    public static synchronized Account byId(String memberId) {
        for (Account a : ACCOUNTS.values()) {
            if (a.memberId.equals(memberId)) {
                return a;
            }
        }
        return null;
    }

    /** The account a session token belongs to (null when the token isn't valid). */
    public static synchronized Account session(String key) {
        return key == null ? null : SESSIONS.get(key);
    }

    /** A call that needs a signed-in member. */
    interface MemberCall {
        Object handle(Account a, JSONObject json) throws Exception;
    }

    /** Runs the call for the member of the request's session key, or says the key isn't valid. */
    static Object member(JSONObject json, MemberCall call) throws Exception {
        Account a = session(json.getString("key"));
        return a == null ? new ReplacementServer.Reply(0, TOKEN_INVALID, null) : call.handle(a, json);
    }

    private static synchronized Object login(JSONObject json) {
        Account a = ACCOUNTS.get(json.getString("username"));
        if (a == null) {
            return new ReplacementServer.Reply(0, PHONE_NOT_EXIST, null);
        }
        if (!a.password.equals(json.getString("password"))) {
            return new ReplacementServer.Reply(0, PASSWORD_ERROR, null);
        }
        return signIn(a);
    }

    private static synchronized Object signUp(JSONObject json) {
        String phone = json.getString("phone");
        if (ACCOUNTS.containsKey(phone)) {
            return new ReplacementServer.Reply(0, PHONE_REGISTERED, null);
        }
        if (!takeCode(phone, json.getString("captcha"))) {
            return new ReplacementServer.Reply(0, CODE_ERROR, null);
        }
        Account a = new Account();
        a.memberId = String.valueOf(nextId++);
        a.phone = phone;
        a.password = json.getString("password");
        a.nickname = phone;
        ACCOUNTS.put(phone, a);
        return signIn(a);
    }

    /** type 1: a code to register (the number must be new); 2: to find the password. */
    private static synchronized Object sendCode(JSONObject json) {
        String phone = json.getString("phone");
        if (json.getIntValue("type") == 1 && ACCOUNTS.containsKey(phone)) {
            return new ReplacementServer.Reply(0, PHONE_REGISTERED, null);
        }
        if (json.getIntValue("type") == 2 && !ACCOUNTS.containsKey(phone)) {
            return new ReplacementServer.Reply(0, PHONE_NOT_REGISTERED, null);
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(phone, code);
        return "";
    }

    private static synchronized Object forgetPassword(JSONObject json) {
        Account a = ACCOUNTS.get(json.getString("phone"));
        if (a == null) {
            return new ReplacementServer.Reply(0, PHONE_NOT_REGISTERED, null);
        }
        if (!takeCode(a.phone, json.getString("captcha"))) {
            return new ReplacementServer.Reply(0, CODE_ERROR, null);
        }
        a.password = json.getString("password");
        return "";
    }

    private static synchronized Object logout(JSONObject json) {
        SESSIONS.remove(json.getString("key"));
        return "";
    }

    private static synchronized Object userInfo(Account a, JSONObject json) {
        JSONObject u = new JSONObject(new LinkedHashMap<>());
        u.put("member_id", a.memberId);
        u.put("member_nickname", a.nickname);
        u.put("member_avatar", a.avatar);
        return u;
    }

    private static synchronized Object updateUser(Account a, JSONObject json) {
        a.nickname = json.getString("nickname");
        return userInfo(a, json);
    }

    /** A multipart POST with the picture as "file"; it is served back under /avatar/. */
    private static Object uploadAvatar(Account a, JSONObject json) throws IOException {
        ReplacementServer.Part picture = ReplacementServer.multipart(ReplacementServer.exchange()).get("file");
        synchronized (UserApi.class) {
            if (picture == null || picture.data.length == 0) {
                return new ReplacementServer.Reply(0, "没有图片", null);
            }
            String name = a.memberId + "-" + (AVATARS.size() + 1) + ".png";
            AVATARS.put(name, picture.data);
            a.avatar = "http://images.example/avatar/" + name;
            JSONObject data = new JSONObject();
            data.put("member_avatar", a.avatar);
            JSONObject r = new JSONObject();
            r.put("data", data.toJSONString());
            return r;
        }
    }

    /** The bytes of an uploaded avatar, by the name in its URL. */
    public static synchronized byte[] avatar(String name) {
        return AVATARS.get(name);
    }

    private static void avatar(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] b = avatar(path.substring(path.lastIndexOf('/') + 1));
        if (b == null) {
            ReplacementServer.send(ex, 404, "text/plain", new byte[0]);
        } else {
            ReplacementServer.send(ex, 200, "image/png", b);
        }
    }

    private static Object signIn(Account a) {
        String key = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(key, a);
        JSONObject u = new JSONObject(new LinkedHashMap<>());
        u.put("key", key);
        u.put("cid", "c" + a.memberId);
        u.put("member_id", a.memberId);
        u.put("member_nickname", a.nickname);
        u.put("member_avatar", a.avatar);
        u.put("member_mobile", a.phone);
        return u;
    }

    /** A code is good once. */
    private static boolean takeCode(String phone, String code) {
        if (code == null || !code.equals(CODES.get(phone))) {
            return false;
        }
        CODES.remove(phone);
        return true;
    }
}
