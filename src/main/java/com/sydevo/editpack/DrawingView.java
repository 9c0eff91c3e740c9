/*
 * Keeps an off-screen bitmap of everything drawn and paints it each frame, with the stroke in
 * progress drawn over it. Once setViewState enables editing, down, move and up build a smoothed
 * Path that is drawn into the bitmap and, if paths exists, saved as a StrokePath copy. A paint
 * color of Color.TRANSPARENT means eraser mode, which onDraw turns into a CLEAR transfer mode.
 * setPathArr replays saved strokes onto the bitmap; clear() drops both the bitmap and the list.
 */
package com.sydevo.editpack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawingView extends View {
    Context context;
    int height, width;
    private ViewMode viewState = ViewMode.VIEWING;

    private enum ViewMode {
        VIEWING,
        EDITING
    }
    /**
     * Null until setPathArr is called and again after clear(); while it is null, finished strokes
     * are drawn but not recorded.
     */
    ArrayList<StrokePath> paths;

    private Canvas canvas;
    private Path currentPath;
    private Paint bitmapPaint;
    private Paint strokePaint;

    private float lastX, lastY;
    private Bitmap bitmap;

    int strokeWidth = 20;
    int eraserWidth = 20;
    /**
     * While true, onDraw paints nothing and the next touch-down rebuilds the bitmap at display
     * size; only startStroke resets it.
     */
    boolean sizeChanged = false;


    public DrawingView(Context ctx, int mode, int width, int height) {
        super(ctx);
        this.context = ctx;
        this.width = width;
        this.height = height;


        this.currentPath = new Path();
        this.bitmapPaint = new Paint();

        bitmapPaint.setColor(Color.RED);


        this.strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(20);
        strokePaint.setXfermode(null);
        strokePaint.setAlpha(0xFF);


        // Bitmap.createBitmap throws if width or height is zero or negative, so callers must pass
        // a real size.
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);

    }



    public int getStrokeWidth() {
        return this.strokeWidth;
    }

    public int getEraserWidth() {
        return this.eraserWidth;
    }

    public ArrayList<StrokePath> getPathArr() {
        return this.paths;
    }


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (sizeChanged)
            return;

        // The transfer mode is chosen here on each frame, so an eraser color set through
        // setPaintColor acts as CLEAR only after onDraw has run once since the change. In eraser
        // mode only the bitmap is shown, because continueStroke already clears the erased pixels
        // in it.
        if (strokePaint.getColor() == Color.TRANSPARENT) {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            canvas.drawBitmap(this.bitmap, 0, 0, this.bitmapPaint);

            return;
        } else {
            strokePaint.setXfermode(null);
        }
        canvas.drawBitmap(this.bitmap, 0, 0, this.bitmapPaint);

        canvas.drawPath(this.currentPath, this.strokePaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed while the view is only viewing.
        if (this.viewState == ViewMode.VIEWING) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        // Any other action, such as cancel or a pointer event, is consumed without a redraw.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                finishStroke();
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(x, y);
                break;
            default:
                return true;
        }

        invalidate();

        return true;
    }


    private void startStroke(float x, float y) {
        this.currentPath.reset();
        this.currentPath.moveTo(x, y);
        this.lastX = x;
        this.lastY = y;
        // The width comes from eraserWidth or strokeWidth depending on whether the color is
        // transparent, so SeekBar values written straight into those fields apply from this touch
        // on.
        strokePaint.setStrokeWidth(strokePaint.getColor() == Color.TRANSPARENT ? eraserWidth : strokeWidth);
        if (sizeChanged) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int newWidth = metrics.widthPixels;
            int newHeight = metrics.heightPixels;
            this.bitmap.recycle();
            this.bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(this.bitmap);
        }
        sizeChanged = false;
    }

    // called as you drag your finger around
    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4 px on both axes are skipped so small jitter adds no segments. Example:
        // last point (10,10) and a touch at (20,10) give dx 10, adding a curve with control
        // (10,10) that ends at the midpoint (15,10); a touch at (12,11) adds nothing and keeps
        // (10,10).
        if (dx >= 4 || dy >= 4) {
            currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
        // The whole path so far is drawn into the bitmap again on each move, including moves below
        // the threshold.
        canvas.drawPath(currentPath, strokePaint);
    }

    // draws finished path to canvas and records the path info into the path array
    private void finishStroke() {
        // The curve stops at a midpoint, so this line carries the path on to the last accepted
        // point.
        currentPath.lineTo(lastX, lastY);
        canvas.drawPath(currentPath, strokePaint);
        // onDraw sets the transfer mode again on its next run, replacing this one.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        if (paths != null) {
            StrokePath stroke = new StrokePath();
            stroke.color = strokePaint.getColor();
            // Copied because currentPath is reset and reused for the next stroke.
            stroke.path = new Path(currentPath);
            stroke.eraserWidth = getEraserWidth();
            stroke.strokeWidth = getStrokeWidth();
            paths.add(stroke);
        }

        currentPath.reset();
    }

    public void setViewState(int mode) {
        this.viewState = mode == 0 ? ViewMode.VIEWING : ViewMode.EDITING;
    }

    public void setPaintColor(int color) {
        strokePaint.setColor(color);
    }

    public void setStroke(int value) {
        // The field that gets updated depends on the current color, so call setPaintColor first
        // when switching modes.
        if (strokePaint.getColor() == Color.TRANSPARENT) {
            this.eraserWidth = value;
        } else {
            this.strokeWidth = value;
        }
        strokePaint.setStrokeWidth(value);
    }


    public void clear() {
        this.destroyDrawingCache();
        this.currentPath = new Path();
        this.paths = null;
        // Rebuilt at the constructor size, not the display size used after a resize.
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);
        invalidate();
    }

    public void setPathArr(ArrayList<StrokePath> paths) {
        // A new list is set up even for null input, which turns recording on; the argument's
        // entries are added as references, not cloned.
        this.paths = new ArrayList<>();

        if (paths == null) {

            return;
        }
        this.paths.addAll(paths);
        int count = this.paths.size();
        Paint p = new Paint();

        p.setAntiAlias(true);
        p.setDither(true);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);

        for (int i = 0; i < count; i++) {
            int strokeSize;
            // Strokes are replayed in list order, erasers with CLEAR at their eraserWidth and
            // colored strokes at their strokeWidth, so later entries cover or erase earlier ones.
            if (this.paths.get(i).color == Color.TRANSPARENT) {
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                strokeSize = this.paths.get(i).eraserWidth;
            } else {
                p.setXfermode(null);
                p.setColor(this.paths.get(i).color);
                strokeSize = this.paths.get(i).strokeWidth;
            }

            p.setStrokeWidth(strokeSize);

            this.canvas.drawPath(this.paths.get(i).path, p);
        }
        invalidate();
    }
}
