/*
 * Paints a colour reveal inside a view. startRevealFrom turns a screen point into local
 * coordinates, then a ValueAnimator grows a circle radius from that point and redraws on each
 * step. onDraw paints that circle while filling and the whole rectangle once finished. changeState
 * is the only place the state moves; it redraws and informs the listener.
 */
package top.app.moviemaker.anniversaryvideomaker.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Fills itself with one colour by a circle that grows from a start location. The state goes from
 * 0 (not started) to 1 (filling) to 2 (finished); the listener hears each change.
 */
public class RevealBackgroundView extends View {
    private static final int STATE_NOT_STARTED = 0;
    private static final int STATE_FILL_STARTED = 1;
    private static final int STATE_FINISHED = 2;

    /**
     * Uses the Paint default colour until setFillPaintColor is called, so the colour should be set
     * before the reveal starts.
     */
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = STATE_NOT_STARTED;
    private int startX, startY;
    /**
     * Written by the animator's update callback and read by onDraw; it only matters in the filling
     * state.
     */
    private float radius;
    private OnStateChangeListener listener;

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFillPaintColor(int color) {
        fillPaint.setColor(color);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * location is a point on the screen, e.g. the centre of the button that opened the screen.
     */
    public void startRevealFrom(int[] location) {
        int[] own = new int[2];
        getLocationOnScreen(own);
        // Subtracting the view's own screen position makes the point local: location (540, 1200)
        // with the view at (0, 200) gives (540, 1000).
        startX = location[0] - own[0];
        startY = location[1] - own[1];
        // The listener hears the filling state before the animator starts.
        changeState(STATE_FILL_STARTED);
        // width + height is at least the diagonal, so from any point inside the view the circle
        // covers every corner by the end. Before layout both are 0, and the radius stays 0 until
        // the finished state fills the rectangle.
        ValueAnimator animator = ValueAnimator.ofFloat(0, getWidth() + getHeight());
        animator.setDuration(400);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Finishing switches onDraw to the full rectangle, so any area the circle did not
                // reach is filled as well.
                changeState(STATE_FINISHED);
            }
        });
        animator.start();
    }

    public void showRevealed() {
        // Skips the animation: goes straight to the finished state and tells the listener, never
        // passing through the filling state.
        changeState(STATE_FINISHED);
    }

    private void changeState(int state) {
        this.state = state;
        invalidate();
        if (listener != null) {
            listener.onStateChange(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In the not-started state nothing is drawn, so the view stays transparent.
        if (state == STATE_FINISHED) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        } else if (state == STATE_FILL_STARTED) {
            canvas.drawCircle(startX, startY, radius, fillPaint);
        }
    }
}
