/*
 * Layout helpers that measure from resources and view trees. They give the status bar height, lift
 * a layout above the soft keyboard, and size a ListView to its full content.
 */
package com.syvovio.smartalbum.tools;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 屏幕相关工具类
 */
public class ScreenUtils {

	/**
	 * 状态栏高度(像素)
	 */
	public static int getStatusHeight(Context context) {
		// The height is looked up by name in the system's resources. When the name is missing, the
		// id is 0 and the method returns 0.
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
	}

	/**
	 * 软键盘弹出时上移root，使scrollToView完整显示在键盘之上；键盘收起时复原
	 * 
	 * @param root
	 *            最外层布局
	 * @param scrollToView
	 *            需要显示在键盘之上的view
	 */
	public static void controlKeyboardLayout(final View root, final View scrollToView) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect rect = new Rect();
						root.getWindowVisibleDisplayFrame(rect);
						// 不可见高度超过100像素时认为软键盘已弹出
						int invisibleHeight = root.getRootView().getHeight() - rect.bottom;
						if (invisibleHeight > 100) {
							int[] location = new int[2];
							scrollToView.getLocationInWindow(location);
							// Example: the root view is 1920 high and the visible frame ends at
							// 1100, so 820 is hidden and the keyboard counts as open. A view at y
							// 1000 that is 150 high gives 1000 + 150 - 1100 = 50, so root scrolls
							// 50 further.
							int scrollHeight = location[1] + scrollToView.getHeight() - rect.bottom;
							if (scrollHeight > 0) {
								root.scrollTo(0, root.getScrollY() + scrollHeight);
							}
						} else {
							root.scrollTo(0, 0);
						}
					}
				});
	}

	/**
	 * 按所有子项的高度设置ListView的高度(ListView嵌在ScrollView中时用)
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between items, hence count - 1. Three 100 px items with a 2 px divider
		// give 304, and an empty list gets 0.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
