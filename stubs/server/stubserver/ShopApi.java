/*
 * Keeps a member's shop data in static collections that persist across calls until reset() clears
 * them and restarts the one id counter that addresses, orders and refunds all draw from.
 * register() adds a reset hook and one handler per act/op pair to ReplacementServer, then starts
 * the https pay listener and makes this JVM trust its certificate. Every member call passes
 * through UserApi.member while holding the ShopApi class lock, so the handlers never run at the
 * same time. buy_step2 accepts an order only when it gets back the vat_hash and freight_hash that
 * buy_step1 computed from the same goods id, count and store freight fields. A refund or
 * after-sales request needs an order in state 20 or 40 that has no open request. The order's
 * is_refund flag is set when a request is added and cleared when cancel_refund withdraws it.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in (part of the server replacement): the shop of the shop API. A member's shipping
 * addresses (member_address), the goods catalogue (goods, read from stubs/server/shop-goods.json),
 * buying (member_buy: buy_step1, buy_step2 with the amount price x count + freight - voucher),
 * orders (member_order: list by type with paging, cancel, receive, delete), refunds and
 * after-sales requests (member_refund) and the Me tab's counters (member_voucher memberStatistics).
 * Vouchers are CouponApi's. Billing isn't rebuilt: an order stays unpaid (state 10) unless a test
 * moves it on with {@link #setState}. The pay host's pay-mode list answers /v1/pay/modes on https
 * (port 443) with the certificate in stubs/server/pay-host.p12 (made with keytool for
 * pay-api.payhost.example, password "stubserver"), which the JVM running the replacement trusts
 * besides its usual authorities.
 */
public final class ShopApi {

    private static final int PAGE = 10;
    private static final String HTTPS = "stubserver.https";
    private static final String[][] STATES = {
            {"0", "已取消"}, {"10", "待付款"}, {"20", "待制作"}, {"30", "待收货"}, {"40", "已完成"}};
    /** order_list's type 1-6: all, then the state each one shows. */
    private static final String[] TYPE_STATE = {null, null, "10", "20", "30", "40", "0"};

    /** One order: its member, whether it was deleted, and the order as the app reads it. */
    public static final class Order {
        public String memberId;
        public boolean deleted;
        public JSONObject data;
    }

    private static final Map<String, List<JSONObject>> ADDRESSES = new LinkedHashMap<>();
    private static final List<Order> ORDERS = new ArrayList<>();
    private static final List<JSONObject> REFUNDS = new ArrayList<>();
    private static final Map<String, String> REFUND_MEMBER = new LinkedHashMap<>();
    private static JSONObject catalogue;
    private static int nextId = 1;

    private ShopApi() {
    }

    public static void register() {
        ReplacementServer.onReset(ShopApi::reset);
        ReplacementServer.shop("member_address", "address_list", (json, q) -> member(json, ShopApi::addressList));
        ReplacementServer.shop("member_address", "address_add", (json, q) -> member(json, ShopApi::addressAdd));
        ReplacementServer.shop("member_address", "address_edit", (json, q) -> member(json, ShopApi::addressEdit));
        ReplacementServer.shop("member_address", "address_del", (json, q) -> member(json, ShopApi::addressDel));
        ReplacementServer.shop("member_address", "default_address", (json, q) -> member(json, ShopApi::addressDefault));
        ReplacementServer.shop("goods", "goods_list", (json, q) -> goodsList());
        ReplacementServer.shop("member_buy", "buy_step1", (json, q) -> member(json, ShopApi::buyStep1));
        ReplacementServer.shop("member_buy", "buy_step2", (json, q) -> member(json, ShopApi::buyStep2));
        ReplacementServer.shop("member_order", "order_list", (json, q) -> member(json, ShopApi::orderList));
        ReplacementServer.shop("member_order", "order_cancel", (json, q) -> member(json, ShopApi::orderCancel));
        ReplacementServer.shop("member_order", "order_receive", (json, q) -> member(json, ShopApi::orderReceive));
        ReplacementServer.shop("member_order", "change_state", (json, q) -> member(json, ShopApi::orderDelete));
        ReplacementServer.shop("member_refund", "refund_order_info", (json, q) -> member(json, ShopApi::orderInfo));
        ReplacementServer.shop("member_refund", "apply_refund", (json, q) -> member(json, ShopApi::applyRefund));
        ReplacementServer.shop("member_refund", "add_refund", (json, q) -> member(json, ShopApi::addRefund));
        ReplacementServer.shop("member_refund", "refund_order_list", (json, q) -> member(json, ShopApi::refundList));
        ReplacementServer.shop("member_refund", "cancel_refund", (json, q) -> member(json, ShopApi::cancelRefund));
        ReplacementServer.shop("member_voucher", "memberStatistics", (json, q) -> member(json, ShopApi::statistics));
        startPayHost();
    }

