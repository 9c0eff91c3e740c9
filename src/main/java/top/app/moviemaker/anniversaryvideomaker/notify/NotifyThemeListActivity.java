/*
 * Shows three pages of theme images for a notification message or for a default prompt. It fetches
 * theme names from a SOAP web service and downloads a chosen theme's images to external storage.
 * onCreate derives a keyword from the message and runs ThemeListTask, which fills the static
 * themeList and then builds the view pager; the pager's fragments read themeList and
 * selectedPosition directly. downloadTheme starts a two-step ThemeDownloadTask chain, coordinated
 * through the shared downloadStep field. The last step sends a local broadcast so the matching
 * fragment marks the item as downloaded. Once a theme is selected, the next button opens album
 * selection.
 */
package top.app.moviemaker.anniversaryvideomaker.notify;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.ParseAnalytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.AlbumListActivity;
import top.app.moviemaker.anniversaryvideomaker.models.ThemeItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class NotifyThemeListActivity extends AppCompatActivity {
    /**
     * Shared with the pager fragments. ThemeListTask fills it on a background thread, and the
     * fragments read it only after setupViewPager runs in onPostExecute. It is replaced only when
     * the network is available, so otherwise it keeps any earlier value or stays null.
     */
    public static ArrayList<ThemeItem> themeList;
    /**
     * -1 means no theme is selected. updateNextButton hides the next button while it is -1.
     */
    public static int selectedPosition = -1;
    ViewPager viewPager;
    Context context;
    ThemePagerAdapter pagerAdapter;
    /**
     * Three pages. setupViewPager maps image mode "square" to page 0, "portrait" to 1 and anything
     * else to 2.
     */
    int pageCount = 3;
    ImageButton backButton, nextButton;
    TextView headerText;
    TextView firstTab, secondTab, thirdTab;
    View firstUnderline, secondUnderline, thirdUnderline;
    View.OnClickListener backListener = new BackClickListener();
    ImageLoader imageLoader;
    Toolbar toolbar;
    ProgressDialog progressDialog;

    View.OnClickListener firstTabListener = new FirstTabClickListener();
    View.OnClickListener nextListener = new NextClickListener();
    String themeKeyword;
    /**
     * Which file of the two-step download chain the next ThemeDownloadTask fetches: 0 for the
     * first, 1 for the second.
     */
    int downloadStep = 0;
    View.OnClickListener secondTabListener = new SecondTabClickListener();

    View.OnClickListener thirdTabListener = new ThirdTabClickListener();

    /**
     * Clears all tab highlights, so exactly one tab can then be highlighted.
     */
    private void resetTabs() {
        firstTab.setTextColor(Color.BLACK);
        firstUnderline.setVisibility(View.INVISIBLE);
        secondTab.setTextColor(Color.BLACK);
        secondUnderline.setVisibility(View.INVISIBLE);
        thirdTab.setTextColor(Color.BLACK);
        thirdUnderline.setVisibility(View.INVISIBLE);
    }

    /**
     * Must run before setupViewPager and before any fragment calls updateNextButton, because those
     * use the views bound here.
     */
    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);
        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextListener);
        headerText = (TextView) findViewById(R.id.tvHeader);
        headerText.setText("Themes");
        firstTab = (TextView) findViewById(R.id.tvTabFirst);
        firstTab.setOnClickListener(firstTabListener);
        secondTab = (TextView) findViewById(R.id.tvTabSecond);
        secondTab.setOnClickListener(secondTabListener);
        thirdTab = (TextView) findViewById(R.id.tvTabThird);
        thirdTab.setOnClickListener(thirdTabListener);
        firstUnderline = findViewById(R.id.vFirstUnderline);
        secondUnderline = findViewById(R.id.vSecondUnderline);
        thirdUnderline = findViewById(R.id.vThirdUnderline);
    }

    /**
     * Fragments read themeList when their views are created, so this runs only after the list is
     * loaded, or at once when offline. The initial page and its tab are highlighted by hand before
     * the page listener is attached.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ThemePagerAdapter(getSupportFragmentManager(), pageCount, context, imageLoader);
        viewPager.setAdapter(pagerAdapter);
        if (PreferenceManager.getImageMode().equals("square")) {
            resetTabs();
            viewPager.setCurrentItem(0);
            firstTab.setTextColor(getResources().getColor(R.color.primary_color));
            firstUnderline.setVisibility(View.VISIBLE);
        } else if (PreferenceManager.getImageMode().equals("portrait")) {
            resetTabs();
            viewPager.setCurrentItem(1);
            secondTab.setTextColor(getResources().getColor(R.color.primary_color));
            secondUnderline.setVisibility(View.VISIBLE);
        } else {
            resetTabs();
            viewPager.setCurrentItem(2);
            thirdTab.setTextColor(getResources().getColor(R.color.primary_color));
            thirdUnderline.setVisibility(View.VISIBLE);
        }
        // Attached after setCurrentItem, so the initial selection above does not go through
        // onPageSelected.
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * The cache holds bitmaps only through weak references. RGB_565 uses 2 bytes per pixel instead
     * of 4, and images fade in over 400 ms.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCache(
                        new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache()).defaultDisplayImageOptions(
                        new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400))
                                .build()
                ).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Stores the chosen thumbnail path for later screens. The button shows only while
     * selectedPosition is not -1.
     */
    public void updateNextButton(String path) {
        DeviceUtils.themeThumbPath = path;
        nextButton.setVisibility(selectedPosition == -1 ? View.GONE : View.VISIBLE);
    }

    public void downloadTheme(String themeName, int position) {
        if (DeviceUtils.isNetworkAvailable(context)) {
            // Resets the shared step, so every new download starts with the first file even if an
            // earlier chain failed halfway.
            downloadStep = 0;
            new ThemeDownloadTask(themeName, position).execute();
        } else {
            Toast.makeText(context, "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this screen is open; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_gifttheme_list);
        context = NotifyThemeListActivity.this;
        if (imageLoader == null) {
            initImageLoader();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bindViews();
        if (getIntent() != null & (getIntent().getStringExtra("message") != null)) {
            // Runs of whitespace collapse to one space, so split gives no empty words.
            String message = getIntent().getStringExtra("message").replaceAll("\\s+", " ");
            String[] words = message.split(" ");
            // Takes the second-to-last word, e.g. "New wedding themes" gives "wedding". Math.max
            // keeps a one-word message at index 0 instead of -1.
            themeKeyword = words[Math.max(words.length - 2, 0)].toLowerCase();
            DeviceUtils.notificationMessage = message;
            // Reports to Parse Analytics that the app was opened from this intent.
            ParseAnalytics.trackAppOpenedInBackground(getIntent());
        } else {
            String message = "Create  story with birthday themes";
            String[] words = message.split(" ");
            // The default text has a double space, giving six words with one empty; index 4 is
            // still "birthday".
            themeKeyword = words[words.length - 2].toLowerCase();
            DeviceUtils.notificationMessage = message;
        }
        if (DeviceUtils.isNetworkAvailable(context)) {
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // A fresh list, so reopening the screen does not append duplicates.
            themeList = new ArrayList<>();
            new ThemeListTask().execute();
        } else {
            setupViewPager();
            Toast.makeText(context, "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (imageLoader != null) {
            // Clears both disk and memory caches on every destroy, so cached theme images are
            // fetched again next time.
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
            imageLoader = null;
        }
    }

    class FirstTabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            resetTabs();
            firstTab.setTextColor(getResources().getColor(R.color.primary_color));
            firstUnderline.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(0);
        }
    }

    class NextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int[] location = new int[2];
            nextButton.getLocationOnScreen(location);
            // Passes the horizontal centre and the top edge of the next button to the next screen.
            location[0] += nextButton.getWidth() / 2;
            AlbumListActivity.launchForResult(location, NotifyThemeListActivity.this, 98, 11);
            // Turns off the default transition animation.
            overridePendingTransition(0, 0);
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int tabNo) {
            // Page indices outside 0 to 2 return early and skip the adapter refresh.
            resetTabs();
            if (tabNo == 0) {
                firstTab.setTextColor(getResources().getColor(R.color.primary_color));
                firstUnderline.setVisibility(View.VISIBLE);
            } else if (tabNo == 1) {
                secondTab.setTextColor(getResources().getColor(R.color.primary_color));
                secondUnderline.setVisibility(View.VISIBLE);
            } else if (tabNo == 2) {
                thirdTab.setTextColor(getResources().getColor(R.color.primary_color));
                thirdUnderline.setVisibility(View.VISIBLE);
            } else {
                return;
            }
            // Asks the pager adapter to refresh its pages after every page change.
            pagerAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    class SecondTabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            resetTabs();
            secondTab.setTextColor(getResources().getColor(R.color.primary_color));
            secondUnderline.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Handles one file of a theme download. doInBackground picks the file from the shared
     * downloadStep. After a successful step 0, onPostExecute starts a second task for step 1.
     * After step 1, it broadcasts the result. A failure at either step stops the chain and shows a
     * toast.
     */
    class ThemeDownloadTask extends AsyncTask<Void, Integer, Boolean> {
        ProgressDialog progressDialog = null;
        String themeName;
        int position;

        public ThemeDownloadTask(String themeName, int position) {
            // Lower-cased once, so URLs, file names and the prefix routing in onPostExecute all
            // use lower case.
            this.themeName = themeName.toLowerCase();
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            String urlToDownload = "";
            String themesDirectoryPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + context.getResources().getString(R.string.app_folder_name) + "/Themes";
            String outputFileName = null;
            switch (downloadStep) {
                case 0:
                    File themesDirectory = new File(themesDirectoryPath);
                    // The .nomedia marker, which hides the folder from the media scanner, is
                    // created only when the folder is first made. A failure to create it is
                    // ignored.
                    if (!themesDirectory.exists()) {
                        themesDirectory.mkdirs();
                        try {
                            File nomedia = new File(themesDirectoryPath, ".nomedia");
                            nomedia.createNewFile();
                        } catch (IOException ex) {
                        }
                    }
                    urlToDownload = "http://www.content-host.example/vm/themes/" + themeName + ".png";
                    outputFileName = themesDirectoryPath + "/" + themeName + ".png";
                    break;
                // Example: "thumb_x" first downloads "thumb_x.png", then "x.png".
                case 1:
                    // second download: the same theme without the thumb_ prefix
                    urlToDownload = "http://www.content-host.example/vm/themes/" + themeName.replace("thumb_", "") + ".png";
                    outputFileName = themesDirectoryPath + "/" + themeName.replace("thumb_", "") + ".png";
                    break;
            }
            try {
                // Refuses to write any output path that resolves outside the Themes folder. If
                // outputFileName is null, the File constructor throws, and the catch below returns
                // false.
                if (!isInsideDirectory(new File(themesDirectoryPath), new File(outputFileName))) {
                    return false;
                }
                URL url = new URL(urlToDownload);
                // This connection is used only to read the content length, which is -1 when the
                // server omits it. The bytes are read from a separate stream opened by
                // url.openStream().
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();
                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(outputFileName);
                try {
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress, when the server gives the length....
                        if (fileLength > 0) {
                            // Percent done, e.g. 51200 of 102400 bytes gives 50. total is a long,
                            // so total * 100 cannot overflow for large files.
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                    }
                    output.flush();
                } finally {
                    // Both streams are closed even when reading or writing throws.
                    output.close();
                    input.close();
                }
                return true;
            } catch (Exception e) {
                // Any failure, such as a network error, a bad URL or a write error, becomes false
                // and a toast.
                return false;
            }
        }

        private boolean isInsideDirectory(File directory, File file) throws IOException {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (downloadStep < 1) {
                    // Increments the shared step before the next task starts, so that task's
                    // doInBackground reads 1.
                    downloadStep += 1;
                    new ThemeDownloadTask(themeName, position).execute();
                } else {
                    Intent intent;
                    // Reset here so a later download starts at step 0.
                    downloadStep = 0;
                    // Routes by the first letter of the lower-cased name: "p" to
                    // "prefreshadapter", "l" to "lrefreshadapter" (the landscape fragment) and
                    // anything else to "nrefreshadapter".
                    if (themeName.startsWith("p")) {
                        intent = new Intent("prefreshadapter");
                    } else if (themeName.startsWith("l")) {
                        intent = new Intent("lrefreshadapter");
                    } else {
                        intent = new Intent("nrefreshadapter");
                    }
                    intent.putExtra("pos", position);
                    // The reported path is the step-0 file, whose name still keeps any "thumb_"
                    // prefix.
                    intent.putExtra("themeurl", Environment.getExternalStorageDirectory().getPath() + "/"
                            + context.getResources().getString(R.string.app_folder_name) + "/Themes/" + themeName + ".png");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // downloadStep is left unchanged here; downloadTheme resets it before the next
                // try.
                Toast.makeText(context, "File Download Error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task in the chain shows and dismisses its own horizontal progress dialog.
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Downloading Themes..");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (progressDialog != null) {
                progressDialog.setProgress(values[0]);
            }
        }
    }

    /**
     * Calls the SOAP method get_themelist_bythemename with themeKeyword and turns each returned
     * value into a ThemeItem in themeList. It returns false on any fault or error.
     */
    class ThemeListTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            SoapObject request = new SoapObject("ns_songlist", "get_themelist_bythemename");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            PropertyInfo property = new PropertyInfo();
            final String SOAP_ACTION = "ns_songlist/" + "get_themelist_bythemename";
            final String URL = "http://www.content-host.example/vm/ws_songlist.asmx";
            property.setName("name");
            property.setValue("" + themeKeyword);
            property.setType(String.class);
            request.addProperty(property);
            envelope.setOutputSoapObject(request);
            // Tells ksoap2 to build the request in the style that .NET web services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            try {
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                androidHttpTransport.call(SOAP_ACTION, envelope);
                try {
                    // A response that is not a SoapObject throws a ClassCastException, which the
                    // inner catch turns into false.
                    SoapObject response = (SoapObject) envelope.getResponse();
                    if (response == null) {
                        return false;
                    }
                    int count = response.getPropertyCount();
                    for (int i = 0; i < count; i++) {
                        // Each property of the response is taken as one theme name.
                        String name = "" + response.getProperty(i).toString();
                        ThemeItem item = new ThemeItem();
                        item.themeName = name;
                        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                                + context.getResources().getString(R.string.app_folder_name) + "/Themes/" + name + ".png");
                        // A PNG already on disk is used locally and needs no download; otherwise
                        // the item points to the remote image and is marked for download.
                        if (file.exists()) {
                            item.thumbPath = file.getAbsolutePath();
                            item.needsDownload = false;
                        } else {
                            item.thumbPath = "http://www.content-host.example/vm/themes/" + name + ".png";
                            item.needsDownload = true;
                        }
                        themeList.add(item);
                    }
                    return true;
                } catch (SoapFault ex) {
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (SocketTimeoutException ex) {
            } catch (IOException ex) {
            } catch (XmlPullParserException ex) {
            }
            // Reached after any caught fault or I/O or parse error, leaving whatever items were
            // added so far.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismisses the loading dialog that onCreate showed before starting this task.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!success) {
                Toast.makeText(context, "Error in Downloading File...", Toast.LENGTH_SHORT).show();
            }
            // Builds the pager even after a failure, so the tabs still appear, with an empty or
            // partial list.
            setupViewPager();
        }

        @Override
        protected void onPreExecute() {
        }
    }

    class ThirdTabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            resetTabs();
            thirdTab.setTextColor(getResources().getColor(R.color.primary_color));
            thirdUnderline.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(2);
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Acts like the system back key.
            onBackPressed();
        }
    }
}
