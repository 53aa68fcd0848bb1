/*
 * Shows one author's stories in a WebView page loaded from a local asset. The author is the
 * signed-in user unless a "userid" extra names another user. After the page finishes loading, the
 * activity fetches profile counters and pages of stories through StoryHttpService and pushes the
 * JSON into the page by calling its JavaScript functions. The page calls back into the
 * @JavascriptInterface methods to open details, share, delete, edit, like or collect. Work that
 * needs the UI thread is posted through the static mHandler. Changes announced through
 * StoryStatusUtils update the page's markers and counters, or reload the list.
 */
package com.syvovio.smartalbum.owner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.createstory.CreateStoryActivity;
import com.syvovio.smartalbum.createstory.EditStoryActivity;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.image.SelectImageActivity;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.storysquare.BaseStoryWebActivity;
import com.syvovio.smartalbum.storysquare.JsonResult;
import com.syvovio.smartalbum.storysquare.MyWebView;
import com.syvovio.smartalbum.storysquare.Story;
import com.syvovio.smartalbum.storysquare.StorySearchListActivity;
import com.syvovio.smartalbum.storysquare.StoryStatusUtils;
import com.syvovio.smartalbum.storysquare.StoryWebActivity;
import com.syvovio.smartalbum.tools.NetUtil;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.tools.SocialShare;
import com.syvovio.smartalbum.user.LoginActivity;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MyStoryActivity extends BaseStoryWebActivity implements
		StoryStatusUtils.StoryChangeLinstener {

	/**
	 * Used both as the login_type extra passed to LoginActivity and as the key under which
	 * loginCheck registers its login listener.
	 */
	private String TAG = getClass().getSimpleName();
	/**
	 * Public so code outside this class can post it to the static mHandler; the handler then
	 * reloads the list if the WebView exists.
	 */
	public static final int WHAT_CREATE = 83;
	private final int WHAT_DELETE_SUCCESS = 80;
	private final int WHAT_SHARE = 81;
	private final int WHAT_DELETE = 82;
	/**
	 * Static and reassigned on every onCreate, so it always points at the most recently created
	 * instance; bridge methods post here to get dialog and share work onto the main looper.
	 */
	public static Handler mHandler;
	public final int REQUEST_STORY_SELECTIMAGE = 4;
	/**
	 * Both values are passed to startActivityForResult as request codes, for the edit and detail
	 * screens; onActivityResult has no case for either.
	 */
	private final int RESULT_CODE_REFRESH_ALL = 200;
	private final int RESULT_CODE_REFRESH_PART = 201;

	private Context mContext;
	private String authorID;
	/**
	 * Paging cursor: empty asks for the newest page, and after each non-empty page it holds the
	 * last item's crtime; onRefresh and onNewIntent reset it to empty.
	 */
	private String earliestTime = "";
	private TextView mTitleTV, mCreateTV;
	private RelativeLayout mCreateRL;
	/**
	 * True while another page may exist; cleared when a page has fewer than PAGE_SIZE items or no
	 * list, and set true again in onPageFinished.
	 */
	private boolean isLoading = true;
	private StoryHttpService mService;
	/**
	 * Only compared against the size of each response; the shown requests do not send it.
	 */
	private final int PAGE_SIZE = 5;
	/**
	 * Set before each story request and cleared in both callbacks, so scrolling cannot start a
	 * second request while one is in flight.
	 */
	private boolean isBusy = false;
	/**
	 * Story picked by the page's deleteStory; read later by the confirm dialog and by the
	 * delete-success message.
	 */
	private String mID;
	private ChoiceDialog mChoiceDialog, mDraftDialog;
	private boolean isMe = true;
	/**
	 * Becomes true once any page returned items; later load failures then show a toast instead of
	 * the full connection-error view.
	 */
	private boolean hasData = false;
	/**
	 * Accumulates IDs from every page received and nothing in this class removes them, so each
	 * status request sends all IDs seen so far.
	 */
	private List<String> storyIds;
	private String userName;
	/**
	 * Counters shown by the page's setUserInfo; replaced on each successful profile load and
	 * adjusted locally in onHandlerChange.
	 */
	private JSONObject mUserInfo = new JSONObject();
	/**
	 * Store named "story_data"; its "story" key holds the draft checked by startCreateStory.
	 */
	private SharedPref mSp;
	private String storyID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setLayoutRes(R.layout.activity_mystory);
		super.onCreate(savedInstanceState);
		authorID = getIntent().getStringExtra("userid");
		mContext = this;
		mSp = new SharedPref(mContext, "story_data");
		// Registers this activity as the page's JavaScript object, which makes the
		// @JavascriptInterface methods callable from the page.
		setJavaScriptObject(this);
		storyIds = new ArrayList<>();
		initView();

		// Created after initView, so mChoiceDialog already exists when a WHAT_DELETE message
		// arrives; dispatchMessage is overridden, so every message goes straight to this switch.
		mHandler = new Handler() {
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case WHAT_DELETE_SUCCESS:
					// Broadcasts the deletion of the story in mID; this activity is registered as
					// a listener too, and its onDelete reloads the list.
					StoryStatusUtils.getInstance().notifyDeleteStory(mID);
					break;
				case WHAT_SHARE:
					Bundle bundle = msg.getData();
					String url = bundle.getString("url");
					// The bundle is filled by shareStory; the share platform chooser opens only
					// after the share info is set.
					SocialShare.setShareInfo(bundle.getString("cover"),
							bundle.getString("title"), bundle
									.getString("content"), url);
					SocialShare.selectSharePlatform();
					break;
				case WHAT_DELETE:
					mChoiceDialog.show();
					mChoiceDialog.setTitle("是否删除故事？");
					break;
				case WHAT_CREATE:
					if (web != null) {
						onRefresh();
					}
					break;
				}
			}
		};

		// A missing or empty extra means own stories: authorID becomes the signed-in user's ID,
		// and the create button is visible only in this mode.
		if (TextUtils.isEmpty(authorID)) {
			isMe = true;
			authorID = UserUtils.getInstance().getUserID();
			mTitleTV.setText(getString(R.string.my_story));
			mCreateRL.setVisibility(View.VISIBLE);
		} else {
			mTitleTV.setText("个人主页");
			isMe = false;
			mCreateRL.setVisibility(View.GONE);
		}
		// Story loading starts from onPageFinished, which runs on the main thread only after
		// onCreate returns, so mService and the listener set below are ready by then.
		openUrl("file:///android_asset/story/my_story.html");
		mService = new StoryHttpService();
		setListener();
		SocialShare.initShare(mContext);
	}

	private void initView() {
		mTitleTV = (TextView) findViewById(R.id.center_text);
		mCreateTV = (TextView) findViewById(R.id.create_btn);
		mCreateRL = (RelativeLayout) findViewById(R.id.create_rl);
		// Confirm records a stat and sends the delete for mID; only a successful response posts
		// WHAT_DELETE_SUCCESS. Cancel just dismisses the dialog.
		mChoiceDialog = new ChoiceDialog(mContext,
				new ChoiceDialog.ButtonClickListener() {
					@Override
					public void onClick(boolean isConfirm) {
						if (isConfirm) {
							try {

								StatsData.upload(mContext, "story_module",
										"故事", "删除故事");
								mService.deleteStory(mContext, mID,
										new TextHttpResponseHandler() {
											@Override
											public void onSuccess(
													int statusCode,
													Header[] headers,
													String responseString) {
												mHandler.sendEmptyMessage(WHAT_DELETE_SUCCESS);
											}

											@Override
											public void onFailure(
													int statusCode,
													Header[] headers,
													String responseString,
													Throwable throwable) {

											}
										});
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							mChoiceDialog.dismiss();
						}
					}
				});
	}

	private void setListener() {
		// Paired with the removal in onDestroy.
		StoryStatusUtils.getInstance().addStoryHandlerLinstener(this);
		mCreateTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCreateStory();
			}
		});
		web.setWebStateListener(new MyWebView.WebStateListener() {
			@Override
			public void onScaleChanged(WebView webView, float oldscale,
									float newscale) {

			}

			@Override
			public void onReceivedError(WebView webView,
										WebView view, int errorCode,
										String description, String failingUrl) {

			}

			@Override
			public void onPageStarted(WebView webView,
									String url, Bitmap favicon) {

			}

			@Override
			public void onPageFinished(WebView webView,
										String url) {
				// Viewing another user's stories hides the page footer.
				if (!isMe) {
					if (web != null) {
						web.invokeJsFunc("hideFooter()");
					}
				}
				try {
					// The profile request and the first page request run independently; each is
					// caught separately, so a failure in one does not stop the other.
					getUserInfo();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					// Re-enables paging for a reloaded page; getStorys is called here without
					// checking isBusy.
					isLoading = true;
					getStorys();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
		findViewById(R.id.layout_top_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	public void onRefresh() {
		// Clears the cursor before the base refresh, so the next story request starts again from
		// the newest page.
		earliestTime = "";
		super.onRefresh();
	}

	@JavascriptInterface
	public void getUseableData() {

	}

	@Override
	public void onScrollBottom() {
		// Example: a page of 5 items leaves isLoading true and scrolling fetches more; a page of 3
		// clears it, and further scrolling does nothing.
		if (isLoading && !isBusy) {
			try {
				getStorys();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onScrollMore() {
		// Shares the same guarded path as reaching the bottom.
		onScrollBottom();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds the static share helper to this activity each time it returns to the front.
		SocialShare.setContext(mContext);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@JavascriptInterface
	public void showStoryDetail(String storyId, String authorId, String status) {
		// Another author's story with status "0" only shows a toast; the viewer's own stories open
		// whatever their status.
		if (!authorId.equals(UserUtils.getInstance().getUserID())
				&& "0".equals(status)) {
			MyToast.show(mContext, "故事未通过审核");
		} else {
			Intent intent = new Intent(mContext, StoryWebActivity.class);
			intent.putExtra("storyId", storyId);
			intent.putExtra("authorId", authorId);
			startActivityForResult(intent, RESULT_CODE_REFRESH_PART);
		}
	}

	@JavascriptInterface
	public void showSearchResult(String keywords) {
		Intent i = new Intent(mContext, StorySearchListActivity.class);
		i.putExtra("KEY", keywords);
		startActivity(i);

	}

	@JavascriptInterface
	public void shareStory(String status, String title, String cover,
						String content, String url) {
		// Status "0" blocks sharing. Otherwise the fields are bundled and posted to mHandler,
		// because the chooser is opened from the main looper.
		if (status.equals("0")) {
			MyToast.show(mContext, R.string.share_nopass_notice);
		} else {
			Message msg = mHandler.obtainMessage(WHAT_SHARE);
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putString("cover", cover);
			// Page line breaks become plain newlines for share text, so "a<br>b" becomes "a",
			// newline, "b".
			bundle.putString("content", content.replace("<br>", "\n"));
			bundle.putString("url", url);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	@JavascriptInterface
	public void deleteStory(String storyId, String cateId) {
		// The ID is stored before the message is posted, because the dialog reads mID only when
		// the user confirms.
		mID = storyId;
		mHandler.sendEmptyMessage(WHAT_DELETE);
	}

	@JavascriptInterface
	public void editStory(String storyId) {
		Intent intent = new Intent(mContext, EditStoryActivity.class);
		intent.putExtra("storyId", storyId);
		startActivityForResult(intent, RESULT_CODE_REFRESH_ALL);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String newID = intent.getStringExtra("userid");
		// Only a non-empty ID that differs from the current author switches the page; the switch
		// always selects the other-user mode and reloads from the newest page.
		if (!TextUtils.isEmpty(newID) && !newID.equals(authorID)) {
			authorID = newID;
			earliestTime = "";
			mTitleTV.setText("个人主页");
			isMe = false;
			mCreateRL.setVisibility(View.GONE);
			onRefresh();
		}
	}

	private void getStorys() throws IOException {
		// Shows the spinner and marks a request in flight. The two branches differ only in
		// endpoint: own stories also send the viewer's ID, other users' stories do not.
		refreshLayout.setRefreshing(true);
		isBusy = true;
		if (isMe) {
			mService.getStorysByAuthor(mContext, authorID, UserUtils
					.getInstance().getUserID(), earliestTime,
					new TextHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							refreshLayout.setRefreshing(false);
							isBusy = false;
							Log.e("", "===>" + responseString);
							// The response's data field is itself JSON array text, so it is parsed
							// a second time.
							JsonResult jsonResult = JSON.parseObject(
									responseString, JsonResult.class);
							if (jsonResult != null) {
								JSONArray listJson = JSON.parseArray(jsonResult
										.getData());
								if (listJson != null) {
									// Fewer than PAGE_SIZE items means the end was reached;
									// exactly 5 keeps paging on.
									if (listJson.size() < PAGE_SIZE) {
										isLoading = false;
									}
									if (listJson.size() > 0) {
										hasData = true;
										// The last item's crtime becomes the cursor for the next
										// request, and its member_name titles the screen in
										// other-user mode.
										earliestTime = listJson
												.getJSONObject(
														listJson.size() - 1)
												.getString("crtime");
										userName = listJson
												.getJSONObject(
														listJson.size() - 1)
												.getString("member_name")
												.trim();
										if (!isMe
												&& !TextUtils.isEmpty(userName)) {
											mTitleTV.setText(userName);
										}
									}
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("list", listJson);
									// The JavaScript function is chosen by the mode at the time
									// the response arrives.
									if (isMe) {
										if (web != null) {
											web.invokeJsFunc("moreStorysMe("
													+ jsonObject + ")");
										}
									} else {
										if (web != null) {
											web.invokeJsFunc("moreStorysOther("
													+ jsonObject + ")");
										}
									}
									// Each element is read as an object with an "id" field, and
									// the IDs are added to the running list.
									for (Object object : listJson) {
										JSONObject o = (JSONObject) object;
										storyIds.add(o.getString("id"));
									}
									// Like and collect states are fetched only for a signed-in
									// viewer, for every ID accumulated so far.
									if (UserUtils.getInstance().isUserLogin()) {
										try {
											getStorysStatus(storyIds);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								} else {
									// A data field that does not parse to an array stops further
									// paging.
									isLoading = false;
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							refreshLayout.setRefreshing(false);
							isBusy = false;
							// Once items have been shown, keep them and only show a toast;
							// otherwise replace the content with the error view.
							if (hasData) {
								MyToast.show(mContext, R.string.net_not_connect);
							} else {
								showConnectionError();
							}
						}
					});
		} else {
			mService.getPersonalStorysByAuthor(mContext, authorID, earliestTime,
					new TextHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							refreshLayout.setRefreshing(false);
							isBusy = false;
							Log.e("", "===>" + responseString);
							JsonResult jsonResult = JSON.parseObject(
									responseString, JsonResult.class);
							if (jsonResult != null) {
								JSONArray listJson = JSON.parseArray(jsonResult
										.getData());
								if (listJson != null) {
									if (listJson.size() < PAGE_SIZE) {
										isLoading = false;
									}
									if (listJson.size() > 0) {
										hasData = true;
										earliestTime = listJson
												.getJSONObject(
														listJson.size() - 1)
												.getString("crtime");
										userName = listJson
												.getJSONObject(
														listJson.size() - 1)
												.getString("member_name")
												.trim();
										if (!isMe
												&& !TextUtils.isEmpty(userName)) {
											mTitleTV.setText(userName);
										}
									}
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("list", listJson);
									if (isMe) {
										if (web != null) {
											web.invokeJsFunc("moreStorysMe("
													+ jsonObject + ")");
										}
									} else {
										if (web != null) {
											web.invokeJsFunc("moreStorysOther("
													+ jsonObject + ")");
										}
									}
									for (Object object : listJson) {
										JSONObject o = (JSONObject) object;
										storyIds.add(o.getString("id"));
									}
									if (UserUtils.getInstance().isUserLogin()) {
										try {
											getStorysStatus(storyIds);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								} else {
									isLoading = false;
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							refreshLayout.setRefreshing(false);
							isBusy = false;
							if (hasData) {
								MyToast.show(mContext, R.string.net_not_connect);
							} else {
								showConnectionError();
							}
						}
					});
		}
	}

	/**
	 * 获取用户点赞/收藏 状态
	 *
	 * @param storyIds
	 */
	private void getStorysStatus(List<String> storyIds) throws IOException {
		// Posts the viewer's ID and story IDs; an empty "[]" result is skipped.
		mService.getStoryStatus(mContext, UserUtils.getInstance().getUserID(),
				storyIds, new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						JsonResult jsonResult = JSONObject.parseObject(
								responseString, JsonResult.class);
						if (jsonResult != null) {
							if (jsonResult.getData() != null) {
								if (!TextUtils.equals(jsonResult.getData(),
										"[]")) {
									JSONArray listJson = JSON
											.parseArray(jsonResult.getData());
									if (listJson != null) {
										if (web != null) {
											// The array text is encoded again as a JSON string, so
											// the page receives a quoted string: [{"id":"7"}]
											// arrives as "[{\"id\":\"7\"}]".
											web.invokeJsFunc("setStoryStatus("
													+ JSON.toJSONString(listJson.toJSONString())
													+ ")");
										}
									}
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

					}
				});
	}

	private void getUserInfo() throws IOException {
		if (isMe) {
			// Own page sends the viewer's ID as well; the other branch calls a different endpoint
			// with only the author's ID. Both parse the response the same way.
			mService.getUserPage(mContext, authorID, UserUtils.getInstance().getUserID(),
					new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							JSONObject jsonObject = JSON.parseObject(responseString);
							if (jsonObject != null
									&& jsonObject.getString("code") != null
									&& jsonObject.getString("code").equals("1000")) {
								mUserInfo = new JSONObject();
								// Avatar and nickname come from the signed-in user's local data in
								// both branches.
								mUserInfo.put("avatar", UserUtils.getInstance().getUserAvatar());
								mUserInfo.put("nickname", UserUtils.getInstance().getUserNickName());
								JSONObject info = jsonObject.getJSONObject("data");
								if (info != null) {
									// getIntValue yields 0 for a missing field, so absent counters
									// show as zero.
									mUserInfo.put("collectNum", info.getIntValue("collectNum"));
									mUserInfo.put("commentNum", info.getIntValue("commentNum"));
									mUserInfo.put("praiseNum", info.getIntValue("praiseNum"));
									mUserInfo.put("worksNum", info.getIntValue("worksNum"));
									if (web != null) {
										web.invokeJsFunc("setUserInfo("
												+ mUserInfo.toJSONString() + ")");
									}
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							// A failed profile request only stops the spinner; no error is shown.
							refreshLayout.setRefreshing(false);
						}
					});
		} else {
			mService.getPersonalPage(mContext, authorID,
					new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							JSONObject jsonObject = JSON.parseObject(responseString);
							if (jsonObject != null
									&& jsonObject.getString("code") != null
									&& jsonObject.getString("code").equals("1000")) {
								mUserInfo = new JSONObject();
								mUserInfo.put("avatar", UserUtils.getInstance().getUserAvatar());
								mUserInfo.put("nickname", UserUtils.getInstance().getUserNickName());
								JSONObject info = jsonObject.getJSONObject("data");
								if (info != null) {
									mUserInfo.put("collectNum", info.getIntValue("collectNum"));
									mUserInfo.put("commentNum", info.getIntValue("commentNum"));
									mUserInfo.put("praiseNum", info.getIntValue("praiseNum"));
									mUserInfo.put("worksNum", info.getIntValue("worksNum"));
									if (web != null) {
										web.invokeJsFunc("setUserInfo("
												+ mUserInfo.toJSONString() + ")");
									}
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							refreshLayout.setRefreshing(false);
						}
					});
		}

	}

	@JavascriptInterface
	public void likeStory(String storyId, String cateId, String authorId)
			throws IOException {
		// loginCheck returns true after it has opened the login screen, so every action below runs
		// only for a signed-in user with network access.
		if (!loginCheck()) {
			if (!NetUtil.canUseNet(mContext)) {
				MyToast.show(mContext, R.string.net_not_connect);
				return;
			}
			if (web != null) {
				// The page and other listeners are updated before the request is sent, and both
				// callbacks are empty. JSON.toJSONString quotes and escapes the ID into a
				// JavaScript string literal, so 12 becomes "12".
				web.invokeJsFunc("handlerRespond(" + JSON.toJSONString(storyId)
						+ ",'like',true)");
			}
			StoryStatusUtils.getInstance().notifyHandlerChange(storyId, "like",
					true);
			StatsData.upload(mContext, "story_module", "故事","点赞故事");

			mService.likeStory(mContext, storyId, cateId, UserUtils
					.getInstance().getUserID(), authorId,
					new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {

						}
					});
		}
	}

	@JavascriptInterface
	public void cancelLikeStory(String storyId) throws IOException {
		if (!loginCheck()) {
			if (!NetUtil.canUseNet(mContext)) {
				MyToast.show(mContext, R.string.net_not_connect);
				return;
			}
			StoryStatusUtils.getInstance().notifyHandlerChange(storyId, "like",
					false);
			if (web != null) {
				web.invokeJsFunc("handlerRespond(" + JSON.toJSONString(storyId)
						+ ",'like',false)");
			}
			// Same optimistic pattern as likeStory, with the broadcast made before the page call.
			mService.cancelLikeStory(mContext, storyId, UserUtils.getInstance()
					.getUserID(), new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {

				}
			});
		}
	}

	@JavascriptInterface
	public void collectStory(String storyId, String authorId)
			throws IOException {
		if (!loginCheck()) {
			if (!NetUtil.canUseNet(mContext)) {
				MyToast.show(mContext, R.string.net_not_connect);
				return;
			}
			if (web != null) {
				web.invokeJsFunc("handlerRespond(" + JSON.toJSONString(storyId)
						+ ",'collect',true)");
			}
			StoryStatusUtils.getInstance().notifyHandlerChange(storyId,
					"collect", true);
			StatsData.upload(mContext, "story_module", "故事", "收藏故事");

			mService.collectStory(mContext, storyId, UserUtils.getInstance()
					.getUserID(), authorId, new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {

				}
			});
		}
	}

	@JavascriptInterface
	public void cancelCollectStory(String storyId) throws IOException {
		if (!loginCheck()) {
			if (!NetUtil.canUseNet(mContext)) {
				MyToast.show(mContext, R.string.net_not_connect);
				return;
			}
			if (web != null) {
				web.invokeJsFunc("handlerRespond(" + JSON.toJSONString(storyId)
						+ ",'collect',false)");
			}
			StoryStatusUtils.getInstance().notifyHandlerChange(storyId,
					"collect", false);
			// This endpoint takes an array of IDs; a single ID is wrapped in a one-element array.
			mService.cancelCollectStory(mContext, new String[] { storyId },
					UserUtils.getInstance().getUserID(),
					new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {

						}
					});
		}
	}

	private boolean loginCheck() {
		// Returns true when the user is not signed in. In that case it opens LoginActivity with
		// request code 1 and registers a listener under TAG, whose onLogin fetches states again
		// for every ID seen so far.
		boolean shouldLogin = false;
		if (!UserUtils.getInstance().isUserLogin()) {
			shouldLogin = true;
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("login_type", TAG);
			startActivityForResult(intent, 1);
			UserUtils.getInstance().registerLoginListener(TAG,
					new UserUtils.UserLoginListener() {
						@Override
						public void onLogout() {

						}

						@Override
						public void onLogin() {
							if (storyIds != null && storyIds.size() > 0) {
								try {
									getStorysStatus(storyIds);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					});
		}
		return shouldLogin;
	}

	/**
	 * 故事状态改变
	 *
	 * @param storyId
	 * @param handler
	 * @param isActive
	 */
	@Override
	public void onHandlerChange(String storyId, String handler,
			boolean isActive) {
		// A comment marks the story and adds 1 to commentNum. Any other handler is forwarded to
		// handlerRespond, and only "collect" or "like" also move a counter by one: praiseNum 4
		// with like false becomes 3. The updated counters are then pushed with setUserInfo.
		if (web != null) {
			if ("comment".equals(handler)) {
				web.invokeJsFunc("commentRespond(" + JSON.toJSONString(storyId) + ",1)");
				mUserInfo.put("commentNum",
						mUserInfo.getIntValue("commentNum") + 1);
			} else {
				web.invokeJsFunc("handlerRespond(" + JSON.toJSONString(storyId) + ","
						+ JSON.toJSONString(handler)
						+ "," + Boolean.toString(isActive) + ")");
				if ("collect".equals(handler)) {
					if (isActive) {
						mUserInfo.put("collectNum",
								mUserInfo.getIntValue("collectNum") + 1);
					} else {
						mUserInfo.put("collectNum",
								mUserInfo.getIntValue("collectNum") - 1);
					}
				} else if ("like".equals(handler)) {
					if (isActive) {
						mUserInfo.put("praiseNum",
								mUserInfo.getIntValue("praiseNum") + 1);
					} else {
						mUserInfo.put("praiseNum",
								mUserInfo.getIntValue("praiseNum") - 1);
					}
				}
			}
			if (web != null) {
				web.invokeJsFunc("setUserInfo("
						+ mUserInfo.toJSONString() + ")");
			}
		}
	}

	/**
	 * 故事删除
	 *
	 * @param storyId
	 */
	@Override
	public void onDelete(String storyId) {
		// A deletion from anywhere reloads the list from the newest page.
		if (web != null) {
			onRefresh();
		}
	}

	/**
	 * 故事编辑
	 *
	 * @param storyId
	 * @param story
	 */
	@Override
	public void onUpdate(String storyId, Story story) {
		// An edited story also triggers a full reload rather than a change to one entry.
		if (web != null) {
			onRefresh();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters before the base teardown, so later broadcasts do not reach this instance.
		StoryStatusUtils.getInstance().removeStoryHandlerLinstener(this);
		super.onDestroy();
		// OwnerFragment's handler is static and may be null; message 3 is sent only when it
		// exists.
		if (OwnerFragment.mHandler != null) {
			OwnerFragment.mHandler.sendEmptyMessage(3);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_STORY_SELECTIMAGE:
				// Picker results open the create screen only when OK and the app-wide selectImages
				// list is non-empty.
				if (resultCode == RESULT_OK) {
					if (MyApp.get().selectImages != null
							&& MyApp.get().selectImages.size() > 0) {
						Intent mIntent = new Intent(this,
								CreateStoryActivity.class);
						startActivity(mIntent);
					}
				}
			break;
		}

		try {
			// Every result, including the picker's, is also offered to the Umeng SSO handler for
			// its request code; any exception is shown as a toast.
			UMSocialService mController = UMServiceFactory.getUMSocialService(
					"com.syvovio.smartalbum");
			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
					requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			MyToast.show(mContext, e.toString());
		}
	}

	private void startCreateStory() {
		// A non-empty "story" value means a draft exists, so the user chooses between continuing
		// it and discarding it.
		String storyStr = mSp.getString("story", "");
		if (!TextUtils.isEmpty(storyStr)) {
			mDraftDialog = new ChoiceDialog(mContext,
					new ChoiceDialog.ButtonClickListener() {
						@Override
						public void onClick(boolean isConfirm) {
							if (isConfirm) {
								startActivity(new Intent(MyStoryActivity.this,
										CreateStoryActivity.class));
								
							} else {
								// Discarding clears the stored draft, then opens the picker for up
								// to 50 images; the result comes back through
								// REQUEST_STORY_SELECTIMAGE.
								mDraftDialog.dismiss();
								mSp.putString("story", "");
								Intent mIntent = new Intent(mContext,
										SelectImageActivity.class);
								mIntent.putExtra(
										SelectImageActivity.MAX_SELECT_NUM, 50);
								startActivityForResult(mIntent,
										REQUEST_STORY_SELECTIMAGE);
							}
						}
					});
			mDraftDialog.show();
			// Title and button labels are set after show() on the dialog instance created for this
			// prompt.
			mDraftDialog.setTitle(R.string.story_edit_notice);
			mDraftDialog.setCancel(R.string.delete);
			mDraftDialog.setConfirm(R.string.edit);
		} else {
			Intent mIntent = new Intent(mContext, SelectImageActivity.class);
			mIntent.putExtra(SelectImageActivity.MAX_SELECT_NUM, 50);
			startActivityForResult(mIntent, REQUEST_STORY_SELECTIMAGE);
		}
	}
}
