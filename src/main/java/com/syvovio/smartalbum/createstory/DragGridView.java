/*
 * Turns a long press on a grid item into a drag. The item's look is copied into a bitmap, and
 * onTouchEvent swaps the dragged entry, through the adapter, with each item the finger passes
 * over. dispatchDraw paints the bitmap under the finger, on top of the children. Lifting or
 * cancelling the touch ends the drag and shows the item again.
 */
package com.syvovio.smartalbum.createstory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

// 可拖动排序的网格:长按一项后拖动,经过的位置与之交换,松手放下
public class DragGridView extends GridView {

    private DragAdapter mAdapter;
    /** 正在拖动的项当前所在位置 */
    private int dragPosition = INVALID_POSITION;
    /** 拖动中显示的图像及手指在该项内的偏移 */
    private Bitmap dragBitmap;
    private int offsetX, offsetY;
    /**
     * The last touch point, set on every event before anything else, so startDrag can use the
     * point of the long press.
     */
    private int lastX, lastY;

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setAdapter(DragAdapter adapter) {
        mAdapter = adapter;
        super.setAdapter(adapter);
    }

    private void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startDrag(view, position);
                return true;
            }
        });
    }

    private void startDrag(View view, int position) {
        if (mAdapter == null) {
            return;
        }
        dragPosition = position;
        // Grip offset: a touch at (150, 220) on an item at (100, 200) gives (50, 20). The bitmap
        // is drawn at the touch point minus the offset, so it keeps that grip.
        offsetX = lastX - view.getLeft();
        offsetY = lastY - view.getTop();
        // An item not yet sized gets no bitmap; the drag still works, but nothing follows the
        // finger.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            dragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(dragBitmap));
        }
        // 原位置显示为空位,直到放下
        mAdapter.setShowDropItem(false);
        mAdapter.exchange(position, position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        lastX = (int) ev.getX();
        lastY = (int) ev.getY();
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            int position = pointToPosition(lastX, lastY);
            // Gaps between items give INVALID_POSITION and leave the order alone.
            if (position != INVALID_POSITION && position != dragPosition) {
                mAdapter.exchange(dragPosition, position);
                dragPosition = position;
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragPosition = INVALID_POSITION;
            dragBitmap = null;
            mAdapter.setShowDropItem(true);
            mAdapter.notifyDataSetChanged();
            invalidate();
            break;
        }
        // Every event during a drag is consumed, so the grid doesn't scroll under it.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragPosition != INVALID_POSITION && dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, lastX - offsetX, lastY - offsetY, null);
        }
    }
}
