package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (part of the server replacement): the shop's customer-service chat (member_chat). It
 * keeps one conversation per member and store; get_chat_log pages it newest first, send_msg adds
 * the member's message. The store's side of a conversation is added with {@link #reply}.
 */
public final class ChatApi {

    public static final int PAGE_SIZE = 10;
    public static final String STORE_NAME = "客服";

    /** One message: text, sender name (the member's phone or the store's name), time in s. */
    public static final class Msg {
        public final String text;
        public final String from;
        public final long addTime;

        Msg(String text, String from, long addTime) {
            this.text = text;
            this.from = from;
            this.addTime = addTime;
        }
    }

    private static final Map<String, List<Msg>> TALKS = new LinkedHashMap<>();

    private ChatApi() {
    }

    public static void register() {
        ReplacementServer.onReset(ChatApi::reset);
        ReplacementServer.shop("member_chat", "get_chat_log", (json, q) -> UserApi.member(json, ChatApi::log));
        ReplacementServer.shop("member_chat", "send_msg", (json, q) -> UserApi.member(json, ChatApi::send));
    }

    static synchronized void reset() {
        TALKS.clear();
    }

    /** The conversation of a member with a store, oldest first. */
    public static synchronized List<Msg> talk(String memberId, int storeId) {
        return new ArrayList<>(list(memberId, storeId));
    }

    /** The store's customer service answers a member. */
    public static synchronized void reply(String memberId, int storeId, String text) {
        list(memberId, storeId).add(new Msg(text, STORE_NAME, System.currentTimeMillis() / 1000));
    }

    private static synchronized Object log(UserApi.Account a, JSONObject json) {
        List<Msg> all = list(a.memberId, json.getIntValue("store_id"));
        int page = Math.max(1, json.getIntValue("curpage"));
        JSONArray out = new JSONArray();
        // newest first: page 1 holds the last PAGE_SIZE messages
        int from = all.size() - 1 - (page - 1) * PAGE_SIZE;
        for (int i = from; i >= 0 && i > from - PAGE_SIZE; i--) {
            Msg m = all.get(i);
            JSONObject o = new JSONObject(new LinkedHashMap<>());
            o.put("t_msg", m.text);
            o.put("f_name", m.from);
            o.put("add_time", String.valueOf(m.addTime));
            out.add(o);
        }
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("hasmore", from - PAGE_SIZE >= 0);
        r.put("list", out);
        return r;
    }

    private static synchronized Object send(UserApi.Account a, JSONObject json) {
        String text = json.getString("t_msg");
        if (text == null || text.trim().isEmpty()) {
            return new ReplacementServer.Reply(0, "消息内容不能为空", "");
        }
        Msg m = new Msg(text, a.phone, System.currentTimeMillis() / 1000);
        list(a.memberId, json.getIntValue("store_id")).add(m);
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("msg", m.text);
        r.put("add_time", String.valueOf(m.addTime));
        return r;
    }

    private static List<Msg> list(String memberId, int storeId) {
        return TALKS.computeIfAbsent(memberId + "/" + storeId, k -> new ArrayList<>());
    }
}
