package com.syvovio.smartalbum;

import android.support.v4.app.FragmentActivity;

/**
 * 基类FragmentActivity
 */
public class BaseFragmentActivity extends FragmentActivity {

}
