/*
 * An Android screen that lets the user pick images by folder, by calendar month or by place on a
 * map, all shown in one image grid. onCreate clears the app-wide MyApp selectImages list and
 * starts the image scan on a background thread with its own Looper. When the scan listener fires,
 * MSG_INIT reaches the main-thread handler, which builds the folder popup, calendar popup, map and
 * grid in that order and then quits the scan Looper. Changing mode clears the shared selection.
 * Confirm returns RESULT_OK with no data, so the caller reads the picks from MyApp's selectImages.
 */
package com.syvovio.smartalbum.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.footprint.GeoUtil;
import com.syvovio.smartalbum.image.ImageSet.ScanListener;
import com.syvovio.smartalbum.imagecache.MonthGroup;
import com.syvovio.smartalbum.tools.BitmapUtils;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.ChoiceDialog.ButtonClickListener;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectImageActivity extends BaseActivity{

	/**
	 * Also used as the key under which the scan listener is registered with ImageSet.
	 */
	public final String TAG = getClass().getSimpleName();

	/**
	 * Intent extra key for the selection limit. A missing extra gives 0, and the confirm button
	 * only checks the limit when it is above 0, so 0 means no limit.
	 */
	public static String MAX_SELECT_NUM = "maxSelectNum";
	/**
	 * True only while the image grid is in fling state. It is reset to false on idle or touch
	 * scroll.
	 */
	public static boolean mScroll = false;
	/**
	 * Passed to GeoUtil.getImagePathListByGeoInfo. A marker tap sets it to 2, and resetting the
	 * map view puts it back to 1.
	 */
	public static int queryType = 1;
	public static Context mContext;
	/**
	 * initCalendar treats index 0 as the latest month and the last entry as the oldest. Each month
	 * string is split into the first four characters for the year and the rest for the month, so
	 * "201403" gives year 2014, month 3.
	 */
	public static List<MonthGroup> mMonthList;

	private final int SELECT_TYPE_FOLDER = 1;
	private final int SELECT_TYPE_CALENDAR = 2;
	private final int SELECT_TYPE_MAP = 3;

	/**
	 * switchSelectType compares the requested mode against this value to decide whether the
	 * selection must be cleared.
	 */
	private int mSelectType = SELECT_TYPE_FOLDER;

	private GridView gvImages;
	private SelectImageAdapter imageAdapter;
	private GroupSelectListener mListener;
	public int maxSelectNum;

	private RelativeLayout layoutBack;
	private RelativeLayout layoutConfirm;
	private Button btnConfirm;
	private RelativeLayout layoutMap;

	private LinearLayout layoutType;
	private LinearLayout layoutFolder;
	private LinearLayout layoutDate;
	private LinearLayout layoutGeo;

	private PopupWindow popupFolder;
	private ListView lvFolder;
	/**
	 * Label of the group in view, in the form name(count). FolderAdapter uses it to mark the
	 * current row.
	 */
	private String currentGroupName;
	private FolderAdapter folderAdapter;

	/**
	 * Parallel to folderGroupList: entry i is the label of group i. It stays null when the scan
	 * finds no folders.
	 */
	private String[] folderArray = null;
	private List<ImageGroup> folderGroupList = null;

	private ImageGroup currentFolderGroup = null;
	private int currentIndex = 0;

	// ---------------------<Date>---------------------
	private PopupWindow popupCalendar;
	/**
	 * Month shown in the calendar popup. Swiping moves it cyclically between the oldest and latest
	 * months that have images.
	 */
	public int currentYear;
	public int currentMonth;
	public int latestYear;
	public int latestMonth;
	public int oldestYear;
	public int oldestMonth;

	private ImageGroup currentDateGroup = null;
	private GestureDetector gestureDetector = null;
	private CalendarAdapter calendarAdpter = null;
	private GridView gvCalendar = null;
	private TextView tvDate = null;
	/**
	 * Index into currentDateGroup.imageList, taken from the tapped calendar cell.
	 */
	private int currentPosition = 0;

	// ---------------------<Map>---------------------

	private ImageGroup currentMapGroup = null;

	/** View */
	private MapView mMapView;
	/**
	 * One inflated view is reused for every marker. getMarkerView rebinds it, and each
	 * BitmapDescriptor is built from it right after that rebinding.
	 */
	private View markerView;
	/**
	 * Title of the last tapped marker, used as the location name in a geo query.
	 */
	private String queryData = null;
	/** 地图 */
	private BaiduMap baiduMap;
	/**
	 * Used only in the initial map status built in initMap. Later status updates do not set the
	 * overlook.
	 */
	private final int overLook = -45;
	// 显示省，市的范围标识
	private final int RANGE_PROVINCE = 1;
	private final int RANGE_CITY = 2;
	private int mapRangeFlag = RANGE_PROVINCE;
	/**
	 * Holds the level seen at the previous status change, so markers are redrawn only when the
	 * zoom crosses RANGE_SPLITE.
	 */
	private int lastMapRangeFlag = mapRangeFlag;
	// 地图最小级别5级，地图最大级别13级
	private final int MIN_ZOOM = 5;
	private final int MAX_ZOOM = 13;
	// 缩放级别达到此值时显示市级标记
	private final int RANGE_SPLITE = 9;
	/**
	 * Starting target of the map, and the target every map reset returns to.
	 */
	private final LatLng CENTER_LOCATION = new LatLng(33.035729,107.199584);
	private String mapData;
	/**
	 * Parsed from GeoUtil's JSON. "Province" and "City" each map a location name to an object with
	 * lat, lng and path; province entries also carry subcount. If parsing fails, these fields stay
	 * null.
	 */
	private JSONObject jsonObject;
	private JSONObject provinceJsonObject;
	private JSONObject cityJsonObj;
	/** 中心 */
	private LatLng centerTarget;
	private int currentZoom;
	private MapStatusUpdate mMapStatusUpdate;
	private RelativeLayout layoutChina;
	/**
	 * Marker options are built once per level on the first draw. Later redraws add them again
	 * without re-inflating views or reloading thumbnails.
	 */
	private List<MarkerOptions> provinceOverlay;
	private List<MarkerOptions> cityOverlay;

	private final int MSG_INIT = 1;
	/**
	 * Written on the scan thread and read on the main thread in mHandler, hence volatile.
	 */
	private volatile Looper scanLooper;
	/**
	 * Created without a Looper argument while the activity is constructed, so it runs on the main
	 * thread, where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			// Order matters: initFolder sets currentFolderGroup, which initView passes to the
			// first grid adapter, and the map's marker listener uses folderAdapter, which
			// initFolder creates.
			case MSG_INIT:
				initFolder();
				initCalendar();
				initMap();
				initView();
				// Quitting lets Looper.loop() on the scan thread return, so that thread can
				// finish.
				if (scanLooper != null) {
					scanLooper.quit();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_select);

		mContext = this;
		// Starts each visit with an empty selection so earlier picks do not carry over.
		MyApp.get().selectImages.clear();

		maxSelectNum = getIntent().getIntExtra(MAX_SELECT_NUM, 0);

		// Registered before the scan thread starts, so the listener is in place before
		// getImageData runs. Whatever thread calls onDone, sendMessage hands the init work to
		// mHandler's thread.
		ImageSet.getInstance().registerScanListener(TAG, new ScanListener() {

			@Override
			public void onDone() {
				Message msg = new Message();
				msg.what = MSG_INIT;
				mHandler.sendMessage(msg);
			}
		});

		// The scan runs on its own thread with its own Looper, and Looper.loop() keeps that thread
		// alive after getImageData returns until MSG_INIT is handled. Results come back through
		// the scan listener, which posts MSG_INIT to mHandler.
		Thread thread = new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				scanLooper = Looper.myLooper();
				ImageSet.getInstance().getImageData();
				Looper.loop();
			}
		};

		thread.start();

	}

	/** 日历弹窗左右滑动切换月份 */
	public OnGestureListener onGestureListener = new SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
			boolean flag = true;
			// Only a horizontal drag of more than 100 pixels counts. A leftward swipe moves to the
			// next month and a rightward swipe to the previous one; anything shorter is ignored.
			if (me1.getX() - me2.getX() > 100) { // 往左
				currentMonth++;
				// Month 12 plus one becomes month 1 of the next year.
				if (currentMonth == 13) {
					currentMonth = 1;
					currentYear++;
				}
				// Going past the latest month wraps to the oldest. With latest 2015/6, a left
				// swipe from 2015/6 reaches 2015/7 and jumps to oldestYear/oldestMonth.
				if ((currentYear == latestYear && currentMonth > latestMonth) || currentYear > latestYear) {
					currentYear = oldestYear;
					currentMonth = oldestMonth;
				}
				calendarAdpter = new CalendarAdapter(mContext, currentYear, currentMonth);
				gvCalendar.setAdapter(calendarAdpter);
				tvDate.setText(currentYear + "年" + currentMonth + "月");
			} else if (me1.getX() - me2.getX() < -100) { // 往右
				currentMonth--;
				if (currentMonth == 0) {
					currentMonth = 12;
					currentYear--;
				}
				// Going before the oldest month wraps round to the latest.
				if ((currentYear == oldestYear && currentMonth < oldestMonth) || currentYear < oldestYear) {
					currentYear = latestYear;
					currentMonth = latestMonth;
				}
				calendarAdpter = new CalendarAdapter(mContext, currentYear, currentMonth);
				gvCalendar.setAdapter(calendarAdpter);
				tvDate.setText(currentYear + "年" + currentMonth + "月");
			} else {
				flag = false;
			}
			// This becomes the fling's result inside GestureDetector.onTouchEvent, which the
			// calendar grid's touch listener returns.
			return flag;
		}
	};

	@Override
	public void onBackPressed() {
		// Back first closes an open folder popup. Only a second press goes through the exit
		// confirmation.
		if (this.popupFolder != null && this.popupFolder.isShowing()) {
			this.popupFolder.dismiss();
		} else {
			this.exitSelect();
		}
	}

	/**
	 * Runs only from MSG_INIT after the scan. The first grid adapter shows currentFolderGroup,
	 * which stays null when no folders were found.
	 */
	private void initView() {

		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		((TextView) findViewById(R.id.center_text)).setText(R.string.image_select);
		layoutBack = (RelativeLayout) findViewById(R.id.layout_top_back);
		layoutConfirm = (RelativeLayout) findViewById(R.id.layout_confirm);
		layoutMap = (RelativeLayout) findViewById(R.id.layout_map);
		layoutType = (LinearLayout) findViewById(R.id.layout_type);
		layoutFolder = (LinearLayout) findViewById(R.id.layout_folder);
		layoutDate = (LinearLayout) findViewById(R.id.layout_date);
		layoutGeo = (LinearLayout) findViewById(R.id.layout_geo);

		gvImages = (GridView) findViewById(R.id.gv_images);

		layoutBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitSelect();
			}
		});

		layoutFolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchSelectType(SELECT_TYPE_FOLDER);
			}
		});
		layoutDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchSelectType(SELECT_TYPE_CALENDAR);
			}
		});
		layoutGeo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchSelectType(SELECT_TYPE_MAP);
			}
		});

		// The grid is refreshed on idle so that cells bound during a fling are bound again with
		// mScroll false.
		gvImages.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					mScroll = false;
					imageAdapter.notifyDataSetChanged();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mScroll = false;
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					mScroll = true;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// The adapter reports the current selection count here. The button shows the count in
		// parentheses only when it is above 0.
		mListener = new GroupSelectListener() {
			@Override
			public void onSelectCount(int size) {
				if (size > 0) {
					btnConfirm.setText("确定(" + size + ")");
				} else {
					btnConfirm.setText("确定");
				}
			}
		};
		imageAdapter = new SelectImageAdapter(mContext, currentFolderGroup, mListener, maxSelectNum);
		gvImages.setAdapter(imageAdapter);

		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a limit of 9, ten picks show the max-number toast. With no limit, only an
				// empty selection is refused. Otherwise RESULT_OK is set and the screen finishes.
				if (maxSelectNum > 0 && MyApp.get().selectImages.size() > maxSelectNum) {
					MyToast.show(mContext, getString(R.string.image_select_maxnum, maxSelectNum));
				} else {
					if (MyApp.get().selectImages.size() == 0) {
						MyToast.show(mContext, R.string.image_select_none);
					} else {
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		});
	}

	private void initFolder() {

		// The shown code does not touch the two arguments, so the exact filter they set is not
		// known here.
		folderGroupList = ImageSet.getInstance().filterateFolderGroup(null, false);
		int size = folderGroupList.size();
		if (size > 0) {
			folderArray = new String[size];
			boolean isCamera = false;
			for (int i = 0; i < size; i++) {
				String name = folderGroupList.get(i).groupName;
				// The first group whose name contains "Camera" is moved to index 0 so it becomes
				// the default. The isCamera flag stops any later match from being moved.
				if (name.contains("Camera") && !isCamera) {
					isCamera = true;
					if (i == 0) {
						folderArray[i] = name + "(" + folderGroupList.get(i).imageList.size() + ")";
					} else {
						// Entry 0 is already filled when i > 0. For example, with [A, Camera, B],
						// at i = 1 the Camera label goes to index 0, A's label moves to index 1,
						// and the two groups swap the same way.
						String temp = folderArray[0];
						folderArray[0] = name + "(" + folderGroupList.get(i).imageList.size() + ")";
						folderArray[i] = temp;

						ImageGroup group0 = folderGroupList.get(0);
						ImageGroup groupi = folderGroupList.get(i);
						folderGroupList.set(0, groupi);
						folderGroupList.set(i, group0);
					}
				} else {
					folderArray[i] = name + "(" + folderGroupList.get(i).imageList.size() + ")";
				}
			}
			// currentIndex is still 0 here, so the default is the Camera folder when one exists.
			currentGroupName = folderArray[currentIndex];
			currentFolderGroup = folderGroupList.get(currentIndex);
		}

		// The popup is built even when no folders exist; folderArray is then null when it reaches
		// FolderAdapter.
		View popView = LayoutInflater.from(mContext).inflate(R.layout.popmenu_folder, null);

		popupFolder = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupFolder.setTouchable(true);
		popupFolder.setFocusable(true);
		popupFolder.setOutsideTouchable(true);
		// On older platform versions a PopupWindow needs a background for outside taps and back to
		// dismiss it.
		popupFolder.setBackgroundDrawable(new PaintDrawable());

		lvFolder = (ListView) popView.findViewById(R.id.listview);
		lvFolder.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a folder rebuilds the grid adapter for that group. The selection is not
				// cleared here; only switchSelectType clears it.
				currentIndex = position;
				currentGroupName = folderArray[position];
				currentFolderGroup = folderGroupList.get(currentIndex);
				folderAdapter.setCurrentName(currentGroupName);
				imageAdapter = new SelectImageAdapter(mContext, currentFolderGroup, mListener, maxSelectNum);
				gvImages.setAdapter(imageAdapter);
				popupFolder.dismiss();
			}
		});

		folderAdapter = new FolderAdapter(mContext, folderArray, currentGroupName);
		lvFolder.setAdapter(folderAdapter);
	}

	/**
	 * Date mode uses a single group holding all images. A calendar cell supplies a position in
	 * that list, and the grid scrolls to it.
	 */
	private void initCalendar() {
		currentDateGroup = new ImageGroup();
		// The label is the image_all string followed by the total image count in parentheses.
		currentDateGroup.groupName = getString(R.string.image_all) + "(" + MyApp.get().allImages.size() + ")";
		currentDateGroup.imageList = MyApp.get().allImages;

		gestureDetector = new GestureDetector(mContext, onGestureListener);

		mMonthList = ImageSet.getInstance().getMonthGroupByList(MyApp.get().allImages);
		if (mMonthList.size() > 0) {
			// Parses month strings such as "201403" into year 2014 and month 3.
			oldestYear = Integer.parseInt(mMonthList.get(mMonthList.size() - 1).month.substring(0, 4));
			oldestMonth = Integer.parseInt(mMonthList.get(mMonthList.size() - 1).month.substring(4));
			latestYear = Integer.parseInt(mMonthList.get(0).month.substring(0, 4));
			latestMonth = Integer.parseInt(mMonthList.get(0).month.substring(4));
			currentYear = latestYear;
			currentMonth = latestMonth;
		} else {
			Calendar c = Calendar.getInstance();
			latestYear = c.get(Calendar.YEAR);
			latestMonth = c.get(Calendar.MONTH) + 1;

			currentYear = c.get(Calendar.YEAR);
			currentMonth = c.get(Calendar.MONTH) + 1;
		}

		View popView = LayoutInflater.from(mContext).inflate(R.layout.popmenu_calendar, null);

		popupCalendar = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupCalendar.setTouchable(true);
		popupCalendar.setFocusable(true);
		popupCalendar.setOutsideTouchable(true);
		popupCalendar.setBackgroundDrawable(new PaintDrawable());

		gvCalendar = (GridView) popView.findViewById(R.id.gridview);
		// Touches on the calendar go to the gesture detector so that swipes change the month.
		gvCalendar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		gvCalendar.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// -1 marks a cell with no position. Any other value is an index into
				// currentDateGroup.imageList.
				if (calendarAdpter.getItem(position) != -1) {
					popupCalendar.dismiss();
					currentPosition = calendarAdpter.getItem(position);
					// The grid switches to the all-images group before scrolling. The size check
					// skips the scroll when the position lies past the list.
					imageAdapter.refresh(currentDateGroup);
					if (currentPosition < currentDateGroup.imageList.size()) {
						gvImages.smoothScrollToPosition(currentPosition);
					}
				}
			}
		});

		tvDate = (TextView) popView.findViewById(R.id.tv_month);
		tvDate.setText(currentYear + "年" + currentMonth + "月");

		calendarAdpter = new CalendarAdapter(mContext, currentYear, currentMonth);
		gvCalendar.setAdapter(calendarAdpter);

	}

	/**
	 * Asks GeoUtil to drop its invalid images, builds the geo JSON, shortens the province names in
	 * it, and then sets up the map and its listeners.
	 */
	private void initMap() {

		GeoUtil.getInstance().clearInvalidImages();

		mapData = GeoUtil.getInstance().getAllGeoTypeJSON().toString();
		mapData = GeoUtil.getInstance().getShortProvinceName(mapData);

		Log.v(TAG, "mapData====>" + mapData);

		try {
			jsonObject = new JSONObject(mapData);
			provinceJsonObject = jsonObject.getJSONObject("Province");
			cityJsonObj = jsonObject.getJSONObject("City");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		centerTarget = CENTER_LOCATION;
		currentZoom = MIN_ZOOM;

		mMapView = (MapView) findViewById(R.id.mapview);
		layoutChina = (RelativeLayout) findViewById(R.id.back_china);

		layoutChina.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				centerTarget = CENTER_LOCATION;
				// Same reset as entering map mode: back to the starting target and MIN_ZOOM. The
				// status-change listener then swaps in province markers once the zoom falls below
				// 9.
				if (queryType == 2) {
					queryType = 1;
				}
				currentZoom = MIN_ZOOM;
				MapStatus mMapStatus = new MapStatus.Builder().target(centerTarget).zoom(currentZoom).build();
				mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
				baiduMap.animateMapStatus(mMapStatusUpdate);
			}
		});

		mMapView.showScaleControl(true);// 比例尺
		mMapView.showZoomControls(false);// 缩放控件
		baiduMap = mMapView.getMap();
		baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);// 地图式样
		baiduMap.setTrafficEnabled(false);// 是否交通
		baiduMap.setBaiduHeatMapEnabled(false);// 是否百度热力图
		baiduMap.setMaxAndMinZoomLevel(MAX_ZOOM, MIN_ZOOM);
		baiduMap.getUiSettings().setOverlookingGesturesEnabled(false);// 禁用3d手势
		baiduMap.getUiSettings().setCompassEnabled(false);

		MapStatus mMapStatus = new MapStatus.Builder().target(centerTarget).zoom(currentZoom).overlook(overLook).build();
		mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		baiduMap.setMapStatus(mMapStatusUpdate);

		baiduMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				// Province markers are first drawn only after the map has loaded.
				doMarker(provinceJsonObject, RANGE_PROVINCE);
			}
		});

		baiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus arg0) {
			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {
				// Runs for every intermediate status during gestures and animations. A zoom of 9.5
				// rounds to 10.
				currentZoom = Math.round(mapStatus.zoom);
				centerTarget = mapStatus.target;

				mapRangeCheck();

				// baiduMap.clear removes all overlays, so the markers of the new level are drawn
				// on an empty map.
				if (lastMapRangeFlag != mapRangeFlag) {
					baiduMap.clear();
					if (mapRangeFlag == RANGE_PROVINCE) {
						doMarker(provinceJsonObject, RANGE_PROVINCE);
					} else if (mapRangeFlag == RANGE_CITY) {
						doMarker(cityJsonObj, RANGE_CITY);
					}
				}
				lastMapRangeFlag = mapRangeFlag;
			}
		});

		baiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker maker) {
				// At province level a tap zooms into the city level around the marker. At city
				// level it loads that place's images into the grid and clears the folder
				// highlight.
				queryType = 2;
				queryData = maker.getTitle();
				if (mapRangeFlag == RANGE_PROVINCE) {
					refreshMarker(maker.getPosition(), maker.getTitle());
				} else {
					browseImage(queryType, queryData);
					folderAdapter.setCurrentName("");
				}
				// Returning true consumes the tap.
				return true;
			}
		});

	}

	/**
	 * When the mode changes, every group's selectAll flag and the shared selection are reset
	 * before the new mode is set up.
	 */
	public void switchSelectType(int select_type) {
		if (mSelectType != select_type) {
			if (currentFolderGroup != null)
				currentFolderGroup.selectAll = false;
			if (currentDateGroup != null)
				currentDateGroup.selectAll = false;
			if (currentMapGroup != null)
				currentMapGroup.selectAll = false;

			MyApp.get().selectImages.clear();
			imageAdapter.notifyDataSetChanged();
			btnConfirm.setText(R.string.confirm);
		}

		switch (select_type) {
		case SELECT_TYPE_FOLDER:
			// The folder popup opens only when already in folder mode. From another mode, the
			// first tap just switches mode and a second tap opens the list.
			if (popupFolder.isShowing()) {
				popupFolder.dismiss();
			} else {
				if (mSelectType == SELECT_TYPE_FOLDER) {
					popupFolder.showAsDropDown(layoutType, 0, 0);
				}
			}
			if (mSelectType != SELECT_TYPE_FOLDER) {
				mSelectType = SELECT_TYPE_FOLDER;

				// Entering folder mode always goes back to the first folder with a fresh adapter.
				currentIndex = 0;
				if (folderArray != null) {
					currentGroupName = folderArray[currentIndex];
					currentFolderGroup = folderGroupList.get(currentIndex);
					if (currentFolderGroup != null) {
						currentFolderGroup.selectAll = false;
						folderAdapter.setCurrentName(currentGroupName);
						imageAdapter = new SelectImageAdapter(mContext, currentFolderGroup, mListener, maxSelectNum);
						gvImages.setAdapter(imageAdapter);
						folderAdapter.notifyDataSetChanged();
					}
				}
			}

			// The active tab uses gray_e8 and the other two use gray_fc.
			layoutFolder.setBackgroundColor(getResources().getColor(R.color.gray_e8));
			layoutDate.setBackgroundColor(getResources().getColor(R.color.gray_fc));
			layoutGeo.setBackgroundColor(getResources().getColor(R.color.gray_fc));

			layoutConfirm.setVisibility(View.VISIBLE);
			layoutMap.setVisibility(View.GONE);
			break;
		case SELECT_TYPE_CALENDAR:
			mSelectType = SELECT_TYPE_CALENDAR;

			// Unlike folder mode, every calendar tap toggles the popup, including the tap that
			// enters the mode.
			if (popupCalendar.isShowing()) {
				popupCalendar.dismiss();
			} else {
				popupCalendar.showAsDropDown(layoutType, 0, 0);
			}

			if (currentDateGroup != null) {
				currentDateGroup.selectAll = false;
			}
			currentGroupName = currentDateGroup.groupName;

			layoutFolder.setBackgroundColor(getResources().getColor(R.color.gray_fc));
			layoutDate.setBackgroundColor(getResources().getColor(R.color.gray_e8));
			layoutGeo.setBackgroundColor(getResources().getColor(R.color.gray_fc));

			layoutConfirm.setVisibility(View.VISIBLE);
			layoutMap.setVisibility(View.GONE);
			break;
		case SELECT_TYPE_MAP: {
			mSelectType = SELECT_TYPE_MAP;

			layoutFolder.setBackgroundColor(getResources().getColor(R.color.gray_fc));
			layoutDate.setBackgroundColor(getResources().getColor(R.color.gray_fc));
			layoutGeo.setBackgroundColor(getResources().getColor(R.color.gray_e8));

			// Map mode hides the confirm bar and shows the map. The grid keeps its last content
			// until a city marker is tapped.
			layoutConfirm.setVisibility(View.GONE);
			layoutMap.setVisibility(View.VISIBLE);

			if (currentMapGroup != null) {
				currentMapGroup.selectAll = false;
			}
			// Same reset as the back-to-start button: default target, MIN_ZOOM and queryType 1.
			centerTarget = CENTER_LOCATION;
			if (queryType == 2) {
				queryType = 1;
			}
			currentZoom = MIN_ZOOM;
			MapStatus mMapStatus = new MapStatus.Builder().target(centerTarget).zoom(currentZoom).build();
			mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			baiduMap.animateMapStatus(mMapStatusUpdate);
		}
			break;
		}
	}

	/**
	 * Nothing selected means an immediate finish. Otherwise a ChoiceDialog asks first, and only
	 * confirming finishes.
	 */
	public void exitSelect() {
		if (MyApp.get().selectImages.size() == 0) {
			finish();
		} else {
			ChoiceDialog mDialog = new ChoiceDialog(mContext, new ButtonClickListener() {
				@Override
				public void onClick(boolean isConfirm) {
					if (isConfirm) {
						finish();
					}
				}
			});
			mDialog.show();
			mDialog.setTitle(R.string.image_select_cancle);
		}
	}

	/**
	 * Gets the image paths GeoUtil holds for the query, filters allImages to those paths and shows
	 * them as a new map group. With no paths the grid is left as it was, but the map is still
	 * hidden.
	 */
	public void browseImage(int queryType, String queryData) {
		layoutConfirm.setVisibility(View.VISIBLE);
		layoutMap.setVisibility(View.GONE);
		List<String> pathList = GeoUtil.getInstance().getImagePathListByGeoInfo(queryType, queryData);
		if (pathList.size() > 0) {
			List<ImageItem> imageList = ImageSet.getInstance().filterateListByPath(MyApp.get().allImages, pathList);
			currentMapGroup = new ImageGroup();
			currentMapGroup.groupName = queryData;
			currentMapGroup.imageList = imageList;
			imageAdapter.refresh(currentMapGroup);
			currentGroupName = currentMapGroup.groupName + "(" + imageList.size() + ")";
		}
	}

	/**
	 * Zoom 9 to 13 selects the city level; 5 to 8 selects the province level.
	 */
	private void mapRangeCheck() {
		if (currentZoom >= RANGE_SPLITE) {
			mapRangeFlag = RANGE_CITY;
		} else {
			mapRangeFlag = RANGE_PROVINCE;
		}
	}

	/**
	 * The first call for a level builds marker options from the JSON and caches them; later calls
	 * add the cached options again. Each marker's title is set so that the click listener can read
	 * the location name. An entry that fails to parse is skipped and the rest are still drawn.
	 */
	@SuppressWarnings("deprecation")
	private void doMarker(JSONObject jsonObject, int mapRangFlag) {

		JSONArray provinceNames = jsonObject.names();

		if (provinceNames != null) {
			if (mapRangFlag == RANGE_PROVINCE) {
				if (provinceOverlay != null) {
					for (MarkerOptions option : provinceOverlay) {
						Marker mMarker = (Marker) (baiduMap.addOverlay(option));
						mMarker.setTitle(option.getTitle());
					}
				} else {
					provinceOverlay = new ArrayList<MarkerOptions>();
					for (int i = 0; i < provinceNames.length(); i++) {
						try {
							final String locationName = provinceNames.getString(i);
							JSONObject subJsonObject = jsonObject.getJSONObject(locationName);

							LatLng point = new LatLng(subJsonObject.getDouble("lat"), subJsonObject.getDouble("lng"));

							// Province markers show the subcount text; city markers pass an empty
							// string and hide it.
							View markerView = getMarkerView(locationName, subJsonObject.getString("subcount"), true,
									subJsonObject.getString("path"));
							BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(markerView);

							OverlayOptions option = new MarkerOptions().position(point).icon(bitmapDescriptor)
									.perspective(true).title(locationName);
							provinceOverlay.add((MarkerOptions) option);
							Marker mMarker = (Marker) (baiduMap.addOverlay(option));
							mMarker.setTitle(locationName);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			} else if (mapRangFlag == RANGE_CITY) {
				if (cityOverlay != null) {
					for (MarkerOptions option : cityOverlay) {
						Marker mMarker = (Marker) (baiduMap.addOverlay(option));
						mMarker.setTitle(option.getTitle());
					}
				} else {
					cityOverlay = new ArrayList<MarkerOptions>();
					for (int i = 0; i < provinceNames.length(); i++) {
						try {
							final String locationName = provinceNames.getString(i);
							JSONObject subJsonObject = jsonObject.getJSONObject(locationName);

							LatLng point = new LatLng(subJsonObject.getDouble("lat"), subJsonObject.getDouble("lng"));

							View markerView = getMarkerView(locationName, "", false, subJsonObject.getString("path"));
							BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(markerView);

							OverlayOptions option = new MarkerOptions().position(point).icon(bitmapDescriptor)
									.perspective(true).title(locationName);
							cityOverlay.add((MarkerOptions) option);
							Marker mMarker = (Marker) (baiduMap.addOverlay(option));
							mMarker.setTitle(locationName);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			}
		}

	}

	/**
	 * At province level the target zoom becomes RANGE_SPLITE. The status-change listener
	 * recomputes the level from the animated zoom and redraws city markers once it reaches 9.
	 */
	private void refreshMarker(LatLng targetLatLng, String locationName) {
		centerTarget = targetLatLng;
		if (mapRangeFlag == RANGE_PROVINCE) {
			mapRangeFlag = RANGE_CITY;
			currentZoom = RANGE_SPLITE;
		}
		MapStatus mMapStatus = new MapStatus.Builder().target(centerTarget).zoom(currentZoom).build();
		mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		baiduMap.animateMapStatus(mMapStatusUpdate);

	}

	/**
	 * Binds the shared marker view to one location, loading a 40 by 40 thumbnail from the given
	 * path.
	 */
	private View getMarkerView(String locationName, String subCount, boolean isProvince, String url) {

		if (markerView == null) {
			markerView = getLayoutInflater().inflate(R.layout.layout_map_marker, null);
		}
		ImageView imgFile = (ImageView) markerView.findViewById(R.id.img_file);
		TextView tvName = (TextView) markerView.findViewById(R.id.tv_name);
		TextView tvSubcount = (TextView) markerView.findViewById(R.id.tv_subcount);
		Bitmap bmp = BitmapUtils.getThumbnail(url, 40, 40);
		imgFile.setImageBitmap(bmp);
		tvName.setText(locationName);
		tvSubcount.setVisibility(isProvince ? View.VISIBLE : View.GONE);
		tvSubcount.setText(subCount);
		return markerView;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the page session to MobclickAgent analytics.
		MobclickAgent.onResume(this);
		// mMapView is assigned only in initMap after the scan, so it can still be null here.
		if (mMapView != null) {
			mMapView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (mMapView != null) {
			mMapView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before the activity's own teardown.
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		super.onDestroy();
	}

}
