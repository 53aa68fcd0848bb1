/*
 * Shows one story's detail page in a WebView built from a bundled HTML asset, and acts as the Java
 * side of that page's script bridge. When the page finishes loading, the story is fetched over
 * HTTP and handed to the page's setStory function. The page then calls loadMoreDataResult, which
 * starts comment paging through the earliestTime/lastPos cursor. Like, collect and comment actions
 * update the local Story and the button highlights first, then broadcast through StoryStatusUtils
 * and fire a request whose reply is ignored. Bridge methods and HTTP callbacks reach the views
 * only through MyHandler messages, web.post or mHandler.
 */
package com.syvovio.smartalbum.storysquare;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.image.NativeImageLoader;
import com.syvovio.smartalbum.imagecache.ImageLoader;
import com.syvovio.smartalbum.owner.MyStoryActivity;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.tools.FileUtils;
import com.syvovio.smartalbum.tools.NetUtil;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.tools.SocialShare;
import com.syvovio.smartalbum.user.LoginActivity;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.MyToast;
import com.syvovio.smartalbum.widget.ScrollPagerView;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 有意思webview
 * 
 */
public class StoryWebActivity extends BaseStoryWebActivity implements View.OnClickListener, UserUtils.UserLoginListener, View.OnFocusChangeListener, StoryStatusUtils.StoryChangeLinstener
{
	/**
	 * Message codes for MyHandler; MSG_SHOW_IMG is handled by mHandler instead.
	 */
	private static final int MSG_REFRESH_ENABLE = 0;
	private static final int MSG_REFRESH_STATUS = 1;
	private static final int MSG_TOGGLE_HANDLER = 10;
	private static final int MSG_TOGGLE_LIKE = 101;
	private static final int MSG_TOGGLE_COLLECT = 102;
	private static final int MSG_TOGGLE_COMMENT = 103;
	private static final int MSG_SHOW_IMG = 105;

	private static final String TAG = StoryWebActivity.class.getName();

	private LinearLayout commentLayout;
	private EditText commentEditText;
	private Button postCommentBtn;

	private RelativeLayout shareHandler, likeHandler, collectHandler, commentHandler, leftBack;
	private ImageView likeIcon, collectIcon, commentIcon;
	private String storyId; // 该条有意思的id

	private String authorId;

	private Story story;
	private Handler handler;
	private StoryHttpService storyHttpService;

	/**
	 * Sent as the paging cursor to getStoryComments; the empty string asks for the first page, and
	 * each non-empty page sets it to the crtime of its last element.
	 */
	private String earliestTime = ""; // 最早的评论时间
	/**
	 * Set once a comment page comes back empty, after which onScrollBottom stops requesting;
	 * onRefresh and a successful post reset it.
	 */
	private boolean noMoreComments = false; // 是否有更多评论

	private boolean isBrosweImage = false; // 是否浏览图片中
	private boolean isComment = false; // 是否评论中
	private boolean isAutoPlay = false; // 是否自动播放

	/**
	 * Read from the intent's refreshSquare extra; when true, onStop sends message 2 to
	 * SquareFragment.handler.
	 */
	private boolean isRefreshSquare = false;

	private RelativeLayout handlerLayout;
	/**
	 * Cleared when the loaded story has status "0"; toggleHandler then leaves the visibility of
	 * the four action buttons untouched.
	 */
	private boolean isShowHandler = true;
	private SharedPref sharedPref;

	/**
	 * Filled by initShare from the sharePlatforms bit mask, in the order WeChat circle then Sina,
	 * so it holds at most two entries.
	 */
	List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();
	/**
	 * True only until the first onResume, so the share-on-open flow in initShare runs once per
	 * activity.
	 */
	private boolean isNeedShare = true;
	/**
	 * Set when two platforms were requested; a later onResume then shares to the second one and
	 * clears the flag.
	 */
	private boolean isShareSecond = false;

	/**
	 * The earliestTime value of the last comment request. getCommentData skips a request whose
	 * cursor equals it, and "-1" stands for no request yet or a failed one.
	 */
	private String lastPos = "-1";

	private int statusbarHeight;

	private ImageLoader mImageLoader;

	private Dialog mStoryImgDialog;

	private View mStoryImgView;

	private ScrollPagerView mPagerView;

	/**
	 * Becomes true once mHandler has built the image pages, so later image views reuse them.
	 */
	private boolean isShowImgs = false;

