/*
 * Covers the customer-service chat against the stub server: a queued service reply raises the
 * unread badge on MainActivity, a sent message reaches the server, the list and the web view, and
 * leaving the chat marks the conversation read. Unread counts and the newest message are read from
 * the local MsgDBHelper store under the member id and type "777". The ActivityController is kept
 * so that the lifecycle can be run down to destroy, which is the step that clears the unread
 * count.
 */
package com.syvovio.smartalbum.chat;

import static com.syvovio.smartalbum.message.MsgTestSupport.script;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.syvovio.smartalbum.MainActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.message.MsgDBHelper;
import com.syvovio.smartalbum.storysquare.StoryTestSupport;
import com.syvovio.smartalbum.user.TestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.ChatApi;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoryTestSupport.RecordingWebView.class)
public class ChatTest {

    /**
     * The service's answer raises the badge at start (type 777); a message sent is stored by the
     * server and shows in the list; leaving the chat marks the conversation read.
     */
    @Test
    public void sentMessageStoredAndListed() {
        Context app = RuntimeEnvironment.getApplication();
        // The server is started and then reset, so no conversation from an earlier test exists
        // before the reply is queued.
        ReplacementServer.start();
        ReplacementServer.reset();
        String me = TestUsers.signIn(app, "13800138000").getString("member_id");
        // The reply is stored under 3, the same key that ChatApi.talk reads back below.
        ChatApi.reply(me, 3, "您好，请问有什么可以帮您？");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MsgDBHelper db = new MsgDBHelper(app);
        // The badge depends on the local unread count, which only changes once the app has fetched
        // the reply; that is why the test polls.
        waitFor(() -> db.getUnreadCountById(me, "777") == 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_notify).getVisibility());

        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity chat = controller.get();
        ListView list = chat.findViewById(R.id.lv_msg);
        // The earlier reply fills row 0, so the sent message must become row 1.
        waitFor(() -> list.getAdapter().getCount() == 1);
        ((EditText) chat.findViewById(R.id.edt_msg)).setText("我的订单什么时候发货？");
        chat.findViewById(R.id.layout_send).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        ChatMsgEntity sent = (ChatMsgEntity) list.getAdapter().getItem(1);
        assertEquals("我的订单什么时候发货？", sent.getText());
        assertTrue(sent.getIsMine());
        // The server keeps the conversation in order (reply, then the sent message), and the
        // message is recorded as coming from the signed-in phone.
        assertEquals("13800138000", ChatApi.talk(me, 3).get(1).from);
        WebView web = chat.findViewById(R.id.web_view);
        // The recorded updateMessage script call must end with the sent text as its quoted final
        // argument.
        assertTrue(script(web, "updateMessage").endsWith(",\"我的订单什么时候发货？\")"));

        // Pausing, stopping and destroying the chat is what leaving it means; the unread count for
        // "777" must then drop to 0.
        controller.pause().stop().destroy();
        waitFor(() -> db.getUnreadCountById(me, "777") == 0);
        Cursor c = db.getNewestMsgById(me, "777");
        // The cursor from getNewestMsgById starts before its first row, so it has to be moved to
        // the first row before any column is read.
        c.moveToFirst();
        assertEquals("我的订单什么时候发货？", c.getString(c.getColumnIndex("msg_content")));
    }
}
