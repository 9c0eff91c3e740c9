/*
 * Shows a three-column grid of images added to the device gallery in the past seven days, then
 * turns the images whose selection order is zero or more into media items for the video flow. On
 * creation it sets up the image loader and the grid, then queries MediaStore and stores every
 * found image as a single album in the static DeviceUtils.albums list. Tapping next reads that
 * album back, copies each picked image into DeviceUtils.mediaItems, sorts the copies and starts
 * SelectImageActivity in a cleared task. Both static lists are emptied before being refilled, so
 * entries from an earlier run are not mixed in.
 */
package top.app.moviemaker.anniversaryvideomaker.ideas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sydevo.tovideo.encoder.VideoEncoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.adapter.PhotoListAdapter;
import top.app.moviemaker.anniversaryvideomaker.activity.SelectImageActivity;
import top.app.moviemaker.anniversaryvideomaker.models.Album;
import top.app.moviemaker.anniversaryvideomaker.models.ImageItem;
import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;
import top.app.moviemaker.anniversaryvideomaker.view.RevealBackgroundView;

public class WeekMovieActivity extends Activity {
    ImageButton backButton, nextButton;
    TextView titleView;
    RecyclerView albumList;
    RevealBackgroundView revealBackground;
    PhotoListAdapter adapter;
    ImageLoader imageLoader;
    Context context;
    /**
     * Both handlers are created with the instance and attached in onCreate; back acts like the
     * system back key and next runs makeVideo.
     */
    View.OnClickListener backClickListener = new BackClickListener();
    View.OnClickListener nextClickListener = new NextClickListener();

    /**
     * Must run before loadImages, which sets the adapter on albumList; the grid shows three items
     * per row.
     */
    private void setupAlbumList() {
        albumList = (RecyclerView) findViewById(R.id.rvAlbumList);
        albumList.setLayoutManager(new GridLayoutManager(context, 3));
    }

