/*
 * Renders transition masks one frame at a time. Each FrameEffect draws into a new transparent
 * bitmap of the given size, using the paint's default opaque black. What it draws is the area
 * covered after frame + 1 of frameCount steps. frameCount is a static field shared by every
 * effect, so changing it changes how far each step advances for all of them.
 */
package top.app.moviemaker.anniversaryvideomaker.transition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Transitions between two photos, drawn as frameCount masks. The opaque part of a mask takes the
 * current photo away, so the next one shows through; the last mask covers the whole frame.
 */
public class FrameSettings {
    public static int frameCount = 30;

    public enum FrameEffect {
        WIPE_LEFT, WIPE_RIGHT, WIPE_UP, WIPE_DOWN, CIRCLE, BLINDS;

        public Bitmap render(int width, int height, int frame) {
            Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // frame counts from 0: with 30 frames, frame 0 gives 1/30 and frame 29 gives 1.0. The
            // last mask is therefore full and no mask is ever empty; a frame at or past frameCount
            // gives progress above 1.
            float progress = (frame + 1) / (float) frameCount;
            switch (this) {
                case WIPE_LEFT:
                    // Covers from the right edge leftward: at frame 14, progress 0.5, the
                    // rectangle starts at width / 2.
                    canvas.drawRect(width * (1 - progress), 0, width, height, paint);
                    break;
                case WIPE_RIGHT:
                    canvas.drawRect(0, 0, width * progress, height, paint);
                    break;
                case WIPE_UP:
                    canvas.drawRect(0, height * (1 - progress), width, height, paint);
                    break;
                case WIPE_DOWN:
                    canvas.drawRect(0, 0, width, height * progress, paint);
                    break;
                case CIRCLE:
                    // Half the diagonal is the distance from the centre to a corner, so at
                    // progress 1 the circle reaches all four corners; for 300 x 300 that is about
                    // 212 px.
                    float radius = (float) Math.hypot(width, height) / 2 * progress;
                    canvas.drawCircle(width / 2f, height / 2f, radius, paint);
                    break;
                case BLINDS:
                    // Ten horizontal bands, each growing downward from its own top edge by bar *
                    // progress, so all bands close together at the last frame.
                    float bar = height / 10f;
                    for (int i = 0; i < 10; i++) {
                        canvas.drawRect(0, i * bar, width, i * bar + bar * progress, paint);
                    }
                    break;
            }
            return mask;
        }
    }
}
