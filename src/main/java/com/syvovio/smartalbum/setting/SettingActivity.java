/*
 * Shows the app settings screen: three on/off switches, cache size and clearing, removal of the
 * Sina login, sharing, an update check and links to other screens. onCreate sets up sharing, loads
 * the switch values from the "preference_setting" store and then builds the views, so the switch
 * images match the stored values. Every tap goes through onClick, which flips a field, saves it
 * and redraws its switch, or calls a helper, or starts another activity. Cache clearing deletes
 * files on a worker thread and then posts MSG_CLEAR_DONE to mHandler, which closes the dialog and
 * measures the cache again on the main thread.
 */
package com.syvovio.smartalbum.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.WelcomeActivity;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.data.URLData;
import com.syvovio.smartalbum.scan.CaptureActivity;
import com.syvovio.smartalbum.tools.FileUtils;
import com.syvovio.smartalbum.tools.NetUtil;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.tools.SocialShare;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.io.File;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Tag for the message the cleanup thread posts when it is done; the handler ignores any other
	 * what value.
	 */
	private final int MSG_CLEAR_DONE = 1;

	private SharedPref sharedPref;

	private TextView tvVersionName, tvCache, tvNew;
	private String strCache;

	private Context mContext;
	/**
	 * Created while the activity is built, so it runs on the main looper; the worker thread uses
	 * it to hand off the dialog and label updates it must not make itself.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CLEAR_DONE) {
				stopDialog();
				// Measured again from disk instead of set to zero, so the label and the cacheSize
				// check in clearCache match what deleteFolder actually left.
				cacheSize = calculateCache();
				tvCache.setText(FileUtils.formatFileSize(cacheSize));
				MyToast.show(mContext, R.string.setting_clear_done);
			}
		}
	};
	private LinearLayout layoutSound;
	private ImageView imgMessage, imgSound, imgMusic;
	private boolean bMessage, bSound, bMusic;
	/**
	 * Public and static so other code can mark a download in progress; while it is true, the
	 * update row shows a toast instead of sending a second request. Nothing in this class sets it.
	 */
	public static boolean downloadingFlag = false;
	private long cacheSize = 0;
	/**
	 * The same list drives calculateCache and the delete loop, so the size shown covers exactly
	 * the folders that get cleared.
	 */
	private String[] cacheDirs = { ConstData.SAVE_DIR, ConstData.HISTORY_DIR,
			ConstData.TEMPLATE_DIR, ConstData.BACKGROUD_DIR,
			ConstData.ALBUM_DIR, ConstData.ALBUM_DIR_UNLOGIN,
			ConstData.UPDATE_DIR };
	/**
	 * Splits the delete flag by index: with seven entries, i = 0 and 1 (SAVE_DIR, HISTORY_DIR)
	 * pass false, and i = 2 through 6 pass true.
	 */
	private int deleteDirIndex = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mContext = this;
		/** 社会化分享 */
		SocialShare.initShare(mContext, 3);
		SocialShare.setShareInfo(
				null,
				null,
				mContext.getString(R.string.recommend_content),
				"http://a.app.qq.com/o/simple.jsp?pkgname=com.syvovio.smartalbum");
		sharedPref = new SharedPref(mContext, "preference_setting");
		bMessage = sharedPref.getBoolean("push_message", true);
		// The sound value is read only when push messages are on; with messages off it is forced
		// to false, whatever is stored.
		if (bMessage) {
			bSound = sharedPref.getBoolean("message_sound", true);
		} else {
			bSound = false;
		}
		bMusic = sharedPref.getBoolean("play_music", false);

		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.tv_protocol:
			startActivity(new Intent(mContext, SoftLicenseActivity.class));
			break;

		case R.id.layout_message:
			// Each toggle flips its field first, then the setter saves it and redraws the switch,
			// so field, preference and image stay in step.
			bMessage = !bMessage;
			setMessage(bMessage);
			break;
		case R.id.layout_sound:
			bSound = !bSound;
			setSound(bSound);
			break;
		case R.id.layout_music:
			bMusic = !bMusic;
			setMusic(bMusic);
			break;

		case R.id.layout_clearcache:
			clearCache();
			break;
		case R.id.layout_deleteauth:
			deleteAuth();
			break;
		case R.id.layout_recommend:
			SocialShare.selectSharePlatform();
			break;
		case R.id.layout_scan:
			startActivity(new Intent(mContext, CaptureActivity.class));
			break;
		case R.id.layout_introduction:
			startActivity(new Intent(mContext, WelcomeActivity.class));
			break;
		case R.id.layout_contact:
			startActivity(new Intent(mContext, ContactActivity.class));
			break;
		case R.id.layout_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.layout_update:
			// An update check starts only when no download is flagged and the network helper
			// reports a connection; otherwise a toast says why not.
			if (downloadingFlag) {
				MyToast.show(mContext, R.string.update_download_doing);
			} else {
				if (NetUtil.canUseNet(mContext)) {
					new UpdateManager(mContext, true).requestUpdateInfo();
				} else {
					MyToast.show(mContext, R.string.net_not_connect);
				}
			}
			break;

		default:
			break;
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.center_text)).setText(R.string.my_setting);
		findViewById(R.id.layout_top_back).setOnClickListener(this);

		findViewById(R.id.layout_message).setOnClickListener(this);
		imgMessage = (ImageView) findViewById(R.id.img_message);
		// Uses the values loaded in onCreate, so initView must run after those reads.
		switchImage(imgMessage, bMessage);

		layoutSound = (LinearLayout) findViewById(R.id.layout_sound);
		findViewById(R.id.layout_sound).setOnClickListener(this);
		imgSound = (ImageView) findViewById(R.id.img_sound);
		switchImage(imgSound, bSound);

		findViewById(R.id.layout_music).setOnClickListener(this);
		imgMusic = (ImageView) findViewById(R.id.img_music);
		switchImage(imgMusic, bMusic);

		findViewById(R.id.layout_clearcache).setOnClickListener(this);
		tvCache = (TextView) findViewById(R.id.tv_cache);
		// Measured on the main thread as the screen opens, walking every cache folder.
		cacheSize = calculateCache();
		tvCache.setText(FileUtils.formatFileSize(cacheSize));

		findViewById(R.id.layout_deleteauth).setOnClickListener(this);
		findViewById(R.id.layout_scan).setOnClickListener(this);
		findViewById(R.id.layout_recommend).setOnClickListener(this);
		findViewById(R.id.layout_introduction).setOnClickListener(this);
		findViewById(R.id.layout_update).setOnClickListener(this);
		findViewById(R.id.layout_contact).setOnClickListener(this);
		findViewById(R.id.layout_feedback).setOnClickListener(this);
		findViewById(R.id.tv_protocol).setOnClickListener(this);
		tvNew = (TextView) findViewById(R.id.tv_new);
		// INVISIBLE rather than GONE, so the badge keeps its space in the layout either way.
		if (UpdateManager.hasNewVersion()) {
			tvNew.setVisibility(View.VISIBLE);
		} else {
			tvNew.setVisibility(View.INVISIBLE);
		}
		tvVersionName = (TextView) findViewById(R.id.tv_versionname);
		String verName = UpdateManager.getVersionName(mContext);
		// Test builds get a suffix on the version name before it is put into the label.
		if (URLData.getTestFlag()) {
			verName += "(测试版)";
		}
		tvVersionName.setText(getString(R.string.setting_versionname, verName));
	}

	/**
	 * Sets the foreground and background drawables together, so the on and off looks always change
	 * as a pair.
	 */
	private void switchImage(ImageView imgView, boolean check) {
		if (check) {
			imgView.setImageResource(R.drawable.switch_on_img);
			imgView.setBackgroundResource(R.drawable.switch_on_bg);
		} else {
			imgView.setImageResource(R.drawable.switch_off_img);
			imgView.setBackgroundResource(R.drawable.switch_off_bg);
		}
	}

	private void setMessage(boolean message) {
		// 设置消息推送
		sharedPref.putBoolean("push_message", message);
		switchImage(imgMessage, message);
		/** 消息通知提示音 */
		bSound = message;
		setSound(bSound);
		layoutSound.setClickable(bSound);
	}

	private void setSound(boolean sound) {
		sharedPref.putBoolean("message_sound", sound);
		switchImage(imgSound, sound);
	}

	private void setMusic(boolean music) {
		sharedPref.putBoolean("play_music", music);
		switchImage(imgMusic, music);
	}

	private void clearCache() {
		// Relies on the last measured cacheSize: a zero from the last scan shows the
		// nothing-to-clear toast and starts no thread.
		if (cacheSize == 0) {
			MyToast.show(mContext, R.string.setting_clear_none);
		} else {
			StatsData.upload(mContext, "setting_about",
					"设置关于",
					"清空缓存");
			startDialog(R.string.setting_clear_doing, true);
			// Deletes off the main thread; the dialog opened above is closed only when the handler
			// receives MSG_CLEAR_DONE.
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < cacheDirs.length; i++) {
						FileUtils.deleteFolder(cacheDirs[i],
								i >= deleteDirIndex);
					}
					mHandler.sendEmptyMessage(MSG_CLEAR_DONE);
				}
			}).start();
		}
	}

	/**
	 * Adds up FileUtils.getFileSize for each folder in cacheDirs; callers pass the total to
	 * FileUtils.formatFileSize for the label.
	 */
	private long calculateCache() {
		long allFileSize = 0;
		File dir;
		for (int i = 0; i < cacheDirs.length; i++) {
			dir = new File(cacheDirs[i]);
			allFileSize += FileUtils.getFileSize(dir);
		}
		return allFileSize;
	}

	private void deleteAuth() {
		/* 删除授权信息 */
		boolean hasAuth = OauthHelper.isAuthenticated(mContext, SHARE_MEDIA.SINA);
		if (hasAuth) {
			UMSocialService mController = UMServiceFactory.getUMSocialService("com.syvovio.smartalbum");
			mController.deleteOauth(mContext, SHARE_MEDIA.SINA, new SocializeListeners.SocializeClientListener() {
				@Override
				public void onStart() {
					startDialog(-1, false);
				}

				@Override
				public void onComplete(int status, SocializeEntity entity) {
					stopDialog();
					// Only status 200 counts as success; any other status shows the failure toast.
					if (status == 200) {
						MyToast.show(mContext, R.string.setting_deleteauth_success);
					} else {
						MyToast.show(mContext, R.string.setting_deleteauth_fail);
					}
				}
			});
		} else {
			MyToast.show(mContext, R.string.setting_deleteauth_none);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics session tracking is paired with the activity's pause and resume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** Pass the result on to the SSO authorization handler */
		UMSocialService mController =  UMServiceFactory.getUMSocialService("com.syvovio.smartalbum");
		// The SSO handler is looked up by request code; a null means this result belongs to no
		// sign-in flow and is ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