	/**
	 * The layout resource is set in the constructor so it is in place before onCreate runs.
	 */
	public StoryWebActivity()
	{
		this.setLayoutRes(R.layout.activity_story_web);
		storyHttpService = new StoryHttpService();
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden on entry and pans the window instead of resizing it when the
		// comment box opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		storyId = getIntent().getStringExtra("storyId");
		authorId = getIntent().getStringExtra("authorId");
		// Without an author id the detail request cannot be built. finish() only schedules the
		// close, so the rest of onCreate still runs.
		if (TextUtils.isEmpty(authorId))
		{
			MyToast.show(mContext, "数据获取错误，请稍后重试");
			finish();
		}
		sharedPref = new SharedPref(mContext, "preference_setting");
		isAutoPlay = sharedPref.getBoolean("play_music", false);
		handler = new MyHandler(this);
		// Hands this activity to the base class as the page's script object; a WebView exposes
		// only methods marked @JavascriptInterface to JavaScript.
		setJavaScriptObject(this);
		UserUtils.getInstance().registerLoginListener(TAG, this);
		// Registers for like, collect and comment changes; onDestroy removes the registration.
		StoryStatusUtils.getInstance().addStoryHandlerLinstener(this);

		isRefreshSquare = getIntent().getBooleanExtra("refreshSquare", false);

		mImageLoader = new ImageLoader(mContext, 1024);
		// Both image caches are emptied every time a detail page opens.
		mImageLoader.clearCache();
		NativeImageLoader.getInstance().clearCache();

		initView();
		// The story itself is requested only from onPageFinished, after this asset page has
		// loaded.
		openUrl("file:///android_asset/story/story_detail.html");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SocialShare.setContext(mContext);
		// The first resume runs the optional share-on-open. A later resume finishes the second
		// platform of a two-platform share.
		if (isNeedShare)
		{
			initShare();
			isNeedShare = false;
		}
		else if (isShareSecond)
		{
			if (platforms.size() == 2)
			{
				SocialShare.doShare(platforms.get(1), false);
				isShareSecond = false;
			}
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);

	}

	private void initView()
	{
		commentLayout = (LinearLayout) findViewById(R.id.comment_layout);
		commentEditText = (EditText) findViewById(R.id.comment_text);
		postCommentBtn = (Button) findViewById(R.id.post_comment);

		// 后退
		leftBack = (RelativeLayout) findViewById(R.id.back_handler);

		// 评论，收藏，喜欢
		commentHandler = (RelativeLayout) findViewById(R.id.comment_handler);
		collectHandler = (RelativeLayout) findViewById(R.id.collect_handler);
		likeHandler = (RelativeLayout) findViewById(R.id.like_handler);
		shareHandler = (RelativeLayout) findViewById(R.id.share_handler);
		likeIcon = (ImageView) findViewById(R.id.like_icon);
		collectIcon = (ImageView) findViewById(R.id.collect_icon);
		commentIcon = (ImageView) findViewById(R.id.comment_icon);

		handlerLayout = (RelativeLayout) findViewById(R.id.handler_layout);
		// Moves the action bar down by the status bar height on top of its layout margin; nothing
		// changes while the height is 0.
		if (statusbarHeight > 0)
		{
			android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) handlerLayout.getLayoutParams();
			lp.setMargins(0, lp.topMargin + statusbarHeight, 0, 0);
			handlerLayout.setLayoutParams(lp);
		}

		/* ******************************图片 操作**************************** */

		// 大图 图库
		mStoryImgDialog = new Dialog(mContext, R.style.CustomDialogStyle);

		// The dialog content is inflated once here and attached to the dialog window the first
		// time an image is shown.
		mStoryImgView = LayoutInflater.from(mContext).inflate(R.layout.dialog_story_img, null);
		mStoryImgView.findViewById(R.id.dialog_back_rl).setOnClickListener(this);
		mPagerView = (ScrollPagerView) mStoryImgView.findViewById(R.id.story_img_view);

