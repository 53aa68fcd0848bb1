/*
 * A compound toolbar for editing story content that inflates its own layout into itself. It routes
 * the left, center and right alignment buttons, the image button and the confirm button through
 * one click handler, which forwards each click to the registered OnEditorClickListener. An
 * alignment click also stores the matching Gravity in contentAlign, which callers read with
 * getAlign. setMode shows the alignment and image buttons for text editing and hides them for
 * title editing.
 */
package com.syvovio.smartalbum.createstory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

/**
 * 富文本编辑器
 * 
 *
 */
public class StoryRichEditor extends LinearLayout implements View.OnClickListener {
	public static final int TEXT_EDIT = 0;
	public static final int TITLE_EDIT = 1;
	private Context context;
	/**
	 * Gravity constant chosen by the alignment buttons or by setAlign; it starts as left.
	 */
	private int contentAlign = Gravity.LEFT;

	private ImageButton leftBtn;
	private ImageButton midBtn;
	private ImageButton rightBtn;
	private ImageButton imgBtn;
	private TextView submitBtn;

	private OnEditorClickListener mListener;

	public interface OnEditorClickListener {
		void onLeftClick();

		void onMidClick();

		void onRightClick();

		void onIMGClick();

		void onConfimClick();
	}

	public StoryRichEditor(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public StoryRichEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public void setOnEditorClickListener(OnEditorClickListener listener) {
		this.mListener = listener;
	}

	private void initView() {
		// Inflates with this view as the parent and attaches the layout, so its views become
		// children and the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.view_storyricheditor, StoryRichEditor.this);
		leftBtn = (ImageButton) findViewById(R.id.left_ib);
		midBtn = (ImageButton) findViewById(R.id.mid_ib);
		rightBtn = (ImageButton) findViewById(R.id.right_ib);
		imgBtn = (ImageButton) findViewById(R.id.img_ib);
		submitBtn = (TextView) findViewById(R.id.submit_btn);

		leftBtn.setOnClickListener(this);
		midBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		imgBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
	}
	
	public int getAlign() {
		return this.contentAlign;
	}
	
	public void setAlign(int contentAlign) {
		this.contentAlign = contentAlign;
	}
	
	/**
	 * A mode other than TEXT_EDIT or TITLE_EDIT leaves visibility unchanged; the confirm button is
	 * never hidden.
	 */
	public void setMode(int mode) {
		if (mode == TEXT_EDIT) {
			leftBtn.setVisibility(View.VISIBLE);
			midBtn.setVisibility(View.VISIBLE);
			rightBtn.setVisibility(View.VISIBLE);
			imgBtn.setVisibility(View.VISIBLE);
		} else if (mode == TITLE_EDIT){
			leftBtn.setVisibility(View.GONE);
			midBtn.setVisibility(View.GONE);
			rightBtn.setVisibility(View.GONE);
			imgBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// With no listener registered, clicks do nothing, and contentAlign is not updated either.
		if (mListener != null) {
			switch (v.getId()) {
			case R.id.left_ib:
				contentAlign = Gravity.LEFT;
				mListener.onLeftClick();
				break;
			case R.id.mid_ib:
				contentAlign = Gravity.CENTER_HORIZONTAL;				
				mListener.onMidClick();
				break;
			case R.id.right_ib:
				contentAlign = Gravity.RIGHT;
				mListener.onRightClick();
				break;
			case R.id.img_ib:
				mListener.onIMGClick();
				break;
			case R.id.submit_btn:
				mListener.onConfimClick();
			default:
				break;
			}
		}
	}
}
