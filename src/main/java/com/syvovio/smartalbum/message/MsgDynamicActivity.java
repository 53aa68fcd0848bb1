/*
 * Shows a two-page screen of likes and comments and keeps the local read flags and a
 * delete-selection mode in step with it. The pager's page index chooses the message type from
 * TYPES. Selecting a page marks that type read for the current user. The title-bar button enters
 * or leaves selection mode on the current page by calling JavaScript in that page. A fragment can
 * ask the activity to leave selection mode through toggleCheck. On exit the screen clears the
 * fragments' story cache and asks the message UI to refresh.
 */
package com.syvovio.smartalbum.message;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseFragmentActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.storysquare.BaseStoryFragment;
import com.syvovio.smartalbum.storysquare.SquarePagerAdapter;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.MyToast;
import com.syvovio.smartalbum.widget.NoScrollViewPager;
import com.syvovio.smartalbum.widget.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的故事收到的点赞(41)和评论(42)，两页各由一个StoryCommentFrag从故事服务器取。
 * MSG_TYPE决定先显示哪一页；看过的一页在本地标为已读。
 */
public class MsgDynamicActivity extends BaseFragmentActivity implements View.OnClickListener,
		StoryCommentFrag.RefreshInterface {

	/**
	 * Indexed by pager position: page 0 is type "41" and page 1 is type "42", matching the order
	 * the fragments are added below.
	 */
	private static final String[] TYPES = { "41", "42" };
	private NoScrollViewPager viewPager;
	private List<BaseStoryFragment> fragments = new ArrayList<>();
	private TextView mTvDel;
	private View mBtnDel;
	/**
	 * Whether selection mode is on; onCheckSwitch is the only place that flips it.
	 */
	private boolean isCheckShown = false;
	/**
	 * Set only when selection mode is entered, so leaving it always acts on the page that entered
	 * it, even after the pager has moved.
	 */
	private StoryCommentFrag mChecking; // 处于删除选择的一页

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_dynamic);
		((TextView) findViewById(R.id.center_text)).setText("点赞与评论");
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		mTvDel = (TextView) findViewById(R.id.right_text);
		mTvDel.setText("删除");
		mTvDel.setOnClickListener(this);
		mBtnDel = findViewById(R.id.btn_del);
		mBtnDel.setOnClickListener(this);

		fragments.add(new StoryCommentFrag("赞", this, StoryCommentFrag.TYPE_PRAISE, this));
		fragments.add(new StoryCommentFrag("评论", this, StoryCommentFrag.TYPE_COMMENT, this));
		viewPager = (NoScrollViewPager) findViewById(R.id.pager);
		// With two pages the limit is 1, so both fragments stay alive while the user switches
		// pages.
		viewPager.setOffscreenPageLimit(fragments.size() - 1);
		viewPager.setAdapter(new SquarePagerAdapter<>(getSupportFragmentManager(), fragments));
		((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(viewPager);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Leaves selection mode before the new page is marked read, so a page switch never
				// carries check boxes across.
				toggleCheck(false);
				markRead(position);
			}
		});
		// Any MSG_TYPE other than "42", including a missing extra, opens the likes page.
		viewPager.setCurrentItem("42".equals(getIntent().getStringExtra("MSG_TYPE")) ? 1 : 0);
		// The listener is not called when the pager stays on its first page, so page 0 is marked
		// read here by hand. Page 1 is marked by onPageSelected.
		if (viewPager.getCurrentItem() == 0) {
			markRead(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Clears the fragments' story cache before the screen goes away.
		StoryCommentFrag.clearStoryCache();
		// Asks the message UI to refresh so unread counts shown elsewhere reflect the pages read
		// here.
		MsgController.refreshMsgUI();
		super.onDestroy();
	}

	private void markRead(int position) {
		// Opens a fresh helper for each call and closes it right away, so no database handle
		// outlives the call.
		MsgDBHelper helper = new MsgDBHelper(this);
		helper.updateReadedById(UserUtils.getInstance().getUserID(), TYPES[position]);
		helper.close();
	}

	private StoryCommentFrag current() {
		return (StoryCommentFrag) fragments.get(viewPager.getCurrentItem());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.right_text:
			onCheckSwitch();
			break;
		case R.id.btn_del:
			// Only reachable while the delete button is visible, which happens only in selection
			// mode after mChecking has been set.
			mChecking.loadUrl("javascript:delMessage()");
			break;
		default:
			break;
		}
	}

	/**
	 * 进入/退出删除选择；当前页没有内容时不进入
	 */
	private void onCheckSwitch() {
		// The empty-page check applies only when entering; leaving is always allowed.
		if (!isCheckShown && current().getItemNum() <= 0) {
			MyToast.show(this, "您没有消息，不支持删除操作");
			return;
		}
		isCheckShown = !isCheckShown;
		if (isCheckShown) {
			mChecking = current();
		}
		// The same method both shows and clears the check boxes, depending on the flag just
		// flipped.
		mChecking.loadUrl(isCheckShown ? "javascript:showCheck()" : "javascript:clearCheck()");
		// Refresh on the page is turned off during selection so a reload cannot drop the user's
		// checks.
		mChecking.setRefreshEnabled(!isCheckShown);
		mTvDel.setText(isCheckShown ? "取消" : "删除");
		mBtnDel.setVisibility(isCheckShown ? View.VISIBLE : View.GONE);
	}

	/**
	 * 页面没有内容或换页时，StoryCommentFrag以false通知退出删除选择
	 */
	@Override
	public void toggleCheck(final boolean isShow) {
		// Runs on the UI thread, so the fragment may call this from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Switches only when the requested state differs, so repeated false calls when not
				// selecting do nothing.
				if (isShow != isCheckShown) {
					onCheckSwitch();
				}
			}
		});
	}
}
