/*
 * Lists this app's saved videos from the device media store in a vertical RecyclerView and lets
 * the user share or delete one through a two-way sticky switch. onCreateView queries the videos,
 * builds VideoItem entries and hands them to VideoListAdapter2, then shows either the list or an
 * empty layout. When the network is up, it also adds an extra flagged entry after the 1st, 11th,
 * 21st video and so on. The switch actions read VideoListAdapter2's static videos list at
 * selectedPosition, which a scroll listener keeps at the first visible row. Deletion comes back
 * through VideoListAdapter2.removeListener to deleteVideo, and a native banner ad is loaded each
 * time the view is built.
 */
package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;

import io.ghyeok.stickyswitch.widget.StickySwitch;

import java.io.File;
import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.adapter.VideoListAdapter2;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.mycreation;
import top.app.moviemaker.anniversaryvideomaker.models.VideoItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

/**
 * The lint suppression allows the two-argument constructor. When the system recreates this
 * fragment through the no-argument one, context and imageLoader stay null, and onCreateView then
 * skips the video query entirely.
 */
@SuppressLint("ValidFragment")
public class VideoListFragment extends Fragment {

    LinearLayout emptyLayout;
    RecyclerView recyclerView;
    LinearLayout videoLayout;
    ImageButton btnCreate;
    VideoListAdapter2 videoAdapter;
    Context context;
    /**
     * Adapter position of the first visible row, captured when scrolling stops. It starts at 0, so
     * a share or delete before any scroll targets the first entry.
     */
    int selectedPosition;
    StickySwitch stickySwitch;
    ImageLoader imageLoader;
    private NativeBannerAd bannerAd;

