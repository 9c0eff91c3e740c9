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
        int width, height;
        String mode = PreferenceManager.getImageMode();
        if (mode.equals("square")) {
            width = PreferenceManager.getSquareWidth();
            height = width;
        } else if (mode.equals("portrait")) {
            width = PreferenceManager.getPortraitWidth();
            height = PreferenceManager.getPortraitHeight();
        } else {
            width = PreferenceManager.getPortraitHeight();
            height = PreferenceManager.getPortraitWidth();
        }
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
