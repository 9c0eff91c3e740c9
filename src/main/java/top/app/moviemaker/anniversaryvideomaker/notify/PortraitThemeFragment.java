/*
 * Lists, top to bottom, the themes from NotifyThemeListActivity.themeList whose names begin with
 * "p", drawn by a ThemeListAdapter with portrait card sizing. Creating the view clears the shared
 * selection, builds the filtered list and adapter, and registers for local "prefreshadapter"
 * broadcasts until the view is destroyed. Each broadcast marks one filtered entry as downloaded,
 * stores the path it carries, and pushes the list back into the adapter so the row redraws.
 */
package top.app.moviemaker.anniversaryvideomaker.notify;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.models.ThemeItem;
import android.support.v4.content.LocalBroadcastManager;

@SuppressLint("ValidFragment")
public class PortraitThemeFragment extends Fragment {

    ThemeListAdapter adapter;
    RecyclerView recyclerView;
    /**
     * onCreateView casts this to NotifyThemeListActivity, so the context passed in must be that
     * activity.
     */
    Context context;
    ImageLoader imageLoader;
    /**
     * Holds the same ThemeItem objects as the shared themeList, so the receiver's changes show
     * through both lists.
     */
    ArrayList<ThemeItem> themes;
    private BroadcastReceiver refreshReceiver = new PortraitRefreshReceiver();

    public PortraitThemeFragment(Context context, ImageLoader loader) {
        super();
        this.context = context;
        this.imageLoader = loader;
    }

    /**
     * Must run after initViews because it sets the adapter on recyclerView; a null shared list
     * still gets an adapter, over an empty list.
     */
    private void loadPortraitThemes() {

        themes = new ArrayList<>();

        if (NotifyThemeListActivity.themeList != null) {
            int count = NotifyThemeListActivity.themeList.size();

            for (int i = 0; i < count; i++) {
                // Only a lowercase "p" matches; adapter positions are indices into this filtered
                // list, not into the shared one.
                if (NotifyThemeListActivity.themeList.get(i).themeName.startsWith("p")) {
                    themes.add(NotifyThemeListActivity.themeList.get(i));
                }
            }
        }

        adapter = new ThemeListAdapter(context, themes, imageLoader, "portrait");
        recyclerView.setAdapter(adapter);
    }

    private void initViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.rvAlubmPhotos);

        // The override lays out 300 px beyond the visible area, so cards just off screen are bound
        // before they scroll in.
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300; //px
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.view_album_photos, container, false);
        initViews(v);
        // selectedPosition is one static index read by every page's adapter; clearing it here,
        // with a null path for the next button, stops an index chosen on another page from marking
        // a card on this one.
        NotifyThemeListActivity.selectedPosition = -1;
        ((NotifyThemeListActivity) context).updateNextButton(null);
        loadPortraitThemes();
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver,
                new IntentFilter("prefreshadapter"));
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver registered in onCreateView goes with the view.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    class PortraitRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // "pos" indexes this fragment's filtered list and falls back to 0 when missing;
            // positions at or past the list size are ignored.
            int pos = intent.getIntExtra("pos", 0);
            if (themes != null) {
                if (themes.size() > pos) {
                    themes.get(pos).needsDownload = false;
                    themes.get(pos).thumbPath = intent.getStringExtra("themeurl");
                    if (adapter != null) {
                        adapter.setItems(themes);
                    }
                }
            }
        }

    }

}