    /**
     * The cast holds only because initRecyclerView installs a LinearLayoutManager. When no row is
     * visible, the result is RecyclerView.NO_POSITION (-1).
     */
    private int getFirstVisiblePosition()
    {
        return ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Cleared and refilled on every onCreateView and shortened by deleteVideo. The same list
     * object is handed to the adapter through setVideos each time.
     */
    ArrayList<VideoItem> videos = new ArrayList();

    public VideoListFragment()
    {
    }

    public VideoListFragment(Context context, ImageLoader imageLoader)
    {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * Appending this id to the external video content URI gives the per-video URI stored in each
     * VideoItem, which is later used to share the video or delete its media-store row.
     */
    private String getVideoId(Cursor cursor)
    {
        return "" + cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a column not in the query's
     * projection, so only the projected columns can be read here.
     */
    private String getColumnValue(Cursor cursor, String column)
    {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private void initRecyclerView(View view)
    {
        this.recyclerView = ((RecyclerView)view.findViewById(R.id.rvAlubmPhotos));
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
        {
            // The 300 extra pixels make the manager lay out rows beyond the visible area, so rows
            // just off screen are bound before they scroll in.
            protected int getExtraLayoutSpace(RecyclerView.State state)
            {
                return 300;
            }
        });
    }

    /**
     * Removes the entry at position from this list, hands the list back to the adapter, and
     * switches to the empty layout once no entries remain, counting flagged extras. The file and
     * its media-store row are deleted by the confirm dialog in onCreateView before this runs. The
     * position must be inside videos, or remove throws IndexOutOfBoundsException. The progress
     * dialog is shown and dismissed within the same call.
     */
    public void deleteVideo(int position)
    {
        final ProgressDialog progressDialog = new ProgressDialog(this.context, R.style.AppDialogTheme);
        progressDialog.setMessage("Deleting Video....");
        progressDialog.setCancelable(false);
        progressDialog.show();
        this.videos.remove(position);
        this.videoAdapter.setVideos(this.videos);
        this.videoAdapter.notifyDataSetChanged();
        if (videos.size() <= 0){
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
        }
        else {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
        }
        // The context is null when the fragment came from the no-argument constructor, so the
        // toast is skipped then.
        if (this.context != null)
            Toast.makeText(this.context, "Video Deleted Successfully", Toast.LENGTH_SHORT).show();
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.activity_video_list, container, false);
        this.emptyLayout = ((LinearLayout)rootView.findViewById(R.id.llCreateStroy));
        this.btnCreate = ((ImageButton)rootView.findViewById(R.id.ivBtnCreate));
        this.videoLayout = ((LinearLayout) rootView.findViewById(R.id.ll_video));
        this.stickySwitch = (StickySwitch) rootView.findViewById(R.id.sticky_switch);
        this.btnCreate.setOnClickListener(new CreateButtonListener());
        initRecyclerView(rootView);
        if (this.context != null)
        {
            // The selection keeps only rows whose file path contains a folder named by
            // app_folder_name at any depth, with the newest taken first. Only the six projected
            // columns can be read from this cursor.
            Cursor cursor = this.context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "_data", "_display_name", "_size", "duration", "date_added" }, "_data like ? ", new String[] { "%/" + getResources().getString(R.string.app_folder_name) + "/%" }, "datetaken DESC");
            // With 25 videos, the loop adds 0, 10, 20 and then 30, after which marker exceeds the
            // count and it breaks. With 1 video, only 0 is added, because the loop runs once.
            int marker = 0;
            // selectedIds is static and shared, and a rebuilt view lists the videos anew, so both
            // are cleared before each rebuild.
            DeviceUtils.selectedIds.clear();
            this.videos.clear();
            // Indices 0, 10, 20, ... after which an extra entry is added to the list
            for(int k = 0; k <cursor.getCount(); k++) {
                DeviceUtils.selectedIds.add(marker);
                if (marker> cursor.getCount()){
                    break;
                }
                marker = marker +10;
            }
            this.videoAdapter = new VideoListAdapter2(this.context, imageLoader, this);
            this.recyclerView.setAdapter(this.videoAdapter);

            // j counts only real videos, not the flagged extras, so an extra entry follows the
            // videos at query index 0, 10, 20 and so on. For example, 12 videos with the network
            // available give 14 entries, with extras after the 1st and 11th. The network check
            // runs again for each row.
            if ((cursor.getCount() > 0) && (cursor.moveToFirst())){
                int j = 0;
                do{
                    Uri videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, getVideoId(cursor));
                    String path = getColumnValue(cursor, "_data");
                    String displayName = getColumnValue(cursor, "_display_name");
                    videos.add(new VideoItem(displayName, path, videoUri, false));
                    if(DeviceUtils.isNetworkAvailable(getActivity())){
                        if(DeviceUtils.selectedIds.contains(j)){
                            videos.add(new VideoItem(displayName, path, videoUri, true));
                        }
                    }
                    j++;
                }while(cursor.moveToNext());
                // A fresh adapter replaces the one set before the loop and receives the list only
                // at the setVideos call below.
                videoAdapter = new VideoListAdapter2(this.context, imageLoader, this);
                recyclerView.setAdapter(this.videoAdapter);
                // The position is captured only at SCROLL_STATE_IDLE, so a switch action taken
                // during a fling uses the row from the previous stop.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            selectedPosition = getFirstVisiblePosition();
                            Log.i("pos", "pos : "+selectedPosition);
                        }
                    }

                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                });

                stickySwitch.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {

                    @Override
                    public void onSelectedChange(StickySwitch.Direction direction, String text) {
                        Log.i("aaaaa", "Now Selected : " + direction.name() + ", Current Text : " + text);
                        // LEFT shares the video and RIGHT asks to delete it. Both read
                        // VideoListAdapter2's static videos list at selectedPosition, not this
                        // fragment's videos field.
                        if (direction == StickySwitch.Direction.LEFT)
                        {
                            // When interstitialThree.isLoaded(), sharing is deferred to the
                            // listener's onAdClosed() instead of running at once.
                            if (VideoMakerApplication.interstitialThree.isLoaded()){
                                VideoMakerApplication.showAdmobInterstitialThree(getContext());
                                VideoMakerApplication.interstitialThree.setAdListener(new com.google.android.gms.ads.AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        // Reloading lets a later share show an ad again. The
                                        // listener stays attached to the shared interstitial until
                                        // another setAdListener call replaces it.
                                        VideoMakerApplication.interstitialThree.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("video/*");
                                        intent.putExtra(Intent.EXTRA_STREAM, VideoListAdapter2.videos.get(selectedPosition).uri);
                                        startActivity(Intent.createChooser(intent, getString(R.string.app_folder_name)));
                                        // After sharing, the icons are reset to icshare and
                                        // ic_delete_video_black. The RIGHT branch sets different
                                        // resources (ic_share, ic_delete) before opening its
                                        // dialog.
                                        stickySwitch.setLeftIcon(getContext().getResources().getDrawable(R.drawable.icshare));
                                        stickySwitch.setRightIcon(getContext().getResources().getDrawable(R.drawable.ic_delete_video_black));
                                    }
                                });
                            }else {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("video/*");
                                intent.putExtra(Intent.EXTRA_STREAM, VideoListAdapter2.videos.get(selectedPosition).uri);
                                startActivity(Intent.createChooser(intent, getString(R.string.app_folder_name)));
                                stickySwitch.setLeftIcon(getContext().getResources().getDrawable(R.drawable.icshare));
                                stickySwitch.setRightIcon(getContext().getResources().getDrawable(R.drawable.ic_delete_video_black));
                            }
                        }
                        else if (direction == StickySwitch.Direction.RIGHT)
                        {
                            stickySwitch.setLeftIcon(getContext().getResources().getDrawable(R.drawable.ic_share));
                            stickySwitch.setRightIcon(getContext().getResources().getDrawable(R.drawable.ic_delete));

                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext(),R.style.AppDialogTheme);
                            builder.setMessage("Are you sure to delete this video?");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The position is read when OK is pressed. The file and its
                                    // media-store row are deleted only if the file exists, but the
                                    // list entry is removed through removeListener either way.
                                    String path = VideoListAdapter2.videos.get(selectedPosition).path;
                                    Uri videoUri = VideoListAdapter2.videos.get(selectedPosition).uri;
                                    File file = new File(path);
                                    if (file.exists()) {
                                        file.delete();
                                        try{
                                            getContext().getContentResolver().delete(videoUri, null, null);
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    VideoListAdapter2.removeListener.deleteVideo(selectedPosition);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("Cancel", new VideoListAdapter2.CancelClickListener());
                            android.app.AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            // The attributes are copied after show() so the live window's values
                            // are the base. Screens at least 720 wide get a fixed 320 dp dialog,
                            // and narrower ones fill the width with horizontalMargin as a fraction
                            // of screen width. For example, if dpToPx(8) gives 16 on a 480 px
                            // screen, the margin is 16/480 ≈ 0.033.
                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            lp.copyFrom(alertDialog.getWindow().getAttributes());
                            if (DeviceUtils.getScreenWidth() >= 720){
                                lp.width = DeviceUtils.dpToPx(320);
                            } else {
                                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                lp.horizontalMargin = DeviceUtils.dpToPx(8) / (float) DeviceUtils.getScreenWidth();
                            }
                            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            alertDialog.getWindow().setAttributes(lp);
                        }
                    }
                });

                this.videoAdapter.setVideos(this.videos);
                this.videoAdapter.notifyDataSetChanged();
                if (cursor.getCount() > 0)
                {
                    emptyLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    stickySwitch.setVisibility(View.VISIBLE);
                    videoLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    stickySwitch.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.GONE);
                }
            }else{
                // Reached when the cursor has no rows. Unlike the other branch, it leaves the
                // sticky switch's visibility as the layout declares it.
                this.videoAdapter.setVideos(this.videos);
                this.videoAdapter.notifyDataSetChanged();
                if (cursor.getCount() > 0)
                {
                    emptyLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    videoLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.GONE);
                }
            }
            // Every row has already been copied into VideoItem values, so nothing after this point
            // reads the cursor.
            cursor.close();

        }
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        // The banner is created and requested on every onCreateView, even when context was null
        // and no videos were queried.
        bannerAd = new NativeBannerAd(getContext(), getResources().getString(R.string.fb_native_banner2));
        NativeAdListener nativeAdListener =new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The callback can arrive after the fragment is detached, and this check stops
                // rendering then. rootView is the view from this same onCreateView call, so the ad
                // lands in the layout that requested it.
                if (getContext() == null) {
                    return;
                }

                // Create native UI using the ad metadata.
                NativeAdViewAttributes attributes = new NativeAdViewAttributes()
                        .setBackgroundColor(Color.BLACK)
                        .setTitleTextColor(Color.WHITE)
                        .setDescriptionTextColor(Color.LTGRAY)
                        .setButtonColor(Color.WHITE)
                        .setButtonTextColor(Color.BLACK);
                View adView = NativeBannerAdView.render(getContext(), bannerAd, NativeBannerAdView.Type.HEIGHT_100, attributes);

                RelativeLayout nativeAdLayout  = (RelativeLayout) rootView.findViewById(R.id.native_banner2);
                nativeAdLayout.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
// Request an ad
        bannerAd.setAdListener(nativeAdListener);
        bannerAd.loadAd();
        return rootView;
    }

    /**
     * The constructor's context must be a mycreation activity, because any other Context type
     * throws ClassCastException on tap. Tapping does nothing when the no-argument constructor left
     * context null.
     */
    class CreateButtonListener
            implements View.OnClickListener
    {
        public void onClick(View view)
        {
            if (VideoListFragment.this.context != null)
                ((mycreation)VideoListFragment.this.context).openAlbumList();
        }
    }
}
