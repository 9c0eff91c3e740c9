/*
 * Loads a photo from a file path and fits it into a frame size. composite expects the scaled image
 * to be no larger than the frame, as scale produces. It then lands centred, with the stretched
 * original filling the edges around it.
 */
package top.app.moviemaker.anniversaryvideomaker.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decoding and sizing of the photos that go into the transition frames.
 */
public class BitmapUtils {

    public static Bitmap decode(String path) {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // callers must check the result.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Scales the bitmap to fit inside width x height, keeping its aspect ratio.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        // The smaller ratio decides: a 400 x 200 photo fitted into 300 x 300 gives min(0.75, 1.5)
        // = 0.75, hence 300 x 150.
        float ratio = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        // Math.max(1, ...) keeps each side at least one pixel for very thin images, since
        // createScaledBitmap rejects a zero size.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    /**
     * Returns a new width x height bitmap: the original stretched over the whole frame as the
     * background, with the fitted image centred on top.
     */
    public static Bitmap composite(Bitmap original, Bitmap scaled, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(original, null, new Rect(0, 0, width, height), paint);
        // Centring offsets: an image 150 high in a 300 frame is drawn at y = 75, and the bands
        // above and below show the stretched original.
        canvas.drawBitmap(scaled, (width - scaled.getWidth()) / 2f, (height - scaled.getHeight()) / 2f, paint);
        return result;
    }
}
