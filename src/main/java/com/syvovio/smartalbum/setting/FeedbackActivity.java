/*
 * Collects feedback text and an optional phone number and posts them to the feedback service on a
 * background thread. Submit checks the text, records an analytics event, shows a progress dialog
 * and starts the thread. The thread sends a JSON request and reports success or failure to a
 * UI-thread handler. The handler closes the dialog and either finishes the screen or shows a
 * failure message and keeps the input for another try.
 */
package com.syvovio.smartalbum.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.data.URLData;
import com.syvovio.smartalbum.widget.MyToast;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 意见反馈: 把反馈内容和联系电话发到数字媒体服务 (URLData.FEEDBACK_URL)
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The two result codes the worker thread sends to mHandler.
	 */
	private final int MSG_SUCCESS = 1;
	private final int MSG_FAIL = 2;

	private EditText edtContent, edtPhone;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The dialog is closed on both results, so it never stays up after the request ends.
			stopDialog();
			if (msg.what == MSG_SUCCESS) {
				MyToast.show(mContext, R.string.feedback_tip_success);
				// Only success closes the screen; on failure the typed text stays for a retry.
				finish();
			} else {
				MyToast.show(mContext, R.string.feedback_tip_fail);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		((TextView) findViewById(R.id.center_text)).setText(R.string.setting_feedback);
		((TextView) findViewById(R.id.right_text)).setText(R.string.submit);
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		findViewById(R.id.layout_top_right).setOnClickListener(this);
		edtContent = (EditText) findViewById(R.id.edt_content);
		edtPhone = (EditText) findViewById(R.id.edt_phone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_top_back:
			finish();
			break;
		case R.id.layout_top_right:
			String content = edtContent.getText().toString().trim();
			// Only the content is required after trimming, so text that is all spaces is rejected.
			// The phone may be empty and is still sent.
			if (TextUtils.isEmpty(content)) {
				MyToast.show(mContext, R.string.feedback_tip_legal);
			} else {
				StatsData.upload(mContext, StatsData.UMEVENT_SETTINGABOUT_ID,
						StatsData.UMEVENT_SETTINGABOUT,
						StatsData.UMEVENT_SETTINGABOUT_FEEDBACK);
				startDialog(-1, false);
				// Both values are trimmed and read here on the UI thread, so the thread never
				// touches the views.
				new FeedbackThread(content, edtPhone.getText().toString().trim()).start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 与软件更新相同的请求格式: requestHeader、action 和字符串形式的 param
	 */
	private class FeedbackThread extends Thread {

		private String content, phone;

		FeedbackThread(String content, String phone) {
			this.content = content;
			this.phone = phone;
		}

		@Override
		public void run() {
			// Stays false unless the server answers HTTP 200 with code "1000"; any exception or
			// other status counts as failure.
			boolean success = false;
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				JSONObject header = new JSONObject();
				header.put("version", "1.0");
				JSONObject param = new JSONObject();
				param.put("content", content);
				param.put("phone", phone);
				param.put("target", "Phone");
				JSONObject postJob = new JSONObject();
				// requestHeader and param are stored as JSON strings inside the outer object, not
				// as nested objects, so the body looks like
				// {"requestHeader":"{\"version\":\"1.0\"}","action":"addFeedbackHandler","param":"{...}"}.
				postJob.put("requestHeader", header.toString());
				postJob.put("action", "addFeedbackHandler");
				postJob.put("param", param.toString());

				// 5 seconds to connect and 5 seconds between reads, so a stalled server ends as a
				// failure instead of a hang.
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpPost request = new HttpPost();
				request.setURI(new URI(URLData.FEEDBACK_URL));
				StringEntity se = new StringEntity(postJob.toString(), "UTF-8");
				se.setContentType("application/json");
				request.setEntity(se);
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
					// optString yields "" when code is missing, which counts as failure.
					success = "1000".equals(result.optString("code"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down on every path, including exceptions.
				client.getConnectionManager().shutdown();
			}
			// Sent after the finally block, so the handler always gets exactly one result and the
			// dialog is always closed.
			mHandler.sendEmptyMessage(success ? MSG_SUCCESS : MSG_FAIL);
		}
	}
}
