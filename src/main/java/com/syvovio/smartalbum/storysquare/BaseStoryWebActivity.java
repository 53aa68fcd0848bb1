/*
 * Base activity that hosts a MyWebView inside a SwipeRefreshLayout, keeps the last requested url
 * and reloads it on pull-to-refresh. Subclasses call setLayoutRes before onCreate runs, with a
 * layout that contains web_view and refresh_layout. The web view's page callbacks drive the
 * spinner: on when a page starts, off when it finishes or fails, or when no network is available.
 * onDestroy detaches and destroys the web view and cancels pending HTTP requests tied to the
 * context.
 */
package com.syvovio.smartalbum.storysquare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.dao.StoryHttpDao;
import com.syvovio.smartalbum.tools.NetUtil;

public class BaseStoryWebActivity extends BaseActivity implements
		MyWebView.WebStateListener, MyWebView.WebViewListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Layout given to setContentView in onCreate, so it has to be set before the activity is
	 * created.
	 */
	private int layoutRes;

	protected SwipeRefreshLayout refreshLayout;
	protected MyWebView web;
	private String url;

	public int getLayoutRes() {
		return layoutRes;
	}

	public void setLayoutRes(int layoutRes) {
		this.layoutRes = layoutRes;
	}

	/**
	 * The url is stored even when the view is missing, so a later refresh can use it; the load
	 * itself is posted to the view's queue rather than run at once.
	 */
	protected void openUrl(final String url) {
		this.url = url;
		if (web != null) {
			web.post(new Runnable() {
				@Override
				public void run() {
					web.loadUrl(url);
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);
		web = (MyWebView) findViewById(R.id.web_view);
		web.setWebStateListener(this);
		web.setWebViewListener(this);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		refreshLayout.setColorSchemeResources(android.R.color.holo_purple,
				android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		refreshLayout.setOnRefreshListener(this);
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
		// Turns automatic image loading back on if the settings had it off, so images load once
		// the page has finished.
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

	/**
	 * Reloads the stored url without clearing any cache; does nothing before a url has been set.
	 */
	protected void refresh() {
		if (web != null && url != null) {
			openUrl(url);
		}
	}

	/**
	 * Unlike refresh(), drops the in-memory cache first; clearCache(false) keeps the disk files.
	 */
	protected void refresh(final String url) {
		this.url = url;
		if (web != null) {
			web.post(new Runnable() {
				@Override
				public void run() {
					web.clearCache(false);
					web.loadUrl(url);
				}
			});
		}
	}

	protected void setJavaScriptObject(Object object, String namespace) {
		web.addJavascriptInterface(object, namespace);
	}

	protected void setJavaScriptObject(Object object) {
		// Exposes the object to page JavaScript under its simple class name, so an instance of a
		// class named Bridge becomes window.Bridge.
		web.addJavascriptInterface(object, object.getClass().getSimpleName());
	}

	@Override
	public void onRefresh() {
		// Without network the spinner is stopped here, because no page load starts that would stop
		// it in onPageFinished.
		if (NetUtil.canUseNet(mContext)) {
			refresh(url);
		} else {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onReceivedError(WebView view, WebView webView, int errorCode,
			String description, String failingUrl) {
		System.out.println(getClass().getName() + description + "(" + errorCode
				+ ")" + "- " + failingUrl);
		refreshLayout.setRefreshing(false);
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
	protected void onDestroy() {
		((ViewGroup) web.getParent()).removeView(web);
		if (web != null) {
			web.removeAllViews();
			web.destroy();
			web = null;
		}
		// Cancels requests started with this context on the shared HTTP client, interrupting those
		// already running.
		StoryHttpDao.getAsyncHttpClient().cancelRequests(mContext, true);
		super.onDestroy();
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