		postCommentBtn.setOnClickListener(this);
		leftBack.setOnClickListener(this);
		commentHandler.setOnClickListener(this);
		collectHandler.setOnClickListener(this);
		likeHandler.setOnClickListener(this);
		shareHandler.setOnClickListener(this);
		commentEditText.setOnFocusChangeListener(this);
	}

	private void initShare()
	{
		SocialShare.initShare(mContext);
		// Bit mask of platforms: 1 adds WeChat circle and 2 adds Sina. For example, 3 adds both;
		// the first is shared at once and isShareSecond defers the second. A value of 0 shares
		// nothing.
		int sharePlatforms = getIntent().getIntExtra("sharePlatforms", 0);

		if ((sharePlatforms & 1) == 1)
		{
			platforms.add(SHARE_MEDIA.WEIXIN_CIRCLE);
		}
		if ((sharePlatforms & 2) == 2)
		{
			platforms.add(SHARE_MEDIA.SINA);
		}
		if (platforms.size() > 0)
		{
			String mStoryCover = getIntent().getStringExtra("storyCover");
			String mStoryTitle = getIntent().getStringExtra("storyTitle");
			String mStoryContent = getIntent().getStringExtra("storyContent");
			String mStoryUrl = getIntent().getStringExtra("storyUrl");
			SocialShare.setShareInfo(mStoryCover, mStoryTitle, mStoryContent, mStoryUrl);
			SocialShare.doShare(platforms.get(0), false);
			if (platforms.size() == 2)
			{
				isShareSecond = true;
			}
		}
	}

	private void toggleHandler()
	{
		// With isShowHandler false, for a story still under review, the buttons keep their current
		// visibility.
		if (isShowHandler)
		{
			commentHandler.setVisibility(isBrosweImage ? View.GONE : View.VISIBLE);
			collectHandler.setVisibility(isBrosweImage ? View.GONE : View.VISIBLE);
			likeHandler.setVisibility(isBrosweImage ? View.GONE : View.VISIBLE);
			shareHandler.setVisibility(isBrosweImage ? View.GONE : View.VISIBLE);
		}
		// The comment box is shown only while commenting and not while browsing images.
		commentLayout.setVisibility((!isBrosweImage && isComment) ? View.VISIBLE : View.GONE);
	}

	@Override
	@JavascriptInterface
	public void showError()
	{
		// Bridge calls arrive off the UI thread, so the refresh spinner is stopped through the
		// handler and the error view is shown through web.post.
		handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS, (Object) false));
		web.post(new Runnable()
		{
			@Override
			public void run()
			{
				web.showDataError();
			}
		});
	}

	@JavascriptInterface
	public void showCommentError()
	{
		// Stops the spinner and requests comments again. getCommentData sends nothing while the
		// cursor equals lastPos.
		handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS, (Object) false));
		try
		{
			getCommentData(false);
		}
		catch (IOException e)
		{
		}

	}

	/**
	 * Requests the story for the current user and author. On success it checks visibility, records
	 * image URLs, queues the three highlight messages and passes the raw data to the page.
	 */
	private void getStoryData() throws IOException
	{
		storyHttpService.getStoryDetail(mContext, storyId, UserUtils.getInstance().getUserID(), authorId, new MyTextHttpResponseHandler(web)
		{
			@Override
			public void onFailure(int status, Header[] headers, String content, Throwable throwable)
			{
				super.onFailure(status, headers, content, throwable);
				handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS, (Object) false));
			}

			@Override
			protected void onDataRecieve(MyWebView web, JsonResult jsonResult)
			{

				try
				{
					// Any parse failure is turned into null, and the null check below then closes
					// the activity.
					story = JSON.parseObject(jsonResult.getData(), Story.class);
				}
				catch (Exception e)
				{
					story = null;
				}
				try
				{
					if (story == null)
					{
						MyToast.show(mContext, "获取故事出错，请稍后重试");
						finish();
						return;
					}
					// An unreviewed story (status "0") stays open only for its own author; anyone
					// else gets a toast and the activity closes.
					if ("0".equals(story.getStatus()) && !story.getAuthorId().equalsIgnoreCase(UserUtils.getInstance().getUserID()))
					{
						MyToast.show(mContext, "故事未通过审核");
						finish();
						return;
					}
				}
				catch (Exception e)
				{
					showDataError();
					return;
				}
				if ("0".equals(story.getStatus()))
				{
					// The author of an unreviewed story can read it, but the action buttons are
					// not revealed.
					isShowHandler = false;
				}
				// Shared through a static field so DisplayImageActivity reads the same list.
				DisplayImageActivity.mImageUrls = story.getImageList();
				// A flag counts as on only when it is exactly "1"; the highlight changes go
				// through MyHandler because this callback is not tied to the views.
				handler.sendMessage(handler.obtainMessage(MSG_TOGGLE_LIKE, (Object) ("1".equals(story.getIsLiked()))));
				handler.sendMessage(handler.obtainMessage(MSG_TOGGLE_COLLECT, (Object) ("1".equals(story.getIsCollected()))));
				handler.sendMessage(handler.obtainMessage(MSG_TOGGLE_COMMENT, (Object) ("1".equals(story.getIsCommented()))));
				if (web != null)
				{
					// The data string is parsed and printed back as a JSON object literal inside
					// the setStory(...) call.
					web.invokeJsFunc("setStory(" + JSON.parseObject(jsonResult.getData()) + ")");
				}
			}

			@Override
			protected void onDataNull(MyWebView web, JsonResult jsonResult)
			{
				// Code 3001 means the story is deleted or unreviewed, so the activity closes;
				// other empty results use the parent handler's behaviour.
				if (3001 == jsonResult.getCode())
				{
					MyToast.show(mContext, "该故事已删除或未通过审核");
					finish();
				}
				else
				{
					super.onDataNull(web, jsonResult);
				}
			}
		});
	}

	private void toggleLikeHightLight(boolean isLike)
	{
		if (isLike)
		{
			likeHandler.setBackgroundResource(R.drawable.circle_background_active);
			likeIcon.setImageResource(R.drawable.story_detail_like_active);
		}
		else
		{
			likeHandler.setBackgroundResource(R.drawable.circle_background);
			likeIcon.setImageResource(R.drawable.story_detail_like);
		}

	}

	private void toggleCollectHightLight(boolean isCollect)
	{
		if (isCollect)
		{
			collectHandler.setBackgroundResource(R.drawable.circle_background_active);
			collectIcon.setImageResource(R.drawable.story_detail_collect_active);
		}
		else
		{
			collectHandler.setBackgroundResource(R.drawable.circle_background);
			collectIcon.setImageResource(R.drawable.story_detail_collect);
		}
	}

	/**
	 * Both branches set the same icon; only the circle background marks the active state.
	 */
	private void toggleCommentHightLight(boolean isComment)
	{
		if (isComment)
		{
			commentHandler.setBackgroundResource(R.drawable.circle_background_active);
			commentIcon.setImageResource(R.drawable.story_detail_comment);
		}
		else
		{
			commentHandler.setBackgroundResource(R.drawable.circle_background);
			commentIcon.setImageResource(R.drawable.story_detail_comment);
		}
	}

	/**
	 * Fetches one page of comments older than earliestTime and appends it in the page through
	 * moreComments. It is synchronized so the check-and-set of lastPos cannot interleave between
	 * callers.
	 */
	private synchronized void getCommentData(final boolean isNew) throws IOException
	{
		// Example: at the start lastPos is "-1" and earliestTime is "", so the request is sent and
		// lastPos becomes "". A second call before the reply sees "" twice and returns. Once the
		// reply sets earliestTime to a crtime, the next page can go out.
		if (lastPos.equals(earliestTime))
		{
			return;
		}
		else
		{
			lastPos = earliestTime;
		}
		// Without a story id no request is made; only the spinner is stopped.
		if (storyId == null)
		{
			handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS, (Object) false));
			return;
		}
		storyHttpService.getStoryComments(mContext, storyId, earliestTime, new TextHttpResponseHandler()
		{

			@Override
			public void onFailure(int status, Header[] headers, String content, Throwable throwable)
			{
				System.out.println("获取评论 失败");
				// Resetting to "-1" lets the same cursor be requested again after a failure.
				lastPos = "-1";
			}

			@Override
			public void onSuccess(int status, Header[] headers, String result)
			{
				JsonResult jsonResult;
				try
				{
					jsonResult = JSONObject.parseObject(result, JsonResult.class);
				}
				catch (Exception e)
				{
					return;
				}
				if (jsonResult != null)
				{
					JSONObject jsonObject = new JSONObject();
					// Empty data or a literal "[]" marks the end of the comments; otherwise the
					// last element's crtime becomes the next cursor.
					if (!TextUtils.isEmpty(jsonResult.getData()) && !TextUtils.equals(jsonResult.getData(), "[]"))
					{
						JSONArray listJson = JSON.parseArray(jsonResult.getData());

						earliestTime = listJson.getJSONObject(listJson.size() - 1).getString("crtime");
						jsonObject.put("list", listJson);
						if (web != null)
						{
							// The page receives {"list": [...]} plus isNew, which is true after
							// posting a comment and false for ordinary paging.
							web.invokeJsFunc("moreComments(" + jsonObject + "," + isNew + ")");
						}
					}
					else
					{
						noMoreComments = true;
					}
				}
				// After a new comment has reloaded the first page, the next page is requested
				// straight away through onScrollBottom.
				if (isNew)
				{
					onScrollBottom();
				}
			}
		});
	}

	/**
	 * Called by the page once the story is rendered. It updates button visibility, stops the
	 * spinner, starts music if the play_music setting is on and loads the first comment page.
	 */
	@JavascriptInterface
	public void loadMoreDataResult()
	{
		handler.sendEmptyMessage(MSG_TOGGLE_HANDLER);
		handler.sendMessage(handler.obtainMessage(MSG_REFRESH_STATUS, (Object) false));
		if (isAutoPlay)
		{
			if (web != null)
			{
				web.invokeJsFunc("play_music()");
			}
		}

		try
		{
			getCommentData(false);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		try
		{
			// Fetching only after the asset has loaded means setStory and the other page functions
			// exist when invokeJsFunc calls them.
			getStoryData();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called from the page with a zero-based image index. The index travels in arg1 to mHandler,
	 * which builds and shows the dialog on the thread that created it.
	 */
	@JavascriptInterface
	public void browseImage(int postion)
	{
		Message msg = mHandler.obtainMessage(MSG_SHOW_IMG);
		msg.arg1 = postion;
		mHandler.sendMessage(msg);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is handled in order: leave image browsing in the page, close the comment box, step
		// back in WebView history. Only when none applies does the default key handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (isBrosweImage)
			{
				if (web != null)
				{
					web.invokeJsFunc("cancelBroswerImage()");
				}
				return true;
			}
			else if (isComment)
			{
				toggleComment();
				return true;
			}
			else if (web != null && web.canGoBack())
			{
				web.goBack();
				return true;
			}
			else
			{
				web.clearHistory();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With isNew true, getCommentData calls this directly as well as on a scroll to the bottom;
	 * nothing is requested after noMoreComments is set.
	 */
	@Override
	public void onScrollBottom()
	{
		try
		{
			if (!noMoreComments)
			{
				getCommentData(false);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onTouch(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		// The like, collect, comment and post actions go through loginCheck, which opens the login
		// screen and blocks the action when nobody is signed in.
		switch (v.getId())
		{

			case R.id.back_handler:
				if (isBrosweImage)
				{
					if (web != null)
					{
						web.invokeJsFunc("cancelBroswerImage()");
					}
				}
				else
				{
					finish();
				}
				break;
			case R.id.comment_handler:
				// loginCheck returns true when the user is not logged in, so the comment box opens
				// only for a signed-in user.
				if (!loginCheck())
				{
					web.invokeJsFunc("linkComments()");
					toggleComment();
				}
				break;
			case R.id.collect_handler:
				// Like and collect do nothing until getStoryData has filled story; the current
				// "1"/other flag decides between adding and cancelling.
				if (story == null)
				{
					break;
				}
				try
				{
					if ("1".equals((story.getIsCollected())))
					{
						cancelCollectStory(storyId);
					}
					else
					{
						collectStory(storyId, story.getAuthorId());
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				break;
			case R.id.like_handler:
				if (story == null)
				{
					break;
				}
				try
				{
					if ("1".equals(story.getIsLiked()))
					{
						cancelLikeStory(storyId);
					}
					else
					{
						likeStory(storyId, story.getCateId(), story.getAuthorId());
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				break;
			case R.id.share_handler:
				if (story != null)
				{
					String content = story.getTitle();
					// The story's toString() text is used as the share content when non-empty; the
					// title is the fallback.
					if (!TextUtils.isEmpty(story.toString()))
					{
						content = story.toString();
					}
					SocialShare.setShareInfo(story.getCover(), story.getTitle(), content, story.getSharedUrl());
					SocialShare.selectSharePlatform();
				}
				else
				{
					MyToast.show(mContext, "获取分享内容失败");
				}
				break;
			case R.id.post_comment:
				try
				{
					postComment();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				break;

			case R.id.dialog_back_rl:
				mStoryImgDialog.dismiss();
				break;

		}
	}

	/**
	 * Flips isComment and shows or hides the input. Opening it focuses the field and raises the
	 * keyboard; closing it clears focus and hides the keyboard.
	 */
	private void toggleComment()
	{
		isComment = !isComment;
		commentLayout.setVisibility(isComment ? View.VISIBLE : View.GONE);
		commentEditText.setVisibility(isComment ? View.VISIBLE : View.GONE);
		if (isComment)
		{
			commentEditText.setFocusable(true);
			commentEditText.setFocusableInTouchMode(true);
			commentEditText.requestFocus();
			// The keyboard is requested only when a view actually holds focus after requestFocus.
			if (getCurrentFocus() != null)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(commentEditText, InputMethodManager.SHOW_FORCED);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
		else
		{
			commentEditText.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0); // 强制隐藏键盘
		}

	}

	@Override
	public void onRefresh()
	{
		// Resets comment paging so the reload starts again from the newest page; onLogin and
		// onLogout also come through here.
		earliestTime = "";
		lastPos = "-1";
		noMoreComments = false;
		super.onRefresh();
	}

	/**
	 * Optimistic like: with a network, the local flag, broadcast and highlight change first, and
	 * the request's reply is ignored. Without a network only a toast appears. story must already
	 * be loaded.
	 */
	@JavascriptInterface
	public void likeStory(String storyId, String cateId, String authorId) throws IOException
	{
		if (!loginCheck())
		{
			if (!NetUtil.canUseNet(mContext))
			{
				MyToast.show(mContext, R.string.net_not_connect);
				return;
			}
			else
			{
				Message msg = handler.obtainMessage(MSG_TOGGLE_LIKE, (Object) true);
				story.setIsLiked("1");
				// This activity is a registered StoryStatusUtils listener, so the change can come
				// back through onHandlerChange and reach the page as well.
				StoryStatusUtils.getInstance().notifyHandlerChange(story.getId(), "like", true);
				handler.sendMessage(msg);
			}
			StatsData.upload(mContext, "story_module", "故事", "点赞故事");
			storyHttpService.likeStory(mContext, storyId, cateId, UserUtils.getInstance().getUserID(), authorId, new TextHttpResponseHandler()
			{
				@Override
				public void onFailure(int status, Header[] headers, String content, Throwable throwable)
				{
				}

				@Override
				public void onSuccess(int status, Header[] headers, String content)
				{
				}
			});
		}
	}

	@JavascriptInterface
	public void cancelLikeStory(String storyId) throws IOException
	{
		// Mirror of likeStory that clears the flag; no stats event is uploaded here.
		if (!loginCheck())
		{
			if (!NetUtil.canUseNet(mContext))
			{
				MyToast.show(mContext, R.string.net_not_connect);
				return;
			}
			else
			{
				Message msg = handler.obtainMessage(MSG_TOGGLE_LIKE, (Object) false);

				story.setIsLiked("0");
				StoryStatusUtils.getInstance().notifyHandlerChange(story.getId(), "like", false);
				handler.sendMessage(msg);
			}

			storyHttpService.cancelLikeStory(mContext, storyId, UserUtils.getInstance().getUserID(), new TextHttpResponseHandler()
			{
				@Override
				public void onSuccess(int status, Header[] headers, String content)
				{
				}

				@Override
				public void onFailure(int status, Header[] headers, String content, Throwable throwable)
				{
				}
			});
		}
	}

	@JavascriptInterface
	public void collectStory(String storyId, String authorId) throws IOException
	{
		// Optimistic collect with the same order as likeStory: flag, highlight, broadcast, then a
		// request whose reply is ignored.
		if (!loginCheck())
		{
			if (!NetUtil.canUseNet(mContext))
			{
				MyToast.show(mContext, R.string.net_not_connect);
				return;
			}
			else
			{
				story.setIsCollected("1");
				Message msg = handler.obtainMessage(MSG_TOGGLE_COLLECT, (Object) true);
				handler.sendMessage(msg);
				StoryStatusUtils.getInstance().notifyHandlerChange(story.getId(), "collect", true);
			}

			StatsData.upload(mContext, "story_module", "故事", "收藏故事");
			storyHttpService.collectStory(mContext, storyId, UserUtils.getInstance().getUserID(), authorId, new TextHttpResponseHandler()
			{

				@Override
				public void onSuccess(int status, Header[] headers, String content)
				{
				}

				@Override
				public void onFailure(int status, Header[] headers, String content, Throwable throwable)
				{
				}
			});
		}
	}

	@JavascriptInterface
	public void cancelCollectStory(String storyId) throws IOException
	{
		if (!loginCheck())
		{
			if (!NetUtil.canUseNet(mContext))
			{
				MyToast.show(mContext, R.string.net_not_connect);
				return;
			}
			else
			{
				story.setIsCollected("0");
				Message msg = handler.obtainMessage(MSG_TOGGLE_COLLECT, (Object) false);
				handler.sendMessage(msg);
				StoryStatusUtils.getInstance().notifyHandlerChange(story.getId(), "collect", false);
			}
			// The cancel request takes an array of ids; a one-element array is sent.
			storyHttpService.cancelCollectStory(mContext, new String[] { storyId }, UserUtils.getInstance().getUserID(), new TextHttpResponseHandler()
			{
				@Override
				public void onSuccess(int status, Header[] headers, String content)
				{
				}

				@Override
				public void onFailure(int status, Header[] headers, String content, Throwable throwable)
				{
				}
			});
		}
	}

	@JavascriptInterface
	public void showMyStory(final String authorId)
	{
		// Runs on the handler's thread, opens the author's story list and closes this detail page.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent(mContext, MyStoryActivity.class);
				intent.putExtra("userid", authorId);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			}
		});
	}

	@JavascriptInterface
	public void showSearchResult(final String keywords)
	{
		// Opens a search for the keywords tapped in the page; unlike showMyStory this activity
		// stays open.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent(mContext, StorySearchListActivity.class);
				intent.putExtra("KEY", keywords);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			UMSocialService mController = UMServiceFactory.getUMSocialService("com.syvovio.smartalbum");
			/** 使用SSO授权必须添加如下代码 */
			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null)
			{
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
		catch (Exception e)
		{
			MyToast.show(mContext, e.toString());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void postComment() throws IOException
	{
		if (!loginCheck())
		{
			if (!NetUtil.canUseNet(mContext))
			{
				MyToast.show(mContext, R.string.net_not_connect);
				return;
			}

			// The text is URL-encoded before sending. An empty input encodes to "" and is
			// rejected, but text made only of spaces encodes to a non-empty string and passes.
			String commentContent = URLEncoder.encode(commentEditText.getText().toString());
			if ("".equals(commentContent))
			{
				MyToast.show(mContext, "评论内容不能为空");
				return;
			}

			startDialog("", false);
			StatsData.upload(mContext, "story_module", "故事", "评论故事");
			// Uses story's category and author, so story must be loaded. onStart disables the
			// button and onFinish re-enables it and closes the progress dialog.
			storyHttpService.addStoryComment(mContext, storyId, UserUtils.getInstance().getUserID(), commentContent, story.getCateId(), story.getAuthorId(), new TextHttpResponseHandler()
			{

				@Override
				public void onFailure(int status, Header[] headers, String content, Throwable throwable)
				{
					MyToast.show(mContext, "评论失败了，请稍后再试");
				}

				@Override
				public void onStart()
				{
					postCommentBtn.setEnabled(false);
				}

				@Override
				public void onSuccess(int status, Header[] headers, String content)
				{
					JsonResult jsonResult;
					try
					{
						jsonResult = JSON.parseObject(content, JsonResult.class);
					}
					catch (Exception e)
					{
						MyToast.show(mContext, "评论失败,请稍后重试");
						return;
					}
					// Only code 1000 counts as success. The box is closed, paging is reset and the
					// first page is reloaded with isNew true so the new comment appears.
					if (jsonResult.getCode() == 1000)
					{
						commentEditText.setText("");
						toggleComment();
						earliestTime = "";
						lastPos = "-1";
						noMoreComments = false;
						StoryStatusUtils.getInstance().notifyHandlerChange(story.getId(), "comment", true);
						try
						{
							getCommentData(true);
						}
						catch (IOException e)
						{
						}
					}
				}

				@Override
				public void onFinish()
				{
					stopDialog();
					postCommentBtn.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Returns true when nobody is logged in, after starting LoginActivity with this class name as
	 * login_type; callers act only on false.
	 */
	private boolean loginCheck()
	{
		boolean isNotLogin = !UserUtils.getInstance().isUserLogin();
		if (isNotLogin)
		{
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("login_type", TAG);
			startActivity(intent);
		}
		return isNotLogin;
	}

	@Override
	protected void onStop()
	{
		if (isRefreshSquare && SquareFragment.handler != null)
		{
			try
			{
				// Tells the square list to refresh this story's category; failures, including a
				// story that never loaded, are swallowed.
				SquareFragment.handler.sendMessage(SquareFragment.handler.obtainMessage(2, new StoryCategory(story.getCateId())));
			}
			catch (Exception e)
			{
			}
		}
		super.onStop();
	}

	@Override
	public void onLogin()
	{
		onRefresh();
	}

	@Override
	public void onLogout()
	{
		onRefresh();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Losing focus on the input closes an open comment box through toggleComment.
		if (!hasFocus && isComment)
		{
			toggleComment();
		}
	}

	@Override
	protected void onDestroy()
	{
		StoryStatusUtils.getInstance().removeStoryHandlerLinstener(this);
		super.onDestroy();
	}

	@Override
	public void onDelete(String id)
	{
	}

	@Override
	public void onUpdate(String id, Story story)
	{
	}

	@Override
	public void onHandlerChange(String storyId, String handlerName, boolean status)
	{
		// Ids and handler names go through JSON.toJSONString so they reach the script as quoted
		// string literals. A comment change always reports 1, and the others pass their boolean.
		if (this.web != null)
		{
			if ("comment".equals(handlerName))
			{
				web.invokeJsFunc("commentRespond(" + JSON.toJSONString(storyId) + ",1)");
			}
			else
			{
				web.invokeJsFunc("handlerRespond(" + JSON.toJSONString(storyId) + "," + JSON.toJSONString(handlerName) + "," + Boolean.toString(status) + ")");
			}
		}
	}

	/**
	 * Holds the activity weakly, so queued messages do not keep a closed activity alive; once it
	 * has been collected they are dropped. It is created in onCreate, so messages run on the main
	 * thread.
	 */
	private static class MyHandler extends Handler
	{
		WeakReference<StoryWebActivity> handlerReference;

		MyHandler(StoryWebActivity activity)
		{
			this.handlerReference = new WeakReference<StoryWebActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			StoryWebActivity activity = handlerReference.get();
			if (activity != null)
			{
				switch (msg.what)
				{

					case MSG_REFRESH_ENABLE:
						// msg.obj must be a Boolean for every code handled here; each sender boxes
						// one.
						activity.refreshLayout.setEnabled((Boolean) msg.obj);
						break;
					case MSG_REFRESH_STATUS:
						activity.refreshLayout.setRefreshing((Boolean) msg.obj);
						break;
					// 改变handler显示状态
					case MSG_TOGGLE_HANDLER:
						activity.toggleHandler();
						break;

					case MSG_TOGGLE_LIKE:
						activity.toggleLikeHightLight((Boolean) msg.obj);
						break;
					case MSG_TOGGLE_COLLECT:
						activity.toggleCollectHightLight((Boolean) msg.obj);
						break;

					case MSG_TOGGLE_COMMENT:
						activity.toggleCommentHightLight((Boolean) msg.obj);
						break;

				}
			}
		};
	}

	/**
	 * Only MSG_SHOW_IMG is handled, in dispatchMessage itself; this handler is built in the field
	 * initializer and so belongs to the thread that constructs the activity.
	 */
	private Handler mHandler = new Handler()
	{
		public void dispatchMessage(Message msg)
		{
			if (msg.what == MSG_SHOW_IMG)
			{
				// The pages are built only on the first call. After that isShowImgs stays true and
				// later calls only move the pager to msg.arg1 (as the first does) and reshow the dialog.
				if (!isShowImgs)
				{
					List<String> imgUrls = story.getImageList();
					List<View> views = new ArrayList<View>();

					for (String string : imgUrls)
					{

						// Cached images are stored under the MD5 of their URL in
						// ConstData.CACHE_DIR; a cached file is decoded locally, otherwise
						// mImageLoader fetches it into the view.
						String urlId = FileUtils.getMd5ByString(string);
						File file = new File(ConstData.CACHE_DIR, urlId);
						final ImageView iv = new ImageView(mContext);

						if (file.exists())
						{// 本地存在图片.
							// The native loader may return the bitmap at once or deliver it later
							// through the callback, so both paths set the view.
							Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(null, ConstData.CACHE_DIR + urlId, null, new NativeImageLoader.NativeImageCallBack()
							{
								@Override
								public void onImageLoader(Bitmap bitmap, String path)
								{
									if (bitmap != null)
									{
										iv.setImageBitmap(bitmap);
									}
								}
							});
							if (bitmap != null)
							{
								iv.setImageBitmap(bitmap);
							}
						}
						else
						{
							mImageLoader.DisplayImage(string, iv, true, true, 1024);
						}
						views.add(iv);
					}
					mPagerView.initView(views);
					mPagerView.setCurrentItem(msg.arg1);

					// The dialog is shown before its window gets the content and full-width,
					// wrap-height layout.
					mStoryImgDialog.show();
					Window window = mStoryImgDialog.getWindow();
					window.setContentView(mStoryImgView);
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

					window.setAttributes(lp);

					isShowImgs = true;
				}
				else
				{
					mPagerView.setCurrentItem(msg.arg1);
					mStoryImgDialog.show();
				}
			}

		};
	};

}
