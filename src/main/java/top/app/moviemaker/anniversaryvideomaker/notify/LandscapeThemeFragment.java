/*
 * Lists the landscape themes in a vertical RecyclerView: the entries of the activity's shared
 * theme list whose names start with "l". It updates an entry when a local broadcast reports that
 * the entry's download has finished. Each time its view is created it clears the activity's
 * selection, so the next button stays hidden until a theme is chosen again.
 */
package top.app.moviemaker.anniversaryvideomaker.notify;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.models.ThemeItem;

@SuppressLint("ValidFragment")
public class LandscapeThemeFragment extends Fragment {

	Context context;
	ArrayList<ThemeItem> themes;
	RecyclerView recyclerView;
	ThemeListAdapter adapter;
	private BroadcastReceiver refreshReceiver = new RefreshReceiver();
	ImageLoader imageLoader;

	/**
	 * The context is later cast to NotifyThemeListActivity in onCreateView, so it must be that
	 * activity.
	 */
	public LandscapeThemeFragment(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
	}

	/**
	 * Rebuilds the filtered list and a new adapter on every call. It must run after
	 * initRecyclerView because it sets the adapter on recyclerView. If themeList is still null,
	 * the page shows an empty list.
	 */
	private void loadThemes() {
		themes = new ArrayList<ThemeItem>();
		if (NotifyThemeListActivity.themeList != null) {
			int size = NotifyThemeListActivity.themeList.size();
			for (int i = 0; i < size; i++) {
				// Only names starting with "l" belong on this page. This matches
				// ThemeDownloadTask, which routes "l" names to the "lrefreshadapter" action this
				// fragment listens to.
				if (NotifyThemeListActivity.themeList.get(i).themeName.startsWith("l")) {
					themes.add(NotifyThemeListActivity.themeList.get(i));
				}
			}
		}
		adapter = new ThemeListAdapter(context, themes, imageLoader, "landscape");
		recyclerView.setAdapter(adapter);
	}

	private void initRecyclerView(View view) {
		recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);
		recyclerView.setLayoutManager(new LinearLayoutManager(context) {
			@Override
			protected int getExtraLayoutSpace(RecyclerView.State state) {
				// Asks the layout manager to lay out 300 extra pixels beyond the visible area, so
				// rows just off screen are ready before they scroll in.
				return 300;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_album_photos, container, false);
		initRecyclerView(view);
		loadThemes();
		// Resetting to -1 and passing null hides the next button and clears the stored thumbnail
		// path.
		NotifyThemeListActivity.selectedPosition = -1;
		((NotifyThemeListActivity) context).updateNextButton(null);
		// Paired with the unregister in onDestroyView, so there is one registration per created
		// view.
		LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("lrefreshadapter"));
		return view;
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

	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "pos" is used as an index into this fragment's filtered list. If the extra is
			// missing, it defaults to 0.
			int position = intent.getIntExtra("pos", 0);
			// Ignores positions past the end, e.g. a broadcast with pos 5 when only 3 landscape
			// themes are listed.
			if (themes != null && themes.size() > position) {
				themes.get(position).needsDownload = false;
				// The path comes from the finished download, so the adapter now shows the local
				// file instead of the remote URL.
				themes.get(position).thumbPath = intent.getStringExtra("themeurl");
				if (themes != null) {
					adapter.setItems(themes);
				}
			}
		}
	}
}
