/*
 * Custom view that draws a horizontal gradient track built from a list of color stops, with a
 * round thumb whose position selects a color blended from the two nearest stops, plus an optional
 * second bar below it that selects an alpha value. Touch drags map the x position either to
 * colorPosition in 0..maxValue or to alphaBarValue in 0..255. updateColorAt then turns the
 * position into red, green and blue fields, which getColor and the listener read. initTrack
 * recomputes the geometry on every draw from the current size and padding. onDraw paints the
 * bitmap created in onSizeChanged, so a size change must happen before the first draw.
 */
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

import top.app.moviemaker.anniversaryvideomaker.R;

public class ColorSeekBar
    extends View
{
    private int alpha;
    /**
     * Position of the alpha bar thumb, from 0 at the left (opaque) to 255 at the right
     * (transparent).
     */
    private int alphaBarValue;
    private Rect alphaBarRect;
    private int backgroundColor = Color.WHITE;
    /**
     * Thumb position on the color bar, kept within 0..maxValue when set by touch.
     */
    private int colorPosition;
    /**
     * Eleven default stops, starting and ending with black; a colorSeeds array resource replaces
     * them. updateColorAt needs at least two stops to blend positions inside the track.
     */
    private int[] colors = new int[] { Color.BLACK, 0xFF9900FF, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED, Color.MAGENTA, 0xFFFF6600, Color.YELLOW, Color.WHITE, Color.BLACK };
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
    /**
     * Channels of the current color, written by updateColorAt and combined by getColor.
     */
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
    /**
     * Stays 0 until the first initTrack call sets it to the thumb radius.
     */
    private int thumbInset;
    private float thumbRadius;
    private int barHeight = 2;
    private int barMargin = 5;
    private boolean showAlphaBar = false;
    private int thumbHeight = 20;
    
    public ColorSeekBar(Context context)
    {
        super(context);
        init(context, null, 0, 0);
    }
    
    /**
     * Set up as the one-argument constructor; the two floats are not used.
     */
    public ColorSeekBar(Context context, float unused1, float unused2)
    {
        super(context);
        init(context, null, 0, 0);
    }
    
    public ColorSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }
    
    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }
    
    @TargetApi(21)
    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }
    
    /**
     * Rounds the scaled difference before adding the start: start 0, end 255 and fraction 0.5 give
     * round(127.5) = 128.
     */
    private int lerp(int start, int end, float fraction)
    {
        return Math.round((end - start) * fraction) + start;
    }
    
    private void initTrack()
    {
        // The bounds use thumbInset as it stood before this call. It is set to the thumb radius
        // just below, so from the second call on, each end of the track leaves room for half a
        // thumb.
        this.trackLeft = (thumbInset + getPaddingLeft());
        this.trackRight = (getWidth() - getPaddingRight() - thumbInset);
        this.trackTop = (getPaddingTop() + thumbInset);
        this.trackBottom = (getHeight() - getPaddingBottom() - thumbInset);
        // Uses integer division, so a 31 px thumb gives a radius of 15.
        this.thumbRadius = (thumbHeight / 2);
        thumbInset = ((int)this.thumbRadius);
        trackWidth = (trackRight - trackLeft);
        trackRect = new Rect(trackLeft, trackTop, trackRight, trackTop + barHeight);
        // The gradient spans the track width starting at canvas x 0; MIRROR tiling reflects it
        // beyond that width.
        trackGradient = new LinearGradient(0.0F, 0.0F, trackRect.width(), 0.0F, colors, null, Shader.TileMode.MIRROR);
        trackPaint = new Paint();
        trackPaint.setShader(trackGradient);
        trackPaint.setAntiAlias(true);
    }
    
    // True when the point lies within the rect grown by the thumb radius on every side.
    private boolean isInside(Rect rect, float x, float y)
    {
        return !(rect.left - thumbRadius >= x)
                && !(x >= rect.right + thumbRadius)
                && !(rect.top - thumbRadius >= y)
                && !(y >= rect.bottom + thumbRadius);
    }
    
    /**
     * In the layout editor the array is read as color strings and parsed. At run time it is read
     * as a typed array, and any entry that does not resolve to a color becomes black.
     */
    private int[] loadColors(int arrayResId)
    {
        int[] loadedColors;
        int i = 0;
        if (isInEditMode())
        {
            String[] colorNames = context.getResources().getStringArray(arrayResId);
            loadedColors = new int[colorNames.length];
            while (i < colorNames.length)
            {
                loadedColors[i] = Color.parseColor(colorNames[i]);
                i += 1;
            }
            return loadedColors;
        }
        TypedArray typedArray = context.getResources().obtainTypedArray(arrayResId);
        loadedColors = new int[typedArray.length()];
        while (i < typedArray.length())
        {
            loadedColors[i] = typedArray.getColor(i, Color.BLACK);
            i += 1;
        }
        typedArray.recycle();
        return loadedColors;
    }
    
    /**
     * Takes a pixel offset from trackLeft and turns it into a fraction of the track width. With
     * the eleven default stops, fraction 0.25 gives mix 10 * 0.25 = 2.5, so stops 2 and 3 are
     * blended at 0.5. A channel going from 255 to 0 comes out as 255 + round(-127.5) = 128.
     */
    private int updateColorAt(float offset)
    {
        offset /= trackWidth;
        if (offset <= 0.0D) {
            // At or past either end the end stop is returned directly, and the red, green and
            // blue fields that getColor reads take its values.
            redValue = Color.red(colors[0]);
            greenValue = Color.green(colors[0]);
            blueValue = Color.blue(colors[0]);
            return colors[0];
        }
        if (offset >= 1.0F) {
            redValue = Color.red(colors[(colors.length - 1)]);
            greenValue = Color.green(colors[(colors.length - 1)]);
            blueValue = Color.blue(colors[(colors.length - 1)]);
            return colors[(colors.length - 1)];
        }
        // After the stop index is taken, mix keeps only the fractional part, which is the blend
        // weight toward the next stop.
        float mix = (colors.length - 1) * offset;
        int stopIndex = (int)mix;
        mix -= stopIndex;
        leftColor = colors[stopIndex];
        rightColor = colors[(stopIndex + 1)];
        redValue = lerp(Color.red(leftColor), Color.red(rightColor), mix);
        greenValue = lerp(Color.green(leftColor), Color.green(rightColor), mix);
        blueValue = lerp(Color.blue(leftColor), Color.blue(rightColor), mix);
        return Color.rgb(redValue, greenValue, blueValue);
    }
    
    private void updateHeight()
    {
        thumbHeight = Math.max(2, thumbHeight);
        barHeight = Math.max(2, barHeight);
        
        int height = thumbHeight + barHeight;
        // With the alpha bar, the height is the margin plus two thumb heights and two bar heights:
        // 5 + 60 + 4 = 69 px for a 30 px thumb and a 2 px bar. getLayoutParams must be non-null,
        // so this works only once the view has layout params.
        int heightWithAlpha = barMargin + (thumbHeight * 2) + barHeight * 2;
        // Exact (non-negative) and wrap_content heights are replaced; other negative values are left alone.
        if (this.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT && this.getLayoutParams().height < 0) {
            return;
        }
        if (this.showAlphaBar) {
            height = heightWithAlpha;
        }
        this.getLayoutParams().height = height;
        // Setting the same params again asks the parent to lay the view out again.
        setLayoutParams(getLayoutParams());
    }
    
    // The alpha bar runs from opaque at its left end to transparent at its right end.
    private void updateAlpha()
    {
        alpha = (255 - alphaBarValue);
    }
    
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 2 dp at density 2.75 is 5.5, which
     * becomes 6.
     */
    public int dpToPx(float dp)
    {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5F);
    }
    
    protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }
    
    /**
     * Defaults are a 30 dp thumb, a 2 dp bar and a 5 dp margin.
     */
    protected void readAttributes(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        context = ctx;
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.ColorSeekBar, defStyleAttr, defStyleRes);
        // A colors array resource id of 0 keeps the built-in colors.
        int colorsResId = typedArray.getResourceId(R.styleable.ColorSeekBar_colorSeeds, 0);
        maxValue = typedArray.getInteger(R.styleable.ColorSeekBar_maxPosition, 100);
        colorPosition = typedArray.getInteger(R.styleable.ColorSeekBar_colorBarPosition, 0);
        alphaBarValue = typedArray.getInteger(R.styleable.ColorSeekBar_alphaBarPosition, 0);
        showAlphaBar = typedArray.getBoolean(R.styleable.ColorSeekBar_showAlphaBar, false);
        backgroundColor = typedArray.getColor(R.styleable.ColorSeekBar_bgColor, 0);
        barHeight = (int)typedArray.getDimension(R.styleable.ColorSeekBar_barHeight, dpToPx(2.0F));
        thumbHeight = (int)typedArray.getDimension(R.styleable.ColorSeekBar_thumbHeight, dpToPx(30.0F));
        barMargin = (int)typedArray.getDimension(R.styleable.ColorSeekBar_barMargin, dpToPx(5.0F));
        typedArray.recycle();
        // Colors are loaded before initTrack and updateColorAt, so the track gradient and the
        // starting color come from the chosen stops.
        if (colorsResId != 0) {
            colors = loadColors(colorsResId);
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
    
    /**
     * Alpha is included only while the alpha bar is shown; otherwise the returned color is opaque.
     */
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
        // Geometry is rebuilt every frame, so a change in size or padding takes effect on the next
        // draw.
        initTrack();
        // Converts the position to pixels: colorPosition 50 of maxValue 100 on a 400 px track puts
        // the thumb 200 px right of trackLeft.
        float colorOffset = (float) colorPosition / maxValue * trackWidth;
        Paint thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(updateColorAt(colorOffset));
        // An opaque-to-transparent pair of the current color, used for the thumb glow and for the
        // alpha bar gradient.
        int[] thumbColors = new int[2];
        thumbColors[0] = Color.argb(255, redValue, greenValue, blueValue);
        thumbColors[1] = Color.argb(0, redValue, greenValue, blueValue);
        canvas.drawBitmap(offscreenBitmap, 0.0F, 0.0F, null);
        canvas.drawRect(trackRect, trackPaint);
        float thumbX = colorOffset + trackLeft;
        float centerY = trackRect.top + trackRect.height() / 2;
        // A small solid dot of radius barHeight / 2 + 5 sits under a radial glow of radius
        // thumbHeight / 2.
        canvas.drawCircle(thumbX, centerY, barHeight / 2 + 5, thumbPaint);
        RadialGradient thumbGradient = new RadialGradient(thumbX, centerY, thumbRadius, thumbColors, null, Shader.TileMode.MIRROR);
        Paint glowPaint = new Paint();
        glowPaint.setAntiAlias(true);
        glowPaint.setShader(thumbGradient);
        canvas.drawCircle(thumbX, centerY, thumbHeight / 2, glowPaint);
        if (showAlphaBar)
        {
            // The alpha bar sits below the color bar. With a 30 px thumb, a 15 px radius, a 2 px
            // bar and a 5 px margin, its top is at 52 px.
            int alphaBarTop = (int)(thumbHeight + thumbRadius + barHeight + barMargin);
            alphaBarRect = new Rect(trackLeft, alphaBarTop, trackRight, barHeight + alphaBarTop);
            Paint alphaBarPaint = new Paint();
            alphaBarPaint.setAntiAlias(true);
            alphaBarPaint.setShader(new LinearGradient(0.0F, 0.0F, alphaBarRect.width(), 0.0F, thumbColors, null, Shader.TileMode.MIRROR));
            canvas.drawRect(alphaBarRect, alphaBarPaint);
            // Maps alphaBarValue 0..255 linearly onto the same width as the color track.
            float alphaThumbX = alphaBarValue / 255.0F * trackWidth + trackLeft;
            float alphaCenterY = alphaBarRect.top + alphaBarRect.height() / 2;
            // The alpha thumb reuses the color thumb's paint, so it also shows the current color.
            canvas.drawCircle(alphaThumbX, alphaCenterY, barHeight / 2 + 5, thumbPaint);
            RadialGradient alphaThumbGradient = new RadialGradient(alphaThumbX, alphaCenterY, thumbRadius, thumbColors, null, Shader.TileMode.MIRROR);
            Paint alphaGlowPaint = new Paint();
            alphaGlowPaint.setAntiAlias(true);
            alphaGlowPaint.setShader(alphaThumbGradient);
            canvas.drawCircle(alphaThumbX, alphaCenterY, thumbHeight / 2, alphaGlowPaint);
        }
        super.onDraw(canvas);
        
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An unspecified width takes its hint, and at least the room for the thumb at both ends.
        measuredWidth = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                ? Math.max(View.MeasureSpec.getSize(widthMeasureSpec), thumbHeight + getPaddingLeft() + getPaddingRight())
                : getMeasuredWidth();
        // Stores the raw measure spec, mode bits included, not a pixel height.
        measuredHeight = heightMeasureSpec;
        // Only AT_MOST heights are replaced with the content height; EXACTLY and UNSPECIFIED keep
        // what super.onMeasure chose.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.AT_MOST) {
            return;
        }
        if (showAlphaBar) {
            setMeasuredDimension(measuredWidth, thumbHeight * 2 + barHeight * 2 + barMargin);
        } else {
            setMeasuredDimension(measuredWidth, thumbHeight + barHeight);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Creates a transparent bitmap matching the new size, which onDraw paints first, under the
        // bars.
        offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        offscreenBitmap.eraseColor(Color.TRANSPARENT);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float offset;
        touchX = event.getX();
        touchY = event.getY();
        // Cancel and other actions leave the drag flags as they were.
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN: 
            // A press on the alpha bar (and not on the color bar) drags alpha; any other press drags the color.
            if (!isInside(trackRect, touchX, touchY) && showAlphaBar && isInside(alphaBarRect, touchX, touchY)) {
                draggingAlpha = true;
                break;
            }
            draggingColor = true;
            break;
        case MotionEvent.ACTION_UP: 
            draggingColor = false;
            draggingAlpha = false;
            break;
        case MotionEvent.ACTION_MOVE: 
            if (draggingColor)
            {
                // Example: with trackLeft 15, trackWidth 300 and maxValue 100, touchX 165 gives
                // 150 / 300 * 100 = 50. Points past either end clamp to 0 or maxValue.
                offset = touchX - trackLeft;
                colorPosition = ((int)(offset / trackWidth * maxValue));
                if (colorPosition < 0) {
                    colorPosition = 0;
                }
                if (colorPosition > maxValue) {
                    colorPosition = maxValue;
                }
                // The clamped position is turned back into pixels, so the color matches the thumb
                // that onDraw places.
                updateColorAt((float) colorPosition / maxValue * trackWidth);
            }
            else if ((showAlphaBar) && (draggingAlpha))
            {
                offset = touchX - trackLeft;
                // Example: 75 px into a 300 px track gives 63.75, truncated to 63, and updateAlpha
                // then makes alpha 192.
                alphaBarValue = ((int)(offset / trackWidth * 255.0F));
                if (alphaBarValue < 0) {
                    alphaBarValue = 0;
                }
                if (alphaBarValue > 255) {
                    alphaBarValue = 255;
                }
                updateAlpha();
            }
            // Only move events notify the listener; down and up events do not.
            if ((colorChangeListener != null) && ((draggingAlpha) || (draggingColor))) {
                colorChangeListener.onColorChanged(colorPosition, alphaBarValue, getColor());
            }
            invalidate();
            break;
        default: 
            break;
        }
        // Returning true for every event keeps the rest of the gesture's move and up events coming
        // to this view.
        return true;
    }
    
    /**
     * The value is used as given, and updateAlpha turns it into 255 minus the value.
     */
    public void setAlphaBarValue(int value)
    {
        alphaBarValue = value;
        updateAlpha();
        invalidate();
    }
    
    public void setBarHeight(float dp)
    {
        barHeight = dpToPx(dp);
        updateHeight();
        invalidate();
    }
    
    public void setBarHeightPx(int px)
    {
        barHeight = px;
        updateHeight();
        invalidate();
    }
    
    public void setBarMargin(float dp)
    {
        barMargin = dpToPx(dp);
        updateHeight();
        invalidate();
    }
    
    public void setBarMarginPx(int px)
    {
        barMargin = px;
        updateHeight();
        invalidate();
    }
    
    public void setColorBarValue(int value)
    {
        colorPosition = value;
        updateColorAt((float) colorPosition / maxValue * trackWidth);
        invalidate();
        // The value is not clamped.
        if (colorChangeListener != null) {
            colorChangeListener.onColorChanged(colorPosition, alphaBarValue, getColor());
        }
    }
    
    public void setColors(int arrayResId)
    {
        setColors(loadColors(arrayResId));
    }
    
    /**
     * The array is stored as given, and the current position is re-evaluated against the new stops
     * before the redraw.
     */
    public void setColors(int[] newColors)
    {
        colors = newColors;
        updateColorAt((float) colorPosition / maxValue * trackWidth);
        invalidate();
        updateAlpha();
        if (colorChangeListener != null) {
            colorChangeListener.onColorChanged(colorPosition, alphaBarValue, getColor());
        }
    }
    
    /**
     * Only the scale changes here; the color fields update on the next draw, when onDraw
     * recomputes them from colorPosition / maxValue.
     */
    public void setMaxValue(int value)
    {
        maxValue = value;
        invalidate();
    }
    
    public void setOnColorChangeListener(OnColorChangeListener listener)
    {
        colorChangeListener = listener;
    }
    
    /**
     * Showing or hiding the alpha bar resizes the view and notifies the listener, because getColor
     * starts or stops including alpha.
     */
    public void setShowAlphaBar(boolean show)
    {
        showAlphaBar = show;
        updateHeight();
        invalidate();
        if (colorChangeListener != null) {
            colorChangeListener.onColorChanged(colorPosition, alphaBarValue, getColor());
        }
    }
    
    /**
     * The dp setters convert with dpToPx, while the Px setters take pixels as given.
     */
    public void setThumbHeight(float dp)
    {
        thumbHeight = dpToPx(dp);
        updateHeight();
        invalidate();
    }
    
    public void setThumbHeightPx(int px)
    {
        thumbHeight = px;
        updateHeight();
        invalidate();
    }
    
    /**
     * Receives the color bar position, the alpha bar position (0..255) and the color returned by
     * getColor.
     */
    public interface OnColorChangeListener
    {
        public void onColorChanged(int colorBarPosition, int alphaBarPosition, int color);
    }
}
