/*
 * Runs the search screen. On creation it requests the label list from StoryHttpService, and when
 * the response arrives it adds one clickable LabelTextView per label to the WordWrapView. A search
 * can start from the Enter key, a search action on the input, or a label tap, and every path ends
 * in onSearch(String). That method rejects an empty key; otherwise it opens
 * StorySearchListActivity with the key and closes this screen. The clear icon follows whether the
 * input is empty, and the soft keyboard is toggled shortly after each resume.
 */
package com.syvovio.smartalbum.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.createstory.WordWrapView;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.storysquare.StorySearchListActivity;
import com.syvovio.smartalbum.widget.MyToast;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

	private View mImgClear;
	private EditText mInputEdit;
	WordWrapView mWordWrapView;
	private StoryHttpService storyHttpService = new StoryHttpService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		getLabels();
		
		mImgClear = (View)findViewById(R.id.img_clear);
		mInputEdit = (EditText)findViewById(R.id.et_search);
		
		mInputEdit.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean result = false;
				 // If the event is a key-down event on the "enter" button
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	                      (keyCode == KeyEvent.KEYCODE_ENTER)) {
	                // The view passed here is ignored; onSearch(View) always reads the key from
	                // mInputEdit.
	                onSearch(view); 
	                result = true;
	            }
				return result;
			}
		});
		
		mInputEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon is hidden only when the text is empty, for example after
				// onClearTxt sets it to "".
				if (s == null || s.length() == 0) {
					mImgClear.setVisibility(View.GONE);
				} else {
					mImgClear.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Timer timer = new Timer();
		// The task runs on the Timer's own background thread, not the UI thread. toggleSoftInput
		// flips the keyboard state rather than forcing it open.
		timer.schedule(new TimerTask() { //400ms后 弹出键盘
			@Override
			public void run() {
				InputMethodManager m = (InputMethodManager) SearchActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				m.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 400);
		
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});

	@Override
	public void onClick(View v) {
		// Only label views react. Their text becomes the search key directly, without going
		// through the input field.
		if (v instanceof LabelTextView) {
			LabelTextView tv = (LabelTextView) v;
			onSearch(tv.getText().toString());
		}
	}

	public void onBack(View v) {
		this.finish();
	}
	
	public void onSearch(View v) {
		onSearch(mInputEdit.getText().toString());
	}
	public void onClearTxt(View v){
		mInputEdit.setText("");
	}
	private void onSearch(String key) {
		// A null or empty key shows a toast and keeps this screen open. A key such as "cat" is
		// passed as the KEY extra and this activity finishes, so Back from the results does not
		// return here.
		if (key == null || key.isEmpty()) {
			MyToast.show(this, "请输入搜索关键字");
			return;
		}
		Intent in = new Intent(this, StorySearchListActivity.class);
		in.putExtra("KEY", key);
		startActivity(in);
		finish();
	}
	
	private void initLabelList(JSONArray labelList) {
		if (labelList == null || labelList.size() == 0) {
			return;
		}
		// The layout is looked up only when there is at least one label; an empty or missing list
		// adds nothing.
		mWordWrapView = (WordWrapView) findViewById(R.id.layout_labels);
		for (int i = 0; i < labelList.size(); i++) {
			// Each array element is shown through toString, so a body such as
			// {"data":["sea","city"]} yields two labels.
			LabelTextView tv = new LabelTextView(this, labelList.get(i).toString());
			tv.setOnClickListener(this);
			mWordWrapView.addView(tv);
		}
	}

	private void getLabels(){
		try {
			storyHttpService.getLabels(mContext, new TextHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String result) {
					
					try {
						// A parse failure, such as a body that is not JSON, is caught and logged,
						// and the label area stays empty.
						String dataInfo = JSONObject.parseObject(result).getString("data");
						JSONArray labelList = JSONArray.parseArray(dataInfo);
						
						initLabelList(labelList);
						
					} catch (Exception e) {
						Log.e("CT", " Search result success Ex : "+e.getMessage());
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String data,
						Throwable arg3) {
					Log.e("CT", " Search onFailure : "+data);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
