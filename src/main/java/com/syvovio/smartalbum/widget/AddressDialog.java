/*
 * Bottom-anchored dialog with three linked wheels for picking a province, a city and an area,
 * built from the bundled asset area.json. The constructor parses the asset into a province list, a
 * province-to-cities map, a city-to-areas map and name-to-ID maps. onCreate binds the views and
 * wheel listeners, and setWheelData must come after that to fill the wheels. Turning a wheel
 * refills the wheels below it from the maps and resets them to their first entry. On confirm, the
 * selected names are read, their IDs are looked up by name, and both are passed to the listener
 * before the dialog is dismissed; a toast is shown instead if any of the three parts is empty.
 */
package com.syvovio.smartalbum.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressDialog extends Dialog implements View.OnClickListener {
    private WheelView mProvinceView;
    private WheelView mCityView;
    private WheelView mAreaView;
    private TextView tvConfirm, tvCancle;

    public final String TAG = getClass().getSimpleName();

    private Context mContext;
    private onButtonClickListener listener;
    private ArrayList<String> mProvinceList = new ArrayList<>();
    /**
     * City lists keyed only by province name; a later entry with the same name replaces an earlier
     * one.
     */
    private Map<String, ArrayList<String>> mProvinceCityMap = new HashMap<>();
    /**
     * Area lists keyed only by city name, so same-named cities share one slot, and the last one
     * parsed wins.
     */
    private Map<String, ArrayList<String>> mCityAreaMap = new HashMap<>();
    /**
     * The three name-to-ID maps hold the text after the dash in each "area_name".
     */
    private Map<String, String> mProvinceNameIDMap = new HashMap<>();
    private Map<String, String> mCityNameIDMap = new HashMap<>();
    private Map<String, String> mAreaNameIDMap = new HashMap<>();
    /**
     * Province name is set by the province wheel and setWheelData; city and area are re-read from
     * their wheels in getSelectAddress.
     */
    private String mProviceName = "";
    private String mCityName = "";
    private String mAreaName = "";

    public interface onButtonClickListener {
        public void onConfirmClick(String[] address, String[] ID);
    }

    /**
     * initData runs here, so the maps are ready before onCreate; the wheels themselves do not
     * exist until onCreate runs.
     */
    public AddressDialog(Context context, onButtonClickListener listener) {
        super(context, R.style.Theme_Dialog);
        mContext = context;
        this.listener = listener;
        mContext = context;
        initData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_address);
        // 设置按钮的监听器
        tvCancle = (TextView) findViewById(R.id.btn_cancle);
        tvCancle.setOnClickListener(this);
        tvConfirm = (TextView) findViewById(R.id.btn_confirm);
        tvConfirm.setOnClickListener(this);
        mProvinceView = (WheelView) findViewById(R.id.id_province);
        mCityView = (WheelView) findViewById(R.id.id_city);
        mAreaView = (WheelView) findViewById(R.id.id_area);
        // Listeners are attached only after all three wheels have been looked up, since each
        // handler touches the wheels below it.
        initListener();
    }

    private void initData() {
        try {
            StringBuffer sb = new StringBuffer();
            // The whole asset is read in 1024-char chunks using the platform default charset.
            InputStream is = mContext.getAssets().open("area.json");
            InputStreamReader isr = new InputStreamReader(is);
            char chs[] = new char[1024];
            int len;
            while ((len = isr.read(chs)) != -1) {
                sb.append(new String(chs, 0, len));
            }
            // parse data; each "area_name" is "name-id"
            JSONArray mJsonArray = new JSONArray(sb.toString());
            for (int i = 0; i < mJsonArray.length(); ++i) {
                JSONObject jsonP = mJsonArray.getJSONObject(i);// province object
                String provinceInfo = jsonP.getString("area_name");
                // For example, "Foo-12" gives the name "Foo" and the ID "12".
                String[] provinceInfos = provinceInfo.split("-");
                mProvinceList.add(provinceInfos[0]);
                mProvinceNameIDMap.put(provinceInfos[0], provinceInfos[1]);
                JSONArray jsonCs;
                try {
                    // A province without a "child" array stays in the list and ID map but gets no
                    // city entry, so a lookup of its cities returns null.
                    jsonCs = jsonP.getJSONArray("child");// cities of the province
                } catch (Exception e1) {
                    continue;
                }
                ArrayList<String> mCitiesData = new ArrayList<String>();
                for (int j = 0; j < jsonCs.length(); ++j) {
                    JSONObject jsonCity = jsonCs.getJSONObject(j);
                    String cityInfo = jsonCity.getString("area_name");
                    String[] cityInfos = cityInfo.split("-");
                    mCityNameIDMap.put(cityInfos[0], cityInfos[1]);
                    mCitiesData.add(cityInfos[0]);
                    JSONArray jsonAreas;
                    try {
                        // Likewise, a city without "child" keeps its ID and list entry but gets no
                        // area list.
                        jsonAreas = jsonCity.getJSONArray("child");// areas of the city
                    } catch (Exception e) {
                        continue;
                    }
                    ArrayList<String> mAreasData = new ArrayList<>();
                    for (int k = 0; k < jsonAreas.length(); ++k) {
                        JSONObject jsonArea = jsonAreas.getJSONObject(k);
                        String areaInfo = jsonArea.getString("area_name");
                        String[] areaInfos = areaInfo.split("-");
                        mAreaNameIDMap.put(areaInfos[0], areaInfos[1]);
                        mAreasData.add(areaInfos[0]);
                    }
                    mCityAreaMap.put(cityInfos[0], mAreasData);
                }
                mProvinceCityMap.put(provinceInfos[0], mCitiesData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initListener() {
        mProvinceView.setOnSelectListener(new WheelView.OnSelectListener() {

            @Override
            public void selecting(int id, String text) {
            }

            @Override
            public void endSelect(int id, String text) {
                // Empty text is ignored, so the previous selection stays.
                if (TextUtils.isEmpty(text))
                    return;
                mProviceName = text;
                // The order matters: the city wheel is refilled and reset first, because the area
                // lookup reads the city wheel's newly selected text.
                mCityView.setData(mProvinceCityMap.get(mProvinceView.getSelectedText()));
                mCityView.setDefault(0);
                mAreaView.setData(mCityAreaMap.get(mCityView.getSelectedText()));
                mAreaView.setDefault(0);
            }
        });

        mCityView.setOnSelectListener(new WheelView.OnSelectListener() {

            @Override
            public void selecting(int id, String text) {

            }

            @Override
            public void endSelect(int id, String text) {
                if (TextUtils.isEmpty(text))
                    return;
                mCityName = text;
                // A city change refills only the area wheel, leaving the province as it is.
                mAreaView.setData(mCityAreaMap.get(mCityView.getSelectedText()));
                mAreaView.setDefault(0);
            }
        });

        mAreaView.setOnSelectListener(new WheelView.OnSelectListener() {

            @Override
            public void selecting(int id, String text) {

            }

            @Override
            public void endSelect(int id, String text) {
                if (TextUtils.isEmpty(text))
                    return;
                mAreaName = text;
            }
        });
    }

    /**
     * set WheelView default selected province,city ,area
     *
     * @param pIndex province index
     * @param cIndex city index
     * @param aIndex area index
     */
    public void setWheelData(int pIndex, int cIndex, int aIndex) {
        // Fills the wheels top-down: cities by the resolved province name, then areas by the
        // resolved city name. It needs the wheels from onCreate, and it pairs with getIndexs to
        // start from a saved address.
        mProvinceView.setData(mProvinceList);
        mProvinceView.setDefault(pIndex);
        // With an empty list, the previous province name is kept.
        if (mProvinceList != null && mProvinceList.size() > 0) {
            mProviceName = mProvinceList.get(pIndex);
        }
        mCityView.setData(mProvinceCityMap.get(mProviceName));
        mCityView.setDefault(cIndex);
        if (mProvinceCityMap != null && mProvinceCityMap.get(mProviceName) != null) {
            mCityName = mProvinceCityMap.get(mProviceName).get(cIndex);
        }
        mAreaView.setData(mCityAreaMap.get(mCityName));
        mAreaView.setDefault(aIndex);
        if (mCityAreaMap != null && mCityAreaMap.get(mCityName) != null) {
            mAreaName = mCityAreaMap.get(mCityName).get(aIndex);
        }
    }

    /**
     * get WheelView selected index
     *
     * @return index 0, 1, 2 corresponding province index,city index,area index
     */
    public int[] getIndexs(String init_province, String init_city, String init_area) {
        // A slot stays 0 (the first entry) when its input is empty or has no match; for example, a
        // province found at index 3 with an unknown city gives {3, 0, 0}.
        int[] indexs = new int[3];

        if (!TextUtils.isEmpty(init_province)) {
            for (int i = 0; i < mProvinceList.size(); i++) {
                if (init_province.equals(mProvinceList.get(i))) {
                    indexs[0] = i;
                    break;
                }
            }
        }

        if (!TextUtils.isEmpty(init_province) && !TextUtils.isEmpty(init_city)) {
            // Cities are searched under the given province name, not under the index found above.
            ArrayList<String> cityList = mProvinceCityMap.get(init_province);
            if (cityList != null) {
                for (int i = 0; i < cityList.size(); i++) {
                    if (init_city.equals(cityList.get(i))) {
                        indexs[1] = i;
                        break;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(init_city) && !TextUtils.isEmpty(init_area)) {
            // Areas are searched under the given city name directly.
            ArrayList<String> areaList = mCityAreaMap.get(init_city);
            if (areaList != null) {
                for (int i = 0; i < areaList.size(); i++) {
                    if (init_area.equals(areaList.get(i))) {
                        indexs[2] = i;
                        break;
                    }
                }
            }
        }

        return indexs;
    }

    /**
     * get selected address
     *
     * @return addr 0, 1, 2 child corresponds to province, city, area
     */
    public String[] getSelectAddress() {
        String[] address = new String[3];
        // The province comes from the field, while city and area are refreshed from the wheels; if
        // those views are null, their slots stay null.
        address[0] = mProviceName;
        if (mCityView != null) {
            mCityName = mCityView.getSelectedText();
            address[1] = mCityName;
        }
        if (mAreaView != null) {
            mAreaName = mAreaView.getSelectedText();
            address[2] = mAreaName;
        }
        return address;
    }

    /**
     * Each ID is looked up by name alone; an unknown name yields null.
     */
    public String[] getSelectID(String proviceName, String cityName, String areaName) {
        return new String[]{getProvinceID(proviceName), getCityID(cityName), getAreaID(areaName)};
    }

    public String getProvinceID(String proviceName) {
        return mProvinceNameIDMap.get(proviceName);
    }

    public String getCityID(String cityName) {
        return mCityNameIDMap.get(cityName);
    }

    public String getAreaID(String areaName) {
        return mAreaNameIDMap.get(areaName);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_confirm) {
            if (listener != null) {
                String[] address = getSelectAddress();
                // TextUtils.isEmpty also treats null as empty, which covers slots that
                // getSelectAddress left unset.
                if (TextUtils.isEmpty(address[0]) || TextUtils.isEmpty(address[1]) || TextUtils.isEmpty(address[2])) {
                    MyToast.show(mContext, R.string.address_uncomplete);
                } else {
                    // getSelectAddress runs again, building a fresh array with the same values.
                    listener.onConfirmClick(getSelectAddress(), getSelectID(address[0], address[1], address[2]));
                    dismiss();
                }
            }
        } else {
            // Any other clicked view, that is the cancel button, just closes the dialog.
            dismiss();
        }
    }

    // 设置窗口显示
    @Override
    public void show() {
        Window window = getWindow();
        // Clears the decor padding and sets full width with wrapped height and the bottom
        // animation; all of this is applied before super.show.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.dialog_bottomanim_style); // 设置窗口弹出动画
        super.show();
    }

}
