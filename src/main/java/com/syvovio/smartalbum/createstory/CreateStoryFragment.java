/*
 * Runs the story composer screen. The user picks a cover, sets a title, builds an ordered list of
 * text and image bricks, and chooses labels, background music, visibility and share targets before
 * publishing. Bricks are kept twice: mBaseList holds only real bricks and is handed to the Story
 * with setBricks, or taken from it with getBricks when a draft is restored, while mShowList is
 * what the adapter draws, the same bricks with null slots where text can be inserted. refreshView
 * folds the display list back into the base list and rebuilds the slots. Publishing uploads local
 * images one at a time through Handler messages, swaps paths for the returned links, posts the
 * story and opens the published page; an unpublished story is saved as JSON in shared preferences
 * in onDestroy and restored on the next start.
 */
package com.syvovio.smartalbum.createstory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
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
import android.widget.TextView.OnEditorActionListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseFragment;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.createstory.StoryRichEditor.OnEditorClickListener;
import com.syvovio.smartalbum.data.ConstData;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.image.ImageItem;
import com.syvovio.smartalbum.image.NativeImageLoader;
import com.syvovio.smartalbum.image.NativeImageLoader.NativeImageCallBack;
import com.syvovio.smartalbum.image.SelectImageActivity;
import com.syvovio.smartalbum.image.UploadImage;
import com.syvovio.smartalbum.image.UploadImage.ImageUploadCallBack;
import com.syvovio.smartalbum.imagecache.ImageLoader;
import com.syvovio.smartalbum.owner.MyStoryActivity;
import com.syvovio.smartalbum.owner.OwnerFragment;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.storysquare.Story;
import com.syvovio.smartalbum.storysquare.StoryBrick;
import com.syvovio.smartalbum.storysquare.StoryWebActivity;
import com.syvovio.smartalbum.tools.FileUtils;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.tools.SocialShare;
import com.syvovio.smartalbum.user.UserUtils;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.ChoiceDialog.ButtonClickListener;
import com.syvovio.smartalbum.widget.LoadingDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.syvovio.smartalbum.widget.NoScrollGridView;
import com.syvovio.smartalbum.widget.NoScrollListView;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 创建故事
 */
public class CreateStoryFragment extends BaseFragment {

	// 页面相关组件
	private ImageView mCoverIV, mStoryIMGEdt, mHideIV;
	private LinearLayout mChangeCoverBtn, mImgAddBtn, mImgDeleteBtn,
			mHideNoticeLL, mShareLL;
	private TextView mTitleTV, mSortConfirmBtn, mSortCancleBtn, mStoryContentTV, mHideTV, mAddLableBtn;
	private Button mPublishBtn;
	private RelativeLayout mImgEditCloseBtn;
	private StoryRichEditor mRichEditor;
	private ListView mStoryBrickList;
	private EditText mStoryTextEdt;
	private WordWrapView mWordWrapView;
	private NoScrollGridView mShareGridView;
	private View mStoryEditView;
	// dialog
	private Dialog mSortDialog, mMusicDialog, mImgEditDialog;
	private View mSortView, mMusicView, mImgEditView;
	private DragGridView mSortDragGrid;
	private NoScrollListView mMusicLV;
	private ChoiceDialog mChoiceDialog, mPublishChoiceDialog;
	private LoadingDialog mLoadingDialog;
	private ShareAdapter mShareAdapter;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public final int REQUEST_COVER_SELECTIMAGE = 1;
	public final int REQUEST_STORY_SELECTIMAGE = 2;
	public final int REQUEST_LABLE_SELECTLABLE = 3;
	/**
	 * Message codes handled by mHanlder; upload, publish and music-fetch callbacks post these so
	 * dialog and view work happens in dispatchMessage.
	 */
	public final int WHAT_UPLOAD_ERROR = 88;
	public final int WHAT_UPLOAD_COMPLETE = 89;
	public final int WHAT_UPLOAD_NEXT = 90;
	public final int WHAT_PUBLISH_COMPLETE = 91;
	public final int WHAT_PUBLISH_ERROR = 92;
	public final int WHAT_GETMUSIC_ERROR = 93;
	public final int WHAT_GETMUSIC_SUCCESS = 94;
	/**
	 * Character caps used by the LengthFilter subclasses installed on mStoryTextEdt for title
	 * editing and content editing.
	 */
	public final int TITLE_TEXT_MAX = 50;
	public final int CONTENT_TEXT_MAX = 1500;

	private SharedPref mSp;
	private Context mContext;

	private ImageLoader mImageLoader;
	/**
	 * mBaseList holds real bricks in story order; mShowList holds the same bricks plus the null
	 * placeholder slots added by getShowList.
	 */
	private List<StoryBrick> mShowList, mBaseList;
	private StroyBrickAdapter mBrickAdapter;
	private List<MusicItem> mMusicList;
	private MusicAdapter mMusicAdapter;
	private List<ShareItem> mShareItem;
	/**
	 * Upload cursor: mUploadList holds the local image paths to send, mUploadLen is its size and
	 * mUploadPos is the index of the next path; upLoadImage and the Handler advance it by one
	 * image per message.
	 */
	private List<String> mUploadList;
	private int mUploadLen, mUploadPos;
	/**
	 * Static so other classes can read whether the brick list is flinging; set only by the scroll
	 * listener below.
	 */
	public static boolean mScroll = false;
	/**
	 * Index into mShowList of the slot being edited. List clicks set it (minus the header) and the
	 * content prompt sets it; addTextStoryBrick, addIMGStoryBrick, image delete and confirm read
	 * it.
	 */
	private int pos = 0;
	/**
	 * 0 means the shared editor edits brick content and 1 means it edits the title; the click that
	 * opens the editor sets it, and dialogShow and onConfimClick read it.
	 */
	private int editType = 0;
	/**
	 * Bricks sent to the server, with image paths replaced by uploaded links; cleared and refilled
	 * on each publish attempt.
	 */
	private List<StoryBrick> mIMGUrlList = new ArrayList<>();

