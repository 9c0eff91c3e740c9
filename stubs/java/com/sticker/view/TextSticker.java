// Replacement for com.sticker.view.TextSticker: a text box dragged by its words, turned and resized by its corner handle, deleted by the other.
package com.sticker.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The sticker fills its parent and holds one box placed by its margins: the text, framed by the
 * border, with the delete handle at the top-left corner and the turn-and-resize handle at the
 * bottom-right. The text size follows the box size.
 */
public class TextSticker extends FrameLayout implements View.OnTouchListener {

    private final StickerListener listener;
    private final FrameLayout box;
    private final TextView textView;
    private final ImageView zoomView, deleteView;
    private final GestureDetector gestures;
    private String fontPath = "";
    private int size;
    private boolean dragging;
    private float downX, downY, centerX, centerY, startRotation;
    private LayoutParams start;

    public TextSticker(Context context, String text) {
        super(context);
        listener = (StickerListener) context;
        box = new FrameLayout(context);
        textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        zoomView = new ImageView(context);
        deleteView = new ImageView(context);
        box.addView(textView);
        box.addView(zoomView);
        box.addView(deleteView);
        addView(box);
        textView.setOnTouchListener(this);
        zoomView.setOnTouchListener(this);
        deleteView.setOnTouchListener(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.onTapListener(textView);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onStickerSelected(TextSticker.this);
                listener.onStickerEdit();
                return true;
            }
        });
    }

    /** The handle images, the border behind the text and the handle size in pixels. */
    public void setResources(int zoomRes, int deleteRes, int borderRes, int sizePx) {
        size = sizePx;
        zoomView.setImageResource(zoomRes);
        deleteView.setImageResource(deleteRes);
        zoomView.setLayoutParams(new LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT));
        deleteView.setLayoutParams(new LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textParams.setMargins(size / 2, size / 2, size / 2, size / 2);
        textView.setLayoutParams(textParams);
        LayoutParams boxParams = new LayoutParams(size * 8, size * 3);
        boxParams.leftMargin = size;
        boxParams.topMargin = size;
        box.setLayoutParams(boxParams);
        setBorderResource(borderRes);
    }

    /** Shows the border and the handles again. */
    public void setBorderResource(int borderRes) {
        textView.setBackgroundResource(borderRes);
        zoomView.setVisibility(VISIBLE);
        deleteView.setVisibility(VISIBLE);
    }

    public void hideControls() {
        textView.setBackground(null);
        zoomView.setVisibility(GONE);
        deleteView.setVisibility(GONE);
        listener.onStickerDismissed();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /** New words; the box keeps its height and its width is fitted to the longest line. */
    public void updateText(String text, String longestLine) {
        textView.setText(text);
        LayoutParams params = getTextParams();
        Paint paint = new Paint(textView.getPaint());
        paint.setTextSize((params.height - size) / (float) text.split("\n").length / 1.2f);
        params.width = (int) paint.measureText(longestLine) + size * 2;
        setLayoutParmasExistView(params);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTypeface(Typeface typeface, String fontPath) {
        textView.setTypeface(typeface);
        this.fontPath = fontPath;
    }

    public void setTextParams(LayoutParams params, float rotation) {
        setLayoutParmasExistView(params);
        box.setRotation(rotation);
    }

    public void setLayoutParmasExistView(LayoutParams params) {
        box.setLayoutParams(new LayoutParams(params));
    }

    public LayoutParams getTextParams() {
        return new LayoutParams((LayoutParams) box.getLayoutParams());
    }

    public float getTextRotation() {
        return box.getRotation();
    }

    public int getTextColor() {
        return textView.getCurrentTextColor();
    }

    public String getTextString() {
        return textView.getText().toString();
    }

    public String getTextFontStyle() {
        return fontPath;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == textView) {
            gestures.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                start = getTextParams();
                startRotation = box.getRotation();
                int[] at = new int[2];
                getLocationOnScreen(at);
                centerX = at[0] + start.leftMargin + start.width / 2f;
                centerY = at[1] + start.topMargin + start.height / 2f;
                dragging = v != textView;
                if (dragging) {
                    listener.onStickerSelected(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    listener.onStickerSelected(this);
                }
                if (v == textView && dragging) {
                    LayoutParams params = new LayoutParams(start);
                    params.leftMargin += (int) dx;
                    params.topMargin += (int) dy;
                    setLayoutParmasExistView(params);
                } else if (v == zoomView) {
                    turnAndResize(event.getRawX() - centerX, event.getRawY() - centerY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (v == deleteView) {
                    listener.onStickerDeleted();
                } else if (dragging) {
                    listener.updateLayoutParams(getTextParams());
                }
                break;
        }
        return true;
    }

    /** Keeps the box's centre; the finger's distance from it gives the size, its angle the turn. */
    private void turnAndResize(float x, float y) {
        float x0 = downX - centerX, y0 = downY - centerY;
        float scale = (float) (Math.hypot(x, y) / Math.max(1, Math.hypot(x0, y0)));
        LayoutParams params = new LayoutParams(start);
        params.width = Math.max(size * 2, Math.round(start.width * scale));
        params.height = Math.max(size * 2, Math.round(start.height * scale));
        params.leftMargin = Math.round(start.leftMargin + (start.width - params.width) / 2f);
        params.topMargin = Math.round(start.topMargin + (start.height - params.height) / 2f);
        setLayoutParmasExistView(params);
        box.setRotation(startRotation + (float) Math.toDegrees(Math.atan2(y, x) - Math.atan2(y0, x0)));
    }
}
