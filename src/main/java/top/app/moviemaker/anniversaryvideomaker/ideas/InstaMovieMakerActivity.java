/*
 * Shows a photo grid screen with Back and Next buttons and converts the picked entries already in
 * DeviceUtils.selectedPhotos into DeviceUtils.mediaItems. onCreate stores the date range and tag
 * in DeviceUtils and wires Back to onBackPressed and Next to prepareSelection. prepareSelection
 * tries to prepare a VideoEncoder, builds remote MediaItems from the picked entries, sorts them
 * and opens SelectImageActivity. When nothing is picked, a toast is shown instead.
 */
package top.app.moviemaker.anniversaryvideomaker.ideas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sydevo.tovideo.encoder.VideoEncoder;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.SelectImageActivity;
import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;
import top.app.moviemaker.anniversaryvideomaker.view.RevealBackgroundView;

/**
 * Reads the date range and tag from the intent, but sends no request of its own. Next converts
 * whatever DeviceUtils.selectedPhotos holds.
 */
public class InstaMovieMakerActivity extends Activity {

	View.OnClickListener backListener = new BackButtonListener();
	View.OnClickListener nextListener = new NextButtonListener();
	Context context;
	public static String CALLBACK_URL = "http://yourcallback.com/";
	ImageLoader imageLoader;
	ImageButton backButton, nextButton;
	TextView titleView;
	RecyclerView recyclerView;
	RevealBackgroundView revealBackground;
	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on until onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Both extras must be present as decimal strings, or parseLong throws and onCreate fails.
		DeviceUtils.startTime = Long.parseLong(getIntent().getStringExtra("sdate"));
		DeviceUtils.endTime = Long.parseLong(getIntent().getStringExtra("edate"));
		// Overwrites any tag an earlier screen stored in DeviceUtils.
		DeviceUtils.ideaType = getIntent().getStringExtra("type");

