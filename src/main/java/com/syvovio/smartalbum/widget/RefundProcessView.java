/*
 * Shows a three-step progress display whose steps each have a title, date, content text, dot,
 * small dot and connecting lines, all inflated from one layout. Every constructor ends in the
 * three-argument one, which inflates the layout and caches the child views, so setProcess and
 * setDatetime work any time after construction. setProcess greys out the steps not yet reached and
 * hides small dots. setDatetime fills in the dates. Neither method restores earlier styles or
 * text; each call only changes things on top of what the layout or previous calls left.
 */
package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.smartalbum.R;

public class RefundProcessView extends LinearLayout {
    /**
     * Context kept from construction and used by initView to inflate the layout.
     */
    private Context mCon = null;
    private TextView tvTitle1;
    private TextView tvTitle2;
    private TextView tvTitle3;
    private TextView tvDate1;
    private TextView tvDate2;
    private TextView tvDate3;
    private TextView tvContent1;
    private TextView tvContent2;
    private TextView tvContent3;
    /**
     * Large step dots; for an unreached step the background switches to a grey circle.
     */
    private ImageView ivDot1;
    private ImageView ivDot2;
    private ImageView ivDot3;
    /**
     * Small dots drawn with the large ones; setProcess hides them per stage, and hidden ones are
     * never made visible again here.
     */
    private ImageView ivDot1small;
    private ImageView ivDot2small;
    private ImageView ivDot3small;
    /**
     * Lines between steps 1 and 2 and between steps 2 and 3; each turns grey when the step it
     * leads to is unreached.
     */
    private ImageView ivLine1;
    private ImageView ivLine2;
    private ImageView ivSplite1;
    private ImageView ivSplite2;
    private ImageView ivSplite3;

    public RefundProcessView(Context context) {
        this(context, null);
    }

    public RefundProcessView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * The shorter constructors delegate here with null attrs and style 0, so initView runs once on
     * every construction path.
     */
    public RefundProcessView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        mCon = context;
        initView();
    }
    
    private void initView(){
        // Inflating with this as root attaches the layout's views as children, which is what lets
        // the findViewById calls below find them.
        inflate(mCon, R.layout.view_refund_process, this);
        tvTitle1 = (TextView)findViewById(R.id.iv_title_1);
        tvTitle2 = (TextView)findViewById(R.id.iv_title_2);
        tvTitle3 = (TextView)findViewById(R.id.iv_title_3);
        tvDate1 = (TextView)findViewById(R.id.iv_datetime_1);
        tvDate2 = (TextView)findViewById(R.id.iv_datetime_2);
        tvDate3 = (TextView)findViewById(R.id.iv_datetime_3);
        tvContent1 = (TextView)findViewById(R.id.iv_content_1);
        tvContent2 = (TextView)findViewById(R.id.iv_content_2);
        tvContent3 = (TextView)findViewById(R.id.iv_content_3);
        ivDot1 = (ImageView)findViewById(R.id.iv_dot_1);
        ivDot2 = (ImageView)findViewById(R.id.iv_dot_2);
        ivDot3 = (ImageView)findViewById(R.id.iv_dot_3);
        ivDot1small = (ImageView)findViewById(R.id.iv_dot_1_small);
        ivDot2small = (ImageView)findViewById(R.id.iv_dot_2_small);
        ivDot3small = (ImageView)findViewById(R.id.iv_dot_3_small);
        ivLine1 = (ImageView)findViewById(R.id.iv_line_1);
        ivLine2 = (ImageView)findViewById(R.id.iv_line_2);
        ivSplite1 = (ImageView)findViewById(R.id.iv_splite_1);
        ivSplite2 = (ImageView)findViewById(R.id.iv_splite_2);
        ivSplite3 = (ImageView)findViewById(R.id.iv_splite_3);
    }
    
    /**
     * process is the stage reached, 1 to 3: stage 1 greys steps 2 and 3, stage 2 greys step 3 and
     * hides step 1's small dot, and stage 3 hides the small dots of steps 1 and 2. Any other value
     * changes nothing.
     */
    public void setProcess(int process){
    	// Resolved once and shared by every text colour change in the switch.
    	int gray = getResources().getColor(R.color.gray_bf);
        switch(process){
        case 1:
            tvTitle2.setTextColor(gray);
            tvContent2.setTextColor(gray);
            tvDate2.setTextColor(gray);
            tvTitle3.setTextColor(gray);
            tvContent3.setTextColor(gray);
            tvDate3.setTextColor(gray);
            ivDot2.setBackgroundResource(R.drawable.shape_circle_gray);
            ivDot2small.setVisibility(View.INVISIBLE);
            ivDot3.setBackgroundResource(R.drawable.shape_circle_gray);
            ivDot3small.setVisibility(View.INVISIBLE);
            // Connectors and separators use the resource colours gray_d2 and gray_d3; ivSplite1 is
            // never changed here.
            ivLine1.setBackgroundResource(R.color.gray_d2);
            ivLine2.setBackgroundResource(R.color.gray_d2);
            ivSplite2.setBackgroundResource(R.color.gray_d2);
            ivSplite3.setBackgroundResource(R.color.gray_d3);
            break;
        case 2:
            tvTitle3.setTextColor(gray);
            tvContent3.setTextColor(gray);
            tvDate3.setTextColor(gray);
            // At stage 2, step 1 loses its small dot, so only step 2 keeps one among the reached
            // steps.
            ivDot1small.setVisibility(View.INVISIBLE);
            ivDot3.setBackgroundResource(R.drawable.shape_circle_gray);
            ivDot3small.setVisibility(View.INVISIBLE);
            ivLine2.setBackgroundResource(R.color.gray_d2);
            ivSplite3.setBackgroundResource(R.color.gray_d3);
            break;
        case 3:
            ivDot1small.setVisibility(View.INVISIBLE);
            ivDot2small.setVisibility(View.INVISIBLE);
            break;
        default:break;
        }
    }
    
    /**
     * A null or empty argument leaves that step's date as it was; for example, setDatetime("a",
     * null, "") changes only the first date.
     */
    public void setDatetime(String datetime1,String datetime2,String datetime3){
        if(datetime1!=null&&!datetime1.isEmpty()){
            tvDate1.setText(datetime1);
        }
        if(datetime2!=null&&!datetime2.isEmpty()){
            tvDate2.setText(datetime2);
        }
        if(datetime3!=null&&!datetime3.isEmpty()){
            tvDate3.setText(datetime3);
        }
    }
    
}
