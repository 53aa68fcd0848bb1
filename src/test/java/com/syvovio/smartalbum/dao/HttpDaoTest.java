/*
 * Sends requests through HttpDao's POST to the stub server and checks its answers: a known action
 * returns code 1000 with the held release, an unknown action 1001, and a body encrypted with
 * another key 1002. Probe exposes the protected post with a chosen action, while Reply records
 * either the parsed body or the failure status. await polls until Reply has a body, idling the
 * main looper in between because the callbacks are run there.
 */
package com.syvovio.smartalbum.dao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.syvovio.smartalbum.tools.AESUtils;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

/** The story platform transport (HttpDao's encrypted POST) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class HttpDaoTest {

    /** A DAO like StoryHttpDao, with the action given by the test. */
    static class Probe extends HttpDao<Object> {
        Probe() {
            // The client is taken from HttpDao's static getter and placed in the field that post
            // uses.
            asyncHttpClient = getAsyncHttpClient();
        }

        void call(Context c, String action, JSONObject param, Reply r) throws Exception {
            post(c, action, param, r);
        }
    }

    static class Reply extends TextHttpResponseHandler {
        /**
         * Stays null until a callback runs, which is the condition await waits on.
         */
        JSONObject body;

        @Override
        public void onSuccess(int status, Header[] headers, String text) {
            body = JSON.parseObject(text);
        }

        @Override
        public void onFailure(int status, Header[] headers, String text, Throwable t) {
            body = new JSONObject();
            // A failure is turned into a body as well, so await stops and the test fails on the
            // missing code instead of timing out.
            body.put("failed", status);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ReplacementServer.start();
        ReplacementServer.reset();
    }

    private static JSONObject await(Reply r) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds; on a timeout the null body makes the
        // assertions throw.
        for (int i = 0; i < 200 && r.body == null; i++) {
            Thread.sleep(25);
            // Without idling, callbacks posted to the main looper would never run in the test.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return r.body;
    }

    @Test
    public void encryptedRequestGetsTheHeldRelease() throws Exception {
        JSONObject param = new JSONObject();
        param.put("target", "Phone");
        Reply r = new Reply();
        new Probe().call(context, "getUpdateAppByTargetHandler", param, r);
        JSONObject body = await(r);
        assertEquals(1000, body.getIntValue("code"));
        // The server answers with the release it holds for the Phone target.
        assertEquals("1.0", body.getJSONObject("data").getString("versionNumber"));
    }

    @Test
    public void unknownActionAndWrongKeyGetErrorCodes() throws Exception {
        Reply unknown = new Reply();
        new Probe().call(context, "noSuchHandler", new JSONObject(), unknown);
        assertEquals(1001, await(unknown).getIntValue("code"));

        JSONObject wrong = new JSONObject();
        // The request body is built by hand and encrypted with this 16-byte key, bypassing post,
        // so the server's key check is tested directly.
        wrong.put("json", AESUtils.encrypt("{\"action\":\"getUpdateAppByTargetHandler\"}", "WRONG_KEY_16BYTE"));
        Reply refused = new Reply();
        // Sent straight to WS_ROOT as JSON, in the same shape post uses.
        HttpDao.getAsyncHttpClient().post(context, HttpDao.WS_ROOT, new StringEntity(wrong.toJSONString(), "UTF-8"),
                "application/json;charset=utf-8", refused);
        assertEquals(1002, await(refused).getIntValue("code"));
    }
}
