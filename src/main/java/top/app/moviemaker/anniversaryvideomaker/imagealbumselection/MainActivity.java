/*
 * Home screen activity of a video-making app. onCreate first asks for storage permission, then
 * loads an ffmpeg binary and marks it executable, wires the toolbar menu and the two main buttons,
 * and clears old scratch images before a background task copies the bundled music and theme assets
 * into an app folder on external storage. When the installed version code changes, the stored
 * version is updated, an alarm is enabled, and the Themes folder is deleted unless the stored
 * version is 33, so themes are copied again. Several helpers share appFolderPath and fill it only
 * while it is still null; onResume recomputes it and resets the shared selection state in
 * DeviceUtils and PreferenceManager. Both buttons show the shared interstitial first when it is
 * loaded and navigate only once it is dismissed.
 */
package top.app.moviemaker.anniversaryvideomaker.imagealbumselection;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;

import images.tovide.drawerview.BaseActivity;
import images.tovide.drawerview.GlobalMenuView.OnGlobalMenuHeaderClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.AlbumListActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.SettingsActivity;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.FFmpegBinary;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.FfmpegListener;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.FfmpegManager;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.error.FfmpegLoadException;
import top.app.moviemaker.anniversaryvideomaker.schedular.SAlarmReceiver;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.ImageSizeCalculator;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class MainActivity extends BaseActivity implements OnGlobalMenuHeaderClickListener {
    /**
     * Set to this activity in onCreate and later passed to the alarm receiver when the version
     * code changes.
     */
    static Context appContext;
    int pickerMode = 1;
    /**
     * Root of the app folder on external storage. The folder helpers fill it when it is still
     * null, and onResume recomputes it each time the activity resumes.
     */
    String appFolderPath = null;
    ImageLoader imageLoader;
    ImageView createButton;
    Toolbar mainToolbar;
    ImageView myCreationButton;
    View.OnClickListener createClickListener = new CreateClickListener();
    Process chmodProcess = null;
    private NativeAd nativeAd;

    /**
     * Copies one file from the assets "music/" folder into destinationDir in 1024-byte chunks. A
     * file that already exists at the target is kept as it is and is not rewritten, so repeated
     * calls only add files that are missing.
     */
    private void copyMusicAsset(String assetFile, String destinationDir) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = this.getAssets().open("music/" + assetFile);
            File file = new File(destinationDir + "/" + assetFile);
            if (!(file.exists())) {
                out = new FileOutputStream(destinationDir + "/" + assetFile);

                byte buffer[] = new byte[1024];
                int read;

                // read returns -1 at end of stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            }

        } catch (IOException ex) {
            // failed to copy: the part written is removed, so a later start copies it again
            if (out != null) {
                new File(destinationDir + "/" + assetFile).delete();
            }
        } finally {
            // Closing again here covers the exception path; Closeable.close on a stream that is
            // already closed has no effect.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Deletes depth-first, so a directory is emptied before its own delete is tried. The walk
     * stops and returns false at the first entry that cannot be deleted, which leaves the
     * remaining entries in place. A plain file is deleted directly, and a path that does not exist
     * yields false.
     */
    public static boolean deleteDirectory(File path) {
        if (path.isDirectory()) {
            for (String s : path.list()) {
                if (!deleteDirectory(new File(path, s))) {
                    return false;
                }
            }
        }
        return (path.delete());
    }

    /**
     * Works the same way as copyMusicAsset, but reads from the assets "themes/" folder instead.
     */
    private void copyThemeAsset(String assetFile, String destinationDir) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = this.getAssets().open("themes/" + assetFile);
            File file = new File(destinationDir + "/" + assetFile);
            if (!(file.exists())) {
                out = new FileOutputStream(destinationDir + "/" + assetFile);

                byte buffer[] = new byte[1024];
                int read;

                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            }

        } catch (IOException ex) {
            // failed to copy: the part written is removed, so a later start copies it again
            if (out != null) {
                new File(destinationDir + "/" + assetFile).delete();
            }
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Uses the same recursive delete-and-stop-on-first-failure logic as deleteDirectory.
     */
    public static boolean deleteThemeDirectory(File path) {
        if (path.isDirectory()) {
            for (String s : path.list()) {
                if (!deleteThemeDirectory(new File(path, s))) {
                    return false;
                }
            }
        }
        return (path.delete());
    }

    /**
     * Builds a native ad from the placement id held in a string resource and requests it. Of the
     * listener callbacks, only onAdLoaded does anything: it renders the ad into the layout.
     */
    private void loadNativeAd() {
        nativeAd = new NativeAd(this, getResources().getString(R.string.fb_native_full));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if (MainActivity.this != null) {
                    // Render the Native Ad
                    NativeAdViewAttributes attributes = new NativeAdViewAttributes()
                            .setBackgroundColor(Color.BLACK)
                            .setTitleTextColor(Color.WHITE)
                            .setDescriptionTextColor(Color.LTGRAY)
                            .setButtonColor(Color.WHITE)
                            .setButtonTextColor(Color.BLACK);
                    // The ad is rendered with a dark colour scheme and added at full width and 800
                    // pixels high. Each successful load adds one more view to native_ad_container.
                    View adView = NativeAdView.render(MainActivity.this, nativeAd, attributes);
                    LinearLayout nativeAdContainer = (LinearLayout) MainActivity.this.findViewById(R.id.native_ad_container);
                    nativeAdContainer.addView(adView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 800));
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });
        // Request an ad
        nativeAd.loadAd();

    }

    /**
     * Attaches the create listener and the my-creation listener. An intent that carries
     * createmore=1 opens the album list straight away, skipping the home screen.
     */
    private void setupButtons() {
        this.createButton = (ImageView) this.findViewById(R.id.ivBtnCreate);
        this.createButton.setOnClickListener(createClickListener);

        if (this.getIntent() != null) {
            if (this.getIntent().getIntExtra("createmore", 0) == 1) {
                this.openAlbumList();
            }
        }
        myCreationButton = (ImageView) findViewById(R.id.mycreation);
        myCreationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the shared interstitial is loaded, it is shown and the creations screen
                // opens only once the ad is dismissed; the ad is also reloaded at that point for
                // next time. Setting the listener replaces any earlier listener on the same shared
                // ad object. When no ad is loaded, the creations screen opens at once.
                if (VideoMakerApplication.fbInterstitialOne.isAdLoaded()) {
                    VideoMakerApplication.showFbInterstitialOne(MainActivity.this);
                    VideoMakerApplication.fbInterstitialOne.setAdListener(new AbstractAdListener() {
                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            super.onInterstitialDismissed(ad);
                            VideoMakerApplication.fbInterstitialOne.loadAd();
                            Intent i = new Intent(getApplicationContext(), mycreation.class);
                            startActivity(i);

                        }
                    });
                } else {
                    Intent i = new Intent(getApplicationContext(), mycreation.class);
                    startActivity(i);

                }
            }
        });
    }

    /**
     * Runs only while isMusicFolderReady reports false. It lists every asset under "music" and
     * copies each one into appFolderPath/music. Files that already exist there are skipped by
     * copyMusicAsset.
     */
    private void copyMusicAssets() {
        if (!this.isMusicFolderReady()) {
            if (appFolderPath == null) {
                appFolderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            }

            String toPath = appFolderPath + "/music";
            String[] files = null;

            try {
                files = this.getAssets().list("music");
            } catch (IOException e) {
                e.printStackTrace();
            }

            for (String fileName : files) {
                this.copyMusicAsset(fileName, toPath);
            }
        }
    }

    /**
     * Runs only while isThemesFolderReady reports false. A .nomedia file is written first so the
     * Android media scanner ignores the theme images, and then each asset under "themes" is copied
     * into appFolderPath/Themes.
     */
    private void copyThemeAssets() {
        if (!this.isThemesFolderReady()) {
            if (appFolderPath == null) {
                appFolderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            }

            String toPath = appFolderPath + "/Themes";

            // The Themes folder exists by this point, because isThemesFolderReady creates it when
            // it is missing.
            File noMedia = new File(new File(toPath), ".nomedia");
            try {
                if (!noMedia.exists()) {
                    noMedia.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String[] files = null;
            try {
                files = this.getAssets().list("themes");
            } catch (IOException e) {
                e.printStackTrace();
            }

            for (String fileName : files) {
                this.copyThemeAsset(fileName, toPath);
            }
        }
    }

    /**
     * When the music folder is missing, it is created together with a .nomedia file and the method
     * returns false, so a copy follows. Otherwise the folder counts as ready only when it holds
     * exactly two entries. For example, .nomedia plus one track gives 2 and returns true; .nomedia
     * alone gives 1 and returns false, and so does a count of 3.
     */
    private Boolean isMusicFolderReady() {
        if (appFolderPath == null) {
            appFolderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }

        File destination = new File(appFolderPath + "/music");

        if (!destination.exists()) {
            destination.mkdirs();

            try {
                File noMedia = new File(destination, ".nomedia");
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else if (destination.list().length == 2)
            return true;
        else
            return false;
    }

    /**
     * When the Themes folder is missing, it is created together with a .nomedia file and the
     * method returns false. A folder that already exists counts as ready once it holds at least
     * one entry, and the .nomedia file counts as an entry.
     */
    private Boolean isThemesFolderReady() {
        if (appFolderPath == null) {
            appFolderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }

        File destination = new File(appFolderPath + "/Themes");

        if (!destination.exists()) {
            destination.mkdirs();

            try {
                File noMedia = new File(destination, ".nomedia");
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            if (destination.list().length > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Recursively removes the QyzxcTmp subfolder of the app folder.
     */
    private void deleteTempFolder() {
        File tmpDestination = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp");
        deleteDirectory(tmpDestination);
    }

    /**
     * Removing the Themes folder makes isThemesFolderReady return false on its next check, so
     * copyThemeAssets puts the themes back.
     */
    private void deleteThemesFolder() {
        File themesFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/Themes");
        deleteThemeDirectory(themesFolder);
    }

    /**
     * Targets the "temp" folder at the root of external storage, not the app folder. Only the
     * files one level down are deleted. If a subfolder is left inside, the final delete returns
     * false and the folder stays.
     */
    private void clearTempFolder() {
        File tempFolder = new File(Environment.getExternalStorageDirectory() + "/temp");

        if (tempFolder.exists()) {
            File[] files = tempFolder.listFiles();

            if (files != null) {
                for (File tempFile : files) {
                    tempFile.delete();
                }
            }

            tempFolder.delete();
        }
    }

    /**
     * Deletes only .jpg and .png files that sit directly in the app folder. Subfolders such as
     * music and Themes are not touched.
     */
    private void deleteImageFiles() {
        File appFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name));

        if (appFolder.exists()) {
            File[] files = appFolder.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png"))
                        file.delete();
                }
            }
        }
    }

    /**
     * Creates the app folder when it is missing. If the folder exists, the .jpg files at its top
     * level are deleted.
     */
    private void clearOutputFolder() {
        if (appFolderPath == null) {
            appFolderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }

        File folder = new File(appFolderPath);

        if (!folder.exists()) {
            folder.mkdirs();
        } else if (folder.exists()) {
            File[] files = folder.listFiles();

            if (files != null) {
                for (File tempFile : files) {
                    if (tempFile.getName().endsWith(".jpg"))
                        tempFile.delete();
                }
            }
        }
    }

    /**
     * Images are cached both in memory and on disk. RGB_565 stores 2 bytes per pixel instead of
     * the 4 used by ARGB_8888, which halves bitmap memory. Images fade in over 400 ms.
     * WeakMemoryCache lets the garbage collector reclaim cached bitmaps when memory is short.
     */
    private void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400))
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * A load failure surfaces as FfmpegLoadException. onCreate catches it, and in that case the
     * toolbar, button and cleanup setup that follows is skipped.
     */
    private void initFfmpeg() throws FfmpegLoadException {
        FfmpegManager.getInstance(this).loadBinary(new FfmpegLogger());
    }

    /**
     * Logs failure and progress text from the ffmpeg loader at error level under the tag "ffmpeg".
     * The other callbacks do nothing.
     */
    class FfmpegLogger implements FfmpegListener {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String result) {
            Log.e("ffmpeg", result);
        }

        @Override
        public void onMessage(String result) {
            Log.e("ffmpeg", result);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onStart() {
        }
    }

    /**
     * Passes the screen width and height as the launch location. The create button, by contrast,
     * passes the centre of the button.
     */
    void openAlbumList() {
        AlbumListActivity.launch(new int[]{DeviceUtils.getScreenWidth(), DeviceUtils.getScreenHeight()}, this, 0);
        overridePendingTransition(0, 0);
    }

    /**
     * Below API 23, permissions are granted at install time, so the method returns true. From API
     * 23 on, both permissions are requested only when neither is held yet, and 201 is the request
     * code matched in onRequestPermissionsResult. If either permission is already granted, the
     * method returns true.
     */
    boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
            return false;
        } else
            return true;
    }

    /**
     * Back sends the user to the launcher's home screen and finishes this activity, rather than
     * returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main_view);
        // appContext is set before anything else, so the version-change branch below can pass it
        // to the alarm.
        appContext = this;
        loadNativeAd();
        // Without permission, onCreate stops after the ad request. The permission result then
        // starts a new MainActivity, which runs this setup again.
        if (this.checkStoragePermission()) {
            try {
                this.initFfmpeg();

                // make the ffmpeg binary executable
                try {
                    // Runs chmod 755 on the ffmpeg binary so that it can be executed, and waits
                    // for chmod to finish before the setup goes on.
                    String[] args = {"/system/bin/chmod", "755", FFmpegBinary.getBinaryPath(this)};
                    ProcessBuilder processBuilder = new ProcessBuilder(args);
                    Process process = processBuilder.start();
                    try {
                        process.waitFor();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    process.destroy();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mainToolbar = (Toolbar) findViewById(R.id.maintoolbar);
                mainToolbar.setOnMenuItemClickListener(new MenuItemListener());
                mainToolbar.inflateMenu(R.menu.menu_main);

                try {
                    PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                    int currentVersionCode = packageInfo.versionCode;
                    // Example: a stored version of 33 with a current version of 34 keeps the
                    // themes, saves 34 and enables the alarm. A stored version of 30 also deletes
                    // the Themes folder, so the copy task reinstalls it.
                    if (PreferenceManager.getVersionCode() != currentVersionCode) {
                        if (PreferenceManager.getVersionCode() != 33) {
                            this.deleteThemesFolder();
                        }
                        PreferenceManager.setVersionCode(currentVersionCode);
                        SAlarmReceiver alarm = new SAlarmReceiver();
                        alarm.enable(appContext);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // A stored square width of 0 means the image sizes have not been computed yet.
                // They are derived from the theme's action bar height; getDimensionPixelSize
                // returns -1 when that attribute is absent.
                if (PreferenceManager.getSquareWidth() == 0) {
                    TypedArray styledAttributes = this.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                    int actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);
                    ImageSizeCalculator.calculateSizes(actionBarHeight);
                }


                this.initImageLoader();
                this.setupButtons();

                // run() is called directly, so the deletions happen on the main thread before
                // onCreate returns. Only the asset copy that follows moves to a background thread,
                // which keeps the cleanup ahead of the copy.
                new TempCleanupRunnable().run();

            } catch (FfmpegLoadException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the keep-screen-on flag that onCreate added.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onGlobalMenuHeaderClick(View v) {
        // drawerLayout comes from BaseActivity; clicking the menu header just closes the drawer.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 201: {
                // A new MainActivity is started only when both the write and the read permission
                // were granted; this instance is not finished. Any other outcome shows a toast and
                // leaves the setup undone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Permission not granted...",
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    /**
     * Each return to the home screen starts a fresh project. The shared static lists in
     * DeviceUtils are emptied, the photo count is set to zero, and the stored counter, crop index,
     * index id and music flag are reset.
     */
    @Override
    protected void onResume() {
        super.onResume();
        appFolderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        DeviceUtils.selectedPhotoCount = 0;

        if (DeviceUtils.albums.size() > 0)
            DeviceUtils.albums.clear();

        if (DeviceUtils.mediaItems.size() > 0)
            DeviceUtils.mediaItems.clear();

        if (DeviceUtils.editItems.size() > 0)
            DeviceUtils.editItems.clear();

        if (DeviceUtils.facebookItems.size() > 0)
            DeviceUtils.facebookItems.clear();

        if (DeviceUtils.selectedPhotos.size() > 0)
            DeviceUtils.selectedPhotos.clear();

        if (DeviceUtils.effectItems.size() > 0)
            DeviceUtils.effectItems.clear();

        if (DeviceUtils.pathList.size() > 0)
            DeviceUtils.pathList.clear();

        if (DeviceUtils.cachedObjects.size() > 0)
            DeviceUtils.cachedObjects.clear();

        PreferenceManager.setCounter(0);
        PreferenceManager.setCropIndex(0);
        PreferenceManager.setIndexId(0);
        PreferenceManager.setMusic(false);
    }

    /**
     * Handles the settings and share items. Returning true marks every menu click as handled,
     * including clicks on ids not matched here.
     */
    class MenuItemListener implements Toolbar.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_settings) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(intent);
            } else if (id == R.id.action_tellasfriend) {
                // The shared text is a store link built from this app's package name. Any
                // exception while starting the chooser is ignored.
                String shareBody = "Create your Video Story By - http://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName();
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareSub = getResources().getString(R.string.app_name) + " : ";
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    MainActivity.this.startActivity(Intent.createChooser(sharingIntent, "Share App Link..."));
                } catch (Exception e) {
                }
            }
            return true;
        }
    }

    /**
     * Uses the same ad gating as the my-creation button. Before the album list opens, the external
     * "temp" folder is cleared, and the launch location is the button's horizontal centre. For
     * example, a button at x=100 that is 200 wide gives x=200.
     */
    class CreateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (VideoMakerApplication.fbInterstitialOne.isAdLoaded()) {
                VideoMakerApplication.showFbInterstitialOne(MainActivity.this);
                VideoMakerApplication.fbInterstitialOne.setAdListener(new AbstractAdListener() {
                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        super.onInterstitialDismissed(ad);
                        VideoMakerApplication.fbInterstitialOne.loadAd();
                        clearTempFolder();

                        int[] startingLocation = new int[2];
                        createButton.getLocationOnScreen(startingLocation);
                        startingLocation[0] += createButton.getWidth() / 2;
                        AlbumListActivity.launch(startingLocation, MainActivity.this, 0);
                        overridePendingTransition(0, 0);

                    }
                });
            } else {
                clearTempFolder();

                int[] startingLocation = new int[2];
                createButton.getLocationOnScreen(startingLocation);
                startingLocation[0] += createButton.getWidth() / 2;
                AlbumListActivity.launch(startingLocation, MainActivity.this, 0);
                overridePendingTransition(0, 0);
            }

        }
    }

    /**
     * Copies music first and then themes, off the main thread. The result is always null, and the
     * pre- and post-execute hooks do nothing extra.
     */
    private class AssetCopyTask extends AsyncTask<Void, Long, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            MainActivity.this.copyMusicAssets();
            MainActivity.this.copyThemeAssets();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Cleans up in this order: top-level .jpg files in the app folder, then .jpg and .png files
     * there, then QyzxcTmp, then the external "temp" folder. After that it starts the background
     * asset copy.
     */
    class TempCleanupRunnable implements Runnable {
        @Override
        public void run() {
            MainActivity.this.clearOutputFolder();
            MainActivity.this.deleteImageFiles();
            MainActivity.this.deleteTempFolder();
            MainActivity.this.clearTempFolder();
            (new AssetCopyTask()).execute();
        }
    }

}
