/*
 * Lists the saved drafts kept as subfolders of the app folder on external storage, and lets the
 * user reopen or delete the one at the top of the list. loadDrafts fills the shared draftFolders
 * list and the adapter, and a scroll listener keeps selectedPosition on the first visible row once
 * scrolling stops. The sticky switch acts on draftFolders at selectedPosition: the left side opens
 * that draft and the right side asks before deleting it. Opening runs OpenDraftTask, which copies
 * the draft's frames into tmp and rebuilds DeviceUtils.mediaItems off the main thread. On success
 * it deletes the draft folder and replaces the task with SelectImageActivity. A native banner ad
 * is requested as the view is created and added to its container once it loads.
 */
package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;

import com.sydevo.tovideo.encoder.VideoEncoder;

import io.ghyeok.stickyswitch.widget.StickySwitch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.SelectImageActivity;
import top.app.moviemaker.anniversaryvideomaker.adapter.VideoListAdapter;
import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

/**
 * Suppresses the lint check that fragments have only a no-argument constructor, because this one
 * takes the context and image loader.
 */
@SuppressLint("ValidFragment")
public class DraftListFragment extends android.support.v4.app.Fragment {

    /**
     * Built in loadDrafts; onCreateView reads its item count to pick the empty or list state, and
     * the delete dialog notifies it after removing an entry.
     */
    VideoListAdapter adapter;

    RecyclerView recyclerView;

    Context context;
    ImageLoader imageLoader;
    StickySwitch switcher;
    /**
     * Names of the draft subfolders, in the order the folder listing returned them; loadDrafts
     * rebuilds it, and selectedPosition indexes into it.
     */
    public static ArrayList<String> draftFolders;
    TextView emptyView;
    /**
     * Created and shown in onPreExecute and dismissed in onPostExecute, so it exists only while a
     * draft is being prepared.
     */
    ProgressDialog progressDialog = null;
    private NativeBannerAd nativeBannerAd;
    /**
     * Index of the first visible row when scrolling last stopped; it is 0 until the first scroll
     * ends, so the switch acts on the first draft by default.
     */
    int selectedPosition;

