/*
 * Shows the search result screen and a title built from the "KEY" intent extra, which the hosted
 * fragment also reads as its search keyword. Titles longer than 10 characters are cut to their
 * first 8 plus "...". The back button and the search icon share one click listener. The search
 * icon opens the search screen, and both buttons close this screen.
 */
package com.syvovio.smartalbum.storysquare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.search.SearchActivity;

public class StorySearchListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        //标题
        TextView tv_title = (TextView)findViewById(R.id.center_text);
        String text = getIntent().getStringExtra("KEY");
        if (!TextUtils.isEmpty(text)){
            // Example: a 12-character key becomes its first 8 characters plus "...", 11 characters
            // in all. A key of 10 characters or fewer is shown whole.
            if (text.length() > 10){
                text = text.substring(0, 8) + "...";
            }
            tv_title.setText(text);
        }
        //右侧搜索
        ImageView iv_right_icon = (ImageView)findViewById(R.id.right_icon);
        iv_right_icon.setImageResource(R.drawable.ic_searh);
        View.OnClickListener clickLst = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the search icon opens the search screen first. Both views reach the
                // finish() below.
                if (view.getId() == R.id.right_icon) {
                    Intent in = new Intent(StorySearchListActivity.this,SearchActivity.class);
                    startActivity(in);
                }
                StorySearchListActivity.this.finish();
            }
        };
        findViewById(R.id.layout_top_back).setOnClickListener(clickLst);
        iv_right_icon.setOnClickListener(clickLst);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by the fragment when the page starts a new search. Null or empty text leaves the
     * title as it is, and the truncation is the same as in onCreate.
     */
    public void updateTitle(String text){
        if (text == null || text.isEmpty()){
            return;
        }
        //标题
        TextView tv_title = (TextView)findViewById(R.id.center_text);
        if (text.length() > 10){
            text = text.substring(0, 8) + "...";
        }
        tv_title.setText(text);
    }

}
