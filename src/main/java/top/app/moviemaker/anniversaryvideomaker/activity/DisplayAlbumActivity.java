/*
 * Lets the user browse one photo album in a two-tab pager and turns the selected images from every
 * album into MediaItems. Save runs ImageLoadTask: onPreExecute opens a VideoEncoder,
 * doInBackground builds items from each selection in DeviceUtils.albums and adds them to both the
 * encoder and DeviceUtils.mediaItems, and onPostExecute either clears the shared lists and starts
 * AlbumSortTask or shows a toast when the list is empty. AlbumSortTask sorts mediaItems by sort
 * order and replaces the task with AlbumListActivity. Back instead recounts this bucket's
 * selection, clears the image caches and returns RESULT_OK.
 */
package top.app.moviemaker.anniversaryvideomaker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydevo.tovideo.encoder.VideoEncoder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.fragment.MultiTabPagerAdapter;
import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class DisplayAlbumActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * The shared ImageLoader set up by initImageLoader. onDestroy sets it to null and onResume
     * rebuilds it.
     */
    ImageLoader imageLoader;
    /**
     * Index into DeviceUtils.albums, read from the "bucketid" extra and also given to the pager
     * adapter.
     */
    int bucketId;
    int tabCount = 2;
    ImageButton backButton;
    ImageButton saveButton;
    LinearLayout parentLayout;
    Context context;
    /**
     * Read from the "instaidx" extra and passed on to AlbumListActivity under the key "instaidxx".
     */
    int instaIndex = 0;
    ViewPager viewPager;
    MultiTabPagerAdapter pagerAdapter;
    View firstUnderline;
    View secondUnderline;
    TextView firstTabView;
    TextView secondTabView;

    ProgressDialog progressDialog;
    /**
     * Cleared after the first save tap, so further taps cannot start a second ImageLoadTask while
     * one runs. Given back when nothing was picked.
     */
    Boolean isSaveEnabled = true;

    private class ImageLoadTask extends AsyncTask<Void, Void, String> {

        /**
         * Created in onPreExecute and closed in onPostExecute on both branches.
         */
        VideoEncoder mediaStore = null;

        @Override
        protected String doInBackground(Void... unused) {

            // An ArrayIndexOutOfBoundsException ends the scan without notice. Items added before
            // it stay in mediaItems.
            try {
                // Scans every bucket, not only bucketId. An image counts as selected when
                // selectionOrder >= 0.
                int size = DeviceUtils.albums.size();
                for (int index = 0; index < size; index++) {
                    int innerSize = DeviceUtils.albums.get(index).imageList.size();
                    for (int i = 0; i < innerSize; i++) {
                        int selectionOrder = DeviceUtils.albums.get(index).imageList.get(i).selectionOrder;
                        if (selectionOrder >= 0) {
                            MediaItem item = new MediaItem();
                            // Each item takes the stored index id and writes back id + 1, so ids
                            // keep rising across saves. A stored 7 gives this item id 7 and leaves
                            // 8 for the next one.
                            item.id = PreferenceManager.getIndexId();
                            PreferenceManager.setIndexId(item.id + 1);
                            item.imageId = DeviceUtils.albums.get(index).imageList.get(i).imageId;
                            item.path = DeviceUtils.albums.get(index).imageList.get(i).imageUri.toString();
                            item.position = -1;
                            item.isEdited = false;
                            item.selectionOrder = selectionOrder;
                            item.isCropped = false;

                            // mediaItems is not cleared here, so new items are added after
                            // whatever it already holds.
                            mediaStore.addItem(item);
                            DeviceUtils.mediaItems.add(item);
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The branch depends on the size of the whole list, so items already in it also count.
            if (DeviceUtils.mediaItems.size() > 0) {
                if (DeviceUtils.albums.size() > 0) {
                    // The size checks only skip clearing lists that are already empty. albums is
                    // emptied here, which later sends onResume to its fallback path.
                    DeviceUtils.albums.clear();
                }
                if (DeviceUtils.effectItems.size() > 0) {
                    DeviceUtils.effectItems.clear();
                }
                if (DeviceUtils.pathList.size() > 0) {
                    DeviceUtils.pathList.clear();
                }
                if (DeviceUtils.cachedObjects.size() > 0) {
                    DeviceUtils.cachedObjects.clear();
                }
                if (mediaStore != null) {
                    mediaStore.close();
                }

                // Sorting runs in a second background task. Dismissing the dialog and navigating
                // happen in its onPostExecute, on the UI thread.
                AlbumSortTask task = new AlbumSortTask();
                task.execute();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
                // Turning save back on lets the user pick an image and tap save again.
                isSaveEnabled = true;
                if (mediaStore != null) {
                    mediaStore.close();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // An IOException from the encoder is only printed, and the task goes on to
                // doInBackground anyway.
                mediaStore = new VideoEncoder(context);
                mediaStore.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    class AlbumSortTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... unused) {
            // Sorts the shared list in place by getSortOrder, smallest first.
            Collections.sort(DeviceUtils.mediaItems, new AlbumComparator());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Intent intent = new Intent(DisplayAlbumActivity.this, AlbumListActivity.class);
            intent.putExtra("instaidxx", instaIndex);
            // NEW_TASK with CLEAR_TASK empties the back stack, so back from AlbumListActivity does
            // not return to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        }

        /**
         * A raw Comparator that casts both arguments to MediaItem. Any other element type throws
         * ClassCastException.
         */
        class AlbumComparator implements Comparator {
            public int compareItems(MediaItem object1, MediaItem object2) {
                // For sort orders 3 and 1 this returns a positive value, so the item with order 1
                // comes first.
                return Integer.valueOf(object1.getSortOrder()).compareTo(object2.getSortOrder());
            }

            @Override
            public int compare(Object object1, Object object2) {
                return compareItems((MediaItem) object1, (MediaItem) object2);
            }
        }
    }

    /**
     * Static so updateTitle can be called without an instance. It holds the view from the most
     * recent initViews, and updateTitle fails if initViews has not run yet.
     */
    static TextView titleView;

    public static void updateTitle() {
        // A selectedPhotoCount of 3 shows "Photos (3)".
        titleView.setText("Photos (" + DeviceUtils.selectedPhotoCount + ")");
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.toolbar_title);
        // Called right after binding, so the title shows the current count as soon as the screen
        // opens.
        updateTitle();

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        saveButton = (ImageButton) findViewById(R.id.ivBtnNextforsave);
        saveButton.setOnClickListener(saveClickListener);

        firstTabView = (TextView) findViewById(R.id.tvTabFirst);
        firstTabView.setOnClickListener(firstTabClickListener);

        secondTabView = (TextView) findViewById(R.id.tvTabSecond);
        secondTabView.setOnClickListener(secondTabClickListener);

        firstUnderline = findViewById(R.id.vFirstUnderline);
        secondUnderline = findViewById(R.id.vSecondUnderline);
    }

    /**
     * Sets both tabs to the unselected look. Every caller then highlights one tab.
     */
    @SuppressLint("WrongConstant")
    private void resetTabColors() {
        firstTabView.setTextColor(getResources().getColor(R.color.black));
        firstUnderline.setVisibility(View.INVISIBLE);
        secondTabView.setTextColor(getResources().getColor(R.color.black));
        secondUnderline.setVisibility(View.INVISIBLE);
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new MultiTabPagerAdapter(getSupportFragmentManager(), tabCount, this, imageLoader, bucketId);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Keeps the tab highlight in step with swipes. A tab click that changes the page also ends
        // up here.
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }

    View.OnClickListener backClickListener = new DisplayBackClickListener();
    View.OnClickListener firstTabClickListener = new FirstTabClickListener();
    View.OnClickListener saveClickListener = new SaveClickListener();
    View.OnClickListener secondTabClickListener = new SecondTabClickListener();

    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // All clicks run on the UI thread, so clearing the flag right after execute stops a
            // second tap from starting another task.
            if (isSaveEnabled) {
                progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
                progressDialog.setMessage("Preparing...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                ImageLoadTask task = new ImageLoadTask();
                task.execute();
                isSaveEnabled = false;
            }
        }
    }

    class DisplayBackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finishWithSelection();
        }
    }

    class FirstTabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            resetTabColors();
            firstTabView.setTextColor(getResources().getColor(R.color.primary_color));
            firstUnderline.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(0);
        }
    }

    class SecondTabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            resetTabColors();
            secondTabView.setTextColor(getResources().getColor(R.color.primary_color));
            secondUnderline.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(1);
        }
    }

    private void finishWithSelection() {

        // Album state 0 becomes 1 on the first exit. Any other value is left as it is.
        if (PreferenceManager.getAlbumState() == 0) {
            PreferenceManager.setAlbumState(1);
        }
        // Recounts this bucket's selection. selectionOrder values 0, -1 and 2 give selectedCount
        // 2. Throws if albums has no bucketId entry.
        int size = DeviceUtils.albums.get(bucketId).imageList.size();
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (DeviceUtils.albums.get(bucketId).imageList.get(i).selectionOrder >= 0) {
                count++;
            }
        }
        DeviceUtils.albums.get(bucketId).selectedCount = count;
        // Clears both caches of the shared loader before returning, the same as onDestroy does.
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            resetTabColors();
            if (position == 0) {
                firstTabView.setTextColor(getResources().getColor(R.color.primary_color));
                firstUnderline.setVisibility(View.VISIBLE);

            } else if (position == 1) {
                secondTabView.setTextColor(getResources().getColor(R.color.primary_color));
                secondUnderline.setVisibility(View.VISIBLE);

            } else {
                // Any other position leaves both tabs unhighlighted and does not refresh the
                // adapter.
                return;
            }
            // Asks the adapter to refresh on every tab change.
            pagerAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @Override
    public void onBackPressed() {
        finishWithSelection();
    }

    private void animateParentIn() {
        // Starts one screen width to the left, then slides into place over 300 ms after a 300 ms
        // delay.
        parentLayout.setTranslationX(-DeviceUtils.getScreenWidth());
        parentLayout.animate().translationX(0).setDuration(300).setStartDelay(300);
    }

    private void initImageLoader() {
        // Uses a weak memory cache, memory and disk caching, RGB_565 bitmaps and a 400 ms fade-in
        // as the default display options.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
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

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_display_album);
        context = this;
        Intent intent = getIntent();
        // Defaults to 0 when missing. It is used as an index into albums.
        bucketId = intent.getIntExtra("bucketid", 0);
        instaIndex = intent.getIntExtra("instaidx", 0);

        parentLayout = (LinearLayout) findViewById(R.id.llParentView);
        // The layout is moved off-screen before the views are bound, so it is not seen before the
        // slide begins.
        animateParentIn();
        initViews();
        initImageLoader();

        // Concatenating with "" turns a null mode into "null". Any value other than "square" or
        // "portrait", null included, shows "ONLY LANDSCAPE".
        String orientation = "" + PreferenceManager.getImageMode();
        if (orientation.equals("square")) {
            firstTabView.setText("ONLY SQUARE");
        } else if (orientation.equals("portrait")) {
            firstTabView.setText("ONLY PORTRAIT");
        } else {
            firstTabView.setText("ONLY LANDSCAPE");
        }

        secondTabView.setText("ALL");
        // Runs after initImageLoader because the adapter receives imageLoader, and after initViews
        // because the page listener uses the tab views.
        setupViewPager();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
            imageLoader = null;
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

    @SuppressLint("WrongConstant")
    @Override
    protected void onResume() {
        super.onResume();
        // If the bucket is gone, for instance after a save cleared albums, the activity gives
        // way to a fresh AlbumListActivity task. Otherwise the loader is rebuilt only if it was
        // nulled.
        try {
            // throws if the album list no longer holds this bucket
            String title = DeviceUtils.albums.get(bucketId).name;
            // The loader is rebuilt here only when onDestroy has set it to null while the bucket
            // still exists.
            if (imageLoader == null) {
                initImageLoader();
            }
        } catch (Exception exception) {
            Intent intent = new Intent(context, AlbumListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

}
