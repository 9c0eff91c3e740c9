/*
 * Sets up a screen that, once storage permission is granted, loads the ffmpeg binary and marks it
 * executable, runs one-time work when the installed version code changes, sizes images, configures
 * the shared image loader and fills a ViewPager with albums. Before the pager is built, a cleanup
 * runnable removes leftover images and temporary folders under the app's folder on external
 * storage, then starts an AsyncTask that copies bundled music and theme assets there off the main
 * thread. The folder helpers share the folderPath field; each fills it when it is null, and
 * onResume rebuilds it while also emptying the static lists in DeviceUtils and resetting several
 * saved counters. Without permission, onCreate skips all setup and leaves the outcome to the
 * permission callback.
 */
package top.app.moviemaker.anniversaryvideomaker.imagealbumselection;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.AlbumListActivity;
import top.app.moviemaker.anniversaryvideomaker.fragment.AlbumPagerAdapter;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.FFmpegBinary;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.FfmpegListener;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.FfmpegManager;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.error.FfmpegLoadException;
import top.app.moviemaker.anniversaryvideomaker.schedular.SAlarmReceiver;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.ImageSizeCalculator;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class mycreation extends AppCompatActivity {
    /**
     * Set to this activity in onCreate before setup, then handed to the pager adapter and the
     * alarm receiver.
     */
    static Context appContext;
    ViewPager viewPager;
    ImageLoader imageLoader;
    AlbumPagerAdapter pagerAdapter;
    /**
     * Passed unchanged to AlbumPagerAdapter; nothing here changes it from 1.
     */
    int layoutMode = 1;
    /**
     * Root of the app's folder on external storage, built from the app_folder_name string; null
     * until onResume or a folder helper fills it.
     */
    String folderPath = null;
    Process chmodProcess = null;
    ImageButton backButton;

    /**
     * Copies music first, then themes, on a background thread; each step does nothing when its
     * folder already counts as filled.
     */
    private class AssetCopyTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            copyMusic();
            copyThemes();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCopyDone(result);
        }

        protected void onCopyDone(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Copies one entry from the assets "themes" folder into destDir in 1 KB chunks, unless a file
     * with that name already exists there, so an existing file is never overwritten.
     */
    private void copyThemeAsset(String theme, String destDir) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The asset is opened before the existence check, so a missing asset throws before any
            // destination file is created.
            inputStream = getAssets().open("themes/" + theme);
            if (!new File(destDir + "/" + theme).exists()) {
                outputStream = new FileOutputStream(destDir + "/" + theme);
                byte[] buffer = new byte[1024];
                while (true) {
                    int length = inputStream.read(buffer);
                    // read returns -1 at end of stream; the check also stops on a zero-length
                    // read.
                    if (length <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, length);
                }
                outputStream.close();
                inputStream.close();
            }
        } catch (IOException e) {
            // the part written is removed, so a later start copies it again
            if (outputStream != null) {
                new File(destDir + "/" + theme).delete();
            }
        } finally {
            // Closes whichever streams were opened, which matters on the exception path; errors
            // while closing are ignored.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Depth-first: children are deleted before their directory, and the walk stops at the first
     * failure, returning false and leaving the rest in place. For example, if Themes/a.png cannot
     * be deleted, Themes itself stays. A plain file is deleted directly.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            for (String file : dir.list()) {
                if (!deleteRecursively(new File(dir, file))) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Same copy as copyThemeAsset, but the source is the assets "music" folder.
     */
    private void copyMusicAsset(String audioFile, String destDir) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = getAssets().open("music/" + audioFile);
            if (!new File(destDir + "/" + audioFile).exists()) {
                outputStream = new FileOutputStream(destDir + "/" + audioFile);
                byte[] buffer = new byte[1024];
                while (true) {
                    int length = inputStream.read(buffer);
                    if (length <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, length);
                }
                outputStream.close();
                inputStream.close();
            }
        } catch (IOException e) {
            // the part written is removed, so a later start copies it again
            if (outputStream != null) {
                new File(destDir + "/" + audioFile).delete();
            }
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Same depth-first delete as deleteRecursively, used here for the QyzxcTmp folder.
     */
    public static boolean deleteFileTree(File dir) {
        if (dir.isDirectory()) {
            for (String file : dir.list()) {
                if (!deleteFileTree(new File(dir, file))) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    private void initImageLoader() {
        // Builds the global ImageLoader with a weak-reference memory cache and defaults that cache
        // in memory and on disk, decode as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888)
        // and fade images in over 400 ms. This must run before setupViewPager, which hands the
        // loader to the adapter.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache()).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400)).build()).build();
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(config);
    }

    private void deleteThemesFolder() {
        // Removing the whole Themes folder makes hasThemes report it missing, so the next asset
        // copy writes every theme again.
        deleteRecursively(new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/Themes"));
    }

    /**
     * Deletes only top-level .jpg and .png files in the app folder; subfolders such as Themes and
     * music are untouched, and the suffix test is case-sensitive, so a ".JPG" file stays.
     */
    private void deleteImageFiles() {
        File appFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name));
        if (appFolder.exists()) {
            File[] files = appFolder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".jpg") || f.getName().endsWith(".png")) {
                        f.delete();
                    }
                }
            }
        }
    }

    private void deleteTempFolder() {
        // This folder sits at the storage root, not inside the app folder.
        File tempFolder = new File(Environment.getExternalStorageDirectory() + "/temp");
        if (tempFolder.exists()) {
            File[] files = tempFolder.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Only direct children are deleted; a non-empty subfolder survives, and then
                    // the folder itself cannot be deleted either.
                    f.delete();
                }
            }
            tempFolder.delete();
        }
    }

    private void deleteTmpFolder() {
        deleteFileTree(new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp"));
    }

    /**
     * A newly created folder is left empty. An existing one loses only its top-level .jpg files,
     * while .png files are left to deleteImageFiles.
     */
    private void prepareFolder() {
        // Built on demand because this can run before onResume has set the path.
        if (this.folderPath == null) {
            this.folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }
        File appFolder = new File(this.folderPath);
        if (!appFolder.exists()) {
            appFolder.mkdirs();
            return;
        }
        if (appFolder.exists()) {
            File[] files = appFolder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".jpg")) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Runs only when hasThemes reports no themes, then copies every entry in the assets "themes"
     * folder into Themes.
     */
    private void copyThemes() {
        if (!hasThemes()) {
            if (this.folderPath == null) {
                this.folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            }
            String destDir = this.folderPath + "/Themes";
            // hasThemes creates .nomedia only when it creates the folder, so an existing empty
            // folder gets the file here.
            File noMedia = new File(new File(destDir), ".nomedia");
            try {
                if (!noMedia.exists()) {
                    noMedia.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String[] files = null;
            try {
                files = getAssets().list("themes");
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String theme : files) {
                copyThemeAsset(theme, destDir);
            }
        }
    }

    /**
     * A missing folder is created with a .nomedia file and reported as empty. Otherwise the result
     * is true as soon as the folder holds any entry, and the .nomedia file counts as one.
     */
    private Boolean hasThemes() {
        if (this.folderPath == null) {
            this.folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }
        File f = new File(this.folderPath + "/Themes");
        if (!f.exists()) {
            f.mkdirs();
            try {
                new File(f, ".nomedia").createNewFile();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else if (f.list().length > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same flow as copyThemes for the music folder, without creating .nomedia here.
     */
    private void copyMusic() {
        if (!hasMusic()) {
            if (this.folderPath == null) {
                this.folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            }
            String destDir = this.folderPath + "/music";
            String[] files = null;
            try {
                files = getAssets().list("music");
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String audioFile : files) {
                copyMusicAsset(audioFile, destDir);
            }
        }
    }

    /**
     * Worked case: a missing folder is created with .nomedia (1 entry) and reported false, so
     * music is copied. With 3 entries the result is also false, so copyMusic runs again, but
     * copyMusicAsset skips files that already exist.
     */
    private Boolean hasMusic() {
        if (this.folderPath == null) {
            this.folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }
        File f = new File(this.folderPath + "/music");
        if (!f.exists()) {
            f.mkdirs();
            try {
                new File(f, ".nomedia").createNewFile();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else if (f.list().length == 2) {
            // The music folder counts as filled only when it holds exactly two entries
            return true;
        } else {
            return false;
        }
    }

    private void initFfmpeg() throws FfmpegLoadException {
        // Loads through the FfmpegManager singleton and reports through FfmpegLogger. A load
        // failure reaches onCreate's catch, which then skips the rest of the setup.
        FfmpegManager.getInstance(this).loadBinary(new FfmpegLogger());
    }

    private void setupViewPager() {
        // Needs the layout set and imageLoader initialised, which onCreate does first.
        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        this.pagerAdapter = new AlbumPagerAdapter(getSupportFragmentManager(), this.layoutMode, appContext, this.imageLoader);
        this.viewPager.setAdapter(this.pagerAdapter);
    }

    public void openAlbumList() {
        launchAlbumList();
    }

    void launchAlbumList() {
        // Passes the screen width and height plus request code 0; overridePendingTransition(0, 0)
        // turns off the switch animation.
        AlbumListActivity.launch(new int[]{DeviceUtils.getScreenWidth(), DeviceUtils.getScreenHeight()}, this, 0);
        overridePendingTransition(0, 0);
    }

    boolean hasStoragePermission() {
        // Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Either the write or the read grant is enough to go on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Asks for both permissions with request code 201 and returns false; the answer arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycreation);
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Must be set before setup, because the pager adapter and the alarm receiver receive it.
        appContext = this;
        if (hasStoragePermission()) {
            try {
                initFfmpeg();
                try {
                    // Make the ffmpeg binary executable
                    Process process = new ProcessBuilder(new String[]{"/system/bin/chmod", "755", FFmpegBinary.getBinaryPath(this)}).start();
                    try {
                        // waitFor blocks the UI thread until chmod exits; the exit code is not
                        // checked.
                        process.waitFor();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    process.destroy();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // Runs once for each new version code. A stored code of 33 keeps the Themes
                    // folder; any other differing stored code deletes it so themes are copied
                    // fresh. The new code is saved and the alarm receiver is enabled.
                    if (PreferenceManager.getVersionCode() != info.versionCode) {
                        if (PreferenceManager.getVersionCode() != 33) {
                            deleteThemesFolder();
                        }
                        PreferenceManager.setVersionCode(info.versionCode);
                        new SAlarmReceiver().enable(appContext);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // A zero square width means the sizes have never been computed. The action bar
                // height is passed in pixels, or -1 if the attribute is missing.
                if (PreferenceManager.getSquareWidth() == 0) {
                    ImageSizeCalculator.calculateSizes(obtainStyledAttributes(new int[]{android.R.attr.actionBarSize}).getDimensionPixelSize(0, -1));
                }
                initImageLoader();
                // run() is called directly, so the deletions happen on the main thread; only the
                // asset copy it starts runs in the background.
                new CleanupTask().run();
                setupViewPager();
            } catch (FfmpegLoadException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the keep-screen-on flag on the window as the screen is destroyed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 201:
                // Success requires both the write and the read result to be granted; anything else
                // shows a toast.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission not granted...", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // On success this starts MainActivity rather than repeating the setup in this
                    // activity.
                    startActivity(new Intent(this, MainActivity.class));
                    return;
                }
            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume so the folder helpers always use the current storage path.
        this.folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        // Clears the shared static selection state so a new creation starts empty; the size checks
        // only skip clearing lists that are already empty.
        DeviceUtils.selectedPhotoCount = 0;
        if (DeviceUtils.albums.size() > 0) {
            DeviceUtils.albums.clear();
        }
        if (DeviceUtils.mediaItems.size() > 0) {
            DeviceUtils.mediaItems.clear();
        }
        if (DeviceUtils.editItems.size() > 0) {
            DeviceUtils.editItems.clear();
        }
        if (DeviceUtils.facebookItems.size() > 0) {
            DeviceUtils.facebookItems.clear();
        }
        if (DeviceUtils.selectedPhotos.size() > 0) {
            DeviceUtils.selectedPhotos.clear();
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
        // Resets saved progress, crop position, index and music choice to their start values.
        PreferenceManager.setCounter(0);
        PreferenceManager.setCropIndex(0);
        PreferenceManager.setIndexId(0);
        PreferenceManager.setMusic(false);
    }

    /**
     * Order matters: the folder is created or trimmed first, stale images and temporary folders
     * are removed next, and the asset copy is started last, after every deletion has finished.
     */
    class CleanupTask implements Runnable {
        @Override
        public void run() {
            mycreation.this.prepareFolder();
            mycreation.this.deleteImageFiles();
            mycreation.this.deleteTmpFolder();
            mycreation.this.deleteTempFolder();
            new AssetCopyTask().execute();
        }
    }

    /**
     * Logs messages and failures at error level under the tag "ffmpeg"; start, success and finish
     * events are ignored.
     */
    class FfmpegLogger implements FfmpegListener {
        @Override
        public void onFinish() {
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onMessage(String s) {
            Log.e("ffmpeg", s);
        }

        @Override
        public void onFailure(String s) {
            Log.e("ffmpeg", s);
        }
    }
}
