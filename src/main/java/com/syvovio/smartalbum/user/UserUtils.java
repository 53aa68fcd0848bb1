/*
 * Holds the signed-in user's profile as a JSON object that is AES-decrypted from one SharedPref
 * entry and cached in a static field shared by every caller. setContext must run first, because it
 * creates the SharedPref store that every other method reads or writes. Each getter and setter
 * first reloads the profile from storage if the cache is null, then reads or writes a single JSON
 * key; setters re-encrypt and store the whole object. Login state is a separate boolean
 * preference, and isUserLogin requires both that flag and a non-empty token. checkToken and
 * updateUserInfo query the server and wipe the stored profile when the reply's status is not 1.
 */
package com.syvovio.smartalbum.user;

import android.content.Context;
import android.text.TextUtils;

import com.syvovio.smartalbum.tools.AESUtils;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.SharedPref;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtils {
	/**
	 * Created on the first getInstance call and reused afterwards; all state below is static, so
	 * it outlives the instance.
	 */
	private static UserUtils userUtils = null;

	public final String TAG = getClass().getSimpleName();

	/**
	 * Cached profile; null means not yet loaded or the last load failed, which makes the next
	 * accessor try storage again.
	 */
	private static JSONObject userObject = null;
	private static Context mContext;
	private static SharedPref sharedPref;
	private static UserLoginListener generalListener;

	/**
	 * Listeners keyed by a caller-chosen string; registering again under the same key replaces the
	 * earlier listener.
	 */
	private static HashMap<String, UserLoginListener> mListeners = new HashMap<>();

	public interface UserLoginListener {
		public void onLogin();
		public void onLogout();
	}

	public static UserUtils getInstance() {
		if (userUtils == null) {
			userUtils = new UserUtils();
		}
		return userUtils;
	}

	/**
	 * Any exception while reading, decrypting or parsing the stored entry leaves the cache null
	 * rather than propagating.
	 */
	public void setContext(Context context) {
		mContext = context;
		sharedPref = new SharedPref(mContext, "preference_user");
		String userkey = "user_store_info";
		String key = "AES_KEY_16_BYTES";
		try {
			String codeinfo = sharedPref.getString(userkey, "");
			codeinfo = AESUtils.decrypt(codeinfo, key);
			userObject = new JSONObject(codeinfo);
		} catch (Exception e) {
			userObject = null;
		}
	}

	public void registerLoginListener(String cls, UserLoginListener listener) {
		mListeners.put(cls, listener);
	}

	/**
	 * Only one general listener is kept, so a later call replaces the earlier one.
	 */
	public void registerLoginListener(UserLoginListener listener) {
		generalListener = listener;
	}

	/**
	 * Does nothing when no listener is registered under cls.
	 */
	public void notifyLogin(String cls) {
		UserLoginListener listener = mListeners.get(cls);
		if (listener != null) {
			listener.onLogin();
		}
	}

	public void notifyLogin() {
		if (generalListener != null) {
			generalListener.onLogin();
		}
	}

	public void notifyLogout(String cls) {
		UserLoginListener listener = mListeners.get(cls);
		if (listener != null) {
			listener.onLogout();
		}
	}

	public void notifyLogout() {
		if (generalListener != null) {
			generalListener.onLogout();
		}
	}

	/**
	 * Within this class the flag is written only by clearUserInfo, which sets it false. A true
	 * flag with no "key" field in the profile still yields false.
	 */
	public boolean isUserLogin() {
		boolean isLogin = sharedPref.getBoolean("user_login_state", false);
		if (isLogin && !TextUtils.isEmpty(getUserToken())) {
			return true;
		} else {
			return false;
		}
	}

	public String getUserNickName() {
		// Same lazy reload as setContext, so the getters still work if the cache was cleared or
		// never filled.
		if (userObject == null) {
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			try {
				String codeinfo = sharedPref.getString(userkey, "");
				codeinfo = AESUtils.decrypt(codeinfo, key);
				userObject = new JSONObject(codeinfo);
			} catch (Exception e) {
				userObject = null;
			}
		}

		String infoName = "";
		// getString throws both when the field is absent and when the cache is still null; both
		// cases return "".
		try {
			infoName = userObject.getString("member_nickname");
		} catch (Exception e) {
			infoName = "";
		}
		return infoName;
	}

	public String getUserAvatar() {
		if (userObject == null) {
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			try {
				String codeinfo = sharedPref.getString(userkey, "");
				codeinfo = AESUtils.decrypt(codeinfo, key);
				userObject = new JSONObject(codeinfo);
			} catch (Exception e) {
				userObject = null;
			}
		}

		String infoName = "";
		try {
			infoName = userObject.getString("member_avatar");
		} catch (Exception e) {
			infoName = "";
		}
		return infoName;
	}

	/**
	 * The token is stored under the JSON field "key".
	 */
	public String getUserToken() {
		if (userObject == null) {
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			try {
				String codeinfo = sharedPref.getString(userkey, "");
				codeinfo = AESUtils.decrypt(codeinfo, key);
				userObject = new JSONObject(codeinfo);
			} catch (Exception e) {
				userObject = null;
			}
		}

		String infoName = "";
		try {
			infoName = userObject.getString("key");
		} catch (Exception e) {
			infoName = "";
		}
		return infoName;
	}

	public String getUserPhone() {
		if (userObject == null) {
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			try {
				String codeinfo = sharedPref.getString(userkey, "");
				codeinfo = AESUtils.decrypt(codeinfo, key);
				userObject = new JSONObject(codeinfo);
			} catch (Exception e) {
				userObject = null;
			}
		}

		String infoName = "";
		try {
			infoName = userObject.getString("member_mobile");
		} catch (Exception e) {
			infoName = "";
		}
		return infoName;
	}

	public String getCID() {
		if (userObject == null) {
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			try {
				String codeinfo = sharedPref.getString(userkey, "");
				codeinfo = AESUtils.decrypt(codeinfo, key);
				userObject = new JSONObject(codeinfo);
			} catch (Exception e) {
				userObject = null;
			}
		}

		String infoName = "";
		try {
			infoName = userObject.getString("cid");
		} catch (Exception e) {
			infoName = "";
		}
		return infoName;
	}

	public String getUserID() {
		if (userObject == null) {
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			try {
				String codeinfo = sharedPref.getString(userkey, "");
				codeinfo = AESUtils.decrypt(codeinfo, key);
				userObject = new JSONObject(codeinfo);
			} catch (Exception e) {
				userObject = null;
			}
		}

		String infoName = "";
		try {
			infoName = userObject.getString("member_id");
		} catch (Exception e) {
			infoName = "";
		}
		return infoName;
	}

	/**
	 * Every setter changes one field in memory, then re-encrypts and writes the whole object, so
	 * all cached fields are persisted together. It returns false when the JSON update fails, and
	 * setCID also returns false when no profile could be loaded.
	 */
	public boolean setUserID(String userID) {
		if (userObject == null) {
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			try {
				String codeinfo = sharedPref.getString(userkey, "");
				codeinfo = AESUtils.decrypt(codeinfo, key);
				userObject = new JSONObject(codeinfo);
			} catch (Exception e) {
				userObject = null;
			}
		}

		// The whole object is encrypted and written back, replacing the stored entry, so fields
		// set earlier are saved again too.
		try {
			userObject.put("member_id", userID);
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			String codeinfo = AESUtils.encrypt(userObject.toString(), key);
			sharedPref.putString(userkey, codeinfo);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean setUserNickName(String nickName) {
		if (userObject == null) {
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			try {
				String codeinfo = sharedPref.getString(userkey, "");
				codeinfo = AESUtils.decrypt(codeinfo, key);
				userObject = new JSONObject(codeinfo);
			} catch (Exception e) {
				userObject = null;
			}
		}

		try {
			userObject.put("member_nickname", nickName);
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			String codeinfo = AESUtils.encrypt(userObject.toString(), key);
			sharedPref.putString(userkey, codeinfo);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean setUserAvatar(String avatarUrl) {
		if (userObject == null) {
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			try {
				String codeinfo = sharedPref.getString(userkey, "");
				codeinfo = AESUtils.decrypt(codeinfo, key);
				userObject = new JSONObject(codeinfo);
			} catch (Exception e) {
				userObject = null;
			}
		}

		try {
			userObject.put("member_avatar", avatarUrl);

			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			String codeinfo = AESUtils.encrypt(userObject.toString(), key);
			sharedPref.putString(userkey, codeinfo);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean setCID(String cid) {
		if (userObject == null) {
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			try {
				String codeinfo = sharedPref.getString(userkey, "");
				codeinfo = AESUtils.decrypt(codeinfo, key);
				userObject = new JSONObject(codeinfo);
			} catch (Exception e) {
				userObject = null;
			}
		}

		if (userObject == null) {
			return false;
		}
		try {
			userObject.put("cid", cid);
			String userkey = "user_store_info";
			String key = "AES_KEY_16_BYTES";
			String codeinfo = AESUtils.encrypt(userObject.toString(), key);
			sharedPref.putString(userkey, codeinfo);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Empties the stored entry, resets the login flag and drops the cache, so the next accessor
	 * reloads from the emptied entry; it also deletes head.png from the app's files directory if
	 * present.
	 */
	public void clearUserInfo() {
		String userkey = "user_store_info";
		sharedPref.putString(userkey, "");
		sharedPref.putBoolean("user_login_state", false);
		userObject = null;
		File head = new File(mContext.getFilesDir(), "head.png");
		if (head.exists()) {
			head.delete();
		}
	}

	/**
	 * No request is sent without a non-empty token. In the reply, any status other than 1 clears
	 * the user info; network and sign errors leave everything unchanged.
	 */
	public void checkToken() {
		String token = getUserToken();
		if (!TextUtils.isEmpty(token)) {
			UserInterface.getInstance().checkTokenValid(new NetInterface.NetListener() {
				@Override
				public void onStart() {

				}

				@Override
				public void onMsgReceive(String msg) {
					try {
						JSONObject job = new JSONObject(msg);
						// A reply without an integer "status" throws here and is only printed, so
						// the user info is kept.
						int status = job.getInt("status");
						if (status != 1) {
							UserUtils.this.clearUserInfo();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onNetError() {

				}

				@Override
				public void onSignError() {

				}
			});
		}
	}

	/**
	 * On status 1, refreshes avatar, nickname and ID from the server reply; any other status
	 * clears the user info, like checkToken.
	 */
	public void updateUserInfo() {
		String token = getUserToken();
		if (!TextUtils.isEmpty(token)) {
			UserInterface.getInstance().getUserInfo(new NetInterface.NetListener() {
				@Override
				public void onStart() {

				}

				@Override
				public void onMsgReceive(String msg) {
					try {
						JSONObject job = new JSONObject(msg);
						int status = job.getInt("status");
						if (status == 1) {
							// "response" holds JSON text that is parsed a second time.
							String data = job.getString("response");
							JSONObject userjob = new JSONObject(data);
							// Each setter writes storage separately. If, for example,
							// "member_nickname" is missing, the avatar is already saved, the
							// exception skips the nickname and ID, and nothing is cleared.
							UserUtils.this.setUserAvatar(userjob.getString("member_avatar"));
                            UserUtils.this.setUserNickName(userjob.getString("member_nickname"));
                            UserUtils.this.setUserID(userjob.getString("member_id"));
						} else {
							UserUtils.this.clearUserInfo();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onNetError() {

				}

				@Override
				public void onSignError() {

				}
			});
		}
	}
}
