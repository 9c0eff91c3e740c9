/*
 * Shows the drafts screen. onCreate configures the shared ImageLoader, adds a DraftListFragment
 * built with this activity and that loader into R.id.framefragment, centers the "My Drafts"
 * toolbar title and hides the next button. The back button leads to the default back handling.
 */
package top.app.moviemaker.anniversaryvideomaker.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.fragment.DraftListFragment;

public class DraftActivity extends AppCompatActivity {

    ImageLoader imageLoader;
    TextView titleView;
    ImageButton backButton;
    ImageButton nextButton;
    View.OnClickListener backClickListener = new DraftBackClickListener();

    /**
     * Uses the same settings as the album screen: weak memory cache, disk caching, RGB_565 bitmaps
     * and a 400 ms fade-in.
     */
    private void initImageLoader() {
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
        setContentView(R.layout.activity_draft);
        // Must run before the fragment is created, because the fragment receives imageLoader.
        initImageLoader();

        DraftListFragment draftListFragment = new DraftListFragment(this, imageLoader);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.framefragment, draftListFragment);
        transaction.commit();

        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText("My Drafts");

        // The cast requires the title's parent to be a Toolbar. CENTER gravity centers the title
        // in it.
        Toolbar.LayoutParams params = (Toolbar.LayoutParams) titleView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        titleView.setLayoutParams(params);

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        nextButton = (ImageButton) findViewById(R.id.ivBtnNextforsave);
        // GONE also frees the button's space in the toolbar, where INVISIBLE would keep it.
        nextButton.setVisibility(View.GONE);

    }

    class DraftBackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // This activity does not override onBackPressed, so the default back handling closes
            // it.
            onBackPressed();
        }
    }

}
