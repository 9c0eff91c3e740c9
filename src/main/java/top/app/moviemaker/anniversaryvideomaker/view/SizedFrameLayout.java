/*
 * Forces its measured size to the stored frame size of the current image mode, whatever the parent
 * offers, so children lay out within exactly that area.
 */
package top.app.moviemaker.anniversaryvideomaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

/**
 * The photo editor's canvas: a FrameLayout that always lays out at the frame size of the current
 * image mode, the same size PhotoEditorActivity captures it at.
 */
public class SizedFrameLayout extends FrameLayout {

    public SizedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Read on every measure, so a changed image mode takes effect at the next layout; before
        // any sizes are stored both values are 0 and the layout measures empty.
        int[] size = PreferenceManager.getFrameSize();
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(size[0], View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size[1], View.MeasureSpec.EXACTLY));
    }
}
