/*
 * Shows the current city and a location text at the top of the photograph screen, and lets the
 * user pick a city from a fixed two-entry drop-down popup. On view creation it builds the views,
 * then configures and starts the app-wide LocationClient held by MyApp. onStart restarts that
 * client if it is not running, and onStop stops it. Updates arrive as messages on the static
 * mHandler, which writes them into tvLocation and tvCity and keeps cityName in step.
 */
package com.syvovio.smartalbum.photograph;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.syvovio.smartalbum.KeyDownFragment;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.image.FolderAdapter;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public class PhotographFragment extends KeyDownFragment {
	private View HoldView = null;
	public final String TAG = getClass().getSimpleName();
	public Context mContext;
	/**
	 * Static so that code outside the fragment can post to it; each onCreateView replaces it with
	 * a handler bound to the new views.
	 */
	public static PhotographFragmentHandler mHandler;
	public static final int MSG_GET_LOCATION = 1;
	public static final int MSG_REFRESH_CITYNAME = 2;
	public TextView tvCity;
	public TextView tvLocation;
	public ImageView imgArrow;
	public PopupWindow popupWindow;
	public ListView lvName;
	public FolderAdapter nameAdapter;
	public RelativeLayout layoutTop;

	public String cityName;
	/**
	 * Choices shown in the city popup; the tapped list position indexes this array.
	 */
	public String[] nameArray = { "成都市", "绵阳市" };
	public LocationClient mLocationClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		HoldView = inflater.inflate(R.layout.fragment_photograph, null);
		mHandler = new PhotographFragmentHandler(this);

		initView();
		getLocation();
		return HoldView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// When onStart first runs after onCreateView, getLocation has already started the client,
		// so the isStarted check avoids a second start. After onStop, this check restarts the
		// client.
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the app-wide client; onStart starts it again.
		mLocationClient.stop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	private void initView() {
		layoutTop = (RelativeLayout) HoldView.findViewById(R.id.layout_top);
		// The default city name serves as both the initial cityName and the name the popup adapter
		// marks as current.
		cityName = getString(R.string.photograph_defaultcity);
		imgArrow = (ImageView) HoldView.findViewById(R.id.img_arrow);
		imgArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// popupWindow and nameAdapter are assigned later in initView. That is fine,
				// because a click can only arrive after initView returns.
				if (!popupWindow.isShowing()) {
					nameAdapter.setCurrentName(tvCity.getText().toString());
					popupWindow.showAsDropDown(layoutTop, 0, 0);
				}
			}
		});
		tvCity = (TextView) HoldView.findViewById(R.id.tv_city);
		tvCity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!popupWindow.isShowing()) {
					nameAdapter.setCurrentName(tvCity.getText().toString());
					popupWindow.showAsDropDown(layoutTop, 0, 0);
				}
			}
		});
		tvLocation = (TextView) HoldView.findViewById(R.id.tv_location);
		tvLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Asks the client for a fresh fix and shows the integer code returned by
				// requestLocation as the location text.
				int ret = mLocationClient.requestLocation();
				tvLocation.setText(ret + "");
			}
		});
		// 初始化弹出菜单
		View popupView = LayoutInflater.from(mContext).inflate(
				R.layout.popmenu_folder, null);
		lvName = (ListView) popupView.findViewById(R.id.listview);
		lvName.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				popupWindow.dismiss();
				// Picking the city already shown just closes the popup; otherwise cityName and
				// tvCity both take the new name.
				if (!nameArray[position].equals(cityName)) {
					cityName = nameArray[position];
					tvCity.setText(cityName);
				}
			}
		});

		nameAdapter = new FolderAdapter(mContext, nameArray, cityName);
		lvName.setAdapter(nameAdapter);

		popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// A background drawable, together with outside touch and focus, lets a touch outside the
		// popup or the Back key dismiss it.
		popupWindow.setBackgroundDrawable(new PaintDrawable());
		popupWindow.setAnimationStyle(R.style.dialog_bottomanim_style);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});

	}

	/**
	 * Runs on the looper of the thread that created it in onCreateView, and writes straight into
	 * the enclosing fragment's fields and views.
	 */
	public class PhotographFragmentHandler extends Handler {
		WeakReference<PhotographFragment> mFragment;

		PhotographFragmentHandler(PhotographFragment fragment) {
			mFragment = new WeakReference<PhotographFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Expects a Bundle with "location" and "cityname" strings. A null or empty city name
			// shows the default city string, while cityName itself keeps the empty value.
			case MSG_GET_LOCATION:
				tvLocation.setText(msg.getData().getString("location"));
				cityName = msg.getData().getString("cityname");
				if (!TextUtils.isEmpty(cityName)) {
					tvCity.setText(cityName);
				} else {
					tvCity.setText(R.string.photograph_defaultcity);
				}

				break;
			case MSG_REFRESH_CITYNAME:
				// The city name comes from msg.obj, which must be a String, or the cast throws.
				cityName = (String) msg.obj;
				if (!TextUtils.isEmpty(cityName)) {
					tvCity.setText(cityName);
				} else {
					tvCity.setText(R.string.photograph_defaultcity);
				}
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key code.
		return true;
	}

	/**
	 * Configures the shared client for high-accuracy fixes in gcj02 coordinates, with address and
	 * location description, then starts it. This must run before onStart and onStop, which use
	 * mLocationClient without a null check.
	 */
	protected void getLocation() {
		mLocationClient = MyApp.get().mLocationClient;
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("gcj02");// 坐标系类型
		option.setScanSpan(0);// 设置发起定位请求的间隔时间
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setOpenGps(true);// 当GPS可用时，启用GPS
		option.setLocationNotify(false);// 不按GPS频率输出定位结果
		option.setIgnoreKillProcess(true);// stop时不杀死定位服务进程
		option.setEnableSimulateGps(false);// 设置是否需要过滤GPS仿真结果，默认需要，即参数为false
		option.setIsNeedLocationDescribe(true);// 返回的定位结果包含地址描述
		option.setIsNeedLocationPoiList(false);// 返回的定位结果不包含POI信息
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}
}
