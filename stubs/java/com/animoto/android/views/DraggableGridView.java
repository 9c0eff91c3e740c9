// Replacement for com.animoto.android.views.DraggableGridView: square cells in three columns; a child dragged onto another cell moves there.
package com.animoto.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DraggableGridView extends ViewGroup {

    private static final int COLUMNS = 3;

    private OnRearrangeListener onRearrangeListener;
    private int dragIndex = -1;
    private float downX, downY;

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRearrangeListener(OnRearrangeListener listener) {
        onRearrangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = MeasureSpec.makeMeasureSpec(width / COLUMNS - 2 * gap(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cell, cell);
        }
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        setMeasuredDimension(width, resolveSize(rows * (width / COLUMNS), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = (r - l) / COLUMNS;
        for (int i = 0; i < getChildCount(); i++) {
            int left = i % COLUMNS * cell + gap();
            int top = i / COLUMNS * cell + gap();
            getChildAt(i).layout(left, top, left + cell - 2 * gap(), top + cell - 2 * gap());
        }
    }

    private int gap() {
        return (int) (2 * getResources().getDisplayMetrics().density);
    }

    /** The index of the cell under (x, y), or -1 outside the grid. */
    private int indexAt(float x, float y) {
        int cell = getWidth() / COLUMNS;
        if (cell == 0 || x < 0 || y < 0 || x >= cell * COLUMNS) {
            return -1;
        }
        return (int) y / cell * COLUMNS + (int) x / cell;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Dragging starts as soon as a finger goes down on a cell in this stub, unlike the
            // library's grid, which starts a drag only after a long press.
            case MotionEvent.ACTION_DOWN:
                dragIndex = indexAt(event.getX(), event.getY());
                if (dragIndex < 0 || dragIndex >= getChildCount()) {
                    dragIndex = -1;
                    return false;
                }
                downX = event.getX();
                downY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                getChildAt(dragIndex).setTranslationZ(8 * getResources().getDisplayMetrics().density);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragIndex >= 0) {
                    getChildAt(dragIndex).setTranslationX(event.getX() - downX);
                    getChildAt(dragIndex).setTranslationY(event.getY() - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragIndex < 0) {
                    return true;
                }
                View child = getChildAt(dragIndex);
                child.setTranslationX(0);
                child.setTranslationY(0);
                child.setTranslationZ(0);
                int target = Math.min(indexAt(event.getX(), event.getY()), getChildCount() - 1);
                int from = dragIndex;
                dragIndex = -1;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && target >= 0 && target != from) {
                    removeViewAt(from);
                    addView(child, target);
                    if (onRearrangeListener != null) {
                        onRearrangeListener.onRearrange(from, target);
                    }
                }
                return true;
        }
        return true;
    }
}
