/*
 * Finds DLNA renderers on the current Wi-Fi, lets the user pick one, and shows the chosen images
 * on it as a slideshow. Search starts in onCreate: MSG_START_SEARCH disables the UI and schedules
 * a SearchTask. After a second, the task copies the device names from UpnpControl and posts
 * MSG_STOP_SEARCH, which fills the list and switches the confirm button to image selection. A
 * successful pick from SelectImageActivity starts a ShowTask every five seconds. Each ShowTask
 * posts MSG_PUSH_IMAGE, which sends the next image path from MyApp's selected list to the
 * renderer. The dialog's buttons or the back key stop the show.
 */
package com.syvovio.smartalbum.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.dlna.UpnpControl;
import com.syvovio.smartalbum.tools.NetUtil;
import com.syvovio.smartalbum.widget.ChoiceTipLoadingDialog;
import com.syvovio.smartalbum.widget.ChoiceTipLoadingDialog.ButtonClickListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class PushImageActivity extends BaseActivity {
	private Context mContext;
	public final String TAG = getClass().getSimpleName();

	private final static int MSG_START_SEARCH = 1;
	private final static int MSG_STOP_SEARCH = 2;
	/**
	 * Delay in milliseconds between starting a search and reading the discovered device list.
	 */
	private final static int SEARCH_DELAY = 1 * 1000;

	/**
	 * Values of confirmAction, which decides whether the bottom button searches again or opens the
	 * image picker.
	 */
	private final static int CONFIRM_SEARCH = 1;
	private final static int CONFIRM_PUSH = 2;

	private final static int DLNA_MODE = 1;

	private RelativeLayout layoutBack;
	private TextView tvTitle;
	private LinearLayout layoutTip, layoutConnect;
	private TextView tvTip, tvWiFi;
	private ListView lvDevice;
	private DeviceAdapter adapter;

	private List<String> tvList = new ArrayList<String>();
	private Button btnConfirm;

	/**
	 * 通信方式，默认dlna
	 */
	private int pushMode = DLNA_MODE;

	private String currentWiFi, currentTV;

	/**
	 * Largest number of images the picker may return.
	 */
	private final int MAX_PUSH_NUM = 50;
	private final int REQUEST_SELECTIMAGE = 1;
	private boolean isShowing = false;
	/**
	 * Interval in milliseconds between images pushed to the renderer.
	 */
	private final static int SHOW_DELAY = 5 * 1000;
	/**
	 * Index of the next image to push; ShowTask wraps it to 0 and MSG_PUSH_IMAGE advances it.
	 */
	private int currentDisplayImageIndex = 0;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_push);
		mContext = PushImageActivity.this;

		// Both timers are created before searchDevice, because MSG_START_SEARCH schedules on
		// searchTimer.
		searchTimer = new Timer();
		pushTimer = new Timer();

		initView();
		// Asks UpnpControl for renderer devices so its devicesList has time to fill before
		// SearchTask reads it.
		UpnpControl.getInstance(mContext).getDmrDevices();
		searchDevice();
	}

	/**
	 * Searches only on Wi-Fi; on any other network it shows a tip and leaves the button state
	 * unchanged.
	 */
	private void searchDevice() {
		if (NetUtil.getNetInfo(mContext) == ConnectivityManager.TYPE_WIFI) {
			currentWiFi = NetUtil.getWiFiName(mContext);
			tvWiFi.setText(getString(R.string.dlna_wifi, currentWiFi));
			handler.sendEmptyMessage(MSG_START_SEARCH);
		} else {
			tvTip.setText(R.string.dlna_not_wifi);
			tvWiFi.setText("");
		}
	}

	private void initView() {
		layoutBack = (RelativeLayout) findViewById(R.id.layout_top_back);
		layoutBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tvTitle = (TextView) findViewById(R.id.center_text);
		tvTitle.setText(R.string.dlna_play);

		layoutTip = (LinearLayout) findViewById(R.id.layout_tip);
		tvTip = (TextView) findViewById(R.id.tv_tip);
		tvWiFi = (TextView) findViewById(R.id.tv_wifi);

		layoutConnect = (LinearLayout) findViewById(R.id.layout_connect);

		adapter = new DeviceAdapter(mContext, tvList);

		lvDevice = (ListView) findViewById(R.id.lv_device);
		lvDevice.setAdapter(adapter);
		lvDevice.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				currentTV = tvList.get(position);
				adapter.setCurrentTV(currentTV);
			}
		});

		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// confirmAction is CONFIRM_SEARCH until a search finds at least one device.
				if (confirmAction == CONFIRM_SEARCH) {
					searchDevice();
				} else if (confirmAction == CONFIRM_PUSH) {
					selectImage();
				}
			}
		});

		mDialog = new ChoiceTipLoadingDialog(mContext,
				new ButtonClickListener() {

					@Override
					public void onClick(boolean isConfirm) {
						// Stopping the show cancels the periodic task, resets the index, clears
						// the selected images and stops playback on the renderer; only the
						// reselect button then reopens the picker.
						if (showTask != null) {
							showTask.cancel();
						}
						isShowing = false;
						currentDisplayImageIndex = 0;

						MyApp.get().selectImages.clear();
						UpnpControl.getInstance(mContext).stop();
						if (isConfirm) {
							selectImage();
						}
					}
				});
		mDialog.setCancel(R.string.dlna_exist);
		mDialog.setConfirm(R.string.dlna_reselect);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
	}

	private void selectImage() {
		Intent mIntent = new Intent(mContext, SelectImageActivity.class);
		mIntent.putExtra(SelectImageActivity.MAX_SELECT_NUM, MAX_PUSH_NUM);
		startActivityForResult(mIntent, REQUEST_SELECTIMAGE);
	}

	/**
	 * The show timer starts only when the device connects, with delay 0 so the first image goes
	 * out at once; the dialog opens either way, so the user can leave or reselect even after a
	 * failed connection.
	 */
	private void showByDLNA() {
		currentDisplayImageIndex = 0;
		UpnpControl.getInstance(mContext).setDevice(currentTV);
		if (UpnpControl.getInstance(mContext).connectedDevice()) {
			isShowing = true;
			showTask = new ShowTask();
			pushTimer.schedule(showTask, 0, SHOW_DELAY);
		}
		mDialog.show();
		mDialog.setTitle(getString(R.string.dlna_showing, currentTV));
		mDialog.setCancel(R.string.dlna_exist);
		mDialog.setConfirm(R.string.dlna_reselect);
	}

	public Handler handler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the main thread, so the timer tasks post here instead of touching views or
			// the renderer from the timer thread.
			switch (msg.what) {
			case MSG_START_SEARCH:
				layoutTip.setVisibility(View.VISIBLE);
				tvTip.setText(R.string.dlna_search);
				lvDevice.setVisibility(View.GONE);

				// The list and the button stay disabled while a search runs, so a second search
				// cannot start until MSG_STOP_SEARCH.
				lvDevice.setClickable(false);
				btnConfirm.setClickable(false);
				btnConfirm.setBackgroundResource(R.drawable.rounded_btn_disable);

				searchTask = new SearchTask();
				searchTimer.schedule(searchTask, SEARCH_DELAY);
				break;
			case MSG_STOP_SEARCH:
				lvDevice.setVisibility(View.VISIBLE);
				lvDevice.setClickable(true);
				btnConfirm.setClickable(true);
				btnConfirm.setBackgroundResource(R.drawable.btn_red_selector);

				// When devices were found, the first one is preselected as currentTV and the
				// button switches to image selection; with none, the button offers another search.
				if (tvList.size() > 0) {
					layoutTip.setVisibility(View.INVISIBLE);
					layoutConnect.setVisibility(View.VISIBLE);

					confirmAction = CONFIRM_PUSH;
					btnConfirm.setText(R.string.dlna_step3);

					currentTV = tvList.get(0);
					adapter.refreshList(tvList);
				} else {
					layoutTip.setVisibility(View.VISIBLE);
					layoutConnect.setVisibility(View.GONE);
					tvTip.setText(R.string.dlna_not_device);

					confirmAction = CONFIRM_SEARCH;
					btnConfirm.setText(R.string.searchagain);
				}
				break;
			case MSG_PUSH_IMAGE:
				try {
					// Pushes only while the index is inside the list; the wrap back to 0 happens
					// in ShowTask, so with 3 images the order is 0, 1, 2, 0, and so on.
					if (MyApp.get().selectImages.size() > 0) {
						if (currentDisplayImageIndex < MyApp.get().selectImages
								.size()) {
							UpnpControl.getInstance(mContext).setPath2Dmr(
									MyApp.get().selectImages
											.get(currentDisplayImageIndex).imagePath);
							currentDisplayImageIndex++;
						}
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
			// Returning false also lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	private Timer searchTimer;
	private Timer pushTimer;
	/**
	 * 是否正在搜索
	 */
	private boolean isSearching;

	private final static int MSG_PUSH_IMAGE = 5;

	private ChoiceTipLoadingDialog mDialog;
	private TimerTask searchTask;

	private TimerTask showTask;

	private class SearchTask extends TimerTask {
		@Override
		public void run() {
			if (pushMode == DLNA_MODE) {
				// The list is rebuilt from scratch on each search, so devices that disappeared are
				// not kept.
				tvList.clear();
				for (String name : UpnpControl.getInstance(mContext).devicesList) {
					tvList.add(name);
				}
			}
			handler.sendEmptyMessage(MSG_STOP_SEARCH);
		}
	}

	private class ShowTask extends TimerTask {
		@Override
		public void run() {
			// Wraps the index before posting, e.g. with 3 images an index of 3 becomes 0, so the
			// slideshow loops until stopped.
			if (currentDisplayImageIndex >= MyApp.get().selectImages.size()) {
				currentDisplayImageIndex = 0;
			}
			// The handler is nulled in onDestroy and isShowing is cleared when the show stops, so
			// a run after either posts nothing.
			if (handler != null && isShowing) {
				handler.sendEmptyMessage(MSG_PUSH_IMAGE);
			}
		}
	}

	/**
	 * Starts as CONFIRM_SEARCH and is set only by MSG_STOP_SEARCH, depending on whether any device
	 * was found.
	 */
	private int confirmAction = CONFIRM_SEARCH;

	/*************** 返回系统键或点手机返回按键调用 *********************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While a show runs, back stops it and consumes the key, so the activity stays open; a
			// later back press finishes it normally.
			if (isShowing) {
				if (showTask != null) {
					showTask.cancel();
				}
				isShowing = false;
				currentDisplayImageIndex = 0;
				MyApp.get().selectImages.clear();
				UpnpControl.getInstance(mContext).stop();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cancels pending tasks and both timers, then drops queued messages and nulls the handler
		// so no late timer run can touch the destroyed views.
		if (showTask != null) {
			showTask.cancel();
		}
		if (pushTimer != null) {
			pushTimer.purge();
			pushTimer.cancel();
		}
		if (searchTask != null) {
			searchTask.cancel();
		}
		if (searchTimer != null) {
			searchTimer.purge();
			searchTimer.cancel();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		isShowing = false;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SELECTIMAGE) {
			if (resultCode == RESULT_OK) {
				// Records a stats event, then starts the show on currentTV only when the picker
				// returned RESULT_OK.
				StatsData.upload(mContext, "tv_show", "电视放映", "放映图片");
				if (pushMode == DLNA_MODE) {
					showByDLNA();
				}
			}
		}
	}
}
