/*
 * Posts a JSON string to a URL on a background thread and hands the reply text to a
 * MoBaoHttpOnStatus callback. The constructor stores body, URL and callback; execute() then calls
 * onStart on the UI thread, runs callServer in the background, and passes its string to onResult.
 * callServer returns the body on status 200, a fixed failure message on 204 or any exception, and
 * an empty string for every other status.
 */
package com.syvovio.mobao;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class MoBaoHttpNetTask extends AsyncTask<Void,Void,String>{
	private static final  String LOG_TAG="httpNet";
	private MoBaoHttpOnStatus onStatus=null;
	private String signUrl="";
	private String dataStr="";//post data
	/**
	 * The callback must be non-null, because onPreExecute and onPostExecute call it without a
	 * check.
	 */
	public MoBaoHttpNetTask(String jsonMsg,String url,MoBaoHttpOnStatus result){
		
		signUrl= url;	
		onStatus=result;
		this.dataStr=jsonMsg;
		Log.d(LOG_TAG, this.dataStr);
	}
	@Override
	protected void onPreExecute(){		
		onStatus.onStart();
	}
	@Override
	protected void onPostExecute(String data){

		onStatus.onResult(data);
	}
	@Override
	protected String doInBackground(Void...params){
		String data="";
		data=callServer();
		return data;
	}
	//POST
	public String callServer(){
		String data="";		
		try{
			HttpPost request=new HttpPost(signUrl);
			StringEntity str=new StringEntity(dataStr);
			Log.i("测试", "魔宝待签名数据="+dataStr);
			Log.i("测试", "魔宝签名URL="+signUrl);
			str.setContentType("application/json");
			request.setEntity(str);
			DefaultHttpClient httpClient=new DefaultHttpClient();
			// Connect and read timeouts are 10000 ms each, so a stalled server ends in the catch
			// block after about ten seconds at that stage.
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			httpClient.getParams()
					.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
			HttpResponse response=httpClient.execute(request);
			int state=response.getStatusLine().getStatusCode();
			Log.i("测试", "魔宝签名HTTP状态码="+state);
			if(state==200){
				data=EntityUtils.toString(response.getEntity(),"utf-8");
				Log.i("测试", "魔宝签名成功返回数据="+data);
			}
			else if(state==204){
				data="无法连接到服务器";
			}
		}catch (Exception e){
			data="无法连接到服务器";
			e.printStackTrace();
		}		
		return data;
	}
}
