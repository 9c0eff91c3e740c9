/*
 * Shows the signed-in user's uploaded Facebook photos in a grid and turns the picked ones into
 * DeviceUtils.mediaItems for SelectImageActivity. onCreate stores the date range and tag from the
 * intent in DeviceUtils. With a current token it calls fetchPhotos at once; otherwise it starts a
 * login whose result, passed through onActivityResult to LoginCallback, calls fetchPhotos.
 * fetchPhotos sends an asynchronous Graph request, and GraphPhotosCallback filters and ranks the
 * reply into DeviceUtils.selectedPhotos before setting a PhotoAdapter. The Next button runs
 * prepareSelection, which reads those shared lists.
 */
package top.app.moviemaker.anniversaryvideomaker.ideas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sydevo.tovideo.encoder.VideoEncoder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.adapter.PhotoAdapter;
import top.app.moviemaker.anniversaryvideomaker.activity.SelectImageActivity;
import top.app.moviemaker.anniversaryvideomaker.fbgraph.PhotosResponse;
import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.selection.SelectedPhoto;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;
import top.app.moviemaker.anniversaryvideomaker.view.RevealBackgroundView;

public class FbMovieMakerActivity extends FragmentActivity {
	
	/**
	 * Receives login results, and onActivityResult must forward to it for LoginCallback to be
	 * called.
	 */
	CallbackManager callbackManager;
	AccessToken accessToken = null;
	AccessTokenTracker accessTokenTracker = null;
	/**
	 * Joins to source,picture,likes,created_time,from, the same keys GraphPhoto maps, so the
	 * request asks for exactly the fields the callback reads.
	 */
	private static final String PHOTO_FIELDS = TextUtils.join(",", new String[]{"source", "picture", "likes", "created_time", "from"});
	
	PhotoAdapter adapter;
	ImageLoader imageLoader;
	Context context;
	RevealBackgroundView revealBackground;
	TextView titleView;
	ImageButton backButton, nextButton;
	View.OnClickListener backListener = new BackClickListener();
	View.OnClickListener nextListener = new NextClickListener();
	RecyclerView recyclerView;
	/**
	 * Created by fetchPhotos and dismissed by GraphPhotosCallback, or by fetchPhotos itself when
	 * user_photos is missing.
	 */
	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity runs, and onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Both extras must be present as decimal strings, or parseLong throws and onCreate fails.
		// The values are later compared with photo times in milliseconds.
		DeviceUtils.startTime = Long.parseLong(getIntent().getStringExtra("sdate"));
		DeviceUtils.endTime = Long.parseLong(getIntent().getStringExtra("edate"));
		// The tag "all" turns off the date filter in GraphPhotosCallback, and that check calls
		// equals on this value, so it must not be null.
		DeviceUtils.ideaType = getIntent().getStringExtra("type");
		
