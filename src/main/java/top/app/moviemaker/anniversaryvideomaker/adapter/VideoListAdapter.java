/*
 * Shows saved drafts as centred cards, one for each folder name in the static
 * DraftListFragment.draftFolders. Each card shows a thumbnail loaded from the draft's first frame
 * file and uses the folder name as its title. Tapping the thumbnail asks the DraftListFragment to
 * open that draft. Tapping the delete icon shows a confirmation dialog; confirming deletes the
 * draft through the fragment, removes its name from the shared list and redraws every card. As in
 * the photo grid, thumbnails scale in until the bind that follows the last position.
 */
package top.app.moviemaker.anniversaryvideomaker.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.fragment.DraftListFragment;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * Static and set by each constructor, so every instance calls the fragment given to the most
     * recently built adapter.
     */
    public static DraftListFragment draftStore;
    ImageLoader imageLoader;
    /**
     * Snapshot of the draft count at construction, used only for the animation lock.
     */
    int itemCount = 0;
    private int lastPosition = 0;
    private boolean animationLocked = false;
    private Context context;

    public VideoListAdapter(Context context, ImageLoader imageLoader, DraftListFragment draftStore) {
        this.context = context;
        this.imageLoader = imageLoader;

        this.draftStore = draftStore;
        itemCount = getItemCount();
    }

    private void bindVideo(int position, VideoViewHolder holder) {
        String uri="";
        // Uses a transparent colour for an empty URI, caches in memory and on disk, decodes at a
        // power-of-two sample size in ARGB_8888, and waits 100 ms before loading.
        com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.trans)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .delayBeforeLoading(100)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();

        // Any exception while building the path or starting the load skips only the thumbnail; the
        // title and tags below are still set.
        try {
            // the first extracted frame of the draft serves as its thumbnail
            String frameName = "frame_" + "00001" + ".jpg";
            uri = "file://" + Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name) + "/" + DraftListFragment.draftFolders.get(position) + "/" + frameName;

            // a recycled row takes only the bitmap of the draft it now shows
            holder.itemView.setTag(uri);

            // NonViewAware makes the loader decode for a 320 x 280 dp target with crop scaling
            // without touching any view itself, so only the listener below sets the thumbnail.
            imageLoader.displayImage(uri,
                    new com.nostra13.universalimageloader.core.imageaware.NonViewAware(
                            new com.nostra13.universalimageloader.core.assist.ImageSize(DeviceUtils.dpToPx(320), DeviceUtils.dpToPx(280)), com.nostra13.universalimageloader.core.assist.ViewScaleType.CROP),
                    options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {


                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            if (imageUri.equals(holder.itemView.getTag())) {
                                holder.thumbnail.setImageBitmap(loadedImage);
                                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }



                        @Override
                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });


        } catch (Exception e) {

        }

        holder.title.setText("" + DraftListFragment.draftFolders.get(position));

        // The thumbnail and delete icon both carry the position as text for onClick.
        holder.thumbnail.setTag("" + position);
        holder.deleteButton.setTag("" + position);

        // As in the photo grid, animation locks on the bind after the last position has been
        // bound.
        animateItem(holder);
        if (lastPosition < position)
            lastPosition = position;
    }

    private void animateItem(VideoViewHolder holder) {
        if (!animationLocked) {
            if (lastPosition == itemCount - 1)
                setAnimationLocked(true);
            holder.thumbnail.setScaleY(0);
            holder.thumbnail.setScaleX(0);
            holder.thumbnail
                    .animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(200)
                    .setInterpolator(decelerateInterpolator)
                    .setStartDelay(500)
                    .start();
        }
    }

    @Override
    public int getItemCount() {
        return DraftListFragment.draftFolders.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        View itemRow = LayoutInflater.from(context).inflate(R.layout.row_cardvideo_list, parent, false);
        VideoViewHolder viewHolder = new VideoViewHolder(itemRow);

        viewHolder.cardView = (CardView) itemRow.findViewById(R.id.card_view);
        // The card is 320 dp wide, and the remaining screen width is split equally into side
        // margins. For example, at 3 px per dp, the card is 960 px wide, and a 1080 px screen
        // leaves 60 px on each side.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DeviceUtils.dpToPx(320), RelativeLayout.LayoutParams.WRAP_CONTENT);
        int margin = (DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(320)) / 2;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        // The vertical margins are 8 dp above and below the card.
        layoutParams.setMargins(margin, DeviceUtils.dpToPx(8), margin, DeviceUtils.dpToPx(8));
        viewHolder.cardView.setLayoutParams(layoutParams);
        viewHolder.thumbnail = (RoundedImageView) itemRow.findViewById(R.id.ivVideoThumb);
        viewHolder.thumbnail.setOnClickListener(this);
        viewHolder.title = (TextView) itemRow.findViewById(R.id.tvVideoTitle);
        viewHolder.deleteButton = (ImageView) itemRow.findViewById(R.id.ivBtnDelete);
        viewHolder.deleteButton.setOnClickListener(this);

        return viewHolder;


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        bindVideo(position, (VideoViewHolder) holder);
    }

    public void setAnimationLocked(boolean locked) {
        animationLocked = locked;
    }


    @Override
    public void onClick(View view) {
        // Both clickable views carry a position tag, so the tag is parsed once before the switch.
        int position = Integer.parseInt(view.getTag() + "");
        switch (view.getId()) {
            case R.id.ivBtnDelete: {
                if (context != null) {
                    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);
                    builder.setMessage("Are you sure to delete this draft ?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The folder name is read and deleted before remove(position), because
                            // the removal shifts every later index down by one.
                            draftStore.deleteDraft(DraftListFragment.draftFolders.get(position));
                            DraftListFragment.draftFolders.remove(position);
                            // With no draft left, the switch that edits or deletes one goes too.
                            if (DraftListFragment.draftFolders.isEmpty()) {
                                draftStore.getView().findViewById(R.id.sticky_switch).setVisibility(View.GONE);
                                draftStore.getView().findViewById(R.id.textview1).setVisibility(View.VISIBLE);
                            }

                            // A full refresh rebinds every row, so the position tags match the
                            // shortened list.
                            notifyDataSetChanged();
                            Toast.makeText(context, "Story Deleted Successfully", Toast.LENGTH_SHORT).show();
                            dialogInterface.dismiss();
                        }
                    });
                    // Cancel only closes the dialog.
                    builder.setNegativeButton("Cancel", new DismissListener());
                    android.app.Dialog dlg = builder.create();
                    dlg.show();
                    // Width is set after show: screens at least 720 px wide get a 320 dp dialog;
                    // narrower ones fill the width, with an 8 dp margin given as a fraction of the
                    // screen. For example, 12 px on a 480 px screen is 0.025.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // Copying the current attributes first keeps every setting apart from the
                    // width and height changed below.
                    lp.copyFrom(dlg.getWindow().getAttributes());
                    if(DeviceUtils.getScreenWidth()>=720)
                        lp.width = DeviceUtils.dpToPx(320);
                    else {
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.horizontalMargin=DeviceUtils.dpToPx(8) / (float) DeviceUtils.getScreenWidth();
                    }
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dlg.getWindow().setAttributes(lp);
                }
                break;
            }
            case R.id.ivVideoThumb: {

                // The fragment opens the draft named by the tapped card's position.
                draftStore.openDraft(DraftListFragment.draftFolders.get(position));
                break;
            }



        }

    }

    /**
     * The fields are filled by onCreateViewHolder, not by this constructor.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        RoundedImageView thumbnail;
        TextView title;
        ImageView deleteButton;
        CardView cardView;


        public VideoViewHolder(View itemView) {
            super(itemView);


        }

    }

    /**
     * Used for the Cancel button; it only closes the dialog.
     */
    public static class DismissListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
