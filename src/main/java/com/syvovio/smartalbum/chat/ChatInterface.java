/*
 * Builds the chat requests to the server. Each method puts the user token under "key" and the
 * client ID under "cid", adds its own fields to an org.json object, and passes the JSON string
 * with an act/op path to doGet from NetInterface, which reports through the given listener. Store
 * chats send store_id and person chats send t_id, but both sending methods share one send_msg path
 * and both log fetches share one get_chat_log path.
 */
package com.syvovio.smartalbum.chat;

import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.user.UserUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName:ChatInterface
 * @Description:客服和会员沟通
 */

public class ChatInterface extends NetInterface {
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static ChatInterface instance;
	
	public static ChatInterface getInstance() {
		if (instance == null) {
			instance = new ChatInterface();
		}
		return instance;
	}
	
	/**
	 * 向店铺客服发送消息
	 * @param storeId 店铺ID
	 * @param msg 信息内容
	 * @param listener
	 */
	public void sendMsgToService(int storeId, String msg, NetListener listener) {
		try {
			// A JSONException from put is caught and printed, so doGet is not called and the
			// listener receives no callback.
			JSONObject job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			job.put("store_id", storeId); // 店铺ID
			job.put("t_msg", msg);
			doGet("/mobile/index.php?&act=member_chat&op=send_msg", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取与店铺客服的聊天记录，供轮询
	 * @param days 未使用
	 * @param page 页码
	 * @param listener
	 */
	public void getChatListWithService(int storeId, int days, int page, NetListener listener) {
		try {
			JSONObject job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			job.put("store_id", storeId); // 店铺ID
			// Page number; ChatActivity asks for page 1 when it wants the newest messages and
			// higher pages for older ones.
			job.put("curpage", page);
			doGet("/mobile/index.php?&act=member_chat&op=get_chat_log", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送消息
	 * @param userId 接收者ID
	 * @param userName 接收者昵称
	 * @param msg 信息内容
	 * @param listener
	 */
	public void sendMsg(int userId, String userName, String msg, NetListener listener) {
		try {
			JSONObject job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			// Targets a person by t_id and t_name instead of store_id, on the same send_msg path
			// as sendMsgToService.
			job.put("t_id", userId);
			job.put("t_name", userName);
			job.put("t_msg", msg);
			doGet("/mobile/index.php?&act=member_chat&op=send_msg", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取与个人的聊天记录，供轮询
	 * @param userId 某人的
	 * @param days 提取多长时间内的记录
	 * @param page 页码
	 * @param listener
	 */
	public void getChatList(int userId, int days, int page, NetListener listener) {
		try {
			JSONObject job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			job.put("t_id", userId);
			// Unlike getChatListWithService, this one sends the day range, under "t".
			job.put("t", days);
			job.put("curpage", page);
			doGet("/mobile/index.php?&act=member_chat&op=get_chat_log", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取node信息
	 * @param listener
	 */
	public void getNodeInfo(NetListener listener) {
		try {
			JSONObject job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			// Only the two identity fields are sent.
			doGet("/mobile/index.php?&act=member_chat&op=get_node_info", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