		// The SDK is initialized before CallbackManager and LoginManager are used.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		setContentView(R.layout.activity_album_list);
		context = this;
		initImageLoader();
		revealBackground = (RevealBackgroundView) findViewById(R.id.vRevealBackground);		
		revealBackground.setVisibility(View.GONE);		
		titleView = (TextView) findViewById(R.id.toolbar_title);
		titleView.setText("Facebook Photos");
		backButton = (ImageButton) findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backListener);
		nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
		nextButton.setOnClickListener(nextListener);
		setupRecyclerView();

		// Registered before the login below starts, so its result reaches LoginCallback.
		LoginManager.getInstance().registerCallback(callbackManager, new LoginCallback());

		// Without a token a login asks for user_photos, the permission fetchPhotos checks later. A
		// token already present skips straight to the request.
		accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken == null)
		{
			try {
				LoginManager.getInstance().logInWithReadPermissions(FbMovieMakerActivity.this, Arrays.asList("public_profile", "user_photos", "email"));
			}
			catch (Exception e) {
				e.printStackTrace();
			} 
		}
		else
			fetchPhotos();

	}

	private void setupRecyclerView() {
		recyclerView = (RecyclerView) findViewById(R.id.rvAlbumList);
		// Lays the photos out three per row.
		recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
	}

	/**
	 * Shows a non-cancelable dialog and then sends the request asynchronously, so
	 * GraphPhotosCallback must dismiss the dialog when the reply arrives.
	 */
	private void fetchPhotos() {
		progressDialog = new ProgressDialog(this, R.style.AppDialogTheme);	
		progressDialog.setMessage("Requesting...");
		progressDialog.setCancelable(false);
		progressDialog.show();		
		// Re-read because a login that just finished may have set a new token.
		accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken == null) {
			return;
		}
		// Without user_photos granted, no request is sent and the user sees a toast.
		if(hasUserPhotosPermission()) {			
			Bundle params = new Bundle();				
			params.putString("fields", PHOTO_FIELDS);							
			new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/photos/uploaded", params, HttpMethod.GET, new GraphPhotosCallback()).executeAsync();
		} 
		else {
			progressDialog.dismiss();
			Toast.makeText(this, "permission not authorized", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Turns every picked selectedPhotos entry (order 0 or more) into a remote MediaItem, sorts the
	 * items by rank and opens SelectImageActivity. Entries with order -1 are skipped.
	 */
	private void prepareSelection() {

		// Cannot be cancelled, so only the code below closes it.
		final ProgressDialog preparingDialog = new ProgressDialog(context , R.style.AppDialogTheme);
		preparingDialog.setMessage("Preparing...");
		preparingDialog.setCancelable(false);
		preparingDialog.show();

		// stays null in the catch block when preparing the encoder fails
		VideoEncoder encoder = null;
		try{
			VideoEncoder created = new VideoEncoder(getApplicationContext());	
			created.prepare();
			// Assigned only after prepare succeeds, so the catch block still sees null.
			encoder = created;
		} catch (IOException e) {
			e.printStackTrace();
			// Cleared so items from an earlier run don't mix with these.
			if(DeviceUtils.mediaItems.size() > 0)DeviceUtils.mediaItems.clear();
			int count = DeviceUtils.selectedPhotos.size();
			for(int i = 0; i < count; i++) {
				int order = DeviceUtils.selectedPhotos.get(i).order;
				// A negative order marks an unpicked entry. After a fetch of 20 photos, only the
				// 16 given orders 1 to 16 pass.
				if(order < 0) continue;
				MediaItem item = new MediaItem();
				// Ids come from a stored counter: a stored 7 gives this item id 7 and leaves 8, so
				// ids keep rising across runs.
				int imageId = PreferenceManager.getIndexId();
				item.id = imageId;
				PreferenceManager.setIndexId(imageId + 1);
				item.albumId = -1;

				item.path = DeviceUtils.selectedPhotos.get(i).sourceUrl.toString();
				item.imageId = -1;
				item.isLocalFile = false;
				item.selectionOrder = order;
				item.isVideo = false;

				// encoder is still null in this branch, so the items are only collected.
				if(encoder != null) encoder.addItem(item);
				DeviceUtils.mediaItems.add(item);
			}
			if(DeviceUtils.mediaItems.size() == 0) {
				preparingDialog.dismiss();
				Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
				return;
			}

			// The picks are consumed, so the list is emptied before leaving.
			if(DeviceUtils.selectedPhotos.size() > 0) DeviceUtils.selectedPhotos.clear();
			// Ascending by getSortOrder.
			Collections.sort(DeviceUtils.mediaItems, new ItemRankComparator());
			preparingDialog.dismiss();
			Intent intent = new Intent(this, SelectImageActivity.class);
			// Passes 1 under this key, while InstaMovieMakerActivity passes 2.
			intent.putExtra("instaidx", 1);
			// CLEAR_TASK with NEW_TASK replaces the current task stack, and finish also ends this
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return;
		}
		// Same conversion as the catch block, but each item is also handed to the prepared
		// encoder.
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
				// albumId and imageId are -1 and isLocalFile is false, since the path is a photo URL
				// rather than a local file.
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
			// The picks are consumed here, so selectedPhotos is cleared and the next fetch starts
			// from an empty list.
			if(DeviceUtils.selectedPhotos.size() > 0) DeviceUtils.selectedPhotos.clear();
			Collections.sort(DeviceUtils.mediaItems, new ItemRankComparator());
			if(preparingDialog.isShowing())preparingDialog.dismiss();
			Intent intent = new Intent(this, SelectImageActivity.class);
			intent.putExtra("instaidx", 1);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return;
		}
		// Reached when no entry was picked.
		if(preparingDialog.isShowing())preparingDialog.dismiss();
		Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
	}


	/**
	 * Lets Gson.fromJson get PhotosResponse as a reflected Type.
	 */
	class GraphPhotoListType extends TypeToken<PhotosResponse>{
	}

	/**
	 * Parses the photo list, filters it by date unless the tag is "all", ranks the photos by like
	 * count and fills selectedPhotos.
	 */
	class GraphPhotosCallback implements GraphRequest.Callback {

		public void onCompleted(GraphResponse rsp) {

			try {				
				Type listType = new GraphPhotoListType().getType();				
				Gson gson = new Gson();
				// Parses the whole raw reply at once. A null body, missing data array or bad JSON
				// throws, and the outer catch closes the activity.
				PhotosResponse response = gson.fromJson(rsp.getRawResponse().toString(), listType);
				int count = response.photos.size();
				
				// Old entries are dropped so the list holds only this reply.
				if(DeviceUtils.selectedPhotos.size() > 0) DeviceUtils.selectedPhotos.clear();
				IdeaGroup group = new IdeaGroup();
				group.items = new ArrayList<IdeaItem>();
				for(int i = 0; i < count; i++) {
					
					Date date = null;
					try {
						// A time that fails to parse is only logged and leaves date null.
						date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(response.photos.get(i).createdTime + "");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The tag all keeps every photo whatever its date.
					if(DeviceUtils.ideaType.equals("all")) {
						
						IdeaItem item = new IdeaItem();	
						item.sourceUrl = response.photos.get(i).sourceUrl;	
						item.createdTime = response.photos.get(i).createdTime;
						item.thumbnailUrl = response.photos.get(i).pictureUrl;
						// sortOrder becomes the number of likes listed in the reply, and a photo
						// without a likes object leaves it unset here.
						if(response.photos.get(i).likes != null)item.sortOrder = response.photos.get(i).likes.items.size();
						group.items.add(item); 
						continue;
						
					}
					
					// Both bounds are inclusive: with start 1000 and end 2000, a photo at 2000 is
					// kept and one at 2001 is not.
					if(date.getTime() >= DeviceUtils.startTime && date.getTime() <= DeviceUtils.endTime) {
					
						IdeaItem item = new IdeaItem();	
						item.sourceUrl = response.photos.get(i).sourceUrl;	
						item.createdTime = response.photos.get(i).createdTime;
						item.thumbnailUrl = response.photos.get(i).pictureUrl;
						if(response.photos.get(i).likes != null)item.sortOrder = response.photos.get(i).likes.items.size();
						group.items.add(item); 
					}
					
				}
				count = group.items.size();
				if(count > 0) {
					// Ascending by getSortOrder, so entries with lower values come first and take
					// the lowest orders below.
					Collections.sort(group.items, new EntryRankComparator());
					int imageCounter = 0;
					for(int i = 0; i < count; i++) {
						imageCounter++;
						// Caps the list at 51 entries: with 60 ranked items, indices 0 to 50 are
						// added and the rest dropped.
						if(imageCounter > 51) {
							break;
						}
						SelectedPhoto photo = new SelectedPhoto();
						photo.thumbnailUrl = group.items.get(i).thumbnailUrl;
						photo.sourceUrl = group.items.get(i).sourceUrl;
						// Indices 0 to 15 are pre-picked with orders 1 to 16. Later entries get
						// -1, which prepareSelection skips.
						if(i <= 15) {
							photo.order = i + 1;	
						}
						else
							photo.order = -1;	
						DeviceUtils.selectedPhotos.add(photo);
					}
					// 16 equals the number of entries pre-picked above.
					PreferenceManager.setCounter(16);					
					// Created only after selectedPhotos is filled.
					adapter = new PhotoAdapter(context, imageLoader);				
					recyclerView.setAdapter(adapter);	
					if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				}else {
					Toast.makeText(context, "No images", Toast.LENGTH_SHORT).show();
					if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				}
			} catch (Exception e) {
				// Any failure while parsing, filtering or ranking closes the dialog and ends the
				// activity.
				if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				FbMovieMakerActivity.this.finish();
			}
		}

		/**
		 * Uses Integer.compareTo rather than subtraction, so large sort values can't overflow into
		 * a wrong sign.
		 */
		class EntryRankComparator implements Comparator<IdeaItem> {
			@Override
			public int compare(IdeaItem one, IdeaItem two) {
				return Integer.valueOf(one.getSortOrder()).compareTo(two.getSortOrder());
			}
		}
	}


	class BackClickListener implements View.OnClickListener
	{
		public void onClick(View v) {			 
			// Back works like the system back key.
			onBackPressed();
		}
	}

	class NextClickListener implements View.OnClickListener
	{
		public void onClick(View v) {			 
			// Next converts the current picks and leaves this screen if any exist.
			prepareSelection();
		}
	}			


	/**
	 * Same ascending rule as EntryRankComparator, applied to mediaItems before handing them over.
	 */
	class ItemRankComparator implements Comparator<MediaItem> {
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
		super.onActivityResult(requestCode, resultCode, data);
		// Without this call the SDK never learns the login outcome, and LoginCallback is never
		// called.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancel or error closes the activity, while success fetches photos with the new token.
	 */
	class LoginCallback implements FacebookCallback<LoginResult> {

		@Override
		public void onCancel() {
			FbMovieMakerActivity.this.finish();
		}

		@Override
		public void onError(FacebookException error) {
			FbMovieMakerActivity.this.finish();
		}

		@Override
		public void onSuccess(LoginResult loginResult) {
			onLoginResult(loginResult);		
		}

		public void onLoginResult(LoginResult loginResult) {
			fetchPhotos();		
		}
		
	}

	/**
	 * Configures the shared ImageLoader to cache in memory and on disk, decode as RGB_565 at 2
	 * bytes per pixel instead of 4, fade images in over 400 ms and keep the memory cache weakly
	 * referenced.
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

	/**
	 * True only when a current token exists and its granted permissions include user_photos.
	 */
	private boolean hasUserPhotosPermission() {

		boolean permission = false;
		AccessToken currentToken = AccessToken.getCurrentAccessToken();	
		if(currentToken != null) {
			if (currentToken.getPermissions().contains("user_photos")) {
				permission = true;
			}
		}
		return permission;
	}
}
