/*
 * Shows the payment-success page with a title and a back control, and holds no state. The screen
 * reaches this page only after the cashier reports payment as complete.
 */
package com.syvovio.smartalbum.order;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;

/**
 * Shown after the cashier answers paid (OrderUtil.onPaySuccess); back closes it.
 */
public class PaySuccessActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_success);
		((TextView) findViewById(R.id.center_text)).setText(R.string.pay_success);
		// Back only closes this screen; nothing is passed back to the caller.
		findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
