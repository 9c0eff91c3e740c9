/*
 * Draws twelve fixed colours as equal-width vertical bars across the view and lets a touch choose
 * one. onTouchEvent maps the finger's x position to a bar index and stores it in selectedPosition.
 * It then calls invalidate so onDraw repaints the chosen bar at full height, and reports the index
 * and colour to the listener.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colour swatches. Touching or sliding over a swatch selects it and tells the listener
 * its position and colour; the selected swatch is drawn taller.
 */
public class ColorSlider extends View {
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.GRAY, Color.RED,
            0xFFFF9800, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, 0xFF9C27B0, Color.MAGENTA, 0xFF795548};

    private Paint paint = new Paint();
    /**
     * Index into COLORS; starts at the first swatch, and the listener is not called for this
     * default.
     */
    private int selectedPosition = 0;
    private ColorChangeListener listener;

    public interface ColorChangeListener {
        void onColorChanged(int position, int color);
    }

    public ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses a float width so the bars fill the view exactly; for example, a 600 px view gives
        // 50 px per bar.
        float swatchWidth = (float) getWidth() / COLORS.length;
        int inset = getHeight() / 5;
        for (int i = 0; i < COLORS.length; i++) {
            paint.setColor(COLORS[i]);
            // Unselected bars are inset by a fifth of the height at the top and at the bottom; the
            // selected bar spans the full height.
            int top = i == selectedPosition ? 0 : inset;
            canvas.drawRect(i * swatchWidth, top, (i + 1) * swatchWidth, getHeight() - top, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Example: x = 130 on a 600 px view gives 130 * 12 / 600 = 2.6, which truncates to
            // index 2.
            int position = (int) (event.getX() * COLORS.length / getWidth());
            // Clamped because a move can go past the view's edges, which would give a negative or
            // too-large index.
            position = Math.max(0, Math.min(COLORS.length - 1, position));
            // A move that stays on the same bar does not repeat the callback, but every new press
            // reports, even on the bar already selected.
            if (position != selectedPosition || action == MotionEvent.ACTION_DOWN) {
                selectedPosition = position;
                invalidate();
                if (listener != null) {
                    listener.onColorChanged(position, COLORS[position]);
                }
            }
        }
        // Returns true for every action so the view keeps receiving the rest of the gesture's move
        // events.
        return true;
    }
}
