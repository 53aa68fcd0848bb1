/*
 * Shows the software license, a page from the app's assets, in a WebView. The title bar text comes
 * from a string resource, and its back button closes the screen.
 */
package com.syvovio.smartalbum.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;

/**
 * 软件许可协议: assets 中的 license.html
 */
public class SoftLicenseActivity extends BaseActivity {

	public static final String LICENSE_URL = "file:///android_asset/license.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must come first, because the findViewById calls below return null until
		// the layout is set.
		setContentView(R.layout.activity_protocol);
		((TextView) findViewById(R.id.center_text)).setText(R.string.setting_protocol);
		findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.softlincence_webview);
		webView.loadUrl(LICENSE_URL);
	}
}
