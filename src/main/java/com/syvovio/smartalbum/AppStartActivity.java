/*
 * Shows a launch image and moves on only when the image scan has finished and a one-second wait
 * after the image was set has passed. onCreate registers a scan listener and runs the scan on a
 * new thread, while initData either queries the server for a launch image or shows the bundled
 * default. The reply chooses the default, the cached file or a download by comparing MD5 strings
 * kept in preferences. Each image path ends in startWait, whose timer sets bload and calls
 * intoApp; the scan listener sets bScan and calls intoApp; whichever comes second navigates.
 */
package com.syvovio.smartalbum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.syvovio.smartalbum.image.ImageSet;
import com.syvovio.smartalbum.setting.UpdateManager;
import com.syvovio.smartalbum.tools.BitmapUtils;
import com.syvovio.smartalbum.tools.NetUtil;
import com.syvovio.smartalbum.tools.SharedPref;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStartActivity extends BaseActivity {

	public final String TAG = this.getClass().getSimpleName();
	private View view;
	private Context mContext;
	private SharedPref sharedPref;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageView imgLoading;
	/**
	 * Cached launch image in the private files directory; loadNetImage writes it through
	 * openFileOutput with the same fileName, so both name one file.
	 */
	private File localFile;
	/**
	 * Fallback returned when no MD5 is saved; a server MD5 equal to it, ignoring case, means no
	 * custom image.
	 */
	private final String DEFAULT_LOADING_MD5 = "default_loading_md5";
	private String fileName = "loading.png";
	private boolean bScan = false;
	private boolean bload=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		view = View.inflate(this, R.layout.activity_start, null);
		setContentView(view); // 使用当前的view显示屏幕

		mContext = this;
		sharedPref = new SharedPref(getApplicationContext(),
				"preference_setting");
		imgLoading = (ImageView) findViewById(R.id.img_loading);
		initData();
		// 启动扫描
		ImageSet.getInstance().registerScanListener(TAG,
				new ImageSet.ScanListener() {

					@Override
					public void onDone() {
						bScan = true;
						intoApp();
					}
				});
		Thread thread = new Thread() {
			@Override
			public void run() {
				ImageSet.getInstance().getImageData();
			}
		};
		thread.start();

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		localFile = new File(mContext.getFilesDir(), fileName);
		if (NetUtil.canUseNet(mContext)) {
			queryLoad();
		} else {
			loadDefaultImage();
		}
	}

	private void startWait() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				bload=true;
				intoApp();
			}
		}, 1000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener under TAG so a scan finishing after this activity is gone does not
		// call intoApp on it.
		ImageSet.getInstance().removeScanListener(TAG);
	}

	private void loadDefaultImage() {
		imgLoading.setImageResource(R.drawable.bg_loading);
		startWait();
	}

	private void loadLocalImage() {
		Bitmap bmp = BitmapUtils.GetBitmap(localFile.getAbsolutePath());
		imgLoading.setImageBitmap(bmp);
		startWait();
	}

	private void loadNetImage(String url) {
		if (TextUtils.isEmpty(url)) {
			loadDefaultImage();
		} else {
			Log.v(TAG, "load====>NetImage==" + url);
			// The disk cache is cleared before loading, so an image cached on disk by an earlier
			// launch is not reused.
			imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
			imageLoader.clearDiskCache();
			imageLoader.loadImage(url, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {

				}

				@Override
				public void onLoadingFailed(String arg0, View arg1,
						FailReason arg2) {
					loadDefaultImage();
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1,
						Bitmap bitmap) {
					imgLoading.setImageBitmap(bitmap);
					try {
						// Mode 0 replaces any earlier file of that name; a write failure is only
						// logged and startWait still runs.
						FileOutputStream fos = mContext.openFileOutput(
								fileName, 0);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
						bos.close();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					startWait();

				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
					loadDefaultImage();
				}
			});
		}
	}

	/**
	 * 进入
	 */
	public void intoApp() {
		// Both flags must be set, so the first of the two callers returns without effect. A stored
		// version_code that differs from the current one (0 on first launch) routes to
		// WelcomeActivity and saves the new code; for example stored 3 and current 4 shows the
		// welcome screen once, then MainActivity on later launches.
		if (bScan&&bload) {
			Intent intent;
			int oldver = sharedPref.getInt("version_code", 0);
			int newver = UpdateManager.getVersionCode(mContext);
			if (newver != oldver) {
				intent = new Intent(mContext, WelcomeActivity.class);
				intent.putExtra("action", true);
				sharedPref.putInt("version_code", newver);
			} else {
				intent = new Intent(mContext, MainActivity.class);
			}
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
		}
	}

	/**
	 * 启动加载查询
	 */
	private void queryLoad() {
		// The Handler is built on the UI thread in onCreate, so handleMessage and the image
		// loading it starts run there.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case QueryLoadThread.QUERY_SUCCESS:
					String result = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(result);
						String code = json.getString("code");
						// Only code "1000" counts as success; the image details sit as a JSON
						// string under "data" and are parsed a second time.
						if (code.equals("1000")) {
							String data = json.getString("data");
							JSONObject json1 = new JSONObject(data);
							boolean isEnable = json1.getBoolean("isEnable");
							if (isEnable) {
								String newFileMD5 = json1.getString("fileMd5");
								String fileUrl = json1.getString("fileUrl");
								String oldFileMD5 = sharedPref.getString(
										"loading_md5", DEFAULT_LOADING_MD5);
								// An empty or fallback MD5 shows the default; an MD5 equal to the
								// saved one reuses the local file if it exists and is non-empty,
								// else downloads; a new MD5 is saved first and then downloaded.
								if (TextUtils.isEmpty(newFileMD5)||newFileMD5.equalsIgnoreCase(DEFAULT_LOADING_MD5)) {
									loadDefaultImage();
								}else if (newFileMD5.equalsIgnoreCase(oldFileMD5)) {
									if (localFile.exists()&&localFile.length()>0) {
										loadLocalImage();
									}else {
										loadNetImage(fileUrl);
									}
								} else {
									sharedPref
											.putString("loading_md5", newFileMD5);
									loadNetImage(fileUrl);
								}
							} else {
								loadDefaultImage();
							}
						} else {
							loadDefaultImage();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						loadDefaultImage();
					}
					break;
				case QueryLoadThread.QUERY_FAILURE:
				default:
					loadDefaultImage();
					break;
				}
			}

		};
		QueryLoadThread thread = new QueryLoadThread(handler);
		thread.start();
	}

	/**
	 * Fetches the launch-image JSON with a GET and reports through the handler: QUERY_SUCCESS with
	 * the body in msg.obj, or QUERY_FAILURE on exception, non-200 status or empty body.
	 */
	public class QueryLoadThread extends Thread {

		public static final int QUERY_FAILURE = 0;
		public static final int QUERY_SUCCESS = 1;
		private Handler mHandler;

		public QueryLoadThread(Handler handler) {
			mHandler = handler;
		}

		@Override
		public void run() {
			super.run();

			DefaultHttpClient client = null;
			String result = null;

			try {
				// Connect and read timeouts of 1000 ms each make a slow server fall back to the
				// default image quickly.
				client = new DefaultHttpClient();
				// 连接超时
				client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 1000);
				// 读取超时
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
						1000);
				HttpGet get = new HttpGet();
				String url="http://server.albumhost.example:8080/albumthird/mobile/getLaunchImage";
				URI uri = new URI(url);
				get.setURI(uri);
				org.apache.http.HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(QUERY_FAILURE);
				return;
			} finally {
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}

			if (TextUtils.isEmpty(result)) {
				mHandler.sendEmptyMessage(QUERY_FAILURE);
			} else {
				Message msg = mHandler.obtainMessage(QUERY_SUCCESS);
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		}

	}
}