	// 动画
	private AlphaAnimation mAA;
	private ScaleAnimation mSA;
	// service
	private StoryHttpService storyService;

	// 故事数据
	public Story mStory;
	private String mStoryID;

	/**
	 * Set only after the server confirms publication, so that onDestroy skips saving the draft.
	 */
	private boolean isPublishSuccess = false;

	private MediaPlayer mMediaPlayer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_createstory, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The Activity is the Context for every inflater, dialog and service call below, so it
		// must be set before initView runs.
		mContext = getActivity();

		// initView looks views up through getView(), which is available here because onCreateView
		// has already returned.
		initView();
		initAnimation();

		mSp = new SharedPref(mContext, "story_data");

		// 设置图片
		mImageLoader = new ImageLoader(mContext, 200);
		// Drops cached native thumbnails so this screen decodes its images afresh.
		NativeImageLoader.getInstance().clearCache();

		// 服务
		storyService = new StoryHttpService();
		// 初始数据
		mBaseList = new ArrayList<StoryBrick>();
		mShowList = new ArrayList<StoryBrick>();
		mStory = new Story();
		// The new Story starts with the empty base list; when no draft exists, refreshView later
		// fills this list.
		mStory.setBricks(mBaseList);
		mBrickAdapter = new StroyBrickAdapter(mContext, mShowList, mImageLoader);
		mStoryBrickList.setAdapter(mBrickAdapter);
		// 恢复已保存的故事草稿
		String storyStr = mSp.getString("story", "");
		if (!TextUtils.isEmpty(storyStr)) {
			mStory = JSON.parseObject(storyStr, Story.class);
			// 封面
			if (!TextUtils.isEmpty(mStory.getCover())) {
				// The loader may return a bitmap at once or deliver one later to the callback;
				// both paths set the cover view.
				Bitmap bitmap = NativeImageLoader.getInstance()
						.loadNativeImage(null, mStory.getCover(),
								new Point(200, 200),
								new NativeImageCallBack() {

									@Override
									public void onImageLoader(Bitmap bitmap,
											String path) {
										if (bitmap != null) {
											mCoverIV.setImageBitmap(bitmap);
										}
									}
								});
				if (bitmap != null) {
					mCoverIV.setImageBitmap(bitmap);
				}
			}
			// 标题
			if (!TextUtils.isEmpty(mStory.getTitle())) {
				mTitleTV.setText(mStory.getTitle());
			}
			// 内容
			mBaseList = mStory.getBricks();
			if (mBaseList != null && mBaseList.size() != 0) {
				getShowList();
				mStoryContentTV.setVisibility(View.GONE);
				mBrickAdapter.notifyDataSetChanged();
			}
			// 标签
			List<String> lables = mStory.getLables();
			if (lables != null && lables.size() > 0) {
				for (String string : lables) {
					addLable(string);
				}
				// The label button reads edit when labels exist and add otherwise; the same rule
				// is applied after the label picker returns.
				mAddLableBtn.setText(getString(R.string.lable_edit));
			} else {
				mAddLableBtn.setText(getString(R.string.lable_add));
			}
			// 音乐
			if (mStory.getMusic() != null) {
				((CreateStoryActivity) getActivity()).setMusicIV(true);
			}
			// 按钮
			setPublishBtnState();

		} else if (MyApp.get().selectImages != null
				&& MyApp.get().selectImages.size() > 0) {
			// No draft, but images were chosen before this screen opened: the first path becomes
			// the cover and every path becomes an image brick in the chosen order.
			List<String> list = new ArrayList<>();
			for (ImageItem data : MyApp.get().selectImages) {
				list.add(data.imagePath);
			}
			// 封面
			mStory.setCover(list.get(0));
			Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(
					null, mStory.getCover(), new Point(200, 200),
					new NativeImageCallBack() {

						@Override
						public void onImageLoader(Bitmap bitmap, String path) {
							if (bitmap != null) {
								mCoverIV.setImageBitmap(bitmap);
							}
						}
					});
			if (bitmap != null) {
				mCoverIV.setImageBitmap(bitmap);
			}
			// mShowList is empty here, so addIMGStoryBrick appends; refreshView then copies the
			// bricks into mBaseList and adds the null slots.
			addIMGStoryBrick(list);

			refreshView();
			setPublishBtnState();
		}
		// 音乐
		mMusicList = new ArrayList<MusicItem>();
		// The first music entry is the no-music choice: it has no id and starts selected.
		// showMusic treats a list holding only this entry as not yet fetched.
		MusicItem mItem = new MusicItem();
		mItem.setSelect(true);
		mMusicList.add(mItem);
		mMediaPlayer=new MediaPlayer();
		mMediaPlayer.setLooping(true);
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When playback ends, every item's play flag is cleared so the adapter shows none
				// as playing.
				for (MusicItem item : mMusicList) {
					item.setPlay(false);
				}
				mMusicAdapter.notifyDataSetChanged();
			}
		});
		// The adapter gets the same MediaPlayer that onDestroy stops and releases.
		mMusicAdapter = new MusicAdapter(mContext, mMusicList,mMediaPlayer);
		mMusicLV.setAdapter(mMusicAdapter);
		// 分享
		mShareItem = new ArrayList<ShareItem>();
		// Share targets are indexed by position: index 0 goes through the isInstallWeixin check in
		// the grid click handler and counts as 1 in sharePlatforms, and index 1 counts as 2.
		mShareItem.add(new ShareItem(getString(R.string.share_circle), false,
				R.drawable.story_share_circle_selector));
		mShareItem.add(new ShareItem(getString(R.string.share_sina), false,
				R.drawable.story_share_weibo_selector));
		mShareAdapter = new ShareAdapter(mContext, mShareItem);
		mShareGridView.setAdapter(mShareAdapter);

		// Listeners are attached last because they refer to the adapters and lists built above.
		setLisener();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_STORY_SELECTIMAGE) {

			NativeImageLoader.getInstance().clearCache();
			mImageLoader.clearCache();
			// Tracks whether any text or image was added, so the list is rebuilt only when needed.
			boolean isrefresh = false;
			// 先添加文本
			String text = mStoryTextEdt.getText().toString().trim();
			if (!TextUtils.isEmpty(text)) {
				addTextStoryBrick(text);
				isrefresh = true;
			}
			// 再添加图片
			if (resultCode == Activity.RESULT_OK
					&& MyApp.get().selectImages != null
					&& MyApp.get().selectImages.size() > 0) {
				List<String> list = new ArrayList<>();
				for (ImageItem image : MyApp.get().selectImages) {
					list.add(image.imagePath);
				}
				// Images are inserted right after pos. For example, mShowList [null, I, null] with
				// pos 2 and typed text a becomes [null, I, null, a] with pos 3; two picked images
				// then go in at index 4, and refreshView leaves base bricks [I, a, I, I].
				addIMGStoryBrick(list);

				isrefresh = true;
			}
			if (isrefresh) {
				refreshView();
				setPublishBtnState();
			}
			// The editor is closed whether or not anything was added.
			dialogDissmiss();
		} else if (requestCode == REQUEST_COVER_SELECTIMAGE) {
			NativeImageLoader.getInstance().clearCache();
			mImageLoader.clearCache();
			if (resultCode == Activity.RESULT_OK
					&& MyApp.get().selectImages != null
					&& MyApp.get().selectImages.size() > 0) {
				// The cover picker was opened with a limit of one, so only the first selected path
				// is used.
				String imgPath = MyApp.get().selectImages.get(0).imagePath;
				mStory.setCover(imgPath);
				Bitmap bitmap = NativeImageLoader.getInstance()
						.loadNativeImage(null, imgPath, new Point(200, 200),
								new NativeImageCallBack() {

									@Override
									public void onImageLoader(Bitmap bitmap,
											String path) {
										if (bitmap != null) {
											mCoverIV.setImageBitmap(bitmap);
										}
									}
								});
				if (bitmap != null) {
					mCoverIV.setImageBitmap(bitmap);
				}
				setPublishBtnState();
			}
		} else if (requestCode == REQUEST_LABLE_SELECTLABLE) {
			if (resultCode == Activity.RESULT_OK) {
				// The returned list replaces the story's labels; removeLable clears the old label
				// chips before the new ones are added.
				List<String> lables = data
						.getStringArrayListExtra("lables");
				mStory.setLables(lables);
				removeLable();
				if (lables != null && lables.size() > 0) {
					for (String string : lables) {
						addLable(string);
					}
					mAddLableBtn.setText(getString(R.string.lable_edit));
				} else {
					mAddLableBtn.setText(getString(R.string.lable_add));
				}
			}
		}

	}

	private void initView() {
		// 页面
		View topView = LayoutInflater.from(mContext).inflate(
				R.layout.view_top_createstory, null);
		View bottomView = LayoutInflater.from(mContext).inflate(
				R.layout.view_bottom_createstory, null);
		mCoverIV = (ImageView) topView.findViewById(R.id.cover_iv);
		mChangeCoverBtn = (LinearLayout) topView
				.findViewById(R.id.changecover_btn);
		mTitleTV = (TextView) topView.findViewById(R.id.story_title_tv);
		mStoryContentTV = (TextView) topView.findViewById(R.id.content_tv);

		mStoryBrickList = (ListView) getView().findViewById(R.id.storybrick_lv);
		mStoryBrickList.addHeaderView(topView);
		mStoryBrickList.addFooterView(bottomView);
		mStoryTextEdt = (EditText) getView().findViewById(R.id.story_text_edt);
		mStoryEditView = getView().findViewById(R.id.storyedit_rl);
		// 排序对话框
		mSortDialog = new Dialog(mContext, R.style.CustomDialogStyle);
		mSortView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_storysort, null);
		mSortDragGrid = (DragGridView) mSortView
				.findViewById(R.id.userGridView);
		mSortCancleBtn = (TextView) mSortView.findViewById(R.id.cancel_btn);
		mSortConfirmBtn = (TextView) mSortView.findViewById(R.id.confirm_btn);
		// 编辑器
		mRichEditor = (StoryRichEditor) getView()
				.findViewById(R.id.storyricheditor);
		// 发布
		mPublishBtn = (Button) getView().findViewById(R.id.publish_btn);
		// 标签
		mAddLableBtn = (Button) bottomView.findViewById(R.id.add_lable_btn);
		// 隐藏与分享
		mHideIV = (ImageView) bottomView.findViewById(R.id.img_hide);
		mHideTV=(TextView) bottomView.findViewById(R.id.text_hide);
		mShareLL = (LinearLayout) bottomView.findViewById(R.id.share_ll);
		mHideNoticeLL = (LinearLayout) bottomView
				.findViewById(R.id.hide_notice_ll);
		// The hide views start in the public state.
		switchHideView(false);
		// 音乐对话框
		mMusicView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_storymusic, null);
		mMusicLV = (NoScrollListView) mMusicView.findViewById(R.id.music_lv);
		// 图片编辑对话框
		mImgEditView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_storyimgedt, null);
		mStoryIMGEdt = (ImageView) mImgEditView.findViewById(R.id.story_img_edt);
		mImgAddBtn = (LinearLayout) mImgEditView.findViewById(R.id.add_ll);
		mImgDeleteBtn = (LinearLayout) mImgEditView.findViewById(R.id.delete_ll);
		mImgEditCloseBtn = (RelativeLayout) mImgEditView
				.findViewById(R.id.layout_top_left);
		mImgEditDialog = new Dialog(mContext, R.style.CustomDialogStyle);
		mMusicDialog = new Dialog(mContext, R.style.CustomDialogStyle);
		// 分享栏
		mShareGridView = (NoScrollGridView) bottomView.findViewById(R.id.share_gv);

		// 标签
		mWordWrapView = (WordWrapView) bottomView.findViewById(R.id.lable_wwv);
		mWordWrapView.setMarginH(mContext.getResources().getDimensionPixelSize(
				R.dimen.value_30));
		mWordWrapView.setMarginV(mContext.getResources().getDimensionPixelSize(
				R.dimen.value_21));


		// 对话框
		mLoadingDialog = new LoadingDialog(mContext, false);
		// Shown after an upload or publish failure. Confirm only dismisses it and leaves the story
		// on screen to be published again; cancel finishes the hosting Activity.
		mPublishChoiceDialog = new ChoiceDialog(mContext, new ButtonClickListener() {

			@Override
			public void onClick(boolean isConfirm) {
				if (isConfirm) {
					mPublishChoiceDialog.dismiss();
				} else {
					((Activity) mContext).finish();
				}
			}
		});
	}

	/**
	 * Inflates one label chip and appends it to the wrapping label view; callers remove the old
	 * chips first when replacing labels.
	 */
	private void addLable(String lable) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.item_storylable_show, null);
		TextView textView = (TextView) view.findViewById(R.id.lable_tv);
		textView.setText(lable);
		mWordWrapView.addView(view);
	}

	// 保留第一个子视图,移除其余标签
	private void removeLable() {
		int count = mWordWrapView.getChildCount();
		if (count > 1) {
			mWordWrapView.removeViews(1, count - 1);
		}
	}

	// 初始化动画
	private void initAnimation() {
		// The scale grows from 70% to full size about the view's centre over 400 ms, after a 500
		// ms delay; the alpha fades in from 0.2 to 1 over 500 ms.
		mSA = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		mSA.setDuration(400);
		mSA.setStartOffset(500);

		mAA = new AlphaAnimation(0.2f, 1.0f);
		mAA.setDuration(500);
	}

	private void setLisener() {
		mHideIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the story's hide flag; switchHideView swaps the share row for the hidden
				// notice, or back.
				mStory.setHide(!mStory.isHide());
				switchHideView(mStory.isHide());
			}
		});
		
		// A click on the editor overlay view closes it and the keyboard without committing the
		// text.
		mStoryEditView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogDissmiss();
			}
		});
		mMusicView.findViewById(R.id.top_view).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mMusicDialog.dismiss();
					}
				});
		mMusicLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a new entry clears every other selection so only it is selected. An
				// entry with an empty id is the no-music choice and clears the story's music and
				// the music icon. Tapping the already selected entry only closes the dialog.
				MusicItem item = mMusicList.get(position);
				if (!item.isSelect()) {
					for (MusicItem musicItem : mMusicList) {
						musicItem.setSelect(false);
					}
					item.setSelect(true);
					if (TextUtils.isEmpty(item.getId())) {
						((CreateStoryActivity) getActivity()).setMusicIV(false);
						mStory.setMusic(null);
					} else {
						((CreateStoryActivity) getActivity()).setMusicIV(true);
						mStory.setMusic(item);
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
				// Title mode reconfigures the shared editor box each time it opens, with a
				// 50-character filter and an Enter blocker.
				editType = 1;
				mStoryTextEdt.setGravity(Gravity.LEFT);
				mStoryTextEdt.setHint(R.string.input_story_title);

				mStoryTextEdt.setFilters(new InputFilter[] { new LengthFilter(
						TITLE_TEXT_MAX) {
					@Override
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						// The cap is measured by the insertion offset dstart. At or past 50 the
						// input is dropped with a toast; otherwise input that would end past 50 is
						// cut. Example: caret at 45 and a 10-character paste (start 0, end 10)
						// gives 45 + 10 > 50, so keep = 5 and only the first 5 characters go in.
						if (dstart >= TITLE_TEXT_MAX) {
							MyToast.show(mContext, R.string.story_text_notice);
							source = "";
						} else {
							if (dstart + end > TITLE_TEXT_MAX) {
								int keep = TITLE_TEXT_MAX - dstart;
								source = (CharSequence) source.subSequence(
										start, start + keep);
							}
						}
						return source;
					}
				} });
				// 标题不允许换行
				mStoryTextEdt
						.setOnEditorActionListener(new OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								// Consumes Enter key events so the title stays on one line; other
								// editor actions fall through.
								if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
									return true;
								}
								return false;
							}
						});
				mRichEditor.setAlign(Gravity.LEFT);
				// An existing title is loaded with the caret placed at its end.
				if (TextUtils.isEmpty(mStory.getTitle())) {
					mStoryTextEdt.setText("");
				} else {
					mStoryTextEdt.setText(mStory.getTitle());
					mStoryTextEdt.setSelection(mStory.getTitle().length());
				}
				dialogShow();
			}
		});
		// 标签
		mAddLableBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current labels are passed to the picker; the picker's result comes back
				// under REQUEST_LABLE_SELECTLABLE.
				Intent intent = new Intent(mContext, AddLableActivity.class);
				intent.putStringArrayListExtra("selectlable",
						(ArrayList<String>) mStory.getLables());
				startActivityForResult(intent, REQUEST_LABLE_SELECTLABLE);
			}
		});
		// 封面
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
		// 图片编辑
		mImgAddBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mImgEditDialog.dismiss();
				// The picker limit is the room left under the 50-image cap, counted from
				// mBaseList; at zero or below only the cap toast is shown.
				int imgcount = getAvailableIMGCount();
				if (imgcount <= 0) {
					MyToast.show(
							mContext,
							getString(R.string.image_select_maxnum,
									50));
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
		// 删除图片
		mImgDeleteBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// pos was set by the item click that opened this dialog, so the image at that slot
				// is removed. refreshView then regenerates the null slots, so neighbouring images
				// get exactly one slot between them again.
				mShowList.remove(pos);
				refreshView();
				mImgEditDialog.dismiss();
			}
		});
		// 编辑
		mRichEditor.setOnEditorClickListener(new OnEditorClickListener() {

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
				// The same picker path as the image dialog's add button, limited by the remaining
				// image room.
				int imgcount = getAvailableIMGCount();
				if (imgcount <= 0) {
					MyToast.show(
							mContext,
							getString(R.string.image_select_maxnum,
									50));
				} else {
					closeSoftInput();
					Intent mIntent = new Intent(mContext,
							SelectImageActivity.class);
					mIntent.putExtra(SelectImageActivity.MAX_SELECT_NUM,
							imgcount);
					startActivityForResult(mIntent, REQUEST_STORY_SELECTIMAGE);
				}
			}

			@Override
			public void onConfimClick() {
				// In content mode an empty box deletes the brick at pos, if that slot holds one,
				// instead of saving empty text; otherwise the text is written into the slot or
				// inserted after it.
				String text = mStoryTextEdt.getText().toString().trim();
				if (editType == 0) {
					// 保存
					if (TextUtils.isEmpty(text)) {
						if (mShowList.size() > 0
								&& mShowList.get(pos) != null) {
							mShowList.remove(pos);
							refreshView();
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
		// 打开编辑器
		mStoryContentTV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The content prompt is visible only while there are no bricks, so editing starts
				// at slot 0 with an empty box.
				pos = 0;
				editType = 0;
				mStoryTextEdt.setHint(R.string.input_story_text);
				mStoryTextEdt.setText("");
				mStoryTextEdt.setFilters(new InputFilter[] { new LengthFilter(
						CONTENT_TEXT_MAX) {
					@Override
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						if (dstart >= CONTENT_TEXT_MAX) {
							MyToast.show(mContext, R.string.story_text_notice);
							source = "";
						} else {
							if (dstart + end > CONTENT_TEXT_MAX) {
								int keep = CONTENT_TEXT_MAX - dstart;
								source = (CharSequence) source.subSequence(
										start, start + keep);
							}
						}
						return source;
					}
				} });
				// Removes the title mode's Enter blocker so content may contain line breaks.
				mStoryTextEdt.setOnEditorActionListener(null);
				dialogShow();
			}
		});
		// 编辑内容
		mStoryBrickList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 减去列表头部
				if (position < 1 || position > mShowList.size()) {
					return;
				}
				StoryBrick sb = mShowList.get(position - 1);
				pos = position - 1;
				// Type 1 is an image and opens the image dialog with a 500×500 preview loaded
				// without caching; null slots and text bricks open the text editor instead.
				if (sb != null && sb.getType() == 1) {
					mStoryTextEdt.setText("");
					mStoryIMGEdt.setImageBitmap(null);
					mImgEditDialog.show();
					Window window = mImgEditDialog.getWindow();
					window.setContentView(mImgEditView);
					LayoutParams lp = window.getAttributes();
					lp.width = LayoutParams.MATCH_PARENT;
					lp.height = LayoutParams.WRAP_CONTENT;
					window.setAttributes(lp);

					NativeImageLoader.getInstance()
							.loadNativeImageNoCache(null, sb.getData(),
									new Point(500, 500),
									new NativeImageCallBack() {

										@Override
										public void onImageLoader(
												Bitmap bitmap, String path) {
											if (bitmap != null) {
												mStoryIMGEdt
														.setImageBitmap(bitmap);
											}
										}
									});

				} else {

					editType = 0;
					mStoryTextEdt.setHint(R.string.input_story_text);
					mStoryTextEdt.setFilters(new InputFilter[] { new LengthFilter(
							CONTENT_TEXT_MAX) {
						@Override
						public CharSequence filter(CharSequence source,
								int start, int end, Spanned dest, int dstart,
								int dend) {
							if (dstart >= CONTENT_TEXT_MAX) {
								MyToast.show(mContext,
										R.string.story_text_notice);
								source = "";
							} else {
								if (dstart + end > CONTENT_TEXT_MAX) {
									int keep = CONTENT_TEXT_MAX - dstart;
									source = (CharSequence) source.subSequence(
											start, start + keep);
								}
							}
							return source;
						}
					} });
					mStoryTextEdt.setOnEditorActionListener(null);
					// A text brick brings back its text, caret and alignment. A null slot starts
					// empty and left-aligned, so confirming inserts a new brick after it.
					if (sb != null && !TextUtils.isEmpty(sb.getData())) {
						String string = sb.getData();
						mStoryTextEdt.setText(string);
						mStoryTextEdt.setSelection(string.length());
						mStoryTextEdt.setGravity(sb.getContentAlign());
						mRichEditor.setAlign(sb.getContentAlign());
					} else {
						mStoryTextEdt.setText("");
						mStoryTextEdt.setGravity(Gravity.LEFT);
						mRichEditor.setAlign(Gravity.LEFT);
					}

					dialogShow();
				}

			}
		});
		// 排序
		mStoryBrickList
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Any long press, including one on the header, opens the sort dialog with
						// a DragAdapter built over mBaseList.
						mSortDialog.show();
						Window window = mSortDialog.getWindow();
						window.setContentView(mSortView);
						LayoutParams lp = window.getAttributes();
						lp.width = LayoutParams.MATCH_PARENT;
						lp.height = LayoutParams.WRAP_CONTENT;
						window.setAttributes(lp);
						NativeImageLoader.getInstance().clearCache();
						mSortDragGrid.setAdapter(new DragAdapter(mContext, mBaseList,
								mImageLoader));
						return true;
					}
				});
		mStoryBrickList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				// While flinging, the adapter is marked busy; on idle the flag is cleared and the
				// list is redrawn.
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

		// 排序对话框
		mSortConfirmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The display list is rebuilt from mBaseList, the list given to the drag adapter,
				// and the empty-content prompt follows its size.
				getShowList();
				if (mBaseList.size() == 0) {
					mStoryContentTV.setVisibility(View.VISIBLE);
				} else {
					mStoryContentTV.setVisibility(View.GONE);
				}
				NativeImageLoader.getInstance().clearCache();
				mBrickAdapter.notifyDataSetChanged();
				mSortDialog.dismiss();
			}
		});
		mSortCancleBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				NativeImageLoader.getInstance().clearCache();
				mSortDialog.dismiss();
			}
		});

		// 标签
		mWordWrapView
				.setOnHeightChangeListener(new WordWrapView.OnHeightChangeListener() {

					@Override
					public void onHeightChange() {
						new Thread(new Runnable() {

							@Override
							public void run() {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
									}
								});
							}
						}).start();
					}
				});

		// 发布
		mPublishBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Publishing needs a cover, a title and at least one brick; each missing item
				// stops the publish with its own toast.
				if (TextUtils.isEmpty(mStory.getCover())) {
					MyToast.show(mContext, "未选择封面");
				} else {
					if (TextUtils.isEmpty(mStory.getTitle())) {
						MyToast.show(mContext, "未设置标题");
					} else {
						if (mStory.getBricks() == null
								|| mStory.getBricks().size() == 0) {
							MyToast.show(mContext, "未设置内容");
						} else {
							// 统计
							StatsData.upload(mContext, "story_module", "故事",
									"创建故事");
							boolean hasShare=false;
							for (ShareItem s:mShareItem) {
								if (s.isSelect()) {
									hasShare=true;
									break;
								}
							}
							if (hasShare) {
								StatsData.upload(mContext, "story_module", "故事",
										"同步故事");
							}
							// 上传图片
							mUploadList = mStory.getUploadImageList();
							mUploadLen = mUploadList.size();
							mUploadPos = 0;
							// 对话框
							mLoadingDialog.show();
							mLoadingDialog
									.setText(getString(
											R.string.story_image_uploading,
											mUploadPos + 1, mUploadLen));
							// Upload identity (title, user phone, token) is set before the first
							// image is sent.
							UploadImage.getInstance().setInfo(
									mStory.getTitle(),
									UserUtils.getInstance().getUserPhone(),
									UserUtils.getInstance().getUserToken());
							upLoadImage();
						}
					}
				}

			}
		});

		mShareGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 toggles only when SocialShare reports Weixin installed; position 1
				// toggles freely.
				if (position == 0) {
					if (SocialShare.isInstallWeixin()) {
						mShareItem.get(position).setSelect(
								!mShareItem.get(position).isSelect());
					} else {
						MyToast.show(mContext, R.string.share_weixin_notinstall);
					}
				} else if (position == 1) {
					mShareItem.get(position).setSelect(
							!mShareItem.get(position).isSelect());
				}
				mShareAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Commits editor text at pos using the rich editor's current alignment. With no bricks it
	 * appends. At a null slot it inserts after the slot and moves pos onto the new brick. On a
	 * text brick it overwrites the text and alignment, and on an image brick nothing changes. The
	 * leftover null slot is discarded by refreshView.
	 */
	private void addTextStoryBrick(String text) {
		if (mShowList.size() == 0) {
			StoryBrick sb = new StoryBrick(text, 0);
			sb.setContentAlign(mRichEditor.getAlign());
			mShowList.add(sb);
		} else {
			StoryBrick eb = mShowList.get(pos);
			if (eb == null) {
				StoryBrick sb = new StoryBrick(text, 0);
				sb.setContentAlign(mRichEditor.getAlign());
				mShowList.add(pos + 1, sb);
				pos++;
			} else {
				if (eb.getType() == 0) {
					eb.setData(text);
					eb.setContentAlign(mRichEditor.getAlign());
				}

			}
		}
	}

	/**
	 * Wraps each path as an image brick and inserts them all right after pos, or appends when the
	 * display list is empty; a null list adds nothing.
	 */
	private void addIMGStoryBrick(List<String> list) {
		if (list != null) {
			List<StoryBrick> addList = new ArrayList<>();
			for (String s : list) {
				addList.add(new StoryBrick(s, 1));
			}
			if (mShowList.size() == 0) {
				mShowList.addAll(addList);
			} else {
				mShowList.addAll(pos + 1, addList);
			}
		}
	}

	/**
	 * Folds edits made in mShowList back into mBaseList, then regenerates the slots. The order
	 * matters because getShowList reads only mBaseList.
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

	// 在图片前后及相邻图片之间插入空位(null),用于插入文本
	private void getShowList() {
		// Example: base [T, I, I, T, I] becomes [T, I, null, I, T, I, null]. A leading image also
		// gets a null in front of it, and two text bricks in a row get no slot between them.
		mShowList.clear();
		StoryBrick sbLast = null;
		for (int i = 0; i < mBaseList.size(); i++) {
			StoryBrick sb = mBaseList.get(i);
			if (i == 0 && sb.getType() == 1) {
				mShowList.add(null);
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
		if (!(mShowList.size() == 0)) {
			// The last entry is a brick added by the loop, never a slot, so reading its type works
			// here.
			if (mShowList.get(mShowList.size() - 1).getType() == 1) {
				mShowList.add(null);
			}
		}
	}

	/**
	 * Drops the null slots and keeps the bricks in display order; the list is cleared and refilled
	 * in place rather than replaced.
	 */
	private void getBaseList() {
		mBaseList.clear();
		for (StoryBrick sb : mShowList) {
			if (sb != null) {
				mBaseList.add(sb);
			}
		}
	}

	/**
	 * Both modes show and focus the box and open the keyboard; only the rich editor's mode
	 * differs. Callers set editType before calling.
	 */
	private void dialogShow() {
		if (editType == 0) {
			mStoryTextEdt.setVisibility(View.VISIBLE);
			mStoryTextEdt.requestFocus();
			// 内容模式
			mRichEditor.setMode(0);
			openSoftInput();
		} else if (editType == 1) {
			mStoryTextEdt.setVisibility(View.VISIBLE);
			mStoryTextEdt.requestFocus();
			// 标题模式
			mRichEditor.setMode(1);
			openSoftInput();
		}
		mStoryEditView.setVisibility(View.VISIBLE);
	}

	public void dialogDissmiss() {
		closeSoftInput();
		mStoryEditView.setVisibility(View.GONE);
	}

	public boolean isEditDialogShow() {
		boolean isShow = false;
		// A null overlay view, as before initView has run, counts as not shown.
		if (mStoryEditView != null
				&& mStoryEditView.getVisibility() == View.VISIBLE) {
			isShow = true;
		}
		return isShow;
	}

	/**
	 * Example: 47 image bricks leave 3, which becomes the picker's limit; at 50 or more the result
	 * is zero or negative.
	 */
	private int getAvailableIMGCount() {
		int count = 0;
		for (StoryBrick sb : mBaseList) {
			if (sb.getType() == 1) {
				count++;
			}
		}
		return 50 - count;
	}

	/**
	 * Only the last path segment is used, as the upload file name.
	 */
	private String getImageName(String path) {
		File file = new File(path);
		return file.getName();
	}

	private void openSoftInput() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mStoryTextEdt, InputMethodManager.SHOW_FORCED);
	}

	public void closeSoftInput() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mStoryTextEdt.getWindowToken(), 0);
	}

	public void showMusic() {
		// A second tap while the music dialog is open closes it. Otherwise the list is fetched
		// only while it holds just the no-music entry; after that, the cached list is shown
		// through the same success message.
		if (mMusicDialog != null && mMusicDialog.isShowing()) {
			mMusicDialog.dismiss();
		} else {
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
										JSONObject jsonObject=JSON.parseObject(responseString);
										// Code 1000 marks success. The data array is appended
										// after the no-music entry, and the entry matching the
										// story's saved music id takes the selection from it.
										if (jsonObject.getString("code").equals("1000")) {
											List<MusicItem> list=JSON.parseArray(JSON.toJSONString(jsonObject.getJSONArray("data")),MusicItem.class);
											mMusicList.addAll(list);
											if (mStory.getMusic()!=null) {
												for (MusicItem musicItem : mMusicList) {
													if (!TextUtils.isEmpty(musicItem.getId())&&musicItem.getId().equals(mStory.getMusic().getId())) {
														musicItem.setSelect(true);
														mMusicList.get(0).setSelect(false);
														break;
													}
												}
											}
											mMusicAdapter.notifyDataSetChanged();
										}
										// Sent whenever parsing gets this far, so the dialog opens
										// with whatever list exists even when the code is not
										// 1000.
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
		// Story.hasData decides; this is called after each change to the cover, title or bricks.
		mPublishBtn.setEnabled(mStory.hasData());
	}

	private void saveStory() {
		// An empty story writes an empty string, so the next start does not restore it.
		if (!mStory.isEmpty()) {
			mSp.putString("story", JSON.toJSONString(mStory));
		} else {
			mSp.putString("story", "");
		}
	}

	/**
	 * Built with no looper argument, so it is bound to the thread constructing the fragment;
	 * upload and network callbacks route their UI work through it.
	 */
	private Handler mHanlder = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_UPLOAD_ERROR:
				mLoadingDialog.dismiss();
				mPublishChoiceDialog.show();
				mPublishChoiceDialog.setTitle(R.string.story_publish_notice);
				mPublishChoiceDialog.setCancel(R.string.story_publish_cancle);
				mPublishChoiceDialog.setConfirm(R.string.story_publish_retry);
				break;
			case WHAT_UPLOAD_COMPLETE:
				mLoadingDialog.setText(getString(R.string.story_publishing));
				// After all images are uploaded, each image brick is rebuilt from the link stored
				// in mUploadMap for its local path, text bricks are sent as they are, and the
				// cover's link is looked up the same way.
				mIMGUrlList.clear();
				// 图片替换为上传后的链接
				for (StoryBrick item : mStory.getBricks()) {
					if (item.getType() == 1) {
						mIMGUrlList.add(new StoryBrick(MyApp.get().mUploadMap
								.get(item.getData()), 1));
					} else {
						mIMGUrlList.add(item);
					}
				}
				try {
					storyService.createStory(mContext,
							UserUtils.getInstance().getUserID(), MyApp.get().mUploadMap
									.get(mStory.getCover()), mStory.getTitle(),
							mIMGUrlList, mStory.getLables(), mStory.getMusic(),
							getImgNum(),mStory.isHide(),
							new TextHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, String responseString) {
									android.os.Message handlerMsg = mHanlder
											.obtainMessage(WHAT_PUBLISH_COMPLETE);
									handlerMsg.obj = responseString;
									mHanlder.sendMessage(handlerMsg);
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString,
										Throwable throwable) {
									mHanlder.sendEmptyMessage(WHAT_PUBLISH_ERROR);
								}
							});

				} catch (IOException e1) {
					e1.printStackTrace();
				}

				break;
			case WHAT_UPLOAD_NEXT:
				mLoadingDialog.setText(getString(
						R.string.story_image_uploading, mUploadPos + 1,
						mUploadLen));
				upLoadImage();
				break;
			case WHAT_PUBLISH_COMPLETE:
				mLoadingDialog.dismiss();
				JSONObject jsonObject = null;
				try {
					jsonObject = JSON.parseObject((String) msg.obj);
				} catch (Exception e) {
				}
				// Only code 1000 counts as published; anything else, including a body that fails
				// to parse, goes to the publish error path.
				if (jsonObject != null && jsonObject.getString("code") != null
						&& jsonObject.getString("code").equals("1000")) {
					// Marks success so onDestroy does not write back the draft that is cleared
					// here.
					isPublishSuccess=true;
					// 清空故事
					mSp.putString("story", "");
					// 打开分享
					JSONObject jsonData = jsonObject.getJSONObject("data");
					mStoryID = jsonData.getString("storyId");
					String mStoryUrl = jsonData.getString("story_url");
					String mStoryCover = mStory.getCover();
					String mStoryTitle = mStory.getTitle();
					String mStoryContent = mStory.toString();
					if (TextUtils.isEmpty(mStoryContent)) {
						mStoryContent = mStoryTitle;
					}
					// 分享平台:1 朋友圈,2 新浪微博
					int sharePlatforms=0;
					// Bit flags: index 0 adds 1 and index 1 adds 2, so both selected gives 3 and
					// none gives 0.
					if (mShareItem.get(0).isSelect())sharePlatforms++;
					if (mShareItem.get(1).isSelect())sharePlatforms+=2;
					Intent intent = new Intent(mContext, StoryWebActivity.class);
					intent.putExtra("refreshSquare", true);
					intent.putExtra("storyId", mStoryID);
					intent.putExtra("authorId",
							UserUtils.getInstance().getUserID());
					intent.putExtra("storyCover", mStoryCover);
					intent.putExtra("storyTitle", mStoryTitle);
					intent.putExtra("storyContent", mStoryContent);
					intent.putExtra("storyUrl", mStoryUrl);
					intent.putExtra("sharePlatforms", sharePlatforms);
					startActivity(intent);
					// Other screens are told to refresh through their static handlers, but only
					// when those handlers exist.
					if (MyStoryActivity.mHandler!=null) {
						// 通知刷新
						MyStoryActivity.mHandler
								.sendEmptyMessage(MyStoryActivity.WHAT_CREATE);
					}
					if (OwnerFragment.mHandler!=null) {
						// 通知刷新
						OwnerFragment.mHandler
								.sendEmptyMessage(3);
					}
					((Activity) mContext).finish();
				} else {
					mHanlder.sendEmptyMessage(WHAT_PUBLISH_ERROR);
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
				mLoadingDialog.dismiss();
				mMusicDialog.show();
				Window windowMusic = mMusicDialog.getWindow();
				windowMusic.setContentView(mMusicView);
				LayoutParams lp = windowMusic.getAttributes();
				lp.width = LayoutParams.MATCH_PARENT;
				lp.height = LayoutParams.WRAP_CONTENT;
				windowMusic.setAttributes(lp);
				windowMusic.setGravity(Gravity.TOP);
				break;
			default:
				break;
			}

		};
	};

	private void upLoadImage() {
		// Handles the single path at mUploadPos on each call. A path already mapped to an http
		// link, or whose file is gone, is skipped by advancing the cursor and posting NEXT or
		// COMPLETE. Any other path is compressed at quality 90 into the compress directory, and
		// the original is uploaded if compression fails.
		if (mUploadPos < mUploadLen) {
			final String imgPath = mUploadList.get(mUploadPos);
			File imgFile = new File(imgPath);
			// 如果已上传或者无需上传
			if ((MyApp.get().mUploadMap.containsKey(imgPath) && MyApp.get().mUploadMap
					.get(imgPath).startsWith("http://"))
					|| !imgFile.exists()) {

				mUploadPos++;
				if (mUploadPos >= mUploadLen) {
					mHanlder.sendEmptyMessage(WHAT_UPLOAD_COMPLETE);
				} else {
					mHanlder.sendEmptyMessage(WHAT_UPLOAD_NEXT);
				}
			} else {
				String desPath = FileUtils.getCompressPath(imgPath,
						ConstData.COMPRESS_DIR);

				String uploadPath = null;
				if (FileUtils.compressBitmapSrcToPercent(imgPath, desPath, 90)) {
					uploadPath = desPath;
				} else {
					uploadPath = imgPath;
				}
				UploadImage.getInstance().uploadImage(getImageName(uploadPath),
						uploadPath, new ImageUploadCallBack() {

							@Override
							public void onUpload(String filename, int progress) {
							}

							@Override
							public void onResult(String filename, int code,
									String msg) {
								// On the link stage, the link is read from a JSON body whose code
								// is 0x0000. A missing link, or one not on the expected upload
								// host, is replaced by makeupImageLink.
								if (code == UploadImage.STATUS_GETLINK_SUCCESS) {
									String url = null;
									try {
										JSONObject jsonObject = JSON
												.parseObject(msg);
										if (jsonObject != null) {
											String codeStr = jsonObject
													.getString("code");
											if (!TextUtils.isEmpty(codeStr)
													&& codeStr.equals("0x0000")) {
												url = jsonObject
														.getString("data");
											}
										}
									} catch (Exception e) {

									}
									if (TextUtils.isEmpty(url)
											|| !url.contains("http://upload.example")) {
										url = UploadImage.getInstance()
												.makeupImageLink();
									}
									mUploadPos++;
									// The link is keyed by the original path, not the compressed
									// copy, because WHAT_UPLOAD_COMPLETE looks up bricks and the
									// cover by their original paths.
									MyApp.get().mUploadMap.put(imgPath, url);
									if (mUploadPos >= mUploadLen) {
										mHanlder.sendEmptyMessage(WHAT_UPLOAD_COMPLETE);
									} else {
										mHanlder.sendEmptyMessage(WHAT_UPLOAD_NEXT);
									}

								} else {
									// Any other result code stops the chain and shows the publish
									// failure dialog.
									mHanlder.sendEmptyMessage(WHAT_UPLOAD_ERROR);
								}
							}
						});
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The draft is saved unless publishing succeeded; the player is then stopped if it is
		// playing, and released.
		if (!isPublishSuccess) {
			saveStory();
		}
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
	}

	/**
	 * Counts the image bricks in mBaseList; the count is sent to the server with the story.
	 */
	private int getImgNum() {
		int num = 0;
		for (StoryBrick item : mBaseList) {
			if (item.getType() == 1) {
				num++;
			}
		}
		return num;
	}
	/**
	 * false shows the public look with the share row; true shows the secret look and the hidden
	 * notice in place of the share row.
	 */
	private void switchHideView(boolean check) {
		if (!check) {
			mHideIV.setImageResource(R.drawable.story_hide_n);
			mHideTV.setText(R.string.story_share);
			mHideTV.setTextColor(getResources().getColor(R.color.gray_bf));
			mShareLL.setVisibility(View.VISIBLE);
			mHideNoticeLL.setVisibility(View.GONE);
		}else {
			mHideIV.setImageResource(R.drawable.story_hide_p);
			mHideTV.setText(R.string.story_secret);
			mHideTV.setTextColor(getResources().getColor(R.color.pink_fe));
			mShareLL.setVisibility(View.GONE);
			mHideNoticeLL.setVisibility(View.VISIBLE);
		}
	}
}
