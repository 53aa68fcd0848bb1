/*
 * Pages through a list of views with a "current / total" counter and optional timed auto-advance.
 * The constructors only inflate the layout. initView must run before setCurrentItem, isAutoScroll
 * or any timer tick, because it looks up the pager and text views and installs the adapter.
 * isAutoScroll starts a Timer whose background task advances mCurrentPage, wrapping to 0, and
 * posts message 80 to mHandler, which moves the pager on the thread that owns the handler. The
 * page listener then keeps the counter and mCurrentPage in step. Detaching stops the timer, and
 * attaching restarts it from mAutoSwitchTime.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScrollPagerView extends FrameLayout {
    private ViewPager mPostPager;
	private Context mContext;
	private TextView mCurrentTV;
	private TextView mTotalTV;
	/**
	 * Zero-based index, shown plus one; written by the timer task, setCurrentItem and the page
	 * listener.
	 */
	private int mCurrentPage = 0;
	private int mTotalSize = 0;
	private MyPagerAdapter mAdapter;
	private Timer mTimer;
	/**
	 * Period in milliseconds, 0 until isAutoScroll(true, …) is called; onAttachedToWindow uses it
	 * to restart scrolling.
	 */
	private int mAutoSwitchTime = 0;

	public ScrollPagerView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.view_story_img, this);
	}

	public ScrollPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.view_story_img, this);
	}
	
	/**
	 * With 5 pages, setCurrentItem(4) shows "5", while setCurrentItem(5) does nothing.
	 */
	public void setCurrentItem(int index) {
		if (index < mTotalSize) {
			mCurrentPage = index;
			mCurrentTV.setText(String.valueOf(mCurrentPage + 1));
			mPostPager.setCurrentItem(mCurrentPage);
		}
	}
	
	/**
	 * A list of 3 views shows total "3" and current "1", and resets to the first page.
	 */
	public void initView(List<View> list) { 
		mTotalSize = list.size();
		mCurrentPage = 0;
		mPostPager = (ViewPager) findViewById(R.id.img_vp);
		mCurrentTV = (TextView) findViewById(R.id.current_tv);
		mTotalTV = (TextView) findViewById(R.id.total_tv);
		mTotalTV.setText(String.valueOf(mTotalSize));
		mCurrentTV.setText(String.valueOf(mCurrentPage + 1));
		
		mAdapter = new MyPagerAdapter(list);
		mPostPager.setAdapter(mAdapter);
		mPostPager.setCurrentItem(mCurrentPage);
		mPostPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
			@Override
			public void onPageSelected(int position) {
				// Syncing here makes the next timer tick continue from the page the user swiped
				// to.
				mCurrentPage = position;
				mCurrentTV.setText(String.valueOf(mCurrentPage + 1));
			}
		});
	}

	public void setPointMarginBottom(int code){
      LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
      	lp.setMargins(0,0,0,code);
      	lp.gravity = Gravity.BOTTOM;
	}
	
	/**
	 * Any previous timer is cancelled first, so only one runs. mSwitchTime is both the first delay
	 * and the period: 3000 gives the first tick after 3 s, then one every 3 s. Passing false does
	 * nothing.
	 */
	public void isAutoScroll(boolean auto,int mSwitchTime){
		if(auto){
			if (mTimer != null) {
				mTimer.cancel();
			}
			mAutoSwitchTime = mSwitchTime;
			Timer timer = new Timer();
			mTimer = timer;
			TimerTask task = new TimerTask(){
	            @Override
	            public void run(){
	            	
	                // The index rises to the last page and then wraps to 0.
	                if (mCurrentPage < mTotalSize - 1)
	                {
	                    mCurrentPage++;
	                }else{	                
	                    mCurrentPage = 0;
	                }
	                // The task runs on the Timer's thread, so the page change is handed to
	                // mHandler. What 80 is the tag that onDetachedFromWindow removes. With 3 pages
	                // at index 2, arg1 becomes 0.
	                Message message = mHandler.obtainMessage();
	                message.what=80;
	                message.arg1 = mCurrentPage;
	                mHandler.sendMessage(message);
            }};
			timer.schedule(task, mSwitchTime, mSwitchTime);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// mTimer is null after a detach, so reattaching restarts scrolling with the last period.
		if (mAutoSwitchTime > 0 && mTimer == null) {
			isAutoScroll(true, mAutoSwitchTime);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// Drops queued page changes so none reaches the pager after detaching.
		mHandler.removeMessages(80);
		super.onDetachedFromWindow();
	}
	
	
	/**
	 * A Handler built without a Looper binds to the thread that constructs this view, and
	 * handleMessage runs there.
	 */
	private Handler mHandler = new Handler(){			
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg.what==80){	
                mPostPager.setCurrentItem(msg.arg1);
			}
		
		}

	};
}
