// Replacement for io.ghyeok.stickyswitch.widget.StickySwitch: a two-position switch with an icon on each side; a tap moves it to the other side and tells the listener.
package io.ghyeok.stickyswitch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StickySwitch extends View {

    public enum Direction { LEFT, RIGHT }

    public interface OnSelectedChangeListener {

        void onSelectedChange(Direction direction, String text);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String leftText, rightText;
    private Drawable leftIcon, rightIcon;
    private Direction direction = Direction.LEFT;
    private OnSelectedChangeListener onSelectedChangeListener;

    /** The side texts come from the layout's android:textOff (left) and android:textOn (right). */
    public StickySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads only android:textOn and android:textOff, whereas the library takes its side texts
        // and icons from its own ss_ layout attributes, so icons here come only from setLeftIcon
        // and setRightIcon.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textOn, android.R.attr.textOff});
        rightText = a.getString(0) != null ? a.getString(0) : "";
        leftText = a.getString(1) != null ? a.getString(1) : "";
        a.recycle();
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
        onSelectedChangeListener = listener;
    }

    public void setLeftIcon(Drawable icon) {
        leftIcon = icon;
        invalidate();
    }

    public void setRightIcon(Drawable icon) {
        rightIcon = icon;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Flips at once, with no animation, unlike the library, whose knob slides across to the
        // other side.
        direction = direction == Direction.LEFT ? Direction.RIGHT : Direction.LEFT;
        invalidate();
        if (onSelectedChangeListener != null) {
            onSelectedChangeListener.onSelectedChange(direction, direction == Direction.LEFT ? leftText : rightText);
        }
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), half = w / 2;
        paint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(0, 0, w, h, h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        float knob = Math.min(h, half) / 2;
        canvas.drawCircle(direction == Direction.LEFT ? half / 2 : half * 1.5f, h / 2, knob, paint);
        drawIcon(canvas, leftIcon, half / 2, h / 2, knob * 0.7f);
        drawIcon(canvas, rightIcon, half * 1.5f, h / 2, knob * 0.7f);
    }

    private void drawIcon(Canvas canvas, Drawable icon, float cx, float cy, float r) {
        if (icon != null) {
            icon.setBounds((int) (cx - r), (int) (cy - r), (int) (cx + r), (int) (cy + r));
            icon.draw(canvas);
        }
    }
}
