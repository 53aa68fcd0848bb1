/*
 * Shows the story categories as tabs over a paging view, one StoryListWebFragment per category.
 * The category list is kept as JSON in shared preferences under "cates". initSquare renders that
 * copy right away, then fetches the list from the server, saving any new copy but rendering it
 * only when nothing was cached before. The static handler lets other code rebuild the square,
 * refresh one category or all of them, or lock paging. Login and logout refresh every category.
 */
package com.syvovio.smartalbum.storysquare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseFragment;
import com.syvovio.smartalbum.MainActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.search.SearchActivity;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.NoScrollViewPager;
import com.syvovio.smartalbum.widget.PagerSlidingTabStrip;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 故事广场
 */
public class SquareFragment extends BaseFragment implements UserUtils.UserLoginListener,
		View.OnTouchListener {
	/**
	 * Reassigned on every onCreate; MyHandler holds the fragment weakly, so messages arriving
	 * after it is collected are dropped.
	 */
	public static Handler handler;

	/** 初始化 */
	public static final int MSG_SQUARE_INIT = 1;
	/** 刷新某一栏目 */
	public static final int MSG_REFRESH_CATE = 2;
	/** 刷新全部栏目 */
	public static final int MSG_REFRESH_ALL = 3;

	private static String STORY_CATEGORY = "category";
	private List<StoryCategory> categories = new ArrayList<StoryCategory>();
	private ImageView leftIcon; // 左侧搜索图标
	private ImageView rightIcon; // 右侧发布图标
	private PagerSlidingTabStrip tabs;
	private NoScrollViewPager viewPager;
	private SquarePagerAdapter<BaseStoryFragment> adapter;
	private View rootView; // 缓存Fragment view

	private SharedPref sharedPref;
	private String cates; // 本地缓存的信息
	private StoryHttpService storyHttpService;
	private Context context;

	private List<BaseStoryFragment> fragments;

	/**
	 * The pager starts with a single error page so it has something to show before categories
	 * arrive; renderSquare later replaces it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity();
		handler = new MyHandler(this);
		sharedPref = new SharedPref(context, STORY_CATEGORY);
		cates = sharedPref.getString("cates", "");
		storyHttpService = new StoryHttpService();
		fragments = new ArrayList<BaseStoryFragment>();
		fragments.add(new StoryErrorWebFragment("无", context));
		adapter = new SquarePagerAdapter<BaseStoryFragment>(
				getChildFragmentManager(), fragments);
		UserUtils.getInstance().registerLoginListener(this);
		try {
			initSquare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static class MyHandler extends Handler {
		WeakReference<SquareFragment> handlerReference;

		MyHandler(SquareFragment squareFragment) {
			handlerReference = new WeakReference<SquareFragment>(squareFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			SquareFragment squareFragment = handlerReference.get();
			if (squareFragment != null) {
				switch (msg.what) {
				case MSG_SQUARE_INIT:
					try {
						squareFragment.initSquare();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				// Finds the category by id. For example, with categories A, B, C and msg.obj
				// carrying B's id, currentItem is 1, the pager moves to page 1 and that page is
				// told to refresh. If msg.obj is not a StoryCategory or its id is absent, nothing
				// happens.
				case MSG_REFRESH_CATE:
					int currentItem = -1;
					if (msg.obj != null && msg.obj instanceof StoryCategory) {
						StoryCategory sc = (StoryCategory) msg.obj;
						int i = -1;
						for (StoryCategory tmp : squareFragment.categories) {
							i++;
							if (TextUtils.equals(tmp.getId(), sc.getId())) {
								currentItem = i;
								break;
							}
						}
					}
					// 刷新后移动到指定的栏目页面
					if (-1 != currentItem) {
						squareFragment.viewPager.setCurrentItem(currentItem);
						// The cast relies on renderSquare having replaced the placeholder page
						// with category pages.
						StoryListWebFragment sf = (StoryListWebFragment) squareFragment.fragments
								.get(currentItem);
						if (sf != null && sf.handler != null) {
							sf.handler.sendEmptyMessage(MSG_REFRESH_CATE);
						}
					}
					break;
				case MSG_REFRESH_ALL:
					for (int i = 0; i < squareFragment.categories.size(); i++) {
						StoryListWebFragment sf = (StoryListWebFragment) squareFragment.fragments.get(i);
						if (sf != null && sf.handler != null) {
							sf.handler.sendEmptyMessage(MSG_REFRESH_CATE);
						}
					}
					break;
				// Any other message code is a paging lock whose msg.obj must be a Boolean.
				default:
					// 参数就一个
					boolean b = (Boolean) msg.obj;
					squareFragment.viewPager.setNoScroll(b);
					break;
				}
			}
		}
	}

	/**
	 * A parse failure or an empty list leaves the current pages as they are. Otherwise one page is
	 * built per category, and the adapter is attached here only if the view already exists;
	 * otherwise onActivityCreated attaches it.
	 */
	private void renderSquare() {
		try {
			categories = JSONArray.parseArray(cates, StoryCategory.class);
		} catch (Exception e) {
			// 数据转换错误，抛出既不会影响后续操作
			return;
		}
		if (categories != null && categories.size() > 0) {
			fragments.clear();
			for (StoryCategory category : categories) {
				fragments.add(new StoryListWebFragment(category, context));
			}
			if (viewPager != null && tabs != null) {
				viewPager.setAdapter(adapter);
				tabs.setViewPager(viewPager);
				adapter.refreshData(fragments);
			}
		}
	}

	/**
	 * Both outcomes of the request send message 0 to StoryErrorWebFragment's handler when it is
	 * set.
	 */
	private void initSquare() throws IOException {
		if (!TextUtils.isEmpty(cates)) {
			renderSquare();
		}
		storyHttpService.getCategories(getActivity(),
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						if (StoryErrorWebFragment.handler != null) {
							StoryErrorWebFragment.handler
									.sendEmptyMessage(0);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						if (StoryErrorWebFragment.handler != null) {
							StoryErrorWebFragment.handler
									.sendEmptyMessage(0);
						}
						JsonResult ret = null;
						try {
							ret = JSONObject.parseObject(responseString,
									JsonResult.class);
						} catch (Exception e) {

						}
						// A changed list is saved, but the pages are rebuilt from it only when no
						// cached list existed, so with a cache the new categories show on a later
						// initSquare.
						if (ret != null) {
							if (!cates.equals(ret.getData())) {
								sharedPref.putString("cates", ret.getData());
							}
							if (TextUtils.isEmpty(cates)) {
								cates = ret.getData();
								renderSquare();
							}
						} else if (TextUtils.isEmpty(cates)) {
							renderSquare();
						}
						// 不需要处理刷新
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls and detached from its old parent
		// before being returned again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_square, null);
		}

		// 活动表面覆盖层事件处理，响应后的返回true
		rootView.setOnTouchListener(this);
		viewPager = (NoScrollViewPager) rootView.findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
		leftIcon = (ImageView) rootView.findViewById(R.id.left_icon);
		leftIcon.setBackgroundResource(R.drawable.btn_search_selector);
		rightIcon = (ImageView) rootView.findViewById(R.id.right_icon);
		rightIcon.setBackgroundResource(R.drawable.btn_publish_selector);

		// 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootView已经有parent的错误
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		leftIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(getActivity(), SearchActivity.class);
				getActivity().startActivity(in);
			}
		});
		rightIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).startCreateStory();
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps every category page alive off screen; for example, 5 categories give a limit of 4.
		viewPager.setOffscreenPageLimit(categories.size() - 1);
		viewPager.setAdapter(adapter);
		tabs.setViewPager(viewPager);
	}

	/**
	 * Login and logout both reload every category page through MSG_REFRESH_ALL.
	 */
	@Override
	public void onLogin() {
		handler.sendEmptyMessage(MSG_REFRESH_ALL);
	}

	@Override
	public void onLogout() {
		handler.sendEmptyMessage(MSG_REFRESH_ALL);
	}

	/**
	 * Set on the root view, so touches that reach it are consumed there and do not pass to views
	 * behind the fragment.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
