/*
 * Reads and writes the local message table through one writable database opened in the
 * constructor. Insert fills every column from a MessageInfo. Two kinds of query share the same
 * newest-first ordering: the single-row "newest" lookups and the full lists. The full lists mark
 * their rows read before querying, so callers see read rows. The unread counts run over the same
 * filters without changing anything. The holder must call close when done, which closes the shared
 * helper.
 */
package com.syvovio.smartalbum.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.syvovio.smartalbum.MyDBHelper;

/**
 * 本地消息表(MyDBHelper的message_table)的读写。查询返回的Cursor由调用者关闭。
 * 类型"2"(活动)按类型统计，不分接收者。
 */
public class MsgDBHelper {
	private static final String TABLE = "message_table";
	/**
	 * Newest first. When timestamps are equal, the row inserted later wins because _id is larger,
	 * so the single-row queries still pick one row the same way each time.
	 */
	private static final String ORDER = "msg_timestamp DESC, _id DESC";
	private MyDBHelper mHelper;
	private SQLiteDatabase db;

	public MsgDBHelper(Context context) {
		mHelper = new MyDBHelper(context);
		// Opened once and reused by every method until close; no method reopens it.
		db = mHelper.getWritableDatabase();
	}

	public void close() {
		mHelper.close();
	}

	/**
	 * 发送时间为0时记为当前时间
	 */
	public long insert(MessageInfo msg) {
		// Only an exact 0 is replaced, so a caller-supplied time, even one in the past, is stored
		// as given. The MessageInfo passed in is changed in place.
		if (msg.getSendTime() == 0) {
			msg.setSendTime(System.currentTimeMillis());
		}
		ContentValues cv = new ContentValues();
		cv.put("msg_type", msg.getType());
		cv.put("msg_title", msg.getTitle());
		cv.put("msg_content", msg.getContent());
		cv.put("user_receiver", msg.getReceiver());
		cv.put("msg_timestamp", msg.getSendTime());
		cv.put("readed", msg.getReaded());
		cv.put("figure", msg.getFigure());
		cv.put("redirect_able", msg.getRedirect_able());
		cv.put("redirect_url", msg.getRedirect_url());
		// Returns the new row ID, or -1 if SQLite rejects the insert.
		return db.insert(TABLE, null, cv);
	}

	/**
	 * 把某用户某类型的消息全部标为已读
	 */
	public void updateReadedById(String receiver, String type) {
		ContentValues cv = new ContentValues();
		cv.put("readed", 1);
		// Changes every matching row at once. With no matching rows it does nothing.
		db.update(TABLE, cv, "user_receiver=? AND msg_type=?", new String[] { receiver, type });
	}

	/**
	 * 改写某用户的客服消息(每个用户只有一行该类型)
	 */
	public void updateClientMsg(String receiver, MessageInfo msg) {
		ContentValues cv = new ContentValues();
		cv.put("msg_content", msg.getContent());
		cv.put("msg_timestamp", msg.getSendTime());
		cv.put("readed", msg.getReaded());
		// Only content, time and read flag are rewritten; title, figure and redirect columns keep
		// their stored values. If the user has no row of this type yet, no row is created.
		db.update(TABLE, cv, "user_receiver=? AND msg_type=?", new String[] { receiver, msg.getType() });
	}

	public Cursor getNewestMsgByType(String type) {
		// The limit of "1" returns at most one row, and the cursor is empty when no message of the
		// type exists.
		return db.query(TABLE, null, "msg_type=?", new String[] { type }, null, null, ORDER, "1");
	}

	public Cursor getNewestMsgById(String receiver, String type) {
		return db.query(TABLE, null, "user_receiver=? AND msg_type=?", new String[] { receiver, type },
				null, null, ORDER, "1");
	}

	/**
	 * 最新的一条点赞(41)或评论(42)
	 */
	public Cursor getNewestDynamicInfo(String receiver) {
		// Both types are ranked together by ORDER, so a like newer than every comment is the one
		// returned.
		return db.query(TABLE, null, "user_receiver=? AND msg_type IN (?,?)",
				new String[] { receiver, "41", "42" }, null, null, ORDER, "1");
	}

	/**
	 * 某类型的全部消息，新的在前；列出即为已读
	 */
	public Cursor queryByType(String type) {
		ContentValues cv = new ContentValues();
		cv.put("readed", 1);
		// The update runs before the query, so every row in the returned cursor already reads as
		// read.
		db.update(TABLE, cv, "msg_type=?", new String[] { type });
		return db.query(TABLE, null, "msg_type=?", new String[] { type }, null, null, ORDER);
	}

	/**
	 * 某用户某类型的全部消息，新的在前；列出即为已读
	 */
	public Cursor queryById(String receiver, String type) {
		updateReadedById(receiver, type);
		return db.query(TABLE, null, "user_receiver=? AND msg_type=?", new String[] { receiver, type },
				null, null, ORDER);
	}

	public int getUnreadCountById(String receiver, String type) {
		// queryNumEntries returns a long and is narrowed to int.
		return (int) DatabaseUtils.queryNumEntries(db, TABLE, "readed=0 AND user_receiver=? AND msg_type=?",
				new String[] { receiver, type });
	}

	public int getUnreadCountByType(String type) {
		return (int) DatabaseUtils.queryNumEntries(db, TABLE, "readed=0 AND msg_type=?", new String[] { type });
	}

	/**
	 * 某用户的未读消息数，加上所有人的未读活动消息
	 */
	public int getTotalUnreadCount(String receiver) {
		// Example: if the user has 3 unread rows and there are 2 unread type-"2" rows addressed to
		// other receivers, the result is 5. A type-"2" row addressed to this user is counted once.
		return (int) DatabaseUtils.queryNumEntries(db, TABLE,
				"readed=0 AND (user_receiver=? OR msg_type=?)", new String[] { receiver, "2" });
	}

	public void deleteSingleItem(String id) {
		db.delete(TABLE, "_id=?", new String[] { id });
	}

	/**
	 * 删除点赞/评论消息：这两类推送的内容是点赞/评论的ID
	 */
	public void deleteByStoryID(String id) {
		// Matches on content, not on _id, so every like or comment row whose content equals the
		// given ID is removed.
		db.delete(TABLE, "msg_type IN (?,?) AND msg_content=?", new String[] { "41", "42", id });
	}
}