		setContentView(R.layout.activity_album_list);
		context = this;
		initImageLoader();
		revealBackground = (RevealBackgroundView) findViewById(R.id.vRevealBackground);		
		revealBackground.setVisibility(View.GONE);		
		titleView = (TextView) findViewById(R.id.toolbar_title);
		titleView.setText("Instagram Photos");
		backButton = (ImageButton) findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backListener);
		nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
		nextButton.setOnClickListener(nextListener);
		setupRecyclerView();	
	}


	private void setupRecyclerView() {
		recyclerView = (RecyclerView) findViewById(R.id.rvAlbumList);
		// Three photos per row.
		recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
	}

	/**
	 * Only picked selectedPhotos entries (order 0 or more) become MediaItems, and the rest are skipped.
	 * An empty result keeps the user here with a toast.
	 */
	private void prepareSelection() {

		// Cannot be cancelled, so every path below dismisses it.
		final ProgressDialog dialog = new ProgressDialog(context  , R.style.AppDialogTheme);
		dialog.setMessage("Preparing...");
		dialog.setCancelable(false);
		dialog.show();

		// stays null in the catch block when preparing the encoder fails
		VideoEncoder encoder = null;

		try{
			VideoEncoder created = new VideoEncoder(getApplicationContext());	
			created.prepare();
			// Assigned only after prepare succeeds, so the catch block still sees null.
			encoder = created;
		} catch (IOException e) {
			e.printStackTrace();
			// Emptied so a previous run's items are not reused.
			if(DeviceUtils.mediaItems.size() > 0)DeviceUtils.mediaItems.clear();
			int count = DeviceUtils.selectedPhotos.size();
			for(int i = 0; i < count; i++) {
				int order = DeviceUtils.selectedPhotos.get(i).order;
				// Entries with order -1 are unpicked and skipped, and orders of 0 or more are
				// kept.
				if(order < 0) continue;
				MediaItem item = new MediaItem();
				// The stored counter supplies the id and is then bumped: a stored 12 gives id 12
				// and leaves 13.
				int imageId = PreferenceManager.getIndexId();
				item.id = imageId;
				PreferenceManager.setIndexId(imageId + 1);
				item.albumId = -1;

				item.path = DeviceUtils.selectedPhotos.get(i).sourceUrl.toString();
				item.imageId = -1;
				item.isLocalFile = false;
				item.selectionOrder = order;
				item.isVideo = false;

				// encoder is null in this branch, so the items are only collected.
				if(encoder != null) encoder.addItem(item);
				DeviceUtils.mediaItems.add(item);
			}
			// When picks exist the branch hands them over and returns without reaching the encoder
			// path below.
			if(DeviceUtils.mediaItems.size() > 0) {
				if(DeviceUtils.selectedPhotos.size() > 0) DeviceUtils.selectedPhotos.clear();
				Collections.sort(DeviceUtils.mediaItems, new ItemOrderComparator());
				dialog.dismiss();
				Intent intent = new Intent(this, SelectImageActivity.class);
				// Passes 2 under this key, while FbMovieMakerActivity passes 1.
				intent.putExtra("instaidx", 2);
				// The new task replaces the current stack, and finish ends this activity too.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				return;
			}
			// With no picks the user stays here, and the code goes on to the conversion below.
			dialog.dismiss();
			Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
		}
		// Repeats the conversion with the prepared encoder, which receives each item as well.
		try {
			if(DeviceUtils.mediaItems.size() > 0)DeviceUtils.mediaItems.clear();
			int count = DeviceUtils.selectedPhotos.size();
			for(int i = 0; i < count; i++) {
				int order = DeviceUtils.selectedPhotos.get(i).order;
				if(order < 0) continue;
				MediaItem item = new MediaItem();
				int imageId = PreferenceManager.getIndexId();
				item.id = imageId;
				PreferenceManager.setIndexId(imageId + 1);
				// The -1 ids and isLocalFile set to false mark the path as a photo URL rather than a
				// local file.
				item.albumId = -1;
				item.path = DeviceUtils.selectedPhotos.get(i).sourceUrl.toString();
				item.imageId = -1;
				item.isLocalFile = false;
				item.selectionOrder = order;
				item.isVideo = false;
				encoder.addItem(item);
				DeviceUtils.mediaItems.add(item);
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {}
		if(DeviceUtils.mediaItems.size() > 0) {
			// The picks are consumed here, and selectedPhotos is cleared before leaving.
			if(DeviceUtils.selectedPhotos.size() > 0) DeviceUtils.selectedPhotos.clear();
			// Ascending by getSortOrder before the next screen reads the list.
			Collections.sort(DeviceUtils.mediaItems, new ItemOrderComparator());
			if(dialog.isShowing())dialog.dismiss();
			Intent intent = new Intent(this, SelectImageActivity.class);
			intent.putExtra("instaidx", 2);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return;
		}
		if(dialog.isShowing())dialog.dismiss();
		Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();

	}


	class BackButtonListener implements View.OnClickListener
	{
		public void onClick(View v) {			 
			onBackPressed();		
		}
	}

	class NextButtonListener implements View.OnClickListener
	{
		public void onClick(View v) {			 
			prepareSelection();
		}
	}			


	/**
	 * Integer.compareTo keeps the sign right even for values whose difference would overflow an
	 * int.
	 */
	class ItemOrderComparator implements Comparator<MediaItem> {
		@Override
		public int compare(MediaItem one, MediaItem two) {
			return Integer.valueOf(one.getSortOrder()).compareTo(two.getSortOrder());
		}
	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only passes the result to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sets the shared ImageLoader to cache in memory and on disk, decode RGB_565 bitmaps, fade in
	 * over 400 ms and hold memory entries by weak reference.
	 */
	private void initImageLoader() {
		com.nostra13.universalimageloader.core.DisplayImageOptions defaultoptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
		.cacheInMemory(true) .cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400))
		.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache()).defaultDisplayImageOptions(defaultoptions)
		.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}


}
