/*
 * Lists the device's photo albums and renders each selected media item into a fixed-size frame
 * that carries its saved edits. An AsyncTask queries MediaStore off the main thread and fills both
 * the album list shown in the RecyclerView and DeviceUtils.albums. The render loop in
 * PreviewRenderer walks DeviceUtils.mediaItems by currentIndex. loadImageAt fetches a bitmap, and
 * renderFrame applies the item's EditorState (fit matrix, colour filter, strokes and text
 * stickers). A delayed runnable then composites the overlay container and passes the frame to one
 * of three handlers. Each handler advances currentIndex and either requests the next item or ends
 * the run; in video mode the frames are written as numbered JPEGs and VideoMakerActivity is
 * started. The static lists mediaItems and editItems in DeviceUtils must stay index-aligned,
 * because the loop reads both at the same index.
 */
package top.app.moviemaker.anniversaryvideomaker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.animoto.android.views.DraggableGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.example.library.banner.BannerLayout;
import com.sydevo.editpack.DrawingView;
import com.sydevo.editpack.EditorState;
import com.sydevo.editpack.PhotoEditorActivity;
import com.sydevo.editpack.StrokePath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.VideoMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.adapter.AlbumListAdapter;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;
import top.app.moviemaker.anniversaryvideomaker.models.Album;
import top.app.moviemaker.anniversaryvideomaker.models.AlbumItem;
import top.app.moviemaker.anniversaryvideomaker.models.ImageItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;
import top.app.moviemaker.anniversaryvideomaker.view.RevealBackgroundView;

/**
 * Of the listener callbacks, only onStateChange and onTouch do work; the sticker callbacks have
 * empty bodies.
 */
public class AlbumListActivity extends AppCompatActivity implements View.OnTouchListener, com.sticker.view.StickerListener, RevealBackgroundView.OnStateChangeListener {

    /**
     * Intent extra key written by launch and launchForResult and read in setupRevealBackground;
     * its value is the screen point the reveal animation grows from.
     */
    private static final String ARG_REVEAL_START_LOCATION = "reveal_start_location";

    Context context;
    RelativeLayout rootLayout;
    RecyclerView albumRecyclerView;
    RevealBackgroundView revealBackground;
    Toolbar toolbar;
    TextView titleView;
    ImageButton backButton;


    AlbumListAdapter albumAdapter;

    /**
     * Frame buffer of the render loop. renderFrame replaces it for each item, or sets it to null
     * when nothing decodes; FrameDrawRunnable draws onto it through canvas, and the save handlers
     * compress it. Being static, it outlives the activity instance.
     */
    public static Bitmap previewBitmap;
    /**
     * Position in DeviceUtils.mediaItems of the item being rendered. Each new PreviewRenderer
     * resets it to 0, and whichever handler finishes a frame advances it once per item.
     */
    int currentIndex = 0;
    ImageLoader imageLoader;
    ImageButton nextButton;



    /**
     * Size of mediaItems captured when a PreviewRenderer is built. The loop stops when
     * currentIndex reaches it, so items added or removed during a run are not reflected.
     */
    int totalImages;
    /**
     * Directory the frame JPEGs are written to. The PreviewRenderer constructor sets it from
     * appFolderPath and folderName; NextClickListener then overwrites it with a temp folder under
     * the app folder.
     */
    String tempFramesDir;
    /**
     * Working state of loadMediaAlbums: the images of the bucket currently being read, copied into
     * currentBucket when the next bucket starts.
     */
    ArrayList<ImageItem> bucketImages = null;
    /**
     * One AlbumItem per bucket; this is the adapter's data. AlbumLoadTask's onPreExecute replaces
     * it with a fresh list, and onResume starts a load only while it is empty.
     */
    ArrayList<AlbumItem> albumList = null;

    /**
     * Id of the bucket loadMediaAlbums is filling; the first cursor row of each load sets it.
     */
    String currentBucketId = "";
    View.OnClickListener defaultClickListener = new NextClickListener();
    FrameLayout framesContainer;
    FrameLayout previewContainer;
    FrameLayout overlayContainer;
    ProgressDialog loadingDialog = null;

    /**
     * Album being filled while loadMediaAlbums walks the cursor; it is stored in
     * DeviceUtils.albums when its bucket ends.
     */
    Album currentBucket = null;
    /**
     * Shown by startPreviewGeneration and NextClickListener and not cancelable; dismissed when the
     * render loop ends or by returnToMainScreen.
     */
    ProgressDialog progressDialog;


    /**
     * Value of the foldername extra. The PreviewRenderer constructor uses it as the frame
     * subfolder, and when it is non-null returnToMainScreen opens MainActivity. NextClickListener
     * clears it.
     */
    String folderName = null;


    /**
     * External storage path plus the app folder name. It is set in onCreate before
     * startPreviewGeneration builds the first renderer that reads it.
     */
    private static String appFolderPath;

    /**
     * Frame size in pixels, chosen by the PreviewRenderer constructor from the image mode; every
     * frame bitmap, container size and fit calculation uses it.
     */
    int previewHeight = 0;
    int previewWidth = 0;

    /**
     * These two flags select the handler FrameDrawRunnable calls. savingFrames is checked first,
     * then creatingVideo; with both false the frame goes to applyFrameToPreview.
     */
    boolean savingFrames = false;
    boolean creatingVideo = false;
    /**
     * Counter for frame file names. saveFrames uses it as it is and saveFramesForVideo uses it
     * plus one; both increment it after naming a file.
     */
    int frameNumber = 1;

    public static DraggableGridView gridView;


    /**
     * Static, so the value from the last launch stays the default when a later intent lacks the
     * instaidx extra. It is passed on to VideoMakerActivity, and the value 11 keeps
     * DeviceUtils.themePath in NextClickListener.
     */
    static int instaIndex;
    /**
     * Read from the instaidxx extra in onCreate; it only decides whether the pick hint is hidden.
     */
    static int instaIndexAlt;
    /**
     * Builds an ImageView for one frame: the frame bitmap as background, the drag frame drawable
     * on top, this activity as touch listener, and the index as a string tag that onTouch parses
     * back. It also stores the bitmap in previewBitmap.
     */
    private void addPreviewView(final Bitmap bitmap,  final int index)
    {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        imageView.setBackground(new BitmapDrawable(getResources(),bitmap));
        imageView.setImageResource(R.drawable.drag_image_frame);
        imageView.setOnTouchListener(this);
        imageView.setTag(""+index);


        previewBitmap = bitmap;
        Log.i("previewbitmap",previewBitmap+"");



    }

