/*
 * Shows a story screen filled with sample content built in place. onCreate makes a Story with a
 * fixed title and ten bricks, each chosen at random as text or a fixed remote image. initView then
 * binds the story to the title view and a StoryContentAdapter-backed list inside a ScrollView.
 * Umeng analytics is told about every resume and pause.
 */
package com.syvovio.smartalbum.storysquare;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.tools.ScreenUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class StoryActivity extends BaseActivity {

    private Context context;
    private Story story;
    private ListView contentListView;
    private TextView titleTextView;
    private StoryContentAdapter contentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_story);
        context = this;
        story = new Story();
        story.setTitle("我的故事");
        List<StoryBrick> bricks = new ArrayList<StoryBrick>();
        // Each of the ten slots is a coin flip between a text brick (type 0) carrying its index
        // and an image brick (type 1), so the mix of bricks changes on every launch.
        for (int i = 0; i < 10; i++) {
            if (Math.random() >= 0.5) {
                bricks.add(new StoryBrick("文字内容" + i, 0));
            } else {
                bricks.add(new StoryBrick("http://img1.gtimg.com/news/pics/hv1/210/194/2004/130359780.jpg", 1));
            }
        }
        story.setBricks(bricks);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initView() {
        contentListView = (ListView) findViewById(R.id.content_list);
        titleTextView = (TextView) findViewById(R.id.story_title);
        contentAdapter = new StoryContentAdapter(context, story.getBricks());

        titleTextView.setText(story.getTitle());
        contentListView.setAdapter(contentAdapter);
        // Called after setAdapter so that the helper can see the adapter's rows for the list
        // inside the ScrollView.
        ScreenUtils.setListViewHeightBasedOnChildren(contentListView);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // Returns the ScrollView to the top once the content has been set.
        scrollView.smoothScrollTo(0, 0);
    }
}
