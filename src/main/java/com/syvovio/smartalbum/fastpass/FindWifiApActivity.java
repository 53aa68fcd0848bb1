/*
 * Receiving side of fast pass: it scans for the sender's hotspot and lists the names it finds.
 * When one is tapped, it joins that hotspot, sends this device's user name to the sender's message
 * server and, if accepted, hands over to ReceiveIMGActivity. A background GetUserWifiAp thread
 * does the scan and posts its list to mHandler. The connect callback starts a MsgClientThread
 * whose reply is also posted to mHandler, so the visible results are applied there. The searching
 * flag is shared by the UI and the scan thread and decides whether a new scan may start; when
 * ReceiveIMGActivity returns, the Wi-Fi connection is closed and this screen finishes.
 */
package com.syvovio.smartalbum.fastpass;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 查找wifiap的Activity
 */
public class FindWifiApActivity extends BaseActivity {

    private TextView mTitleTV;
    private TextView mSearchTV;

    private ImageView circleView;
    private Animation rotateAnimation;// 旋转动画

    private ListView mWifiApLV;
    private List<String> mWifiApList = new ArrayList<String>();
    private WifiApAdapter mAdapter;

    /**
     * Handles the Wi-Fi side: listing candidate hotspots, connecting to one, and closing the
     * connection once receiving is over.
     */
    private MyWIFIManager mWifiAutoConnectManager;// wifi自动连接管理
    /**
     * Each scan waits 1 s first and 2 s more when it comes back empty, so three empty scans make a
     * search of about 9 s before an empty list is shown.
     */
    private static final int SEARCH_COUNT = 3;// 搜索ap次数
    private static final int REFRESH_DELAY = 3000; // 每次搜索完刷新的间隔时间
    private boolean searching = true;// 正处于搜索中

    /**
     * Message codes handled by mHandler: 80 carries the scan list, 81 carries the server's reply
     * string, and 82 reports a failed Wi-Fi connection.
     */
    private final int FIND_WIFI_WHAT = 80;
    private TextView mTipTV;
    private final int CONNECT_SUCCESS_WHAT = 81;
    private final int CONNECT_FAILD_WHAT = 82;
    private final int WIFI_REQUEST_CODE = 1500;// 连接请求返回处理
    /**
     * SSID of the tapped hotspot, kept so that the success branch can pass it on as the wifiapname
     * extra.
     */
    private String mSSID;