    public DraftListFragment(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * The cast holds because initRecyclerView installs a LinearLayoutManager; the call returns
     * RecyclerView.NO_POSITION (-1) when no row is shown.
     */
    private int getFirstVisiblePosition() {
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private void initRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvAlubmPhotos);
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out 300 extra pixels beyond the visible area, so rows just off screen are
                // bound before they scroll in.
                return 300;
            }
        });
    }

    /**
     * Deletes children depth first and stops at the first one that fails, returning false and
     * leaving the rest in place; a plain file or an empty directory is deleted directly.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (final String name : file.list()) {
                final boolean success = deleteRecursively(new File(file, name));
                if (!success) {
                    return false;
                }
            }
        }
        // For a directory this is reached only after every child was deleted, because File.delete
        // fails on a non-empty directory.
        return file.delete();
    }

    /**
     * Scans the app folder, keeps each subfolder that holds a first frame as a draft and deletes
     * the others, then attaches a fresh adapter and the scroll listener.
     */
    private void loadDrafts() {
        draftFolders = new ArrayList<>();
        File baseFolder = new File(Environment.getExternalStorageDirectory().getPath()
                + "/" + getResources()
                .getString(R.string.app_folder_name));
        if (baseFolder.exists()) {
            for (String sub : baseFolder.list()) {
                File folder = new File(baseFolder.getAbsolutePath()
                        + "/" + sub);
                // Nine reserved subfolders are skipped, so they are neither listed nor deleted;
                // every other subfolder is treated as a draft.
                if (folder.isDirectory() && !folder.getName().equals("music") && !folder.getName().equals("Themes") && !folder.getName().equals("tmp") && !folder.getName().equals("FrontCover") && !folder.getName().equals("BackCover") && !folder.getName().equals("MyFbImage") && !folder.getName().equals("Square") && !folder.getName().equals("Portrait") && !folder.getName().equals("Landscape")) {
                    // frame_00001.jpg marks a usable draft; a folder without it is removed at
                    // once, so it never shows in the list.
                    File f = new File(folder, "frame_00001.jpg");
                    if (f.exists()) {
                        draftFolders.add(sub);
                    } else {
                        deleteDraft(sub);
                    }
                }
            }
        }

        // The adapter takes this fragment and is given no list here; draftFolders is a public
        // static field it can read.
        adapter = new VideoListAdapter(context, imageLoader, this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The position is read only once scrolling has stopped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    selectedPosition = getFirstVisiblePosition();

                    Log.i("pos", "pos : " + selectedPosition);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Set after draftFolders is complete, so the first layout already sees every draft.
        recyclerView.setAdapter(adapter);

    }

    /**
     * Removes only the .jpg and .png files directly inside tmp, so .nomedia and any subfolders
     * stay.
     */
    private void clearTempFolder() {
        File folder = new File(Environment.getExternalStorageDirectory().getPath()
                + "/" + getResources()
                .getString(R.string.app_folder_name) + "/tmp");
        if (folder.exists()) {
            File[] children = folder.listFiles();
            // listFiles returns null when the path cannot be listed, and the loop is skipped then.
            if (children != null) {
                for (File f : children) {
                    if (f.getName().endsWith(".jpg") || f.getName().endsWith(".png")) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Runs on the OpenDraftTask worker thread. It rebuilds DeviceUtils.mediaItems from the frames
     * of one draft, copying each into tmp, in frame order.
     */
    private void prepareDraft(String folderName) {
        // Stays null unless the VideoEncoder is built and prepared without an IOException; each
        // later use checks for null.
        VideoEncoder encoder = null;
        // Clears the shared list first, so items from an earlier selection never mix with this
        // draft's frames.
        if (DeviceUtils.mediaItems.size() > 0) {
            DeviceUtils.mediaItems.clear();
        }
        try {
            VideoEncoder newEncoder = new VideoEncoder(context);
            newEncoder.prepare();
            encoder = newEncoder;
        } catch (IOException e) {

            e.printStackTrace();


            // This block runs only when preparing the encoder threw, so encoder is still null here
            // and the copied frames are added to mediaItems alone.
            File tmpFolder = new File(Environment.getExternalStorageDirectory().getPath()
                    + "/" + getResources()
                    .getString(R.string.app_folder_name) + "/tmp");
            if (tmpFolder.exists()) {
                tmpFolder.mkdirs();
                try {
                    File noMedia = new File(tmpFolder, ".nomedia");
                    noMedia.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                clearTempFolder();
            }
            File draftFolder = new File(Environment.getExternalStorageDirectory().getPath()
                    + "/" + getResources()
                    .getString(R.string.app_folder_name) + "/" + folderName);
            if (draftFolder.exists()) {
                File[] children = draftFolder.listFiles();
                if (children != null) {
                    for (File source : children) {
                        if (source.getName().startsWith("frame_")) {
                            // The zero frame is never copied; it is deleted from the draft folder.
                            if (source.getName().equals("frame_00000.jpg")) {
                                source.delete();
                            } else {
                                MediaItem item = new MediaItem();
                                item.position = -1;
                                File dest = new File(tmpFolder, source.getName());
                                FileChannel src = null;
                                try {
                                    FileInputStream fileInputStream = new FileInputStream(source);
                                    src = fileInputStream.getChannel();
                                } catch (FileNotFoundException e1) {
                                    e1.printStackTrace();
                                }
                                FileChannel dst = null;
                                try {
                                    FileOutputStream fileOutputStream = new FileOutputStream(dest);
                                    dst = fileOutputStream.getChannel();
                                    dst.transferFrom(src, 0, src.size());
                                    dst.close();
                                    src.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                item.path = Environment.getExternalStorageDirectory().getPath()
                                        + "/" + getResources()
                                        .getString(R.string.app_folder_name) + "/tmp"
                                        + "/" + source.getName();
                                item.imageId = -1;
                                item.isSelected = false;
                                item.isLocalFile = true;
                                item.id = PreferenceManager.getCounter();
                                PreferenceManager.setCounter(item.id + 1);
                                DeviceUtils.mediaItems.add(item);
                                if (encoder != null) {
                                    encoder.addItem(item);
                                }

                            }
                        }
                    }
                }
            }
            if (encoder != null) {
                encoder.close();
            }
            // The frames are listed again below, so the list starts anew.
            DeviceUtils.mediaItems.clear();
        }

        // Main path: tmp is made ready, then each frame of the draft is copied into it and turned
        // into a media item.
        File tmpFolder = new File(Environment.getExternalStorageDirectory().getPath()
                + "/" + getResources()
                .getString(R.string.app_folder_name) + "/tmp");
        // A new tmp gets an empty .nomedia file so the Android media scanner skips it; an existing
        // one is emptied of old images so frames of another draft do not remain.
        if (!tmpFolder.exists()) {
            tmpFolder.mkdirs();
            try {
                File noMedia = new File(tmpFolder, ".nomedia");
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            clearTempFolder();
        }
        File draftFolder = new File(Environment.getExternalStorageDirectory().getPath()
                + "/" + getResources()
                .getString(R.string.app_folder_name) + "/" + folderName);
        if (draftFolder.exists()) {
            File[] children = draftFolder.listFiles();
            if (children != null) {
                // Sorts by path name, and the zero-padded numbers keep frame order, e.g.
                // frame_00002.jpg before frame_00010.jpg; the order of mediaItems follows.
                java.util.Arrays.sort(children);
                for (File source : children) {
                    if (source.getName().startsWith("frame_")) {
                        // Only names like frame_00001.jpg to frame_00999.jpg qualify;
                        // frame_00000.jpg, frame_10000.jpg or frame_00003.png go to the delete
                        // branch instead.
                        if (!source.getName().equals("frame_00000.jpg") && source.getName().startsWith("frame_00") && source.getName().endsWith(".jpg")) {
                            MediaItem item = new MediaItem();
                            item.position = -1;
                            File dest = new File(tmpFolder, source.getName());
                            FileChannel src = null;
                            try {
                                FileInputStream fileInputStream = new FileInputStream(source);
                                src = fileInputStream.getChannel();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            FileChannel dst = null;
                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream(dest);
                                dst = fileOutputStream.getChannel();
                                // Copies the whole source, src.size() bytes, into the new file
                                // from position 0; a file of the same name in tmp is overwritten.
                                dst.transferFrom(src, 0, src.size());
                                dst.close();
                                src.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An uncopied frame fails the preparation, so the draft stays.
                                throw new RuntimeException(e);
                            }
                            // Points at the copy just written in tmp, not at the draft folder,
                            // which onPostExecute deletes after success.
                            item.path = Environment.getExternalStorageDirectory().getPath()
                                    + "/" + getResources()
                                    .getString(R.string.app_folder_name) + "/tmp"
                                    + "/" + source.getName();
                            item.imageId = -1;
                            item.isSelected = false;
                            item.isLocalFile = true;
                            // Each item takes the value getCounter returns and stores that value
                            // plus one, so if the counter reads back what was stored, three frames
                            // starting at 40 get ids 40, 41 and 42.
                            item.id = PreferenceManager.getCounter();
                            PreferenceManager.setCounter(item.id + 1);
                            DeviceUtils.mediaItems.add(item);
                            // The encoder receives the same items as mediaItems, in the same
                            // sorted order.
                            if (encoder != null) {
                                encoder.addItem(item);
                            }
                        } else {
                            // Any other frame_ file is removed from the draft folder rather than
                            // copied.
                            source.delete();
                        }
                    }

                }
            }
        }
        // Closed only after every frame has been added.
        if (encoder != null) {
            encoder.close();
        }
    }

    /**
     * AsyncTask.execute must be called on the main thread; the work itself runs on a background
     * thread.
     */
    public void openDraft(String folderName) {
        new OpenDraftTask(folderName).execute();
    }

    /**
     * Also used by loadDrafts for folders without a first frame and by OpenDraftTask after a
     * successful open; a failed delete is ignored.
     */
    public void deleteDraft(String folderName) {
        deleteRecursively(new File(Environment.getExternalStorageDirectory().getPath()
                + "/" + getResources()
                .getString(R.string.app_folder_name)
                + "/" + folderName));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.layout_draft, container, false);
        // Must come before loadDrafts, which adds the scroll listener and adapter to recyclerView.
        initRecyclerView(rootView);
        loadDrafts();


        switcher = rootView.findViewById(R.id.sticky_switch);
        emptyView = (TextView) rootView.findViewById(R.id.textview1);
        switcher.setVisibility(View.VISIBLE);
        // With no drafts the switch is hidden and the empty text shown, so the switch never acts
        // on an empty list.
        if (adapter.getItemCount() == 0) {
            switcher.setVisibility(View.GONE);

            emptyView.setVisibility(View.VISIBLE);
        } else {
            switcher.setVisibility(View.VISIBLE);

            emptyView.setVisibility(View.GONE);
        }
        switcher.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange(StickySwitch.Direction direction, String text) {
                Log.i("aaaaa", "Now Selected : " + direction.name() + ", Current Text : " + text);
                if (direction == StickySwitch.Direction.LEFT) {
                    // Opens the draft under selectedPosition through VideoListAdapter.draftStore;
                    // the icons then mark the edit side as active.
                    VideoListAdapter.draftStore.openDraft(draftFolders.get(selectedPosition));
                    switcher.setLeftIcon(getContext().getResources().getDrawable(R.drawable.edit));
                    switcher.setRightIcon(getContext().getResources().getDrawable(R.drawable.ic_delete_video_black));
                } else {
                    // Swaps both icons to show the delete side as active before the confirmation
                    // dialog appears.
                    switcher.setLeftIcon(getContext().getResources().getDrawable(R.drawable.edit_hover));
                    switcher.setRightIcon(getContext().getResources().getDrawable(R.drawable.ic_delete));


                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.AppDialogTheme);
                    alertDialog.setMessage("Are you sure to delete this draft ?");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VideoListAdapter.draftStore.deleteDraft(draftFolders.get(selectedPosition));
                            // Removing the entry shifts later drafts down by one; selectedPosition
                            // stays unless it was the last one, and no draft left hides the switch.
                            draftFolders.remove(selectedPosition);
                            // With three drafts and the last, index 2, deleted, size becomes 2 and
                            // selectedPosition becomes min(2, 1) = 1; deleting the only draft
                            // gives -1, and the switch is hidden below.
                            selectedPosition = Math.min(selectedPosition, draftFolders.size() - 1);
                            if (draftFolders.isEmpty()) {
                                switcher.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            adapter.notifyDataSetChanged();
                            Toast.makeText(getContext(), "Story Deleted Successfully", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });
                    // Cancel only dismisses the dialog, so neither the folder nor the list
                    // changes.
                    alertDialog.setNegativeButton("Cancel", new VideoListAdapter.DismissListener());
                    Dialog dialog = alertDialog.create();
                    dialog.show();

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // Starts from the dialog's current window attributes so only width, margin and
                    // height change.
                    lp.copyFrom(dialog.getWindow().getAttributes());

                    // Screens 720 pixels wide or more get a fixed 320 dp dialog; narrower ones
                    // fill the width less a side margin.
                    if (DeviceUtils.getScreenWidth() >= 720) {
                        lp.width = DeviceUtils.dpToPx(320);
                    } else {
                        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                        // horizontalMargin is a fraction of the screen width, and the float cast
                        // avoids integer division: if dpToPx(8) returns 16 on a 600-pixel screen,
                        // the margin is 16/600 ≈ 0.027 instead of 0.
                        lp.horizontalMargin = DeviceUtils.dpToPx(8) / (float) DeviceUtils.getScreenWidth();
                    }

                    lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                    // Takes effect after show, when the dialog window exists.
                    dialog.getWindow().setAttributes(lp);


                }


            }
        });

//test
        AdSettings.addTestDevice("TEST_DEVICE_HASH_PLACEHOLDER");
        // The ad placement id comes from a string resource; loading is asynchronous and the result
        // arrives in the listener below.
        nativeBannerAd = new NativeBannerAd(getContext(),getResources().getString(R.string.fb_native_banner3));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

                // The fragment may be detached by the time the ad loads; without a context no view
                // can be rendered.
                if (getContext() == null) {
                    return;
                }

                // Inflate Native Banner Ad into Container


                NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes()
                        .setBackgroundColor(Color.BLACK)
                        .setTitleTextColor(Color.WHITE)
                        .setDescriptionTextColor(Color.LTGRAY)
                        .setButtonColor(Color.WHITE)
                        .setButtonTextColor(Color.BLACK);
                // Renders a 100-high banner with a black background, white title and button, and
                // light grey description.
                View adView = NativeBannerAdView.render(getContext(), nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100, viewAttributes);

                // Uses the rootView captured from onCreateView, so the ad is added to this
                // fragment's layout even after the method has returned.
                RelativeLayout container = rootView.findViewById(R.id.native_bannerdrafet);
                container.addView(adView);


            }

            @Override
            public void onAdClicked(Ad ad) {


            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });

        // Request an ad
        nativeBannerAd.loadAd();



        // Returned before the ad loads; the banner container fills later.
        return rootView;
    }

    /**
     * Prepares one draft off the main thread behind a modal progress dialog, then either opens the
     * editor or reports failure.
     */
    class OpenDraftTask extends AsyncTask<Void, Void, Boolean> {
        String folderName = "";

        public OpenDraftTask(String folderName) {
            this.folderName = folderName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception thrown by prepareDraft, including the RuntimeException wrapping a
                // failed frame copy, makes the result false.
                prepareDraft(folderName);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot leave while frames are copied and mediaItems is
            // half built.
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Preparing data...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The draft folder is deleted only once its frames are copied under tmp; a failed
            // preparation keeps the draft and says so.
            if (result) {
                deleteDraft(folderName);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result) {
                // The folder name is passed as the foldername extra; the empty-string
                // concatenation turns a null name into the text "null".
                Intent intent = new Intent(context, SelectImageActivity.class);
                intent.putExtra("foldername", "" + folderName);
                // NEW_TASK with CLEAR_TASK removes the current activities, and finish ends this
                // host at once, so back does not return to the draft list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
            } else {
                Toast.makeText(context, "Draft could not be opened", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
