/*
 * Shows the images of one folder in a grid and lets the user select and delete them. onCreate
 * reads the folder name and path from the intent and builds an ImageGroup from the app-wide image
 * list, filtered to that folder's files. It passes the group to BrowseImageAdapter. The title-bar
 * option toggles selection mode through refreshView, which slides the bottom delete bar in or out.
 * Confirmed deletes run on a background thread in ImageSet, and its DeleteListener callbacks
 * remove each item from the grid as it goes.
 */
package com.syvovio.smartalbum.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.LoadingDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.gardanex.utils.FileUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BrowseImageActivity extends BaseActivity {
	public final String TAG = getClass().getSimpleName();
	public static Context mContext;
	/**
	 * Static flag that is true only while the grid is flinging; touch scrolling and idle both
	 * clear it.
	 */
	public static boolean mScroll = false;
	private BrowseImageAdapter imageAdapter;
	private GridView gvImages;
	private TextView tvOption;
	private TextView tvTitle;
	private ImageView mNoDataIV;
	private ImageView imgDelete;
	private TextView tvDelete;
	public LoadingDialog mLoadingDialog;
	private LinearLayout layoutDelete;
	public boolean mSelectStatus = false;
	public String groupName, groupPath;
	public static final String GROUPPATH = "groupPath";
	public static final String GROUPNAME = "groupName";

	private ImageGroup currentGroup = null;

	/**
	 * Holds the images chosen for deletion. It is recreated in initData and cleared on every
	 * selection-mode change and after a delete finishes. onDoing indexes into it by progress
	 * count, so its order has to match the order ImageSet deletes in.
	 */
	public static List<ImageItem> deleteImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_browse);
		mContext = this;
		groupName = getIntent().getStringExtra(GROUPNAME);
		groupPath = getIntent().getStringExtra(GROUPPATH);
		initView();
		initData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// 初始化控件
	private void initView() {
		mNoDataIV = (ImageView) findViewById(R.id.datanull_iv);
		tvTitle = (TextView) findViewById(R.id.center_text);
		tvTitle.setText(groupName);
		tvOption = ((TextView) findViewById(R.id.right_text));
		tvOption.setText(R.string.delete);
		tvOption.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectStatus = !mSelectStatus;
				refreshView(mSelectStatus);
			}
		});
		findViewById(R.id.layout_top_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		gvImages = (GridView) findViewById(R.id.gv_images);
		gvImages.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					mScroll = false;
					// Redraws the grid once scrolling stops.
					imageAdapter.notifyDataSetChanged();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mScroll = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					mScroll = true;
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		mLoadingDialog = new LoadingDialog(mContext, true);

		layoutDelete = (LinearLayout) findViewById(R.id.layout_delete);
		layoutDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteImage();
			}
		});
		imgDelete = (ImageView) findViewById(R.id.img_delete);
		tvDelete = (TextView) findViewById(R.id.tv_delete);
	}

	// 初始化数据
	private void initData() {
		deleteImages = new ArrayList<ImageItem>();
		currentGroup = new ImageGroup();
		currentGroup.groupName = groupName;

		List<String> pathList = null;
		// Reads the folder's pictures only when a path was passed; otherwise pathList stays null.
		if (!TextUtils.isEmpty(groupPath)) {
			pathList = FileUtil.getPictures(groupPath);
		}
		currentGroup.imageList = ImageSet.getInstance()
				.filterateListByPath(MyApp.get().allImages, pathList);

		imageAdapter = new BrowseImageAdapter(mContext, currentGroup,
				new GroupSelectListener() {
					@Override
					public void onSelectCount(int selectCount) {
						// Switches the delete bar between its active and disabled look as the
						// selection count moves between zero and more.
						if (selectCount > 0) {
							imgDelete
									.setImageResource(R.drawable.img_delete_selector);
							tvDelete.setTextColor(getResources().getColor(
									R.color.text_red_selector));
						} else {
							imgDelete
									.setImageResource(R.drawable.icon_delete_disable);
							tvDelete.setTextColor(getResources().getColor(
									R.color.pink_disable));
						}
					}
				}, false);
		gvImages.setAdapter(imageAdapter);

		if (currentGroup.imageList.size() == 0) {
			setNodataView();
		}

		// The listener is registered on the shared ImageSet. Its callbacks come from the delete
		// thread, so view changes are posted with runOnUiThread.
		ImageSet.getInstance().registerDeleteListener(new ImageSet.DeleteListener() {

			@Override
			public void onDone() {
				runOnUiThread(new Runnable() {
					public void run() {
						imageAdapter.notifyDataSetChanged();
						imgDelete
								.setImageResource(R.drawable.icon_delete_disable);
						tvDelete.setTextColor(getResources().getColor(
								R.color.pink_disable));
						if (currentGroup.imageList.size() == 0) {
							refreshView(false);
						}
					}
				});
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				// Runs on the calling thread right away, which can be before the posted UI update
				// above has run.
				deleteImages.clear();
			}

			@Override
			public void onDoing(int deleted, int total) {
				try {
					// deleted counts from 1, so progress (3, 10) removes the third selected item.
					// The item is captured before posting because deleteImages may be cleared
					// before the runnable runs. An index out of range is ignored.
					final ImageItem item = deleteImages.get(deleted - 1);
					runOnUiThread(new Runnable() {
						public void run() {
							currentGroup.imageList.remove(item);
							imageAdapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * With nothing selected it only shows a toast. Otherwise a confirmed choice shows the loading
	 * dialog and starts the delete on a new thread, and progress comes back through the listener
	 * set in initData.
	 */
	private void deleteImage() {
		if (deleteImages.size() > 0) {
			ChoiceDialog mDeleteDialog = new ChoiceDialog(mContext,
					new ChoiceDialog.ButtonClickListener() {
						public void onClick(boolean isConfirm) {
							if (isConfirm) {
								mLoadingDialog.show();
								mLoadingDialog
										.setText(R.string.image_delete_doing);
								new Thread(new Runnable() {
									@Override
									public void run() {
										ImageSet.getInstance().deleteImage(
												mContext, deleteImages);
									}
								}).start();
							}
						}
					});
			mDeleteDialog.show();
			mDeleteDialog.setTitle(mContext
					.getString(R.string.image_delete_confirm));
		} else {
			MyToast.show(mContext, R.string.image_select_none);
		}
	}

	/** 无数据时， 界面提示 */
	private void setNodataView() {
		tvOption.setVisibility(View.GONE);
		mNoDataIV.setVisibility(View.VISIBLE);
		layoutDelete.setVisibility(View.GONE);
	}

	/** 选择状态刷新 */
	private void refreshView(boolean select) {
		if (select) {
			if (currentGroup.imageList.size() > 0) {
				tvOption.setText(R.string.cancel);
				tvOption.setVisibility(View.VISIBLE);
				if (layoutDelete.getVisibility() != View.VISIBLE) {
					layoutDelete.startAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.in_from_bottom));
					layoutDelete.setVisibility(View.VISIBLE);
				}
				// Delete starts disabled because the selection was just cleared below.
				imgDelete.setImageResource(R.drawable.icon_delete_disable);
				tvDelete.setTextColor(getResources().getColor(
						R.color.pink_disable));
			} else {
				setNodataView();
			}
		} else {
			currentGroup.selectAll = false;
			currentGroup.selectCount = 0;
			tvOption.setText(R.string.delete);
			if (currentGroup.imageList.size() > 0) {
				tvOption.setVisibility(View.VISIBLE);
			} else {
				setNodataView();
			}
			if (layoutDelete.getVisibility() != View.GONE) {
				layoutDelete.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.out_to_bottom));
				layoutDelete.setVisibility(View.GONE);
			}
		}
		deleteImages.clear();
		imageAdapter.refresh(select);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
