/*
 * Receive screen: a ReceiveImgDataThread, started in onCreate and closed in onDestroy, reports
 * start, each file, finish and failures through ReceiveListener on its own thread. Each callback
 * becomes a Handler message, so the views change on the main thread. A round collects paths in
 * mRoundList and joins mReceiveList only when it finishes, which feeds the thumbnail grid. The
 * screen ends with RESULT_OK when the user leaves and with RESULT_CANCELED on a failure.
 */
package com.syvovio.smartalbum.fastpass;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.image.NativeImageLoader;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 快传接收界面: 等待发送端发图, 显示接收进度和收到的图片, 结束时返回结果给查找热点界面
 */
public class ReceiveIMGActivity extends BaseActivity {

	private TextView mTitleTV;
	private View mWaitForLL;
	private View mReceivePBLL;
	private ImageView mReceivingIV;
	private TextView mCurrentTV;
	private TextView mTotalTV;
	private TextView mCountTV;
	private TextView mTimeTV;
	private TextView mFolderTV;
	private GridView mReceiveGV;
	private ReceiveAdapter mAdapter;
	private ChoiceDialog mChoiceDialog;

	private ReceiveImgDataThread mReceiveThread;
	private List<String> mReceiveList = new ArrayList<String>();// 已收到的图片, 新的在前
	private List<String> mRoundList = new ArrayList<String>();// 本次正在接收的图片
	/**
	 * True between a round's start and its finish; while true, back asks for confirmation instead
	 * of leaving.
	 */
	private boolean isReceiving = false;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

	private final int RECEIVE_START_WHAT = 90;
	private final int RECEIVE_DATA_WHAT = 91;
	private final int RECEIVE_FINISH_WHAT = 92;
	private final int RECEIVE_ERROR_WHAT = 93;
	private final int START_FAILED_WHAT = 94;

	/**
	 * 接收线程的事件在这里回到主线程更新界面
	 */
	private Handler mHandler = new Handler() {
		// The Handler was built without a looper, so it uses the thread that creates the activity,
		// the main thread, and every case may touch views.
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case RECEIVE_START_WHAT:
				isReceiving = true;
				// A new round starts empty, and the paths of an unfinished earlier round are
				// dropped.
				mRoundList.clear();
				mTitleTV.setText(R.string.receiveing);
				mWaitForLL.setVisibility(View.GONE);
				mReceivePBLL.setVisibility(View.VISIBLE);
				mReceivingIV.startAnimation(AnimationUtils.loadAnimation(ReceiveIMGActivity.this, R.anim.rotate));
				break;
			case RECEIVE_DATA_WHAT:
				mRoundList.add((String) msg.obj);
				// arg1 is the current count and arg2 the total, shown as "3" and "/10".
				mCurrentTV.setText(String.valueOf(msg.arg1));
				mTotalTV.setText("/" + msg.arg2);
				break;
			case RECEIVE_FINISH_WHAT:
				isReceiving = false;
				// The round is inserted at the front as a block: rounds a,b then c,d give c,d,a,b,
				// newest round first, each in arrival order.
				mReceiveList.addAll(0, mRoundList);
				mTitleTV.setText(R.string.receive_done);
				mReceivingIV.clearAnimation();
				mReceivePBLL.setVisibility(View.GONE);
				mTimeTV.setText(sdf.format(new Date()));
				// The count covers all rounds, not just the last one.
				mCountTV.setText(getString(R.string.receive_count, mReceiveList.size()));
				mFolderTV.setText(getString(R.string.receive_folder, ConstData.FASTPASS_DIR));
				mAdapter.notifyDataSetChanged();
				break;
			case RECEIVE_ERROR_WHAT:
				// The error's counts are not shown; the screen closes as cancelled.
				MyToast.show(ReceiveIMGActivity.this, R.string.receive_fail);
				finishWithResult(RESULT_CANCELED);
				break;
			case START_FAILED_WHAT:
				MyToast.show(ReceiveIMGActivity.this, (String) msg.obj);
				finishWithResult(RESULT_CANCELED);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiveimg);
		// The extra holds the hotspot SSID, and a missing one shows an empty sender name.
		initView(getIntent().getStringExtra("wifiapname"));

