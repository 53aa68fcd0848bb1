/*
 * Lets the user pick a shipping address from the list fetched by AddressInterface, then stores it
 * as a JSON string under "shipping_address" in the "preference_order" preferences and closes.
 * onCreate reads the caller's selected ID from the "addressID" extra, builds an adapter that
 * shares addressList, and requests the list. getAddressListListener refills that list and
 * refreshes the adapter. Leaving with back or the top back button rewrites the stored address from
 * selectAddressID, clearing it to "" when that ID is no longer in the list. Adding an address is
 * capped at five and ends this screen with RESULT_OK; returning from the manage screen reloads the
 * list.
 */
package com.syvovio.smartalbum.address;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * @ClassName:SelectAddressActivity
 * @Description:选择收货地址
 */
public class SelectAddressActivity extends BaseActivity implements View.OnClickListener{

	private Context mContext;
	/**
	 * Shared by reference with mAdapter, so it is filled in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private ArrayList<AddressInfo> addressList = new ArrayList<AddressInfo>();
	
	private ImageView imgNone;
	
	private ListView listView; //地址列表
	private SelectAddressAdapter mAdapter;
	
	private TextView mRight;
		
	/**
	 * Request codes told apart in onActivityResult; any code other than REQUEST_ADD falls into the
	 * reload branch.
	 */
	private final int REQUEST_ADD = 1;
	private final int REQUEST_MANAGE = 2;
	
	private SharedPref sharedPref;
	
	/**
	 * ID of the address the caller had already chosen; null when the extra is absent, which the
	 * adapter and saveSelectAddress treat as nothing selected.
	 */
	private String selectAddressID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_manage);
		mContext = this;
		// The same preference file and key are written by the item click and by saveSelectAddress.
		sharedPref = new SharedPref(mContext, "preference_order");
		selectAddressID = getIntent().getStringExtra("addressID");
		initView();
		initData();
	}

	private void initView() {
		findViewById(R.id.layout_top_back).setOnClickListener(this);
		((TextView)findViewById(R.id.center_text)).setText(R.string.address_select);
		mRight = (TextView)findViewById(R.id.right_text);
		mRight.setText(R.string.manager);
		mRight.setOnClickListener(this);
		findViewById(R.id.layout_add).setOnClickListener(this);
		
		imgNone = (ImageView)findViewById(R.id.img_null);
		
		listView = (ListView)findViewById(R.id.listview_address);
		// The adapter receives selectAddressID only at construction, so its check mark shows the
		// starting selection, not later taps.
		mAdapter = new SelectAddressAdapter(mContext, addressList, selectAddressID);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AddressInfo mAddress = addressList.get(position);
				// fastjson turns the AddressInfo bean into a JSONObject, and its string form is
				// what gets stored.
				JSONObject job = (JSONObject) JSONObject.toJSON(mAddress);
				// A tap stores the tapped address and finishes without calling saveSelectAddress,
				// so the tap replaces the incoming selection.
				sharedPref.putString("shipping_address", job.toJSONString());
				finish();
			}
		});
	}
	
	private void initData() {
		// Hides the empty-state image before each load; onMsgReceive shows it again if the reply
		// has no addresses.
		imgNone.setVisibility(View.GONE);
		AddressInterface.getInstance().getAddressList(-1, getAddressListListener);
	}

	NetInterface.NetListener getAddressListListener = new NetInterface.NetListener() {
		
		@Override
		public void onStart() {
			// The progress dialog opened here is closed in each of the other three callbacks.
			startDialog(-1, false);
		}
		
		@Override
		public void onSignError() {
			stopDialog();
			MyToast.show(mContext, R.string.platform_sign_error);
		}
		
		@Override
		public void onNetError() {
			stopDialog();
			MyToast.show(mContext, R.string.platform_net_error);
		}
		
		@Override
		public void onMsgReceive(String data) {
			Log.d("addressListener", "getListListener====>" + data);
			stopDialog();
			JSONArray mJsonArray = null;
    		try {
    			JSONObject jobj = JSONObject.parseObject(data);
    			int statusCode = jobj.getIntValue("status");
    			// Only status 1 clears and refills the list; any other status leaves the old
    			// entries in place.
    			if (statusCode == 1) {
    				addressList.clear();
    				AddressInfo mReceiveAddress;
    				mJsonArray = JSON.parseObject(jobj.getString("response")).getJSONArray("address_list");
    				if (mJsonArray != null) {
    					for(int i = 0; i < mJsonArray.size(); i++) {
    						// Each array element is serialized again and parsed into an
    						// AddressInfo bean.
    						mReceiveAddress = JSONObject.parseObject(((JSONObject)mJsonArray.get(i)).toJSONString(), AddressInfo.class);
    						addressList.add(mReceiveAddress);
    					}
    				}    				
    			} 
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		// mJsonArray stays null on a status other than 1 or on a parse exception, so those
    		// cases also show the empty image and hide the manage button; a reply with
    		// "address_list":[] gives size 0 and the same result.
    		if (mJsonArray == null || mJsonArray.size() == 0) {
    			imgNone.setVisibility(View.VISIBLE);
    			mRight.setVisibility(View.GONE);
    		} else {
    			mRight.setVisibility(View.VISIBLE);
    		}
    		mAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Rewrites the stored address when leaving without a tap. It is first set to "", then to the
	 * list entry whose ID matches selectAddressID, if one exists, so an address deleted in the
	 * manage screen drops out of the stored selection.
	 */
	private void saveSelectAddress() {
		sharedPref.putString("shipping_address", "");
		for(AddressInfo mAddress : addressList) {
			if (mAddress.getAddress_id().equals(selectAddressID) && !TextUtils.isEmpty(selectAddressID)) {
				JSONObject job = (JSONObject) JSONObject.toJSON(mAddress);
				sharedPref.putString("shipping_address", job.toJSONString());
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.layout_add:
			// Caps the list at five entries; the same 5 fills the toast text.
			if (addressList.size() < 5) {
				startActivityForResult(new Intent(mContext, AddAddressActivity.class), REQUEST_ADD);
			} else {
				MyToast.show(mContext, getString(R.string.address_max_number, 5));
			}
			break;
		case R.id.layout_top_back:
			saveSelectAddress();
			finish();
			break;
		case R.id.right_text:
			startActivityForResult(new Intent(mContext, ManageAddressActivity.class), REQUEST_MANAGE);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		// Whatever the result code, coming back from the add screen ends this one with RESULT_OK.
		if (requestCode == REQUEST_ADD) {
			setResult(RESULT_OK);
			finish();
		} else {
			// The list may have changed in the manage screen, so it is fetched again.
			initData();
		}
	};
	
	@Override
	public void onBackPressed() {
		// Stores the selection before the default back handling finishes the activity.
		saveSelectAddress();
		super.onBackPressed();
	}
}