    @Override
    public void onTapListener(View v) {

    }


    /**
     * Loads the album list off the main thread. onPreExecute swaps in an empty albumList on the
     * main thread, doInBackground fills it through loadMediaAlbums, and onPostExecute binds it to
     * the RecyclerView or shows a toast.
     */
    class AlbumLoadTask extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {
                loadMediaAlbums();



            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

                //update ui using album list
                if (albumList.size() > 0) {

                    albumAdapter = new AlbumListAdapter(AlbumListActivity.this, imageLoader, albumList);
                    albumRecyclerView.setAdapter(albumAdapter);

                } else {
                    // Reached when the device has no images, and also when every image is in the
                    // excluded app folder bucket or its file is missing from disk.
                    Toast.makeText(AlbumListActivity.this, "No Media Record Found", Toast.LENGTH_SHORT).show();
                }
        }

        protected void onPreExecute() {
            albumList = new ArrayList<AlbumItem>();
        }
    }


    /**
     * One render run over all media items. Construction resets currentIndex and totalImages and
     * sizes the three containers, so each run needs a new instance. showCurrentFrame starts the
     * asynchronous chain, which ends in one of the frame handlers.
     */
    public class PreviewRenderer
    {
        /**
         * Created on the thread that builds the renderer (the main thread in onCreate and
         * onClick), so FrameDrawRunnable runs on the thread where views may be drawn.
         */
        Handler handler = new Handler();
        Runnable frameDrawRunnable = new FrameDrawRunnable();
        /**
         * Wraps the current previewBitmap; renderFrame sets it and FrameDrawRunnable draws on it.
         */
        Canvas canvas;



        public PreviewRenderer()
        {
            totalImages = DeviceUtils.mediaItems.size();
            currentIndex = 0;

            //check orientation
            if (PreferenceManager.getImageMode().equals("square"))
            {
                // Square mode uses the square width for both sides.
                previewWidth = PreferenceManager.getSquareWidth();
                previewHeight = PreferenceManager.getSquareWidth();
            }else  if (PreferenceManager.getImageMode().equals("portrait"))
            {
                previewWidth = PreferenceManager.getPortraitWidth();
                previewHeight = PreferenceManager.getPortraitHeight();
            }
            else if (PreferenceManager.getImageMode().equals("landscape"))
            {
                // Landscape swaps the portrait dimensions. If the mode matches none of the three
                // strings, the previous width and height stay as they were.
                previewWidth = PreferenceManager.getPortraitHeight();
                previewHeight = PreferenceManager.getPortraitWidth();

            }


            // All three containers get the frame size, so the container drawn in
            // getContainerBitmap lines up with the frame bitmap.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(previewWidth,previewHeight);
            previewContainer.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(previewWidth,previewHeight);
            framesContainer.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(previewWidth,previewHeight);
            overlayContainer.setLayoutParams(params);

            // NextClickListener replaces this value after the constructor returns. The order
            // matters, because building the renderer afterwards would undo that change.
            tempFramesDir = appFolderPath + "/"+ folderName;
        }

        /**
         * After renderFrame has reset it, previewContainer holds only the stroke layer and the
         * text stickers. This draws them into a new transparent ARGB bitmap of the given size,
         * which FrameDrawRunnable layers over the photo.
         */
        private Bitmap getContainerBitmap(int width,int height)
        {



            Bitmap captured = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas containerCanvas = new Canvas(captured);

            previewContainer.draw(containerCanvas);
            return captured;

        }

        /**
         * Rebuilds the edit layers of item index inside previewContainer. A DrawingView replays
         * the stored stroke paths, then a FrameLayout of text stickers is recreated from the
         * item's text items; they are added in that order, so text is drawn above strokes.
         */
        private void addOverlayLayers(int index,int width, int height, ArrayList<StrokePath> paths)
        {
            //drawn paths
            DrawingView drawingView = new DrawingView(AlbumListActivity.this.context,0,width,height);
            drawingView.setDrawingCacheEnabled(true);

            previewContainer.addView(drawingView);
            drawingView.setPathArr(paths);

            //texts
            FrameLayout textContainer = new FrameLayout(AlbumListActivity.this.context);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height);
            textContainer.setLayoutParams(params);
            previewContainer.addView(textContainer);

            textContainer.removeAllViews();

            // An item without text items gets only the stroke layer.
            if (DeviceUtils.editItems.get(index).textItems!= null)
                for(int i=0 ;i<DeviceUtils.editItems.get(index).textItems.size();++i)
                {
                    // Each sticker starts with placeholder text, which setText replaces with the
                    // stored text.
                    final com.sticker.view.TextSticker sv = new com.sticker.view.TextSticker(AlbumListActivity.this.context,"Some Text Here...");
                    sv.setResources(R.drawable.ic_photo_tview_zoom, R.drawable.ic_photo_tview_delete,
                            R.drawable.border_textview,DeviceUtils.dpToPx(24));

                    sv.setText(DeviceUtils.editItems.get(index).textItems.get(i).text);
                    sv.setTextColor(DeviceUtils.editItems.get(index).textItems.get(i).color);

                    String fontPath = DeviceUtils.editItems.get(index).textItems.get(i).fontPath;

                    // An empty fontPath keeps the default typeface. A font that fails to load from
                    // the assets is ignored in the same way.
                    if (!fontPath.equals(""))
                    {try {
                        Typeface face = Typeface.createFromAsset(getAssets(), fontPath);
                        sv.setTypeface(face,fontPath);
                    }catch (Exception e)
                    {

                    }

                    }

                    // Restores the stored layout params and rotation, so the sticker is placed
                    // where it was saved.
                    sv.setTextParams(DeviceUtils.editItems.get(index).textItems.get(i).layoutParams, DeviceUtils.editItems.get(index).textItems.get(i).rotation);


                    textContainer.addView(sv);

                    // Hides the controls so the zoom and delete icons and the border set above are
                    // not part of the captured frame.
                    sv.hideControls();
                }

        }


        /**
         * Entry point of each step. The caller must keep currentIndex below totalImages, because
         * loadImageAt reads that index from mediaItems.
         */
        void showCurrentFrame()
        {
            //load the item at currentIndex; its callback draws and hands on the frame
            loadImageAt(currentIndex);
        }

        /**
         * Writes the composed frame as a JPEG at quality 70 and moves to the next item. A failure
         * to open or write the file skips that frame but still advances, and so does a null
         * previewBitmap, so one bad item does not stop the run. After the last item,
         * SaveFramesTask runs.
         */
        private void saveFrames()
        {
           if (previewBitmap!= null)
           {
               // Example: frameNumber 7 gives frame_00007.jpg; Locale.US keeps the digits ASCII
               // whatever the device locale.
               String paddedIndex = String.format(Locale.US,"%05d",frameNumber);
               File storageFilePath = new File(tempFramesDir, "frame_" + paddedIndex  + ".jpg");
               // Incremented before the write, so a failed write leaves a gap in the numbering.
               frameNumber++;

               FileOutputStream fOut = null;
               try {
                   fOut = new FileOutputStream(storageFilePath);
                   try {
                       previewBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                       fOut.flush();
                       fOut.close();

                   }catch (Exception e)
                   {
                       e.printStackTrace();
                       currentIndex++;

                       if (currentIndex <totalImages)
                       {
                           showCurrentFrame();

                       }else {
                           new SaveFramesTask().execute();
                       }
                       return;
                   }

               }catch (Exception e)
               {
                   e.printStackTrace();
                   currentIndex++;

                   if (currentIndex <totalImages)
                   {
                       showCurrentFrame();
                   }else {
                       new SaveFramesTask().execute();
                   }
                   return;

               }

               currentIndex++;

               if (currentIndex <totalImages)
               {
                   showCurrentFrame();
               }else {
                   new SaveFramesTask().execute();
               }
           } else
           {
               currentIndex++;

               if (currentIndex <totalImages)
               {
                   showCurrentFrame();
               }else {
                   new SaveFramesTask().execute();
               }
           }


        }

        /**
         * Runs after the last frame in saveFrames mode. On a background thread it decodes
         * frame_00001 and writes it again as frame_00000; then, on the main thread, it leaves
         * through returnToMainScreen whatever the result.
         */
        class SaveFramesTask extends AsyncTask<Void,String,Boolean>
        {
            @Override
            protected Boolean doInBackground(Void... voids) {
                File storageFilePath = null;
                FileOutputStream fOut = null;


                try {
                    File framesDir = new File(tempFramesDir);
                    if (framesDir.exists())
                    {
                        // If the directory is missing, the path stays null, the FileOutputStream
                        // constructor below throws, and the outer catch leads to the final return
                        // of true.
                        storageFilePath = new File(framesDir, "frame_" + String.format(Locale.US,"%05d",0) + ".jpg");
                    }

                }catch (Exception e)
                {
                    return false;
                }
                try {
                     fOut = new FileOutputStream(storageFilePath);
                    try {
                        // copy frame_00001 as frame_00000
                        BitmapFactory.decodeFile(tempFramesDir+"/frame_" + String.format(Locale.US,"%05d",1) + ".jpg")
                                .compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                        fOut.flush();
                        fOut.close();

                        return true;

                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }


                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Reached when any step failed; it returns the same value as success, so
                // onPostExecute cannot tell the two apart.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                returnToMainScreen();
            }
        }

        /**
         * Video-mode handler. It writes the frame as a five-digit numbered JPEG, records its
         * absolute path in both VideoMakerApplication.mediaPaths and savedPaths, then advances.
         * When currentIndex reaches totalImages, on success or failure, it dismisses the dialog
         * and starts VideoMakerActivity with instaidx, finishing this activity.
         */
        private void saveFramesForVideo()
        {
            if (previewBitmap!= null)
            {
                // Names the file with frameNumber plus one. NextClickListener starts frameNumber
                // at 0, so the files are frame_00001, frame_00002 and so on.
                String paddedIndex = String.format(Locale.US,"%05d",frameNumber+1);
                File storageFilePath = new File(tempFramesDir, "frame_" + paddedIndex  + ".jpg");
                frameNumber++;

                // The path is added before the write is attempted, so a frame that fails to write
                // still appears in both lists.
                VideoMakerApplication.mediaPaths.add(storageFilePath.getAbsolutePath());

                VideoMakerApplication.savedPaths.add(storageFilePath.getAbsolutePath());

                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(storageFilePath);
                    try {
                        previewBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                        fOut.flush();
                        fOut.close();

                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        currentIndex++;

                        if (currentIndex >= totalImages)
                        {
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            Intent toVideo = new Intent(AlbumListActivity.this, VideoMakerActivity.class);
                            // NEW_TASK together with CLEAR_TASK clears the existing task before
                            // VideoMakerActivity starts, so going back from it does not return
                            // here.
                            toVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            toVideo.putExtra("instaidx", instaIndex);
                            startActivity(toVideo);
                            finish();
                            return;
                        }

                        showCurrentFrame();
                        return;
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                    currentIndex++;

                    if (currentIndex <totalImages)
                    {
                        showCurrentFrame();
                        return;
                    }else {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        Intent toVideo = new Intent(AlbumListActivity.this, VideoMakerActivity.class);
                        toVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        toVideo.putExtra("instaidx", instaIndex);
                        startActivity(toVideo);
                        finish();
                        return;
                    }


                }

                currentIndex++;

                if (currentIndex <totalImages)
                {
                    showCurrentFrame();
                }else {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    Intent toVideo = new Intent(AlbumListActivity.this, VideoMakerActivity.class);
                    toVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    toVideo.putExtra("instaidx", instaIndex);
                    startActivity(toVideo);
                    finish();
                }
            } else
            {
                // No decoded photo: nothing is written and no path is recorded, and frameNumber is
                // not advanced either, so the numbering stays contiguous.
                currentIndex++;

                if (currentIndex <totalImages)
                {
                    showCurrentFrame();
                }else {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    Intent toVideo = new Intent(AlbumListActivity.this, VideoMakerActivity.class);
                    toVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    toVideo.putExtra("instaidx", instaIndex);
                    startActivity(toVideo);
                    finish();
                }
            }


        }
        /**
         * Handler for the preview run started by startPreviewGeneration, where neither flag is
         * set. It passes the frame and its index to addPreviewView and advances; the dialog is
         * dismissed after the last item.
         */
        private void applyFrameToPreview()
        {
            if (previewBitmap!= null)
            {
                addPreviewView(previewBitmap,currentIndex);
                currentIndex++;

                if (currentIndex <totalImages)
                {
                    //show next
                    showCurrentFrame();

                }else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            }
            else
            {
                currentIndex++;

                if (currentIndex <totalImages)
                {
                    //show next
                    showCurrentFrame();

                }else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            }

        }

        //effects utils

        private ColorMatrix combinedColorMatrix(int index)
        {
            // Builds the colour filter for one item from its EditorState: its brightness,
            // contrast and saturation, applied in that order. With the
            // defaults from ensureFrameSettings (0, 0, 256) the result leaves colours unchanged.
            ColorMatrix cm = new ColorMatrix();
            cm.postConcat(brightnessMatrix(DeviceUtils.editItems.get(index).brightness));

            // Integer division: contrast values 0 to 19 give contrast step 0, and 40 gives 2.
            cm.postConcat(contrastMatrix(DeviceUtils.editItems.get(index).contrast/20));

            cm.postConcat(saturationMatrix(DeviceUtils.editItems.get(index).saturation));

            return cm;
        }

        /**
         * Maps the stored value onto ColorMatrix.setSaturation with 256 as 1. So 256 leaves
         * colours unchanged, 128 halves saturation and 0 gives greyscale.
         */
        public ColorMatrix saturationMatrix(int saturation)
        {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(((float)saturation)/256);

            return cm;
        }

        //brigthness
        public ColorMatrix brightnessMatrix(int value)
        {
            // Adds value to red, green and blue on the 0 to 255 scale and leaves alpha alone. For
            // example, 40 turns a mid grey of 128 into 168, and 0 changes nothing.
            int offset = value;

            float[] matrix = new float[]
                    { 1, 0, 0, 0,offset,
                            0, 1, 0, 0,offset,
                            0, 0, 1, 0,offset,
                            0, 0, 0, 1, 0};

            return new ColorMatrix(matrix);
        }

        //contrast
        public ColorMatrix contrastMatrix(int value)
        {
            // Scales each colour channel by value + 1 around the midpoint 127.5, which the offset
            // keeps fixed. Example: value 2 gives contrast 3 and offset (-1.5 + 0.5) * 255 = -255,
            // so 100 becomes 45 and 150 becomes 195. Value 0 gives the identity.
            float contrast = value + 1f ;
            float offset = (-0.5f * contrast + 0.5f)*255;

            float[] matrix = new float[]
                    { contrast, 0, 0, 0,offset,
                            0, contrast, 0, 0,offset,
                            0, 0, contrast, 0,offset,
                            0, 0, 0, 1, 0};

            return new ColorMatrix(matrix);
        }

        /**
         * Final step for each item, run on the main thread after the delay posted by renderFrame.
         * It composites the overlay layers onto the frame and then hands control to one handler,
         * which continues the loop.
         */
        class FrameDrawRunnable implements Runnable
        {

            @Override
            public void run() {


                // canvas wraps previewBitmap, so this draws the container layers on top of the
                // already filtered photo. No photo decoded leaves no frame to draw on.
                if (previewBitmap != null)
                canvas.drawBitmap(getContainerBitmap(previewWidth,previewHeight), 0f, 0f, null);
                // Clears any other pending post of this runnable, so a frame is not handled twice
                // if renderFrame posted again before the delay ran out.
                handler.removeCallbacks(frameDrawRunnable);
               //on draw complete

                if (savingFrames)
                    saveFrames();
                else
                    if (creatingVideo)
                        saveFramesForVideo();
                    else
                        applyFrameToPreview();
            }
        }

        public void loadImageAt(final int itemIndex)
        {
            String imageUri = "";

            if (DeviceUtils.mediaItems.get(itemIndex)
                        .isLocalFile)
                {
                    imageUri = "file://"+DeviceUtils.mediaItems.get(itemIndex).path;
                }else
                {
                    imageUri = DeviceUtils.mediaItems.get(itemIndex).path;
                }

            //exec download task
            imageLoader.loadImage(imageUri, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    renderFrame(bitmap,itemIndex);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                    renderFrame(null,itemIndex);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                    renderFrame(null,itemIndex);
                }
            });
        }

        /**
         * Builds the frame for one item. A null bitmap from the loader triggers a direct decode,
         * scaled down by calculateSampleSize. With a bitmap, it draws the photo with the item's
         * matrix and colour filter over the background colour into a new previewBitmap, then
         * replaces previewContainer's views with the item's overlays.
         */
        public void renderFrame(Bitmap bitmap,int itemIndex)
        {
            if (bitmap == null)
            {
                if (DeviceUtils.mediaItems.get(itemIndex)
                        .isLocalFile)
                {
                    String path = DeviceUtils.mediaItems.get(itemIndex).path;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // This pass reads bounds only: it fills outWidth and outHeight without
                    // allocating pixels, which is what calculateSampleSize needs.
                    BitmapFactory.decodeFile(path, options);

                    options.inSampleSize = calculateSampleSize(
                            options, previewWidth, previewHeight);
                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false;
                    // Decodes at 1/inSampleSize of each dimension; with the minimum of 2, a 1000
                    // by 800 file gives 500 by 400.
                    bitmap = BitmapFactory.decodeFile(path, options);

                }else
                {
                    String path = DeviceUtils.mediaItems.get(itemIndex).path;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    try {
                        // The content URI is opened twice because the bounds pass consumes the
                        // first stream. A stream that cannot be opened leaves bitmap null, and the
                        // handlers then skip the item.
                        BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(path)), null, options);
                    } catch (FileNotFoundException e) {
                        // handle errors
                        e.printStackTrace();
                    }


                    options.inSampleSize = calculateSampleSize(
                            options, previewWidth, previewHeight);
                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false;
                    try {
                        bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(path)), null, options);
                    } catch (FileNotFoundException e) {
                        // handle errors
                        e.printStackTrace();
                    }

                }

            }

            if (bitmap != null)
            {
                Matrix newMatrix = null;
                // No stored matrix means this item has not been placed yet. A centre-crop fit is
                // computed and a copy is stored, so later renders reuse the same placement.
                if (DeviceUtils.editItems.get(itemIndex).matrix == null)
                {
                    //scales
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();

                    float scaleX  = ((float)previewWidth)/bitmapWidth;
                    float scaleY = ((float)previewHeight)/bitmapHeight;
                    float scale = 1f;

                    // The larger scale makes the photo cover the whole frame, cropping the other
                    // axis. Example: a 2000 by 1000 photo in a 1080 by 1080 frame gives scaleX
                    // 0.54 and scaleY 1.08, so the scale is 1.08 and the image becomes 2160 by
                    // 1080.
                    if (scaleX >= scaleY)
                        scale = scaleX;
                    else
                        scale = scaleY;

                    newMatrix = new Matrix();
                    newMatrix.postScale(scale,scale);

                    // Centres the scaled image. Continuing the example, offsetX = 540 - 1080 =
                    // -540 and offsetY = 540 - 540 = 0, so equal parts are cropped on the left and
                    // right.
                    int offsetX = (int)((previewWidth/2) - ((bitmapWidth*scale)/2));
                    int offsetY = (int)((previewHeight/2) - ((bitmapHeight*scale)/2));

                    newMatrix.postTranslate(offsetX,offsetY);

                    // Stored as a copy, so later changes to newMatrix do not alter the saved
                    // state.
                    DeviceUtils.editItems.get(itemIndex).matrix = new Matrix(newMatrix);

                }else
                {
                    newMatrix = new Matrix(DeviceUtils.editItems.get(itemIndex).matrix);
                }

                // A fresh bitmap for each item, so pixels of the previous frame never remain in
                // this one.
                previewBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);

                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(combinedColorMatrix(itemIndex)));
                canvas = new Canvas(previewBitmap);
                // The background colour fills any area the photo leaves uncovered under its
                // matrix.
                canvas.drawColor(PreferenceManager.getBackgroundColor());
                canvas.drawBitmap(bitmap, newMatrix,paint);

                if (previewContainer != null)
                {
                    // Drops the previous item's stroke and text layers before this item's are
                    // added.
                    previewContainer.removeAllViews();
                }

                addOverlayLayers(itemIndex,previewWidth,previewHeight, DeviceUtils.editItems.get(itemIndex).paths);
            } else {
                // so the previous photo's frame is not written again for this one
                previewBitmap = null;
            }


            // Posted on every path, including when no bitmap could be decoded, so the next step is
            // scheduled either way. The 120 ms delay gives the views added by addOverlayLayers a
            // chance to be laid out before the container is drawn into the frame.
            handler.postDelayed(frameDrawRunnable,120);
        }

    }

    @Override
    public void onStickerSelected(com.sticker.view.TextSticker sticker) {

    }

    /**
     * Keeps the album list invisible until the reveal view reports state 2, and hides it again for
     * any other state.
     */
    @Override
    public void onStateChange(int state) {

        if (2 == state) {

            albumRecyclerView.setVisibility(View.VISIBLE);

        }
        else{
            albumRecyclerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStickerDeleted() {

    }

    @Override
    public void onStickerEdit() {

    }

    @Override
    public void onStickerDismissed() {

    }

    @Override
    public void updateLayoutParams(FrameLayout.LayoutParams params) {

    }


    /**
     * Starts video mode. It needs at least two media items, fills missing edit settings, clears
     * the image caches and prepares an emptied temp frames folder. It then runs a PreviewRenderer
     * with creatingVideo set, which ends in VideoMakerActivity.
     */
    class NextClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view) {

            previewContainer.setVisibility(View.INVISIBLE);


            // Cleared before the renderer is built; the folder path the constructor builds from it
            // is replaced below.
            folderName = null;

            DeviceUtils.filterIndex = -1;

            if (instaIndex != 11)
            {
                DeviceUtils.themePath = null;
            }

            //ensure editsettings
            if (DeviceUtils.editItems.size() <=0)
            {
                // Runs only when no edit settings exist at all; a partial list is used as it is.
                ensureFrameSettings();
            }

            // At least two items are required; with fewer, nothing is started and no dialog is
            // shown.
            if (DeviceUtils.mediaItems.size() > 1)
            {

            }else {
                Toast.makeText(AlbumListActivity.this.context, "Select at Least 2 images", Toast.LENGTH_SHORT).show();
                return;
            }


            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Preparing Preview.. ");
            progressDialog.setCancelable(false);
            progressDialog.show();

            if (imageLoader != null)
            {
                // Both caches are cleared, so each photo in this run is loaded again from its
                // source.
                imageLoader.clearDiskCache();
                imageLoader.clearMemoryCache();
            }

            // Built before tempFramesDir is set, because its constructor writes tempFramesDir;
            // swapping the two statements would send the frames to the folderName path.
            PreviewRenderer renderer = new PreviewRenderer();


            tempFramesDir = Environment.getExternalStorageDirectory().getPath()+"/"+getResources().getString(R.string.app_folder_name)+"/QyzxcTmp";

            // Old .jpg and .png frames are removed before numbering restarts at 0, so leftover
            // higher-numbered frames cannot join this run; nor can the paths of earlier frames.
            deleteTempFiles(tempFramesDir);
            VideoMakerApplication.mediaPaths.clear();
            VideoMakerApplication.savedPaths.clear();

            // Routes each finished frame to saveFramesForVideo; with frameNumber at 0, the first
            // file is frame_00001.
            creatingVideo = true;
            frameNumber = 0;

            File mediaStorage = new File(tempFramesDir);
            if(!mediaStorage.exists())
            {
                mediaStorage.mkdirs();
            }


            try {
                File noMediaFile = new File(mediaStorage, ".nomedia");
                // A .nomedia file tells the Android media scanner to skip this folder, so the
                // temporary frames are not indexed as user photos.
                noMediaFile.createNewFile();
            }catch (Exception e)
            {
                e.printStackTrace();
            }




            // Starts at item 0, since the constructor reset currentIndex.
            renderer.showCurrentFrame();
        }
    }


    /**
     * Deletes only .jpg and .png files directly inside path; the name check is case-sensitive, and
     * other files, such as .nomedia, and subfolders are kept. A missing folder or a null listing
     * does nothing.
     */
    private void deleteTempFiles(String path)
    {
        File dir = new File(path);

        if (dir.exists()) {

            //delete all other files
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (File file:fileList) {

                    String name = file.getName();
                    if (name.endsWith(".jpg")||name.endsWith(".png")) {
                        //its a picture;

                        //delete the file
                        file.delete();

                    }
                }
            }
        }
    }

    /**
     * Opens this screen with the reveal origin and instaidx extras; launchForResult does the same
     * but reports back under requestCode.
     */
    public static void launch(int[] startLocation, Activity startingActivity, int instaIndex) {
        Intent intent = new Intent(startingActivity, AlbumListActivity.class);
        intent.putExtra(ARG_REVEAL_START_LOCATION, startLocation);
        intent.putExtra("instaidx", instaIndex);
        startingActivity.startActivity(intent);
    }

    public static void launchForResult(int[] startLocation, Activity startingActivity, int requestCode, int instaIndex){
        Intent intent = new Intent(startingActivity,AlbumListActivity.class);
        intent.putExtra(ARG_REVEAL_START_LOCATION,startLocation);
        intent.putExtra("instaidx", instaIndex);
        startingActivity.startActivityForResult(intent,requestCode);
    }

    /**
     * On a fresh start with an origin, it waits for the first pre-draw, when the view has its
     * size, then removes the listener so the reveal starts only once. After recreation, the
     * background is shown fully revealed at once.
     */
    private void setupRevealBackground(Bundle savedInstanceState) {
        revealBackground.setFillPaintColor(Color.WHITE);
        revealBackground.setOnStateChangeListener(this);
        if (savedInstanceState == null) {
            final int[] startingLocation = getIntent().getIntArrayExtra(ARG_REVEAL_START_LOCATION);
            if (startingLocation!=null){
                revealBackground.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                revealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                                revealBackground.startRevealFrom(startingLocation);
                                return true;
                            }
                        }
                );
            }
        } else {
            revealBackground.showRevealed();
        }
    }

    /**
     * Returns a power-of-two sample size starting at 2, so even a photo smaller than the frame is
     * decoded at half size. Example: 8000 by 6000 for a 1080 by 1080 frame has halves 4000 and
     * 3000. 3000/2 = 1500 and 4000/2 = 2000 both exceed 1080, giving 4; then 3000/4 = 750 stops
     * the loop.
     */
    private  static int calculateSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 2;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Runs the render loop in preview mode when the screen is created: neither flag is set, so
     * each frame goes to applyFrameToPreview. With no media items, nothing starts and no dialog is
     * shown.
     */
    private void startPreviewGeneration()
    {

        if (imageLoader != null)
        {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }

        if (DeviceUtils.mediaItems.size() > 0)
        {
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Loading images.. ");
            progressDialog.setCancelable(false);
            progressDialog.show();

            PreviewRenderer previewRenderer = new PreviewRenderer();
            previewRenderer.showCurrentFrame();

        }
    }

    /**
     * Binds views and listeners. It must run before any PreviewRenderer is built, because the
     * constructor sets layout params on the three containers found here.
     */
    private void initViews() {

        revealBackground = (RevealBackgroundView) findViewById(R.id.vRevealBackground);
        titleView = (TextView)findViewById(R.id.toolbar_title);
        titleView.setText(""+getResources().getString(R.string.selectalbum_title));
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        // Banner showing the currently selected media items.
        BannerLayout recycler = (BannerLayout) findViewById(R.id.recycler);
        ImageBannerAdapter adapter =
                new ImageBannerAdapter(AlbumListActivity.this, DeviceUtils.mediaItems);
        adapter.setItemClickListener(new BannerLayout.OnBannerItemClickListener() {
        @Override
            public void onItemClick(int position) {
            }
        });
        recycler.setAdapter(adapter);


        if (DeviceUtils.mediaItems.size() > 0) {

            for (int i = deleteIndex; i < DeviceUtils.mediaItems.size(); ++i)
            {

            }

        }

        nextButton = (ImageButton) findViewById(R.id.ivBtnNextforsave);
        nextButton.setOnClickListener(nextClickListener);

        previewContainer = (FrameLayout) findViewById(R.id.fl_tmanagerr);
        framesContainer = (FrameLayout) findViewById(R.id.flcontainerr);
        overlayContainer = (FrameLayout) findViewById(R.id.fl_vieww);

    }

    /**
     * Sets a vertical linear layout with 300 pixels of extra layout space, so rows just beyond the
     * visible area are laid out before they scroll in. albumList is created here so the size check
     * in onResume has a list before AlbumLoadTask runs.
     */
    private void initRecycler() {
        albumRecyclerView = (RecyclerView) findViewById(R.id.rvAlbumList);
        // The cast requires the RecyclerView's parent in the layout to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) albumRecyclerView.getLayoutParams();
        lp.leftMargin = 0;
        lp.rightMargin = 0;
        albumRecyclerView.setLayoutParams(lp);
        albumRecyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        });
        albumList = new ArrayList<AlbumItem>();

    }


    /**
     * Runs on the background thread of AlbumLoadTask. Reads every image outside the app's own
     * folder and adds one AlbumItem per bucket to albumList. For each bucket it also appends an
     * Album with its images to DeviceUtils.albums.
     */
    private void loadMediaAlbums() {

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT};

        ArrayList<String> buckets  = new ArrayList<String>();
        // Sorted by bucket name, then highest id first within a name, so the first row of each
        // bucket becomes its AlbumItem cover.
        final String orderBy = "bucket_display_name ASC,"+MediaStore.Images.Media._ID+ " DESC";

        // Excludes rows from the bucket whose name equals the app folder name, which keeps the
        // app's own output out of the list.
        Cursor cursor = getContentResolver().query(uri, projection, "bucket_display_name != ?",new String[]{getResources().getString(R.string.app_folder_name)},orderBy);

        if (cursor.getCount() >= 0) {

            if (cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int imageIdIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                // The first row seeds the current bucket, so the flush check below does not close
                // an empty bucket at the start.
                currentBucketId =  cursor.getString(bucketIdIndex);
                //create first bucket
                currentBucket = new Album();
                bucketImages = new ArrayList<>();

                currentBucket.bucketId = currentBucketId;

                do
                {
                    AlbumItem item = new AlbumItem();

                    String name = cursor.getString(nameIndex);
                    item.bucketName = name;
                    String bucketId =  cursor.getString(bucketIdIndex);
                    item.bucketId = bucketId;

                    int imageId = cursor.getInt(imageIdIndex);

                    Uri contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageId));

                    // These stay 0 by 1 when the size columns are missing or not numeric.
                    int width = 0;
                    int height = 1;


                    File imageFile = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));

                    // A row whose file is gone from disk is skipped entirely: it gives neither a
                    // cover nor an ImageItem.
                    if (imageFile.exists()) {
                        try{
                            width = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)));
                            height = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)));
                        }catch (Exception e){

                        }
                        // The buckets list lets each bucket id produce only one AlbumItem, from
                        // its first existing row.
                        if (!buckets.contains(item.bucketId))
                        {
                            //create a new bucket
                            //add previous images to old bucket

                            buckets.add(item.bucketId);
                            item.imageUri = contentUri;
                            item.imageId = imageId;

                            albumList.add(item);

                            // A new bucket id closes the previous one: its images are copied into
                            // the Album and stored, and fresh holders start for this bucket. This
                            // item is then added to the new holder below.
                            if (!currentBucketId.equals(item.bucketId))
                            {
                                currentBucket.bucketId = currentBucketId;
                                currentBucket.imageList = new ArrayList<ImageItem>();
                                currentBucket.imageList.addAll(bucketImages);

                                //store in DeviceUtils.albums
                                DeviceUtils.albums.add(currentBucket);

                                currentBucketId = item.bucketId;
                                currentBucket = new Album();
                                bucketImages = new ArrayList<>();

                            }

                        }

                            //add current item to bucket--
                            ImageItem imageItem = new ImageItem();
                            imageItem.imageUri = contentUri;
                            imageItem.imageId = imageId;
                            imageItem.selectionOrder = -1;
                            imageItem.width = width;
                            imageItem.height = height;

                            bucketImages.add(imageItem);

                    }

                } while (cursor.moveToNext());

                //for last bucket add all records, for others handled above

                currentBucket.bucketId = currentBucketId;
                // The last bucket has no following bucket to trigger the flush, so it is stored
                // here after the loop.
                currentBucket.imageList = new ArrayList<ImageItem>();
                currentBucket.imageList.addAll(bucketImages);
                //store in DeviceUtils.albums
                DeviceUtils.albums.add(currentBucket);

            }
            cursor.close();
        }
    }


    /**
     * Shifts the root layout right by the width DeviceUtils reports for the screen; every branch
     * in onActivityResult ends with this call.
     */
    private void updateParentTranslation() {
        rootLayout.setTranslationX(DeviceUtils.getScreenWidth());
    }


    /**
     * Configures the shared ImageLoader singleton: a weakly referenced memory cache, images cached
     * in memory and on disk, decoding as RGB_565 at two bytes per pixel, and a 400 ms fade-in.
     * onResume calls this again once onDestroy has nulled the field.
     */
    private void initImageLoader()
    {


        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400)).build()).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Opens the editor for the item at position with viewsave set to 0, under request code 99.
     */
    public void openPhotoEditor(int position)
    {

        //load preview
        Intent editPhotoIntent = new Intent(AlbumListActivity.this, PhotoEditorActivity.class);
        editPhotoIntent.putExtra("position", position);
        editPhotoIntent.putExtra("viewsave",0);
        startActivityForResult(editPhotoIntent, 99);
    }

    /**
     * Opens one album under request code 11; whatever its result, onActivityResult refreshes the
     * album adapter.
     */
    public void openAlbum(int bucketId)
    {
        Intent albumIntent = new Intent(context, DisplayAlbumActivity.class);
        albumIntent.putExtra("bucketid", bucketId);
        startActivityForResult(albumIntent, 11);
    }

    /**
     * Turns two square corners of cornerSize at the bottom of a preview item into buttons:
     * bottom-left opens the editor and bottom-right asks to delete. The width is used for both
     * axes, so items are taken as square. Example: if dpToPx(32) gives 96, a touch at x 50, y 250
     * in a 300 px item opens the editor.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int cornerSize = DeviceUtils.dpToPx(32);

        int itemSize = v.getWidth();

        int x = (int)event.getX();
        int y = (int)event.getY();

        if (x < (cornerSize) && y > (itemSize - cornerSize))
        {

            // Acts only on ACTION_DOWN, but returns true for every event in the corner, so the
            // rest of that gesture is consumed and not passed on.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                openPhotoEditor(Integer.parseInt(v.getTag().toString()));
            }

            return true;
        }
        else
        if (x > (itemSize - cornerSize) && y > (itemSize - cornerSize))
        {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {


            //delete image
                confirmDeletePhoto(Integer.parseInt(v.getTag().toString()));
        }


        return true;
        }


        // Outside the corners, the event is left to other handlers.
        return false;
    }

    /**
     * Remembers index in deleteIndex, which removeCurrentImage reads once OK is pressed, and shows
     * the confirmation. The window size is set after show(): 320 dp wide when DeviceUtils reports
     * a screen width of 720 or more, otherwise full width.
     */
    public void confirmDeletePhoto(int index)
    {
        deleteIndex = index;

        AlertDialog.Builder alertBuilder =
                new AlertDialog
                        .Builder(this,R.style.AppDialogTheme);

        alertBuilder.setMessage("Are you sure to delete this photo?");


        alertBuilder.setPositiveButton("OK",new AlbumListActivity.DeleteClickListener());
        alertBuilder.setNegativeButton("Cancel",new AlbumListActivity.DismissClickListener());

        Dialog warnDialog =  alertBuilder.create();
        warnDialog.show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(warnDialog.getWindow().getAttributes());

        if (DeviceUtils.getScreenWidth() >= 720)
        {
            layoutParams.width = DeviceUtils.dpToPx(320);

        }else
        {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.horizontalMargin = DeviceUtils.dpToPx(8);

        }

        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


        warnDialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * mediaItems and editItems are removed at the same index to keep them paired. Views from
     * deleteIndex onward are retagged with their new positions, because onTouch reads the tag as
     * the item index.
     */
    public void removeCurrentImage()
    {
        DeviceUtils.mediaItems.remove(deleteIndex);
        DeviceUtils.editItems.remove(deleteIndex);
        gridView.removeViewAt(deleteIndex);
        gridView.invalidate();

        if (DeviceUtils.mediaItems.size() > 0) {

            // Example: deleting index 1 of four items leaves three, and the views now at positions
            // 1 and 2 get tags 1 and 2.
            for (int i = deleteIndex; i < DeviceUtils.mediaItems.size(); ++i)
            {
                gridView.getChildAt(i).setTag(Integer.valueOf(i));
            }

            gridView.invalidate();
        }




    }

    /**
     * Index chosen in confirmDeletePhoto and read by removeCurrentImage; only the latest
     * confirmation counts.
     */
    int deleteIndex = 0;

    class DismissClickListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();

        }
    }

    /**
     * Removes the item and its grid view, then closes the dialog.
     */
    class DeleteClickListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

            removeCurrentImage();

            dialogInterface.dismiss();



        }
    }

    /**
     * Keeps editItems index-aligned with mediaItems. Existing entries are kept and only the missing
     * tail is added; entries beyond mediaItems's size are not removed here. The defaults are: no
     * matrix, so the first render fits the image; no strokes; and filter values that leave colours
     * unchanged.
     */
    void ensureFrameSettings()
    {
        if (DeviceUtils.editItems.size() >0)
        {
            int count = DeviceUtils.editItems.size();
            int mediaCount = DeviceUtils.mediaItems.size();


                // Example: 3 edit states and 5 media items add states for indices 3 and 4; with 5
                // states and 3 items, the loop does nothing.
                for (int i = count; i < mediaCount; ++i)
                {
                    EditorState state = new EditorState();

                    state.matrix  = null;
                    state.paths = null;

                    state.brightness = 0;
                    state.contrast = 0;
                    state.saturation =  256;

                    DeviceUtils.editItems.add(state);
                }

        }else
        {
            //for first time use
            DeviceUtils.editItems = new ArrayList<>();

            int count = DeviceUtils.mediaItems.size();
            for (int i = 0; i < count; ++i)
            {
                EditorState state = new EditorState();
                state.matrix = null;
                state.paths = null;

                state.brightness = 0;
                state.contrast = 0;
                state.saturation =  256;

                DeviceUtils.editItems.add(state);
            }

        }
    }


    /**
     * End of a saveFrames run. It dismisses the dialog and clears the image caches, and opens
     * MainActivity in a new task only when folderName is set. It then calls onDestroy directly,
     * which clears the keep-screen-on flag and drops imageLoader.
     */
    public void returnToMainScreen()
    {

        if (progressDialog != null)
            progressDialog.dismiss();

        if (imageLoader != null)
        {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }




        if (folderName != null)
        {
            Intent mainIntent = new Intent(AlbumListActivity.this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();

        }





        onDestroy();

    }



    class BackClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    }

    /**
     * A field initializer, so the listener exists before onCreate reaches initViews, which
     * attaches it to the next button.
     */
    final AlbumListActivity.NextClickListener nextClickListener = new AlbumListActivity.NextClickListener();

    /**
     * Listener for the back button; it defers to the normal back behaviour.
     */
    final AlbumListActivity.BackClickListener backClickListener = new AlbumListActivity.BackClickListener();





    /**
     * Request 11 refreshes on any result; 12, 13 and 14 act only on RESULT_OK. Each branch
     * then calls updateParentTranslation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 11) // from album display
        {
            if(albumAdapter != null)
                albumAdapter.notifyDataSetChanged();
            updateParentTranslation();
        }

        if (resultCode == RESULT_OK && requestCode == 12)
        {
            int count = 0;
            // The count extra defaults to 0, and 0 skips the adapter update.
            count = data.getIntExtra("count",0);
            if (count > 0)
            {
                if (albumAdapter != null)
                    albumAdapter.updateCount(0,count);
            }

            updateParentTranslation();
        }


        if (resultCode == RESULT_OK && requestCode == 13)
        {
            int count = DeviceUtils.selectedPhotos.size();
            int selectedCount = 0;

            // Counts selectedPhotos entries with an order of 0 or more, following the convention
            // that -1 means unselected.
            for(int i=0;i<count;++i)
            {
                if (DeviceUtils.selectedPhotos.get(i).order >= 0)
                    ++selectedCount;
            }

            if (selectedCount > 0)
            {
                if (albumAdapter != null)
                    albumAdapter.updateCount(1,selectedCount);
            }

            updateParentTranslation();
        }

        if (resultCode == RESULT_OK && requestCode == 14)
        {
            int count = 0;
            count = data.getIntExtra("count",0);
            if (count > 0)
            {
                if (albumAdapter != null)
                    albumAdapter.updateCount(2,count);
            }

            updateParentTranslation();
        }

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Order matters here. context is set before initRecycler uses it, and the views are bound
     * before setupRevealBackground and before startPreviewGeneration sizes them. appFolderPath and
     * the edit settings are ready before the first renderer is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_album_list);
        // Keeps the screen on while this screen is open; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
            initImageLoader();

        // Resets the shared selection count each time this screen is created.
        DeviceUtils.selectedPhotoCount = 0;

        TextView pickHintView = (TextView)findViewById(R.id.nothing);

        if (getIntent()!= null && getIntent().getExtras() != null)
        {
            folderName = getIntent().getStringExtra("foldername");
            // The current static value is the default, so a missing extra keeps the previous
            // launch's value.
            instaIndex = getIntent().getIntExtra("instaidx", instaIndex);
            instaIndexAlt = getIntent().getIntExtra("instaidxx",1);

            // The instaidxx extra defaults to 1, so the pick hint is hidden only when it is
            // passed as 0.
            if(instaIndexAlt==0)
            pickHintView.setVisibility(View.INVISIBLE);
        }

        rootLayout = (RelativeLayout) findViewById(R.id.rlParentView);
        toolbar = (Toolbar) findViewById(R.id.toolbar);


            initViews();
            initRecycler();
            setupRevealBackground(savedInstanceState);


        appFolderPath = Environment.getExternalStorageDirectory().getPath()+"/"+getResources().getString(R.string.app_folder_name);


        ensureFrameSettings();

        startPreviewGeneration();

    }

    /**
     * Clears both caches and nulls imageLoader; onResume builds a new one if the activity resumes
     * afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (imageLoader != null)
        {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
            imageLoader = null;
        }
    }

    /**
     * Runs after onCreate and on every return. The album query starts only while albumList is
     * empty, so it runs again only when the last load found no bucket; errors from starting the
     * task are ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (imageLoader == null)
        {
            initImageLoader();
        }

        //if album not loaded
        if (albumList.size() <= 0) {

            try {
                new AlbumLoadTask().execute();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
