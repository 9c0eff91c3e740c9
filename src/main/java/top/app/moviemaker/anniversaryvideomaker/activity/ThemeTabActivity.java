/*
 * Builds a theme screen: a one-page ViewPager of theme images, two tab labels with underlines, and
 * a theme spinner that filters ImageListFragment's static item list by theme name. setupContent
 * inflates the layout, binds views, builds the static ThemeSpinnerAdapter from the saved image
 * mode, and sets up the pager. It runs from onCreate after the orientation is locked, and again on
 * each configuration change. Tab clicks and page selection share resetTabStyles, which clears both
 * tabs before one is highlighted. The Universal Image Loader instance is set up once per activity,
 * handed to the pager adapter, and has its caches cleared in onDestroy.
 */
package top.app.moviemaker.anniversaryvideomaker.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.VideoMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.adapter.ThemeSpinnerAdapter;
import top.app.moviemaker.anniversaryvideomaker.fragment.ImageListFragment;
import top.app.moviemaker.anniversaryvideomaker.fragment.SinglePagerAdapter;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class ThemeTabActivity extends AppCompatActivity {

    SinglePagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Passed to SinglePagerAdapter as its page count.
     */
    int pageCount = 1;
    ImageLoader imageLoader;
    Context context;
    Toolbar toolbar;
    ImageButton backButton;
    TextView headerText, firstTab, secondTab;
    View firstUnderline, secondUnderline;
    /**
     * Static so other classes can reach the spinner and its adapter. Each setupContent run
     * replaces both.
     */
    public static Spinner themeSpinner;
    /**
     * One-letter layout code for ThemeSpinnerAdapter: "n", "p" or "l", chosen in bindViews.
     */
    static String layoutCode = "";
    public static ThemeSpinnerAdapter themeAdapter;
    View.OnClickListener backListener = new BackClickListener();
    View.OnClickListener firstTabListener = new FirstTabClickListener();
    View.OnClickListener secondTabListener = new SecondTabClickListener();
    int spinnerId = R.id.spinnerZ;
    ImageView allThemeImage;
    ImageView relatedImage;
    RelativeLayout allThemeLayout, relatedLayout;

    /**
     * Order matters: bindViews assigns themeSpinner and builds themeAdapter, and both are used
     * just below. The spinner gets its adapter and listener only in landscape; in other
     * orientations the tab code still shows or hides it.
     */
    private void setupContent() {
        setContentView(R.layout.activity_audio_list);
        context = this;
        // After a configuration change the loader already exists, so it is not configured again.
        // It is null only on first setup or after onDestroy.
        if (imageLoader == null) {
            initImageLoader();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bindViews();
        setupViewPager();

        if(PreferenceManager.getImageMode().equals("landscape")){
            themeSpinner.setAdapter(themeAdapter);
            themeSpinner.setOnItemSelectedListener(new SpinnerSelectListener());

        }
    }

    private void resetTabStyles() {
        // Puts both tabs back to black text with hidden underlines, so callers only need to
        // highlight the chosen tab.
        firstTab.setTextColor(Color.BLACK);
        firstUnderline.setVisibility(View.INVISIBLE);
        secondTab.setTextColor(Color.BLACK);
        secondUnderline.setVisibility(View.INVISIBLE);
    }

    private void bindViews() {
        headerText = (TextView) findViewById(R.id.tvHeader);

        firstTab = (TextView) findViewById(R.id.tvTabFirst);
        firstTab.setOnClickListener(firstTabListener);

        secondTab = (TextView) findViewById(R.id.tvTabSecond);
        secondTab.setOnClickListener(secondTabListener);

        firstUnderline = findViewById(R.id.vFirstUnderline);

        secondUnderline = findViewById(R.id.vSecondUnderline);

        themeSpinner = (Spinner) findViewById(R.id.spinnerZ);

        allThemeImage = (ImageView) findViewById(R.id.img_alltheme);

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls finish() directly, so onBackPressed and its setResult are not used on this
                // path.
                finish();
            }
        });

        relatedImage = (ImageView) findViewById(R.id.img_related);

        allThemeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These two handlers only swap the icon pair; they do not change the pager page or
                // the tab styles.
                relatedImage.setImageDrawable(getResources().getDrawable(R.drawable.related_non_select));
                allThemeImage.setImageDrawable(getResources().getDrawable(R.drawable.all_theme_select));
            }
        });

        relatedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relatedImage.setImageDrawable(getResources().getDrawable(R.drawable.related_select));
                allThemeImage.setImageDrawable(getResources().getDrawable(R.drawable.all_theme_non_select));
            }
        });

        // Hides a button held statically by VideoMakerActivity, so that field must already be set
        // when this screen is built.
        VideoMakerActivity.minimizeButton.setVisibility(View.GONE);

        allThemeLayout = (RelativeLayout) findViewById(R.id.rl_all_theme);
        relatedLayout = (RelativeLayout) findViewById(R.id.rl_releted);


        // The static adapter is rebuilt on every bind; ImageListFragment gives it the names.


            String orientation = PreferenceManager.getImageMode();
            // "square" maps to "n", "portrait" to "p", and any other mode, including "landscape",
            // to "l". For example, "portrait" gives "p".
            if (orientation.equals("square")) {
                layoutCode = "n";
            } else if (orientation.equals("portrait")) {
                layoutCode = "p";
            } else {
                layoutCode = "l";
            }
            // instaIndex 2 overrides the mode, so "portrait" with instaIndex 2 still ends as "n".
            if (VideoMakerActivity.instaIndex == 2) {
                layoutCode = "n";
            }
            themeAdapter = new ThemeSpinnerAdapter(this, layoutCode);

    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The pager opens on item 0, the adapter's only page.
        pagerAdapter = new SinglePagerAdapter(getSupportFragmentManager(), pageCount, context, imageLoader);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Both tabs are cleared first. A position other than 0 or 1 would leave both
            // unhighlighted.
            resetTabStyles();

            switch (position) {
                case 0:
                    allThemeLayout.setBackground (getResources().getDrawable(R.drawable.theme));
                    relatedLayout.setBackgroundColor(Color.TRANSPARENT);
                    firstTab.setTextColor(getResources().getColor(R.color.white));
                    secondTab.setTextColor(getResources().getColor(R.color.black));
                    // The spinner is shown only on page 0 and hidden on page 1. Tab clicks do not
                    // touch it themselves and rely on this callback firing.
                    if (themeSpinner != null) {
                        themeSpinner.setVisibility(View.VISIBLE);
                    }
                    firstUnderline.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    relatedLayout.setBackground (getResources().getDrawable(R.drawable.theme));
                    allThemeLayout.setBackgroundColor(Color.TRANSPARENT);
                    secondTab.setTextColor(getResources().getColor(R.color.white));
                    firstTab.setTextColor(getResources().getColor(R.color.black));
                    if (themeSpinner != null) {
                        themeSpinner.setVisibility(View.GONE);
                    }
                    secondUnderline.setVisibility(View.VISIBLE);
                    break;


            }
        }
    }

    private class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    private class FirstTabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Same styling as page 0 in onPageSelected, applied straight away on the click.
            resetTabStyles();
            firstUnderline.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(0);
            allThemeLayout.setBackground (getResources().getDrawable(R.drawable.theme));
            relatedLayout.setBackgroundColor(Color.TRANSPARENT);
            firstTab.setTextColor(getResources().getColor(R.color.white));
            secondTab.setTextColor(getResources().getColor(R.color.black));
        }

    }

    private class SecondTabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            resetTabStyles();

            secondUnderline.setVisibility(View.VISIBLE);

            // Asks the pager for page 1. Spinner visibility is left to PageChangeListener.
            viewPager.setCurrentItem(1);

            relatedLayout.setBackground (getResources().getDrawable(R.drawable.theme));
            allThemeLayout.setBackgroundColor(Color.TRANSPARENT);
            secondTab.setTextColor(getResources().getColor(R.color.white));
            firstTab.setTextColor(getResources().getColor(R.color.black));


        }

    }


    private class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The "Select Theme" entry restores the full list, and any other entry filters it.
            if (!themeSpinner.getSelectedItem().toString().equals("Select Theme")) {
                ArrayList items = new ArrayList<>();
                int itemCount = ImageListFragment.items.size();
                String theme = themeSpinner.getSelectedItem().toString();
                for (int i = 0; i < itemCount; i++) {
                    // Names are lowercased but the selected text is not, so matching is a
                    // case-sensitive substring test. For example, "love" keeps "Love Story" ("love
                    // story") and drops "Birthday", while "Love" would match neither.
                    if (ImageListFragment.items.get(i).themeName.toLowerCase().indexOf(theme) != -1) {
                        items.add(ImageListFragment.items.get(i));
                    }
                }
                // The fragment's adapter may not exist yet, so the filter result is dropped in
                // that case.
                if (ImageListFragment.adapter != null) {
                    ImageListFragment.adapter.setItems(items);
                }
            } else {
                if (ImageListFragment.adapter != null) {
                    ImageListFragment.adapter.setItems(ImageListFragment.items);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private void initImageLoader() {

        // Weak memory cache; images are cached in memory and on disk, decoded as RGB_565 (2 bytes
        // per pixel instead of ARGB_8888's 4), and shown with a 400 ms fade-in.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache()).defaultDisplayImageOptions(new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400)).build())
                .build();

		/*
		 * Initialize ImageLoader with configuration.
		 */
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);


    }

    @Override
    public void onBackPressed() {
        // Reports cancellation to the caller before closing.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // Rebuilds the whole screen: layout, views, listeners, pager and static spinner adapter.
        // The existing image loader is kept.
        setupContent();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both branches call setupContent; only the locked orientation differs. Landscape mode
        // locks landscape, and every other mode locks portrait.
        if(PreferenceManager.getImageMode().equals("landscape")){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setupContent();
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setupContent();
        }

        // Keeps the display on while this screen is open; onDestroy removes the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        if (imageLoader != null) {
            // Clears the shared singleton's disk and memory caches, then drops this activity's
            // reference so a later setup would configure it again.
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
            imageLoader = null;
        }
    }
}
