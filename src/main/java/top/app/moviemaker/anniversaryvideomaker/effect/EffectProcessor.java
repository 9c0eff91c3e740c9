/*
 * Applies one of ten fixed image effects to the bitmap given at construction. applyEffect picks
 * the effect by index. Most cases turn a mutable ARGB_8888 copy into an int array, run a JHLabs
 * filter over it and build a new bitmap from the result. The vignette and gradient cases instead
 * draw straight onto that copy with a Canvas. Width and height are read once in the constructor
 * and size every pixel buffer, so the input must be non-null.
 */
package top.app.moviemaker.anniversaryvideomaker.effect;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

import com.jabistudio.androidjhlabs.filter.CurvesFilter;
import com.jabistudio.androidjhlabs.filter.ExposureFilter;
import com.jabistudio.androidjhlabs.filter.GrayscaleFilter;
import com.jabistudio.androidjhlabs.filter.InvertFilter;
import com.jabistudio.androidjhlabs.filter.PosterizeFilter;
import com.jabistudio.androidjhlabs.filter.RescaleFilter;
import com.jabistudio.androidjhlabs.filter.SolarizeFilter;

public class EffectProcessor {

    Context context;

    Bitmap source = null;

    int width, height;

    public EffectProcessor(Context applicationContext, Bitmap input) {
        this.context = applicationContext;
        this.source = input;
        this.width = this.source.getWidth();
        this.height = this.source.getHeight();
    }

    /**
     * Turns a percentage into a fraction, so 150 becomes 1.5.
     */
    private float toFraction(int value) {
        return value / 100f;
    }

    /**
     * Builds three 13-point curves and scales every point from 0–255 to 0–1. For example, 128
     * becomes 128*100/255/100 ≈ 0.502. Within a curve, x and y must stay the same length, since
     * each loop indexes y by x's length.
     */
    private CurvesFilter buildCurves() {
        CurvesFilter filter = new CurvesFilter();
        com.jabistudio.androidjhlabs.filter.Curve[] curves = new com.jabistudio.androidjhlabs.filter.Curve[3];
        curves[0] = new com.jabistudio.androidjhlabs.filter.Curve();
        curves[1] = new com.jabistudio.androidjhlabs.filter.Curve();
        curves[2] = new com.jabistudio.androidjhlabs.filter.Curve();

        curves[0].y = new float[]{26, 43, 64, 114, 148, 177, 193, 202, 208,
                218, 229, 241, 251};
        curves[0].x = new float[]{0, 15, 32, 65, 83, 109, 127, 146, 170,
                195, 215, 234, 255};

        for (int i = 0; i < curves[0].x.length; i++) {
            curves[0].x[i] = (curves[0].x[i] * 100 / 255) / 100;
            curves[0].y[i] = (curves[0].y[i] * 100 / 255) / 100;
        }

        curves[1].y = new float[]{0, 32, 72, 123, 147, 188, 205, 210, 222,
                224, 235, 246, 255};
        curves[1].x = new float[]{0, 26, 49, 72, 89, 115, 147, 160, 177,
                189, 215, 234, 255};

        for (int i = 0; i < curves[1].x.length; i++) {
            curves[1].x[i] = (curves[1].x[i] * 100 / 255) / 100;
            curves[1].y[i] = (curves[1].y[i] * 100 / 255) / 100;
        }

        curves[2].y = new float[]{29, 72, 124, 147, 162, 175, 184, 189, 195,
                203, 216, 237, 247};
        curves[2].x = new float[]{1, 30, 57, 74, 87, 108, 130, 152, 172,
                187, 215, 239, 255};

        for (int i = 0; i < curves[2].x.length; i++) {
            curves[2].x[i] = (curves[2].x[i] * 100 / 255) / 100;
            curves[2].y[i] = (curves[2].y[i] * 100 / 255) / 100;
        }

        filter.setCurves(curves);
        return filter;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Bitmap applyEffect(final int index, boolean fullResolution) {

        // Works on a mutable copy, so the canvas-based effects never draw on source. The copy is
        // made even for index 0, which returns source itself.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);

        // Sized width*height to hold one int per pixel. Each filter case replaces it with the
        // filter's own result.
        int[] output = new int[width * height];

        switch (index) {

            case 0:
                // Returns the original bitmap object, not a copy, so the caller shares it with
                // this processor.
                return source;

            case 1:
                GrayscaleFilter grayscale = new GrayscaleFilter();
                output = grayscale.filter(com.jabistudio.androidjhlabs.filter.util.AndroidUtils.bitmapToIntArray(bitmap), width, height);
                return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888);

            case 2:
                CurvesFilter curveFilter = buildCurves();
                output = curveFilter.filter(com.jabistudio.androidjhlabs.filter.util.AndroidUtils.bitmapToIntArray(bitmap), width, height);
                return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888);

            case 3:
                SolarizeFilter solarize = new SolarizeFilter();
                output = solarize.filter(com.jabistudio.androidjhlabs.filter.util.AndroidUtils.bitmapToIntArray(bitmap), width, height);
                return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888);

