package com.syvovio.smartalbum.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.syvovio.smartalbum.R;

/**
 * ViewPager that takes all touches from its children. A release close to the down point counts as
 * a click (performClick) and is passed to the pager as a cancel.
 */
public class ClickViewPager extends ViewPager {
	private float curposition_x = 0;
	private float curposition_y = 0;
	private float downposition_x = 0;
	private float downposition_y = 0;
	private Context mContext = null;
	float xDistance, yDistance, xLast, yLast;

	public ClickViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public ClickViewPager(Context context) {
		super(context);
		mContext = context;
	}
	
	@Override  
    public boolean onInterceptTouchEvent(MotionEvent ev) {  
        // Because this always intercepts, child pages never receive touch events. All input
        // arrives in onTouchEvent.
        return true;  
    }  
    
   @Override  
    public boolean onTouchEvent(MotionEvent ev) {
	   
	   curposition_x = ev.getX();  
       curposition_y = ev.getY();
       
       if (ev.getAction() == MotionEvent.ACTION_DOWN){
    	   downposition_x = ev.getX();  
           downposition_y = ev.getY();  
           
           xDistance = yDistance = 0f; 
           xLast = ev.getX();
           yLast = ev.getY();
           
           // Keeps the direct parent from taking over the rest of this gesture.
           getParent().requestDisallowInterceptTouchEvent(true);
       }
       
       
       if (ev.getAction() == MotionEvent.ACTION_MOVE){
    	   
    	   float curX = ev.getX();
           float curY = ev.getY();

           // Sums the absolute step sizes, so back-and-forth motion counts in full rather than as
           // net travel.
           xDistance += Math.abs(curX - xLast);
           yDistance += Math.abs(curY - yLast);
           xLast = curX;
           yLast = curY;

           // mostly vertical movement goes to the outer container, horizontal stays here
           if(yDistance > xDistance){
        	   // Requires the pager to sit at least two levels below another view, because it
        	   // reaches the grandparent.
        	   getParent().getParent().requestDisallowInterceptTouchEvent(false);
           }else{
        	   getParent().getParent().requestDisallowInterceptTouchEvent(true);
           }
    	   
       }
       
       if (ev.getAction() == MotionEvent.ACTION_UP) {  
            // Compares only the down and up points. A drag that ends near where it started still
            // counts as a click.
            float x_distance = Math.abs(downposition_x - curposition_x);  
            float y_distance = Math.abs(downposition_y - curposition_y);  
            
            // a release within the threshold counts as a click and is not passed to the pager
            float difinedDistance = mContext.getResources().getDimension(R.dimen.value_15);
            if (x_distance > difinedDistance || y_distance > difinedDistance)
                return super.onTouchEvent(ev);
            // the pager gets a cancel instead, so a drag it began settles back on the page
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            performClick();
        } else {  
            return super.onTouchEvent(ev);  
        }  
        return true;  
    }  
        
}
