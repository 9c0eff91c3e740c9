/*
 * Builds transition frames for the slideshow on the IntentService worker thread. For each pair of
 * consecutive images, it takes a mask from the theme's effect, cuts the mask out of the current
 * image and draws the rest over the next image. The result is written as a numbered JPEG. Each
 * written path goes into application.selectedItems, and progress is posted to the main thread. The
 * work stops early once VideoMakerApplication.initialized becomes true. At the end it clears
 * Glide's disk cache and sets the static finished flag that other code waits on.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.core.EditorCallback;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.transition.FrameSettings;
import top.app.moviemaker.anniversaryvideomaker.utils.BitmapUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class ImageCreatorService extends IntentService {

    VideoMakerApplication application;

    private String themeName;
    ArrayList<String> imagePaths;
    int imageCount;
    /**
     * Cleared at each start and set once createImages ends; volatile so that threads other than
     * the worker see the change.
     */
    public static volatile boolean finished;
    public static final Object lock = new Object();
    public ImageCreatorService() {
        this(ImageCreatorService.class.getName());
    }

    public ImageCreatorService(String name) {super(name);}

    private void createImages(){

        String baseDir = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        imageCount = imagePaths.size();
        // The frames take the size of the image mode, as the frames of the photos do.
        int[] size = PreferenceManager.getFrameSize();
        int width = size[0];
        int height = size[1];

        // Iterates over pairs (i, i+1), so five images give four pairs, and fewer than two images
        // give no frames at all.
        for(int i = 0; i < imagePaths.size() -1 && !VideoMakerApplication.initialized; i++) {

            File tmpDir = new File(baseDir + "/.tmp");
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }

            File dir = new File(tmpDir, String.format("IMG_%03d", i + 1));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Bitmap original = BitmapUtils.decode(imagePaths.get(i));
            Bitmap scaled = BitmapUtils.scale(original, width, height);
            // The background is built from both bitmaps, and both are recycled right after, so
            // background must not share pixels with them.
            Bitmap background = BitmapUtils.composite(original, scaled, width, height);
            scaled.recycle();
            original.recycle();
            System.gc();

            Bitmap nextOriginal = BitmapUtils.decode(imagePaths.get(i+1));
            Bitmap nextScaled = BitmapUtils.scale(nextOriginal, width, height);
            Bitmap nextBackground = BitmapUtils.composite(nextOriginal, nextScaled, width, height);

            nextScaled.recycle();
            nextOriginal.recycle();
            System.gc();

            // Effects are cycled by pair index: with three effects, pair 4 uses effect 1.
            FrameSettings.FrameEffect effect = application.selectedTheme.getEffects().get(i % application.selectedTheme.getEffects().size());
            for (int j = 0; j < FrameSettings.frameCount; j++) {
                // Cut the transition mask out of the current image, then lay it over the next one
                Bitmap mask = null;
                Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Paint clearPaint = new Paint();
                // DST_OUT erases the current image wherever the mask is opaque.
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                Canvas canvas = new Canvas(image);
                canvas.drawBitmap(background, 0.0F, 0.0F, null);

                mask = effect.render(width, height, j);

                canvas.drawBitmap(mask, 0.0F, 0.0F, clearPaint);

                Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas frameCanvas = new Canvas(frame);
                frameCanvas.drawBitmap(nextBackground, 0.0F, 0.0F, null);
                // The next image shows through wherever the mask erased the current image.
                frameCanvas.drawBitmap(image, 0.0F, 0.0F, new Paint());


                // Each pair gets its own folder (IMG_001, IMG_002, ...) holding img01.jpg,
                // img02.jpg, and so on.
                File file = new File(dir, String.format("img%02d.jpg", j + 1));

                try {
                    if (file.exists()) file.delete();

                    OutputStream out = new FileOutputStream(file);
                    boolean written = frame.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    out.close();
                    if (!written) throw new IOException("frame not written: " + file);
                } catch (FileNotFoundException e) {
                    // a frame that could not be written is not listed for the video
                    e.printStackTrace();
                    continue;
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }


                try {
                    // Checked again per frame, so a set flag stops this pair at once instead of
                    // after all its frames.
                    if(!VideoMakerApplication.initialized){
                        application.selectedItems.add(file.getAbsolutePath());
                        publishProgress();
                    }else break;
                } catch (IndexOutOfBoundsException ex){ex.printStackTrace();}
            }
        }
        // Glide requires disk-cache clearing off the main thread; this runs on the IntentService
        // worker.
        com.bumptech.glide.Glide.get(this).clearDiskCache();
        finished = true;
        stopSelf();
    }

    private void reportProgress(int progressBarValue) {
    }

    private void publishProgress() {
        // Counts FrameSettings.frameCount (30) frames per pair: 5 images give 4 pairs, or 120
        // frames, so 60 added items report 50%.
        final float progress = application.selectedItems.size() * 100f / ((imageCount-1)*FrameSettings.frameCount);
        // Posts to the main looper so that the callback runs on the main thread and not on the
        // worker.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                EditorCallback callback = application.getCallback();
                reportProgress((int) progress);
                if (callback != null) callback.setProgress(progress);
            }
        });

    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        application = VideoMakerApplication.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        themeName = intent.getStringExtra( "selected_theme" );

        // The frames use the media list of this run, and selectedItems is emptied so that progress
        // counts only this run's frames.
        imagePaths = application.getMediaPaths();
        application.resetSelectedItems();
        finished = false;
        createImages();
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        // Cleared as the start arrives, so Save waits for this run's frames, not the last run's.
        finished = false;
        super.onStart(intent, startId);
    }
}
