/*
 * Lists the themes from the shared theme list whose names begin with "n", drawn by a
 * ThemeListAdapter with square card sizing. Creating the view resets the shared selection, builds
 * the filtered adapter and registers for local "nrefreshadapter" broadcasts, which are dropped
 * when the view is destroyed. Each broadcast marks one filtered entry as downloaded with the path
 * it carries and reloads the adapter.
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
public class SquareThemeFragment extends Fragment {

	ThemeListAdapter adapter;
	RecyclerView recyclerView;
	/**
	 * Cast to NotifyThemeListActivity in onCreateView, so it must be that activity.
	 */
	Context context;
	ImageLoader imageLoader;
	/**
	 * Shares its ThemeItem objects with the static themeList, so receiver updates reach both.
	 */
	ArrayList<ThemeItem> themes;
	private BroadcastReceiver refreshReceiver = new SquareRefreshReceiver();

	public SquareThemeFragment(Context context, ImageLoader loader) {
		super();
		this.context = context;
		this.imageLoader = loader;
	}

	/**
	 * Needs recyclerView from initViews; with no shared list the adapter is built over an empty
	 * list.
	 */
	private void loadSquareThemes() {

		themes = new ArrayList<>();

		if (NotifyThemeListActivity.themeList != null) {
			int count = NotifyThemeListActivity.themeList.size();

			for (int i = 0; i < count; i++) {
				// Adapter positions count within this "n" subset, which is what the broadcast's
				// "pos" must refer to.
				if (NotifyThemeListActivity.themeList.get(i).themeName.startsWith("n")) {
					themes.add(NotifyThemeListActivity.themeList.get(i));
				}
			}
		}

		adapter = new ThemeListAdapter(context, themes, imageLoader, "square");
		recyclerView.setAdapter(adapter);
	}

	private void initViews(View v) {
		recyclerView = (RecyclerView) v.findViewById(R.id.rvAlubmPhotos);

		// Lays out 300 px past the visible edge so the next square card is ready before it scrolls
		// in.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.view_album_photos, container, false);
		initViews(v);
		// The static selection is shared by all pages, so it is reset before this page's cards are
		// bound.
		NotifyThemeListActivity.selectedPosition = -1;
		((NotifyThemeListActivity) context).updateNextButton(null);
		loadSquareThemes();
		LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver,
				new IntentFilter("nrefreshadapter"));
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

	class SquareRefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "pos" reads as 0; an index past the list end is ignored.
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
