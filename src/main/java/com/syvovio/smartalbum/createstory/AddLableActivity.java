/*
 * Lets the user pick up to five labels for a story, either by tapping hot labels fetched from the
 * server into a grid or by typing custom ones, and returns the chosen list to the caller.
 * selectLables is the one list of chosen names. The word-wrap view holds one inflated chip per
 * chosen label, and the grid-click path removes a name and a chip at the same index, so it relies
 * on chips staying in list order. lableItems holds the grid entries, whose select flags mirror
 * membership in selectLables. Grid taps, typed separators, backspace on an empty field and Done
 * each update these together, and Done returns the list under the "lables" extra with RESULT_OK.
 */
package com.syvovio.smartalbum.createstory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.smartalbum.BaseActivity;
import com.syvovio.smartalbum.R;
import com.syvovio.smartalbum.service.StoryHttpService;
import com.syvovio.smartalbum.widget.MyToast;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class AddLableActivity extends BaseActivity {

    // 最多添加标签个数
    private final int MAX_LABLE_COUNT = 5;
    // 标签的最大长度
    private final int MAX_LABLE_LEN = 5;
    /**
     * Matches one or more ASCII letters, digits or CJK ideographs in U+4E00–U+9FA5; typed and
     * pending labels are checked against it, so "ab1" passes while "a-b" fails.
     */
    private final String REGEX_LABLE = "[a-zA-Z0-9\u4E00-\u9FA5]+";

    private GridView mGridView;
    private EditText mLableEdt;
    private WordWrapView mWordWrapView;

    private SelectLableAdapter adapter;

    /**
     * Names chosen so far; starts as the "selectlable" intent extra when present, else as an empty
     * list, and is the list returned on Done.
     */
    private ArrayList<String> selectLables;
    /**
     * Grid entries filled by the label request; the adapter holds this same list, so entries
     * appended later show after notifyDataSetChanged.
     */
    private List<LableItem> lableItems;

    /**
     * Last non-empty cleaned text seen in the input; while it is set, one backspace on an empty
     * field only clears it instead of deleting a label.
     */
    private String lastLableStr;
    private View mBodyView;

    /**
     * On backspace with an empty input, drops the newest label unless lastLableStr is still set.
     * Example: type "ab", then erase both letters; lastLableStr still holds "a", so the first
     * extra backspace only clears it, and the second removes the last label, its chip and its grid
     * selection. The key always goes on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_DEL == keyCode) {
            boolean canDeleteLable = false;
            if (TextUtils.isEmpty(mLableEdt.getText().toString())) {
                if (TextUtils.isEmpty(lastLableStr)) {
                    canDeleteLable = true;
                } else {
                    canDeleteLable = false;
                    lastLableStr = "";
                }
            }

            if (canDeleteLable) {
                if (selectLables.size() > 0) {
                    String deleteLable = selectLables.get(selectLables.size() - 1);
                    selectLables.remove(selectLables.size() - 1);
                    if (mWordWrapView.getChildCount() > 1) {
                        // The wrap view's last child is kept; the chip removed is the one just
                        // before it.
                        mWordWrapView.removeViewAt(mWordWrapView.getChildCount() - 2);
                    }

                    // 标签选中状态
                    if (lableItems != null) {
                        for (LableItem item : lableItems) {
                            // Every grid entry with the removed name is deselected, and the grid
                            // is refreshed for each match.
                            if (item.getName().equals(deleteLable)) {
                                item.setSelect(false);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addlable);

        initView();

        // May be null when the caller passed no list; it is replaced by an empty list below, after
        // the request has been started.
        selectLables = getIntent().getStringArrayListExtra("selectlable");
        lableItems = new ArrayList<LableItem>();
        StoryHttpService mService = new StoryHttpService();
        try {
            // Requests the hot labels; a failure response is ignored, so the grid simply stays
            // empty.
            mService.getLabels(mContext, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int code, Header[] headers, String responseString, Throwable throwable) {
                }

                @Override
                public void onSuccess(int code, Header[] headers, String responseString) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(responseString);
                        // Only a response whose "code" is "1000" fills the grid; any parse or cast
                        // error is swallowed by the catch below.
                        if (jsonObject.getString("code").equals("1000")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            if (jsonArray != null && jsonArray.size() > 0) {
                                for (Object object : jsonArray) {
                                    String lable = (String) object;
                                    // Labels already chosen start out selected in the grid.
                                    if (selectLables.contains(lable)) {
                                        lableItems.add(new LableItem(lable, true));
                                    } else {
                                        lableItems.add(new LableItem(lable, false));
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each preselected label gets a chip, in list order, so chip indexes match selectLables
        // indexes.
        if (selectLables != null) {
            for (String lable : selectLables) {
                addLable(lable);
            }
        } else {
            selectLables = new ArrayList<String>();
        }

        // The adapter wraps the same lableItems list that the response callback appends to.
        adapter = new SelectLableAdapter(mContext, lableItems);
        mGridView.setAdapter(adapter);
    }

    private void initView() {
        mBodyView = findViewById(R.id.body_ll);

        mGridView = (GridView) findViewById(R.id.hotlable_gv);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a selected entry removes its name and the chip at the same index.
                // Tapping an unselected entry adds it unless it is already chosen or five labels
                // are already chosen, in which case the limit toast is shown.
                LableItem item = lableItems.get(position);
                boolean isSelect = item.isSelect();
                if (isSelect) {
                    int index = selectLables.indexOf(item.getName());
                    selectLables.remove(index);
                    mWordWrapView.removeViewAt(index);
                    item.setSelect(false);
                    adapter.notifyDataSetChanged();

                } else {
                    if (selectLables.contains(item.getName())) {
                    } else {
                        if (selectLables.size() >= MAX_LABLE_COUNT) {
                            MyToast.show(mContext, getString(R.string.lable_max_size, MAX_LABLE_COUNT));
                        } else {
                            selectLables.add(item.getName());
                            addLable(item.getName());
                            item.setSelect(true);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        findViewById(R.id.layout_top_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeSoftInput(mLableEdt);
                finish();
            }
        });

        // 输入标签文字
        mLableEdt = (EditText) findViewById(R.id.lable_edt);
        // 自定义标签也有限制:标签最多添加5个，长度限制：每个标签由中英文、数字组成，最多5个字
        // 输入，","，"，"，"空格"， 回车确定标签
        mLableEdt.addTextChangedListener(new TextWatcher() {

            // Runs on every edit. The separators are comma, full-width comma, space and newline,
            // and text is only committed when one of them is typed. Each setText call here
            // re-enters this method with the new text. Example: typing "cat," gives lableText
            // "cat", which matches the pattern and is not yet chosen, so the field is cleared and
            // "cat" becomes a chip.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 1.选中标签已经超过上限，不能继续添加
                String text = s.toString();
                // At the limit, any typed text is wiped at once and the limit toast is shown.
                if (selectLables.size() >= MAX_LABLE_COUNT) {
                    if (!TextUtils.isEmpty(text)) {
                        mLableEdt.setText("");
                        lastLableStr = "";
                        MyToast.show(mContext, getString(R.string.lable_max_size, MAX_LABLE_COUNT));
                    }
                } else {
                    // 2.要添加的标签
                    String lableText = text.replace(",", "").replace("，", "").replace(" ", "").replace("\n", "");
                    if (!TextUtils.isEmpty(lableText)) {
                        lastLableStr = lableText;
                    }
                    // The cut is taken from the raw text, not from lableText. Example: "abcdef"
                    // has six characters, so the field becomes "abcde" with the cursor at 5.
                    if (lableText.length() > MAX_LABLE_LEN) {// 2.1.标签长度限制
                        MyToast.show(mContext, getString(R.string.lable_max_len, MAX_LABLE_LEN));
                        mLableEdt.setText(text.substring(0, MAX_LABLE_LEN));
                        mLableEdt.setSelection(MAX_LABLE_LEN);
                    } else if (text.contains(",") || text.contains("，") || text.contains(" ") || text.contains("\n")) {
                        // Only separators were typed, so the field is cleared.
                        if (TextUtils.isEmpty(lableText)) {
                            mLableEdt.setText("");
                            lastLableStr = "";
                        } else {
                            // A label containing other symbols is shown again without the
                            // separators and is not added.
                            if (!lableText.matches(REGEX_LABLE)) {// 3.符号限制
                                mLableEdt.setText(lableText);
                                mLableEdt.setSelection(lableText.length());
                                MyToast.show(mContext, R.string.lable_limit);
                            } else {
                                if (selectLables.contains(lableText)) {// 4.重复限制
                                    MyToast.show(mContext, R.string.lable_exist);
                                    mLableEdt.setText(lableText);
                                    mLableEdt.setSelection(lableText.length());
                                } else {
                                    // 添加标签
                                    mLableEdt.setText("");
                                    lastLableStr = "";
                                    addLable(lableText);
                                    selectLables.add(lableText);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mWordWrapView = (WordWrapView) findViewById(R.id.lable_wwv);
        mWordWrapView.setMarginH(mContext.getResources().getDimensionPixelSize(R.dimen.value_36));
        mWordWrapView.setMarginV(mContext.getResources().getDimensionPixelSize(R.dimen.value_21));
        // When the chip area changes height, the body view is invalidated on the UI thread through
        // runOnUiThread, called from a short-lived thread.
        mWordWrapView.setOnHeightChangeListener(new WordWrapView.OnHeightChangeListener() {
            @Override
            public void onHeightChange() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBodyView.invalidate();
                            }
                        });
                    }
                }).start();
            }
        });
        // Tapping the chip area opens the keyboard for the input.
        mWordWrapView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSoftInput(mLableEdt);
            }
        });

        // 完成
        ((TextView) findViewById(R.id.center_text)).setText(R.string.input_lable);
        TextView mSave = (TextView) findViewById(R.id.right_text);
        mSave.setText(R.string.done);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 完成时添加输入框中尚未确认的标签
                String str = mLableEdt.getText().toString();
                boolean canFinish = true;
                if (!TextUtils.isEmpty(str)) {
                    if (!selectLables.contains(str)) {
                        if (str.matches(REGEX_LABLE)) {
                            selectLables.add(str);
                        } else {
                            MyToast.show(mContext, R.string.lable_limit);
                            canFinish = false;
                        }
                    }
                }
                if (canFinish) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("lables", selectLables);
                    setResult(Activity.RESULT_OK, intent);
                    closeSoftInput(mLableEdt);
                    finish();
                }
            }
        });
    }

    private void addLable(String lable) {
        // Inflates one chip, sets its text and hands it to the wrap view; it does not touch
        // selectLables, so callers keep the list in step themselves.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_storylable_editview, null);
        TextView textView = (TextView) view.findViewById(R.id.lable_tv);
        textView.setText(lable);
        mWordWrapView.addLableView(view);
    }

    /** 软件盘弹出 **/
    private void openSoftInput(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view,
                InputMethodManager.SHOW_FORCED);
    }

    /** 软件盘关闭 **/
    private void closeSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of the given view.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reports the pause and resume of this screen to Umeng analytics.
     */
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
