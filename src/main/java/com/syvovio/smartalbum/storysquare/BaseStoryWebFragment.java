/*
 * Fragment counterpart of the web activity: it hosts a MyWebView in a SwipeRefreshLayout, keeps
 * its root view across view recreation, and loads its url lazily. When the fragment becomes
 * invisible the page is replaced by about:blank, and when it becomes visible with a blank or
 * never-loaded page the stored url is loaded again, so a hidden fragment holds no live page. The
 * back key walks back through the web history. Pull-to-refresh hands the url to MyWebView.refresh,
 * and onDestroy tears down the view and cancels pending requests.
 */
package com.syvovio.smartalbum.storysquare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.dao.StoryHttpDao;
import com.syvovio.smartalbum.tools.NetUtil;

public class BaseStoryWebFragment extends BaseStoryFragment implements
		MyWebView.WebStateListener, MyWebView.WebViewListener, SwipeRefreshLayout.OnRefreshListener {

	protected SwipeRefreshLayout refreshLayout;
	protected MyWebView web;
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public BaseStoryWebFragment(String fragmentName, Context context) {
		super(fragmentName, context);
	}

	public BaseStoryWebFragment() {
		super();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back press is consumed, even with no history or no view: it goes back one page
		// when it can, otherwise clears the history; any other key returns false so the caller can
		// handle it.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (web != null && web.canGoBack()) {
				web.goBack();
			} else if (web != null) {
				web.clearHistory();
			}
			break;

		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Loads directly instead of posting like the activity version, so callers must be on the UI
	 * thread as WebView requires.
	 */
	protected void openUrl(String url) {
		this.url = url;
		if (web != null) {
			web.loadUrl(url);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the view inflated earlier; it is detached from its old parent because a view can
		// have only one parent and the container will add it again.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.fragment_story_web, null);
			web = (MyWebView) rootView.findViewById(R.id.web_view);
			web.setWebStateListener(this);
			web.setWebViewListener(this);
			refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
			refreshLayout.setColorSchemeResources(android.R.color.holo_purple,
					android.R.color.holo_blue_bright,
					android.R.color.holo_orange_light,
					android.R.color.holo_red_light);
			refreshLayout.setOnRefreshListener(this);
		}
		// Marks the views ready so a later visible hint reaches onVisible; a hint that came before
		// this point only produced onInvisible.
		isParepare = true;
		return rootView;
	}

	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		return web.shouldOverrideUrlLoading(view, url);
	}


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		refreshLayout.setRefreshing(true);

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (!view.getSettings().getLoadsImagesAutomatically()) {
			view.getSettings().setLoadsImagesAutomatically(true);
		}
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onTouch(MotionEvent event) {
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {

	}

	protected void refresh() {
		if (web != null && url != null) {
			openUrl(url);
		}
	}

	protected void setJavaScriptObject(Object object, String namespace) {
		web.addJavascriptInterface(object, namespace);
	}

	protected void setJavaScriptObject(Object object) {
		web.addJavascriptInterface(object, object.getClass().getSimpleName());
	}

	@Override
	public void onRefresh() {
		if (NetUtil.canUseNet(mContext)) {
			// Unlike the activity, the reload goes through MyWebView.refresh with the stored url.
			web.refresh(url);
		} else {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onReceivedError(WebView view, WebView view2, int errorCode,
			String description, String failingUrl) {
		refreshLayout.setRefreshing(false);
	}

	@Override
	protected void onVisible() {
		super.onVisible();
		// Reloads only when the page is blank or never loaded, e.g. after onInvisible swapped in
		// about:blank; a page already showing is left as it is.
		if (web != null
				&& ("about:blank".equals(web.getUrl()) || web.getUrl() == null)) {
			web.fixRectMove();
			refresh();
		}
	}
	@Override
	protected void onInvisible() {
		super.onInvisible();
		if (web != null) {
			// Blanks the page while hidden; onVisible recognises about:blank and loads the stored
			// url again.
			web.loadUrl("about:blank");
		}
	}

	@Override
	public void onDestroy() {
		// The web view is removed from its parent and destroyed before the fragment's own
		// teardown, and the field is nulled so later callbacks that check it skip the view.
		if (web != null) {
			((ViewGroup) web.getParent()).removeView(web);
			web.removeAllViews();
			web.destroy();
			web = null;
		}
		StoryHttpDao.getAsyncHttpClient().cancelRequests(mContext, true);
		super.onDestroy();
	}

	protected void showError() {
		if (web != null) {
			web.showError();
		}
	}

	protected void showDataError() {
		if (web != null) {
			web.showDataError();
		}
	}

	protected void showConnectionError() {
		if (web != null) {
			web.showConnectionError();
		}
	}

	protected void showSignError() {
		if (web != null) {
			web.showSignError();
		}
	}

	@Override
	public void onScrollBottom() {

	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {

	}

	@Override
	public void onScrollMore() {

	}
}