    static synchronized void reset() {
        ADDRESSES.clear();
        ORDERS.clear();
        REFUNDS.clear();
        REFUND_MEMBER.clear();
        nextId = 1;
    }

    /** The stored order with this sn (null when none). */
    public static synchronized Order order(String orderSn) {
        for (Order o : ORDERS) {
            if (o.data.getString("order_sn").equals(orderSn)) {
                return o;
            }
        }
        return null;
    }

    /** A member's orders, newest first, deleted ones included. */
    public static synchronized List<Order> orders(String memberId) {
        List<Order> out = new ArrayList<>();
        for (Order o : ORDERS) {
            if (o.memberId.equals(memberId)) {
                out.add(0, o);
            }
        }
        return out;
    }

    /** What the shop's own side does to an order: paid (20), dispatched (30) and so on. */
    public static synchronized void setState(String orderSn, String state) {
        JSONObject o = order(orderSn).data;
        o.put("order_state", state);
        o.put("state_desc", stateDesc(state));
    }

    private interface MemberCall {
        Object handle(String memberId, JSONObject json);
    }

    private static synchronized Object member(JSONObject json, MemberCall call) throws Exception {
        return UserApi.member(json, (a, j) -> call.handle(a.memberId, j));
    }

    // ---- addresses

    /** A member's addresses as stored. */
    public static synchronized List<JSONObject> addresses(String memberId) {
        return ADDRESSES.computeIfAbsent(memberId, k -> new ArrayList<>());
    }

    private static JSONObject address(String memberId, String addressId) {
        for (JSONObject a : addresses(memberId)) {
            if (a.getString("address_id").equals(addressId)) {
                return a;
            }
        }
        return null;
    }

    private static Object addressList(String memberId, JSONObject json) {
        JSONArray list = new JSONArray();
        for (JSONObject a : addresses(memberId)) {
            if (!json.containsKey("area_id") || json.getString("area_id").equals(a.getString("area_id"))) {
                list.add(a);
            }
        }
        JSONObject r = new JSONObject();
        r.put("address_list", list);
        return r;
    }

    private static Object addressAdd(String memberId, JSONObject json) {
        JSONObject a = new JSONObject(new LinkedHashMap<>());
        a.put("address_id", String.valueOf(nextId++));
        a.put("tel_phone", "");
        a.put("is_default", "0");
        copyAddress(json, a);
        addresses(memberId).add(a);
        JSONObject r = new JSONObject();
        r.put("address_id", a.getString("address_id"));
        return r;
    }

    private static void copyAddress(JSONObject from, JSONObject to) {
        for (String k : new String[] {"true_name", "mob_phone", "tel_phone", "city_id", "area_id", "area_info", "address"}) {
            if (from.containsKey(k)) {
                to.put(k, from.getString(k));
            }
        }
    }

    private static Object addressEdit(String memberId, JSONObject json) {
        JSONObject a = address(memberId, json.getString("address_id"));
        if (a == null) {
            return new ReplacementServer.Reply(0, "收货地址不存在", null);
        }
        copyAddress(json, a);
        return new ReplacementServer.Reply(1, "保存成功", "");
    }

    private static Object addressDel(String memberId, JSONObject json) {
        JSONObject a = address(memberId, json.getString("address_id"));
        if (a == null) {
            return new ReplacementServer.Reply(0, "收货地址不存在", null);
        }
        addresses(memberId).remove(a);
        return new ReplacementServer.Reply(1, "删除成功", "");
    }

    private static Object addressDefault(String memberId, JSONObject json) {
        JSONObject chosen = address(memberId, json.getString("address_id"));
        if (chosen == null) {
            return new ReplacementServer.Reply(0, "收货地址不存在", null);
        }
        for (JSONObject a : addresses(memberId)) {
            a.put("is_default", a == chosen ? "1" : "0");
        }
        return new ReplacementServer.Reply(1, "设置成功", "");
    }

