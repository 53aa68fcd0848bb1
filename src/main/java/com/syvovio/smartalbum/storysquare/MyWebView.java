/*
 * Extends WebView into a configured page host that native code and page scripts can call into each
 * other through. MyWebViewClient routes link clicks, page start and finish, and load errors back
 * into the protected hooks here, which pass them to an optional WebStateListener. Scroll and touch
 * events go to an optional WebViewListener, which is told when the page reaches its bottom. Native
 * calls into the page (showMsg, setSession, clearAllSession) go through invokeJsFunc, with their
 * string arguments quoted by toJsString, and the error methods switch the view to a bundled 404
 * page.
 */
package com.syvovio.smartalbum.storysquare;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.syvovio.smartalbum.tools.NetUtil;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "ClickableViewAccessibility" })
public class MyWebView extends WebView {
	public interface WebViewListener {
		public void onScrollChanged(int l, int t, int oldl, int oldt);

		public void onScrollBottom();

		public void onScrollMore();

		public void onTouch(MotionEvent event);
	}

	public interface WebStateListener {

		public void onPageFinished(WebView view, String url);

		public void onPageStarted(WebView view, String url, Bitmap favicon);

		public void onReceivedError(WebView view, WebView realView,
				int errorCode, String description, String failingUrl);

		public void onScaleChanged(WebView view, float oldScale, float newScale);
	}

	// Distance from the end of the scroll range that already counts as the bottom; with maxScrollY
	// 1000, any offset from 980 on fires onScrollBottom.
	private final static int SCROLL_THRESHOLD = 20;
	private Context context;
	private String url;
	/**
	 * 用于计算滑动高度
	 */
	private float currentHeight = 0;
	/**
	 * 页面总高度
	 */
	private float contentHeight = 0;

	// Both listeners are optional; every call to them is guarded by a null check.
	private WebViewListener webViewListener;

	private WebStateListener webStateListener;

	/**
	 * 最大纵向滑动距离
	 */
	private int maxScrollY = 0;
	/**
	 * 最大纵向遮罩高度
	 */
	private int maxOverScrollHeight = 100;

	// True once onScrollBottom has fired; the next scroll change clears it and zeroes
	// currentHeight, so the bottom can be reported again.
	private boolean contentBottom = false;

	// Set by preventParentTouchEvent and cleared by onTouchEvent on ACTION_UP or ACTION_CANCEL, so
	// it lasts for one gesture.
	private boolean mPreventParentTouch = false;

	public float getCurrentHeight() {
		return currentHeight;
	}

	// Setting this equal to the current scaled content height stops bottom detection until that
	// height changes, because onScrollChanged only checks the bottom while the two differ.
	public void setCurrentHeight(float currentHeight) {
		this.currentHeight = currentHeight;
	}

	public void setWebStateListener(WebStateListener webStateListener) {
		this.webStateListener = webStateListener;
	}

