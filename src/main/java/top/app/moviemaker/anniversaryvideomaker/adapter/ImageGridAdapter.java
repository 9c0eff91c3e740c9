/*
 * Shows the photos of PhotoListFragment.photos as grid cells whose height is a third of the screen
 * width. Cells scale in as they are bound, and a tap on a cell's overlay toggles that photo. Each
 * toggle redraws the tick and dimming at once, adjusts the static selectedCount and
 * DeviceUtils.selectedPhotoCount, and calls DisplayAlbumActivity.updateTitle. New selection orders
 * are drawn from PreferenceManager's counter, so later picks get higher numbers.
 */
package top.app.moviemaker.anniversaryvideomaker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.DisplayAlbumActivity;
import top.app.moviemaker.anniversaryvideomaker.fragment.PhotoListFragment;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

/**
 * Grid over PhotoListFragment.photos. Each selection change is mirrored into the album's entry in
 * DeviceUtils.albums.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Static, so one count is shared by all instances of this adapter; it is a separate field from
     * PhotoGridAdapter.selectedCount.
     */
    public static int selectedCount;
    int albumIndex;
    private Context context;
    /**
     * Photo count taken once in the constructor. animateIn compares maxPosition with it, so later
     * growth of photos does not move the point where animation stops.
     */
    int itemCount;
    /**
     * Highest position bound so far. bindItem raises it only after animateIn has run, so animateIn
     * sees the value left by earlier binds.
     */
    private int maxPosition;
    ImageLoader imageLoader;
    /**
     * Once true, binds stop animating. animateIn sets it, and setSkipAnimation lets a caller set
     * or clear it.
     */
    private boolean skipAnimation;

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        FrameLayout frame;
        ImageView photo;
        ImageView selectionIcon;
        ImageView selectionView;

        public ImageViewHolder(View itemView) {
            super(itemView);

        }
    }

    static {
        selectedCount = 0;
    }

    public ImageGridAdapter(Context context, ImageLoader imageLoader, int index) {
        this.maxPosition = 0;
        this.skipAnimation = false;
        this.itemCount = 0;
        this.albumIndex = 0;
        this.context = context;
        this.imageLoader = imageLoader;
        // Reads PhotoListFragment.photos.size(), so that list must already exist when the adapter
        // is built.
        this.itemCount = getItemCount();
        this.albumIndex = index;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(this.context).inflate(R.layout.row_photo_list, parent, false);
                ImageViewHolder viewHolder = new ImageViewHolder(view);
                viewHolder.frame = (FrameLayout) view.findViewById(R.id.flGridCell);
                viewHolder.photo = (ImageView) view.findViewById(R.id.ivPhoto);
                // Cell height is a third of the screen width, for example 240 px on a 720 px
                // screen. The photo and the overlay get the same params object, so they match in
                // size.
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DeviceUtils.getScreenWidth() / 3);
                viewHolder.photo.setLayoutParams(param);
                viewHolder.selectionView = (ImageView) view.findViewById(R.id.ivSelection);
                // Taps land on the overlay, which lies over the photo; onClick gets the holder
                // back from the overlay's tag.
                viewHolder.selectionView.setOnClickListener(this);
                viewHolder.selectionView.setLayoutParams(param);
                viewHolder.selectionIcon = (ImageView) view.findViewById(R.id.ivSelectionIcon);
                return viewHolder;
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageViewHolder targetHolder = (ImageViewHolder) holder;
        if (getItemViewType(position) == 1) {
            bindItem(position, targetHolder);
        } else if (getItemViewType(position) == 2) {
            bindHeader(targetHolder);
        }
    }

    private void bindItem(int position, ImageViewHolder targetHolder) {
        // Rows are read from PhotoListFragment.photos, not from albums.
        this.imageLoader.displayImage(PhotoListFragment.photos.get(position).imageUri.toString(), targetHolder.photo, new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build());
        // The holder itself is the tag, so onClick can take the holder's layout position at tap
        // time rather than a position fixed at bind time.
        targetHolder.selectionView.setTag(targetHolder);
        animateIn(targetHolder);
        if (this.maxPosition < position) {
            this.maxPosition = position;
        }
        // A non-negative selection order marks the photo as selected
        if (PhotoListFragment.photos.get(position).selectionOrder >= 0) {
            targetHolder.selectionIcon.setImageResource(R.drawable.ic_done);
            targetHolder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
            return;
        }
        targetHolder.selectionIcon.setImageBitmap(null);
        targetHolder.selectionView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void bindHeader(ImageViewHolder targetCellHolder) {
    }

    /**
     * Scales the cell from nothing to full size in 200 ms after a 500 ms delay, slowing toward the
     * end. With 9 photos, binding position 8 animates and then raises maxPosition to 8. The next
     * bind sees 8 == 9 - 1, still animates its own cell, and turns animation off for every later
     * bind. With 0 photos the target is -1, which maxPosition never equals.
     */
    private void animateIn(ImageViewHolder holder) {
        if (!this.skipAnimation) {
            if (this.maxPosition == this.itemCount - 1) {
                setSkipAnimation(true);
            }
            holder.frame.setScaleY(0f);
            holder.frame.setScaleX(0f);
            holder.frame.animate().scaleY(1f).scaleX(1f).setDuration(200).setInterpolator(interpolator).setStartDelay(500).start();
        }
    }

    @Override
    public int getItemCount() {
        return PhotoListFragment.photos.size();
    }

    public void setSkipAnimation(boolean value) {
        this.skipAnimation = value;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivSelection) {
            ImageViewHolder holder = (ImageViewHolder) v.getTag();
            // getLayoutPosition gives where the holder sits in the laid-out list when the tap
            // happens.
            int selectionOrder = PhotoListFragment.photos.get(holder.getLayoutPosition()).selectionOrder;
            // Position of the same photo inside the album's image list
            int albumPhotoIndex = PhotoListFragment.photos.get(holder.getLayoutPosition()).albumPhotoIndex;
            if (selectionOrder >= 0) {
                PhotoListFragment.photos.get(holder.getLayoutPosition()).selectionOrder = -1;
                // Both copies of the photo are cleared so the fragment list and the album list
                // agree. albumPhotoIndex must be a valid index into the album's imageList.
                DeviceUtils.albums.get(this.albumIndex).imageList.get(albumPhotoIndex).selectionOrder = -1;
                // selectedCount and DeviceUtils.selectedPhotoCount drop by one together, then
                // updateTitle is called.
                selectedCount--;
                holder.selectionIcon.setImageBitmap(null);
                holder.selectionView.setBackgroundColor(Color.TRANSPARENT);
                DeviceUtils.selectedPhotoCount -= 1;
                DisplayAlbumActivity.updateTitle();
                return;
            }
            // Selecting takes the next stored counter value as the selection order
            int counter = PreferenceManager.getCounter();
            PhotoListFragment.photos.get(holder.getLayoutPosition()).selectionOrder = counter;
            DeviceUtils.albums.get(this.albumIndex).imageList.get(albumPhotoIndex).selectionOrder = counter;
            // Deselecting does not lower the counter, so a photo that is picked again gets a new,
            // higher order. With counter 5 the photo gets order 5 and the stored counter becomes
            // 6.
            PreferenceManager.setCounter(counter + 1);
            selectedCount++;
            holder.selectionIcon.setImageResource(R.drawable.ic_done);
            holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
            DeviceUtils.selectedPhotoCount += 1;
            DisplayAlbumActivity.updateTitle();
        }
    }
}