            case 4:
                return applyGradientOverlay(bitmap);

            case 5:
                PosterizeFilter posterize = new PosterizeFilter();
                // Five levels per channel.
                posterize.setNumLevels(5);
                output = posterize.filter(com.jabistudio.androidjhlabs.filter.util.AndroidUtils.bitmapToIntArray(bitmap), width, height);
                return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888);

            case 6:
                RescaleFilter rescale = new RescaleFilter(0.0f);
                // toFraction(150) gives this filter a scale of 1.5.
                rescale.setScale(toFraction(150));
                output = rescale.filter(com.jabistudio.androidjhlabs.filter.util.AndroidUtils.bitmapToIntArray(bitmap), width, height);
                return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888);

            case 7:
                ExposureFilter exposure = new ExposureFilter();
                // A fixed exposure of 5.0 is passed to the filter.
                exposure.setExposure(5.0f);
                output = exposure.filter(com.jabistudio.androidjhlabs.filter.util.AndroidUtils.bitmapToIntArray(bitmap), width, height);
                return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888);

            case 8:
                return applyVignette(bitmap);

            case 9:
                InvertFilter invert = new InvertFilter();
                output = invert.filter(com.jabistudio.androidjhlabs.filter.util.AndroidUtils.bitmapToIntArray(bitmap), width, height);
                return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888);

        }

        // Any index outside 0–9 returns the unfiltered copy rather than source.
        return bitmap;
    }

    public Bitmap applyVignette(Bitmap bitmap) {
        // Integer division runs before the float conversion, so a width of 101 gives a centre of
        // 50.0, not 50.5. The radius is width/1.2, so a width of 1200 gives a radius of 1000.
        float centerX = (width / 2);
        float centerY = (height / 2);
        // Transparent at the centre and opaque black at the radius.
        // CLAMP keeps the corners black.
        RadialGradient radialGradient = new RadialGradient(centerX, centerY, (float) (width / 1.2), Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);

        Canvas c = new Canvas(bitmap);
        // Draws black at alpha 1 over the whole copy before the gradient is painted.
        c.drawARGB(0x01, 0x00, 0x00, 0x00);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);
        p.setShader(radialGradient);
        Rect r = new Rect(0, 0, width, height);

        // Paints the gradient over the whole bitmap, clear near the centre and darkening toward
        // the edges.
        c.drawRect(new RectF(r), p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Redraws the bitmap onto itself through the gradient paint using SRC_IN.
        c.drawBitmap(bitmap, r, r, p);

        // Returns the same bitmap that was passed in, now changed in place.
        return bitmap;
    }

    public Bitmap applyGradientOverlay(Bitmap input) {
        int colors[] = {Color.parseColor("#FFD900"), Color.parseColor("#FF5300"), Color.parseColor("#FF0D00"), Color.parseColor("#AD009F"), Color.parseColor("#1924B1")};
        // Positions pair with colours by index, so both arrays need five entries. With CLAMP, the
        // top 20% of the height is solid in the first colour.
        float positions[] = {0.2f, 0.4f, 0.6f, 0.8f, 1.0f};
        Canvas canvas = new Canvas(input);
        Shader shader = new LinearGradient(0, 0, 0, canvas.getHeight(), colors, positions, Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // Alpha 110 of 255, about 43%, lets the image show through the gradient.
        paint.setAlpha(110);
        paint.setShader(shader);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        // Draws in place, so the input must be mutable; applyEffect passes its mutable copy.
        return input;
    }

}
