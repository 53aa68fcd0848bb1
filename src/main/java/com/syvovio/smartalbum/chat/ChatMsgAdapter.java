/*
 * Shows chat messages from a private copy of the list, choosing the right or left row layout by
 * getIsMine. refresh swaps the whole copy and redraws. The user's head picture is loaded from
 * head.png in the app's files folder once, when the adapter is built.
 */
package com.syvovio.smartalbum.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.tools.BitmapUtils;
import com.syvovio.smartalbum.tools.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 客服聊天列表：自己的消息在右边(头像为本地head.png)，客服的在左边。
 */
public class ChatMsgAdapter extends BaseAdapter {
	private List<ChatMsgEntity> mList = new ArrayList<ChatMsgEntity>();
	private LayoutInflater mInflater;
	private Bitmap mHead;

	public ChatMsgAdapter(Context context, List<ChatMsgEntity> list) {
		mInflater = LayoutInflater.from(context);
		mHead = BitmapUtils.GetBitmap(context.getFilesDir(), "head.png");
		// Copied, so later changes to the caller's list show only after refresh.
		mList.addAll(list);
	}

	public void refresh(List<ChatMsgEntity> list) {
		mList.clear();
		mList.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ChatMsgEntity getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types make the list recycle rows per side, so a reused convertView always has
		// the layout isMine expects.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mList.get(position).getIsMine() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The seconds timestamp is multiplied by 1000, e.g. "1500000000" becomes 1500000000000 ms.
		// A timestamp that isn't a number throws NumberFormatException.
		ChatMsgEntity entity = mList.get(position);
		boolean isMine = entity.getIsMine();
		if (convertView == null) {
			convertView = mInflater.inflate(isMine ? R.layout.item_chat_right : R.layout.item_chat_left,
					parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(entity.getText());
		// 服务器时间为秒
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(
				DateUtils.timestampToDate(Long.parseLong(entity.getTimestamp()) * 1000, null));
		ImageView head = (ImageView) convertView.findViewById(R.id.img_userhead);
		if (isMine && mHead != null) {
			head.setImageBitmap(mHead);
		} else {
			// Falls back to the default head when head.png couldn't be loaded.
			head.setImageResource(isMine ? R.drawable.default_head : R.drawable.icon_cs);
		}
		return convertView;
	}
}