    /**
     * 处理搜索结果与连接结果
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // The scan thread passes its results in msg.obj. mWifiApList is replaced and the
                // adapter is notified here, on the UI thread, before the list is shown.
                case FIND_WIFI_WHAT: {
                    // 搜索结束,先显示搜索数据
                    circleView.clearAnimation();// 清除动画
                    mSearchTV.setVisibility(View.VISIBLE);
                    mTipTV.setVisibility(View.INVISIBLE);
                    mWifiApList.clear();
                    mWifiApList.addAll((List<String>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    mWifiApLV.setVisibility(View.VISIBLE);
                    break;
                }
                case CONNECT_SUCCESS_WHAT: {
                    String isSuccess = (String) msg.obj;
                    // Only the exact reply connect_success opens the receive screen. Any other
                    // reply, such as the connect_false the server sends once it already has five
                    // clients, shows the connect_max message.
                    if ("connect_success".equals(isSuccess)) {
                        Intent in = new Intent(FindWifiApActivity.this, ReceiveIMGActivity.class);
                        in.putExtra("wifiapname", mSSID);
                        // Started for a result so that onActivityResult can close the connection
                        // when the receive screen ends.
                        startActivityForResult(in, WIFI_REQUEST_CODE);
                    } else {
                        MyToast.show(FindWifiApActivity.this, R.string.connect_max);
                    }
                    break;
                }
                case CONNECT_FAILD_WHAT: {
                    MyToast.show(FindWifiApActivity.this, R.string.connect_timeout);
                    break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WIFI_REQUEST_CODE) {
            // Any result code from the receive screen leads here: the Wi-Fi connection is closed
            // and this screen finishes.
            mWifiAutoConnectManager.closeNet();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findwifiap);
        mWifiAutoConnectManager = new MyWIFIManager(this);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        LinearInterpolator interpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(interpolator);
        initView();
        // The first scan starts at once; searching is already true, so the search-again button
        // stays hidden and inactive until the scan ends.
        new GetUserWifiAp().start();
    }

    /**
     * 界面初始化
     */
    private void initView() {
        mTitleTV = (TextView) findViewById(R.id.center_text);
        mTitleTV.setText(R.string.fastpass_faceto_receive);
        mSearchTV = (TextView) findViewById(R.id.right_text);
        mSearchTV.setText(R.string.searchagain);
        mSearchTV.setVisibility(View.GONE);
        findViewById(R.id.layout_top_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        circleView = (ImageView) findViewById(R.id.search_circle);
        circleView.startAnimation(rotateAnimation);
        mTipTV = (TextView) findViewById(R.id.tv_tip);
        mSearchTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a scan is running, so no more than one GetUserWifiAp thread runs
                // at a time.
                if (!searching) {
                    mWifiApLV.setVisibility(View.INVISIBLE);
                    searching = true;
                    mSearchTV.setVisibility(View.GONE);
                    mTipTV.setVisibility(View.VISIBLE);
                    circleView.startAnimation(rotateAnimation);
                    new GetUserWifiAp().start();
                }
            }
        });
        mWifiApLV = (ListView) findViewById(R.id.wifiap_lv);
        mAdapter = new WifiApAdapter(this, mWifiApList);
        mWifiApLV.setAdapter(mAdapter);
        mWifiApLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                startDialog(R.string.connecting_server, false);
                // The position indexes mWifiApList, which is the same list the adapter shows, so
                // the tapped row maps straight to its SSID.
                mSSID = mWifiApList.get(pos);
                mWifiAutoConnectManager.connect(mSSID, new MyWIFIManager.ConnectWifiListener() {

                    @Override
                    public void onConnectSuccess(String thisIP, String serverIP) {
                        stopDialog();
                        // 连接成功则发送用户名
                        String userName = UserUtils.getInstance().getUserNickName();
                        // Same naming rule as the home screen: the nickname, or the device model
                        // when the nickname is empty.
                        if (TextUtils.isEmpty(userName)) {
                            userName = Build.MODEL;
                        }
                        // serverIP from the Wi-Fi manager is the address the name is sent to; the
                        // reply line arrives on the client thread and is moved to the UI thread
                        // through mHandler.
                        new MsgClientThread(serverIP, userName, new MsgClientThread.ClientListener() {

                            @Override
                            public void onReceive(String msg) {
                                Message mMsg = mHandler.obtainMessage(CONNECT_SUCCESS_WHAT);
                                mMsg.obj = msg;
                                mHandler.sendMessage(mMsg);
                            }
                        }).start();
                    }

                    @Override
                    public void onConnectFaild() {
                        // The progress dialog is closed on both outcomes before the result is
                        // reported.
                        stopDialog();
                        mHandler.sendEmptyMessage(CONNECT_FAILD_WHAT);
                    }
                });
            }
        });
    }

    /**
     * 查询可获得的ap
     */
    class GetUserWifiAp extends Thread {
        @Override
        public void run() {
            int count = 0;
            List<String> tmpList = new ArrayList<String>();
            // Stops at the first non-empty scan or after SEARCH_COUNT empty ones; searching is
            // also checked, so clearing the flag ends the loop early.
            while (searching && count < SEARCH_COUNT) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tmpList = mWifiAutoConnectManager.getUserWifiAp();
                if (tmpList.size() == 0) {
                    count++;
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // The results are handed to the UI thread in the FIND_WIFI_WHAT message posted below,
            // which replaces the list and notifies the adapter.
            // searching is cleared before the message is posted, so "search again" works as soon
            // as the results appear.
            searching = false;
            Message msg = new Message();
            msg.what = FIND_WIFI_WHAT;
            msg.obj = tmpList;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
