/*
 * Validates a bill JSON object, fetches the pay modes for an app key, and on success opens the
 * app's own WXPayEntryActivity with the reply, app id and bill. getPayCfg returns silently on null
 * input, shows a toast and stops if checkParamsIsRight rejects the bill, then shows a cancelable
 * progress dialog and starts a PayHttpNetTask whose callback cancels that dialog on every outcome.
 */
package com.syvovio.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.syvovio.pay.net.PayHttpNetTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 录入账单信息，获取支付方式
 * 
 */
public class CHGetPayCfg {

	/**
	 * getPayCfg
	 * 
	 * @param activity
	 **/
	public void getPayCfg(final Activity activity, final String appId,
			final JSONObject bill) {
		if (activity == null || appId == null||bill==null) {
			return;
		}
		//校验订单信息
		if(!checkParamsIsRight(bill)){
			Toast.makeText(activity, "数据出错了", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String url="https://pay-api.payhost.example/v1/pay/modes?appkey="+appId+"&livemode=true";
		//loading
		final ProgressDialog dialog=ProgressDialog.show(activity,null,"加载中...");
		dialog.setCancelable(true);
		//数据
		final String METHOD = "GET";
		final PayHttpNetTask task=new PayHttpNetTask(METHOD, url, "GET", new PayHttpNetTask.HttpOnStatus() {
			
			@Override
			public void onFail() {
				Toast.makeText(activity, "访问服务器失败", Toast.LENGTH_SHORT).show();
				dialog.cancel();
			}
			
			@Override
			public void onSuccess(String result) {
				// The reply counts as pay-mode data only if its text contains "type" anywhere;
				// this is a substring test, not a JSON parse.
				if(!result.contains("type")){
					Toast.makeText(activity, "获取支付方式出错", Toast.LENGTH_SHORT).show();
					dialog.cancel();
				}
				else{
					Bundle bundle=new Bundle();
					bundle.putString("result", result);
					bundle.putString("appId", appId);
					bundle.putString("bill", bill.toString());
					Intent intent=new Intent();
					String packageName=activity.getPackageName();
					ComponentName componentName=new ComponentName(packageName, packageName+".wxapi.WXPayEntryActivity");
					intent.setComponent(componentName);
					intent.putExtras(bundle);
					// Request code 0 sends the result back to the calling activity's
					// onActivityResult.
					activity.startActivityForResult(intent, 0);
					dialog.cancel();
				}
			}
		});
		task.execute();
		
	}
	/**校验是否符合要求**/
	private boolean checkParamsIsRight(JSONObject bill){
		// Every check runs even after one fails, since the flag only moves from true to false. A
		// missing key or wrong type throws and falls through to the final false. For example
		// amount 0 or 1000000000, a 31-character order_no, or any content with count 0 rejects the
		// bill.
		boolean successFlag=true;
		try {
			int amount=bill.getInt("amount");
			if(amount<1||amount>999999999){
				successFlag=false;
			}
			
			String order_no=bill.getString("order_no");
			if(order_no.length()>30){
				successFlag=false;
			}
			
			String signUrl=bill.getString("signurl");
			if(signUrl.length()>100){
				successFlag=false;
			}
			
			JSONObject display=bill.getJSONObject("display");
			
			if(display.toString().length()>1050){
				successFlag=false;
			}
			
			String name=display.getString("name");
			if(name.length()>32){
				successFlag=false;
			}
			
			JSONArray contents=display.getJSONArray("contents");
			if(contents.toString().length()>1000){
				successFlag=false;
			}
			
			for(int i=0;i<contents.length();i++){
				JSONObject content=contents.getJSONObject(i);
				int count=content.getInt("count");
				if(count<1||count>99999){
					successFlag=false;
				}
			}
			return successFlag;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