    //Load images added to the gallery during the last seven days
    private void loadImages() {
        // albums is shared through DeviceUtils, so it is emptied before each load; otherwise
        // albums from an earlier visit would pile up.
        if (DeviceUtils.albums.size() > 0) {
            DeviceUtils.albums.clear();
        }

        // MediaStore's date_added column holds seconds since the epoch, so both millisecond bounds
        // are divided by 1000, e.g. 1,700,000,000,000 ms becomes 1,700,000,000.
        long currentTime = System.currentTimeMillis() / 1000;
        long previousTime = getWeekAgoTime() / 1000;



        ContentResolver resolver = getContentResolver();

        // Selects images whose date_added lies between the two bounds, both ends included, newest
        // taken first; the bounds go in as selection arguments, not spliced into the string.
        Cursor imageCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.WIDTH,
                        MediaStore.Images.Media.HEIGHT,
                },
                "date_added>=? and date_added<=?", new String[]{previousTime + "", currentTime + ""},
                MediaStore.Images.Media.DATE_TAKEN + " DESC");


        if (imageCursor.getCount() >= 0) {
            // On an empty result moveToFirst returns false, so no album is added and no adapter is
            // attached; the grid stays empty and makeVideo later finds albums empty.
            if (imageCursor.moveToFirst()) {
                Album album = new Album();

                int columnId = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);

                ArrayList<ImageItem> photos = new ArrayList<>();

                do {
                    int id = imageCursor.getInt(columnId);
                    // Each content URI is built from the row id, e.g. id 42 gives
                    // EXTERNAL_CONTENT_URI with "/42" appended.
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
                    String path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    final File f = new File(path);
                    // Rows whose file path no longer exists on disk are skipped.
                    if (f.exists()) {
                        // The 0 and 1 defaults stay when a dimension column is null or not a
                        // number, because parseInt then throws into the empty catch; if only the
                        // height fails, the width keeps its parsed value.
                        int fileWidth = 0, fileHeight = 1;
                        try {
                            fileWidth = Integer.parseInt(imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.WIDTH)));
                            fileHeight = Integer.parseInt(imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)));
                        } catch (Exception e) { }
                        ImageItem photo = new ImageItem();
                        photo.imageUri = uri;
                        photo.imageId = id;
                        // -1 until the user picks the image; makeVideo takes the picked ones.
                        photo.selectionOrder = -1;
                        photo.width = fileWidth;
                        photo.height = fileHeight;
                        photos.add(photo);

                    }
                } while (imageCursor.moveToNext());

                // All matching photos go into one album with id "0", and it is the only entry in
                // albums.
                album.bucketId = "0";
                album.imageList = new ArrayList<ImageItem>();
                album.imageList.addAll(photos);

                DeviceUtils.albums.add(album);

                //Attach adapter
                adapter = new PhotoListAdapter(context, imageLoader);
                albumList.setAdapter(adapter);
            }
        }
        // The cursor is closed whether or not any rows were found.
        imageCursor.close();
    }

    /**
     * Returns the current time minus seven calendar days, in milliseconds, in the device's default
     * time zone; DAY_OF_YEAR rolls back into the previous month or year when needed.
     */
    private long getWeekAgoTime(){
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        return calendar.getTime().getTime();
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    class NextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            makeVideo();
        }
    }

    /**
     * Builds DeviceUtils.mediaItems from album 0's picked images and moves on, or shows a toast
     * and stays here when there is no album or nothing is picked. The dialog cannot be cancelled
     * by the user, so each exit path dismisses it itself.
     */
    private void makeVideo() {
        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
        progressDialog.setMessage("Preparing...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // If prepare throws, encoder may already be non-null from the constructor, so the fallback
        // below still adds items to it when it exists.
        VideoEncoder encoder = null;
        try {
            encoder = new VideoEncoder(this.getApplicationContext());
            encoder.prepare();
        } catch (IOException e) {
            e.printStackTrace();

            // The fallback repeats the main path's work with the encoder optional; mediaItems is
            // emptied first so items from an earlier tap are not kept.
            if (DeviceUtils.mediaItems.size() > 0) {
                DeviceUtils.mediaItems.clear();
            }
            if (DeviceUtils.albums.size() == 0) {
                progressDialog.dismiss();
                Toast.makeText(context, "No Images...", Toast.LENGTH_SHORT).show();
                return;
            }

            int imageCount = DeviceUtils.albums.get(0).imageList.size();

            for (int j = 0; j < imageCount; j++) {
                int order = DeviceUtils.albums.get(0).imageList.get(j).selectionOrder;

                if (order >= 0) {

                    MediaItem item = new MediaItem();
                    // Takes the stored counter as this item's id and stores the next value, so ids
                    // keep rising across calls; e.g. a stored 5 gives two picked items ids 5 and 6
                    // and leaves 7 stored.
                    PreferenceManager.setIndexId((item.id = PreferenceManager.getIndexId()) + 1);
                    item.imageId = DeviceUtils.albums.get(0).imageList.get(j).imageId;
                    item.path = DeviceUtils.albums.get(0).imageList.get(j).imageUri.toString();
                    // Position -1 and the false flags give each item a fresh state; only the image
                    // id, URI and selection order come from the picked image.
                    item.position = -1;
                    item.isSelected = false;
                    item.selectionOrder = order;
                    item.isEdited = false;

                    if (encoder != null) encoder.addItem(item);
                    DeviceUtils.mediaItems.add(item);
                }
            }


            // With nothing picked the toast is shown and albums is kept, so the user can still
            // pick on this screen.
            if (DeviceUtils.mediaItems.size() == 0) {
                progressDialog.dismiss();
                Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
            } else {
                // albums is cleared only on the way out, after every picked image has been copied.
                if (DeviceUtils.albums.size() > 0) {
                    DeviceUtils.albums.clear();
                }

                Collections.sort(DeviceUtils.mediaItems, new ItemComparator());

                progressDialog.dismiss();
                Intent intent = new Intent(WeekMovieActivity.this, SelectImageActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity in the task, so back from
                // SelectImageActivity does not return here; finish() then ends this instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            // Keeps the main path below from running again after the fallback has finished.
            return;
        }

        try {
            if (DeviceUtils.mediaItems.size() > 0) {
                DeviceUtils.mediaItems.clear();
            }

            // With no album, loadImages found no images in the date range.
            if (DeviceUtils.albums.size() > 0) {
                int imageCount = DeviceUtils.albums.get(0).imageList.size();

                for (int j = 0; j < imageCount; j++) {
                    int order = DeviceUtils.albums.get(0).imageList.get(j).selectionOrder;

                    if (order >= 0) {

                        MediaItem item = new MediaItem();
                        PreferenceManager.setIndexId((item.id = PreferenceManager.getIndexId()) + 1);
                        item.imageId = DeviceUtils.albums.get(0).imageList.get(j).imageId;
                        item.path = DeviceUtils.albums.get(0).imageList.get(j).imageUri.toString();
                        item.position = -1;
                        item.isSelected = false;
                        item.selectionOrder = order;
                        item.isEdited = false;

                        // encoder is non-null here, since the IOException path returned before
                        // this point.
                        encoder.addItem(item);
                        DeviceUtils.mediaItems.add(item);
                    }
                }

                // Items are already copied into mediaItems, so albums can be cleared before
                // leaving.
                if (DeviceUtils.mediaItems.size() > 0) {
                    if (DeviceUtils.albums.size() > 0) {
                        DeviceUtils.albums.clear();
                    }

                    // Sorted after all items are added so they reach the next screen in
                    // getSortOrder order.
                    Collections.sort(DeviceUtils.mediaItems, new ItemComparator());

                    // isShowing guards the dismiss, so it is only called while the dialog is still
                    // on screen.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Intent intent = new Intent(WeekMovieActivity.this, SelectImageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();

                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, "No Images...", Toast.LENGTH_SHORT).show();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * Orders media items by getSortOrder, smallest first; compareTo on boxed Integers avoids the
     * overflow that subtracting two ints could cause, e.g. Integer.MIN_VALUE minus 1.
     * Collections.sort is stable, so items with equal sort orders keep their album order.
     */
    class ItemComparator implements Comparator<MediaItem> {
        public int compareItems(MediaItem itemA, MediaItem itemB) {
            Integer sortOrderA = itemA.getSortOrder();
            Integer sortOrderB = itemB.getSortOrder();
            return sortOrderA.compareTo(sortOrderB);
        }

        @Override
        public int compare(MediaItem o1, MediaItem o2) {
            return compareItems(o1, o2);
        }
    }

    /**
     * Sets up the process-wide ImageLoader singleton that loadImages passes to the grid adapter.
     * The weak memory cache lets cached bitmaps be reclaimed under memory pressure, and RGB_565
     * stores 2 bytes per pixel instead of 4, e.g. a 1000 by 1000 image takes about 2 MB rather
     * than 4 MB; images fade in over 400 ms.
     */
    private void initImageLoader() {
        // Configure and initialise the shared image loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .defaultDisplayImageOptions(
                        new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400))
                                .build())
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on while this activity lives; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_album_list);
        // context must be set before setupAlbumList, loadImages and makeVideo use it.
        context = this;

        // The loader is set up before loadImages hands it to the adapter.
        initImageLoader();

        revealBackground = (RevealBackgroundView) findViewById(R.id.vRevealBackground);
        revealBackground.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText("Weekend Photos");

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextClickListener);

        setupAlbumList();
        // Runs last, after the grid exists, because it attaches the adapter to albumList.
        loadImages();
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
}