	public void setWebViewListener(WebViewListener webViewListener) {
		this.webViewListener = webViewListener;
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyWebView(Context context) {
		super(context);
		init(context);
	}

	// Removes three script interfaces by name before the settings are applied, then installs the
	// clients that call this view's protected hooks.
	private void init(Context context) {
		this.context = context;
		// 移除系统注入的javascript接口
		this.removeJavascriptInterface("accessibility");
		this.removeJavascriptInterface("accessibilityaversal");
		this.removeJavascriptInterface("searchBoxJavaBridge_");
		initWebSettings();
		
		// Together with overScrollBy this lets the page be pulled up to maxOverScrollHeight pixels
		// past a vertical edge.
		setOverScrollMode(OVER_SCROLL_ALWAYS);
		setWebViewClient(new MyWebViewClient());
		setWebChromeClient(new MyWebChromeClient());
	}

	private void initWebSettings() {
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);// html内的js生效
		// Checked once per view: without a network the view reads only from the WebView cache.
		if (NetUtil.canUseNet(context)) {
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);// 默认缓存策略
		} else {
			settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);// 只使用缓存
		}
		if (Build.VERSION.SDK_INT > 16) {
			settings.setMediaPlaybackRequiresUserGesture(false);// 音视频播放时，不需要用户进行点击事件触发后，能播放
		}
		settings.setAllowFileAccess(true);// 允许访问本地文件
		// 设置图片是否会自动加载
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			settings.setLoadsImagesAutomatically(true);
		} else {
			// Before KitKat images start off, and onPageFinished turns them on once the page has
			// loaded.
			settings.setLoadsImagesAutomatically(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		if (Build.VERSION.SDK_INT < 18) {
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
	}

	// Throws IllegalStateException for a null or empty URL; otherwise loads it through refresh,
	// which clears the cache first.
	protected void openUrl(String url) {
		this.url = url;
		if (TextUtils.isEmpty(url)) {
			throw new IllegalStateException("访问链接不能为空");
		}
		refresh(this.url);
	}

	// Stores scrollRangeY as maxScrollY for the bottom test in onScrollChanged, and replaces the
	// caller's vertical overscroll limit with maxOverScrollHeight. Until the first call maxScrollY
	// is 0, so the bottom test compares against -20.
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		maxScrollY = scrollRangeY;
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollHeight,
				isTouchEvent);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	// Reports every scroll to the listener, then decides whether the page has reached its bottom.
	// contentHeight is the page height in screen pixels; for example, 2000 content pixels at scale
	// 1.5 give 3000.
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (webViewListener != null) {
			webViewListener.onScrollChanged(l, t, oldl, oldt);
		}
		contentHeight = getContentHeight() * getScale();

		if (getScaleY() != 0 && t != oldl) {// H5中可滚动
			if (contentBottom) {
				contentBottom = false;
				currentHeight = 0;
			}

			if (!contentBottom && currentHeight != contentHeight) {
				// Only growing offsets count, that is, when the finger pushes the page upward.
				if (t - oldt > 0) {// 手指向上滑动
					int bottomPos = maxScrollY - SCROLL_THRESHOLD;
					if (t >= bottomPos) {// 滚动到底部，需要加载更多
						if (webViewListener != null) {
							webViewListener.onScrollBottom();
						}
						currentHeight = contentHeight;
						contentBottom = true;
						System.out.println("到底了! --> " + t);
					}
				}
			}
		}
	}

	// Every navigation is loaded in this view through refresh; returning true tells the WebView
	// the load was handled here.
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		refresh(url);
		return true;
	}

	// Loads of the bundled 404 page are not reported, so the listener only sees content pages.
	protected void onPageStarted(WebView view, String url, Bitmap favicon) {
		System.out.println("webview page started " + url);
		if (webStateListener != null && !url.endsWith("404.html")) {
			webStateListener.onPageStarted(view, url, favicon);
		}
	}

	// Images are switched on here for the pre-KitKat case, and the history is cleared after each
	// page so goBack has no earlier page to return to.
	protected void onPageFinished(WebView view, String url) {
		System.out.println("webview page finished " + url);
		if (!view.getSettings().getLoadsImagesAutomatically()) {
			view.getSettings().setLoadsImagesAutomatically(true);
		}
		if (webStateListener != null && !url.endsWith("404.html")) {
			webStateListener.onPageFinished(view, url);
		}
		this.clearHistory();
	}

	protected void onScaleChanged(WebView view, float oldScale, float newScale) {
		if (webStateListener != null) {
			webStateListener.onScaleChanged(view, oldScale, newScale);
		}
	}

	protected void onReceivedError(WebView view, WebView realView, int errorCode,
			String description, String failingUrl) {
		System.out.println("webview page error " + errorCode);
		if (webStateListener != null) {
			webStateListener.onReceivedError(view, realView, errorCode,
					description, failingUrl);
		}
	}

	protected void refresh() {
		refresh(getUrl());
	}

	// clearCache(true) removes the disk-cached files as well, before every load.
	protected void refresh(String url) {
		this.url = url;
		clearCache(true);
		loadUrl(this.url);
	}

	protected void setJavaScriptObject(Object object, String namespace) {
		addJavascriptInterface(object, namespace);
	}

	// Exposes the object under its simple class name, so an instance of a class named Bridge is
	// reachable from the page as Bridge.
	protected void setJavaScriptObject(Object object) {
		addJavascriptInterface(object, object.getClass().getSimpleName());
	}

	protected void onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		// The page's script waits until the JsResult is resolved. Each button resolves it: confirm
		// here, cancel on the negative button in onJsConfirm; back or a tap outside cancels.
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(
				"确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				}).show();
	}

	// The JsResult is resolved on every way out of the dialog: confirm, the cancel button, or a
	// cancel by back or an outside tap.
	protected void onJsConfirm(WebView view, String url, String message,
			final JsResult result) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(
				"确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				}).show();
	}
	
	   // On ACTION_DOWN fixRectMove runs first, and the listener sees each event before WebView
	   // handles it. While mPreventParentTouch is set, moves ask the parents not to intercept and
	   // are reported as consumed. The end of the gesture hands control back and clears the flag.
	   @SuppressLint("ClickableViewAccessibility")
	    public boolean onTouchEvent(MotionEvent event){
	    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	fixRectMove();
			}
	    	if(webViewListener != null){
	    		webViewListener.onTouch(event);
	    	}
	    	boolean ret = super.onTouchEvent(event);
	        if(mPreventParentTouch){
	        	switch (event.getAction()) {
		           case MotionEvent.ACTION_MOVE:
		        	   this.requestDisallowInterceptTouchEvent(true);//不要让父组件拦截，全部由我来处理
		                ret = true;
		        	   break;
		           case MotionEvent.ACTION_CANCEL:
		           case MotionEvent.ACTION_UP:
		        	   this.requestDisallowInterceptTouchEvent(false);//让父组件来消费事件
		        	   mPreventParentTouch = false;
		        	   break;
		        }
	        }
	        return ret;
	    }


	// Posting to the view's queue runs the script on the UI thread, whatever thread calls this.
	// KitKat and later use evaluateJavascript with no result callback; older versions load a
	// javascript: URL.
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void invokeJsFunc(final String jsStr) {
		this.post(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					evaluateJavascript(jsStr, null);
				} else {
					loadUrl("javascript:" + jsStr);
				}
			}
		});
	}

	public boolean existVerticalScrollbar() {
		return computeVerticalScrollRange() > computeVerticalScrollExtent();
	}

	// Switches to the bundled error page unless it is already shown. It then passes showMsg the
	// ErrorMessage serialized to JSON and quoted again as a JavaScript string, so the page
	// receives JSON text rather than an object.
	public void showError(String msg) {
		if (!getUrl().endsWith("404.html")) {
			loadUrl("file:///android_asset/story/404.html");
		}
		ErrorMessage em = new ErrorMessage(msg);
		invokeJsFunc("showMsg(" + toJsString(JSON.toJSONString(em)) + ")");
	}

	public void showError() {
		if (!getUrl().endsWith("404.html")) {
			loadUrl("file:///android_asset/story/404.html");
		}
	}

	public void showConnectionError() {
		showError("网络连接失败!");
	}

	public void showDataError() {
		showError("获取数据失败!");
	}

	public void showSignError() {
		showError("网络连接失败!");
	}

	public void setSession(String key, String value) {
		invokeJsFunc("setSession(" + toJsString(key) + "," + toJsString(value) + ")");
	}

	// Clears a key by storing an empty string under it through the page's setSession.
	public void clearSession(String key) {
		invokeJsFunc("setSession(" + toJsString(key) + ",'')");
	}

	// Turns any value into a JavaScript string literal. A null becomes the text null, and JSON
	// quoting escapes quotes and backslashes, so a"b becomes "a\"b". U+2028 and U+2029, which JSON
	// allows raw but older JavaScript treats as line ends, are escaped too.
	private static String toJsString(String value) {
		return JSON.toJSONString(String.valueOf(value))
				.replace(String.valueOf((char) 0x2028), "\\u2028")
				.replace(String.valueOf((char) 0x2029), "\\u2029");
	}

	public void clearAllSession() {
		invokeJsFunc("clearAllSession()");
	}

	// Calls WebView's own onScrollChanged with an unchanged position, bypassing the override above
	// so no listener or bottom check runs.
	public void fixRectMove() {
		super.onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
	}
	
	public void preventParentTouchEvent(boolean isTouch){
	    mPreventParentTouch = isTouch;
	}
}
