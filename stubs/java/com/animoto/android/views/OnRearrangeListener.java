// Replacement for DraggableGridView's OnRearrangeListener: told which child moved from where to where.
package com.animoto.android.views;

public interface OnRearrangeListener {

    void onRearrange(int oldIndex, int newIndex);
}
