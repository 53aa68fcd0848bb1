/*
 * Shows two customer-service phone entries and a back control. Tapping an entry opens the dialer
 * with that entry's number taken from string resources.
 */
package com.syvovio.smartalbum.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;

/**
 * 联系我们: 成都、绵阳两地客服电话, 点击拨号
 */
public class ContactActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		((TextView) findViewById(R.id.center_text)).setText(R.string.setting_contact);
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		findViewById(R.id.layout_phone_chengdu).setOnClickListener(this);
		findViewById(R.id.layout_phone_mianyang).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.layout_phone_chengdu:
			// The numbers come from string resources, so changing them needs no code change.
			dial(getString(R.string.contact_phone_number_chengdu));
			break;
		case R.id.layout_phone_mianyang:
			dial(getString(R.string.contact_phone_number_mianyang));
			break;
		default:
			break;
		}
	}

	private void dial(String number) {
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
		// the user still confirms.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}
}
