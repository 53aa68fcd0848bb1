/*
 * Tests NetInterface's GET transport against routes added to the replacement server. An encrypted
 * echo call must give start and then reply. An HTTP 502 must give start and then netError. A
 * plain-text body that cannot be decrypted must give start and then signError. Every callback must
 * run on the main thread. Probe and Recorder are reused by ShopErrorsTest.
 */
package com.syvovio.smartalbum.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class NetInterfaceTest {

    /** A caller like UserInterface: the protected transport under a public name. */
    static class Probe extends NetInterface {
        void get(String subPath, String json, NetListener l) {
            doGet(subPath, json, l);
        }
    }

    /** Records the callbacks, and whether each came on the main thread. */
    static class Recorder implements NetInterface.NetListener {
        final List<String> events = new ArrayList<>();
        String msg;

        private void add(String e) {
            // "@background" is appended when a callback runs off the main thread, so the expected
            // lists fail in that case.
            events.add(e + (Looper.myLooper() == Looper.getMainLooper() ? "" : "@background"));
        }

        public void onStart() { add("start"); }
        public void onMsgReceive(String m) { msg = m; add("reply"); }
        public void onNetError() { add("netError"); }
        public void onSignError() { add("signError"); }
    }

    @Before
    public void setUp() {
        ReplacementServer.start();
        // The handler receives the decrypted json and returns the text that becomes "response" in
        // the reply.
        ReplacementServer.shop("foundation_probe", "echo",
                (json, q) -> "hello " + json.getString("name"));
        // Raw paths bypass the shop dispatch and its encryption, to produce a gateway error and an
        // unencrypted body.
        ReplacementServer.path("/foundation_probe/down", ex ->
                ReplacementServer.send(ex, 502, "text/plain", "bad gateway".getBytes("UTF-8")));
        ReplacementServer.path("/foundation_probe/plain", ex ->
                ReplacementServer.send(ex, 200, "text/plain", "not encrypted".getBytes("UTF-8")));
    }

    /**
     * Polls up to 200 × 25 ms, about 5 s, idling the main looper so posted callbacks run. It
     * returns as soon as the expected number of events has arrived.
     */
    private static void await(Recorder r, int events) throws InterruptedException {
        for (int i = 0; i < 200 && r.events.size() < events; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deliversReplyNetErrorAndSignErrorOnTheMainThread() throws Exception {
        Probe probe = new Probe();
        Recorder reply = new Recorder();
        probe.get("/mobile/index.php?act=foundation_probe&op=echo", "{\"name\":\"张三\"}", reply);
        await(reply, 2);
        assertEquals(List.of("start", "reply"), reply.events);
        // The listener receives the decrypted reply: status 1 and the handler's text.
        JSONObject job = JSON.parseObject(reply.msg);
        assertEquals(1, job.getIntValue("status"));
        assertEquals("hello 张三", job.getString("response"));

        Recorder net = new Recorder();
        // A 502 reply has no decryptable body, and it gives netError rather than signError.
        probe.get("/foundation_probe/down?x=1", "{}", net);
        await(net, 2);
        assertEquals(List.of("start", "netError"), net.events);

        Recorder sign = new Recorder();
        // A 200 reply whose body is not ciphertext is reported as signError.
        probe.get("/foundation_probe/plain?x=1", "", sign);
        await(sign, 2);
        assertEquals(List.of("start", "signError"), sign.events);
    }
}
