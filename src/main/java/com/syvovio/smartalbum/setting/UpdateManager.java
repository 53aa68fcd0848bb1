/*
 * Checks a remote server for a newer build of the installed app, then offers, downloads, verifies
 * and launches the installer for it. requestUpdateInfo starts a worker thread that posts a JSON
 * query, stores the raw reply in strResponse and then calls checkUpdate on that same thread.
 * checkUpdate compares the reply's versionCode with the installed one and sends messages to
 * mHandler, which shows the dialogs. Accepting the update starts downloadApkThread, which writes
 * the file, hashes it as it goes, and checks its MD5 and signing certificates before installApk
 * runs. The urgency value decides whether declining or cancelling ends the process.
 */
package com.syvovio.smartalbum.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.syvovio.smartalbum.MainActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.tools.FileUtils;
import com.syvovio.smartalbum.tools.NetUtil;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.DownloadDialog;
import com.syvovio.smartalbum.widget.LoadingDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.syvovio.smartalbum.widget.UpdateDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager{

	/**
	 * Static so that hasNewVersion can read the stored flag without an instance; every constructor
	 * call replaces it.
	 */
	private static SharedPref sharedPref;

	private final String MANDATORY="mandatory";
	private final String OPTIONAL="optional";
	/**
	 * Keeps the "optional" default unless checkUpdate finds a newer version and reads the server's
	 * urgency.
	 */
	private String urgency = OPTIONAL;
	
	private final int MSG_NOT_NEWVERSION = 0;
	private final int MSG_DOWNLOAD_QUERY = 1;
	private final int MSG_DOWNLOAD_ING = 2;
	private final int MSG_DOWNLOAD_FINISH = 3;
	private final int MSG_SD_UNAVAIABLE = 4;
	private final int MSG_CANNOT_CANCEL = 5;

	/**
	 * The fields from verCode to downloadURL are filled only when checkUpdate finds a newer
	 * version; the dialogs, the download and installApk read them later.
	 */
	private int verCode;
	private String verName;
	private String fileDate;
	private String fileMD5;
	private String fileSize;
	private String updateLog;
	private String fileName;

	private String downloadURL;
	/**
	 * Written by the download thread and read by mHandler when it updates the progress dialog.
	 */
	private int percent;
	
	private Context mContext;
	private DownloadDialog mDownloadDialog;
	private LoadingDialog mLoadingDialog;
	/**
	 * Set by the download dialog's cancel button and checked after each chunk is written by the
	 * download loop.
	 */
	private boolean cancelDownload = false;
	/**
	 * When false, the check runs silently: no loading, "no new version" or no-network dialogs are
	 * shown.
	 */
	private boolean showFlag =false;

	private String strResponse;

	/**
	 * Resets the stored update flag to false, so hasNewVersion reports false until this instance's
	 * check finds a newer build.
	 */
	public UpdateManager( Context context,boolean showdialogflag){
		this.mContext = context;
		showFlag = showdialogflag;
		sharedPref = new SharedPref(mContext, "preference_version");
		sharedPref.putBoolean("update_flag", false);
	}

	/**
	 * Returns false if no UpdateManager has been constructed yet.
	 */
	public static boolean hasNewVersion(){
		return sharedPref != null ? sharedPref.getBoolean("update_flag", false):false;
	}

	/**
	 * A Handler built without a Looper binds to the thread that constructs this object, so dialogs
	 * requested from worker threads are shown on that thread.
	 */
	private Handler mHandler = new Handler() { 

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOT_NEWVERSION:
				showNotUpdateDialog();
				break;
			case MSG_DOWNLOAD_QUERY:
				showConfirmDialog();
				break;
			case MSG_DOWNLOAD_ING:
				mDownloadDialog.setDownloadPercent(percent);
				break;
			case MSG_DOWNLOAD_FINISH:
				// The installer activity is launched first; the process then reports to the
				// analytics agent and exits.
				installApk();
				if(mContext!=null){
					MobclickAgent.onKillProcess(mContext);
				}
				System.exit(0);
				break;
			case MSG_SD_UNAVAIABLE:
				MyToast.show(mContext,R.string.sd_unavaiable);
				break;
			case MSG_CANNOT_CANCEL:
				MyToast.show(mContext,R.string.update_cannot_cancel_download);
				
			default:
				break;
			}
		}        
	};

    /*********************************************************************************/  
	// 检测版本信息  
	/*********************************************************************************/  
	public void checkUpdate() {  
		// Closes the loading dialog that requestUpdateInfo showed for a visible check.
		if(mLoadingDialog!=null && showFlag){
			mLoadingDialog.dismiss();
		}

		sharedPref.putString("version_name", getVersionName(mContext));
		boolean updateFlag = false;
		String verInfo =null;
		if (!TextUtils.isEmpty(strResponse)) {
			try {
				JSONObject jsonObject = new JSONObject(strResponse);
				// Only a reply whose code is "1000" and that has a data member counts; data holds
				// a second JSON document as a string. A missing key throws JSONException, which
				// leaves updateFlag false.
				if (jsonObject.has("code") && jsonObject.getString("code").equalsIgnoreCase("1000")&&jsonObject.has("data")) {
					verInfo = jsonObject.getString("data");
					JSONObject verObject = new JSONObject(verInfo);
					verCode = verObject.getInt("versionCode");
					// Example: installed versionCode 12 and server versionCode 13 gives an update;
					// equal or lower codes leave the fields untouched.
					if (getVersionCode(mContext) < verCode) {
						verName = verObject.getString("versionNumber");
						// Example: target "Phone" and versionNumber "2.1" give "Phone_2.1.apk" in
						// ConstData.SAVE_DIR.
						fileName = verObject.getString("target")+"_"+verName+".apk";
						fileMD5 = verObject.getString("installerMd5");
						fileDate = verObject.getString("publicDate");
						// A missing or non-numeric size becomes an empty string, and
						// showConfirmDialog then shows only the date.
						try{
							fileSize = verObject.optString("fileSize");
							fileSize = FileUtils.formatFileSize(Long.parseLong(fileSize));
						}catch(Exception e){
							fileSize = "";
						}
						
						downloadURL = verObject.getString("installerUrl");
						urgency = verObject.getString("urgency");

						updateLog = verObject.getString("log");
						updateFlag = true;
						sharedPref.putString("update_name", verName);
						sharedPref.putString("update_info", updateLog);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		if (updateFlag) {
			mHandler.sendEmptyMessage(MSG_DOWNLOAD_QUERY);
			// Sends the same message code to MainActivity's static handler, if that handler
			// exists.
			if (MainActivity.mHandler != null) {
				MainActivity.mHandler.sendEmptyMessage(MSG_DOWNLOAD_QUERY);
			}
			sharedPref.putBoolean("update_flag", true);
		} else {
			if(showFlag){
				mHandler.sendEmptyMessage(MSG_NOT_NEWVERSION); 
			}
			// With no newer version, every file in the save directory whose name ends in "apk" is
			// deleted, which clears earlier downloads.
			File dir = new File(ConstData.SAVE_DIR);
			if (dir.exists()) {
				File[] fileList = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith("apk");
					}
				});
				if (fileList != null) {
					for (int i = 0; i < fileList.length; i++) {
						fileList[i].delete();
					}
				}
			}
		}
	}

	/**
	 * Returns 0 if the package cannot be found.
	 */
	public static int getVersionCode( Context context){
		int verCode = 0;
		try{
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); 
			verCode = pi.versionCode;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();    
		}
		return verCode;
	}

	public static String getVersionName( Context context){
		String verName = "";
		try{
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); 
			verName = pi.versionName;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();    
		}
		return verName;
	}

	private void showNotUpdateDialog(){
		try{
			ChoiceDialog mUpdateDialog = new ChoiceDialog(mContext, null);
			mUpdateDialog.show();
			mUpdateDialog.setTitle(mContext.getString(R.string.update_query_nonew));
			mUpdateDialog.setCancelVisible(false);
			mUpdateDialog.setCancelable(true);
		}catch(Exception e){
			
		}
		
	}

	/**
	 * 显示确认对话框	 
	 */
	public void showConfirmDialog() {
		try{
			// Declining a mandatory update, here or in the network prompt below, ends the process;
			// declining an optional one only closes the dialog.
			UpdateDialog mUpdateDialog = new UpdateDialog(mContext, new UpdateDialog.ButtonClickListener(){
				@Override
				public void onClick(boolean isConfirm) {
					if(isConfirm){
						
						// A network type of 1 starts the download at once; any other value first
						// asks for confirmation through a non-cancelable dialog.
						if(NetUtil.getNetInfo(mContext)==1){
						
							showDownloadDialog();				
						}else{
							ChoiceDialog mNetDialog = new ChoiceDialog(mContext, new ChoiceDialog.ButtonClickListener(){

								@Override
								public void onClick(boolean isConfirm) {
									if(isConfirm){
										showDownloadDialog();	
									}else{
										if (urgency.equalsIgnoreCase(MANDATORY)) {
											if(mContext!=null){
												MobclickAgent.onKillProcess(mContext);
											}
											System.exit(0);
										}
									}	
								}

							});
							mNetDialog.show();
							mNetDialog.setTitle(R.string.net_not_wifi);
							mNetDialog.setCancelable(false);
							mNetDialog.setCanceledOnTouchOutside(false);
						}

					}else{
						if (urgency.equalsIgnoreCase(MANDATORY)) {
							if(mContext!=null){
								MobclickAgent.onKillProcess(mContext);
							}
							System.exit(0);
						}
					}					
				}
			});
			mUpdateDialog.show();
			mUpdateDialog.setTitle(mContext.getString(R.string.update_tip, verName));
			if(TextUtils.isEmpty(fileSize)){
				mUpdateDialog.setDateSize(mContext.getString(R.string.update_date, fileDate));
			}else{
				mUpdateDialog.setDateSize(mContext.getString(R.string.update_datesize , fileDate,fileSize));
			}
			mUpdateDialog.setTip(updateLog);
			// A mandatory update gets an exit label and cannot be dismissed by back or an outside
			// touch; an optional one gets a later label and can.
			if(urgency.equalsIgnoreCase(MANDATORY)){
				mUpdateDialog.setCancel(R.string.update_exit);
				mUpdateDialog.setCancelable(false);
				mUpdateDialog.setCanceledOnTouchOutside(false);
			}else{
				mUpdateDialog.setCancel(R.string.update_later);
				mUpdateDialog.setCancelable(true);
				mUpdateDialog.setCanceledOnTouchOutside(true);
			}
		}catch(Exception e){}

	}


	private void showDownloadDialog(){
		try{
			// For a mandatory update the cancel button only shows a toast and the download
			// continues.
			mDownloadDialog = new DownloadDialog(mContext,new DownloadDialog.CancelButtonClickListener(){

				@Override
				public void onClick() {
					
					if(urgency.equalsIgnoreCase(MANDATORY)){
						mHandler.sendEmptyMessage(MSG_CANNOT_CANCEL);
					}else{
						mDownloadDialog.dismiss();
						SettingActivity.downloadingFlag=false;
						cancelDownload = true;
					}
				}
			});
			// Cleared before each download so that a cancel from an earlier run does not stop this
			// one.
			cancelDownload = false;
			mDownloadDialog.show();
			mDownloadDialog.setCancelable(false);
			mDownloadDialog.setCanceledOnTouchOutside(false);
			downloadApk();
		}catch(Exception e){}
	}

	private void downloadApk(){
		new downloadApkThread().start();  
	}

	public class downloadApkThread extends Thread{
		
		@Override  
		public void run() {  
	
			FileOutputStream output = null;
			InputStream input = null;
		
			try {
				// Without mounted external storage nothing is downloaded; only a toast is posted.
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					mHandler.sendEmptyMessage(MSG_SD_UNAVAIABLE); 
				}else{
					URL url = new URL(downloadURL);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();    
					conn.connect();    
					int length = conn.getContentLength();
					input = conn.getInputStream(); //得到数据输入流对象
					File file = new File(ConstData.SAVE_DIR); //创建下载文件夹   
					if (!file.exists()) { 
						file.mkdirs();      
					}
					// Set before the file is opened and cleared after the loop, so SettingActivity
					// can tell a download is under way.
					SettingActivity.downloadingFlag=true;
					File apkFile = new File(ConstData.SAVE_DIR, fileName); //拼凑出目标对象路径 
					output = new FileOutputStream(apkFile);//写入文件

					int count = 0;  									 
					byte[] buf = new byte[1024];
					MessageDigest digest = MessageDigest.getInstance("MD5");
					boolean verified = false;
					// Each chunk is written and then added to the digest, so the hash covers
					// exactly the bytes in the file.
					do{    
						int numread = input.read(buf);
						count += numread;    
						// Example: 512000 bytes read of a 1024000-byte Content-Length gives 50.
						percent = (int) (((float) count / length) * 100);  

						mHandler.sendEmptyMessage(MSG_DOWNLOAD_ING); 
						// The end of the stream is reached when read returns -1.
						if(numread <= 0){    
							output.flush();
							// The install step is posted only when both the MD5 hex string and the
							// signing certificates match.
							verified = md5Matches(digest.digest(), fileMD5) && signatureMatches(apkFile);
							if(verified){
								mHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISH);
							}
							break;  
						}
						output.write(buf,0,numread);    
						digest.update(buf,0,numread);
					}while(!cancelDownload);
					// A cancelled or unverified file is deleted, so only a verified APK stays in
					// the save directory.
					SettingActivity.downloadingFlag=false;
					if(cancelDownload || !verified){
						apkFile.delete();
					}
				}

			} catch (MalformedURLException e) {    
				e.printStackTrace();    
			} catch (IOException e) {    
				e.printStackTrace(); 
			} catch (Exception e) {
			
			}
			finally{
				try {
					if(output != null) output.close();
					if(input != null) input.close();
				} catch (Exception e) {
				
				}
			}   
			mDownloadDialog.dismiss();
		}
	}

	/**
	 * Returns false when no expected hash was supplied. Each byte becomes two lowercase hex digits
	 * (byte -1 gives "ff"), and the result is compared ignoring case with the trimmed expected
	 * value.
	 */
	private static boolean md5Matches(byte[] hash, String expected){
		if(expected == null){
			return false;
		}
		StringBuilder sb = new StringBuilder();
		for(byte b : hash){
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString().equalsIgnoreCase(expected.trim());
	}

	/**
	 * Returns false if the archive cannot be parsed, has no signatures, or declares a package name
	 * other than the running app's.
	 */
	private boolean signatureMatches(File apk){
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if(archive == null || archive.signatures == null || !mContext.getPackageName().equals(archive.packageName)){
			return false;
		}
		try{
			PackageInfo self = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two certificate arrays element by element and in order.
			return self.signatures != null && Arrays.equals(self.signatures, archive.signatures);
		}catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}

	public void installApk(){
		File apkfile = new File(ConstData.SAVE_DIR, fileName);
		if (apkfile.exists()) {
			StatsData.upload(mContext, "setting_about", "设置关于", "软件更新");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),"application/vnd.android.package-archive");
			mContext.startActivity(i);
		}
	}

	public class requestUpdateInfoThread extends Thread{
		@Override  
		public void run() {
			// Cleared first, so a failed request leaves an empty reply and checkUpdate treats it
			// as no update.
			strResponse="";
			JSONObject postJob = null;
			try {
				postJob = new JSONObject();
				JSONObject para =  new JSONObject();
				if(para!=null && postJob!=null){
					para.put("version", "1.0");
					// requestHeader is serialized before target and macAddress are added, so it
					// holds only the version; param holds all three.
					postJob.put("requestHeader", para.toString());
					postJob.put("action", "getUpdateAppByTargetHandler");
					para.put("target", "Phone");
					para.put("macAddress", NetUtil.getLocalMacAddress(mContext));
					postJob.put("param", para.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(postJob!=null){
				HttpClient httpclient = new DefaultHttpClient();
				try{
					// Connect and read timeouts are both 5000 ms.
					httpclient.getParams().setParameter("http.connection.timeout", 5000);
					httpclient.getParams().setParameter("http.socket.timeout", 5000);

					HttpPost request = new HttpPost();  
					request.setURI(new URI("http://update.example:8080/albumthird/mobile/func"));  
					List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					postParameters.add(new BasicNameValuePair("json", postJob.toString()));  
					// The JSON is sent as the UTF-8 request body with an application/json content
					// type.
					StringEntity se= new StringEntity(postJob.toString(), "UTF-8");
					se.setContentType("application/json");
					se.setContentEncoding("UTF-8");
					request.setEntity(se);
					HttpResponse response = httpclient.execute(request);  
					if (response.getStatusLine().getStatusCode() == 200) { 
						HttpEntity entity = response.getEntity();
						byte[] outBuffer = null;
						if(response.getStatusLine().getStatusCode() == 200){
							if(entity != null){
								InputStream input = null;
								try {
									input = entity.getContent();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								if(input!=null){
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									byte[] buff = new byte[1024];
									try {
										int size=0;
										while((size=input.read(buff))!=-1){
											baos.write(buff, 0, size);
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
									outBuffer = baos.toByteArray();
									// Decodes the reply with the platform's default charset.
									strResponse = new String(outBuffer);
									input.close();
								}
							}	
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(httpclient!=null){
						httpclient.getConnectionManager().shutdown();
					}				   
				}
			}
			
			// Runs whether or not the request succeeded, on this worker thread; its UI work goes
			// through mHandler.
			checkUpdate();	
		}			
	}

	public void requestUpdateInfo(){
		try{
			// A network type of -1 sends no request; a visible check offers to open the system
			// network settings instead.
			if (NetUtil.getNetInfo(mContext) == -1) {
				if(showFlag){
					ChoiceDialog mNetDialog = new ChoiceDialog(mContext, new ChoiceDialog.ButtonClickListener() {
						@Override
						public void onClick(boolean isConfirm) {
							if(isConfirm){
								Intent intent ;
								// API levels above 10 use the Wi-Fi settings action; older ones
								// open the settings app's wireless screen by its component name.
								if(Build.VERSION.SDK_INT>10 ){ //3.0以上打开WiFi设置界面
									intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
								} else {
									intent = new Intent();
									ComponentName component = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
									intent.setComponent(component);
									intent.setAction("android.intent.action.VIEW");
								} 
								mContext.startActivity(intent);
							}
						}
					});
					mNetDialog.show();
					mNetDialog.setTitle(R.string.net_not_connect_set);
					mNetDialog.setCancelable(true);
				}
			} else { 		
				if(showFlag){
					// The loading dialog is created once and reused by later checks on this
					// instance.
					if(mLoadingDialog==null){
						mLoadingDialog = new LoadingDialog(mContext,true);
					}
					mLoadingDialog.show();
					mLoadingDialog.setText(R.string.update_query_ing);
				}
				new requestUpdateInfoThread().start();
			}
		}catch(Exception e){}
	}



}
