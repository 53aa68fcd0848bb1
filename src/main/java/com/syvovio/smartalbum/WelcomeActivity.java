/*
 * Builds one full-size image page and one indicator dot per drawable in PAGES, feeds the pages to
 * a ViewPager, and keeps the dots and the start button in step with the selected page. The start
 * button appears only on the last page. Tapping it opens MainActivity when the action extra was
 * true, and always closes this screen.
 */
package com.syvovio.smartalbum;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvovio.smartalbum.widget.MyPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页：新版本首次启动（action 为 true）时看完进入主界面；从设置打开时看完直接关闭。
 */
public class WelcomeActivity extends BaseActivity {

	private static final int[] PAGES = { R.drawable.welcome_00, R.drawable.welcome_01,
			R.drawable.welcome_02, R.drawable.welcome_03 };
	private LinearLayout pointLayout;
	private boolean bAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welecome);
		// A missing extra means false, so the button only closes the guide.
		bAction = getIntent().getBooleanExtra("action", false);

		List<View> views = new ArrayList<View>();
		pointLayout = (LinearLayout) findViewById(R.id.point_ll);
		for (int res : PAGES) {
			ImageView page = new ImageView(mContext);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			page.setImageResource(res);
			views.add(page);
			ImageView point = new ImageView(mContext);
			// Dots get their image in setPoint, not here, so each dot is blank until setPoint
			// runs.
			point.setPadding(8, 0, 8, 0);
			pointLayout.addView(point);
		}
		final Button btnStart = (Button) findViewById(R.id.start_Button);
		btnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bAction) {
					startActivity(new Intent(mContext, MainActivity.class));
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
				finish();
			}
		});
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new MyPagerAdapter(views));
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setPoint(position);
				// With four pages, only position 3 shows the button.
				btnStart.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
			}
		});
		// onPageSelected isn't called for the first page on setup, so the start state is set by
		// hand: first dot lit, button hidden.
		setPoint(0);
		btnStart.setVisibility(View.GONE);
	}

	private void setPoint(int index) {
		for (int i = 0; i < pointLayout.getChildCount(); i++) {
			((ImageView) pointLayout.getChildAt(i)).setImageResource(
					i == index ? R.drawable.indicators_now : R.drawable.indicators_default);
		}
	}
}
