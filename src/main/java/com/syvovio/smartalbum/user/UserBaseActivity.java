/*
 * Base activity for the user screens that supplies the phone-number and password format checks
 * subclasses use to enable their inputs.
 */
package com.syvovio.smartalbum.user;

import android.os.Bundle;

import com.syvovio.smartalbum.BaseActivity;

/**
 * 用户模块基类
 */
public class UserBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 判断手机号码是否合法
     * 
     * @param accountStr
     */
    public boolean isPhoneNumberLegal(String accountStr) {
        boolean isLegal = true;
        if (accountStr == null || accountStr.length() != 11) {
            isLegal = false;
        } else if (!accountStr.matches("^[1]([3][0-9]{1}|[5][0-9]{1}|[8][0-9]{1}|45|47|70|71|76|77|78)[0-9]{8}$")) {
            isLegal = false;
        }
        return isLegal;
    }

    /**
     * 判断密码是否合法 6~15位字符,且为数字或字母
     * 
     * @param passwordStr
     */
    public boolean isPasswordLegal(String passwordStr) {
        boolean isLegal = true;
        if (passwordStr == null || passwordStr.length() < 6 || passwordStr.length() > 15) {
            isLegal = false;
        } else if (!passwordStr.matches("^[0-9A-Za-z]{6,15}$")) {
            isLegal = false;
        }
        return isLegal;
    }

}
