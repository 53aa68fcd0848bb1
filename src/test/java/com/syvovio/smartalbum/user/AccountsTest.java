package com.syvovio.smartalbum.user;

import static com.syvovio.smartalbum.image.TestMedia.waitFor;
import static com.syvovio.smartalbum.storysquare.StoryTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.MainActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.message.MsgController;
import com.syvovio.smartalbum.setting.SoftLicenseActivity;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.tools.SharedPref;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ReplacementServer;
import stubserver.UserApi;

/** Register, sign in, reset the password, nickname, avatar and logout, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private static final String PHONE = "13800138000";

    @Before
    public void setUp() {
        ReplacementServer.start();
        ReplacementServer.reset();
        UserUtils.getInstance().clearUserInfo();
    }

    static void type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.requestFocus();
        shadowOf(a).setCurrentFocus(e); // Robolectric's activity reports focus only when told
        e.setText(text);
    }

    static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView title = d == null ? null : (TextView) d.findViewById(R.id.tv_title);
        return title == null ? "" : title.getText().toString();
    }

    /** Code, register, then the login screen signs in with what register hands back. */
    @Test
    public void registerThenSignIn() throws Exception {
        final boolean[] resumed = {false};
        UserUtils.getInstance().registerLoginListener("gated", new UserUtils.UserLoginListener() {
            public void onLogin() { resumed[0] = true; }
            public void onLogout() { }
        });
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.LOGIN_TYPE, "gated")).setup().get();
        type(login, R.id.account_edit, "");
        login.findViewById(R.id.btn_register).performClick();
        Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
        final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        reg.findViewById(R.id.tv_protocol).performClick();
        assertEquals(SoftLicenseActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        type(reg, R.id.phonenum_edit, PHONE);
        reg.findViewById(R.id.get_id_btn).performClick();
        waitFor(() -> UserApi.code(PHONE) != null);
        type(reg, R.id.verify_edit, UserApi.code(PHONE));
        type(reg, R.id.input_pwd_edit, "abc123");
        type(reg, R.id.re_pwd_edit, "abc123");
        reg.findViewById(R.id.btn_regesiter).performClick();
        waitFor(reg::isFinishing);
        assertEquals("abc123", UserApi.account(PHONE).password);

        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        waitFor(login::isFinishing);
        assertTrue(UserUtils.getInstance().isUserLogin());
        assertEquals(PHONE, UserApi.session(UserUtils.getInstance().getUserToken()).phone);
        assertEquals(PHONE, UserUtils.getInstance().getUserPhone());
        assertTrue(resumed[0]);
        assertEquals(UserUtils.getInstance().getUserID(), MsgController.getXgAccount(login));
    }

    /** An unknown number offers to register; a wrong password says so; bad input sends nothing. */
    @Test
    public void signInErrors() throws Exception {
        TestUsers.signIn(RuntimeEnvironment.getApplication(), PHONE);
        UserUtils.getInstance().clearUserInfo();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.account_edit, "1234567");
        type(login, R.id.passwd_edit, "abc123");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.account_input_phonenum_legal), toast());
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.account_edit, "13900139000");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> dialogTitle().equals("手机号码13900139000未注册"));

        type(login, R.id.account_edit, PHONE);
        type(login, R.id.passwd_edit, "wrong12");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> dialogTitle().equals(login.getString(R.string.account_login_error)));
        assertFalse(UserUtils.getInstance().isUserLogin());

        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.phonenum_edit, "");
        reg.findViewById(R.id.get_id_btn).performClick();
        assertEquals(reg.getString(R.string.account_input_phonenum_legal), toast());
        assertNull(UserApi.code(""));
    }

    /** Find mode: a code, a new password, and the login screen signs in with it. */
    @Test
    public void resetChangesPassword() throws Exception {
        TestUsers.signIn(RuntimeEnvironment.getApplication(), PHONE);
        UserUtils.getInstance().clearUserInfo();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_forgetpwd).performClick();
        Intent toReset = shadowOf(login).getNextStartedActivityForResult().intent;
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, toReset).setup().get();
        type(reset, R.id.phoneNum_edt, PHONE);
        reset.findViewById(R.id.phoneNum_verification).performClick();
        waitFor(() -> UserApi.code(PHONE) != null);
        String code = UserApi.code(PHONE);
        reset.findViewById(R.id.phoneNum_verification).performClick(); // during the countdown: no second code
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(reset.getString(R.string.account_countdown, 57),
                ((TextView) reset.findViewById(R.id.phoneNum_verification)).getText().toString());
        type(reset, R.id.input_verification_edt, code);
        type(reset, R.id.newpwd_edt, "new456");
        reset.findViewById(R.id.verificationPhoneNum_btn).performClick();
        waitFor(reset::isFinishing);
        assertEquals("new456", UserApi.account(PHONE).password);

        shadowOf(login).receiveResult(toReset, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
        waitFor(login::isFinishing);
        assertTrue(UserUtils.getInstance().isUserLogin());
    }

    /** The nickname goes to the server and back to the profile screen and the Me tab. */
    @Test
    public void nicknameReachesServer() throws Exception {
        TestUsers.signIn(RuntimeEnvironment.getApplication(), PHONE);
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new OwnerFragment()).commitNow();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        info.findViewById(R.id.layout_nickname).performClick();
        Intent toNick = shadowOf(info).getNextStartedActivityForResult().intent;
        ModifyNickNameActivity nick = Robolectric.buildActivity(ModifyNickNameActivity.class, toNick).setup().get();
        type(nick, R.id.inputNickName, "小美");
        nick.findViewById(R.id.right_text).performClick();
        assertEquals(nick.getString(R.string.userinfo_nickname_tip), toast());
        type(nick, R.id.inputNickName, "小美的相册");
        nick.findViewById(R.id.right_text).performClick();
        waitFor(nick::isFinishing);
        assertEquals("小美的相册", UserApi.account(PHONE).nickname);

        shadowOf(info).receiveResult(toNick, Activity.RESULT_OK, shadowOf(nick).getResultIntent());
        assertEquals("小美的相册", ((TextView) info.findViewById(R.id.tv_nickname)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小美的相册", ((TextView) main.findViewById(R.id.tv_nickname)).getText().toString());
    }

    /** Gallery pick, crop, upload: the server keeps the picture and the profile its address. */
    @Test
    public void avatarUploaded() throws Exception {
        TestUsers.signIn(RuntimeEnvironment.getApplication(), PHONE);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        info.findViewById(R.id.img_headicon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pick_image).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(150, crop.getIntExtra("outputX", 0));
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        waitFor(() -> !UserApi.account(PHONE).avatar.isEmpty() && !UserUtils.getInstance().getUserAvatar().isEmpty());
        String url = UserApi.account(PHONE).avatar;
        assertEquals(url, UserUtils.getInstance().getUserAvatar());
        byte[] png = UserApi.avatar(url.substring(url.lastIndexOf('/') + 1));
        assertEquals(150, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    /** Reset mode (from the profile): the number is given, and a new password ends the session. */
    @Test
    public void resetModeLogsOut() throws Exception {
        TestUsers.signIn(RuntimeEnvironment.getApplication(), PHONE);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        info.findViewById(R.id.layout_resetpassword).performClick();
        Intent toReset = shadowOf(info).getNextStartedActivityForResult().intent;
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, toReset).setup().get();
        assertEquals(PHONE, ((TextView) reset.findViewById(R.id.phoneNum_edt)).getText().toString());
        assertFalse(reset.findViewById(R.id.phoneNum_edt).isEnabled());
        reset.findViewById(R.id.phoneNum_verification).performClick();
        waitFor(() -> UserApi.code(PHONE) != null);
        type(reset, R.id.input_verification_edt, UserApi.code(PHONE));
        type(reset, R.id.newpwd_edt, "new456");
        reset.findViewById(R.id.verificationPhoneNum_btn).performClick();
        waitFor(reset::isFinishing);
        shadowOf(info).receiveResult(toReset, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
        assertEquals("new456", UserApi.account(PHONE).password);
        assertFalse(UserUtils.getInstance().isUserLogin());
    }

    /** At start the profile comes from the server; a session it no longer knows signs out. */
    @Test
    public void profileRefreshedAtStart() throws Exception {
        TestUsers.signIn(RuntimeEnvironment.getApplication(), PHONE);
        UserApi.account(PHONE).nickname = "新名字";
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> UserUtils.getInstance().getUserNickName().equals("新名字"));
        ReplacementServer.reset();
        UserUtils.getInstance().updateUserInfo();
        waitFor(() -> !UserUtils.getInstance().isUserLogin());
    }

    /** Logout asks, clears the stored user and ends the session on the server. */
    @Test
    public void logoutClearsUser() throws Exception {
        JSONObject user = TestUsers.signIn(RuntimeEnvironment.getApplication(), PHONE);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        info.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(info.isFinishing());
        assertFalse(UserUtils.getInstance().isUserLogin());
        assertEquals("", new SharedPref(info, "preference_user").getString("user_store_info", "x"));
        waitFor(() -> UserApi.session(user.getString("key")) == null);
    }
}
