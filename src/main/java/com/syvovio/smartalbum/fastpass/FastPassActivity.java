/*
 * Home screen of the fast-pass feature: it shows the current user's name and avatar and leads to
 * three flows, which are sending images, finding a hotspot to receive from, and browsing received
 * files. Each button first records a statistics event and then starts its activity. The screen
 * holds no state beyond its context, and pause and resume are passed on to the Umeng analytics
 * agent.
 */
package com.syvovio.smartalbum.fastpass;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.image.BrowseImageActivity;
import com.syvovio.smartalbum.tools.BitmapUtils;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.CustomShapeImageView;
import com.umeng.analytics.MobclickAgent;

/**
 * 快传主界面
 */
public class FastPassActivity extends BaseActivity {
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fastpass);
        mContext = this;

        // 当前用户的头像和用户名显示
        final TextView hostNameTV = (TextView) findViewById(R.id.hostname_tv);
        String userName = UserUtils.getInstance().getUserNickName();
        // An empty or null nickname means there is no logged-in name, so the device model from
        // Build.MODEL is shown instead.
        if (TextUtils.isEmpty(userName)) {

            // 未登录, 获取默认值(手机型号)
            hostNameTV.setText(Build.MODEL);
        } else {
            hostNameTV.setText(userName);
        }
        CustomShapeImageView imgHead = (CustomShapeImageView) findViewById(R.id.img_head);
        // The saved avatar is read from head.png in the app's files directory only for a logged-in
        // user; if it cannot be loaded, the layout's default image stays.
        if (UserUtils.getInstance().isUserLogin()) {
            Bitmap bm = BitmapUtils.GetBitmap(getFilesDir(), "head.png");
            if (bm != null) {
                imgHead.setImageBitmap(bm);
            }
        }
        findViewById(R.id.layout_top_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        // 发送按钮处理
        findViewById(R.id.send_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatsData.upload(mContext, "fast_pass", "快传", "发送图片");
                        startActivity(new Intent(FastPassActivity.this, SendIMGActivity.class));
                    }
                });

        // 接收按钮处理
        findViewById(R.id.receive_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatsData.upload(mContext, "fast_pass", "快传", "接收图片");
                        startActivity(new Intent(FastPassActivity.this, FindWifiApActivity.class));
                    }
                });
        findViewById(R.id.img_record).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatsData.upload(mContext, "fast_pass", "快传", "查看传输记录");
                        // The record view reuses the image browser, pointed at the fast-pass
                        // folder and given a group name from the receive_images string.
                        Intent intent = new Intent(mContext, BrowseImageActivity.class);
                        intent.putExtra("groupName", getString(R.string.receive_images));
                        intent.putExtra("groupPath", ConstData.FASTPASS_DIR);
                        startActivity(intent);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume calls to the analytics agent are paired in these two callbacks, so each
        // visible span of this screen is counted.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
