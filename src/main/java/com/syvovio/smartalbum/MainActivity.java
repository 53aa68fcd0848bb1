/*
 * Main screen of the album app: a bottom bar switches between two tab fragments, and a centre
 * button starts story creation. Start-up creates working folders, reads the screen size, refreshes
 * the signed-in user, downloads the avatar and checks for updates. A customer-service chat check
 * keeps one message row of type "777" in the message database and sets the unread badge. The
 * static handler lets other code show or hide the badge or save the latest chat message, and the
 * face method rebuilds a shared group of photos that contain known faces.
 */
package com.syvovio.smartalbum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.chat.ChatInterface;
import com.syvovio.smartalbum.chat.ChatMsgEntity;
import com.syvovio.smartalbum.createstory.CreateStoryActivity;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.URLData;
import com.syvovio.smartalbum.dlna.UpnpControl;
import com.syvovio.smartalbum.face.FaceDBHelper;
import com.syvovio.smartalbum.face.FaceItem;
import com.syvovio.smartalbum.face.FaceRecogUtil;
import com.syvovio.smartalbum.footprint.GeoUtil;
import com.syvovio.smartalbum.image.BrowseImageActivity;
import com.syvovio.smartalbum.image.ImageGroup;
import com.syvovio.smartalbum.image.ImageItem;
import com.syvovio.smartalbum.image.ImageSet;
import com.syvovio.smartalbum.image.SelectImageActivity;
import com.syvovio.smartalbum.message.MessageInfo;
import com.syvovio.smartalbum.message.MsgController;
import com.syvovio.smartalbum.message.MsgDBHelper;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.setting.UpdateManager;
import com.syvovio.smartalbum.storysquare.SquareFragment;
import com.syvovio.smartalbum.tools.FileUtils;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.NetUtil;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.user.LoginActivity;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.gardanex.faceRec.HWFaceLib;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	public final String TAG = getClass().getSimpleName();
	public Context mContext;
	
	private LinearLayout layoutSquare, layoutCreate, layoutOwner;
	private ImageView imgNotify;
	private BroadcastReceiver mMsgReceiver;
	
	/**
	 * Static so other screens can post MSG_* codes here; each new instance replaces it in
	 * onCreate.
	 */
	public static MainActivityHandler mHandler = null;
	public static final int MSG_SHOW_NOTIFY = 1;
	public static final int MSG_HIDE_NOTIFY = 2;
	public static final int MSG_SAVE_CHAT = 3;

	public int lastFragmentIndex = -1;
	/**
	 * Static, so a recreated activity reopens the last tab; finish() resets it to INDEX_SQUARE.
	 */
	public static int currentFragmentIndex = MainActivity.INDEX_SQUARE;
	/**
	 * The tab maps below all use INDEX_SQUARE and INDEX_OWNER as keys; showFragment and checkState
	 * walk keys 0..size-1, so tab indices must stay contiguous from 0.
	 */
	public SparseArray<BaseFragment> fragmentArray = new SparseArray<BaseFragment>();
	public SparseArray<ImageView> imageViewArray = new SparseArray<ImageView>();
	public SparseIntArray onresIDArray = new SparseIntArray();
	public SparseIntArray offresIDArray = new SparseIntArray();
	public SparseArray<TextView> textViewArray = new SparseArray<TextView>();
	public final static int INDEX_SQUARE = 0;
	public final static int INDEX_OWNER = 1;
	private ChoiceDialog mChoiceDialog;
	private SharedPref mSp;
	public final int REQUEST_STORY_SELECTIMAGE = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;

		// Created before initData, which can start network work that later posts to this handler.
		mHandler = new MainActivityHandler(MainActivity.this);

		sharedPref = new SharedPref(mContext, "preference_msg");
		mSp = new SharedPref(mContext,"story_data");
		// initView must run before initData, because showFragment and getMsgCount use the views
		// and arrays it fills.
		initView();
		initData();

		// After a login started from startCreateStory, the create flow resumes on its own.
		UserUtils.getInstance().registerLoginListener(TAG,
				new UserUtils.UserLoginListener() {

					@Override
					public void onLogout() {
					}

					@Override
					public void onLogin() {
						startCreateStory();

					}
				});

		new Thread(new Runnable() {

			@Override
			public void run() {
				checkFolder();
				getMetrics();
			}
		}).start();
		
		initMsgConfig();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Opens the story editor only if the picker left at least one image in the app-wide
		// selection; a cancel or empty pick does nothing.
		case REQUEST_STORY_SELECTIMAGE:			
			if (resultCode == Activity.RESULT_OK) {
				if (MyApp.get().selectImages != null
						&& MyApp.get().selectImages.size() > 0) {
					Intent in = new Intent(MainActivity.this,
							CreateStoryActivity.class);
					startActivity(in);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fetches the latest service chat entry and mirrors it into the single "777" row for the
	 * current user. The "msg_data" marker, a string like "42_1500000000" (user id, underscore,
	 * timestamp), records which entry was last saved as read. A new row is inserted unread, a
	 * changed entry overwrites the row as unread, and an unchanged entry rewrites it as read.
	 * Every outcome ends in getMsgCount, including network and sign errors.
	 */
	private void checkCSMsg()
	{
		ChatInterface.getInstance().getChatListWithService(
				URLData.DDMEITU_STORE_ID, ConstData.MSG_HISTORY_MAXDAY, 1,
				new NetInterface.NetListener() {

					@Override
					public void onStart() {						
					}

					@Override
					public void onSignError() {
						getMsgCount();
					}

					@Override
					public void onNetError() {						
						getMsgCount();
					}

					@Override
					public void onMsgReceive(String data) {
						int statusCode = 0;
						String response = null;
						try {
							JSONObject jobj = JSONObject.parseObject(data);
							statusCode = jobj.getIntValue("status");
							response = jobj.getString("response");
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Any other status skips the database but still refreshes the badge below.
						if (statusCode == 1) {
							try {
								String UID = UserUtils.getInstance().getUserID();
								JSONObject jo = JSONObject.parseObject(response);
								JSONArray jar = jo.getJSONArray("list");
								List<ChatMsgEntity> result = JSON
										.parseArray(jar.toJSONString(),
												ChatMsgEntity.class);
								// An empty list makes get(0) throw; the empty catch swallows it,
								// so the row is left as is.
								ChatMsgEntity entity = result.get(0);

								MessageInfo msg = new MessageInfo();
								msg.setType("777");
								msg.setContent(entity.getText());
								// The timestamp string is taken as seconds and stored in
								// milliseconds: "1500000000" becomes 1500000000000.
								msg.setSendTime(Long.parseLong(entity
										.getTimestamp()) * 1000);
								msg.setReaded(0);
								msg.setReceiver(UserUtils.getInstance()
										.getUserID());

								String oldData = sharedPref.getString(
										"msg_data", "");
								String newData = UID + "_" + entity.getTimestamp();
								Cursor cursor = msgDBHelper.getNewestMsgById(
										UID, "777");
								if (cursor == null || cursor.getCount() == 0) {
									msgDBHelper.insert(msg);
								} else {
									if (!oldData.equals(newData)) {
										msgDBHelper.updateClientMsg(UID, msg);
									}else
									{
										msg.setReaded(1);
										msgDBHelper.updateClientMsg(UID, msg);
									}
								}
							} catch (Exception e) {
							}
						}
						getMsgCount();
					}

				});

	}
	
	/**
	 * Same fetch as checkCSMsg, but it records the entry's marker in "msg_data" and always stores
	 * it as read. A later checkCSMsg therefore sees the same marker and keeps the row read. It
	 * does not refresh the badge.
	 */
	private void saveCSMsg()
	{
		ChatInterface.getInstance().getChatListWithService(
				URLData.DDMEITU_STORE_ID, ConstData.MSG_HISTORY_MAXDAY, 1,
				new NetInterface.NetListener() {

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
						int statusCode = 0;
						String response = null;
						try {
							JSONObject jobj = JSONObject.parseObject(data);
							statusCode = jobj.getIntValue("status");
							response = jobj.getString("response");
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (statusCode == 1) {
							try {	
								String UID = UserUtils.getInstance().getUserID();
								JSONObject jo = JSONObject.parseObject(response);
								JSONArray jar = jo.getJSONArray("list");
								List<ChatMsgEntity> result = JSON
										.parseArray(jar.toJSONString(),
												ChatMsgEntity.class);
								ChatMsgEntity entity = result.get(0);

								sharedPref.putString("msg_data", UID+"_"+entity.getTimestamp());
								
								MessageInfo msg = new MessageInfo();
								msg.setType("777");
								msg.setContent(entity.getText());
								msg.setSendTime(Long.parseLong(entity
										.getTimestamp()) * 1000);
								msg.setReaded(1);
								msg.setReceiver(UserUtils.getInstance()
										.getUserID());								
								Cursor cursor = msgDBHelper.getNewestMsgById(
										UID, "777");
								if (cursor == null || cursor.getCount() == 0) {
									msgDBHelper.insert(msg);
								} else {
									msgDBHelper.updateClientMsg(UID, msg);
								}
							} catch (Exception e) {
							}
						}
					}

				});

	}
	/**
	 * The badge shows whenever the user has one or more unread messages of any type, not only
	 * chat.
	 */
	private void getMsgCount()
	{
		int count = msgDBHelper.getTotalUnreadCount(UserUtils.getInstance().getUserID());
		if(count==0)
		{
			imgNotify.setVisibility(View.GONE);
		}else
		{
			imgNotify.setVisibility(View.VISIBLE);
		}
	}
		

	/**
	 * Runs on the thread whose looper was current when it was created, which is the UI thread when
	 * built in onCreate.
	 */
	public class MainActivityHandler extends Handler {
		WeakReference<MainActivity> myMainActivity;

		MainActivityHandler(MainActivity mainActivity) {
			myMainActivity = new WeakReference<MainActivity>(mainActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MainActivity activity = myMainActivity.get();
			switch (msg.what) {
			case MSG_SHOW_NOTIFY:
				imgNotify.setVisibility(View.VISIBLE);
				break;
			case MSG_HIDE_NOTIFY:
				imgNotify.setVisibility(View.GONE);
				break;
			case MSG_SAVE_CHAT:
				saveCSMsg();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * Releases the message, geo and face databases, the face engine and the UPnP control, then
	 * ends the whole process with System.exit(0).
	 */
	@Override
	public void onDestroy() {
		clearMsgConfig();
		msgDBHelper.close();
		GeoUtil.getInstance().closeDB();
		FaceDBHelper.instence(mContext).closeDB();
		HWFaceLib.ReleaseFaceEngine();
		UpnpControl.getInstance(mContext).destroy();
		super.onDestroy();
		System.exit(0);
	}

	/**
	 * Static and set only by exitByDoubleClick; a timer clears it two seconds after the first back
	 * press.
	 */
	private static boolean isExit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		// The back key is always consumed here, so the default back behaviour never runs.
		case KeyEvent.KEYCODE_BACK: {
			flag = true;
			if (flag) {
				exitByDoubleClick();
			}
		}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	/**
	 * Only the two tabs get icon, on/off drawable and label entries; the create button has no tab
	 * state.
	 */
	private void initView() {
		layoutSquare = (LinearLayout) findViewById(R.id.layout_square);
		layoutSquare.setOnClickListener(this);
		imageViewArray.put(INDEX_SQUARE,
				(ImageView) findViewById(R.id.img_square));
		onresIDArray.put(INDEX_SQUARE, R.drawable.rb_square_on);
		offresIDArray.put(INDEX_SQUARE, R.drawable.rb_square_off);
		textViewArray.put(INDEX_SQUARE, (TextView) findViewById(R.id.tv_square));

		layoutCreate = (LinearLayout) findViewById(R.id.layout_create);
		layoutCreate.setOnClickListener(this);

		layoutOwner = (LinearLayout) findViewById(R.id.layout_owner);
		layoutOwner.setOnClickListener(this);
		imageViewArray.put(INDEX_OWNER,
				(ImageView) findViewById(R.id.img_owner));
		onresIDArray.put(INDEX_OWNER, R.drawable.rb_owner_on);
		offresIDArray.put(INDEX_OWNER, R.drawable.rb_owner_off);
		textViewArray.put(INDEX_OWNER, (TextView) findViewById(R.id.tv_owner));

		imgNotify = (ImageView) findViewById(R.id.img_notify);

	}

	private MsgDBHelper msgDBHelper;
	private SharedPref sharedPref;

	/**
	 * Fragments are stored under the same indices as the tab views, so showFragment can look up
	 * both with one key.
	 */
	private void initData() {		
		fragmentArray.put(INDEX_SQUARE, new SquareFragment());

		fragmentArray.put(INDEX_OWNER, new OwnerFragment());

		showFragment(currentFragmentIndex);
		
		// Created after showFragment but before any path that calls getMsgCount, which needs it.
		msgDBHelper = new MsgDBHelper(mContext);
		if (UserUtils.getInstance().isUserLogin()) {
			UserUtils.getInstance().updateUserInfo();

			new Thread(new Runnable() {

				@Override
				public void run() {
					// A network download, so it runs off the UI thread.
					downloadHead();
				}
			}).start();
						
			checkCSMsg();

		}else
		{
			// Signed out, no chat is fetched and the badge is set from the local database alone.
			getMsgCount();
		}
		
		if(NetUtil.canUseNet(mContext))
		{
			new UpdateManager(mContext, false).requestUpdateInfo();
		}
	}

	/**
	 * Runs on a background thread at start-up; mkdirs also creates missing parent folders.
	 */
	private void checkFolder() {
		File localfile = new File(ConstData.PHOTO_DIR);
		if (!localfile.exists()) {
			localfile.mkdirs();
		}
		localfile = new File(ConstData.FASTPASS_DIR);
		if (!localfile.exists()) {
			localfile.mkdirs();
		}
		localfile = new File(ConstData.SAVE_DIR);
		if (!localfile.exists()) {
			localfile.mkdirs();
		}
		localfile = new File(ConstData.HISTORY_DIR);
		if (!localfile.exists()) {
			localfile.mkdirs();
		}
		localfile = new File(ConstData.COMPRESS_DIR);
		if (!localfile.exists()) {
			localfile.mkdirs();
		}

		localfile = new File(ConstData.FEATURE_DIR);
		if (!localfile.exists()) {
			localfile.mkdirs();
		}

		localfile = new File(ConstData.CACHE_DIR);
		if (!localfile.exists()) {
			localfile.mkdirs();
		}

		localfile = new File(ConstData.FACE_DIR);
		if (!localfile.exists()) {
			localfile.mkdirs();
		} else {
			// no faces recorded any more: clear leftover face files
			List<FaceItem> list = FaceDBHelper.instence(mContext).getAllFaces();
			if (list == null || list.size() == 0) {
				FileUtils.deleteFolder(ConstData.FACE_DIR,false);
			}
		}
	}

	/**
	 * Replaces head.png in the app's files folder with the current avatar, copied in 1024-byte
	 * chunks. The old file is deleted before the download. Errors are only printed.
	 */
	private void downloadHead() {
		InputStream is = null;
		OutputStream os = null;
		try {

			File file = new File(mContext.getFilesDir(), "head.png");
			if (file.exists()) {
				file.delete();
			}
			String avatar = UserUtils.getInstance().getUserAvatar();
			URL url = new URL(avatar);
			URLConnection conn = url.openConnection();
			int length = conn.getContentLength();
			is = conn.getInputStream();
			byte[] buf = new byte[1024];
			os = new FileOutputStream(
					new File(this.getFilesDir(), "head.png"));
			int ch;
			while ((ch = is.read(buf)) != -1) {
				os.write(buf, 0, ch);
			}

			os.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Stores the display size in ConstData's static fields for other screens to read.
	 */
	private void getMetrics() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		ConstData.ScreenWidth = metric.widthPixels; // 宽度（PX）
		ConstData.ScreenHeight = metric.heightPixels; // 高度（PX）
		float density = metric.density; // 密度（0.75 / 1.0 / 1.5）
		int densityDpi = metric.densityDpi; // 密度DPI（120 / 160 / 240）
	}

	/**
	 * First back press: shows a toast and sets isExit for 2000 ms. A second press within that
	 * window finishes the activity. For example, presses at 0 ms and 1500 ms exit, while presses
	 * at 0 ms and 2500 ms only show the toast again.
	 */
	private void exitByDoubleClick() {
		if (isExit == false) {
			isExit = true;
			MyToast.show(this, R.string.exit_click_again);
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000);
		} else {
			finish();
		}
	}
	

	@Override
	public void finish() {
		// Empties the app-wide image lists before leaving, so a new launch does not see stale
		// selections or pending deletes.
		if(MyApp.get().allImages!=null)
		{
			MyApp.get().allImages.clear();
		}
		if(BrowseImageActivity.deleteImages!=null)
		{
			BrowseImageActivity.deleteImages.clear();
			BrowseImageActivity.deleteImages = null;
		}
		currentFragmentIndex = INDEX_SQUARE;
		super.finish();
	}

	@Override
	public void onResume() {
		// Paired with onPause below to report the visible session to the analytics library.
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_create:
			startCreateStory();
			break;
		case R.id.layout_square:

			showFragment(INDEX_SQUARE);

			break;
		case R.id.layout_owner:
			
			showFragment(INDEX_OWNER);
			testCode();
			break;
		}
	}

	/**
	 * A signed-out user is sent to login, tagged with TAG; the onLogin listener registered in
	 * onCreate calls this again. A signed-in user with a saved draft under "story" gets a dialog:
	 * the confirm (edit) button resumes the draft, and the cancel (delete) button clears it and
	 * opens the picker. With no draft the picker opens directly. The picker is limited to 50
	 * images, and its result arrives in onActivityResult.
	 */
	public void startCreateStory() {
		if (UserUtils.getInstance().isUserLogin()) {
			String storyStr = mSp.getString("story", "");
			if (!TextUtils.isEmpty(storyStr)) {
				mChoiceDialog = new ChoiceDialog(mContext,
						new ChoiceDialog.ButtonClickListener() {

							@Override
							public void onClick(boolean isConfirm) {
								if (isConfirm) {
									startActivity(new Intent(MainActivity.this,
											CreateStoryActivity.class));
								} else {
									mChoiceDialog.dismiss();
									mSp.putString("story", "");
									Intent mIntent = new Intent(mContext,
											SelectImageActivity.class);
									mIntent.putExtra(
											SelectImageActivity.MAX_SELECT_NUM,
											50);
									startActivityForResult(mIntent,
											REQUEST_STORY_SELECTIMAGE);
								}
							}
						});
				// Title and button texts are set after show().
				mChoiceDialog.show();
				mChoiceDialog.setTitle(R.string.story_edit_notice);
				mChoiceDialog.setCancel(R.string.delete);
				mChoiceDialog.setConfirm(R.string.edit);
			} else {
				Intent mIntent = new Intent(mContext, SelectImageActivity.class);
				mIntent.putExtra(SelectImageActivity.MAX_SELECT_NUM, 50);
				startActivityForResult(mIntent, REQUEST_STORY_SELECTIMAGE);
			}
		} else {
			Intent in = new Intent(this, LoginActivity.class);
			in.putExtra("login_type", TAG);
			startActivity(in);
		}
	}

	/**
	 * Tapping the active tab returns at once. Otherwise the new tab's icon and label are
	 * highlighted and the previous tab is dimmed. Example: going from 0 to 1 turns tab 1 on and
	 * tab 0 off, adds the owner fragment if needed, shows it and hides the square fragment.
	 */
	public void showFragment(int currentPos) {
		if (lastFragmentIndex == currentPos) {
			return;
		}
		imageViewArray.get(currentPos).setImageResource(
				onresIDArray.get(currentPos));
		textViewArray.get(currentPos).setTextColor(
				getResources().getColor(R.color.text_selected));
		if (lastFragmentIndex != -1) {
			imageViewArray.get(lastFragmentIndex).setImageResource(
					offresIDArray.get(lastFragmentIndex));
			textViewArray.get(lastFragmentIndex).setTextColor(
					getResources().getColor(R.color.text_unselected));
		}
		// Both indices are updated before the null check, so the tab bar state changes even when
		// no fragment is stored for that index.
		currentFragmentIndex = currentPos;
		lastFragmentIndex = currentFragmentIndex;
		Fragment currentFragment = fragmentArray.get(currentPos);
		if (currentFragment == null) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// A fragment is added only on its first visit; later switches just toggle show and hide,
		// so each fragment keeps its state.
		if (!currentFragment.isAdded()) {
			ft.add(R.id.container, currentFragment);
		}
		for (int i = 0; i < fragmentArray.size(); i++) {
			Fragment fragment = fragmentArray.get(i);
			if (currentPos == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
		}
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	/**
	 * Redraws every tab from scratch, so only currentPos is highlighted, whatever state the bar
	 * was in.
	 */
	public void checkState(int currentPos) {
		for (int i = 0; i < textViewArray.size(); i++) {
			if (i == currentPos) {
				imageViewArray.get(i).setImageResource(onresIDArray.get(i));
				textViewArray.get(i).setTextColor(
						getResources().getColor(R.color.text_selected));
			} else {
				imageViewArray.get(i).setImageResource(offresIDArray.get(i));
				textViewArray.get(i).setTextColor(
						getResources().getColor(R.color.text_unselected));
			}

		}
	}
	
	/**
	 * Runs recognition on a background thread. It uses only images newer than "face_lasttime"
	 * (default "0"), up to the imageTime of the first entry in allImages. It then rebuilds
	 * FaceRecogUtil.faceGroup. Any exception drops the whole run silently, for example when
	 * allImages is empty.
	 */
	public void faceRecognition() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				SharedPref sp = new SharedPref(MainActivity.this.mContext,
						"preference_face");
				try {

					long lastTime = Long.valueOf(sp.getString(
							"face_lasttime", "0"));
					long currentTime = Long.valueOf(MyApp.get().allImages
							.get(0).imageTime);
					// Recognition is skipped when no image is newer than the saved time; the face
					// group is still rebuilt below.
					if (currentTime > lastTime) {						
						FaceRecogUtil.faceRecognition(MainActivity.this.mContext,lastTime,currentTime);
					}
					if (FaceDBHelper.instence(MainActivity.this.mContext)
							.isDBOpen()) {
						List<FaceItem> faceList = FaceDBHelper
								.instence(mContext).getAllFaces();
						if (faceList.size() > 0) {
							FaceRecogUtil.faceGroup = new ImageGroup();
							FaceRecogUtil.faceGroup.groupName = "面孔";
							FaceRecogUtil.faceGroup.imageList = new ArrayList<>();
							List<String> faceName = new ArrayList<>();
							List<String> imageName = new ArrayList<>();
							for (FaceItem item : faceList) {
								// Faces with a facePath already seen are skipped; images are
								// deduplicated by imagePath. So two faces that both match photo A
								// add A only once.
								if (!faceName.contains(item.facePath)) {
									faceName.add(item.facePath);
									List<FaceItem> list = FaceRecogUtil
											.foundImageForFace(mContext, item,ConstData.FEATURE_DIR);

									for (FaceItem fitem : list) {										
										ImageItem imageItem = ImageSet
												.getInstance().getImageItem(
														fitem.facePath);
										// Matches with no entry in ImageSet are left out of the
										// group.
										if (imageItem != null) {
											if (!imageName
													.contains(imageItem.imagePath)) {
												FaceRecogUtil.faceGroup.imageList
														.add(imageItem);
												imageName.add(imageItem.imagePath);

											}
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {

				}
			}
		}).start();
	}
	
	/**
	 * Registers this user for push messages when the activity is created.
	 */
	private void initMsgConfig()
	{
		MsgController.loginXG(MainActivity.this,UserUtils.getInstance().getUserID());
	}
	
	private void clearMsgConfig()
	{
	}
	
	private void testCode()
	{
	}
}
