/*
 * Shows the message centre: five rows (customer service, orders, promotions, system, story), each
 * with its newest text, date and unread badge read from MsgDBHelper. onCreate registers the
 * activity with MsgController as its refresh callback, so incoming pushes can redraw it. onDestroy
 * clears that callback and asks the main screens to refresh. Row taps mark messages read and open
 * the matching list, sending logged-out users to login. The customer-service row uses request code
 * 777, and on return the latest chat text is fetched from the server.
 */
package com.syvovio.smartalbum.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.chat.ChatActivity;
import com.syvovio.smartalbum.chat.ChatInterface;
import com.syvovio.smartalbum.chat.ChatMsgEntity;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.URLData;
import com.syvovio.smartalbum.tools.DateUtils;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.user.LoginActivity;
import com.syvovio.smartalbum.user.UserUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MessageActivity extends Activity implements NumRefreshInterface,
								UserUtils.UserLoginListener {
	private TextView mMsgClient;
	private TextView mDateClient;
	private TextView mNumClient;
	private TextView mMsgOrder;
	private TextView mDateOrder;
	private TextView mNumOrder;
	private TextView mMsgAction;
	private TextView mDateAction;
	private TextView mNumAction;
	private TextView mMsgSys;
	private TextView mDateSys;
	private TextView mNumSys;
	private TextView mMsgStory;
	private TextView mDateStory;
	private TextView mNumStory;
	/**
	 * TAG doubles as a login-origin marker: onClient overwrites it with the ChatActivity class
	 * name, and onLogin checks for that value.
	 */
	private String TAG = getClass().getSimpleName();

	/**
	 * Set by refreshUI from the newest story message type; onStory uses it to choose between types
	 * 41 and 42.
	 */
	private boolean mNewestPraise = false;

	private Context mContext;
	private MsgDBHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		mHelper = new MsgDBHelper(this);
		mContext = this;
		initViews();
		// After this call, MsgController.refreshMsgUI reaches this instance through refreshMsgNum.
		MsgController.setsRefreshIntf(this);
	}

	@Override
	protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Refreshing on every resume makes badges drop after a child activity has marked messages
        // read.
        refreshUI();
    }

	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

	@Override
	protected void onDestroy() {
		try {
			// The callback is cleared first, so later pushes no longer call into this finishing
			// activity.
			MsgController.setsRefreshIntf(null);
			MsgController.refreshMainUI();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public void onClient(View v) {

		if (UserUtils.getInstance().isUserLogin()) {
			// Messages are marked read before the chat opens, so the badge is already cleared when
			// refreshUI runs on return.
			mHelper.updateReadedById(UserUtils.getInstance().getUserID()
					, "777");
			Intent in = new Intent(mContext, ChatActivity.class);
			// This request code must match the check in onActivityResult.
			startActivityForResult(in, Integer.parseInt("777"));
		}else {
			Intent in = new Intent(mContext, LoginActivity.class);
	        TAG = ChatActivity.class.getName();
	        // The listener is registered under the ChatActivity name, so onLogin can tell that
	        // this login began from the customer-service row.
	        UserUtils.getInstance().registerLoginListener(TAG, this);
	        in.putExtra("login_type", TAG );
	        startActivity(in);
		}	      
	}

	public void onOrder(View v) {
		// Orders and system rows need a login, but promotions (onAction) open for everyone because
		// they are counted by type alone.
		if (!UserUtils.getInstance().isUserLogin()) {
			Intent in = new Intent(this, LoginActivity.class);
			startActivity(in);
		} else {
			Intent in = new Intent(this, MsgListActivity.class);
			in.putExtra("MSG_TYPE", "1");
			startActivity(in);
		}

	}

	public void onAction(View v) {
		Intent in = new Intent(this, MsgListActivity.class);
		in.putExtra("MSG_TYPE", "2");
		startActivity(in);
	}

	public void onSystem(View v) {
		if (!UserUtils.getInstance().isUserLogin()) {
			Intent in = new Intent(this, LoginActivity.class);
			startActivity(in);
		} else {
			Intent in = new Intent(this, MsgListActivity.class);
			in.putExtra("MSG_TYPE", "3");
			startActivity(in);
		}

	}

	public void onStory(View v) {
		if (!UserUtils.getInstance().isUserLogin()) {
			Intent in = new Intent(this, LoginActivity.class);
			startActivity(in);
		} else {
			String receiver = UserUtils.getInstance().getUserID();
			Intent in = new Intent(this, MsgDynamicActivity.class);
			// The newest story type decides which list opens, and only that type is marked read.
			// The badge sums both types, so the other type's unread count can remain.
			if (mNewestPraise) {
				in.putExtra("MSG_TYPE", "41");
				if (!TextUtils.isEmpty(receiver)) {
					mHelper.updateReadedById(receiver, "41");
				}
			} else {
				in.putExtra("MSG_TYPE", "42");
				if (!TextUtils.isEmpty(receiver)) {
					mHelper.updateReadedById(receiver, "42");
				}
			}
			startActivity(in);
		}

	}

	private void initViews() {
		((TextView) findViewById(R.id.center_text)).setText(R.string.my_message);
		findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MessageActivity.this.finish();
			}
		});
		
		
		mMsgClient = (TextView) findViewById(R.id.tv_client_msg);
		mDateClient = (TextView) findViewById(R.id.tv_client_date);
		mNumClient = (TextView) findViewById(R.id.tv_client_num);

		mMsgOrder = (TextView) findViewById(R.id.tv_order_msg);
		mDateOrder = (TextView) findViewById(R.id.tv_order_date);
		mNumOrder = (TextView) findViewById(R.id.tv_order_num);

		mMsgAction = (TextView) findViewById(R.id.tv_action_msg);
		mDateAction = (TextView) findViewById(R.id.tv_action_date);
		mNumAction = (TextView) findViewById(R.id.tv_action_num);

		mMsgSys = (TextView) findViewById(R.id.tv_system_msg);
		mDateSys = (TextView) findViewById(R.id.tv_system_date);
		mNumSys = (TextView) findViewById(R.id.tv_system_num);


		mMsgStory = (TextView) findViewById(R.id.tv_story_msg);
		mDateStory = (TextView) findViewById(R.id.tv_story_date);
		mNumStory = (TextView) findViewById(R.id.tv_story_num);
	}

	private void refreshUI() {
		Cursor cursor;
		// Promotions are looked up by type for any receiver; refreshNum gets a null receiver for
		// the same reason.
		cursor = mHelper.getNewestMsgByType("2"); // 优惠活动
		mMsgAction.setText(getMsg(cursor));
		mDateAction.setText(getDate(cursor));
		refreshNum(mNumAction, null, "2");
		// The cursor is closed only after both getMsg and getDate have read its first row.
		cursor.close();
		

		// When logged out, only the promotions row is redrawn; the other rows keep whatever text
		// they already show.
		if (UserUtils.getInstance().isUserLogin()) {
			String reicerver = UserUtils.getInstance().getUserID();

			// 在线客服
			cursor = mHelper.getNewestMsgById(reicerver,
					"777");
			mMsgClient.setText(getMsg(cursor));
			mDateClient.setText(getDate(cursor));
			refreshNum(mNumClient, reicerver, "777");
			cursor.close();

			// 订单提醒
			cursor = mHelper.getNewestMsgById(reicerver, "1");
			mMsgOrder.setText(getMsg(cursor));
			mDateOrder.setText(getDate(cursor));
			refreshNum(mNumOrder, reicerver, "1");
			cursor.close();

			// 系统消息
			cursor = mHelper.getNewestMsgById(reicerver, "3");
			mMsgSys.setText(getMsg(cursor));
			mDateSys.setText(getDate(cursor));
			refreshNum(mNumSys, reicerver, "3");
			cursor.close();

			// 动画故事
			cursor = mHelper.getNewestDynamicInfo(reicerver);
			// With no story message, the text and mNewestPraise keep their previous values.
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String msgType = cursor.getString(cursor.getColumnIndex("msg_type"));
				// Type "42" is treated as a comment; any other type is treated as a praise.
				if (msgType.equalsIgnoreCase("42")) {
					mMsgStory.setText("您有新的评论");
					mNewestPraise = false;
				} else {
					mMsgStory.setText("您有新的点赞");
					mNewestPraise = true;
				}
			}
			// getDate tolerates a null or empty cursor and returns "" in that case.
			mDateStory.setText(getDate(cursor));
			// The badge shows both story types together; for example, 2 unread of type 42 plus 3
			// of type 41 displays 5.
			int ret = mHelper.getUnreadCountById(reicerver, "42");
			ret += mHelper.getUnreadCountById(reicerver, "41");
			if (ret == 0) {
				mNumStory.setVisibility(View.GONE);
			} else {
				mNumStory.setVisibility(View.VISIBLE);
				mNumStory.setText("" + ret);
			}
		} 
	}

	private String getMsg(Cursor cursor) {
		String msg = "";
		// A null or empty cursor gives an empty string, which blanks the row's text.
		if (null == cursor || cursor.getCount() == 0) {
			return msg;
		}

		cursor.moveToFirst();
		String text = cursor.getString(cursor
				.getColumnIndexOrThrow("msg_content"));
		msg = text;
		return msg;
	}

	private String getDate(Cursor cursor) {
		String date = "";
		if (null == cursor || cursor.getCount() == 0) {
			return date;
		}

		cursor.moveToFirst();
		// The stored timestamp is formatted as "yyyy/MM/dd" through DateUtils.
		long tt = cursor.getLong(cursor.getColumnIndexOrThrow("msg_timestamp"));
		date = timestampToDate(tt);
		return date;
	}

	private void refreshNum(TextView tv, String reicerver, String msgType) {
		int ret = 0;
		// A null or empty receiver counts unread messages of the type for all receivers; otherwise
		// only that receiver's messages are counted.
		if (reicerver == null || reicerver.isEmpty()) {
			ret = mHelper.getUnreadCountByType(msgType);
		} else {
			ret = mHelper.getUnreadCountById(reicerver, msgType);
		}
		// The badge is hidden at zero, so a count of 0 is never displayed.
		if (ret > 0) {
			tv.setText(ret + "");
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	private String timestampToDate(long tt) {
		return DateUtils.timestampToDate(tt, "yyyy/MM/dd");
	}

	@Override
	public void refreshMsgNum() {
		refreshUI();
	}
	@Override
	public void onLogin() {
        // Chat opens after login only when the login began from the customer-service row, since
        // only onClient sets TAG to this value.
        if (TAG.equals(ChatActivity.class.getName())) {
            startActivity(new Intent(mContext, ChatActivity.class));
        }
    }

	@Override
    public void onLogout() {
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On return from the chat, the service history is requested. When status is 1,
		// response.list is parsed into ChatMsgEntity objects and the first entry's text is shown.
		if (requestCode == Integer.parseInt("777")) {
				
				ChatInterface.getInstance().getChatListWithService( URLData.DDMEITU_STORE_ID,
						ConstData.MSG_HISTORY_MAXDAY, 1, new NetInterface.NetListener() {
							@Override
							public void onStart() {

							}

							@Override
							public void onMsgReceive(String data) {
								int statusCode = 0;
								String response = null;
								try {
									// If parsing fails, statusCode stays 0 and the row is left
									// unchanged.
									JSONObject jobj = JSONObject.parseObject(data);
									statusCode = jobj.getIntValue("status");
									response = jobj.getString("response");

								} catch (Exception e) {
									e.printStackTrace();
								}

								if (statusCode == 1) {
									try {
										JSONArray jar = JSONObject.parseObject(response).getJSONArray("list");
										List<ChatMsgEntity> msgList = JSON.parseArray(jar.toJSONString(), ChatMsgEntity.class);
										// An empty list makes get(0) throw, and the catch absorbs
										// it, so the row keeps its database text.
										ChatMsgEntity entity = msgList.get(0);
										mMsgClient.setText(entity.getText());
									} catch (Exception e) {
										
									}
								}
							}

							@Override
							public void onSignError() {
								
							}

							@Override
							public void onNetError() {
								
							}
						});
		}
		
	}
}
