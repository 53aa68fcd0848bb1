/*
 * Shows the signed-in user's profile screen, lets them change the avatar or nickname, reset the
 * password, open address management, and log out. Tapping the avatar opens a menu that starts the
 * camera or the gallery. onActivityResult chains that result into a square crop request, then
 * saves the cropped bitmap to headFile and uploads it, and headIconListener stores the returned
 * avatar URL. initImageLoader shows the avatar from the same private file when it exists,
 * otherwise it downloads it and writes it there. Profile changes and logout are reported to
 * OwnerFragment through its static handler.
 */
package com.syvovio.smartalbum.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.address.ManageAddressActivity;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.tools.BitmapUtils;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.NetUtil;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.CustomShapeImageView;
import com.syvovio.smartalbum.widget.MenuDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	public final String TAG = getClass().getSimpleName();

	private Context mContext;
	private MenuDialog headerDialog;
	private ChoiceDialog mChoiceDialog;

	private RelativeLayout layoutBack;
	private TextView tvNickname;
	private CustomShapeImageView headPhoto;
	private UserUtils mUserUtils;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * photoFile is where the camera is told to write its picture. headFile, in the app's private
	 * files dir, holds the cropped avatar and is the same path initImageLoader reads and writes.
	 */
	private File photoFile;
	private File headFile;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * which step comes next.
	 */
	private final static int PHOTO_REQUEST_TAKEPHOTO = 1;
	private final static int PHOTO_REQUEST_GALLERY = 2;
	private final static int PHOTO_REQUEST_CUT = 3;
	private final static int MODIFY_NICKNAME = 4;
	private final static int RESET_PASSWORD = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);

		mContext = this;

		mUserUtils = UserUtils.getInstance();
		photoFile = new File(ConstData.SAVE_DIR, "head.png");
		headFile = new File(getFilesDir(), "head.png");

		initView();
		initImageLoader();
	}

	private void initView() {
		((TextView) findViewById(R.id.center_text)).setText(R.string.my_userinfo);

		tvNickname = (TextView) findViewById(R.id.tv_nickname);
		tvNickname.setText(mUserUtils.getUserNickName());

		findViewById(R.id.btn_logout).setOnClickListener(this);

		layoutBack = (RelativeLayout) findViewById(R.id.layout_top_back);
		headPhoto = (CustomShapeImageView) findViewById(R.id.img_headicon);
		headPhoto.setOnClickListener(this);
		tvNickname.setOnClickListener(this);
		layoutBack.setOnClickListener(this);
		findViewById(R.id.layout_nickname).setOnClickListener(this);
		findViewById(R.id.layout_resetpassword).setOnClickListener(this);
		findViewById(R.id.layout_address).setOnClickListener(this);

		headerDialog = new MenuDialog(mContext);

		// mListener is assigned here and not at its declaration, because its callbacks start
		// activities and read photoFile, which is set in onCreate just before initView runs.
		mListener = new MenuDialog.HeaderMenuListener() {

			@Override
			public void onTakePhoto() {
				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT set, the camera saves the full image to photoFile, and the
				// result intent may carry no data. That is why the TAKEPHOTO branch checks the
				// file and not the intent.
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				startActivityForResult(intentFromCapture, PHOTO_REQUEST_TAKEPHOTO);
			}

			@Override
			public void onPickImage() {
				Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
				intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intentFromGallery, PHOTO_REQUEST_GALLERY);
			}
		};
	}

	/**
	 * A cached head.png in the files dir wins over the network. Only when BitmapUtils returns null
	 * is the avatar URL fetched, and a successful download is written back to that file so later
	 * screens load it locally.
	 */
	public void initImageLoader() {
		Bitmap bm = BitmapUtils.GetBitmap(getFilesDir(), "head.png");
		if (bm != null) {
			headPhoto.setImageBitmap(bm);
		} else {
			imageLoader.displayImage(mUserUtils.getUserAvatar(), headPhoto, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							FileOutputStream fos = null;
							BufferedOutputStream bos = null;
							try {
								fos = new FileOutputStream(new File(getFilesDir(), "head.png"));
								bos = new BufferedOutputStream(fos);
								// The stream is already open, so a null image leaves an empty
								// head.png behind while the view falls back to default_head.
								if (loadedImage != null) {
									loadedImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
									bos.flush();
								} else {
									headPhoto.setImageResource(R.drawable.default_head);
								}
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									if (fos != null) {
										fos.close();
									}
									if (bos != null) {
										bos.close();
									}
								} catch (Exception e) {
								}
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_top_back:
				finish();
				break;
			case R.id.img_headicon:
				// Passes mListener to the menu, so the chosen item calls back into onTakePhoto or
				// onPickImage.
				headerDialog.initHeaderMenu(mListener);
				break;
			case R.id.layout_nickname:
				Intent i1 = new Intent(mContext, ModifyNickNameActivity.class);
				startActivityForResult(i1, MODIFY_NICKNAME);
				break;
			case R.id.layout_resetpassword:
				Intent i2 = new Intent(mContext, ResetPasswordActivity.class);
				// The "reset" flag and the stored phone number go to ResetPasswordActivity; a
				// RESULT_OK from it ends the session through logout.
				i2.putExtra("reset", true);
				i2.putExtra("phonenum", mUserUtils.getUserPhone());
				startActivityForResult(i2, RESET_PASSWORD);
				break;
			case R.id.layout_address:
				Intent i3 = new Intent(mContext, ManageAddressActivity.class);
				startActivity(i3);
				break;
			case R.id.btn_logout:
				// 退出登录
				mChoiceDialog = new ChoiceDialog(mContext,
						new ChoiceDialog.ButtonClickListener() {
							@Override
							public void onClick(boolean res) {
								// true means the user confirmed. The dialog is not dismissed on
								// that path; the activity finishes instead.
								if (res) {
									logout();
								} else {
									mChoiceDialog.dismiss();
								}
							}
						});
				mChoiceDialog.show();
				mChoiceDialog.setTitle(R.string.account_logout_confirm);
				break;
		}
	}

	/**
	 * The logout request is built first, so it still reads the current token and cid before
	 * clearUserInfo runs. Clearing local data and finishing do not wait for the reply; only
	 * notifyLogout runs in the onMsgReceive callback.
	 */
	private void logout() {
		UserInterface.getInstance().userLogout(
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
					public void onMsgReceive(String msg) {
						UserUtils.getInstance().notifyLogout();
					}
				});

		StatsData.upload(mContext, "user_system", "用户系统", "退出");
		UserUtils.getInstance().clearUserInfo();

		finish();

		// OwnerFragment's handler is static and may be null when that fragment does not exist,
		// hence the check before sending message 9.
		if (OwnerFragment.mHandler != null) {
			OwnerFragment.mHandler.sendEmptyMessage(9);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PHOTO_REQUEST_TAKEPHOTO:
				// Both conditions are needed because a cancelled capture returns a non-OK code,
				// and the picture is read from photoFile rather than from data.
				if (photoFile.exists() && resultCode == Activity.RESULT_OK) {
					startPhotoZoom(Uri.fromFile(photoFile), 252);
				}
				break;

			case PHOTO_REQUEST_GALLERY:
				if (data != null && resultCode == Activity.RESULT_OK) {
					// Gallery picks are cropped to 150x150, while camera shots above are cropped
					// to 252x252.
					startPhotoZoom(data.getData(), 150);
				}
				break;

			case PHOTO_REQUEST_CUT:
				if (data != null && resultCode == Activity.RESULT_OK) {
					// Without a network the crop is dropped and any earlier headFile is deleted,
					// so initImageLoader will fetch the avatar from the server next time.
					if (NetUtil.canUseNet(mContext)) {
						setPicToView(data);
					} else {
						MyToast.show(mContext, R.string.userinfo_net_error);
						headFile.delete();
					}
				}
				break;

			case MODIFY_NICKNAME:
				if (resultCode == Activity.RESULT_OK) {
					tvNickname.setText(mUserUtils.getUserNickName());
					// The nickname is reread from UserUtils, where ModifyNickNameActivity is
					// expected to have stored it, and message 2 tells OwnerFragment to refresh.
					if (OwnerFragment.mHandler != null) {
						OwnerFragment.mHandler
								.sendEmptyMessage(2);
					}
				}

				break;
			case RESET_PASSWORD:
				if (resultCode == Activity.RESULT_OK) {
					logout();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requests a 1:1 crop of size by size pixels. Because return-data is true, the cropped bitmap
	 * comes back in the result extras under "data", which setPicToView reads.
	 */
	private void startPhotoZoom(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	private void setPicToView(Intent picdata) {
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			Bitmap photo = bundle.getParcelable("data");
			if (photo != null) {
				StatsData.upload(mContext, "user_system", "用户系统", "修改头像");
				headPhoto.setImageBitmap(photo);
				// The bitmap must be written before uploadAvatar is called, because the upload
				// sends headFile rather than the in-memory bitmap.
				saveBitmap(photo, headFile);
				UserInterface.getInstance().uploadAvatar(headFile, headIconListener);
			}
		}
	}

	/**
	 * Compresses the whole image into memory first, then writes the bytes in one call. PNG is
	 * lossless, so the quality argument of 0 has no effect on the output.
	 */
	public void saveBitmap(Bitmap bm, File file) {
		FileOutputStream fos = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 0, bos);
			byte[] bitmapdata = bos.toByteArray();
			fos = new FileOutputStream(file);
			fos.write(bitmapdata);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 上传头像监听回调.
	 */
	NetInterface.NetListener headIconListener = new NetInterface.NetListener() {
		@Override
		public void onStart() {

		}
		
		@Override
		public void onSignError() {
			MyToast.show(mContext, R.string.platform_sign_error);
		}

		@Override
		public void onNetError() {
			MyToast.show(mContext, R.string.platform_net_error);
		}

		// Parses the reply in three levels. For example,
		// {"status":1,"message":"ok","response":"{\"data\":\"{\\\"member_avatar\\\":\\\"u\\\"}\"}"}
		// yields status 1, then the data string, then member_avatar "u", which is stored and
		// announced to OwnerFragment with message 1.
		@Override
		public void onMsgReceive(String msg) {
			JSONObject job;
			int status = 0;
			String message = null;
			String response = null;

			try {
				job = new JSONObject(msg);
				status = job.getInt("status");
				message = job.getString("message");
				response = job.getString("response");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Any status other than 1 shows the server's message. If the outer parse threw, status
			// keeps its initial 0 and this branch is taken as well.
			if (status == 1) {// success
				try {
					String tmpString;
					job = new JSONObject(response);
					tmpString = job.getString("data");
					job = new JSONObject(tmpString);
					tmpString = job.getString("member_avatar");
					mUserUtils.setUserAvatar(tmpString);
					if (OwnerFragment.mHandler != null) {
						OwnerFragment.mHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				MyToast.show(mContext, message);
			}
		}
	};

	private MenuDialog.HeaderMenuListener mListener;

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking needs onResume and onPause to be called as a pair on every
		// visible activity.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
