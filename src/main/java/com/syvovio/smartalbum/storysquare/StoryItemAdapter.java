/*
 * Feeds a ListView one row per Story and shows only the title. Rows are inflated from item_story
 * and recycled through a ViewHolder stored in each view's tag. The list is stored by reference,
 * not copied.
 */
package com.syvovio.smartalbum.storysquare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

import java.util.List;

public class StoryItemAdapter extends BaseAdapter {

    private Context context;
    private List<Story> storyList;
    private LayoutInflater inflater;

    public StoryItemAdapter(Context context, List<Story> storyList) {
        super();
        this.context = context;
        this.storyList = storyList;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows. getItem and getView index the list directly, so they
        // rely on it being non-null.
        return storyList != null ? storyList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return storyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // On first use, the row is inflated and its title view cached in a holder. Recycled views
        // reuse that holder, so findViewById runs only once per inflated row.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_story, null);
            viewHolder.storyTitleTextView = (TextView) convertView.findViewById(R.id.story_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.storyTitleTextView.setText(storyList.get(position).getTitle());
        return convertView;
    }

    private class ViewHolder {
        private TextView storyTitleTextView;
    }
}
