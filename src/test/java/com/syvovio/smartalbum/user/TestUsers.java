package com.syvovio.smartalbum.user;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.tools.AESUtils;
import com.syvovio.smartalbum.tools.SharedPref;

import stubserver.ReplacementServer;
import stubserver.UserApi;

/** Test helper: a member of the server replacement, signed in the way LoginActivity stores it. */
public final class TestUsers {

    private TestUsers() {
    }

    /** Signs in (making the account if needed); returns the user JSON (key, member_id, ...). */
    public static JSONObject signIn(Context context, String phone) {
        ReplacementServer.start();
        JSONObject user = UserApi.signedIn(phone, "abc123");
        SharedPref pref = new SharedPref(context, "preference_user");
        pref.putString("user_store_info", AESUtils.encrypt(user.toJSONString(), ConstData.ECOMMERCE_AES_KEY));
        pref.putBoolean("user_login_state", true);
        UserUtils.getInstance().setContext(context);
        return user;
    }
}
