/*
 * Full-screen image viewer that pages through the static mImageUrls list, starting at the index
 * passed in the intent under POSITION. Callers fill mImageUrls before starting it; the total shown
 * is read once at creation. Each page loads either a remote image through ImageLoader or a local
 * file through BitmapUtils, then scales it to fit the screen. A single tap on an image closes the
 * viewer, the menu key toggles full-screen mode and the title bar, and the back item finishes the
 * activity.
 */
package com.syvovio.smartalbum.storysquare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.tools.BitmapUtils;
import com.syvovio.smartalbum.tools.ScreenUtils;
import com.syvovio.smartalbum.widget.ZoomImageView;
import com.syvovio.smartalbum.widget.ZoomViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DisplayImageActivity extends BaseActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {

	public final String TAG = getClass().getSimpleName();

	public static final String POSITION = "position";
	/**
	 * Shared static list that the adapter reads live; if it changes while the viewer is open, the
	 * pages and the count label, fixed at creation, disagree.
	 */
	public static List<String> mImageUrls = new ArrayList<String>();
	private Context mContext;
	/**
	 * Zero-based index of the current page; the label shows it plus one, e.g. index 0 appears as
	 * 1.
	 */
	private int mPosition = 0;
	private int mCount;
	// 初始化组件
	private ZoomViewPager viewPager;
	// 顶部标题
	private RelativeLayout layoutTop, layoutBack, layoutShare;
	// 索引，数量
	private TextView tvIndex, tvCount;
	// 适配器
	private ViewPagerAdapter mAdapter;
	// 图片池
	private DisplayImageOptions options;
	// 全屏
	private boolean isFullScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_display);
		// Lets the window extend under the status bar; initView then pushes the title bar down by
		// the status bar height.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		mContext = this;
		mPosition = getIntent().getIntExtra(POSITION, 0);
		mCount = mImageUrls.size();
		initView();
		// isFullScreen starts false, so this first call flips it to true and the viewer opens
		// full-screen with the title bar hidden.
		changeFullState();
	}

	/**
	 * 初始化组件
	 */
	private void initView() {

		// 最上面的标题
		layoutTop = (RelativeLayout) findViewById(R.id.layout_top);
		layoutTop.setOnClickListener(this);
		layoutBack = (RelativeLayout) findViewById(R.id.layout_top_back);
		layoutBack.setOnClickListener(this);
		layoutShare = (RelativeLayout) findViewById(R.id.layout_top_right);
		layoutShare.setOnClickListener(this);
		// 布局的返回按钮，当前为第几张图和分享按钮
		((ImageView) findViewById(R.id.right_icon)).setImageResource(R.drawable.img_share);
		tvIndex = (TextView) findViewById(R.id.tv_index);
		tvIndex.setText(String.valueOf(mPosition + 1));
		tvCount = (TextView) findViewById(R.id.tv_count);
		tvCount.setText(String.valueOf(mCount));

		// 图片滑动区域
		viewPager = (ZoomViewPager) findViewById(R.id.view_pager);
		mAdapter = new ViewPagerAdapter();
		viewPager.setAdapter(mAdapter);
		viewPager.setPageMargin(10);
		// Keeps one page on each side alive, so at most three page views exist at once.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setOnPageChangeListener(this);
		viewPager.setEnabled(false);
		// Needs the adapter already set, since the pager cannot move to an index without one.
		viewPager.setCurrentItem(mPosition);

		// ImageLoader图片池设置
		options = new DisplayImageOptions.Builder().cacheOnDisk(true)
				.cacheInMemory(true).showImageOnFail(R.drawable.img_null)
				.showImageOnLoading(R.drawable.img_null)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		// The title bar gets a fixed height and a top margin equal to the status bar height, so
		// under the no-limits flag it sits just below the status bar, not behind it.
		int statusbarheight = ScreenUtils.getStatusHeight(mContext);
		Log.v(TAG, "StatusHeight====>" + statusbarheight);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				(int)getResources().getDimension(R.dimen.value_144)) ;
		params.setMargins(0, statusbarheight, 0, 0);
		layoutTop.setLayoutParams(params);
	}

	/**
	 * 改变大小屏幕显示
	 */
	private void changeFullState() {
		// Flips the flag first and then applies the new state: full-screen hides the status bar,
		// slides the title bar out and uses a black backdrop; the other state reverses each step
		// with a white backdrop.
		isFullScreen = !isFullScreen;
		if (isFullScreen) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			layoutTop.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.out_to_top));
			layoutTop.setVisibility(View.GONE);
			viewPager.setBackgroundColor(getResources().getColor(R.color.black));
		} else {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// Clears only the full-screen bit, leaving other window flags such as no-limits in
			// place.
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			layoutTop.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.in_from_top));
			layoutTop.setVisibility(View.VISIBLE);
			viewPager.setBackgroundColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * A single tap closes the viewer; down and double-tap events are ignored here.
	 */
	com.syvovio.smartalbum.widget.ZoomImageView.OnViewTouchListener mViewTouchListener = new com.syvovio.smartalbum.widget.ZoomImageView.OnViewTouchListener() {

		@Override
		public void onTouchDown(float x, float y) {
		}

		@Override
		public void onSingleTouch() {
			DisplayImageActivity.this.finish();
		}

		@Override
		public void onDoubleTouch() {
		}
	};

	/**
	 * Builds a fresh page view for each position and removes it on destroy; no page views are
	 * recycled.
	 */
	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.layout_image_display, null);
			final ZoomImageView imageView = (ZoomImageView) view
					.findViewById(R.id.img_display);
			// Placeholder that stays when the bitmap never arrives.
			imageView.setImageResource(R.drawable.img_null);
			imageView.setOnViewTouchListener(mViewTouchListener);
			final String imagePath = mImageUrls.get(position);
			// Any path beginning with http, https included, is treated as remote; everything else
			// is read as a local file.
			if (imagePath.startsWith("http")) {
				// Loads asynchronously; failure and cancel do nothing, so the placeholder stays,
				// and on completion the captured imageView gets the scaled bitmap.
				ImageLoader.getInstance().loadImage(
						imagePath, options,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View arg1) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imgPath,
									View view, Bitmap bitmap) {
								if (bitmap != null) {
									Bitmap scaleBmp = scaleBitmap(bitmap);
									imageView.setImageBitmap(scaleBmp);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
			} else {
				// Decoded on the calling UI thread, with the screen area as the second argument,
				// e.g. 1080 times 1920 gives 2073600.
				Bitmap localBmp = BitmapUtils.processBitmap(imagePath, ConstData.ScreenWidth*ConstData.ScreenHeight);
				if (localBmp != null) {
					Bitmap scaleBmp = scaleBitmap(localBmp);
					imageView.setImageBitmap(scaleBmp);
				}
			}
			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public int getCount() {
			return mImageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping
			// existing ones.
			return POSITION_NONE;
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		mPosition = position;
		tvIndex.setText(String.valueOf(mPosition + 1));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses and resumes the analytics session along with the activity.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back item acts; clicks on the title bar or share item fall through and do
		// nothing.
		switch (v.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		default:
			break;
		}
	}


	/**
	 * Scales by the smaller of the width and height ratios so the whole image fits the screen with
	 * its aspect kept; e.g. 2160x1920 on a 1080x1920 screen gives ratios 0.5 and 1.0, so 0.5 and a
	 * 1080x960 result. Smaller images are scaled up the same way, and a zero-sized bitmap is
	 * returned unchanged.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width > 0 && height > 0) {
			float scalH = 0;
			float scalW = 0;
			scalW = (float) (ConstData.ScreenWidth) / width;
			scalH = (float) (ConstData.ScreenHeight) / height;
			float scal = (scalW < scalH) ? scalW : scalH;
			Matrix matrix = new Matrix();
			matrix.postScale(scal, scal);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
					matrix, true);
		}
		return bitmap;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed to toggle full-screen; every other key goes to the base
		// activity.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			changeFullState();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
