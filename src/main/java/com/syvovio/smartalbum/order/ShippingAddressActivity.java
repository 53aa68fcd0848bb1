/*
 * Collects a shipping address (name, phone, a province/city/area picked from a wheel dialog, and a
 * street address) and prefills it from a JSON string stored under "shipping_address" in the
 * "preference_order" preferences. onCreate builds the views before initData loads the saved
 * record, because initData writes into those views. The province, city and area names and IDs live
 * in shared fields: initData sets them from the saved record, and the dialog's confirm callback
 * replaces them. Save calls addAddress, which checks the inputs and submits through
 * AddressInterface. On success it writes the full record, plus the server's address_id, back to
 * the same key, then returns RESULT_OK.
 */
package com.syvovio.smartalbum.order;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.syvovio.smartalbum.MyApp;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.address.AddressInterface;
import com.syvovio.smartalbum.tools.NetInterface;
import com.syvovio.smartalbum.tools.SharedPref;
import com.syvovio.smartalbum.user.UserBaseActivity;
import com.syvovio.smartalbum.widget.AddressDialog;
import com.syvovio.smartalbum.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class ShippingAddressActivity extends UserBaseActivity {
    
    private Context mContext;
    private EditText edtName;
    private EditText edtTelephone;
    private EditText edtAddress;
    private EditText edtArea;
    private LocationClient mLocationClient;
    private SharedPref sharedPref;
    private ShippingAddress mShippingAddress = new ShippingAddress();
    private AddressDialog addressDialog;
    private String strProvince; //省
    private String strCity;     //市
    private String strArea;     //区县
    private String strAreaInfo; //省市区详细地址
    /**
     * Starting IDs only; initData always replaces all three with the loaded address's IDs before
     * the user can save.
     */
    private String strProvinceID = "1";
    private String strCityID = "36";
    private String strAreaID = "37";
    /**
     * Wheel positions for province, city and area, in that order, as returned by
     * addressDialog.getIndexs.
     */
    private int[] indexs = new int[3];
    
    private InputMethodManager inputManager; // 软键盘管理器
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shippingaddress);
        mContext = this;
        // The "shipping_address" key in this store is the one record both initData reads and
        // addAddress writes.
        sharedPref = new SharedPref(mContext, "preference_order");
        initView();
        initData();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    private void initView() {
        edtName = (EditText) findViewById(R.id.edt_name);
        edtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true marks an Enter key event as handled, so the field takes no action
                // on it; any other editor action returns false and is processed normally.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
            
        });
        edtTelephone = (EditText) findViewById(R.id.edt_telephone);
        edtArea = (EditText) findViewById(R.id.edt_area);
        edtArea.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // TYPE_NULL stops the soft keyboard from editing the field, so its text comes only
                // from the dialog. Returning false lets the touch reach the EditText's own
                // handling, which can give it focus and fire the focus listener too; the isShowing
                // check keeps the dialog from being shown twice.
                edtArea.setInputType(InputType.TYPE_NULL);
                indexs = addressDialog.getIndexs(strProvince, strCity, strArea);
                if (!addressDialog.isShowing()) {
                    addressDialog.show();
                    // The wheels are positioned after show(), from the indexes of the currently
                    // selected names.
                    addressDialog.setWheelData(indexs[0], indexs[1], indexs[2]);
                }
                return false;
            }
        });
        edtArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same path as the touch listener, for focus that arrives without a touch, such as
                // from another field.
                if (hasFocus) {
                    edtArea.setInputType(InputType.TYPE_NULL);
                    indexs = addressDialog.getIndexs(strProvince, strCity, strArea);
                    if (!addressDialog.isShowing()) {
                        addressDialog.show();
                        addressDialog.setWheelData(indexs[0], indexs[1], indexs[2]);
                    }
                }
            }
        });
        edtAddress = (EditText) findViewById(R.id.edt_address);
        edtAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
            
        });
        
        findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ShippingAddressActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.center_text)).setText(R.string.order_shipping);
        TextView tvSave = (TextView) findViewById(R.id.right_text);
        tvSave.setText(R.string.save);
        tvSave.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                addAddress();
            }
        });
        
        // Both arrays hold province, city and area at indexes 0, 1 and 2. The display text joins
        // the names with no separator, so "A", "B" and "C" become "ABC".
        addressDialog = new AddressDialog(ShippingAddressActivity.this, new AddressDialog.onButtonClickListener() {
            
            @Override
            public void onConfirmClick(String[] strings, String[] idStrings) {
                strProvince = strings[0];
                strCity = strings[1];
                strArea = strings[2];
                strProvinceID = idStrings[0];
                strCityID = idStrings[1];
                strAreaID = idStrings[2];
                strAreaInfo = strProvince + strCity + strArea;
                edtArea.setText(strAreaInfo);
            }
        });
        
    }
    
    private void initData() {
        String strJson = sharedPref.getString("shipping_address", "");
        // A parse exception is swallowed, so a malformed stored string also leaves
        // mShippingAddress as the fresh default.
        try {
            ShippingAddress savedAddress = JSONObject.parseObject(strJson, ShippingAddress.class);
            // keep the empty default when nothing has been saved yet
            if (savedAddress != null) {
                mShippingAddress = savedAddress;
            }
        } catch (Exception e) {
        }
        
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Focus goes to the first empty field in the order name, phone, address. After one field
        // takes focus, later fields are only filled. For example, with a saved name and an empty
        // phone, the phone field gets focus and the address field is set from the saved value.
        boolean isFirst = true;
        if (TextUtils.isEmpty(mShippingAddress.true_name) && isFirst) {
            edtName.requestFocus();
            isFirst = false;
        } else {
            edtName.setText(mShippingAddress.true_name);
            // Puts the cursor after the prefilled name.
            edtName.setSelection(mShippingAddress.true_name.length());
        }
        if (TextUtils.isEmpty(mShippingAddress.mob_phone) && isFirst) {
            edtTelephone.requestFocus();
            isFirst = false;
        } else {
            edtTelephone.setText(mShippingAddress.mob_phone);
        }
        
        // The loaded values decide where the wheels start and which IDs are submitted, until the
        // user confirms a new choice in the dialog.
        strProvince = mShippingAddress.province_name;
        strCity = mShippingAddress.city_name;
        strArea = mShippingAddress.area_name;
        strAreaInfo = mShippingAddress.area_info;
        strProvinceID = mShippingAddress.province_id;
        strCityID = mShippingAddress.city_id;
        strAreaID = mShippingAddress.area_id;
        edtArea.setText(strAreaInfo);
        
        if (TextUtils.isEmpty(mShippingAddress.address) && isFirst) {
            edtAddress.requestFocus();
        } else {
            edtAddress.setText(mShippingAddress.address);
        }
        
        // After 500 ms the soft keyboard is toggled on the Timer's background thread.
        // toggleSoftInput shows it if it is hidden and hides it if it is shown.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
    }
    
    /**
     * Reads and trims the three typed fields, checks them, and submits. Only a response with
     * status 1 persists the record and closes the screen.
     */
    private void addAddress() {
        final String strName = edtName.getText().toString().trim();
        final String strTelephone = edtTelephone.getText().toString().trim();
        final String strAddress = edtAddress.getText().toString().trim();
        // The area is checked through strAreaInfo, not edtArea's text, because that field holds
        // whatever the dialog or the saved record supplied.
        if (TextUtils.isEmpty(strName) || TextUtils.isEmpty(strTelephone) || TextUtils.isEmpty(strAreaInfo)
                || TextUtils.isEmpty(strAddress)) {
            MyToast.show(mContext, R.string.order_shippingaddress_complete);
            return;
        }
        // The format check runs only after every field is non-empty, so each failure shows its own
        // message.
        if(!isPhoneNumberLegal(strTelephone)){
            MyToast.show(mContext, R.string.order_telephone_legal);
            return;
        }
        // Only the city and area IDs are sent to the server; the province name and ID are kept
        // only in the locally saved record.
        AddressInterface.getInstance().addAddress(strName, strTelephone, strCityID, strAreaID, strAreaInfo, strAddress,
                new NetInterface.NetListener() {
                    
                    @Override
                    public void onStart() {
                        
                    }
                    
                    @Override
                    public void onSignError() {
                        
                    }
                    
                    @Override
                    public void onNetError() {
                        
                    }
                    
                    @Override
                    public void onMsgReceive(String strMsg) {
                        
                        // If parsing fails, status stays 0, so the response takes the error-toast
                        // branch.
                        int status = 0;
                        String strResponse = null;
                        String strMessage = null;
                        try {
                            JSONObject jobj = JSONObject.parseObject(strMsg);
                            status = jobj.getIntValue("status");
                            strResponse = jobj.getString("response");
                            strMessage = jobj.getString("message");
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (status == 1) {
                            // "response" holds a nested JSON string, parsed again to read the new
                            // address_id.
                            JSONObject jsonObjectResponse = JSONObject.parseObject(strResponse);
                            String strAddressID = jsonObjectResponse.getString("address_id");
                            
                            // These keys match the fields initData reads back through
                            // ShippingAddress, so the next visit prefills with exactly what was
                            // just saved.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("true_name", strName);
                            jsonObject.put("mob_phone", strTelephone);
                            jsonObject.put("province_name", strProvince);
                            jsonObject.put("province_id", strProvinceID);
                            jsonObject.put("city_name", strCity);
                            jsonObject.put("city_id", strCityID);
                            jsonObject.put("area_name", strArea);
                            jsonObject.put("area_id", strAreaID);
                            jsonObject.put("address", strAddress);
                            jsonObject.put("area_info", strAreaInfo);
                            jsonObject.put("address_id", strAddressID);
                            
                            sharedPref.putString("shipping_address", jsonObject.toJSONString());
                            // RESULT_OK tells the calling screen that a new address was stored
                            // before this activity closes.
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            MyToast.show(mContext, strMessage);
                        }
                    }
                });
    }
    
    /**
     * 获取定位信息
     */
    protected void getLocation() {
        // Uses the app-wide location client from MyApp and registers no listener of its own here.
        mLocationClient = MyApp.get().mLocationClient;
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setCoorType("gcj02");// 返回gcj02坐标系的经纬度
        option.setScanSpan(0);// 定位请求间隔为0
        option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
        option.setOpenGps(true);// 打开gps
        option.setLocationNotify(false);// 不按GPS频率输出GPS结果
        option.setIgnoreKillProcess(true);
        option.setEnableSimulateGps(false);// 不使用gps仿真结果
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(false);
        // The options take effect only when they are set on the client before start() is called.
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause paired in each activity's lifecycle.
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
