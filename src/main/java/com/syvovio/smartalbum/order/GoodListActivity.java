/*
 * Hosts the product list: it titles the top bar, makes the back control finish the activity, and
 * adds a GoodListFragment into the content container.
 */
package com.syvovio.smartalbum.order;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseFragmentActivity;
import com.syvovio.smartalbum.R;

public class GoodListActivity extends BaseFragmentActivity {

    private GoodListFragment goodListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_list);
        initView();
    }

    private void initView() {
        TextView title = ((TextView) findViewById(R.id.center_text));
        title.setText(R.string.order_goodlist);

        findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Built with the no-argument constructor, so the fragment gets no title or context from
        // here.
        goodListFragment = new GoodListFragment();
        FragmentManager fm = getSupportFragmentManager();
        // Adding and showing in one committed transaction puts the list into content_fl visible
        // from the start.
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_fl, goodListFragment);
        ft.show(goodListFragment);
        ft.commit();
    }


}