    // ---- goods and buying

    private static synchronized JSONObject catalogue() {
        if (catalogue == null) {
            try {
                File f = new File(System.getProperty("user.dir"), "stubs/server/shop-goods.json");
                catalogue = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return catalogue;
    }

    private static JSONObject find(String list, String key, String value) {
        for (Object o : catalogue().getJSONArray(list)) {
            if (((JSONObject) o).getString(key).equals(value)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static String mobileBody(JSONObject goods) {
        JSONArray body = new JSONArray();
        for (Object url : goods.getJSONArray("images")) {
            JSONObject img = new JSONObject(new LinkedHashMap<>());
            img.put("type", "image");
            img.put("value", url);
            body.add(img);
        }
        return body.toJSONString();
    }

    private static Object goodsList() {
        JSONArray list = new JSONArray();
        for (Object o : catalogue().getJSONArray("goods")) {
            JSONObject g = (JSONObject) o;
            JSONObject item = new JSONObject(new LinkedHashMap<>());
            for (String k : new String[] {"goods_id", "store_id", "goods_name", "goods_price", "size", "material", "mobile_img"}) {
                item.put(k, g.get(k));
            }
            item.put("mobile_body", mobileBody(g));
            list.add(item);
        }
        JSONObject r = new JSONObject();
        r.put("goods_list", list);
        return r;
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String hash(Object... parts) {
        return Integer.toHexString(Arrays.deepToString(parts).hashCode());
    }

    /** The voucher of the member with this id that an order of this goods amount may use. */
    private static CouponApi.Voucher voucher(String memberId, String id, BigDecimal goodsAmount) {
        CouponApi.Voucher best = null;
        for (CouponApi.Voucher v : CouponApi.vouchers(memberId, 1)) {
            if (new BigDecimal(v.limit).compareTo(goodsAmount) > 0) {
                continue;
            }
            if (id != null ? String.valueOf(v.id).equals(id)
                    : best == null || new BigDecimal(v.price).compareTo(new BigDecimal(best.price)) > 0) {
                best = v;
            }
        }
        return best;
    }

    private static Object buyStep1(String memberId, JSONObject json) {
        JSONObject goods = find("goods", "goods_id", json.getString("goods_id"));
        int num = json.getIntValue("goods_num");
        if (goods == null) {
            return new ReplacementServer.Reply(0, "商品不存在或已下架", null);
        }
        if (num < 1) {
            return new ReplacementServer.Reply(0, "购买数量有误", null);
        }
        JSONObject store = find("stores", "store_id", goods.getString("store_id"));
        JSONObject fee = new JSONObject(new LinkedHashMap<>());
        fee.put("free_price", store.getString("free_price"));
        fee.put("freight", store.getString("freight"));
        JSONObject cart = new JSONObject();
        cart.put(store.getString("store_id"), fee);
        JSONObject address = null;
        for (JSONObject a : addresses(memberId)) {
            if (address == null || "1".equals(a.getString("is_default"))) {
                address = a;
            }
        }
        BigDecimal goodsAmount = new BigDecimal(goods.getString("goods_price")).multiply(BigDecimal.valueOf(num));
        CouponApi.Voucher v = voucher(memberId, null, goodsAmount);
        JSONObject coupon = null;
        if (v != null) {
            coupon = new JSONObject(new LinkedHashMap<>());
            coupon.put("voucher_id", String.valueOf(v.id));
            coupon.put("voucher_price", v.price);
        }
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("vat_hash", hash(goods.getString("goods_id"), num));
        r.put("freight_hash", hash(store.getString("store_id"), store.getString("freight"), store.getString("free_price")));
        r.put("store_cart_list", cart);
        r.put("address_info", address == null ? "" : address);
        r.put("best_coupon", coupon == null ? "" : coupon);
        return r;
    }

    private static Object buyStep2(String memberId, JSONObject json) {
        JSONObject goods = find("goods", "goods_id", json.getString("goods_id"));
        int num = json.getIntValue("goods_num");
        JSONObject address = address(memberId, json.getString("address_id"));
        if (goods == null || num < 1 || !hash(goods.getString("goods_id"), num).equals(json.getString("vat_hash"))) {
            return new ReplacementServer.Reply(0, "商品信息已变化，请重新下单", null);
        }
        JSONObject store = find("stores", "store_id", goods.getString("store_id"));
        if (!hash(store.getString("store_id"), store.getString("freight"), store.getString("free_price"))
                .equals(json.getString("freight_hash"))) {
            return new ReplacementServer.Reply(0, "运费已变化，请重新下单", null);
        }
        if (address == null) {
            return new ReplacementServer.Reply(0, "请选择收货地址", null);
        }
        BigDecimal goodsAmount = new BigDecimal(goods.getString("goods_price")).multiply(BigDecimal.valueOf(num));
        BigDecimal freight = goodsAmount.compareTo(new BigDecimal(store.getString("free_price"))) >= 0
                ? BigDecimal.ZERO : new BigDecimal(store.getString("freight"));
        BigDecimal off = BigDecimal.ZERO;
        if (json.containsKey("pvoucher")) {
            CouponApi.Voucher v = voucher(memberId, json.getString("pvoucher"), goodsAmount);
            if (v == null) {
                return new ReplacementServer.Reply(0, "优惠券不可用", null);
            }
            v.used = true;
            off = new BigDecimal(v.price);
        }
        BigDecimal amount = goodsAmount.add(freight).subtract(off).max(new BigDecimal("0.01"));
        long now = System.currentTimeMillis() / 1000;
        int id = nextId++;

        JSONObject receiver = new JSONObject(new LinkedHashMap<>());
        receiver.put("area", address.getString("area_info"));
        receiver.put("street", address.getString("address"));
        receiver.put("mob_phone", address.getString("mob_phone"));
        JSONObject common = new JSONObject(new LinkedHashMap<>());
        common.put("pvoucher_pay_amount", money(off));
        common.put("reciver_name", address.getString("true_name"));
        common.put("reciver_info", receiver);
        JSONObject item = new JSONObject(new LinkedHashMap<>());
        item.put("rec_id", String.valueOf(id));
        item.put("goods_id", goods.getString("goods_id"));
        item.put("goods_name", goods.getString("goods_name") + " " + goods.getString("size") + " " + goods.getString("material"));
        item.put("design_url", "");
        item.put("goods_pay_price", money(goodsAmount.subtract(off).max(BigDecimal.ZERO)));
        item.put("goods_price", goods.getString("goods_price"));
        item.put("goods_num", String.valueOf(num));
        item.put("mobile_body", mobileBody(goods));
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("order_id", String.valueOf(id));
        o.put("order_sn", String.format("%d%06d", now, id));
        o.put("store_id", store.getIntValue("store_id"));
        o.put("store_name", store.getString("store_name"));
        o.put("add_time", String.valueOf(now));
        o.put("shipping_fee", money(freight));
        o.put("order_amount", money(amount));
        o.put("order_state", "10");
        o.put("state_desc", stateDesc("10"));
        o.put("is_refund", "0");
        o.put("is_plotted", "0");
        o.put("extend_order_common", common);
        o.put("extend_order_goods", new JSONArray().fluentAdd(item));
        Order order = new Order();
        order.memberId = memberId;
        order.data = o;
        ORDERS.add(order);

        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("goods_name", goods.getString("goods_name"));
        r.put("goods_num", String.valueOf(num));
        r.put("order_amount", o.getString("order_amount"));
        r.put("order_sn", o.getString("order_sn"));
        return r;
    }

    // ---- orders

    private static String stateDesc(String state) {
        for (String[] s : STATES) {
            if (s[0].equals(state)) {
                return s[1];
            }
        }
        return "";
    }

    private static Order memberOrder(String memberId, String orderId) {
        for (Order o : ORDERS) {
            if (o.memberId.equals(memberId) && !o.deleted && o.data.getString("order_id").equals(orderId)) {
                return o;
            }
        }
        return null;
    }

    private static Object orderList(String memberId, JSONObject json) {
        int type = json.containsKey("type") ? json.getIntValue("type") : 1;
        String state = type >= 1 && type < TYPE_STATE.length ? TYPE_STATE[type] : null;
        List<JSONObject> all = new ArrayList<>();
        for (Order o : orders(memberId)) {
            if (!o.deleted && (state == null || state.equals(o.data.getString("order_state")))) {
                all.add(o.data);
            }
        }
        int page = Math.max(1, json.getIntValue("curpage"));
        int pages = (all.size() + PAGE - 1) / PAGE;
        JSONArray groups = new JSONArray();
        for (JSONObject o : all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE))) {
            JSONObject group = new JSONObject();
            group.put("order_list", new JSONArray().fluentAdd(o));
            groups.add(group);
        }
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("order_group_list", groups);
        r.put("hasmore", page < pages);
        r.put("page_total", pages);
        return r;
    }

    /** Moves an order of the member from one state to another, or says why it can't. */
    private static Object move(String memberId, JSONObject json, String from, String to, String done, String refused) {
        Order o = memberOrder(memberId, json.getString("order_id"));
        if (o == null || !from.equals(o.data.getString("order_state"))) {
            return new ReplacementServer.Reply(0, refused, null);
        }
        setState(o.data.getString("order_sn"), to);
        return new ReplacementServer.Reply(1, done, "");
    }

    private static Object orderCancel(String memberId, JSONObject json) {
        return move(memberId, json, "10", "0", "订单已取消", "该订单不能取消");
    }

    private static Object orderReceive(String memberId, JSONObject json) {
        return move(memberId, json, "30", "40", "已确认收货", "该订单不能确认收货");
    }

    private static Object orderDelete(String memberId, JSONObject json) {
        Order o = memberOrder(memberId, json.getString("order_id"));
        String state = o == null ? null : o.data.getString("order_state");
        if (!"order_delete".equals(json.getString("state_type")) || !("0".equals(state) || "40".equals(state))) {
            return new ReplacementServer.Reply(0, "该订单不能删除", null);
        }
        o.deleted = true;
        return new ReplacementServer.Reply(1, "订单已删除", "");
    }

    private static Object orderInfo(String memberId, JSONObject json) {
        Order o = memberOrder(memberId, json.getString("order_id"));
        return o == null ? new ReplacementServer.Reply(0, "订单不存在", null) : o.data;
    }

    // ---- refunds and after-sales

    /** The order a refund ("refund": paid, not made) or after-sales request (received) is for. */
    private static Order refundable(String memberId, JSONObject json) {
        Order o = memberOrder(memberId, json.getString("order_id"));
        String state = "refund".equals(json.getString("apply_type")) ? "20" : "40";
        return o == null || !state.equals(o.data.getString("order_state")) || "1".equals(o.data.getString("is_refund"))
                ? null : o;
    }

    private static JSONObject orderGoods(Order o) {
        return o.data.getJSONArray("extend_order_goods").getJSONObject(0);
    }

    private static Object applyRefund(String memberId, JSONObject json) {
        Order o = refundable(memberId, json);
        if (o == null) {
            return new ReplacementServer.Reply(0, "该订单不能申请退款或售后", null);
        }
        JSONObject goods = orderGoods(o);
        int max = goods.getIntValue("goods_num");
        int num = Math.min(max, Math.max(1, json.getIntValue("refund_goods_num")));
        BigDecimal total = new BigDecimal(o.data.getString("order_amount"));
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("rec_id", goods.getString("rec_id"));
        r.put("refund_goods_num", String.valueOf(num));
        r.put("max_refund_num", String.valueOf(max));
        r.put("refund_amount", money(total.multiply(BigDecimal.valueOf(num)).divide(BigDecimal.valueOf(max), 2, RoundingMode.DOWN)));
        r.put("max_refund_amount", money(total));
        return r;
    }

    private static Object addRefund(String memberId, JSONObject json) {
        Order o = refundable(memberId, json);
        if (o == null || !orderGoods(o).getString("rec_id").equals(json.getString("rec_id"))) {
            return new ReplacementServer.Reply(0, "该订单不能申请退款或售后", null);
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(json.getString("refund_amount"));
        } catch (RuntimeException e) {
            return new ReplacementServer.Reply(0, "退款金额有误", null);
        }
        if (amount.compareTo(new BigDecimal(o.data.getString("order_amount"))) > 0) {
            return new ReplacementServer.Reply(0, "退款金额有误", null);
        }
        long now = System.currentTimeMillis() / 1000;
        int id = nextId++;
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("refund_id", String.valueOf(id));
        r.put("refund_sn", String.format("R%d%06d", now, id));
        r.put("refund_type", "refund".equals(json.getString("apply_type")) ? "1" : json.getString("type"));
        r.put("refund_state", "2");
        r.put("state_desc", "待审核");
        r.put("order_id", o.data.getString("order_id"));
        r.put("order_sn", o.data.getString("order_sn"));
        r.put("store_id", o.data.getIntValue("store_id"));
        r.put("goods_name", orderGoods(o).getString("goods_name"));
        r.put("goods_num", json.getString("refund_goods_num"));
        r.put("refund_amount", money(amount));
        r.put("buyer_message", json.getString("buyer_message"));
        r.put("json_address", json.containsKey("json_address") ? json.getString("json_address") : "");
        r.put("add_time", String.valueOf(now));
        r.put("order_time", o.data.getString("add_time"));
        r.put("admin_time", "");
        r.put("refund_date", "");
        r.put("success_time", "");
        REFUNDS.add(r);
        REFUND_MEMBER.put(r.getString("refund_id"), memberId);
        o.data.put("is_refund", "1");
        return new ReplacementServer.Reply(1, "申请已提交", "");
    }

    private static List<JSONObject> refunds(String memberId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : REFUNDS) {
            if (memberId.equals(REFUND_MEMBER.get(r.getString("refund_id")))) {
                out.add(0, r);
            }
        }
        return out;
    }

    private static Object refundList(String memberId, JSONObject json) {
        List<JSONObject> all = refunds(memberId);
        int page = Math.max(1, json.getIntValue("curpage"));
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("refund_list", new JSONArray(new ArrayList<>(
                all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE)))));
        r.put("hasmore", page * PAGE < all.size());
        return r;
    }

    private static Object cancelRefund(String memberId, JSONObject json) {
        for (JSONObject r : refunds(memberId)) {
            if (r.getString("refund_id").equals(json.getString("refund_id")) && "2".equals(r.getString("refund_state"))) {
                r.put("refund_state", "6");
                r.put("state_desc", "已取消");
                Order o = memberOrder(memberId, r.getString("order_id"));
                if (o != null) {
                    o.data.put("is_refund", "0");
                }
                return new ReplacementServer.Reply(1, "已取消申请", "");
            }
        }
        return new ReplacementServer.Reply(0, "该申请不能取消", null);
    }

    private static Object statistics(String memberId, JSONObject json) {
        int orders = 0;
        for (Order o : orders(memberId)) {
            orders += o.deleted ? 0 : 1;
        }
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("order_count", orders);
        r.put("refund_count", refunds(memberId).size());
        r.put("voucher_count", CouponApi.vouchers(memberId, 1).size());
        return r;
    }

    // ---- the pay host

    /** GET /v1/pay/modes?appkey=...&livemode=...: the pay modes open to that app key. */
    private static void payModes(HttpExchange ex) throws IOException {
        Map<String, String> q = ReplacementServer.query(ex.getRequestURI().getRawQuery());
        JSONObject mode = new JSONObject(new LinkedHashMap<>());
        mode.put("type", "alipay");
        mode.put("name", "支付宝");
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("appkey", q.get("appkey"));
        r.put("livemode", Boolean.parseBoolean(q.get("livemode")));
        r.put("modes", new JSONArray().fluentAdd(mode));
        ReplacementServer.sendJson(ex, r);
        ex.close();
    }

    /**
     * Starts the pay host's https listener (a copy left by another class loader is stopped first)
     * and makes this JVM's default TLS context trust its certificate.
     */
    private static void startPayHost() {
        try {
            char[] password = "stubserver".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(System.getProperty("user.dir"), "stubs/server/pay-host.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext serverTls = SSLContext.getInstance("TLS");
            serverTls.init(kmf.getKeyManagers(), null, null);

            Object old = System.getProperties().get(HTTPS);
            if (old != null) {
                ((com.sun.net.httpserver.HttpServer) old).stop(0);
            }
            InetAddress here = InetAddress.getByName("pay-api.payhost.example");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(here, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(serverTls));
            https.createContext("/v1/pay/modes", ShopApi::payModes);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            System.getProperties().put(HTTPS, https);

            TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            system.init((KeyStore) null);
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            int n = 0;
            for (TrustManager tm : system.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers()) {
                        trusted.setCertificateEntry("ca" + n++, c);
                    }
                }
            }
            trusted.setCertificateEntry("pay-host", keys.getCertificate("pay-host"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext clientTls = SSLContext.getInstance("TLS");
            clientTls.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(clientTls);
            HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("pay host on https", e);
        }
    }
}
