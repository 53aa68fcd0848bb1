/*
 * Customer-service chat for one store: shows the history, polls it every two seconds, sends
 * messages and forwards each sent one to a WebView page through JavaScript. A Timer task posts
 * mRunnable to the main-thread handler, which requests currentPage. Each request's wrapper from
 * logListenerFor records the page in replyPage before getLogListener hands a successful reply to
 * refreshMsg. refreshMsg drops stale or unchanged pages, replaces the list for page 1, prepends
 * older pages and scrolls down when getBotoom is set. The scroll listener sets currentPage,
 * getBotoom and isScrolling; onDestroy stops polling.
 */
package com.syvovio.smartalbum.chat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.MainActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.URLData;
import com.syvovio.smartalbum.setting.ContactActivity;
import com.syvovio.smartalbum.storysquare.MyWebView;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatActivity extends BaseActivity implements View.OnClickListener {
	private List<ChatMsgEntity> listMsg = new ArrayList<ChatMsgEntity>();
	private ListView lvMsg;
	private EditText edtMsg;
	private ChatMsgAdapter mAdapter;
	private TimerTask mTask;
	private Timer mTimer;
	private Handler mHandler;
	private Runnable mRunnable;
	private int maxDays = ConstData.MSG_HISTORY_MAXDAY;
	/**
	 * Set from the "hasmore" flag of each accepted reply; it gates loading older pages when the
	 * top row is visible.
	 */
	private boolean hasMore = false; // 是否有更多历史信息
	/**
	 * Page requested by both the poller and the top-of-list loader; refreshMsg accepts only
	 * replies for this page.
	 */
	private int currentPage = 1; // 当前请求的第几页

	private RelativeLayout layoutSend;
	private RelativeLayout layoutBottom;
	private RelativeLayout layoutRoot;
	
	/**
	 * Read in initData from the STORE_ID extra, defaulting to URLData.DDMEITU_STORE_ID.
	 */
	private int storeID;
	
	public static final String STORE_ID = "store_id";
	private MyWebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		mContext = this;
		
		initView();
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void initView() {
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		((TextView) findViewById(R.id.center_text)).setText(R.string.contact_service);
		ImageView imgPhone = (ImageView) findViewById(R.id.right_icon);
		imgPhone.setImageResource(R.drawable.icon_phone);
		imgPhone.setOnClickListener(this);

		lvMsg = (ListView) findViewById(R.id.lv_msg);

		lvMsg.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 当不滚动时候，到顶部，加载更多，到底部时，查询最新
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 第一项显示了 且还有更多聊天信息
					if (lvMsg.getFirstVisiblePosition() == 0 && hasMore) {
						// Moves to the next older page. Later polls keep asking for this page
						// until the bottom row is reached again, which resets it to 1.
						currentPage++;
						ChatInterface.getInstance().getChatListWithService(storeID, maxDays, currentPage, logListenerFor(currentPage));
					}

					// 最后一项可见时，回到第一页并看最下边
					if (lvMsg.getLastVisiblePosition() == (lvMsg.getCount() - 1)) {
						getBotoom = true;
						currentPage = 1;
					} else {
						getBotoom = false;
					}

					// The idle state lets the timer resume polling; any other state pauses it
					// through isScrolling.
					isScrolling = false;
					break;
				default:
					isScrolling = true;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				closeSoftInput();
			}
		});

		edtMsg = (EditText) findViewById(R.id.edt_msg);
		edtMsg.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send area gets the highlight color only when the trimmed text is non-empty,
				// the same test onClick uses before sending.
				if (s.toString().trim().length() > 0) {
					layoutSend.setBackgroundColor(getResources().getColor(
							R.color.text_selected));
				} else {
					layoutSend.setBackgroundColor(getResources().getColor(
							R.color.gray_d3));
				}
			}
		});
		layoutSend = (RelativeLayout) findViewById(R.id.layout_send);
		layoutSend.setOnClickListener(this);
		layoutBottom = (RelativeLayout) findViewById(R.id.layout_bottom);
		layoutRoot = (RelativeLayout) findViewById(R.id.layout_root);
		mWebView = (MyWebView) findViewById(R.id.web_view);
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	    	// Lets scripts in the local file page reach content from any origin; the setting
	    	// exists from API 16, hence the version check.
	    	mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
	    }
	    // The asset page is loaded up front so it can receive updateMessage calls after each send.
	    mWebView.loadUrl("file:///android_asset/story/empty.html");
	}

	private void initData() {
		storeID = getIntent().getIntExtra(STORE_ID, URLData.DDMEITU_STORE_ID);
		
		mAdapter = new ChatMsgAdapter(this, listMsg);
		lvMsg.setAdapter(mAdapter);
		// Created on the main thread, so runnables the timer posts here run on the UI thread and
		// may touch views.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				}
			}

		};
		// Every outcome clears the input box; only a success re-requests page 1 and notifies the
		// web page.
		sendListener = new NetInterface.NetListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSignError() {
				edtMsg.setText("");
			}

			@Override
			public void onNetError() {
				edtMsg.setText("");
			}

			@Override
			public void onMsgReceive(String data) {
				edtMsg.setText("");
				stopDialog();
				try {
					JSONObject jobj = JSONObject.parseObject(data);
					int statusCode = jobj.getIntValue("status");
					if (statusCode == 1) {
						final JSONObject response = JSON.parseObject(jobj.getString("response"));
						// 发送成功后，刷新一下信息
						currentPage = 1;
						getBotoom = true;
						ChatInterface.getInstance().getChatListWithService(storeID, maxDays, currentPage, logListenerFor(currentPage));
						// Posted so the JavaScript call runs on the WebView's UI thread.
						mWebView.post(new Runnable() {
							
							@SuppressLint("NewApi")
							@Override
							public void run() {
								// 消息内容作为转义后的JS字符串传入
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
									mWebView.evaluateJavascript("updateMessage('http://www.photo-store.example:8090',"+URLData.DDMEITU_STORE_ID+","+ UserUtils.getInstance().getUserID() +",'"+UserUtils.getInstance().getUserPhone()+"','"+UserUtils.getInstance().getUserAvatar()+"',"+ JSON.toJSONString(String.valueOf(response.getString("msg"))) +")", null);
								} else {
									mWebView.loadUrl("javascript:updateMessage('http://www.photo-store.example:8090',"+URLData.DDMEITU_STORE_ID+","+ UserUtils.getInstance().getUserID() +",'"+UserUtils.getInstance().getUserPhone()+"','"+UserUtils.getInstance().getUserAvatar()+"',"+ JSON.toJSONString(String.valueOf(response.getString("msg"))) +")");
								}
							}
						});
					} else {
						String msg = jobj.getString("message");
						MyToast.show(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					MyToast.show(mContext, "发送消息异常，请稍后再试");
				}
			}
		};
		getLogListener = new NetInterface.NetListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSignError() {
			}

			@Override
			public void onNetError() {
			}

			@Override
			public void onMsgReceive(String data) {
				try {
					JSONObject jobj = JSONObject.parseObject(data);
					int statusCode = jobj.getIntValue("status");
					String response = jobj.getString("response");
					if (statusCode == 1) {
						refreshMsg(response);
					} else {
						// A history reply with a status other than 1 cancels the timer and clears
						// the handler, so polling stops until the activity is created again, and
						// shows the server's message.
						if (mTask != null) {
							mTask.cancel();
						}
						if (mTimer != null) {
							mTimer.cancel();
						}
						if (mHandler != null) {
							mHandler.removeCallbacksAndMessages(null);
						}
						String msg = jobj.getString("message");
						MyToast.show(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Runs on the main thread and reads currentPage when it runs, so each poll follows the
		// latest page choice.
		mRunnable = new Runnable() {

			@Override
			public void run() {
				ChatInterface.getInstance().getChatListWithService(storeID, maxDays, currentPage, logListenerFor(currentPage));
			}
		};
		mTimer = new Timer();
		mTask = new TimerTask() {
			@Override
			public void run() {
				// Ticks that arrive during a scroll are skipped, not queued.
				if (!isScrolling) {
					mHandler.post(mRunnable);
				}
			}
		};
		// The first tick runs at once, then one every mPeriod ms on the Timer's background thread.
		mTimer.schedule(mTask, 0, mPeriod);
	}

	private NetInterface.NetListener sendListener; // 发送消息监听
	private NetInterface.NetListener getLogListener; // 获取历史信息
	private boolean getBotoom = true; // 是否看最下边
	private boolean isScrolling = false; // 是否在滚动
	private int mPeriod = 2000; // 轮询时间 2s

	/**
	 * Hash of the last accepted list; refreshMsg skips a reply whose list hashes the same, so
	 * polls don't rebuild an unchanged list.
	 */
	private int lastMsgHash = -1; // 最新消息HASH码
	private int currentMsgHash = 0; // 刚获取的消息HASH码
	/**
	 * Page of the reply being processed, set by the logListenerFor wrapper just before
	 * getLogListener runs.
	 */
	private int replyPage = 1; // 当前回复所属的页
	/**
	 * Oldest page merged into listMsg; it lets refreshMsg ignore later replies for an older page
	 * that is already prepended.
	 */
	private int loadedPage = 1; // 已合并到列表的最旧页

	/**
	 * Wraps getLogListener so each reply carries the page it was requested for; the other
	 * callbacks pass straight through.
	 */
	private NetInterface.NetListener logListenerFor(final int page) {
		return new NetInterface.NetListener() {
			@Override
			public void onStart() {
				getLogListener.onStart();
			}

			@Override
			public void onSignError() {
				getLogListener.onSignError();
			}

			@Override
			public void onNetError() {
				getLogListener.onNetError();
			}

			@Override
			public void onMsgReceive(String data) {
				// Recorded before delegating so refreshMsg can compare it with currentPage.
				replyPage = page;
				getLogListener.onMsgReceive(data);
			}
		};
	}

	/**
	 * 更新聊天列表
	 * 
	 * @param strMsg
	 */
	private void refreshMsg(String strMsg) {
		try {
			// A reply for a page other than the current one, or an older page already shown, is skipped.
			if (replyPage != currentPage || (replyPage > 1 && replyPage <= loadedPage)) {
				return;
			}
			JSONObject job = JSONObject.parseObject(strMsg);
			hasMore = job.getBooleanValue("hasmore");
			JSONArray jar = job.getJSONArray("list");
			// fastjson's JSONArray hashes its element list, so a reply with the same messages
			// gives the same value and is skipped below.
			currentMsgHash = jar.hashCode(); // 获取hash值
			List<ChatMsgEntity> currentList = JSON.parseArray(jar.toJSONString(), ChatMsgEntity.class);

			if (lastMsgHash != currentMsgHash) {
				lastMsgHash = currentMsgHash; // 更新MsgHash
				Collections.reverse(currentList); // 消息反序
				// Page 1 replaces the whole list; any higher page is inserted in front of the rows
				// already shown.
				if (currentPage == 1) {
					listMsg.clear();
					listMsg.addAll(currentList);
				} else {
					listMsg.addAll(0, currentList);
				}
				loadedPage = currentPage;
				mAdapter.refresh(listMsg);
				// 已经走到底最后
				if (getBotoom) {
					// Jumps to the last row only when the user was at the bottom, so polls don't
					// pull the view away while older messages are being read.
					lvMsg.setSelection(lvMsg.getCount() - 1);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the timer, drops posted runnables and, if MainActivity's handler exists, sends it
		// message 3.
		if (mTask != null) {
			mTask.cancel();
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		if(MainActivity.mHandler!=null){
			MainActivity.mHandler.sendEmptyMessage(3);	
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.layout_send:
			String strMsg = edtMsg.getText().toString().trim();
			if (strMsg.length() > 0) {
				// Only non-empty trimmed text is sent; sendListener clears the box once the
				// request ends.
				ChatInterface.getInstance().sendMsgToService(storeID, strMsg, sendListener);
			}
			break;
		case R.id.right_icon:
			startActivity(new Intent(mContext, ContactActivity.class));
			break;
		}
	}

	private void openSoftInput() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(layoutBottom, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Hides the keyboard through the bottom bar's window token; called when a message row is
	 * tapped.
	 */
	public void closeSoftInput() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(layoutBottom.getWindowToken(), 0);
	}
}
