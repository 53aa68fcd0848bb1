/*
 * Lists the user's shipping addresses and lets the user add, edit, delete or mark one as default.
 * refreshList asks AddressInterface for the list, and getListListener refills addressList, the
 * same ArrayList the ManageAddressAdapter reads, before notifying the adapter. Row buttons reach
 * mListener, which opens EditAddressActivity, asks for confirmation and sends a delete, or sends a
 * set-default request. Each successful delete or default reply, and each RESULT_OK from the add or
 * edit screen, triggers refreshList again. Adding is capped at five by the count currently loaded.
 */
package com.syvovio.smartalbum.address;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.data.StatsData;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.widget.ChoiceDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ManageAddressActivity extends BaseActivity implements View.OnClickListener {
	private ListView listView;
	private ManageAddressAdapter adapter;
	private ImageView imgNone;
	/**
	 * Shared by reference with the adapter, so clearing and refilling it here changes what the
	 * ListView shows after notifyDataSetChanged.
	 */
	private ArrayList<AddressInfo> addressList = new ArrayList<AddressInfo>();

	private Context mContext;

	private ManageAddressAdapter.AddressListener mListener;
	private NetInterface.NetListener getListListener, defaultListener,
			deleteListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_manage);
		mContext = this;

		// initListener must run before refreshList: it builds the adapter that getListListener
		// notifies, and imgNone must already be found by initView.
		initView();
		initListener();

		refreshList();
	}

	private void initView() {

		findViewById(R.id.layout_top_back).setOnClickListener(this);
		((TextView) findViewById(R.id.center_text))
				.setText(R.string.address_manager);

		findViewById(R.id.layout_add).setOnClickListener(this);

		imgNone = (ImageView) findViewById(R.id.img_null);
		listView = (ListView) findViewById(R.id.listview_address);

	}

	private void initListener() {
		mListener = new ManageAddressAdapter.AddressListener() {

			@Override
			public void onEdit(String addressInfo) {
				// The JSON string built by the adapter is passed through unchanged; request code 2
				// marks an edit, though onActivityResult does not read it.
				Intent intent = new Intent(mContext, EditAddressActivity.class);
				intent.putExtra("shipping_address", addressInfo);
				startActivityForResult(intent, 2);
			}

			@Override
			public void onDelete(String addressID) {
				deleteAddress(addressID);
			}

			@Override
			public void onDefault(String addressID) {
				setDefault(addressID);
			}
		};
		getListListener = new NetInterface.NetListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSignError() {
				MyToast.show(mContext, R.string.platform_sign_error);
			}

			@Override
			public void onNetError() {
				MyToast.show(mContext, R.string.platform_net_error);

			}

			@Override
			public void onMsgReceive(String data) {

				Log.d("addressListener", "ListListener====>" + data);
				JSONArray mJsonArray = null;
				try {
					JSONObject jobj=JSONObject.parseObject(data);
					int statusCode = jobj.getIntValue("status");
					// The list is cleared only on status 1, so a failed reply leaves the old rows
					// in place.
					if (statusCode == 1) {
						addressList.clear();
						String response=jobj.getString("response");
						JSONObject jResp=JSON.parseObject(response);
						mJsonArray = jResp.getJSONArray("address_list");

						if (mJsonArray != null) {
							for (int i = 0; i < mJsonArray.size(); i++) {
								// Each element is turned back into JSON text and bound to an
								// AddressInfo.
								AddressInfo mReceiveAddress=JSONObject.parseObject(((JSONObject)mJsonArray.get(i)).toJSONString(),AddressInfo.class);
								addressList.add(mReceiveAddress);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A failed or empty reply leaves mJsonArray null or empty and shows the
				// placeholder image, which refreshList hid before the request.
				if (mJsonArray == null || mJsonArray.size() == 0) {
					imgNone.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
		};

		defaultListener = new NetInterface.NetListener() {

			@Override
			public void onStart() {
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
				stopDialog();
				// Starting at 0 means a parse failure is handled like a server rejection and shown
				// as a toast with whatever message was read.
				int statusCode = 0;
				String msg = null;
				try {
					JSONObject jobj=JSONObject.parseObject(data);
					statusCode=jobj.getIntValue("status");
					msg=jobj.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// On success the whole list is fetched again so the default marks match the
				// server.
				if (statusCode == 1) {
					refreshList();
				} else {
					MyToast.show(mContext, msg);
				}
			}
		};

		deleteListener = new NetInterface.NetListener() {

			@Override
			public void onStart() {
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
				stopDialog();
				int statusCode = 0;
				String msg = null;
				try {
					JSONObject jobj=JSONObject.parseObject(data);
					statusCode=jobj.getIntValue("status");
					msg=jobj.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (statusCode == 1) {
					refreshList();
				} else {
					MyToast.show(mContext, msg);
				}

			}
		};

		adapter = new ManageAddressAdapter(mContext, addressList, mListener);
		listView.setAdapter(adapter);
	}

	private void refreshList() {
		// Hidden before each request; getListListener shows it again if the reply has no
		// addresses.
		imgNone.setVisibility(View.GONE);
		AddressInterface.getInstance()
				.getAddressList(-1, getListListener);
	}

	private void setDefault(String addressID) {
		StatsData.upload(mContext, "e_commerce", "电商平台", "设置默认地址");
		AddressInterface.getInstance()
				.setAddressDefault(addressID, defaultListener);
	}

	private void deleteAddress(final String addressID) {

		ChoiceDialog mDialog = new ChoiceDialog(mContext, new ChoiceDialog.ButtonClickListener() {

			@Override
			public void onClick(boolean isConfirm) {
				// The delete request goes out only if the user confirms; cancelling sends nothing.
				if (isConfirm) {
					StatsData.upload(mContext, "e_commerce", "电商平台", "删除地址");
					AddressInterface.getInstance()
							.deleteAddress(addressID, deleteListener);
				}
			}
		});
		mDialog.show();
		mDialog.setTitle(R.string.address_delete_confirm);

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
		switch (v.getId()) {
			case R.id.layout_add:
				// Five is the cap, checked against the currently loaded list; at five or more, the
				// toast formats the limit into the message.
				if (addressList.size() < 5) {
					Intent intent = new Intent(mContext,
							AddAddressActivity.class);
					startActivityForResult(intent, 1);
				} else {
					MyToast.show(
							mContext,
							getString(R.string.address_max_number, 5));
				}
				break;
			case R.id.layout_top_back:
				finish();
				break;
			default:
				break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any RESULT_OK, from add (request 1) or edit (request 2), causes a reload; requestCode is
		// not checked.
		if (resultCode == RESULT_OK) {
			refreshList();
		}

	}

}
