/*
 * Lists a story's bricks, one row per brick, and reuses row views through a ViewHolder kept in the
 * view's tag. Each row layout holds both a text view and an image view. getView shows the one that
 * matches the brick type and hides the other. All rows load their pictures through one shared
 * ImageLoader.
 */
package com.syvovio.smartalbum.storysquare;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.imagecache.ImageLoader;

import java.util.List;

/**
 * The bricks of a story as rows: a text brick shows its text (line breaks kept as "<br>") with
 * its alignment, an image brick its picture.
 */
public class StoryContentAdapter extends BaseAdapter {

	private List<StoryBrick> bricks;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public StoryContentAdapter(Context context, List<StoryBrick> bricks) {
		this.bricks = bricks;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = new ImageLoader(context, 500);
	}

	@Override
	public int getCount() {
		return bricks != null ? bricks.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return bricks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// A row is inflated only when there is no recycled view. Its two child views are
			// looked up once and stored in the tag, so later calls skip findViewById.
			convertView = inflater.inflate(R.layout.item_story_content, null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.story_text);
			holder.imageView = (ImageView) convertView.findViewById(R.id.story_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		StoryBrick brick = bricks.get(position);
		boolean isImage = brick.getType() == StoryBrick.IMAGE_BRICK;
		// Both visibilities are set on every call, because a recycled row may come from a brick of
		// the other type.
		holder.textView.setVisibility(isImage ? View.GONE : View.VISIBLE);
		holder.imageView.setVisibility(isImage ? View.VISIBLE : View.GONE);
		if (isImage) {
			imageLoader.DisplayImage(brick.getData(), holder.imageView, true, true, 500);
		} else {
			holder.textView.setGravity(brick.getContentAlign());
			// A null text becomes an empty string, so a brick without data shows an empty row
			// instead of the recycled row's old text.
			holder.textView.setText(Html.fromHtml(brick.getData() == null ? "" : brick.getData()));
		}
		return convertView;
	}

	private class ViewHolder {
		private TextView textView;
		private ImageView imageView;
	}
}
