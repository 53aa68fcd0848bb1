/*
 * Builds a single-line label view for one search tag, styled from the label style and background
 * shape, with fixed pixel padding and a maximum width of ten ems.
 */
package com.syvovio.smartalbum.search;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

public class LabelTextView extends TextView {

	public LabelTextView(Context context, String text) {
		super(context);
		setTextAppearance(getContext(), R.style.LabelTvStyle);
		setText(text);
		setPadding(30, 10, 30, 10);
		setShadowLayer(2, 2, 1, Color.LTGRAY);
		setBackgroundResource(R.drawable.shape_search_label_bg);
		setSingleLine(true);
		setMaxEms(10);
	}

}
