/*
 * Shares story, coupon or app-recommendation content to WeChat, WeChat Moments, QQ or Sina Weibo
 * through the Umeng social SDK. All state is static, so one share is prepared at a time. initShare
 * sets the context and type and clears the content, setShareInfo fills the content, and
 * selectSharePlatform or doShare reads it. A later initShare from another screen replaces what an
 * earlier one set.
 */
package com.syvovio.smartalbum.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.widget.MenuDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/**
 * 社会化分享(友盟)。先initShare，再setShareInfo，然后selectSharePlatform弹出分享菜单，
 * 或doShare直接分享到某个平台。
 */
public class SocialShare {

	/** 与各界面onActivityResult中使用的描述符一致 */
	public static final String DESCRIPTOR = "com.syvovio.smartalbum";
	/** 分享故事(图片+标题+内容+链接) */
	public static final int TYPE_STORY = 1;
	/** 分享优惠券邀请码(纯文字) */
	public static final int TYPE_COUPON = 2;
	/** 推荐本应用 */
	public static final int TYPE_RECOMMEND = 3;
	/**
	 * Package name used only to test whether WeChat is installed.
	 */
	private static final String WEIXIN_PACKAGE = "com.tencent.mm";

	private static Context mContext;
	private static int mShareType = TYPE_STORY;
	private static String mImage;
	private static String mTitle;
	private static String mContent;
	private static String mUrl;

	public static void initShare(Context context) {
		initShare(context, TYPE_STORY);
	}

	/**
	 * @param type
	 *            TYPE_STORY、TYPE_COUPON或TYPE_RECOMMEND
	 */
	public static void initShare(Context context, int type) {
		mContext = context;
		mShareType = type;
		// Clearing the content here keeps text or an image from a previous share from carrying
		// over into a new one.
		setShareInfo(null, null, null, null);
	}

	/** 切换到当前界面(弹菜单、提示用) */
	public static void setContext(Context context) {
		mContext = context;
	}

	/**
	 * 设置分享内容，各项可为null
	 */
	public static void setShareInfo(String image, String title, String content, String url) {
		mImage = image;
		mTitle = title;
		mContent = content;
		mUrl = url;
	}

	/** 弹出分享菜单，选中的平台交给doShare；优惠券为纯文字分享，不显示朋友圈 */
	public static void selectSharePlatform() {
		// Only TYPE_COUPON counts as text-only, so story and recommend shares both carry title,
		// link and image.
		final boolean textShare = mShareType == TYPE_COUPON;
		new MenuDialog(mContext).initShareMenu(new MenuDialog.ShareMenuListener() {
			@Override
			public void onWeixin() {
				doShare(SHARE_MEDIA.WEIXIN, textShare);
			}

			@Override
			public void onCircle() {
				doShare(SHARE_MEDIA.WEIXIN_CIRCLE, textShare);
			}

			@Override
			public void onQQ() {
				doShare(SHARE_MEDIA.QQ, textShare);
			}

			@Override
			public void onSina() {
				doShare(SHARE_MEDIA.SINA, textShare);
			}
		}, textShare);
	}

	/**
	 * 分享到platform
	 * 
	 * @param textShare
	 *            true只分享文字内容，false带上标题、链接和图片
	 */
	public static void doShare(SHARE_MEDIA platform, boolean textShare) {
		// WeChat and Moments are checked before any SDK call. Without the WeChat app, a toast is
		// shown and nothing is shared.
		if ((platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) && !isInstallWeixin()) {
			MyToast.show(mContext, R.string.share_weixin_notinstall);
			return;
		}
		UMSocialService controller = UMServiceFactory.getUMSocialService(DESCRIPTOR);
		StringBuilder text = new StringBuilder();
		if (textShare) {
			append(text, mContent);
		} else {
			append(text, mTitle);
			append(text, mContent);
			append(text, mUrl);
		}
		controller.setShareContent(text.toString());
		// No image is attached for a text share or when the image is empty, so the platform gets
		// text only.
		controller.setShareMedia(textShare || TextUtils.isEmpty(mImage) ? null : new UMImage(mContext, mImage));
		controller.postShare(mContext, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int status, SocializeEntity entity) {
				// Only status 200 shows the success toast, and any other status shows the failure
				// toast.
				MyToast.show(mContext, status == 200 ? R.string.share_success : R.string.share_fail);
			}
		});
	}

	/** 是否安装了微信 */
	public static boolean isInstallWeixin() {
		if (mContext == null)
			return false;
		try {
			mContext.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static void append(StringBuilder sb, String part) {
		if (!TextUtils.isEmpty(part)) {
			// Parts are separated by one line break. Empty and null parts are skipped without
			// leaving a blank line.
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(part);
		}
	}
}
