/*
 * Checks two error replies from the replacement server through NetInterfaceTest's Probe and
 * Recorder. An unknown act/op pair gets a readable reply with status 0 that names the act. A
 * request whose json was encrypted with another key gives signError.
 */
package com.syvovio.smartalbum.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.List;

import stubserver.ReplacementServer;

/** How the server replacement answers shop calls the app's error paths must handle. */
@RunWith(RobolectricTestRunner.class)
public class ShopErrorsTest {

    @Before
    public void setUp() {
        ReplacementServer.start();
    }

    /**
     * Waits for the two events each call produces (start and then the outcome), up to 200 × 25 ms.
     */
    private static void await(NetInterfaceTest.Recorder r) throws InterruptedException {
        for (int i = 0; i < 200 && r.events.size() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void unknownCallGetsAFailedStatusAndWrongKeyASignError() throws Exception {
        NetInterfaceTest.Recorder unknown = new NetInterfaceTest.Recorder();
        // The dispatch has no handler for act "nosuch", and it still answers normally.
        new NetInterfaceTest.Probe().get("/mobile/index.php?act=nosuch&op=call", "{\"a\":1}", unknown);
        await(unknown);
        assertEquals(List.of("start", "reply"), unknown.events);
        JSONObject reply = JSON.parseObject(unknown.msg);
        // Status 0 marks the failure, and the message names the act.
        assertEquals(0, reply.getIntValue("status"));
        assertTrue(reply.getString("message").contains("nosuch"));

        // a request whose json the server can't decrypt: its answer can't be decrypted either
        String wrong = URLEncoder.encode(AESUtils.encrypt("{\"a\":1}", "WRONG_KEY_16BYTE"), "UTF-8");
        NetInterfaceTest.Recorder sign = new NetInterfaceTest.Recorder();
        new NetInterfaceTest.Probe().get("/mobile/index.php?act=nosuch&op=call&json=" + wrong, "", sign);
        await(sign);
        assertEquals(List.of("start", "signError"), sign.events);
    }
}
