/*
 * Renders and pages through the video's frames: each frame is a photo with a theme image or a
 * filtered copy drawn over it, scaled to the size of the overlay. Each instantiateItem call
 * renders the frame for every saved photo again and writes it to external storage as a JPEG.
 * Before each pass it clears VideoMakerApplication.mediaPaths, and saveFrame adds each written
 * path to that list. The page itself shows a frame file read back through the image loader;
 * showImage may filter it and render all frames again. Rendering choices come from static
 * DeviceUtils state: the theme path, the filter index, and the preview and background bitmaps.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.effect.EffectProcessor;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class FramePagerAdapter extends PagerAdapter {

    Context context;
    LayoutInflater inflater;
    ImageLoader imageLoader;
    VideoMakerApplication application;
    ArrayList<String> imagePaths;
    Bitmap blankBitmap = null;
    /**
     * When no theme path is set, frames are rendered only while this is true; it starts false.
     */
    boolean forceRender = false;
    int imageTotal;
    /**
     * When null, saveFrame writes under baseDir/QyzxcTmp; otherwise it writes under
     * baseDir/subFolder.
     */
    String subFolder;
    String baseDir;

    /**
     * Built from the same app folder name and QyzxcTmp folder that saveFrame uses when subFolder
     * is null.
     */
    String framesDir;


    /**
     * The theme bitmap after subsampling and optional filtering, set in instantiateItem;
     * showImage's themed branch uses it as the overlay, so a page must have been instantiated with
     * a theme first.
     */
    Bitmap currentBitmap;
    /**
     * Target frame size taken from the image mode; both stay 0 if the mode is not square, portrait
     * or landscape.
     */
    int frameWidth,frameHeight;
    public FramePagerAdapter(Context context, ImageLoader imageLoader) {
        this.application = VideoMakerApplication.getInstance();
        this.imagePaths = application.getSavedPaths();
        this.imageTotal = imagePaths.size();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;

        // Both caches are emptied so that later displayImage calls read frame files from disk
        // rather than copies cached by an earlier adapter.
        if(this.imageLoader != null){
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
        if (PreferenceManager.getImageMode().equals("square")) {
            frameWidth = PreferenceManager.getSquareWidth();
            frameHeight = PreferenceManager.getSquareWidth();
        } else if (PreferenceManager.getImageMode().equals("portrait")) {
            frameWidth = PreferenceManager.getPortraitWidth();
            frameHeight = PreferenceManager.getPortraitHeight();
        } else if (PreferenceManager.getImageMode().equals("landscape")) {
            // Landscape swaps the portrait dimensions: a 720x1280 portrait setting gives a
            // 1280x720 frame.
            frameWidth = PreferenceManager.getPortraitHeight();
            frameHeight = PreferenceManager.getPortraitWidth();
        }

        framesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
        baseDir = Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.app_folder_name);

    }

    private Bitmap loadBitmap(String uri) {
        String file = uri.replace("file://","");
        Bitmap bitmap = null;
        try {
            File imageFile = new File(file);
            if (imageFile.exists()) {
                bitmap = BitmapFactory.decodeFile(file);
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as a five-digit numbered JPEG: number 0 becomes frame123_00001.jpg and
     * number 41 becomes frame123_00042.jpg.
     */
    private void saveFrame(Bitmap bitmap, int number) {
        if (baseDir == null) {
            baseDir = Environment.getExternalStorageDirectory().getPath() + "/";
        }

        File folder;
        if (subFolder == null) {
            folder = new File(baseDir + "/QyzxcTmp/");
        } else {
            folder = new File(baseDir + "/" + subFolder);
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File file = new File(folder, "frame123_" + String.format(Locale.US, "%05d", number + 1) + ".jpg");
        // The path is listed before the write, so it stays in mediaPaths whether or not the write
        // below succeeds.
        VideoMakerApplication.mediaPaths.add(file.getAbsolutePath());

        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // JPEG quality 70; any exception from compress, flush or close is swallowed here.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
                out.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: for a 4000x3000 image and a required 1000x1000 size, the halves are 2000x1500; at 1
     * both exceed 1000, so the size becomes 2; at 2 the height gives 750, which stops the loop,
     * and 2 is returned.
     */
    public int calculateInSampleSize(BitmapFactory.Options plainOptions, int requiredWidth, int requiredHeight) {

        final int height = plainOptions.outHeight;
        final int width = plainOptions.outWidth;
        int inSampleSize = 1;

        if (height > requiredHeight || width > requiredWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requiredHeight
                    && (halfWidth / inSampleSize) > requiredWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Example: with a 1000x500 base and an overlay 400 wide, f = min(0.4, 0.8) = 0.4, so both
     * bitmaps are scaled to 400x200, the base is drawn and the overlay is drawn over it.
     */
    public Bitmap composeFrame(Bitmap baseBitmap, Bitmap overlayBitmap, int index, boolean save) {
        float side = overlayBitmap.getWidth();
        float f = Math.min(side / baseBitmap.getWidth(), side / baseBitmap.getHeight());
        int scaledWidth = Math.round(baseBitmap.getWidth() * f);
        int scaledHeight = Math.round(baseBitmap.getHeight() * f);
        // The overlay is scaled to the base's proportions, so its own aspect ratio is not kept.
        Bitmap scaledOverlay = Bitmap.createScaledBitmap(overlayBitmap, scaledWidth, scaledHeight, true);
        Bitmap scaledBase = Bitmap.createScaledBitmap(baseBitmap, scaledWidth, scaledHeight, true);
        // The result takes the overlay's pixel config, so the overlay's transparency survives into
        // the frame.
        Bitmap frame = Bitmap.createBitmap(scaledWidth, scaledHeight, overlayBitmap.getConfig());
        Canvas canvas = new Canvas(frame);
        canvas.drawBitmap(scaledBase, new Matrix(), null);
        canvas.drawBitmap(scaledOverlay, 0.0F, 0.0F, null);
        if (save) {
            saveFrame(frame, index);
        }
        return frame;
    }

    @Override
    public Object instantiateItem(ViewGroup containerLayout, final int position) {
        View itemView = inflater.inflate(R.layout.row_fancycard_list, containerLayout, false);
        ImageView imgPhoto = (ImageView) itemView.findViewById(R.id.ivPhoto);
        FrameLayout flGridCell = (FrameLayout) itemView.findViewById(R.id.flGridCell);
        ImageView ivbtnEditPhoto = (ImageView) itemView.findViewById(R.id.ivbtn_edit_photo);
        ImageView ivFrame = (ImageView) itemView.findViewById(R.id.ivframe);
        ivbtnEditPhoto.setVisibility(View.GONE);

        if(DeviceUtils.themePath != null){
            Log.e("main" ,"***** if ******* Utils.themeName is :::::: "+DeviceUtils.themePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(DeviceUtils.themePath.replace("file://", ""), options);
            // Subsamples the theme image by a power of two toward the frame size, which keeps its
            // decoded size near the page size.
            options.inSampleSize = calculateInSampleSize(options, frameWidth, frameHeight);
            options.inJustDecodeBounds = false;
            currentBitmap = BitmapFactory.decodeFile(DeviceUtils.themePath.replace("file://", ""), options);


            if (DeviceUtils.filterIndex != -1){
                Log.e("main" ,"***** if ******* Utils.filterIndex is :::::: "+DeviceUtils.filterIndex);
                EffectProcessor effectProcessor = new EffectProcessor(context, currentBitmap);
                currentBitmap = effectProcessor.applyEffect(DeviceUtils.filterIndex, false);
                DeviceUtils.previewBitmap = currentBitmap ;
                // Cleared before the loop so that mediaPaths ends with one entry per saved image,
                // in imagePaths order.
                VideoMakerApplication.mediaPaths.clear();
                for(int i = 0; i < imageTotal; ++i){
                    composeFrame(BitmapFactory.decodeFile(imagePaths.get(i)), currentBitmap, i, true);
                }
            } else {

                Log.e("main" ,"****** else ****** Utils.filterIndex is :::::: "+DeviceUtils.filterIndex);
                VideoMakerApplication.mediaPaths.clear();
                for(int i = 0; i < imageTotal; ++i){
                    // Uses the full-size themePath image as overlay, not the subsampled
                    // currentBitmap.
                    composeFrame(BitmapFactory.decodeFile(imagePaths.get(i)), loadBitmap(DeviceUtils.themePath), i, true);
                }

            }
            // In the unfiltered branch this holds the subsampled theme, not the full-size overlay
            // used for the frames.
            DeviceUtils.backgroundBitmap = currentBitmap ;
            ivFrame.setImageBitmap(currentBitmap);

        } else {
            Log.e("main" ,"***** else ******* Utils.themeName is :::::: "+DeviceUtils.themePath);

            if (forceRender) {

                VideoMakerApplication.mediaPaths.clear();
                for(int i = 0; i < imageTotal; ++i){
                    Bitmap bm = BitmapFactory.decodeFile(imagePaths.get(i));
                    // Draws each photo over itself, which gives a frame the size of the photo's
                    // own width.
                    composeFrame(bm, bm, i, true);
                }
            }
        }
        ivbtnEditPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((VideoMakerActivity) context).openPhotoEditor(position);
            }
        });



        // The listener passes the loaded bitmap to showImage, or null on failure or cancel, so
        // showImage then decodes the file itself.
        loadImageInto("file://" + framesDir + "/frame_" + String.format(Locale.US, "%05d", position + 1) + ".jpg", imgPhoto, position);
        // Sizes the cell to the frame dimensions from the image mode.
        flGridCell.setLayoutParams(new LinearLayout.LayoutParams(frameWidth, frameHeight));
        containerLayout.addView(itemView);

        return itemView;
    }


    /**
     * Shows the frame, decoding it from the file with the same subsampling when no bitmap was
     * loaded. With a filter set, it shows a filtered copy and renders all frames again, replacing
     * mediaPaths.
     */
    void showImage(Bitmap bitmap, String uri, ImageView imgPhoto,int position){
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri.replace("file://", ""), options);
            options.inSampleSize = calculateInSampleSize(options, frameWidth, frameHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(uri.replace("file://", ""), options);
        }

        imgPhoto.setImageBitmap(bitmap);

        if (DeviceUtils.filterIndex != -1) {
            Log.e("main", "ImageLoaderCallBack ******* if ***** Utils.filterIndex is :::::: " + DeviceUtils.filterIndex);
            EffectProcessor effectProcessor = new EffectProcessor(context, bitmap);
            imgPhoto.setImageBitmap(effectProcessor.applyEffect(DeviceUtils.filterIndex, false));
            if (DeviceUtils.themePath != null) {
                Log.e("main", "ImageLoaderCallBack ************ if ******** Utils.themeName is :::::: " + DeviceUtils.themePath);
                VideoMakerApplication.mediaPaths.clear();
                for (int i = 0; i < imageTotal; ++i) {
                    EffectProcessor processor = new EffectProcessor(context, BitmapFactory.decodeFile(imagePaths.get(i)));
                    // The filtered photo is the base and currentBitmap is the overlay, so this
                    // branch depends on currentBitmap from instantiateItem.
                    composeFrame(processor.applyEffect(DeviceUtils.filterIndex, false), currentBitmap, i, true);
                }
            } else {
                Log.e("main", "ImageLoaderCallBack ************ if ******** Utils.filterIndex is :::::: " + DeviceUtils.filterIndex);
                VideoMakerApplication.mediaPaths.clear();
                for (int i = 0; i < imageTotal; ++i) {
                    Bitmap bm = BitmapFactory.decodeFile(imagePaths.get(i));
                    EffectProcessor processor = new EffectProcessor(context, bm);
                    // Without a theme, the unfiltered photo is the base and its filtered copy is
                    // drawn over it.
                    composeFrame(bm, processor.applyEffect(DeviceUtils.filterIndex, false), i, true);
                }
            }
        }

    }

    @Override
    public void destroyItem(ViewGroup containerLayout, int position, Object containerView) {
        // The cast requires the inflated row's root view to be a LinearLayout.
        containerLayout.removeView((LinearLayout) containerView);
    }

    void loadImageInto(final String uri, final ImageView imgPhoto, final int position) {
        imageLoader.displayImage(uri, imgPhoto, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                showImage(loadedImage, uri, imgPhoto, position);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showImage(null, uri, imgPhoto, position);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                showImage(null, uri, imgPhoto, position);
            }
        });
    }

    @Override
    public int getCount() {
        // Page count comes from DeviceUtils.mediaItems, not from imagePaths.
        return DeviceUtils.mediaItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object containerView) {
        // Pages match by identity, because instantiateItem returns the inflated view itself as the
        // key.
        return view == ((LinearLayout) containerView);
    }

}
