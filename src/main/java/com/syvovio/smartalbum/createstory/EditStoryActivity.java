/*
 * Loads an existing story by the "storyId" intent extra, lets the user change its cover, title,
 * text and image bricks, labels, music and hidden flag, and publishes the changes. Content lives
 * in two lists: mBaseList holds the real bricks (type 0 text, type 1 image), and mShowList, which
 * the list adapter draws, adds null slots around images so text can be inserted there. refreshView
 * copies the show list back into the base list and rebuilds the show list. Network replies and
 * upload steps are posted as messages to mHanlder, which does all resulting UI work. Publishing
 * uploads local images one at a time through upLoadImage, records each remote URL in the app-wide
 * upload map, then sends the story with those URLs to the edit service.
 */
package com.syvovio.smartalbum.createstory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.image.ImageItem;
import com.syvovio.smartalbum.image.NativeImageLoader;
import com.syvovio.smartalbum.image.SelectImageActivity;
import com.syvovio.smartalbum.image.UploadImage;
import com.syvovio.smartalbum.imagecache.ImageLoader;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.storysquare.JsonResult;
import com.syvovio.smartalbum.storysquare.Story;
import com.syvovio.smartalbum.storysquare.StoryBrick;
import com.syvovio.smartalbum.storysquare.StoryStatusUtils;
import com.syvovio.smartalbum.tools.FileUtils;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.tools.SocialShare;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.LoadingDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.syvovio.smartalbum.widget.NoScrollGridView;
import com.syvovio.smartalbum.widget.NoScrollListView;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class EditStoryActivity extends BaseActivity {

	/**
	 * Request codes for the three picker screens; onActivityResult tells their replies apart by
	 * these values.
	 */
	public final int REQUEST_COVER_SELECTIMAGE = 0x01;
	public final int REQUEST_STORY_SELECTIMAGE = 0x02;
	public final int REQUEST_LABLE_SELECTLABLE = 0x03;

	/**
	 * Message codes handled by mHanlder; the three upload codes drive the one-image-at-a-time loop
	 * in upLoadImage, and the others carry network results back to the handler's thread.
	 */
	public final int WHAT_UPLOAD_ERROR = 0x58;
	public final int WHAT_UPLOAD_COMPLETE = 0x59;
	public final int WHAT_UPLOAD_NEXT = 0x5a;

	public final int WHAT_PUBLISH_COMPLETE = 0x5b;
	public final int WHAT_PUBLISH_ERROR = 0x5c;

	public final int WHAT_GETMUSIC_ERROR = 0x5d;
	public final int WHAT_GETMUSIC_SUCCESS = 0x5e;

	public final int WHAT_GETSTORY_SUCCESS = 0x5f;
	public final int WHAT_GETSTORY_FAIL = 0x60;

	/**
	 * Character limits applied by the custom InputFilters installed on mStoryTextEdt when the
	 * title or a text brick is edited.
	 */
	public final int TITLE_TEXT_MAX = 50;
	public final int CONTENT_TEXT_MAX = 1500;

	private StoryHttpService storyService;

	private View mStoryEditView;
	private View mMusicView;
	private View mImgEditView;
	private NoScrollListView mMusicLV;
	private ImageView mMusicIV;
	private RelativeLayout mMusicRL;
	private ImageLoader mImageLoader;
	private RelativeLayout mImgEditCloseBtn;
	private LinearLayout mImgAddBtn;
	private LinearLayout mImgDeleteBtn;
	private ImageView mStoryIMGEdt;
	private Dialog mImgEditDialog;
	private ListView mStoryBrickList;
	private TextView mStoryContentTV;
	private TextView mTitleTV;
	private ImageView mCoverIV;
	private LinearLayout mChangeCoverBtn;
	private EditText mStoryTextEdt;
	private StoryRichEditor mRichEditor;
	private Button mPublishBtn;
	private TextView mAddLableBtn;

	private ImageView mHideIV;
	private TextView mHideTV;

	private TextView mShareTV;
	private LinearLayout mShareLL;

	private LinearLayout mHideNoticeLL;

	private TextView mSortCancleBtn;
	private TextView mSortConfirmBtn;
	private View mSortView;
	private Dialog mSortDialog;
	private DragGridView mSortDragGrid;

	private List<ShareItem> mShareItem;
	private ShareAdapter mShareAdapter;
	/**
	 * Local image paths still to upload, the index of the next one and the list length; the
	 * publish button sets all three and upLoadImage advances mUploadPos.
	 */
	private List<String> mUploadList;
	private int mUploadPos;
	private int mUploadLen;

	private NoScrollGridView mShareGridView;

	private MediaPlayer mMediaPlayer;
	private List<MusicItem> mMusicList;
	private MusicAdapter mMusicAdapter;
	private Dialog mMusicDialog;

	/**
	 * mBaseList holds only real bricks in story order, while mShowList, which the adapter draws,
	 * interleaves null slots; getShowList and getBaseList convert between the two.
	 */
	private StroyBrickAdapter mBrickAdapter;
	private List<StoryBrick> mBaseList;
	/**
	 * Static flag set while the brick list is flinging and passed to the adapter through setBusy.
	 */
	public static boolean mScroll = false;

	private SharedPref mSp;
	/**
	 * Query suffix appended to remote image URLs before they are passed to the image loader, for
	 * the cover and the image-edit preview.
	 */
	public static String mImgOption = "?op=imageView2&mode=3&quality=60&height=500&width=500";

	private LoadingDialog mLoadingDialog;
	private ChoiceDialog mPublishChoiceDialog;
	private ChoiceDialog mChoiceDialog;
	private WordWrapView mWordWrapView;

	private Story mStory;
	private List<StoryBrick> mShowList;
	private ScaleAnimation mSA;
	private AlphaAnimation mAA;
	/**
	 * Index into mShowList of the slot being edited; addTextStoryBrick, addIMGStoryBrick, delete
	 * and confirm all work relative to it.
	 */
	private int pos = 0;
	/**
	 * 0 while a text brick is being edited, 1 while the title is; dialogShow and onConfimClick
	 * branch on this value.
	 */
	private int editType = 0;
	/**
	 * Bricks actually sent on publish, with local image paths swapped for uploaded URLs; cleared
	 * and rebuilt each time WHAT_UPLOAD_COMPLETE is handled.
	 */
	private List<StoryBrick> mIMGUrlList = new ArrayList<StoryBrick>();

	/**
	 * The handler is created with the activity on its thread, so every message below runs there
	 * and may touch views, even when sent from network or upload callbacks.
	 */
	private Handler mHanlder = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPLOAD_COMPLETE:
				mLoadingDialog.show();
				mLoadingDialog.setText(getString(R.string.story_publishing));
				mIMGUrlList.clear();

				// Text bricks pass through unchanged; an image brick whose data is already an http
				// URL is kept, a local path is replaced by its uploaded URL from the map, and a
				// path with no map entry (for example a file that no longer existed and was
				// skipped) is sent as it stands.
				for (StoryBrick storyBrick : mStory.getBricks()) {
					if (storyBrick.getType() == 1) {
						if (storyBrick.getData().startsWith("http://")) {
							mIMGUrlList.add(storyBrick);
						} else {
							if (TextUtils.isEmpty(MyApp.get().mUploadMap
									.get(storyBrick.getData()))) {
								mIMGUrlList.add(storyBrick);
							} else {
								mIMGUrlList.add(new StoryBrick(
										MyApp.get().mUploadMap.get(storyBrick
												.getData()), 1));
							}
						}

					} else {
						mIMGUrlList.add(storyBrick);
					}
				}
				// A locally picked cover is resolved through the same upload map, keyed by its
				// original local path.
				String coverUrl = mStory.getCover();
				if (!coverUrl.startsWith("http://")) {
					coverUrl = MyApp.get().mUploadMap.get(coverUrl);
				}

				// Counters, status and shared URL are sent back as loaded, so the edit keeps the
				// story's existing metadata; the result is routed to WHAT_PUBLISH_COMPLETE or
				// WHAT_PUBLISH_ERROR.
				try {
					storyService.editStory(mContext, mStory.getId(),
							mStory.getCateId(), mStory.getStatus(),
							mStory.getLikeCount(), mStory.getViewCount(),
							mStory.getCollectionCount(),
							mStory.getCommentCount(), UserUtils.getInstance()
									.getUserID(), coverUrl,
							mStory.getTitle(), mIMGUrlList, mStory.getLables(),
							mStory.getMusic(), getImgNum(), mStory.isHide(),
							mStory.getSharedUrl(), new TextHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, String responseString) {
									mHanlder.sendEmptyMessage(WHAT_PUBLISH_COMPLETE);
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString,
										Throwable throwable) {
									mHanlder.sendEmptyMessage(WHAT_PUBLISH_ERROR);
								}
							});

				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
			case WHAT_UPLOAD_NEXT:
				// The progress text shows a 1-based index, for example "2 of 5" when mUploadPos is
				// 1 and mUploadLen is 5.
				mLoadingDialog.setText(getString(
						R.string.story_image_uploading, mUploadPos + 1,
						mUploadLen));
				upLoadImage();
				break;
			case WHAT_UPLOAD_ERROR:
				// On failure the choice dialog offers retry or cancel; retry only dismisses it, so
				// the user taps publish again, which restarts at index 0 while upLoadImage skips
				// paths already mapped to an http URL.
				mLoadingDialog.dismiss();
				mPublishChoiceDialog.show();
				mPublishChoiceDialog.setTitle(R.string.story_publish_notice);
				mPublishChoiceDialog.setCancel(R.string.story_publish_cancle);
				mPublishChoiceDialog.setConfirm(R.string.story_publish_retry);
				break;
			case WHAT_PUBLISH_COMPLETE:
				mLoadingDialog.dismiss();
				MyToast.show(mContext, R.string.story_publish_success);
				// Clears the saved "story" entry in the "story_data" preferences once the edit is
				// accepted.
				mSp.putString("story", "");
				setResult(RESULT_OK);
				// Listeners registered with StoryStatusUtils receive the updated story before this
				// screen closes.
				StoryStatusUtils.getInstance().notifyUpdateStory(
						mStory.getId(), mStory);
				finish();
				if (OwnerFragment.mHandler != null) {
					OwnerFragment.mHandler.sendEmptyMessage(3);
				}
				break;
			case WHAT_PUBLISH_ERROR:
				mLoadingDialog.dismiss();
				mPublishChoiceDialog.show();
				mPublishChoiceDialog.setTitle(R.string.story_publish_notice);
				mPublishChoiceDialog.setCancel(R.string.story_publish_cancle);
				mPublishChoiceDialog.setConfirm(R.string.story_publish_retry);
				break;
			case WHAT_GETMUSIC_ERROR:
				mLoadingDialog.dismiss();
				MyToast.show(mContext, R.string.story_getmusic_error);
				break;
			case WHAT_GETMUSIC_SUCCESS:
				// Shows the music dialog full width at the top of the screen with the shared music
				// view as its content.
				mLoadingDialog.dismiss();

				mMusicDialog.show();
				Window mWindow = mMusicDialog.getWindow();
				mWindow.setContentView(mMusicView);
				WindowManager.LayoutParams lp = mWindow.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				mWindow.setAttributes(lp);
				mWindow.setGravity(Gravity.TOP);
				break;
			case WHAT_GETSTORY_SUCCESS:
				// The story arrives here after getStory replaced mStory with the parsed reply, so
				// every view is filled from that object.
				stopDialog();
				String cover = mStory.getCover();
				if (!TextUtils.isEmpty(cover)) {
					mImageLoader.DisplayImage(cover + mImgOption, mCoverIV,
							true, true, 500);
				}
				if (!TextUtils.isEmpty(mStory.getTitle())) {
					mStory.setTitle(mStory.getTitle());
					mTitleTV.setText(mStory.getTitle());
				}

				// mBaseList now takes the bricks of the loaded story, and stored "<br>" markers in
				// text bricks become newlines for editing.
				mBaseList = mStory.getBricks();
				for (StoryBrick storyBrick : mBaseList) {
					if (storyBrick.getType() == 0) {
						String text = storyBrick.getData();
						storyBrick.setData(text.replace("<br>", "\n"));
					}
				}

				// The show list is built only when there are bricks; the adapter already holds
				// mShowList, so notifying it is enough to redraw.
				if (mBaseList != null && mBaseList.size() != 0) {
					getShowList();
					mStoryContentTV.setVisibility(View.GONE);
					mBrickAdapter.notifyDataSetChanged();
				}
				List<String> lables = mStory.getLables();
				if (lables != null && lables.size() > 0) {
					for (String lable : lables) {
						addLable(lable);
					}
					mAddLableBtn.setText(getString(R.string.lable_edit));
				} else {
					mAddLableBtn.setText(getString(R.string.lable_add));
				}
				
				// Re-applies the hidden state and music icon from the loaded story, replacing the
				// defaults set in initView.
				switchHideView(mStory.isHide());
				if (mStory.getMusic() != null) {
					if (!TextUtils.isEmpty(mStory.getMusic().getTitle())) {
						mMusicIV.setImageResource(R.drawable.story_music_use);
					}
				}
				setPublishBtnState();
				break;
			case WHAT_GETSTORY_FAIL:
				// Retries once: the first failure makes getDataCount 1 and calls getStory again,
				// the second makes it 2, shows a toast and closes the screen.
				getDataCount++;
				if (getDataCount < 2) {
					getStory();
				} else {
					stopDialog();
					MyToast.show(mContext, "内容加载失败，请检查网络");
					finish();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Number of failed detail requests; read only by WHAT_GETSTORY_FAIL.
	 */
	private int getDataCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editstory);
		initView();
		initAnimation();
		mSp = new SharedPref(mContext, "story_data");
		// Both image caches are cleared on entry so images from an earlier screen are not reused.
		mImageLoader = new ImageLoader(mContext, 500);
		mImageLoader.clearCache();
		NativeImageLoader.getInstance().clearCache();
		storyService = new StoryHttpService();
		// The detail request is started before the placeholder story and lists are made; its reply
		// arrives later through mHanlder and then replaces mStory.
		startDialog("加载中", false);
		getStory();
		mBaseList = new ArrayList<StoryBrick>();
		mShowList = new ArrayList<StoryBrick>();
		mStory = new Story();
		mStory.setBricks(mBaseList);
		mBrickAdapter = new StroyBrickAdapter(mContext, mShowList, mImageLoader);
		mStoryBrickList.setAdapter(mBrickAdapter);
		// The first music entry has no id and stands for "no music"; it starts selected, and
		// showMusic relies on the list having one entry until music is fetched.
		mMusicList = new ArrayList<MusicItem>();
		MusicItem nomusic = new MusicItem();
		nomusic.setSelect(true);
		mMusicList.add(nomusic);
		// The player is handed to MusicAdapter and released in onDestroy.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setLooping(true);
		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						for (MusicItem item : mMusicList) {
							item.setPlay(false);
						}
						mMusicAdapter.notifyDataSetChanged();
					}
				});
		mMusicAdapter = new MusicAdapter(mContext, mMusicList, mMediaPlayer);
		mMusicLV.setAdapter(mMusicAdapter);
		setLisener();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Text still in the editor is committed before the picked images are inserted, so
		// addTextStoryBrick may move pos forward and the images land after that text.
		if (requestCode == REQUEST_STORY_SELECTIMAGE) {
			NativeImageLoader.getInstance().clearCache();
			mImageLoader.clearCache();
			boolean isrefresh = false;

			String text = mStoryTextEdt.getText().toString().trim();
			if (!TextUtils.isEmpty(text)) {
				addTextStoryBrick(text);
				isrefresh = true;
			}

			if (resultCode == RESULT_OK) {
				// Picked images come back through the app-wide selectImages list rather than the
				// result intent.
				if (MyApp.get().selectImages != null
						&& MyApp.get().selectImages.size() > 0) {
					List<String> list = new ArrayList<String>();
					for (ImageItem item : MyApp.get().selectImages) {
						list.add(item.imagePath);
					}
					addIMGStoryBrick(list);
					isrefresh = true;
				}
			}
			if (isrefresh) {
				refreshView();
				setPublishBtnState();
			}
			// The editor overlay is hidden whatever the result, even on cancel.
			dialogDissmiss();
		} else if (requestCode == REQUEST_COVER_SELECTIMAGE) {
			NativeImageLoader.getInstance().clearCache();
			mImageLoader.clearCache();
			if (resultCode == RESULT_OK) {
				if (MyApp.get().selectImages != null
						&& MyApp.get().selectImages.size() > 0) {
					// Only the first picked image is used as cover; the local path is stored, and
					// publish later uploads it and looks up its URL.
					String imgPath = MyApp.get().selectImages.get(0).imagePath;
					mStory.setCover(imgPath);
					// A bitmap returned at once is shown directly, and the callback covers one
					// that is delivered later; both ignore null.
					Bitmap bitmap = NativeImageLoader.getInstance()
							.loadNativeImage(null, imgPath,
									new Point(200, 200),
									new NativeImageLoader.NativeImageCallBack() {
										@Override
										public void onImageLoader(Bitmap bitmap,
												String imagePath) {
											if (bitmap == null)
												return;
											mCoverIV.setImageBitmap(bitmap);
										}
									});
					if (bitmap != null) {
						mCoverIV.setImageBitmap(bitmap);
					}
					setPublishBtnState();
				}
			}
		} else if (requestCode == REQUEST_LABLE_SELECTLABLE) {
			if (resultCode == RESULT_OK) {
				// The label screen returns the full new set, so the old label views are removed
				// before the new ones are added.
				List<String> lables = data
						.getStringArrayListExtra("lables");
				mStory.setLables(lables);
				removeLable();
				if (lables != null && lables.size() > 0) {
					for (String lable : lables) {
						addLable(lable);
					}
					mAddLableBtn.setText(getString(R.string.lable_edit));
				} else {
					mAddLableBtn.setText(getString(R.string.lable_add));
				}
			}
		}
	}

	private void initView() {
		mMusicRL = (RelativeLayout) findViewById(R.id.music_rl);
		mMusicIV = (ImageView) findViewById(R.id.music_iv);

		// view1 becomes the list header (cover, title, empty-content prompt) and view2 the footer
		// (labels, hide switch, sharing); the header shifts item positions by one in the click
		// listeners.
		View view1 = LayoutInflater.from(mContext).inflate(
				R.layout.view_top_createstory, null);
		View view2 = LayoutInflater.from(mContext).inflate(
				R.layout.view_bottom_createstory, null);
		mCoverIV = (ImageView) view1.findViewById(R.id.cover_iv);
		mChangeCoverBtn = (LinearLayout) view1
				.findViewById(R.id.changecover_btn);
		mTitleTV = (TextView) view1.findViewById(R.id.story_title_tv);
		mStoryContentTV = (TextView) view1.findViewById(R.id.content_tv);
		mStoryContentTV.setVisibility(View.GONE);
		mStoryBrickList = (ListView) findViewById(R.id.storybrick_lv);
		mStoryBrickList.addHeaderView(view1);
		mStoryBrickList.addFooterView(view2);

		mStoryTextEdt = (EditText) findViewById(R.id.story_text_edt);
		mStoryEditView = findViewById(R.id.storyedit_rl);

		mSortDialog = new Dialog(mContext, R.style.CustomDialogStyle);
		mSortView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_storysort, null);
		mSortDragGrid = (DragGridView) mSortView
				.findViewById(R.id.userGridView);
		mSortCancleBtn = (TextView) mSortView.findViewById(R.id.cancel_btn);
		mSortConfirmBtn = (TextView) mSortView.findViewById(R.id.confirm_btn);

		mRichEditor = (StoryRichEditor) findViewById(R.id.storyricheditor);

		mPublishBtn = (Button) findViewById(R.id.publish_btn);
		mAddLableBtn = (Button) view2.findViewById(R.id.add_lable_btn);

		mHideIV = (ImageView) view2.findViewById(R.id.img_hide);
		mHideTV = (TextView) view2.findViewById(R.id.text_hide);

		mShareTV = (TextView) view2.findViewById(R.id.share_tv);
		mShareTV.setVisibility(View.INVISIBLE);

		mShareLL = (LinearLayout) view2.findViewById(R.id.share_ll);

		mHideNoticeLL = (LinearLayout) view2
				.findViewById(R.id.hide_notice_ll);

		// Starts in the hidden state until the loaded story supplies its own flag.
		switchHideView(true);

		mMusicView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_storymusic, null);
		mMusicLV = (NoScrollListView) mMusicView.findViewById(R.id.music_lv);

		mImgEditView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_storyimgedt, null);
		mStoryIMGEdt = (ImageView) mImgEditView
				.findViewById(R.id.story_img_edt);
		mImgAddBtn = (LinearLayout) mImgEditView.findViewById(R.id.add_ll);
		mImgDeleteBtn = (LinearLayout) mImgEditView
				.findViewById(R.id.delete_ll);
		mImgEditCloseBtn = (RelativeLayout) mImgEditView
				.findViewById(R.id.layout_top_left);

		mImgEditDialog = new Dialog(mContext, R.style.CustomDialogStyle);

		mMusicDialog = new Dialog(mContext, R.style.CustomDialogStyle);

		mShareGridView = (NoScrollGridView) view2.findViewById(R.id.share_gv);

		mWordWrapView = ((WordWrapView) view2.findViewById(R.id.lable_wwv));

		mWordWrapView.setMarginH(mContext.getResources().getDimensionPixelSize(
				R.dimen.value_30));
		mWordWrapView.setMarginV(mContext.getResources().getDimensionPixelSize(
				R.dimen.value_21));

		mLoadingDialog = new LoadingDialog(mContext, false);

		// Retry dialog for failed uploads or publishing: confirm dismisses it, cancel closes the
		// activity.
		mPublishChoiceDialog = new ChoiceDialog(mContext,
				new ChoiceDialog.ButtonClickListener() {
					@Override
					public void onClick(boolean isConfirm) {
						if (isConfirm) {
							mPublishChoiceDialog.dismiss();
						} else {
							((Activity) mContext).finish();
						}
					}
				});

		// Exit confirmation shown by the back button or key when the story has content: confirm
		// closes the screen, cancel stays.
		mChoiceDialog = new ChoiceDialog(this,
				new ChoiceDialog.ButtonClickListener() {
					@Override
					public void onClick(boolean isConfirm) {
						if (isConfirm) {
							finish();
						} else {
							mChoiceDialog.dismiss();
						}
					}
				});
	}

	/**
	 * The same user id is passed for both user parameters; a reply that parses to a null
	 * JsonResult sends no message, so neither the success nor the retry path runs.
	 */
	private void getStory() {
		try {
			storyService.getStoryDetail(mContext,
					getIntent().getStringExtra("storyId"),
					UserUtils.getInstance().getUserID(), UserUtils
							.getInstance().getUserID(),
					new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							JsonResult jsonResult = JSON.parseObject(
									responseString, JsonResult.class);
							if (jsonResult != null) {
								mStory = JSON.parseObject(jsonResult.getData(),
										Story.class);
								mHanlder.sendEmptyMessage(WHAT_GETSTORY_SUCCESS);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							mHanlder.sendEmptyMessage(WHAT_GETSTORY_FAIL);
						}
					});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void addLable(String lable) {
		// Each label is a separate inflated view appended to the word-wrap container.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.item_storylable_show, null);
		TextView name = (TextView) view.findViewById(R.id.lable_tv);
		name.setText(lable);
		mWordWrapView.addView(view);
	}

	private void removeLable() {
		// The first child of the container is kept and only the views after it are removed; with
		// one child or none nothing happens.
		int childCount = mWordWrapView.getChildCount();
		if (childCount > 1) {
			mWordWrapView.removeViews(1, childCount - 1);
		}
	}

	private void initAnimation() {
		// Scale from 70% to full size about the view's centre (mode 1 is relative to self) over
		// 400 ms after a 500 ms delay, and a 500 ms fade from 20% opacity.
		mSA = new ScaleAnimation(0.7F, 1.0F, 0.7F, 1.0F, 1, 0.5F, 1, 0.5F);
		mSA.setDuration(400);
		mSA.setStartOffset(500);
		mAA = new AlphaAnimation(0.2F, 1.0F);
		mAA.setDuration(500);
	}

	private void setLisener() {
		mHideIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling only flips the flag on the story and redraws the switch; the value is
				// sent with the next publish.
				mStory.setHide(!mStory.isHide());
				switchHideView(mStory.isHide());
			}
		});

		findViewById(R.id.layout_top_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Back first closes the editor overlay; otherwise a story with content
						// asks for confirmation before closing.
						if (isEditDialogShow()) {
							dialogDissmiss();
						} else {
							if (mStory != null && !mStory.isEmpty()) {
								mChoiceDialog.show();
								mChoiceDialog.setTitle(R.string.story_edit_exit_notice);
							} else {
								finish();
							}
						}
					}
				});

		mMusicView.findViewById(R.id.top_view).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMusicDialog.dismiss();
					}
				});

		mMusicRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMusic();
			}
		});

		mStoryEditView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogDissmiss();
			}
		});

		mMusicLV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Selecting an already selected entry just closes the dialog; otherwise selection
				// moves to the tapped entry, and an entry with an empty id clears the story's
				// music.
				MusicItem music = mMusicList.get(position);
				if (!music.isSelect()) {
					for (MusicItem item : mMusicList) {
						item.setSelect(false);
					}
					music.setSelect(true);

					if (TextUtils.isEmpty(music.getId())) {
						mMusicIV.setImageResource(R.drawable.story_music_unuse);
						mStory.setMusic(null);
					} else {
						mMusicIV.setImageResource(R.drawable.story_music_use);
						mStory.setMusic(music);
					}
					mMusicAdapter.notifyDataSetChanged();
					mMusicDialog.dismiss();
				} else {
					mMusicDialog.dismiss();
				}
			}
		});

		mTitleTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the shared editor in title mode, with the title limit filter, Enter
				// blocked and left alignment.
				editType = 1;

				mStoryTextEdt.setGravity(Gravity.LEFT);
				mStoryTextEdt.setHint(R.string.input_story_title);
				mStoryTextEdt
						.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								TITLE_TEXT_MAX) {
							@Override
							public CharSequence filter(CharSequence source,
									int start, int end, Spanned dest,
									int dstart, int dend) {
								// The limit is measured at the insertion point: with the cursor at
								// 48 and 5 pasted characters (start 0, end 5), 48 + 5 > 50 so only
								// the first 2 are kept; at 50 or beyond the input is dropped with
								// a toast. Because filter is overridden, LengthFilter's own check
								// does not run.
								if (dstart >= TITLE_TEXT_MAX) {
									MyToast.show(mContext,
											R.string.story_text_notice);
									source = "";
								} else if (dstart + end > TITLE_TEXT_MAX) {
									source = source.subSequence(
											start,
											start
													+ (TITLE_TEXT_MAX - dstart));

								}
								return source;
							}
						} });
				mStoryTextEdt
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								// Returning true consumes Enter so the title stays on one line;
								// the text-brick paths set this listener back to null.
								if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
									return true;
								}
								return false;
							}
						});
				mRichEditor.setAlign(Gravity.LEFT);

				if (TextUtils.isEmpty(mStory.getTitle())) {
					mStoryTextEdt.setText("");
				} else {
					mStoryTextEdt.setText(mStory.getTitle());
					mStoryTextEdt.setSelection(mStory.getTitle().length());
				}

				dialogShow();
			}
		});

		mAddLableBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent(mContext,AddLableActivity.class);
				// The current labels are passed in so the label screen can preselect them.
				data.putStringArrayListExtra("selectlable",(ArrayList<String>) mStory.getLables());
				startActivityForResult(data, REQUEST_LABLE_SELECTLABLE);
			}
		});

		mChangeCoverBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mContext, SelectImageActivity.class);
				mIntent.putExtra(SelectImageActivity.MAX_SELECT_NUM, 1);
				startActivityForResult(mIntent, REQUEST_COVER_SELECTIMAGE);
			}
		});

		mCoverIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mContext, SelectImageActivity.class);
				mIntent.putExtra(SelectImageActivity.MAX_SELECT_NUM, 1);
				startActivityForResult(mIntent, REQUEST_COVER_SELECTIMAGE);
			}
		});

		mImgAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mImgEditDialog.dismiss();
				// The free count is passed as the picker's selection limit; at 50 images or more
				// the picker is not opened.
				int imgcount = getAvailableIMGCount();
				if (imgcount <= 0) {
					MyToast.show(mContext, getString(
							R.string.image_select_maxnum, 50));
				} else {
					closeSoftInput();
					Intent mIntent = new Intent(mContext,
							SelectImageActivity.class);
					mIntent.putExtra(SelectImageActivity.MAX_SELECT_NUM,
							imgcount);
					startActivityForResult(mIntent, REQUEST_STORY_SELECTIMAGE);
				}
			}
		});

		mImgEditCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mImgEditDialog.dismiss();
			}
		});

		mImgDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the image at pos; refreshView then drops the null slots and rebuilds
				// them, so the empty slots around the deleted image merge into one.
				mShowList.remove(pos);
				refreshView();
				mImgEditDialog.dismiss();
			}
		});

		mRichEditor
				.setOnEditorClickListener(new StoryRichEditor.OnEditorClickListener() {
					@Override
					public void onRightClick() {
						mStoryTextEdt.setGravity(Gravity.RIGHT);
					}

					@Override
					public void onMidClick() {
						mStoryTextEdt.setGravity(Gravity.CENTER_HORIZONTAL);
					}

					@Override
					public void onLeftClick() {
						mStoryTextEdt.setGravity(Gravity.LEFT);
					}

					@Override
					public void onIMGClick() {
						int imgcount = getAvailableIMGCount();
						if (imgcount <= 0) {
							MyToast.show(mContext, getString(
									R.string.image_select_maxnum, 50));
						} else {
							closeSoftInput();
							Intent mIntent = new Intent(mContext,
									SelectImageActivity.class);
							mIntent.putExtra(
									SelectImageActivity.MAX_SELECT_NUM,
									imgcount);
							startActivityForResult(mIntent,
									REQUEST_STORY_SELECTIMAGE);
						}
					}

					@Override
					public void onConfimClick() {
						String text = mStoryTextEdt.getText().toString().trim();
						if (editType == 0) {
							if (TextUtils.isEmpty(text)) {
								if (mShowList.size() > 0) {
									if (mShowList.get(pos) != null) {
										mShowList.remove(pos);
										refreshView();
									}
								}
							} else {
								addTextStoryBrick(text);
								refreshView();
							}
							dialogDissmiss();
							setPublishBtnState();
						} else if (editType == 1) {
							mStory.setTitle(text);
							mTitleTV.setText(text);
							dialogDissmiss();
							setPublishBtnState();
						}
					}
				});

		mStoryContentTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This prompt is visible only when there are no bricks, so pos 0 and text mode
				// lead addTextStoryBrick into its empty-list branch.
				pos = 0;
				editType = 0;
				mStoryTextEdt.setText("");
				mStoryTextEdt.setHint(R.string.input_story_text);
				mStoryTextEdt
						.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								CONTENT_TEXT_MAX) {
							@Override
							public CharSequence filter(CharSequence source,
									int start, int end, Spanned dest,
									int dstart, int dend) {
								if (dstart >= CONTENT_TEXT_MAX) {
									MyToast.show(mContext,
											R.string.story_text_notice);
									source = "";
								} else if (dstart + end > CONTENT_TEXT_MAX) {
									source = source
											.subSequence(
													start,
													start
															+ (CONTENT_TEXT_MAX - dstart));
								}
								return source;
							}
						} });
				mStoryTextEdt.setOnEditorActionListener(null);
				dialogShow();
			}
		});

		mStoryBrickList
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 is the header and size + 1 the footer, so only rows 1..size
						// map to mShowList index position - 1.
						if (position < 1 || position > mShowList.size()) {
							return;
						}
						StoryBrick sb = mShowList.get(position - 1);
						pos = position - 1;
						// An image row opens the image dialog with a placeholder, then loads the
						// picture: remote URLs through the cached loader with mImgOption, local
						// paths without caching at 500 by 500.
						if (sb != null && sb.getType() == 1) {
							mStoryTextEdt.setText("");
							mStoryIMGEdt
									.setImageResource(R.drawable.net_img_null);
							mImgEditDialog.show();
							Window mWindow = mImgEditDialog.getWindow();
							mWindow.setContentView(mImgEditView);
							WindowManager.LayoutParams lp = mWindow
									.getAttributes();
							lp.width = WindowManager.LayoutParams.MATCH_PARENT;
							lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
							mWindow.setAttributes(lp);

							String path = sb.getData();
							if (path.startsWith("http://")) {
								mImageLoader.DisplayImage(path
										+ mImgOption, mStoryIMGEdt, false,
										false, 500);
							} else {
								NativeImageLoader.getInstance()
										.loadNativeImageNoCache(
												null,
												path,
												new Point(500, 500),
												new NativeImageLoader.NativeImageCallBack() {
													@Override
													public void onImageLoader(
															Bitmap bitmap,
															String imagePath) {
														if (bitmap == null)
															return;
														mStoryIMGEdt
																.setImageBitmap(bitmap);
													}
												});
							}
						} else {
							// A null slot or a text brick opens the text editor; a null slot
							// starts empty and left-aligned, while an existing brick restores its
							// text, cursor at the end and its alignment.
							editType = 0;
							mStoryTextEdt.setHint(R.string.input_story_text);
							mStoryTextEdt
									.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
											CONTENT_TEXT_MAX) {
										@Override
										public CharSequence filter(
												CharSequence source,
												int start, int end,
												Spanned dest, int dstart,
												int dend) {
											if (dstart >= CONTENT_TEXT_MAX) {
												MyToast.show(
														mContext,
														R.string.story_text_notice);
												source = "";
											} else if (dstart + end > CONTENT_TEXT_MAX) {
												source = source
														.subSequence(
																start,
																start
																		+ (CONTENT_TEXT_MAX - dstart));
											}
											return source;
										}
									} });
							mStoryTextEdt.setOnEditorActionListener(null);

							if (sb == null
									|| TextUtils.isEmpty(sb.getData())) {
								mStoryTextEdt.setText("");
								mStoryTextEdt.setGravity(Gravity.LEFT);
								mRichEditor.setAlign(Gravity.LEFT);
							} else {
								String content = sb.getData();
								mStoryTextEdt.setText(content);
								mStoryTextEdt
										.setSelection(content.length());
								mStoryTextEdt.setGravity(sb
										.getContentAlign());
								mRichEditor.setAlign(sb.getContentAlign());
							}
							dialogShow();
						}
					}
				});

		mStoryBrickList.setOnItemLongClickListener(new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A long press on any row opens the sort dialog over mBaseList itself, not over
				// mShowList, so the grid works on the real bricks without null slots.
				mSortDialog.show();
				Window mWindow = mSortDialog.getWindow();
				mWindow.setContentView(mSortView);
				WindowManager.LayoutParams lp = mWindow.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				mWindow.setAttributes(lp);
				
				mImageLoader.clearCache();
				NativeImageLoader.getInstance().clearCache();
				mSortDragGrid.setAdapter(new DragAdapter(mContext, mBaseList ,mImageLoader));
				return true;
			}
		});
		
		
		mStoryBrickList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// During a fling the adapter is marked busy, touch scrolling clears it, and only
				// the idle state also forces a redraw.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					mScroll = false;
					mBrickAdapter.setBusy(mScroll);
					mBrickAdapter.notifyDataSetChanged();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mScroll = false;
					mBrickAdapter.setBusy(mScroll);
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					mScroll = true;
					mBrickAdapter.setBusy(mScroll);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
		mSortConfirmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The show list is rebuilt from whatever order mBaseList now has after the drag
				// grid, and the empty-content prompt follows its size.
				getShowList();
				
				if(mBaseList.size()==0){
					mStoryContentTV.setVisibility(View.VISIBLE);
				}else{
					mStoryContentTV.setVisibility(View.GONE);
				}
				
				mImageLoader.clearCache();
				NativeImageLoader.getInstance().clearCache();
				mBrickAdapter.notifyDataSetChanged();
				mSortDialog.dismiss();
			}
		});
		
		mSortCancleBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Cancel only clears caches and redraws; it does not rebuild the show list from
				// mBaseList.
				mImageLoader.clearCache();
				NativeImageLoader.getInstance().clearCache();
				mBrickAdapter.notifyDataSetChanged();

				mSortDialog.dismiss();
				
			}
		});
		
		
		mWordWrapView.setOnHeightChangeListener(new WordWrapView.OnHeightChangeListener(){
			@Override
			public void onHeightChange() {
				
				Thread thread = new Thread(new Runnable(){
					@Override
					public void run() {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
							}
						});
					}

				});
				thread.start();
			}
		});

		mPublishBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cover, title and at least one brick are checked in that order, and only the
				// first missing one is reported.
				if (TextUtils.isEmpty(mStory.getCover())) {
					MyToast.show(mContext, "未选择封面");
				} else if (TextUtils.isEmpty(mStory.getTitle())) {
					MyToast.show(mContext, "未设置标题");
				} else if (mStory.getBricks() == null
						|| mStory.getBricks().size() == 0) {
					MyToast.show(mContext, "未设置内容");
				} else {
					StatsData.upload(mContext,
							"story_module","故事","编辑故事");
					// With no local images the upload step is skipped and publishing starts at
					// once; otherwise the uploader receives the title and user credentials before
					// the first upload.
					mUploadList = mStory.getUploadImageList();
					mUploadLen = mUploadList.size();
					if (mUploadLen == 0) {
						mHanlder.sendEmptyMessage(WHAT_UPLOAD_COMPLETE);
					} else {
						mUploadPos = 0;
						mLoadingDialog.show();
						mLoadingDialog.setText(getString(
								R.string.story_image_uploading, mUploadPos + 1,
								mUploadLen));
						UploadImage.getInstance().setInfo(mStory.getTitle(),
								UserUtils.getInstance().getUserPhone(),
								UserUtils.getInstance().getUserToken());
						upLoadImage();
					}
				}
			}
		});

		mShareGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the first two share entries respond: the first toggles only when the
				// required app is installed, the second always toggles.
				if (position == 0) {
					if (SocialShare.isInstallWeixin()) {
						mShareItem.get(position).setSelect(
								!mShareItem.get(position).isSelect());
					} else {
						MyToast.show(mContext, R.string.share_weixin_notinstall);
					}
				} else if(position == 1){
					mShareItem.get(position).setSelect(
							mShareItem.get(position).isSelect()?false:true);
				}
				mShareAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * With an empty show list the text becomes the first brick. Otherwise the slot at pos decides:
	 * a null slot gets a new brick inserted right after it and pos moves to that brick, a text
	 * brick is overwritten with the new text and alignment, and an image brick is left unchanged.
	 */
	private void addTextStoryBrick(String text) {
		if (mShowList.size() == 0) {
			StoryBrick sb = new StoryBrick(text, 0);
			sb.setContentAlign(mRichEditor.getAlign());
			mShowList.add(sb);
		} else {
			StoryBrick sb = mShowList.get(pos);
			if (sb == null) {
				sb = new StoryBrick(text, 0);
				sb.setContentAlign(mRichEditor.getAlign());
				mShowList.add(pos + 1, sb);
				pos++;
			} else {
				if (sb.getType() == 0) {
					sb.setData(text);
					sb.setContentAlign(mRichEditor.getAlign());
				}
			}
		}
	}

	/**
	 * Picked images are inserted together right after pos, or appended when the list is empty;
	 * null slots are added later by refreshView.
	 */
	private void addIMGStoryBrick(List<String> list) {
		if (list != null) {
			List<StoryBrick> addList = new ArrayList<StoryBrick>();
			for (String imgPath : list) {
				addList.add(new StoryBrick(imgPath, 1));
			}
			if (mShowList.size() == 0) {
				mShowList.addAll(addList);
			} else {
				mShowList.addAll(pos + 1, addList);
			}
		}
	}

	/**
	 * Order matters: getBaseList must first strip the nulls from the edited show list, then
	 * getShowList lays the slots out again.
	 */
	private void refreshView() {
		getBaseList();
		getShowList();

		if (mBaseList.size() == 0) {
			mStoryContentTV.setVisibility(View.VISIBLE);
		} else {
			mStoryContentTV.setVisibility(View.GONE);
		}
		mBrickAdapter.notifyDataSetChanged();
	}

	// null entries act as empty text slots before, between and after images
	private void getShowList() {
		// Example: base [text, image, image] becomes [text, image, null, image, null]; base
		// [image] becomes [null, image, null]; two adjacent text bricks get no slot between them.
		mShowList.clear();
		StoryBrick sbLast = null;
		for (int i = 0; i < mBaseList.size(); i++) {
			StoryBrick sb = mBaseList.get(i);
			if (i == 0) {
				if (sb.getType() == 1) {
					mShowList.add(null);
				}
			}
			if (sbLast == null) {
				mShowList.add(sb);
			} else {
				if (sbLast.getType() == sb.getType() && sbLast.getType() == 1) {
					mShowList.add(null);
					mShowList.add(sb);
				} else {
					mShowList.add(sb);
				}
			}
			sbLast = sb;
		}

		// The last entry here is always a real brick, so calling getType on it is safe, and a
		// trailing image gets a slot after it.
		if (mShowList.size() != 0) {
			if (mShowList.get(mShowList.size() - 1).getType() == 1) {
				mShowList.add(null);
			}
		}
	}

	private void getBaseList() {
		// Rebuilds the real brick list from the show list, keeping order and dropping every null
		// slot.
		mBaseList.clear();
		for (StoryBrick sb : mShowList) {
			if (sb != null) {
				mBaseList.add(sb);
			}
		}
	}

	private void dialogShow() {

		// Both modes show and focus the editor and open the keyboard; only the rich editor's mode
		// differs, and any other editType only makes the overlay visible.
		if (editType == 0) {
			mStoryTextEdt.setVisibility(View.VISIBLE);
			mStoryTextEdt.requestFocus();
			mRichEditor.setMode(0);
			openSoftInput();
		} else if (editType == 1) {
			mStoryTextEdt.setVisibility(View.VISIBLE);
			mStoryTextEdt.requestFocus();
			mRichEditor.setMode(1);
			openSoftInput();
		}

		mStoryEditView.setVisibility(View.VISIBLE);
	}

	public void dialogDissmiss() {
		closeSoftInput();
		mStoryEditView.setVisibility(View.GONE);
	}

	/**
	 * The overlay counts as open whenever its view is visible; both back handlers use this.
	 */
	public boolean isEditDialogShow() {
		if (mStoryEditView != null) {
			if (mStoryEditView.getVisibility() == View.VISIBLE)
				return true;
		}
		return false;
	}

	private int getAvailableIMGCount() {
		// Counts image bricks in mBaseList, so the result is only current after refreshView; for
		// example 47 images leave 3.
		int count = 0;
		for (StoryBrick sb : mBaseList) {
			if (sb.getType() == 1) {
				count++;
			}
		}
		return 50 - count;
	}

	private String getImageName(String path) {
		File file = new File(path);
		return file.getName();
	}

	private void openSoftInput() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which dialogDissmiss
		// does through closeSoftInput.
		imm.showSoftInput(mStoryTextEdt, InputMethodManager.SHOW_FORCED);
	}

	public void closeSoftInput() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mStoryTextEdt.getWindowToken(),0);
	}

	public void showMusic() {
		if (mMusicDialog.isShowing()) {
			mMusicDialog.dismiss();
		} else {
			// Fewer than two entries means only the "no music" entry exists, so the list is
			// fetched once; afterwards the dialog opens straight from the cached list.
			if (mMusicList.size() < 2) {
				try {
					mLoadingDialog.show();
					mLoadingDialog.setText(getString(R.string.story_getmusic));
					storyService.getMusicList(mContext,
							new TextHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, String responseString) {
									try {
										JSONObject json = JSON
												.parseObject(responseString);
										// Only a "1000" code appends tracks, yet the dialog is
										// opened either way; any exception during parsing is
										// swallowed and no message is sent.
										if (json.getString("code").equals(
												"1000")) {
											List<MusicItem> list = JSON
													.parseArray(
															JSON.toJSONString(json
																	.getJSONArray("data")),
															MusicItem.class);
											mMusicList.addAll(list);

											// The story's current track is matched by title, and
											// when found the "no music" entry is deselected.
											if (mStory.getMusic() != null) {
												for (MusicItem music : mMusicList) {
													if (!TextUtils.isEmpty(music
															.getTitle())) {
														if (music
																.getTitle()
																.equals(mStory
																		.getMusic()
																		.getTitle())) {
															music.setSelect(true);
															mMusicList.get(0)
																	.setSelect(
																			false);
															break;
														}
													}
												}
											}
											mMusicAdapter.notifyDataSetChanged();
										}
										mHanlder.sendEmptyMessage(WHAT_GETMUSIC_SUCCESS);
									} catch (Exception e) {
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString,
										Throwable throwable) {
									mHanlder.sendEmptyMessage(WHAT_GETMUSIC_ERROR);
								}
							});
				} catch (IOException e) {
					e.printStackTrace();
					mHanlder.sendEmptyMessage(WHAT_GETMUSIC_ERROR);
				}
			} else {
				mHanlder.sendEmptyMessage(WHAT_GETMUSIC_SUCCESS);
			}
		}
	}

	private void setPublishBtnState() {
		// The button is enabled only when the story reports it has data.
		mPublishBtn.setEnabled(mStory.hasData());
	}

	/**
	 * Handles one path per call; each finished or skipped path sends WHAT_UPLOAD_NEXT, which calls
	 * back in, or WHAT_UPLOAD_COMPLETE after the last, so the loop runs through the handler rather
	 * than recursion.
	 */
	private void upLoadImage() {
		if (mUploadPos < mUploadLen) {
			final String imgPath = mUploadList.get(mUploadPos);
			File imgFile = new File(imgPath);

			// A path already mapped to an http URL or whose file is gone is skipped without
			// uploading.
			if ((MyApp.get().mUploadMap.containsKey(imgPath) && MyApp.get().mUploadMap
					.get(imgPath).startsWith("http://")) || !imgFile.exists()) {
				mUploadPos++;
				if (mUploadPos >= mUploadLen) {
					mHanlder.sendEmptyMessage(WHAT_UPLOAD_COMPLETE);
				} else {
					mHanlder.sendEmptyMessage(WHAT_UPLOAD_NEXT);
				}
			} else {
				String compressPath = FileUtils.getCompressPath(imgPath,
						ConstData.COMPRESS_DIR);

				// The image is compressed at 90 into the compress directory; if that fails the
				// original file is uploaded.
				boolean ok = FileUtils.compressBitmapSrcToPercent(imgPath,
						compressPath, 90);

				if (!ok) {
					compressPath = imgPath;
				}
				UploadImage.getInstance().uploadImage(
						getImageName(compressPath),compressPath,
						new UploadImage.ImageUploadCallBack() {
							@Override
							public void onUpload(String filepath, int percent) {
							}

							@Override
							public void onResult(String filepath, int code,
									String msg) {
								if (code == UploadImage.STATUS_GETLINK_SUCCESS) {
									// The URL is read from "data" only when the reply's "code" is
									// "0x0000"; parse errors leave it null.
									String url = null;
									try {
										JSONObject json = JSON
												.parseObject(msg);
										if (json != null) {
											String codeStr = json
													.getString("code");
											if (!TextUtils.isEmpty(codeStr)) {
												if (codeStr
														.equals("0x0000")) {
													url = json
															.getString("data");
												}
											}
										}
									} catch (Exception e) {
									}
									// A missing URL or one without the expected host is replaced
									// by the link the uploader builds itself.
									if (TextUtils.isEmpty(url)
											|| !url.contains("http://upload-cdn.example")) {
										url = UploadImage.getInstance()
												.makeupImageLink();
									}

									mUploadPos++;
									// The map is keyed by the original local path, not the
									// compressed one, because WHAT_UPLOAD_COMPLETE and the cover
									// lookup use the brick and cover paths.
									MyApp.get().mUploadMap.put(imgPath, url);
									if (mUploadPos >= mUploadLen) {
										mHanlder.sendEmptyMessage(WHAT_UPLOAD_COMPLETE);
									} else {
										mHanlder.sendEmptyMessage(WHAT_UPLOAD_NEXT);
									}
								} else {
									// Any other result code stops the loop at the current index
									// and shows the retry dialog.
									mHanlder.sendEmptyMessage(WHAT_UPLOAD_ERROR);
								}
							}
						});
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handler = false;
		// Back closes the editor overlay, or asks for confirmation when the story has content; in
		// both cases super.onKeyDown is not called, and every other case falls through to it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isEditDialogShow()) {
				dialogDissmiss();
				return handler;
			} else {
				if (mStory != null && !mStory.isEmpty()) {
					mChoiceDialog.show();
					mChoiceDialog.setTitle(R.string.story_exit_notice);
					return handler;
				}
			}
		}
		handler = super.onKeyDown(keyCode, event);
		return handler;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is stopped (if it plays) and released here, on every destroy.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
	}

	private int getImgNum() {
		// Counts image bricks in mBaseList; the total is sent with the edit request.
		int count = 0;
		for (StoryBrick sb : mBaseList) {
			if (sb.getType() == 1) {
				count++;
			}
		}
		return count;
	}

	private void switchHideView(boolean hide){
		// Visible: share options shown and the hidden notice gone; hidden: the reverse, with the
		// icon, label and colour switched to match.
		if(!hide){
			mHideIV.setImageResource(R.drawable.story_hide_n);
			mHideTV.setText(R.string.story_share);
			mHideTV.setTextColor(
					getResources().getColor(R.color.gray_bf));
			mShareLL.setVisibility(View.VISIBLE);
			mHideNoticeLL.setVisibility(View.GONE);
		}else{
			mHideIV.setImageResource(R.drawable.story_hide_p);
			mHideTV.setText(R.string.story_secret);
			mHideTV.setTextColor(
					getResources().getColor(R.color.pink_fe));
			mShareLL.setVisibility(View.GONE);
			mHideNoticeLL.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are reported to the analytics agent so the screen's visit time is
		// tracked.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
