/*
 * Lists the stories a user has collected, pages through them from the server, and lets the user
 * uncollect several at once. getStorys is the only loader: an empty earliestTime means the first
 * page and clears the list, and each reply stores the cursor the server returns for the next call.
 * isBusy and isLoading decide when scrolling may trigger a load. Edit mode, toggled from the title
 * bar, shows a footer with select-all and delete. Deleting calls the service, reloads from the
 * first page and broadcasts a "collect" change through StoryStatusUtils. The activity also listens
 * for those broadcasts, removing stories uncollected elsewhere, and unregisters in onDestroy.
 */
package com.syvovio.smartalbum.owner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.storysquare.JsonResult;
import com.syvovio.smartalbum.storysquare.Story;
import com.syvovio.smartalbum.storysquare.StoryStatusUtils;
import com.syvovio.smartalbum.storysquare.StoryWebActivity;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.MyToast;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MyCollectionActivity extends BaseActivity implements
		View.OnClickListener, StoryStatusUtils.StoryChangeLinstener{
	private ListView mListView;
	private StoryCollectAdapter mAdapter;
	private SwipeRefreshLayout mRefreshLayout;
	private LinearLayout mFooterLL;
	private TextView mDeleteTV, mSelectAllTV, mRightTV;
	private StoryHttpService mService;
	private ImageView mNoDataIV;

	/**
	 * earliestTime is the paging cursor; an empty value means start from the newest page.
	 */
	private String userID, earliestTime = "";
	/**
	 * A reply with fewer ids than this is treated as the last page.
	 */
	private final int PAGE_SIZE = 10;
	/** 是否编辑状态 */
	private boolean isEdit = false;
	private List<StoryCollectItem> mStoryCollectItems = new ArrayList<StoryCollectItem>();
	/** item 是否全选 */
	private boolean isSelectAll = false;
	/** 是否还有更多数据可加载 */
	private boolean isLoading = true;
	/** 是否正忙 */
	private boolean isBusy = false;
	/** 是否有数据 */
	private boolean hasData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycollection);
		// The "userid" extra selects whose collection is shown; when it is missing or empty, the
		// signed-in user's id is used.
		userID = getIntent().getStringExtra("userid");
		if (TextUtils.isEmpty(userID)) {
			userID = UserUtils.getInstance().getUserID();
		}
		initView();
		mAdapter = new StoryCollectAdapter(mContext, mStoryCollectItems);
		mListView.setAdapter(mAdapter);
		mService = new StoryHttpService();
		// 首次加载数据
		mRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				try {
					getStorys();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		setListener();
	}

	/** 初始化View */
	private void initView() {
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		mRefreshLayout.setColorSchemeResources(android.R.color.holo_purple,
				android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		TextView titleTv = (TextView) findViewById(R.id.center_text);
		titleTv.setText(getString(R.string.my_collection));
		mListView = (ListView) findViewById(R.id.collection_lv);
		mFooterLL = (LinearLayout) findViewById(R.id.footer_ll);
		mDeleteTV = (TextView) findViewById(R.id.delete_tv);
		mDeleteTV.setEnabled(false);
		mSelectAllTV = (TextView) findViewById(R.id.select_all_tv);
		mRightTV = (TextView) findViewById(R.id.right_text);
		mRightTV.setText(R.string.delete);
		mRightTV.setVisibility(View.GONE);
		mNoDataIV = (ImageView) findViewById(R.id.datanull_iv);
	}

	private void setListener() {
		StoryStatusUtils.getInstance().addStoryHandlerLinstener(this);
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		mRightTV.setOnClickListener(this);
		mDeleteTV.setOnClickListener(this);
		mSelectAllTV.setOnClickListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mStoryCollectItems directly, since no header views are added to
				// this list.
				final StoryCollectItem item = mStoryCollectItems.get(position);
				if (isEdit) {
					item.setSelect(!item.isSelect());
					mAdapter.notifyDataSetChanged();
					// Recounts selections after each toggle to drive the delete label and the
					// select-all state. With 3 of 5 selected, the labels read "删除(3)" and "全选";
					// with 5 of 5, the select-all label reads "取消全选".
					int selectSize = 0;
					for (StoryCollectItem i : mStoryCollectItems) {
						if (i.isSelect()) {
							selectSize++;
						}
					}
					if (selectSize > 0) {
						mDeleteTV.setEnabled(true);
						mDeleteTV.setText("删除(" + selectSize + ")");
					} else {
						mDeleteTV.setEnabled(false);
						mDeleteTV.setText("删除");
					}
					if (selectSize == mStoryCollectItems.size()) {
						isSelectAll = true;
						mSelectAllTV.setText("取消全选");
					} else {
						isSelectAll = false;
						mSelectAllTV.setText("全选");
					}
				}else {
					// A story with status "0" opens only for its author; anyone else gets a toast
					// instead.
					if (item.getStatus().equals("0")
							&& !item.getAuthorId().equals(
									UserUtils.getInstance().getUserID())) {
						MyToast.show(mContext, "故事未通过审核");
					} else {
						Intent intent = new Intent(mContext,
								StoryWebActivity.class);
						intent.putExtra("storyId", item.getId());
						intent.putExtra("authorId", item.getAuthorId());
						startActivity(intent);
					}
				}
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page only when scrolling has stopped, more pages remain, and no
				// request is in flight.
				if (scrollState == SCROLL_STATE_IDLE && isLoading && !isBusy) {
					// True when the last visible row reaches the adapter's end. For example, first
					// position 5 with 6 children and a count of 11 gives 11 >= 11, which triggers
					// a load.
					if (view.getFirstVisiblePosition() + view.getChildCount() >= view
							.getCount()) {
						try {
							getStorys();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		mRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Clearing the cursor makes getStorys replace the list instead of
						// appending to it.
						earliestTime = "";
						isLoading = true;
						try {
							getStorys();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void getStorys() throws IOException {
		mRefreshLayout.setRefreshing(true);
		// isBusy is reset in both onSuccess and onFailure, so a single request blocks scroll loads
		// until it answers.
		isBusy = true;
		mService.getCollectStorys(mContext, userID, earliestTime,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						mRefreshLayout.setRefreshing(false);
						isBusy = false;
						// Checked before earliestTime is overwritten from the reply, so only a
						// first-page load clears the list.
						if (TextUtils.isEmpty(earliestTime)) {
							mStoryCollectItems.clear();
						}
						// Shown here while nothing has loaded, and hidden again once a non-empty
						// page arrives.
						if (!hasData) {
							mNoDataIV.setVisibility(View.VISIBLE);
						}
						com.syvovio.smartalbum.storysquare.JsonResult jsonResult = JSON
								.parseObject(responseString,
										JsonResult.class);
						if (jsonResult != null) {
							JSONObject dataJson = JSON.parseObject(jsonResult
									.getData());
							if (dataJson != null) {
								earliestTime = dataJson
										.getString("earliestTime");
								JSONArray listJson = dataJson
										.getJSONArray("storyIdList");
								if (listJson != null) {
									// With PAGE_SIZE 10, a reply of 7 ids adds those 7 and stops
									// further scroll loads. A reply of exactly 10 keeps isLoading
									// true; a later reply of 0 ids then ends paging.
									if (listJson.size() < PAGE_SIZE) {
										isLoading = false;
									}
									if (listJson.size() > 0) {
										// 有数据
										hasData = true;
										mRightTV.setVisibility(View.VISIBLE);
										if (isEdit) {
											mFooterLL
													.setVisibility(View.VISIBLE);
										}
										// 加载数据
										for (Object o : listJson) {
											JSONObject jsonObject = (JSONObject) o;
											StoryCollectItem item = new StoryCollectItem();
											item.setId(jsonObject.getString("id"));
											item.setCover(jsonObject
													.getString("face_figure"));
											item.setTitle(jsonObject
													.getString("title"));
											item.setAuthorId(jsonObject
													.getString("authorId"));
											item.setStatus(jsonObject
													.getString("status"));
											JSONArray contentJson = jsonObject
													.getJSONArray("content");
											// Joins the "data" of every content entry whose type
											// is not "1" into one preview string.
											String contentInfo = "";
											for (Object o2 : contentJson) {
												JSONObject contentObj = (JSONObject) o2;
												if (!contentObj.getString(
														"type").equals("1")) {
													contentInfo += contentObj
															.getString("data");
												}
											}
											item.setContent(contentInfo);
											mStoryCollectItems.add(item);
										}
										mNoDataIV.setVisibility(View.GONE);
									}
								} else {
									// 数据已全部加载
									isLoading = false;
								}
							} else {
								// 数据已全部加载
								isLoading = false;
							}
						}

						// Runs even when the reply yields no items, so a cleared first page shows
						// up as an empty list.
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable error) {
						mRefreshLayout.setRefreshing(false);
						isBusy = false;
						// After anything has loaded, failures only show a toast; before that, the
						// empty image is shown instead.
						if (hasData) {
							MyToast.show(mContext, R.string.net_not_connect);
						} else {
							mNoDataIV.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.right_text:
			isEdit = !isEdit;
			if (isEdit) {
				mFooterLL.setVisibility(View.VISIBLE);
				mRightTV.setText(getString(R.string.cancel));
			} else {
				mFooterLL.setVisibility(View.GONE);
				mDeleteTV.setEnabled(false);
				mDeleteTV.setText(getString(R.string.delete));
				mRightTV.setText(getString(R.string.delete));
				isSelectAll = false;
				mSelectAllTV.setText("全选");
			}
			// Selections are cleared both when entering and when leaving edit mode.
			if (mStoryCollectItems.size() > 0) {
				for (StoryCollectItem item : mStoryCollectItems) {
					item.setSelect(false);
				}
				mAdapter.setEdit(isEdit);
				mAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.select_all_tv:
			if (mStoryCollectItems.size() > 0) {
				// Flips every item at once; the delete label then uses the full list size, so 12
				// items give "删除(12)".
				if (isSelectAll) {
					for (StoryCollectItem item : mStoryCollectItems) {
						item.setSelect(false);
						mSelectAllTV.setText("全选");
						mDeleteTV.setEnabled(false);
						mDeleteTV.setText("删除");
					}
				} else {
					for (StoryCollectItem item : mStoryCollectItems) {
						item.setSelect(true);
						mSelectAllTV.setText("取消全选");
						mDeleteTV.setEnabled(true);
						mDeleteTV.setText("删除(" + mStoryCollectItems.size()
								+ ")");
					}
				}
				isSelectAll = !isSelectAll;
				mAdapter.notifyDataSetChanged();
			}
			break;

		case R.id.delete_tv:
			List<String> storyIds = new ArrayList<String>();
			for (StoryCollectItem item : mStoryCollectItems) {
				if (item.isSelect()) {
					storyIds.add(item.getId());
				}
			}
			if (storyIds.size() > 0) {
				// Kept final so the success callback can broadcast each removed id afterwards.
				final String[] storyIdsArray = storyIds.toArray(new String[storyIds.size()]);
				try {
					startDialog("", false);
					mService.cancelCollectStory(mContext, storyIdsArray, UserUtils.getInstance()
							.getUserID(), new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							stopDialog();
							try {
							mDeleteTV.setEnabled(false);
							mDeleteTV.setText("删除");
							// The empty view is shown at once only when every item was selected;
							// the reload that follows repaints the list either way.
							if (isSelectAll) {
								isSelectAll = false;
								mSelectAllTV.setText("全选");
								setNodataView();
							}
								earliestTime = "";
								isLoading = true;
								getStorys();
								for (String id : storyIdsArray) {
									// Each removed id is broadcast as a "collect" change with
									// false, which also reaches this activity's own
									// onHandlerChange.
									StoryStatusUtils.getInstance().notifyHandlerChange(id, "collect", false);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable error) {
							stopDialog();
							MyToast.show(mContext, R.string.platform_net_error);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}

	private void setNodataView() {
		mRightTV.setVisibility(View.GONE);
		mNoDataIV.setVisibility(View.VISIBLE);
		mFooterLL.setVisibility(View.GONE);
	}

	@Override
	public void onHandlerChange(String storyId, String event, boolean isSelect) {
		// Reacts only to uncollect events. It removes the first item with that id and shows the
		// empty view if the list becomes empty.
		if ("collect".equals(event) && !isSelect) {
			StoryCollectItem deleteItem = null;
			for (StoryCollectItem item : mStoryCollectItems) {
				if (item.getId().equals(storyId)) {
					deleteItem = item;
					break;
				}
			}
			if (deleteItem != null) {
				mStoryCollectItems.remove(deleteItem);
				mAdapter.notifyDataSetChanged();
				if (mStoryCollectItems.size() == 0) {
					setNodataView();
				}
			}
		}
	}

	@Override
	public void onDelete(String id) {
	}

	@Override
	public void onUpdate(String id, Story story) {
	}

	@Override
	protected void onDestroy() {
		// Unregisters before teardown so StoryStatusUtils stops calling back into this activity.
		StoryStatusUtils.getInstance().removeStoryHandlerLinstener(this);
		super.onDestroy();
		if (OwnerFragment.mHandler != null) {
			// Message 3 goes to OwnerFragment's static handler when one exists.
			OwnerFragment.mHandler.sendEmptyMessage(3);
		}
	};

	@SuppressWarnings("static-access")
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@SuppressWarnings("static-access")
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
