package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in (part of the server replacement): the shop's vouchers (member_voucher). Each member has
 * an invitation code of 10 characters ("DD" and the member id); claiming another member's code once gives the
 * claimer a voucher of the invitation template. voucher_list_all lists a member's vouchers by
 * state: 1 valid (unused and not expired), 2 invalid.
 */
public final class CouponApi {

    /** The voucher an invitation code gives: title, price, limit (amounts in yuan), days valid. */
    public static final String INVITE_TITLE = "邀请好友券";
    public static final String INVITE_PRICE = "10.00";
    public static final String INVITE_LIMIT = "50.00";
    public static final int INVITE_DAYS = 30;

    /** One voucher of a member. */
    public static final class Voucher {
        public int id;
        public String memberId;
        public String title;
        public String price;
        public String limit;
        public long start;
        public long end;
        public boolean used;

        int state(long now) {
            return used || end < now ? 2 : 1;
        }
    }

    private static final List<Voucher> VOUCHERS = new ArrayList<>();
    private static final Map<String, String> CODES = new LinkedHashMap<>();
    private static final Set<String> CLAIMS = new HashSet<>();
    private static int nextId = 1;

    private CouponApi() {
    }

    public static void register() {
        ReplacementServer.onReset(CouponApi::reset);
        ReplacementServer.shop("member_voucher", "voucher_list_all", (json, q) -> UserApi.member(json, CouponApi::list));
        ReplacementServer.shop("member_voucher", "useInvitation", (json, q) -> UserApi.member(json, CouponApi::useInvitation));
        ReplacementServer.shop("member_voucher", "memberSelfInvitationCode", (json, q) -> UserApi.member(json, CouponApi::ownCode));
    }

    static synchronized void reset() {
        VOUCHERS.clear();
        CODES.clear();
        CLAIMS.clear();
        nextId = 1;
    }

    /** Gives a member a voucher valid from now for the given days (negative: already expired). */
    public static synchronized Voucher give(String memberId, String title, String price, String limit, int days) {
        Voucher v = new Voucher();
        v.id = nextId++;
        v.memberId = memberId;
        v.title = title;
        v.price = price;
        v.limit = limit;
        long now = System.currentTimeMillis() / 1000;
        v.start = Math.min(now, now + days * 86400L);
        v.end = now + days * 86400L;
        VOUCHERS.add(v);
        return v;
    }

    /** A member's vouchers in a state (1 valid, 2 invalid). */
    public static synchronized List<Voucher> vouchers(String memberId, int state) {
        long now = System.currentTimeMillis() / 1000;
        List<Voucher> out = new ArrayList<>();
        for (Voucher v : VOUCHERS) {
            if (v.memberId.equals(memberId) && v.state(now) == state) {
                out.add(v);
            }
        }
        return out;
    }

    /** The invitation code of a member, made on first use from the member id. */
    public static synchronized String code(String memberId) {
        return CODES.computeIfAbsent(memberId, id -> "DD" + String.format("%8s", id).replace(' ', '0'));
    }

    private static synchronized Object list(UserApi.Account a, JSONObject json) {
        JSONArray list = new JSONArray();
        int state = json.getIntValue("voucher_state");
        for (Voucher v : vouchers(a.memberId, state)) {
            JSONObject o = new JSONObject(new LinkedHashMap<>());
            o.put("voucher_id", String.valueOf(v.id));
            o.put("voucher_title", v.title);
            o.put("voucher_price", v.price);
            o.put("voucher_limit", v.limit);
            o.put("voucher_start_date", String.valueOf(v.start));
            o.put("voucher_end_date", String.valueOf(v.end));
            o.put("voucher_state", String.valueOf(state));
            list.add(o);
        }
        JSONObject r = new JSONObject();
        r.put("voucher_list", list);
        return r;
    }

    private static synchronized Object useInvitation(UserApi.Account a, JSONObject json) {
        String code = json.getString("invitation_code");
        String owner = null;
        for (Map.Entry<String, String> e : CODES.entrySet()) {
            if (e.getValue().equalsIgnoreCase(code)) {
                owner = e.getKey();
            }
        }
        if (owner == null) {
            return new ReplacementServer.Reply(0, "邀请码不存在", "");
        }
        if (owner.equals(a.memberId)) {
            return new ReplacementServer.Reply(0, "不能使用自己的邀请码", "");
        }
        if (!CLAIMS.add(a.memberId + "/" + owner)) {
            return new ReplacementServer.Reply(0, "您已领取过该邀请码的优惠券", "");
        }
        give(a.memberId, INVITE_TITLE, INVITE_PRICE, INVITE_LIMIT, INVITE_DAYS);
        return new ReplacementServer.Reply(1, "领取成功", "");
    }

    private static synchronized Object ownCode(UserApi.Account a, JSONObject json) {
        JSONObject detail = new JSONObject();
        detail.put("voucher_t_price", INVITE_PRICE);
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("invitation_code", code(a.memberId));
        r.put("detail", detail.toJSONString());
        return r;
    }
}
