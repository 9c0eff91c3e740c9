package com.sydevo.editpack;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A horizontal color picker: a gradient track with a draggable thumb and, when enabled, a second
 * bar below it that sets alpha. Positions are kept as colorPosition in 0..maxValue and
 * alphaBarValue in 0..255, and turned into pixels only at draw time.
 */
public class ColorSeekBar
    extends View
{
    private int alpha;
    private int alphaBarValue;
    private Rect alphaBarRect;
    private int backgroundColor = -1;
    private int colorPosition;
    private int[] colors = new int[] { -16777216, -6749953, -16776961, -16711936, -16711681, -65536, -65281, -39424, -256, -1, -16777216 };
    private Context context;
    private int defaultBarPadding = 5;
    private boolean draggingAlpha;
    private boolean draggingColor;
    private Bitmap offscreenBitmap;
    private int maxValue;
    private OnColorChangeListener colorChangeListener;
    private LinearGradient trackGradient;
    private Paint trackPaint;
    private Rect trackRect;
    private float touchX;
    private float touchY;
    private int redValue;
    private int greenValue;
    private int blueValue;
    private int leftColor;
    private int rightColor;
    private int trackBottom;
    private int trackLeft;
    private int trackRight;
    private int trackTop;
    private int trackWidth;
    private int measuredHeight;
    private int measuredWidth;
    private int thumbInset;
    private float thumbRadius;
    private int barHeight = 2;
    private int barMargin = 5;
    private boolean showAlphaBar = false;
    private int thumbHeight = 20;
    
    public ColorSeekBar(Context paramContext)
    {
        super(paramContext);
        init(paramContext, null, 0, 0);
    }
    
    /**
     * Set up as the one-argument constructor; the two floats are not used.
     */
    public ColorSeekBar(Context paramContext, float paramFloat1, float paramFloat2)
    {
        super(paramContext);
        init(paramContext, null, 0, 0);
    }
    
    public ColorSeekBar(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
        init(paramContext, paramAttributeSet, 0, 0);
    }
    
    public ColorSeekBar(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
    {
        super(paramContext, paramAttributeSet, paramInt);
        init(paramContext, paramAttributeSet, paramInt, 0);
    }
    
    @TargetApi(21)
    public ColorSeekBar(Context paramContext, AttributeSet paramAttributeSet, int paramInt1, int paramInt2)
    {
        super(paramContext, paramAttributeSet, paramInt1, paramInt2);
        init(paramContext, paramAttributeSet, paramInt1, paramInt2);
    }
    
    /**
     * Linear interpolation rounded to the nearest int, e.g. lerp(0, 255, 0.5f) is 128.
     */
    private int lerp(int paramInt1, int paramInt2, float paramFloat)
    {
        return Math.round((paramInt2 - paramInt1) * paramFloat) + paramInt1;
    }
    
    private void initTrack()
    {
        // The track edges use the inset left by the previous call, because thumbInset is only
        // updated from thumbRadius further down.
        this.trackLeft = (thumbInset + getPaddingLeft());
        this.trackRight = (getWidth() - getPaddingRight() - thumbInset);
        this.trackTop = (getPaddingTop() + thumbInset);
        this.trackBottom = (getHeight() - getPaddingBottom() - thumbInset);
        // Integer division, so a 31 px thumb gives a radius of 15.
        this.thumbRadius = (thumbHeight / 2);
        thumbInset = ((int)this.thumbRadius);
        trackWidth = (trackRight - trackLeft);
        trackRect = new Rect(trackLeft, trackTop, trackRight, trackTop + barHeight);
        trackGradient = new LinearGradient(0.0F, 0.0F, trackRect.width(), 0.0F, colors, null, Shader.TileMode.MIRROR);
        trackPaint = new Paint();
        trackPaint.setShader(trackGradient);
        trackPaint.setAntiAlias(true);
    }
    
    // True when the point lies within the rect grown by the thumb radius on every side.
    private boolean isInside(Rect paramRect, float paramFloat1, float paramFloat2)
    {
        return !(paramRect.left - thumbRadius >= paramFloat1)
                && !(paramFloat1 >= paramRect.right + thumbRadius)
                && !(paramRect.top - thumbRadius >= paramFloat2)
                && !(paramFloat2 >= paramRect.bottom + thumbRadius);
    }
    
    /**
     * Reads a color array resource. In the layout editor preview entries are parsed as color
     * strings, and Color.parseColor throws on any it cannot read; at runtime undefined entries get
     * the fallback passed to getColor.
     */
    private int[] loadColors(int paramInt)
    {
        int[] arrayOfInt;
        int i = 0;
        if (isInEditMode())
        {
            String[] colorNames = context.getResources().getStringArray(paramInt);
            arrayOfInt = new int[colorNames.length];
            while (i < colorNames.length)
            {
                arrayOfInt[i] = Color.parseColor(colorNames[i]);
                i += 1;
            }
            return arrayOfInt;
        }
        TypedArray typedArray = context.getResources().obtainTypedArray(paramInt);
        arrayOfInt = new int[typedArray.length()];
        while (i < typedArray.length())
        {
            arrayOfInt[i] = typedArray.getColor(i, -16777216);
            i += 1;
        }
        typedArray.recycle();
        return arrayOfInt;
    }
    
    /**
     * Maps a pixel offset along the track to a color by blending the two neighbouring stops. With
     * 11 stops and an offset of 35% of trackWidth, 10 × 0.35 = 3.5 blends stops 3 and 4 half and
     * half. Stop alpha is dropped, since Color.rgb returns an opaque color.
     */
    private int updateColorAt(float paramFloat)
    {
        paramFloat /= trackWidth;
        if (paramFloat <= 0.0D) {
            // At or past either end the end stop is returned directly, and the red, green and
            // blue fields that getColor reads take its values.
            redValue = Color.red(colors[0]);
            greenValue = Color.green(colors[0]);
            blueValue = Color.blue(colors[0]);
            return colors[0];
        }
        if (paramFloat >= 1.0F) {
            redValue = Color.red(colors[(colors.length - 1)]);
            greenValue = Color.green(colors[(colors.length - 1)]);
            blueValue = Color.blue(colors[(colors.length - 1)]);
            return colors[(colors.length - 1)];
        }
        float f = (colors.length - 1) * paramFloat;
        int i = (int)f;
        f -= i;
        leftColor = colors[i];
        rightColor = colors[(i + 1)];
        redValue = lerp(Color.red(leftColor), Color.red(rightColor), f);
        greenValue = lerp(Color.green(leftColor), Color.green(rightColor), f);
        blueValue = lerp(Color.blue(leftColor), Color.blue(rightColor), f);
        return Color.rgb(redValue, greenValue, blueValue);
    }
    
    /**
     * Needs layout params to be set, since getLayoutParams() returns null on a view without them.
     * Thumb and bar heights below 2 px are raised to 2.
     */
    private void updateHeight()
    {
    	int aa = Math.max(2, thumbHeight);
        thumbHeight =  aa;
        barHeight = Math.max(2, barHeight);
        
        int mHeight = thumbHeight + barHeight;
        // With the alpha bar the view holds two thumbs and two bars plus the margin: thumb 30, bar
        // 2, margin 5 gives 69 px.
        int mHeightWithAlpha = barMargin + (thumbHeight * 2) + barHeight * 2;
        // Exact (non-negative) and wrap_content heights are replaced; other negative values are left alone.
        if (this.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT && this.getLayoutParams().height < 0) {
            return;
        }
        if (this.showAlphaBar) {
            mHeight = mHeightWithAlpha;
        }
        this.getLayoutParams().height = mHeight;
        setLayoutParams(getLayoutParams());
    }
    
    // The alpha bar runs from opaque at its left end to transparent at its right end.
    private void updateAlpha()
    {
        alpha = (255 - alphaBarValue);
    }
    
    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel: 5 dp at density
     * 1.5 is 7.5, giving 8.
     */
    public int dpToPx(float paramFloat)
    {
        float f = context.getResources().getDisplayMetrics().density;
        return (int)(paramFloat * f + 0.5F);
    }
    
    protected void init(Context paramContext, AttributeSet paramAttributeSet, int paramInt1, int paramInt2)
    {
        readAttributes(paramContext, paramAttributeSet, paramInt1, paramInt2);
    }
    
    /**
     * Attributes are read by index into the styleable array, so the indexes follow the attribute
     * order there. Defaults are a 30 dp thumb, a 2 dp bar and a 5 dp margin.
     */
    protected void readAttributes(Context context1, AttributeSet attrs, int defStyle1, int defStyle2)
    {
        // Must be set first: dpToPx and loadColors both read this context.
        context = context1;
        TypedArray localTypedArray = context1.obtainStyledAttributes(attrs, top.app.moviemaker.anniversaryvideomaker.R.styleable.ColorSeekBar, defStyle1, defStyle2);
        // defStyle1 is reused to hold the colors array resource id; 0 keeps the built-in colors.
        defStyle1 = localTypedArray.getResourceId(5, 0);
        maxValue = localTypedArray.getInteger(6, 100);
        colorPosition = localTypedArray.getInteger(4, 0);
        alphaBarValue = localTypedArray.getInteger(0, 0);
        showAlphaBar = localTypedArray.getBoolean(7, false);
        backgroundColor = localTypedArray.getColor(3, 0);
        barHeight = (int)localTypedArray.getDimension(1, dpToPx(2.0F));
        thumbHeight = (int)localTypedArray.getDimension(8, dpToPx(30.0F));
        barMargin = (int)localTypedArray.getDimension(2, dpToPx(5.0F));
        localTypedArray.recycle();
        if (defStyle1 != 0) {
            colors = loadColors(defStyle1);
        }
        setBackgroundColor(backgroundColor);
        initTrack();
        updateColorAt(colorPosition);
        updateAlpha();
    }
    
    public int getAlphaValue()
    {
        return alpha;
    }
    
    public int getBarHeight()
    {
        return barHeight;
    }
    
    public int getBarMargin()
    {
        return barMargin;
    }
    
    public int getColor()
    {
        if (showAlphaBar) {
            return Color.argb(alpha, redValue, greenValue, blueValue);
        }
        return Color.rgb(redValue, greenValue, blueValue);
    }
    
    public float getColorPosition()
    {
        return colorPosition;
    }
    
    public int getColorWithAlpha()
    {
        return Color.argb(alpha, redValue, greenValue, blueValue);
    }
    
    public int[] getColors()
    {
        return colors;
    }
    
    public int getMaxValue()
    {
        return maxValue;
    }
    
    public int getThumbHeight()
    {
        return thumbHeight;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    { 
        initTrack();
        // Converts the stored position to pixels: position 50 of 100 on a 400 px track is 200 px
        // from the track's left edge.
        float f1 = (float) colorPosition / maxValue * trackWidth;
        Paint thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        // updateColorAt also refreshes the RGB fields that thumbColors and getColor read, so it
        // must run before them.
        thumbPaint.setColor(updateColorAt(f1));
        int[] thumbColors = new int[2];
        thumbColors[0] = Color.argb(255, redValue, greenValue, blueValue);
        thumbColors[1] = Color.argb(0, redValue, greenValue, blueValue);
        // offscreenBitmap is created in onSizeChanged.
        canvas.drawBitmap(offscreenBitmap, 0.0F, 0.0F, null);
        canvas.drawRect(trackRect, trackPaint);
        float f2 = f1 + trackLeft;
        float centerY = trackRect.top + trackRect.height() / 2;
        canvas.drawCircle(f2, centerY, barHeight / 2 + 5, thumbPaint);
        // The glow fades from the opaque thumb color at the centre to fully transparent at
        // thumbRadius.
        RadialGradient thumbGradient = new RadialGradient(f2, centerY, thumbRadius, thumbColors, null, Shader.TileMode.MIRROR);
        Paint glowPaint = new Paint();
        glowPaint.setAntiAlias(true);
        glowPaint.setShader(thumbGradient);
        canvas.drawCircle(f2, centerY, thumbHeight / 2, glowPaint);
        if (showAlphaBar)
        {
            // The alpha bar sits below the color thumb: thumb 30, radius 15, bar 2 and margin 5
            // put its top at y = 52.
            int i = (int)(thumbHeight + thumbRadius + barHeight + barMargin);
            alphaBarRect = new Rect(trackLeft, i, trackRight, barHeight + i);
            Paint alphaBarPaint = new Paint();
            alphaBarPaint.setAntiAlias(true);
            // Runs from opaque to transparent left to right, matching alpha = 255 - alphaBarValue.
            alphaBarPaint.setShader(new LinearGradient(0.0F, 0.0F, alphaBarRect.width(), 0.0F, thumbColors, null, Shader.TileMode.MIRROR));
            canvas.drawRect(alphaBarRect, alphaBarPaint);
            float f3 = alphaBarValue / 255.0F * trackWidth + trackLeft;
            float alphaCenterY = alphaBarRect.top + alphaBarRect.height() / 2;
            canvas.drawCircle(f3, alphaCenterY, barHeight / 2 + 5, thumbPaint);
            RadialGradient alphaThumbGradient = new RadialGradient(f3, alphaCenterY, thumbRadius, thumbColors, null, Shader.TileMode.MIRROR);
            Paint alphaGlowPaint = new Paint();
            alphaGlowPaint.setAntiAlias(true);
            alphaGlowPaint.setShader(alphaThumbGradient);
            canvas.drawCircle(f3, alphaCenterY, thumbHeight / 2, alphaGlowPaint);
        }
        super.onDraw(canvas);
        
    }
    
    @Override
    protected void onMeasure(int paramInt1, int paramInt2)
    {
        super.onMeasure(paramInt1, paramInt2);
        // An unspecified width takes its hint, and at least the room for the thumb at both ends.
        measuredWidth = View.MeasureSpec.getMode(paramInt1) == View.MeasureSpec.UNSPECIFIED
                ? Math.max(View.MeasureSpec.getSize(paramInt1), thumbHeight + getPaddingLeft() + getPaddingRight())
                : getMeasuredWidth();
        measuredHeight = paramInt2;
        // Only an AT_MOST height spec, as from wrap_content, is replaced by the content height;
        // the formulas match updateHeight.
        if (View.MeasureSpec.getMode(paramInt2) != View.MeasureSpec.AT_MOST) {
            return;
        }
        if (showAlphaBar) {
            setMeasuredDimension(measuredWidth, thumbHeight * 2 + barHeight * 2 + barMargin);
        } else {
            setMeasuredDimension(measuredWidth, thumbHeight + barHeight);
        }
    }
    
    @Override
    protected void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
        super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
        // Recreated at the new view size on every size change and cleared to transparent.
        offscreenBitmap = Bitmap.createBitmap(paramInt1, paramInt2, Bitmap.Config.ARGB_4444);
        offscreenBitmap.eraseColor(0);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent)
    {
        float f;
        touchX = paramMotionEvent.getX();
        touchY = paramMotionEvent.getY();
        // Raw action codes: 0 is ACTION_DOWN, 1 ACTION_UP, 2 ACTION_MOVE. Cancel and other actions
        // leave the drag flags as they were.
        switch (paramMotionEvent.getAction())
        {
        // showAlphaBar is tested before alphaBarRect is read; that rect exists only after a draw
        // with the alpha bar shown.
        case 0: 
            // A press on the alpha bar (and not on the color bar) drags alpha; any other press drags the color.
            if (!isInside(trackRect, touchX, touchY) && showAlphaBar && isInside(alphaBarRect, touchX, touchY)) {
                draggingAlpha = true;
                break;
            }
            draggingColor = true;
            break;
        case 1: 
            draggingColor = false;
            draggingAlpha = false;
            break;
        case 2: 
            if (draggingColor)
            {
                f = touchX - trackLeft;
                // Touch x becomes a position clamped to 0..maxValue: with trackLeft 15 and
                // trackWidth 470, x = 250 gives 50 of 100.
                colorPosition = ((int)(f / trackWidth * maxValue));
                if (colorPosition < 0) {
                    colorPosition = 0;
                }
                if (colorPosition > maxValue) {
                    colorPosition = maxValue;
                }
                updateColorAt((float) colorPosition / maxValue * trackWidth);
            }
            else if ((showAlphaBar) && (draggingAlpha))
            {
                f = touchX - trackLeft;
                alphaBarValue = ((int)(f / trackWidth * 255.0F));
                if (alphaBarValue < 0) {
                    alphaBarValue = 0;
                }
                if (alphaBarValue > 255) {
                    alphaBarValue = 255;
                }
                updateAlpha();
            }
            // The listener fires only on move events, not on the press or the release.
            if ((colorChangeListener != null) && ((draggingAlpha) || (draggingColor))) {
                colorChangeListener.onColorChanged(colorPosition, alphaBarValue, getColor());
            }
            invalidate();
            break;
        default: 
            break;
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }
    
    public void setAlphaBarValue(int paramInt)
    {
        alphaBarValue = paramInt;
        updateAlpha();
        invalidate();
    }
    
    public void setBarHeight(float paramFloat)
    {
        barHeight = dpToPx(paramFloat);
        updateHeight();
        invalidate();
    }
    
    public void setBarHeightPx(int paramInt)
    {
        barHeight = paramInt;
        updateHeight();
        invalidate();
    }
    
    public void setBarMargin(float paramFloat)
    {
        barMargin = dpToPx(paramFloat);
        updateHeight();
        invalidate();
    }
    
    public void setBarMarginPx(int paramInt)
    {
        barMargin = paramInt;
        updateHeight();
        invalidate();
    }
    
    public void setColorBarValue(int paramInt)
    {
        colorPosition = paramInt;
        updateColorAt((float) colorPosition / maxValue * trackWidth);
        invalidate();
        // The value is not clamped.
        if (colorChangeListener != null) {
            colorChangeListener.onColorChanged(colorPosition, alphaBarValue, getColor());
        }
    }
    
    public void setColors(int paramInt)
    {
        setColors(loadColors(paramInt));
    }
    
    /**
     * The array is stored, not copied, and needs at least two entries: LinearGradient requires two
     * colors and updateColorAt reads each stop with its right-hand neighbour.
     */
    public void setColors(int[] paramArrayOfInt)
    {
        colors = paramArrayOfInt;
        updateColorAt((float) colorPosition / maxValue * trackWidth);
        invalidate();
        updateAlpha();
        if (colorChangeListener != null) {
            colorChangeListener.onColorChanged(colorPosition, alphaBarValue, getColor());
        }
    }
    
    public void setMaxValue(int paramInt)
    {
        // colorPosition is not rescaled, so the thumb moves to colorPosition divided by the new
        // maximum.
        maxValue = paramInt;
        invalidate();
    }
    
    public void setOnColorChangeListener(OnColorChangeListener paramOnColorChangeListener)
    {
        colorChangeListener = paramOnColorChangeListener;
    }
    
    public void setShowAlphaBar(boolean paramBoolean)
    {
        showAlphaBar = paramBoolean;
        updateHeight();
        invalidate();
        if (colorChangeListener != null) {
            colorChangeListener.onColorChanged(colorPosition, alphaBarValue, getColor());
        }
    }
    
    public void setThumbHeight(float paramFloat)
    {
        thumbHeight = dpToPx(paramFloat);
        updateHeight();
        invalidate();
    }
    
    public void setThumbHeightPx(int paramInt)
    {
        thumbHeight = paramInt;
        updateHeight();
        invalidate();
    }
    
    /**
     * onColorChanged receives colorPosition, alphaBarValue and the color from getColor, in that
     * order.
     */
    public static abstract interface OnColorChangeListener
    {
        public abstract void onColorChanged(int paramInt1, int paramInt2, int paramInt3);
    }
}
