/*
 * Shows a one-page pager for choosing music, keeps the screen on while open, and switches to
 * landscape when the saved image mode is "landscape". onCreate reads the "mindex" extra, which
 * decides whether the toolbar gets the search menu, and passes it to the pager adapter. Tapping
 * the search item styles the SearchView and attaches a listener that sends each text change as a
 * local broadcast with action "searchmusic" and the text in the extra "message". Back, from the
 * system or the toolbar button, ends the activity with RESULT_CANCELED.
 */
package top.app.moviemaker.anniversaryvideomaker.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.fragment.TabPagerAdapter;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class AudioSelectActivity extends AppCompatActivity {

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    /**
     * Set to this activity in onCreate before setupViewPager runs, because both the adapter and
     * the LocalBroadcastManager lookup read it.
     */
    Context context;
    ImageButton backButton;
    Toolbar toolbar;
    /**
     * The pager's page count, always 1 here; it is only handed to TabPagerAdapter.
     */
    int pageCount = 1;

    /**
     * Needs context and the content view set first, so onCreate calls it last.
     */
    private void setupViewPager(int musicType) {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pageCount, context, musicType);
        viewPager.setAdapter(pagerAdapter);
        // The pager always opens on page 0. musicType only reaches the adapter, where 0 picks the
        // online music list and any other value the device's audio.
        viewPager.setCurrentItem(0);
    }

    private void setupBackButton() {
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);
    }

    /**
     * Built when the activity is constructed, so it already exists when setupBackButton attaches
     * it.
     */
    View.OnClickListener backClickListener = new BackClickListener();

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    /**
     * super.onBackPressed is not called, so the result set here is the one the caller receives
     * when finish runs.
     */
    @Override
    public void onBackPressed() {
        // The toolbar back button also ends here.
        setResult(RESULT_CANCELED);
        finish();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onDestroy, so the screen stays on only while this activity exists.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Any other mode leaves the orientation as the manifest or system chooses.
        if (PreferenceManager.getImageMode().equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_music_list);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The listener is attached before any menu is inflated and reacts only to action_search.
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());

        setupBackButton();

        // The menu is cleared in both branches. Only a non-zero "mindex" then hands
        // R.menu.select_music to toolbar.inflateMenu; 0 is also the value when the extra is missing.
        int musicType = getIntent().getIntExtra("mindex", 0);
        if (musicType != 0) {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.select_music);
        } else {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
        }

        setupViewPager(musicType);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // This styling runs again on every tap of the search item, and each run replaces the
            // query listener with a new one.
            if (item.getItemId() == R.id.action_search) {
                MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                // search_src_text and search_plate are ids of the support SearchView's internal
                // text field and background.
                SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
                searchAutoComplete.setHintTextColor(Color.WHITE);
                searchAutoComplete.setTextColor(Color.WHITE);
                View searchPlate = searchView.findViewById(R.id.search_plate);
                searchPlate.setBackgroundColor(getResources().getColor(R.color.primary_color));
                searchView.setQueryHint("Search Music");
                searchView.setOnQueryTextListener(new SearchQueryListener());
            }
            // Returning true marks every menu click as handled, including ids other than
            // action_search.
            return true;
        }

        class SearchQueryListener implements SearchView.OnQueryTextListener {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit handles nothing; only onQueryTextChange broadcasts.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Intent intent = new Intent("searchmusic");
                // Concatenating with "" turns a null query into the text "null". A cleared field
                // sends an empty message.
                String message = "" + query;
                intent.putExtra("message", message);
                // Only receivers in this app registered for "searchmusic" get it. Returning false
                // leaves the SearchView's default handling in place.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                return false;

            }
        }
    }
}
