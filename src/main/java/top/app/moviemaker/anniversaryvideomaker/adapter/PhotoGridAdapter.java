/*
 * Reads and writes one album's photos through DeviceUtils.albums at albumIndex, so that list and
 * index must stay valid while the adapter is in use. onBindViewHolder loads the image, scales the
 * cell in and shows a tick and dimming wherever selectionOrder is non-negative. onClick flips the
 * tapped photo, drawing new orders from PreferenceManager's counter, adjusting the static
 * selectedCount and DeviceUtils.selectedPhotoCount, then calling DisplayAlbumActivity.updateTitle.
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
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

/**
 * Grid of one album's photos, taken from DeviceUtils.albums at albumIndex. A tap toggles a
 * photo's selection.
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Static, so shared by every instance of this class, and a separate field from
     * ImageGridAdapter.selectedCount.
     */
    public static int selectedCount = 0;
    /**
     * Index into DeviceUtils.albums; bindItem, getItemCount and onClick all read the album through
     * it.
     */
    int albumIndex = 0;
    private Context context;
    int itemCount = 0;
    private int maxPosition = 0;
    ImageLoader imageLoader;
    /**
     * When true, bound cells appear at full size at once, without the scale animation.
     */
    private boolean skipAnimation = false;

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        FrameLayout frame;
        ImageView photo;
        ImageView selectionIcon;
        ImageView selectionView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
        }
    }

    public PhotoGridAdapter(Context context, ImageLoader imageLoader, int index) {
        this.context = context;
        this.imageLoader = imageLoader;
        // No photos are read here; rows are read from DeviceUtils.albums each time they are
        // counted or bound.
        this.albumIndex = index;
    }

    @Override
    public int getItemViewType(int position) {
        // Only type 1 exists, so onBindViewHolder always reaches bindItem.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(this.context).inflate(R.layout.row_photo_list, parent, false);
                PhotoViewHolder viewHolder = new PhotoViewHolder(view);
                viewHolder.frame = (FrameLayout) view.findViewById(R.id.flGridCell);
                viewHolder.photo = (ImageView) view.findViewById(R.id.ivPhoto);
                // The width fills the parent and the height is a third of the screen width; for
                // example, 1080 px gives 360. The photo and the selection overlay share this params
                // object, so they get the same size.
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DeviceUtils.getScreenWidth() / 3);
                viewHolder.photo.setLayoutParams(param);
                viewHolder.selectionView = (ImageView) view.findViewById(R.id.ivSelection);
                // Every overlay shares this adapter as its listener; onClick checks the view id
                // and reads the holder from the tag.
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
        PhotoViewHolder targetHolder = (PhotoViewHolder) holder;
        if (getItemViewType(position) == 1) {
            bindItem(position, targetHolder);
        } else if (getItemViewType(position) == 2) {
            bindHeader(targetHolder);
        }
    }

    private void bindItem(int position, PhotoViewHolder targetHolder) {
        // Loads the photo with a transparent placeholder, memory and disk caching, rotation taken
        // from the file's EXIF data, and RGB_565 decoding at two bytes per pixel with no alpha.
        this.imageLoader.displayImage(DeviceUtils.albums.get(this.albumIndex).imageList.get(position).imageUri.toString(), targetHolder.photo, new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build());
        // Tagging the holder rather than a position lets onClick use the holder's layout position
        // at tap time.
        targetHolder.selectionView.setTag(targetHolder);
        animateIn(targetHolder);
        // Raised after animateIn, so the animation check sees the highest position from earlier
        // binds.
        if (this.maxPosition < position) {
            this.maxPosition = position;
        }
        // A non-negative selection order marks the photo as selected
        if (DeviceUtils.albums.get(this.albumIndex).imageList.get(position).selectionOrder >= 0) {
            targetHolder.selectionIcon.setImageResource(R.drawable.ic_done);
            targetHolder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
            return;
        }
        // A recycled holder loses any earlier dimming and tick.
        targetHolder.selectionIcon.setImageBitmap(null);
        targetHolder.selectionView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void bindHeader(PhotoViewHolder targetHolder) {
    }

    /**
     * Scales the cell from nothing to full size in 200 ms after a 500 ms delay, slowing toward the
     * end. While skipAnimation is true, cells are left as they are.
     */
    private void animateIn(PhotoViewHolder holder) {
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
        // An empty albums yields no rows. Otherwise albumIndex must be a valid index into it.
        if (DeviceUtils.albums.size() > 0) {
            return DeviceUtils.albums.get(this.albumIndex).imageList.size();
        }
        return 0;
    }

    public void setSkipAnimation(boolean value) {
        this.skipAnimation = value;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivSelection) {
            // The tag is the holder stored in bindItem; its layout position picks the photo in the
            // album's imageList.
            PhotoViewHolder holder = (PhotoViewHolder) v.getTag();
            // Deselecting sets the order to -1 and lowers both selectedCount and
            // DeviceUtils.selectedPhotoCount, keeping them in step with the selection.
            if (DeviceUtils.albums.get(this.albumIndex).imageList.get(holder.getLayoutPosition()).selectionOrder >= 0) {
                DeviceUtils.albums.get(this.albumIndex).imageList.get(holder.getLayoutPosition()).selectionOrder = -1;
                selectedCount--;
                holder.selectionIcon.setImageBitmap(null);
                holder.selectionView.setBackgroundColor(Color.TRANSPARENT);
                DeviceUtils.selectedPhotoCount -= 1;
                DisplayAlbumActivity.updateTitle();
                return;
            }
            // Selecting takes the next stored counter value as the selection order
            int counter = PreferenceManager.getCounter();
            DeviceUtils.albums.get(this.albumIndex).imageList.get(holder.getLayoutPosition()).selectionOrder = counter;
            // The counter only moves up here. With counter 7 the photo's order is 7 and the stored
            // counter becomes 8, so later picks sort after earlier ones.
            PreferenceManager.setCounter(counter + 1);
            selectedCount++;
            holder.selectionIcon.setImageResource(R.drawable.ic_done);
            holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
            // selectedCount and DeviceUtils.selectedPhotoCount have both gone up by one before
            // updateTitle is called.
            DeviceUtils.selectedPhotoCount += 1;
            DisplayAlbumActivity.updateTitle();
        }
    }
}
