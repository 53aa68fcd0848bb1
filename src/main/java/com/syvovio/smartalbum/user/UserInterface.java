/*
 * Builds the account requests of the app on top of NetInterface. Each method puts its parameters
 * into a JSONObject and passes the path and the JSON text to doGet together with the caller's
 * listener. Login, registration, captcha and password-reset calls send credentials or phone data.
 * Member calls send the token and cid taken from UserUtils. uploadAvatar is the only one that
 * posts a file and carries its parameters AES-encrypted in the URL.
 */
package com.syvovio.smartalbum.user;

import com.syvovio.smartalbum.tools.AESUtils;
import com.syvovio.smartalbum.tools.NetInterface;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInterface extends NetInterface {

	/**
	 * Created on the first getInstance call; every later call returns that same object.
	 */
	private static UserInterface instance;
	public static UserInterface getInstance() {
		if (instance == null) {
			instance = new UserInterface();
		}
		return instance;
	}

	/**
	 * 用户登录
	 * @param userName
	 * @param passWord
	 * @param listener
	 */
	public void userLogin(String userName, String passWord,
			final NetListener listener) {
		// client is fixed to "android". If building the JSON throws, nothing is sent and the
		// listener is never called; the other methods here behave the same way.
		try {
			JSONObject job = new JSONObject();
			job.put("username", userName);
			job.put("password", passWord);
			job.put("client", "android");
			doGet("/mobile/index.php?act=login", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用户退出
	 * @param listener
	 */
	public void userLogout(final NetListener listener) {
		// Sends only the stored token and cid, so it must be called before those values are
		// cleared locally, as UserInfoActivity.logout does.
		try {
			JSONObject job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			doGet("/mobile/index.php?act=member_index&op=logout", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 检查用户登录是否有效
	 * @param listener
	 */
	public void checkTokenValid(final NetListener listener) {
		// Same key and cid pair as logout. The reply goes straight to the listener, which must
		// decide whether the session is still valid.
		try {
			JSONObject job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			doGet("/mobile/index.php?act=member_index&op=checkToken", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用户注册
	 * @param phone
	 * @param captcha
	 * @param password
	 * @param listener
	 */
	public void userRegister(String phone, String captcha, String password,
			final NetListener listener) {
		try {
			JSONObject job = new JSONObject();
			job.put("phone", phone);
			job.put("captcha", captcha);
			job.put("password", password);
			job.put("client", "android");
			doGet("/mobile/index.php?act=login&op=register", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 验证手机号是否已注册
	 * @param phoneNum
	 * @param listener
	 */
	public void checkMobile(String phoneNum, final NetListener listener) {
		try {
			JSONObject job = new JSONObject();
			job.put("phone", phoneNum);
			doGet("/mobile/index.php?act=login&op=check_mobile", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送手机号，获取验证码
	 * @param phoneNum
	 * @param listener
	 */
	public void sendMobileCode(String phoneNum, int type, final NetListener listener) {
		try {
			JSONObject job = new JSONObject();
			job.put("phone", phoneNum);
			// type is passed through unchanged; this class gives no meaning to its values.
			job.put("type", type);
			doGet("/mobile/index.php?act=login&op=sendMobileCode", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 验证验证码是否正确
	 * @param captcha
	 * @param listener
	 */
	public void checkMobileCaptcha(String phone, String captcha,
			final NetListener listener) {
		try {
			JSONObject job = new JSONObject();
			job.put("phone", phone);
			job.put("captcha", captcha);
			doGet("/mobile/index.php?act=login&op=checkMobileCaptcha", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重置密码
	 * @param phone
	 * @param newPass
	 * @param captcha
	 * @param listener
	 */
	public void resetPwdByPhone(String phone, String newPass, String captcha,
			final NetListener listener) {
		try {
			JSONObject job = new JSONObject();
			job.put("phone", phone);
			job.put("password", newPass);
			job.put("captcha", captcha);
			// The forget_password operation is reached by phone, new password and captcha, with no
			// session token.
			doGet("/mobile/index.php?act=login&op=forget_password", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取用户详细资料
	 * @param listener
	 */
	public void getUserInfo(final NetListener listener) {
		try {
			JSONObject job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			doGet("/mobile/index.php?act=member_index&op=getUserInfo", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 编辑用户资料
	 * @param nickName
	 * @param sex
	 * @param qq
	 * @param listener
	 */
	public void updateUserInfo(String nickName, String sex, String qq, final NetListener listener) {
		try {
			JSONObject job = new JSONObject();
			job.put("nickname", nickName);
			job.put("sex", sex);
			job.put("qq", qq);
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			// All three profile fields are sent together, so callers must pass current values for
			// the fields they do not change.
			doGet("/mobile/index.php?act=member_index&op=updateUser", job.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 上传用户头像
	 * @param file
	 * @param listener
	 */
	public void uploadAvatar(File file, final NetListener listener) {
		// Unlike the others, this method posts the file with doPostFile and catches Exception, so
		// encryption or encoding failures also end silently without calling the listener.
		try {
			String result;
			JSONObject job = new JSONObject();
			job.put("key", UserUtils.getInstance().getUserToken());
			job.put("cid", UserUtils.getInstance().getCID());
			// The key and cid JSON is encrypted with AESUtils, and the result is URL-encoded as
			// UTF-8 so that reserved characters in it survive as the json query value.
			result = AESUtils
					.encrypt(job.toString(), "AES_KEY_16_BYTES");
			String url = "/mobile/index.php?act=member_index&op=uploadAvatar&json="
					+ URLEncoder.encode(result, "UTF-8");
			doPostFile(url, file, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
