/*
 * Drives PhotoEditorActivity on a 360x640dp xhdpi screen, which gives a 720 px wide frame, using
 * synthetic touches, slider drags and clicks. It then reads what the editor left in
 * DeviceUtils.editItems, or in the frame files it writes. Opening seeds the media store with solid
 * 400x300 photos, fills DeviceUtils.mediaItems and optionally a fresh EditorState per photo, then
 * polls until the first photo is on screen. The static DeviceUtils lists are cleared at each open,
 * so a test sees only its own photos and edits.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydevo.editpack.EditorState;
import com.sydevo.editpack.PhotoEditorActivity;
import com.sydevo.editpack.TEditTextActivity;
import com.sydevo.editpack.TextItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job of the photo editor reaches the photo's EditorState, or its frame. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoEditorTest {
    /**
     * The solid colour of photo i, matched through tone when a photo or frame is checked.
     */
    static final int[] COLORS = {Color.RED, Color.BLUE};
    /**
     * DOWN2 and UP2 are the pointer actions for the second finger: index 1 is shifted into the
     * pointer-index bits above the action.
     */
    static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP,
            DOWN2 = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
            UP2 = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    /**
     * Set by open and read by every helper.
     */
    PhotoEditorActivity editor;

    @Test
    public void dragPinchAndTurnAreKeptOnDone() throws Exception {
        open(1, 0);
        View photo = editor.findViewById(R.id.iv_matrix);
        // A drag of (50, 30), then a pinch whose fingers go from 100 to 200 px apart, doubling the
        // spread, then a one-finger drag of 10 on x.
        touch(photo, DOWN, 100, 100);
        touch(photo, MOVE, 150, 130);
        touch(photo, UP, 150, 130);
        touch(photo, DOWN, 100, 100);
        touch(photo, DOWN2, 100, 100, 200, 100);
        touch(photo, MOVE, 100, 100, 300, 100);
        touch(photo, UP2, 100, 100, 300, 100);
        touch(photo, MOVE, 110, 100);
        touch(photo, UP, 110, 100);
        // the 400x300 photo fitted to the 720 px frame, dragged, pinched about the fingers' middle, dragged on
        Matrix expected = new Matrix();
        // Fitting 300 px of height to 720 gives a scale of 2.4 and a 960x720 image, centred by
        // shifting (720 - 960) / 2 = -120 on x before the drag adds 50 and 30.
        expected.postScale(2.4f, 2.4f);
        expected.postTranslate(-120 + 50, 30);
        // The pinch doubles the image about the fingers' starting midpoint, (150, 100).
        expected.postScale(2, 2, 150, 100);
        expected.postTranslate(10, 0);
        assertEquals(expected, ((ImageView) photo).getImageMatrix());

        // The second finger swings from (200,100) to (100,200) around the first, a quarter turn at
        // the same 100 px distance, so done should store a scale of 2.4 * 2 = 4.8 at 90 degrees.
        touch(photo, DOWN, 100, 100);
        touch(photo, DOWN2, 100, 100, 200, 100);
        touch(photo, MOVE, 100, 100, 100, 200);
        touch(photo, UP2, 100, 100, 100, 200);
        touch(photo, UP, 100, 100);
        editor.findViewById(R.id.ll_edit_menu).findViewById(R.id.ivbtn_done).performClick();

        assertTrue(editor.isFinishing());
        float[] m = new float[9];
        DeviceUtils.editItems.get(0).matrix.getValues(m);
        // For a scale-and-rotate matrix, the hypot of the first column is the scale and atan2 of
        // it is the angle.
        assertEquals(4.8, Math.hypot(m[0], m[3]), 0.01);
        assertEquals(90, Math.toDegrees(Math.atan2(m[3], m[0])), 0.01);
    }

    @Test
    public void openedWithNoEditsYetShowsThePhotoAndKeepsADrag() throws Exception {
        // With states false there is no EditorState yet, and done must still store the fitted
        // matrix plus the drag.
        open(1, 0, false);
        View photo = editor.findViewById(R.id.iv_matrix);
        touch(photo, DOWN, 100, 100);
        touch(photo, MOVE, 150, 130);
        touch(photo, UP, 150, 130);
        editor.findViewById(R.id.ll_edit_menu).findViewById(R.id.ivbtn_done).performClick();
        Matrix expected = new Matrix();
        expected.postScale(2.4f, 2.4f);
        expected.postTranslate(-120 + 50, 30);
        assertEquals(expected, DeviceUtils.editItems.get(0).matrix);
    }

    @Test
    public void textStickerGetsWordsFontAndColourMovesTurnsAndIsDeleted() throws Exception {
        open(1, 0);
        // The text panel needs a moment to inflate; font row 1 is chosen and the colour slider is
        // set at 8.5/12 of its width, which the final assertion expects to be blue.
        editor.findViewById(R.id.ivbtn_text).performClick();
        Device.idle(100);
        View panel = editor.findViewById(R.id.ll_inflate_view);
        ((RecyclerView) panel.findViewById(R.id.rv_fontlist)).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.rlGridCell).performClick();
        slide(panel.findViewById(R.id.colorSlider), 8.5f / 12);
        // part(0, 0) is the first sticker's words and part(0, 1) is its turn handle.
        View words = part(0, 0), handle = part(0, 1);
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart on the words open TEditTextActivity with the sticker's current
        // text.
        for (int i = 0; i < 2; i++) {
            words.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, DOWN, 20, 20, 0));
            words.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 10, UP, 20, 20, 0));
        }
        TEditTextActivity typing = Device.open(editor, TEditTextActivity.class);
        Intent edit = typing.getIntent();
        assertEquals("Some Text Here...", edit.getStringExtra("stringtext"));
        ((EditText) typing.findViewById(R.id.edText)).setText("Happy day");
        typing.findViewById(R.id.btn_done).performClick();
        // The typing screen's result is handed back to the editor by hand, with the intent it was
        // started with.
        shadowOf(editor).receiveResult(edit, shadowOf(typing).getResultCode(), shadowOf(typing).getResultIntent());
        // Dragging the handle from (500,100) to (100,500) turns the sticker, so the saved rotation
        // must be non-zero.
        touch(handle, DOWN, 500, 100);
        touch(handle, MOVE, 100, 500);
        touch(handle, UP, 100, 500);
        // The left margin is read before the words are dragged by (60, 30), so the saved margin
        // must be exactly 60 more.
        int left = ((ViewGroup.MarginLayoutParams) ((View) words.getParent()).getLayoutParams()).leftMargin;
        touch(words, DOWN, 20, 20);
        touch(words, MOVE, 80, 50);
        touch(words, UP, 80, 50);
        panel.findViewById(R.id.ivbtn_done).performClick();

        // Reopening the text tool adds a second sticker, and tapping its delete handle removes it,
        // leaving one saved text item.
        editor.findViewById(R.id.ivbtn_text).performClick();
        touch(part(1, 2), DOWN, 1, 1);
        touch(part(1, 2), UP, 1, 1);
        editor.findViewById(R.id.ivBtnNext).performClick();

        assertEquals(1, DeviceUtils.editItems.get(0).textItems.size());
        TextItem item = DeviceUtils.editItems.get(0).textItems.get(0);
        assertEquals("Happy day", item.text);
        assertEquals("font/curlz.ttf", item.fontPath);
        assertEquals(Color.BLUE, item.color);
        assertEquals(left + 60, item.layoutParams.leftMargin);
        assertTrue(item.rotation != 0);
    }

    @Test
    public void drawAndEraseEachWithItsOwnSize() throws Exception {
        open(1, 0);
        editor.findViewById(R.id.ivbtn_draw).performClick();
        Device.idle(100);
        View panel = editor.findViewById(R.id.ll_inflate_view), canvas = editor.findViewById(R.id.fl_view);
        SeekBar stroke = panel.findViewById(R.id.seekbar_stroke1), eraser = panel.findViewById(R.id.seekbar_stroke);
        // The colour slider is set to blue, the stroke slider to half, the eraser slider to 0.8,
        // and then a slide down the canvas middle draws a line.
        slide(panel.findViewById(R.id.colorSlider), 8.5f / 12);
        slide(stroke, 0.5f);
        slide(eraser, 0.8f);
        slide(canvas, 0.5f);
        // drawn as wide as recorded: blue 20 px beside the middle of the 50 px line
        assertEquals(Color.BLUE, tone(shot(canvas).getPixel(canvas.getWidth() / 2 + 20, canvas.getHeight() / 2)));
        // The eraser pass and a second draw pass must each keep their own width: half the stroke
        // slider records 50, and 0.8 of the eraser slider records 80.
        panel.findViewById(R.id.ivbtn_eraser).performClick();
        slide(canvas, 0.5f);
        panel.findViewById(R.id.ivbtn_stroke).performClick();
        slide(canvas, 0.5f);
        panel.findViewById(R.id.ivbtn_done1).performClick();
        editor.findViewById(R.id.ivBtnNext).performClick();

        EditorState state = DeviceUtils.editItems.get(0);
        assertEquals(3, state.paths.size());
        assertEquals(Color.BLUE, state.paths.get(0).color);
        assertEquals(50, state.paths.get(0).strokeWidth);
        assertEquals(Color.TRANSPARENT, state.paths.get(1).color);
        assertEquals(80, state.paths.get(1).eraserWidth);
        assertEquals(Color.BLUE, state.paths.get(2).color);
    }

    @Test
    public void eachSliderAdjustsItsOwnValue() throws Exception {
        open(1, 0);
        editor.findViewById(R.id.ivbtn_adjustment).performClick();
        Device.idle(100);
        View panel = editor.findViewById(R.id.ll_inflate_view);
        // Saturation starts at 256; the slides give brightness 30 from 0.3, contrast 60 from 0.6,
        // and saturation 128 from a quarter, so each slider writes only its own field.
        assertEquals(256, ((SeekBar) panel.findViewById(R.id.seekbar_stroke3)).getProgress());
        slide(panel.findViewById(R.id.seekbar_stroke2), 0.6f);
        slide(panel.findViewById(R.id.seekbar_stroke1), 0.3f);
        slide(panel.findViewById(R.id.seekbar_stroke3), 0.25f);
        panel.findViewById(R.id.ivbtn_done).performClick();
        editor.findViewById(R.id.ivBtnNext).performClick();

        EditorState state = DeviceUtils.editItems.get(0);
        assertEquals(30, state.brightness);
        assertEquals(60, state.contrast);
        assertEquals(128, state.saturation);
    }

    @Test
    public void nextAndPreviousSaveEachFrame() throws Exception {
        // Two photos, red then blue, with viewsave 1; the frame folder is made first so the frames
        // can be written into it.
        open(2, 1);
        File frames = new File(Device.appFolder(), "QyzxcTmp");
        frames.mkdirs();
        // Next and then Previous each save the shown photo before switching, so both frame files,
        // numbered from 1, exist afterwards.
        editor.findViewById(R.id.ivbtn_next_photo).performClick();
        waitPhoto(1);
        assertEquals("2 of 2", ((TextView) editor.findViewById(R.id.tv_no_photos)).getText().toString());
        editor.findViewById(R.id.ivbtn_previous_photo).performClick();
        waitPhoto(0);

        // Pixel (360, 360) is the middle of the 720 px frame.
        assertEquals(Color.RED, tone(BitmapFactory.decodeFile(new File(frames, "frame_00001.jpg").getPath()).getPixel(360, 360)));
        assertEquals(Color.BLUE, tone(BitmapFactory.decodeFile(new File(frames, "frame_00002.jpg").getPath()).getPixel(360, 360)));
    }

    /** Photos as a gallery pick leaves them (media-store URIs, a fresh state each); the editor opened on the first. */
    void open(int photos, int viewsave) throws Exception {
        open(photos, viewsave, true);
    }

    /** As above; with states false the gallery pick has left no edit state yet. */
    void open(int photos, int viewsave, boolean states) throws Exception {
        // The app is started before the media store and the shared lists are seeded.
        Device.start();
        DeviceMedia media = DeviceMedia.install();
        // The lists are static, so clearing them keeps items from earlier tests out.
        DeviceUtils.mediaItems.clear();
        DeviceUtils.editItems.clear();
        for (int i = 0; i < photos; i++) {
            MediaItem item = new MediaItem();
            // Photo i is 400x300, filled with COLORS[i], with i as its date value.
            item.path = media.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM/p" + i + ".jpg"),
                    "DCIM", 400, 300, COLORS[i], i).toString();
            DeviceUtils.mediaItems.add(item);
            if (states) {
                DeviceUtils.editItems.add(new EditorState());
            }
        }
        // position picks the photo the editor starts on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class)
                .putExtra("position", 0).putExtra("viewsave", viewsave);
        editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        waitPhoto(0);
    }

    /** Lets the image loader's threads and the editor's posted steps run until photo i shows. */
    void waitPhoto(int i) {
        ImageView photo = editor.findViewById(R.id.iv_matrix);
        // Pixel (200, 150) is the centre of the 400x300 bitmap; matching COLORS[i] shows that
        // photo i is on screen, not the one shown before.
        Device.waitFor(() -> photo.getDrawable() != null && tone(((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(200, 150)) == COLORS[i]);
    }

    /** Part j of sticker i: 0 its words, 1 the turn handle, 2 the delete handle. */
    View part(int i, int j) {
        ViewGroup canvas = editor.findViewById(R.id.fl_view);
        // Stickers sit in the canvas's last child; each sticker's first child holds its words, its
        // turn handle and its delete handle, in that order.
        ViewGroup sticker = (ViewGroup) ((ViewGroup) canvas.getChildAt(canvas.getChildCount() - 1)).getChildAt(i);
        return ((ViewGroup) sticker.getChildAt(0)).getChildAt(j);
    }

    /** A finger put down on the view at a fraction of its padded width, moved down, lifted. */
    static void slide(View view, float at) {
        // x is measured inside the padding: at 0.5, on a view 220 px wide with 10 px padding on
        // each side, x = 10 + 0.5 * 200 = 110.
        float x = view.getPaddingLeft() + at * (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
        // The finger moves down and keeps its x, so a SeekBar ends at that fraction and a canvas
        // gets a short vertical stroke from a third to two thirds of its height.
        touch(view, DOWN, x, view.getHeight() / 3f);
        touch(view, MOVE, x, view.getHeight() * 2 / 3f);
        touch(view, UP, x, view.getHeight() * 2 / 3f);
    }

    /** One touch event with one or two fingers (x, y pairs). */
    static void touch(View view, int action, float... xy) {
        // The floats come in x, y pairs: four floats make two fingers, with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with pressure and size 1 and no meta state,
        // buttons or flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The view as it is drawn on screen. */
    static Bitmap shot(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the view into a bitmap of its own size captures it and its children as they
        // would appear on screen.
        view.draw(new Canvas(shot));
        return shot;
    }

    /** RED or BLUE when the pixel is near it (JPEG, RGB_565), else the pixel. */
    static int tone(int p) {
        // The thresholds absorb JPEG and RGB_565 drift: red above 200 with blue below 60 becomes
        // RED, the reverse becomes BLUE, and any other pixel is returned unchanged so a failed
        // assertion shows its value.
        return Color.red(p) > 200 && Color.blue(p) < 60 ? Color.RED : Color.blue(p) > 200 && Color.red(p) < 60 ? Color.BLUE : p;
    }
}
