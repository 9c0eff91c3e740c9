/*
 * Remembers the last drawable passed to setThumb so callers can read it back through
 * getSeekBarThumb.
 */
package top.app.moviemaker.anniversaryvideomaker.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {
    Drawable thumb;

    public MySeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getSeekBarThumb() {
        return this.thumb;
    }

    @Override
    public void setThumb(final Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }
}
