/*
 * A LinearLayout slot that shows one connected user: an avatar in a random colour, a name, a text
 * line for send progress, and two check visuals. Besides the display it keeps its own occupancy
 * state, an in-use flag with the IP it was given, plus a checked flag. A caller can therefore keep
 * a fixed set of these views and assign, find and free slots by IP through setUsed, getUsedIP and
 * setUnUsed.
 */
package com.syvovio.smartalbum.fastpass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

/**
 * 连接用户的view
 */
public class ConnectUserView extends LinearLayout {

    private ImageView mUserImg;
    private ImageView mCheckImg;
    private TextView mUserName;
    private RelativeLayout mCnUserRL;
    private TextView mSendPBTV;
    private Context mContext;

    private RelativeLayout mCheckRL;

    /**
     * Selection state read by getChecked, changed through setChecked and reset by setUnUsed.
     */
    private boolean isCheck = false;
    private boolean isUsed = false;
    /**
     * Empty whenever the slot is free; holds the IP passed to setUsed while the slot is in use.
     */
    private String usedIP = "";

    public ConnectUserView(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public ConnectUserView(Context context, AttributeSet attr) {
        super(context, attr);
        this.mContext = context;
        initView();
    }

    private void initView() {
        // The layout has to be attached to this view before the findViewById calls below, because
        // they search this view's own children.
        LayoutInflater.from(mContext).inflate(R.layout.view_fastpass_connectuser, this);
        mUserImg = (ImageView) findViewById(R.id.senduser_iv);
        mCheckImg = (ImageView) findViewById(R.id.check_iv);
        mUserName = (TextView) findViewById(R.id.senduser_tv);
        mSendPBTV = (TextView) findViewById(R.id.sendpb_tv);
        mCheckRL = (RelativeLayout) findViewById(R.id.layout_check);
        mCnUserRL = (RelativeLayout) findViewById(R.id.connectuser_rl);
        // 随机选择一种头像颜色
        int num = (int) (Math.random() * 10);
        // num runs from 0 to 9, so remainder 0 (0, 3, 6, 9) picks yellow four times in ten, and
        // remainders 1 and 2 pick red or blue three times each; these three cases cover every
        // value, so no default is needed.
        switch (num % 3) {
            case 0:
                mUserImg.setImageResource(R.drawable.fp_head_yellow);
                break;
            case 1:
                mUserImg.setImageResource(R.drawable.fp_head_red);
                break;
            case 2:
                mUserImg.setImageResource(R.drawable.fp_head_blue);
        }
    }

    /***
     * 该位置是被使用的
     */
    public void setUsed(String ip) {
        isUsed = true;
        usedIP = ip;
    }

    /***
     * 是否被使用
     */
    public boolean getIsUsed() {
        return isUsed;
    }

    /***
     * 获取该位置被使用的IP
     */
    public String getUsedIP() {
        return usedIP;
    }

    /***
     * 设置该位置未使用
     */
    public void setUnUsed() {
        isUsed = false;
        usedIP = "";
        // A freed slot also drops its selection, so the next user assigned to it starts unchecked
        // in getChecked.
        isCheck = false;
    }

    /***
     * 是否显示打钩图
     */
    public void setCheckImgVisible(boolean isVisible) {
        if (isVisible) {
            mCheckImg.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the space, so the row does not shift when the mark
            // is toggled.
            mCheckImg.setVisibility(View.INVISIBLE);
        }
    }

    /***
     * 显示发送速度
     */
    public void setSendMsg(String msg) {
        this.mSendPBTV.setText(msg);
    }

    /***
     * 显示进度
     */
    public void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            mSendPBTV.setVisibility(View.VISIBLE);
        } else {
            mSendPBTV.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置用户名
     */
    public void setUserName(String userName) {
        this.mUserName.setText(userName);
    }

    /***
     * 获取选择框状态
     */
    public boolean getChecked() {
        return this.isCheck;
    }

    /**
     * @param isCheck 设置选择框状态
     */
    public void setChecked(boolean isCheck) {
        this.isCheck = isCheck;
        if (isCheck) {
            mCheckRL.setVisibility(View.VISIBLE);
        } else {
            mCheckRL.setVisibility(View.INVISIBLE);
        }
    }

    public void setOnIMGClickListner(OnClickListener onClickListener) {
        this.mCnUserRL.setOnClickListener(onClickListener);
    }
}
