/*
 * Opens the page named by the url extra in an embedded WebView with JavaScript on, under a title
 * bar. The bar's back button just finishes the activity.
 */
package com.syvovio.smartalbum;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows a web page (an ad, a message link) under a title bar. Extras: "title", "url".
 */
public class AdWebActivity extends BaseActivity {

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_web);
		((TextView) findViewById(R.id.center_text)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.web_view);
		// Pages that need scripts won't work without this. The lint warning about it is silenced
		// on onCreate.
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this screen, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

}