		mReceiveThread = new ReceiveImgDataThread(this);
		// These callbacks run on the receive thread and only post messages.
		mReceiveThread.setOnReceiveListener(new ReceiveImgDataThread.ReceiveListener() {
			@Override
			public void onStart() {
				mHandler.sendEmptyMessage(RECEIVE_START_WHAT);
			}

			@Override
			public void onStartFailed(String error) {
				mHandler.sendMessage(mHandler.obtainMessage(START_FAILED_WHAT, error));
			}

			@Override
			public void onFinish() {
				mHandler.sendEmptyMessage(RECEIVE_FINISH_WHAT);
			}

			@Override
			public void onReceive(int current, int total, String path) {
				// obtainMessage(what, arg1, arg2, obj) carries both counts and the path.
				mHandler.sendMessage(mHandler.obtainMessage(RECEIVE_DATA_WHAT, current, total, path));
			}

			@Override
			public void onError(int current, int total) {
				mHandler.sendMessage(mHandler.obtainMessage(RECEIVE_ERROR_WHAT, current, total));
			}
		});
		mReceiveThread.start();
	}

	private void initView(String wifiApName) {
		mTitleTV = (TextView) findViewById(R.id.center_text);
		mTitleTV.setText(R.string.fastpass_faceto_receive);
		findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBackOption();
			}
		});
		mChoiceDialog = new ChoiceDialog(this, new ChoiceDialog.ButtonClickListener() {
			@Override
			public void onClick(boolean isConfirm) {
				if (isConfirm) {
					finishWithResult(RESULT_OK);
				}
			}
		});
		// 热点名去掉快传标识即发送端名称
		String senderName = wifiApName == null ? "" : wifiApName.replaceFirst("^" + SocketSet.WIFIAP_TAG, "");
		((ImageView) findViewById(R.id.hostpic_iv)).setImageResource(R.drawable.fp_head_blue);
		((TextView) findViewById(R.id.wifissid_tv)).setText(getString(R.string.receiving_from, senderName));
		mWaitForLL = findViewById(R.id.waitfor_ll);
		mReceivePBLL = findViewById(R.id.receivepb_ll);
		// The progress block stays hidden until a round starts.
		mReceivePBLL.setVisibility(View.GONE);
		mReceivingIV = (ImageView) findViewById(R.id.receiving_image);
		mCurrentTV = (TextView) findViewById(R.id.pb_current_tv);
		mTotalTV = (TextView) findViewById(R.id.pb_total_tv);
		mCountTV = (TextView) findViewById(R.id.receive_count);
		mTimeTV = (TextView) findViewById(R.id.receivetime_tv);
		mFolderTV = (TextView) findViewById(R.id.receivefolder_tv);
		mReceiveGV = (GridView) findViewById(R.id.receive_gv);
		mAdapter = new ReceiveAdapter();
		mReceiveGV.setAdapter(mAdapter);
	}

	/**
	 * 接收中先确认再退出
	 */
	private void doBackOption() {
		// Confirming leaves with RESULT_OK and keeps what was already received; declining keeps
		// receiving.
		if (isReceiving) {
			mChoiceDialog.show();
			mChoiceDialog.setTitle(getString(R.string.receive_cancle_confirm));
		} else {
			finishWithResult(RESULT_OK);
		}
	}

	private void finishWithResult(int resultCode) {
		setResult(resultCode);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same path as the top back button and is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doBackOption();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the receive thread's listening when the screen goes away.
		mReceiveThread.closeListen();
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
	 * 收到的图片缩略图
	 */
	private class ReceiveAdapter extends BaseAdapter {
		/**
		 * Size passed to the image loader for each thumbnail.
		 */
		private Point mPoint = new Point(200, 200);

		@Override
		public int getCount() {
			return mReceiveList.size();
		}

		@Override
		public Object getItem(int position) {
			return mReceiveList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(ReceiveIMGActivity.this, R.layout.item_fastpass_receive, null);
			}
			final ImageView imageIV = (ImageView) convertView.findViewById(R.id.image_iv);
			final String path = mReceiveList.get(position);
			// The tag records which path the view now shows; a recycled view gets a new tag.
			imageIV.setTag(path);
			Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(null, path, mPoint,
					new NativeImageLoader.NativeImageCallBack() {
						@Override
						public void onImageLoader(Bitmap bitmap, String path) {
							// The load may finish after the view was reused for another picture,
							// so only a matching tag is updated.
							if (bitmap != null && path.equals(imageIV.getTag())) {
								imageIV.setImageBitmap(bitmap);
							}
						}
					});
			// A bitmap returned at once is used directly; otherwise a placeholder shows until the
			// callback.
			if (bitmap != null) {
				imageIV.setImageBitmap(bitmap);
			} else {
				imageIV.setImageResource(R.drawable.img_null);
			}
			return convertView;
		}
	}
}
