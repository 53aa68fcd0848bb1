/*
 * Runs the sending side of a fast image transfer. It turns on a Wi‑Fi hotspot and collects
 * receivers announced through MsgServerThread, then lets the user tick them. Once images are
 * chosen in SelectImageActivity, it starts one SendImgDataThread per ticked receiver. Callbacks
 * from the server, ping and send threads only change mClientList and post messages to mHandler,
 * which matches each message by IP to a ClientInfo and to one of five ConnectUserView slots.
 * SEND_COUNT, SEND_NUMBER and mEndedIPs track one send round, while isSending, isInSendView and
 * isSendFaild decide what the button, title and back key do.
 */
package com.syvovio.smartalbum.fastpass;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.image.ImageItem;
import com.syvovio.smartalbum.image.SelectImageActivity;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SendIMGActivity extends BaseActivity {

	private ImageView mRadarIV;
	private TextView mWifiTV;
	private TextView mNoticeTV;
	private TextView mSendMsgTV;
	private Button mSendIMGBTN;
	private List<ConnectUserView> mConnectUserViews;
	private TextView mTitleTV;
	private MsgServerThread mMsgServerThread;
	private String mImgTotalSize;
	/**
	 * Static, so it outlives an activity instance and is cleared in onCreate. The copy-on-write
	 * list lets onReceive remove entries while iterating it, and lets the ping thread and the
	 * handler read it at the same time without ConcurrentModificationException.
	 */
	public static List<ClientInfo> mClientList = new CopyOnWriteArrayList<ClientInfo>();
	private ChoiceDialog mChoiceDialog;

	private MyWIFIAPManager mWifiMG;
	/**
	 * Message codes for mHandler: progress, start, finish and error from the send threads.
	 */
	private final int SEND_DATA_WHAT = 82;
	private final int SEND_START_WHAT = 83;
	private final int SEND_FINISH_WHAT = 84;
	private final int SEND_ERROR_WHAT = 85;
	/**
	 * Number of transfers in the current round not yet ended by a finish, an error or a
	 * disconnect. Each end decrements it, and the round is over once it drops to zero or below.
	 */
	private int SEND_COUNT = 0;
	/** IPs already taken off SEND_COUNT in this round. */
	private List<String> mEndedIPs = new ArrayList<String>();
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

	/**
	 * Loop condition of CheckConnectThread; onDestroy clears it so the loop stops after its
	 * current sleep.
	 */
	private boolean isFindConnect = true;
	private boolean isInSendView = false;
	private boolean isSending = false;
	/**
	 * Has two meanings. In the button handler it records whether the button shows the resend text.
	 * During a round it records whether any receiver has failed or dropped.
	 */
	private boolean isSendFaild = false;
	/**
	 * Set when any transfer of the round finishes; it picks the title once the last transfer ends
	 * with an error.
	 */
	private boolean isSendSuccess = false;
	/**
	 * arg1 selects the case: 1 for a new IP, 2 for an IP that announced itself again, 3 for an IP
	 * lost to the ping check.
	 */
	private final int UPDATA_CLIENT_WHAT = 86;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendimg);
		mWifiMG = new MyWIFIAPManager(this);
		// The hotspot is switched on before the server thread starts listening for receivers.
		mWifiMG.setWifiApEnabled(true);
		initView();
		mClientList.clear();
		mMsgServerThread = new MsgServerThread(new MsgServerThread.ServerListener() {
			@Override
			public void onReceive(String ip, String msg) {
				// addTag becomes 2 when the IP was already listed. The old entry is replaced, so a
				// receiver that announces itself again comes back unselected.
				int addTag = 1;
				for (ClientInfo info : mClientList) {
					if (info.ip.equals(ip)) {
						mClientList.remove(info);
						addTag = 2;
					}
				}
				ClientInfo clientInfo = new ClientInfo();
				clientInfo.ip = ip;
				clientInfo.usename = msg;
				clientInfo.isSelect = false;
				mClientList.add(clientInfo);
				// Views may only be touched on the main thread, so the update goes through
				// mHandler.
				Message message = mHandler.obtainMessage(UPDATA_CLIENT_WHAT);
				message.arg1 = addTag;
				message.obj = ip;
				mHandler.sendMessage(message);
			}
		});
		mMsgServerThread.start();
		// Pings every known receiver in a loop and drops those that do not answer.
		CheckConnectThread mCheckThread = new CheckConnectThread();
		mCheckThread.start();
	}

	private void initView() {

		findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBackOption();
			}
		});

		// Confirming closes the activity even while sending; cancelling just dismisses the dialog.
		mChoiceDialog = new ChoiceDialog(this, new ChoiceDialog.ButtonClickListener() { // 弹出提示框

					@Override
					public void onClick(boolean isConfirm) {
						if (isConfirm) {
							finish();
						}
					}
				});

		mSendIMGBTN = (Button) findViewById(R.id.send_btn);
		mSendMsgTV = (TextView) findViewById(R.id.msg_tv);
		mNoticeTV = (TextView) findViewById(R.id.notice_tv);
		mTitleTV = (TextView) findViewById(R.id.center_text);
		mTitleTV.setText(R.string.my_fastpass);
		mWifiTV = (TextView) findViewById(R.id.wifi_tv);
		mWifiTV.setText(getString(R.string.current_wifiname, Build.MODEL));

		mConnectUserViews = new ArrayList<ConnectUserView>();
		mConnectUserViews.add((ConnectUserView) findViewById(R.id.connectuser_cuv1));
		mConnectUserViews.add((ConnectUserView) findViewById(R.id.connectuser_cuv2));
		mConnectUserViews.add((ConnectUserView) findViewById(R.id.connectuser_cuv3));
		mConnectUserViews.add((ConnectUserView) findViewById(R.id.connectuser_cuv4));
		mConnectUserViews.add((ConnectUserView) findViewById(R.id.connectuser_cuv5));
		// All slots start hidden and free. A slot is given an IP when an UPDATA_CLIENT_WHAT case 1
		// message claims it.
		for (int i = 0; i < mConnectUserViews.size(); i++) {

			final ConnectUserView mView = mConnectUserViews.get(i);
			mView.setVisibility(View.INVISIBLE);
			mView.setChecked(false);
			mView.setUnUsed();
			mView.setOnIMGClickListner(new View.OnClickListener() {
				@Override
				public void onClick(View v) { // 更改选选中状态
					// Tapping a slot flips both the slot's check mark and the matching
					// ClientInfo.isSelect. If the IP has already been removed by the ping check,
					// nothing changes.
					ClientInfo currentCI = null;
					for (ClientInfo cInfo : mClientList) {
						if (cInfo.ip.equals(mView.getUsedIP())) {
							currentCI = cInfo;
							break;
						}
					}
					if (currentCI != null) {
						boolean isSelect = !mView.getChecked();
						currentCI.isSelect = isSelect;
						mView.setChecked(isSelect);
					}
				}
			});
		}

		mSendIMGBTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The mode comes from the button text: showSendFaildView sets the resend text, and
				// any other text means a fresh send.
				if (mSendIMGBTN.getText().toString().equals(getString(R.string.resend))) {
					isSendFaild = true;
				} else {
					isSendFaild = false;
				}

				/** 未发送完成时 进行 选择图片操作 */
				if (!isSendFaild) {// 判断是否选择的接收端
					boolean connectTag = false;
					for (ClientInfo clientInfo : mClientList) {
						if (clientInfo.isSelect) {
							connectTag = true;
							break;
						}
					}
					// A fresh send needs at least one ticked receiver before image selection
					// opens, with at most 30 images allowed.
					if (connectTag) {
						Intent intent = new Intent(SendIMGActivity.this, SelectImageActivity.class);
						intent.putExtra(SelectImageActivity.MAX_SELECT_NUM, 30);
						startActivityForResult(intent, SELECT_IMG_REQUEST);
					} else {
						MyToast.show(SendIMGActivity.this, R.string.select_sendobject);
					}
					return;
				}
				/** 发送失败时 进行 选择图片操作 */
				if (MyApp.get().selectImages.size() == 0) {
					MyToast.show(SendIMGActivity.this, R.string.image_select_none);
				} else {
					if (MyApp.get().selectImages.size() > 30) {
						MyToast.show(SendIMGActivity.this, R.string.select_image_max);
						return;
					}
					boolean connectTag = false;
					for (ClientInfo clientInfo : mClientList) {
						if (clientInfo.isSelect && clientInfo.isSendFaild) {
							connectTag = true;
							break;
						}
					}
					if (!connectTag) {
						MyToast.show(SendIMGActivity.this, R.string.select_sendobject);
						return;
					}
					mTitleTV.setText(getString(R.string.sending));
					mSendIMGBTN.setEnabled(false);
					mSendIMGBTN.setText(getString(R.string.img_sending));
					isSending = true;
					isSendSuccess = false;
					// Round state is reset before any thread starts, so every callback of this
					// round counts against a fresh SEND_COUNT.
					mEndedIPs.clear();
					SEND_COUNT = 0;
					isSendFaild = false;
					for (int i = 0; i < mClientList.size(); i++) {
						ClientInfo clientInfo = mClientList.get(i);
						// Every fail flag is cleared, but the old value decides who is resent. For
						// example, with A failed and B done and both ticked, only A gets a thread
						// and SEND_COUNT becomes 1.
						boolean wasFaild = clientInfo.isSendFaild;
						clientInfo.isSendFaild = false;
						final String currentIP = clientInfo.ip;
						// Stamps the thread with the current round number. The handler ignores
						// errors whose stamp no longer matches SEND_NUMBER, so a late error from
						// an earlier round cannot change this round's count.
						final int sendNumber = SEND_NUMBER;
						if (clientInfo.isSelect && wasFaild) {
							SEND_COUNT++;
							String ip = clientInfo.ip;
							SendImgDataThread sendDataThread = new SendImgDataThread(ip, SendIMGActivity.this);
							sendDataThread.SetSendMsglistenner(new SendImgDataThread.SendMsglistenner() {
								@Override
								public void onMsgSend(int current, int total) { // 发送中
									Message msg = mHandler.obtainMessage(SEND_DATA_WHAT);
									msg.arg1 = current;
									msg.arg2 = total;
									msg.obj = currentIP;
									mHandler.sendMessage(msg);
								}

								@Override
								public void onStart() { // 发送开始
									Message msg = mHandler.obtainMessage(SEND_START_WHAT);
									msg.obj = currentIP;
									mHandler.sendMessage(msg);
								}

								@Override
								public void onError(int error, int index) { // 发送错误
									Message msg = mHandler.obtainMessage(SEND_ERROR_WHAT);
									msg.arg1 = error;
									msg.arg2 = index;
									msg.obj = currentIP;
									// Message.getData creates the bundle on first use, so the
									// stamp travels with the message.
									msg.getData().putInt("sendNumber", sendNumber);
									mHandler.sendMessage(msg);
								}

								@Override
								public void onFinish() { // 发送结束
									Message msg = mHandler.obtainMessage(SEND_FINISH_WHAT);
									msg.obj = currentIP;
									mHandler.sendMessage(msg);
								}
							});
							sendDataThread.start();
						}
					}
				}
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Turns the hotspot off, stops the ping loop and closes the receiver listener.
		mWifiMG.setWifiApEnabled(false);
		isFindConnect = false;
		mMsgServerThread.closeListen();
	}

	private final int SELECT_IMG_REQUEST = 1500;
	/**
	 * Round counter, incremented each time a round ends; send threads capture it in their error
	 * messages.
	 */
	private int SEND_NUMBER = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only reached from the fresh-send path of the button, after the user confirms the image
		// selection.
		if (SELECT_IMG_REQUEST == requestCode && resultCode == Activity.RESULT_OK) { // 选择完成后进入文件发送界面
			if (MyApp.get().selectImages.size() == 0) {
				MyToast.show(this, R.string.image_select_none);
			} else if (mClientList.size() == 0) {
				MyToast.show(this, R.string.no_device_connect);
			} else {
				String sendTo = "";
				for (ClientInfo clientInfo : mClientList) {
					if (clientInfo.isSelect) {
						sendTo += clientInfo.usename + ";";
					}
				}
				if (!TextUtils.isEmpty(sendTo)) {
					sendTo.substring(0, sendTo.length() - 1);
				}

				// Sums the sizes of the files that exist; missing files add zero. For example,
				// 1,048,576 and 524,288 bytes give 1,572,864, which shows as 1.5 MB.
				int size = 0;
				for (ImageItem imageItem : MyApp.get().selectImages) {
					String filePath = imageItem.imagePath;
					String fileDate = sdf.format(new Date());
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
					File file = new File(imageItem.imagePath);
					if (file.exists())
						size += file.length();
				}
				double imgM = (size / (1024.0 * 1024.0));
				NumberFormat df = NumberFormat.getNumberInstance();
				// At most two fractional digits, with separators taken from the default locale.
				df.setMaximumFractionDigits(2);
				mImgTotalSize = getString(R.string.send_imgsize, MyApp.get().selectImages.size(), df.format(imgM));
				// refreshView reads isInSendView, so the state is set before the view is switched
				// to the progress layout.
				isInSendView = true;
				isSending = true;
				isSendSuccess = false;
				mEndedIPs.clear();
				isSendFaild = false;
				SEND_COUNT = 0;
				refreshView();
				mSendMsgTV.setText(mImgTotalSize);
				mTitleTV.setText(getString(R.string.sending));
				mSendIMGBTN.setEnabled(false);
				mSendIMGBTN.setText(getString(R.string.img_sending));

				// One thread per ticked receiver, so SEND_COUNT equals the number of threads
				// started in this round.
				for (int i = 0; i < mClientList.size(); i++) {
					ClientInfo clientInfo = mClientList.get(i);
					clientInfo.isSendFaild = false;
					final String ip = clientInfo.ip;
					final int sendNumber = SEND_NUMBER;
					if (clientInfo.isSelect) {
						SEND_COUNT++;
						SendImgDataThread sendDataThread = new SendImgDataThread(clientInfo.ip, this);
						sendDataThread.SetSendMsglistenner(new SendImgDataThread.SendMsglistenner() {
							@Override
							public void onMsgSend(int current, int total) { // 发送中
								Message msg = mHandler.obtainMessage(SEND_DATA_WHAT);
								msg.arg1 = current;
								msg.arg2 = total;
								msg.obj = ip;
								mHandler.sendMessage(msg);
							}

							@Override
							public void onStart() { // 发送开始
								Message msg = mHandler.obtainMessage(SEND_START_WHAT);
								msg.obj = ip;
								mHandler.sendMessage(msg);
							}

							@Override
							public void onError(int error, int index) { // 发送错误
								Message msg = mHandler.obtainMessage(SEND_ERROR_WHAT);
								msg.arg1 = error;
								msg.arg2 = index;
								msg.obj = ip;
								// A fresh bundle here has the same effect as getData in the retry
								// path: the handler reads sendNumber from it.
								Bundle bundle = new Bundle();
								bundle.putInt("sendNumber", sendNumber);
								msg.setData(bundle);
								mHandler.sendMessage(msg);
							}

							@Override
							public void onFinish() { // 发送结束
								Message msg = mHandler.obtainMessage(SEND_FINISH_WHAT);
								msg.obj = ip;
								mHandler.sendMessage(msg);
							}
						});
						sendDataThread.start();
					}
				}
			}
		}
	}

	/**
	 * 检测IP是否仍然连接
	 */
	private class CheckConnectThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Each pass runs one ping per receiver one after another, then waits 5 seconds, so a
			// pass can take much longer than 5 seconds.
			while (isFindConnect) {
				checkClient();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 检测用户是断开， 并进行 删除 用户信息操作
	 */
	private void checkClient() {
		// Unreachable clients are gathered first and removed in one call. The message carries
		// "ip-name" because the handler can no longer find the removed ClientInfo to get the name.
		List<ClientInfo> tempList = new ArrayList<ClientInfo>();
		for (ClientInfo clientInfo : mClientList) {
			boolean isConnect = pingHost(clientInfo.ip);
			if (!isConnect) {
				tempList.add(clientInfo);
			}
		}
		if (tempList.size() > 0) {
			mClientList.removeAll(tempList);
			for (ClientInfo clientInfo : tempList) {
				Message message = mHandler.obtainMessage(UPDATA_CLIENT_WHAT);
				message.arg1 = 3;
				String ipAndName = clientInfo.ip + "-" + clientInfo.usename;
				message.obj = ipAndName;
				mHandler.sendMessage(message);
			}

		}

	}

	/**
	 * 检测IP地址是否可以联通
	 */
	public boolean pingHost(String ipAddress) {
		boolean resault = false;
		try {
			// Sends two packets with a 10 second deadline and blocks until ping exits. Exit status
			// 0 means a reply came back; an exec failure or interruption counts as unreachable.
			Process p = java.lang.Runtime.getRuntime().exec("/system/bin/ping -c 2 -w 10 " + ipAddress);
			int status = p.waitFor();
			if (status == 0) {
				resault = true;
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}

		return resault;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Returns true for every key, so all key events are consumed here; only back does anything.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			doBackOption();
			break;
		}
		return true;
	}

	private void refreshView() {
		if (isInSendView) {
			mSendMsgTV.setTextColor(getResources().getColor(R.color.gray_b7));
			mWifiTV.setVisibility(View.INVISIBLE);
			mNoticeTV.setVisibility(View.INVISIBLE);
			for (ConnectUserView cuv : mConnectUserViews) {
				// In send mode, slots that are used but unticked are hidden, and free slots are
				// already invisible. In both modes the check mark and progress swap visibility.
				if (cuv.getIsUsed() && !cuv.getChecked()) {
					cuv.setVisibility(View.INVISIBLE);
				}
				cuv.setCheckImgVisible(false);
				cuv.setProgressVisible(true);
				cuv.setSendMsg("");
			}
		} else {
			mSendMsgTV.setTextColor(getResources().getColor(R.color.gray_33));
			mSendMsgTV.setText(getString(R.string.waiting_connect));
			mWifiTV.setVisibility(View.VISIBLE);
			mNoticeTV.setVisibility(View.VISIBLE);
			mTitleTV.setText(R.string.my_fastpass);
			mSendIMGBTN.setText(getString(R.string.send));
			for (ConnectUserView cuv : mConnectUserViews) {
				if (cuv.getIsUsed()) {
					cuv.setVisibility(View.VISIBLE);
				}
				cuv.setCheckImgVisible(true);
				cuv.setProgressVisible(false);
				cuv.setSendMsg("");
			}
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// obj is always a String. Only disconnect messages use the "ip-name" form, and the
			// split limit of 2 keeps any dashes inside the name.
			String updateIP = (String) msg.obj;
			String updateName = "";
			if (updateIP.contains("-")) {
				String[] tempArr = updateIP.split("-", 2);
				updateIP = tempArr[0];
				updateName = tempArr[1];
			}
			/** 根据IP地址， 找到连接用户的信息及位置 */
			ClientInfo currentCI = null;
			for (ClientInfo cInfo : mClientList) {
				if (cInfo.ip.equals(updateIP)) {
					currentCI = cInfo;
					break;
				}
			}
			// Only a slot that is in use can match, since free slots hold no IP worth comparing.
			ConnectUserView currentCUV = null;
			for (ConnectUserView connectUserView : mConnectUserViews) {
				if (connectUserView.getIsUsed() && connectUserView.getUsedIP().equals(updateIP)) {
					currentCUV = connectUserView;
					break;
				}
			}

			switch (msg.what) {
			case UPDATA_CLIENT_WHAT: /** 更新连接列表 */
				switch (msg.arg1) {
				// Claims the first free slot. If all five are taken, the receiver stays in
				// mClientList with no slot and no toast. During a round the slot is claimed but
				// left hidden.
				case 1:
					if (currentCI != null) {
						for (ConnectUserView connectUserView : mConnectUserViews) {
							if (!connectUserView.getIsUsed()) {
								MyToast.show(SendIMGActivity.this, getString(R.string.join_network, currentCI.usename));
								if (!isSending) {
									connectUserView.setVisibility(View.VISIBLE);
								}
								connectUserView.setUsed(updateIP);
								connectUserView.setUserName(currentCI.usename);
								connectUserView.setChecked(currentCI.isSelect);
								connectUserView.setSendMsg("");
								break;
							}
						}
					}
					break;
				case 2:
					if (currentCI != null) {
						for (ConnectUserView connectUserView : mConnectUserViews) {
							if (connectUserView.getIsUsed() && connectUserView.getUsedIP().equals(updateIP)) {
								MyToast.show(SendIMGActivity.this, getString(R.string.join_network, currentCI.usename));
								connectUserView.setUserName(currentCI.usename);
								connectUserView.setChecked(currentCI.isSelect);
								connectUserView.setSendMsg("");
								break;
							}
						}
					}
					break;
				// The ping thread has already removed this IP from mClientList, so currentCI is
				// null here and only the slot and updateName are used.
				case 3:
					MyToast.show(SendIMGActivity.this, getString(R.string.break_network, updateName));
					for (ConnectUserView connectUserView : mConnectUserViews) {
						if (connectUserView.getIsUsed() && connectUserView.getUsedIP().equals(updateIP)) {

							// A lost receiver ends its transfer only once: a round must be
							// running, its slot ticked, and its IP not already ended by an error.
							if (isSending && connectUserView.getChecked() && !mEndedIPs.contains(updateIP)) {
								mEndedIPs.add(updateIP);
								SEND_COUNT--;
								/** 传输状态发生变化时 */
								isSendFaild = true;
								if (SEND_COUNT <= 0) {
									isSending = false;
									SEND_NUMBER++;
									if (isSendFaild) {
										showSendFaildView();
									} else {
										mTitleTV.setText(getString(R.string.send_done));
										mSendIMGBTN.setEnabled(true);
										mSendIMGBTN.setText(getString(R.string.send_other));
									}
								}
							}

							// Whatever the send state, the lost receiver's slot is hidden and
							// freed for the next newcomer.
							connectUserView.setVisibility(View.INVISIBLE);
							connectUserView.setUnUsed();
							break;
						}
					}
					break;
				}
				break;
			case SEND_DATA_WHAT: /** 发送中 */
				if (currentCUV != null) {
					// Float division, then truncation; for example, 3 of 12 chunks gives 25.
					int progress = (int) ((float) msg.arg1 / (float) msg.arg2 * 100);
					currentCUV.setSendMsg(getString(R.string.img_sending_pb, progress) + "%");
				}
				break;
			case SEND_FINISH_WHAT: /** 发送结束 */
				if (currentCUV != null) {
					currentCUV.setSendMsg(getString(R.string.send_done1));
				}
				// A finish is neither stamped with a round number nor added to mEndedIPs; it
				// always counts toward ending the round.
				isSendSuccess = true;
				SEND_COUNT--;
				if (SEND_COUNT <= 0) {
					isSending = false;
					SEND_NUMBER++;
					if (isSendSuccess) {
						showSendSuccessView();
					} else {
						showSendFaildView();
					}
				}
				break;
			case SEND_ERROR_WHAT: /** 发送错误 */
				// -1 is the default if the message carries no bundle, and it never equals a round
				// number.
				int sendNumber=msg.getData().getInt("sendNumber", -1);
				if (sendNumber == SEND_NUMBER) {
					// Each IP can end the round at most once, whether through an error or through
					// a disconnect in case 3.
					if (SEND_COUNT > 0 && !mEndedIPs.contains(updateIP)) { // 避免一个已经传输成功， 一个网络丢失， 状态一直无法更改
						mEndedIPs.add(updateIP);
						if (currentCUV != null) {
							currentCUV.setSendMsg(getString(R.string.send_faild));
						}
						if (currentCI != null) {
							currentCI.isSendFaild = true;
						}
						SEND_COUNT--;
						isSendFaild = true;
						if (SEND_COUNT <= 0) {
							isSending = false;
							SEND_NUMBER++;
							// When the last transfer ends with an error, the round counts as done
							// if any receiver finished; otherwise the failure view is shown.
							if (isSendSuccess) {
								mTitleTV.setText(getString(R.string.send_done));
								mSendIMGBTN.setEnabled(true);
								mSendIMGBTN.setText(getString(R.string.send_other));
							} else {
								showSendFaildView();
							}
						}
					}
				}

				break;
			}
		}
	};

	private void showSendFaildView() {
		boolean faildTag = false;
		for (ClientInfo clientInfo : mClientList) {
			if (clientInfo.isSendFaild) {
				faildTag = true;
			}
		}
		// Leaves only the slots of failed receivers visible for retrying. The resend text on the
		// button switches the next click into retry mode.
		if (faildTag) {
			mTitleTV.setText(getString(R.string.send_faild1));
			mSendIMGBTN.setEnabled(true);
			mSendIMGBTN.setText(getString(R.string.resend));
			for (int i = 0; i < mClientList.size(); i++) {
				ClientInfo clientInfo = mClientList.get(i);
				if (!clientInfo.isSendFaild) {
					for (ConnectUserView cuv : mConnectUserViews) {
						if (cuv.getIsUsed() && cuv.getUsedIP().equals(clientInfo.ip)) {
							cuv.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		} else {
			// With no receiver marked failed, for example when every failure was a dropped
			// receiver now removed from the list, the view returns to receiver selection.
			mSendIMGBTN.setEnabled(true);
			isInSendView = false;
			refreshView();
		}
	}

	/**
	 * isInSendView stays true here, so the first back press returns to receiver selection rather
	 * than closing.
	 */
	private void showSendSuccessView() {
		mTitleTV.setText(getString(R.string.send_done));
		mSendIMGBTN.setEnabled(true);
		mSendIMGBTN.setText(getString(R.string.send_other));
		for (ConnectUserView cuv : mConnectUserViews) {
			cuv.setCheckImgVisible(true);
			if (cuv.getIsUsed()) {
				cuv.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Back asks for confirmation while sending, leaves the progress view when one is shown, and
	 * otherwise closes the activity.
	 */
	private void doBackOption() {
		if (isSending) {
			mChoiceDialog.show();
			mChoiceDialog.setTitle(getString(R.string.send_cancle_confirm));
		} else if (isInSendView) {
			isInSendView = false;
			isSendFaild = false;
			refreshView();
		} else {
			finish();
		}
	}

}
