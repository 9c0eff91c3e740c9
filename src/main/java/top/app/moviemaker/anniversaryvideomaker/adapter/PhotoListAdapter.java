/*
 * Shows the images of the first album in DeviceUtils as a grid of cells, each one third of the
 * screen width tall, and lets the user pick images by tapping a cell's overlay. Each bind loads
 * the image through the shared ImageLoader, redraws the tick and dimming from the image's
 * selectionOrder, and may play a scale-in animation. A tap writes the new state straight into the
 * album model, moves the static selectedCount, and redraws that one holder without a notify call.
 * Picked images take increasing order values from a counter stored in PreferenceManager.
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
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

/**
 * Photo grid over albums.get(0).imageList. An image counts as selected when its selectionOrder is
 * 0 or more. selectedCount is static, so all instances share it.
 */
public class PhotoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * One decelerating curve shared by the scale-in animations of every cell.
     */
    private static final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Changed only by onClick, never recounted from the list, so selections changed elsewhere
     * leave it out of step.
     */
    public static int selectedCount = 0;
    /**
     * Once true, animateIn does nothing for every later bind.
     */
    private boolean animationsDisabled = false;
    private Context context;
    ImageLoader imageLoader;
    /**
     * animateIn turns animations off once maxPosition equals itemCount - 1.
     */
    int itemCount = 0;
    /**
     * Highest position bound so far, raised after each bind's animateIn call.
     */
    private int maxPosition = 0;

    /**
     * The views are looked up and stored in onCreateViewHolder, not in this constructor.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        FrameLayout gridCell;
        ImageView photoImage;
        ImageView selectionIcon;
        ImageView selectionView;

        public PhotoViewHolder(View v) {
            super(v);
        }
    }

    public PhotoListAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(this.context).inflate(R.layout.row_photo_list, parent, false);
        PhotoViewHolder photoViewHolder = new PhotoViewHolder(view);
        photoViewHolder.gridCell = (FrameLayout) view.findViewById(R.id.flGridCell);
        photoViewHolder.photoImage = (ImageView) view.findViewById(R.id.ivPhoto);
        // The photo and the overlay get the same height, a third of the screen width; on a 1080px
        // screen each cell is 360px tall.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DeviceUtils.getScreenWidth() / 3);
        photoViewHolder.photoImage.setLayoutParams(layoutParams);
        photoViewHolder.selectionView = (ImageView) view.findViewById(R.id.ivSelection);
        // The adapter handles every overlay tap and finds the holder through the tag set in
        // bindPhoto.
        photoViewHolder.selectionView.setOnClickListener(this);
        photoViewHolder.selectionView.setLayoutParams(layoutParams);
        photoViewHolder.selectionIcon = (ImageView) view.findViewById(R.id.ivSelectionIcon);
        return photoViewHolder;
    }

    private void bindPhoto(int position, PhotoViewHolder photoViewHolder) {
        // Shows transparent while loading, caches in memory and on disk, honours EXIF rotation,
        // and decodes as RGB_565, which uses 2 bytes per pixel against 4 for ARGB_8888.
        this.imageLoader.displayImage(DeviceUtils.albums.get(0).imageList.get(position).imageUri.toString(), photoViewHolder.photoImage, new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build());
        photoViewHolder.selectionView.setTag(photoViewHolder);
        // Runs before maxPosition is raised, so the check in animateIn sees the highest position
        // from earlier binds.
        animateIn(photoViewHolder);
        if (this.maxPosition < position) {
            this.maxPosition = position;
        }
        // The look is set from the model on every bind because holders are recycled; skipping
        // either branch would leave a reused cell showing the previous image's state.
        if (DeviceUtils.albums.get(0).imageList.get(position).selectionOrder >= 0) {
            photoViewHolder.selectionIcon.setImageResource(R.drawable.ic_done);
            // 0x66 alpha is about 40% black over the photo.
            photoViewHolder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
            return;
        }
        photoViewHolder.selectionIcon.setImageBitmap(null);
        photoViewHolder.selectionView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void animateIn(PhotoViewHolder photoViewHolder) {
        if (!this.animationsDisabled) {
            if (this.maxPosition == this.itemCount - 1) {
                setAnimationsDisabled(true);
            }
            // The cell starts at zero scale and grows to full size over 200ms after a 500ms delay.
            photoViewHolder.gridCell.setScaleY(0.0f);
            photoViewHolder.gridCell.setScaleX(0.0f);
            photoViewHolder.gridCell.animate().scaleY(1.0f).scaleX(1.0f).setDuration(200).setInterpolator(interpolator).setStartDelay(500).start();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // The count is read live from albums, so any change there needs a notify call.
        return DeviceUtils.albums.get(0).imageList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhoto(position, (PhotoViewHolder) holder);
    }

    public void setAnimationsDisabled(boolean disabled) {
        this.animationsDisabled = disabled;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivSelection) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) view.getTag();
            // getLayoutPosition is read at tap time, so the holder maps to its current row.
            if (DeviceUtils.albums.get(0).imageList.get(photoViewHolder.getLayoutPosition()).selectionOrder >= 0) {
                // Clearing sets -1 and leaves the order values of other selected images as they
                // are.
                DeviceUtils.albums.get(0).imageList.get(photoViewHolder.getLayoutPosition()).selectionOrder = -1;
                selectedCount--;
                photoViewHolder.selectionIcon.setImageBitmap(null);
                photoViewHolder.selectionView.setBackgroundColor(Color.TRANSPARENT);
                return;
            }
            // The stored counter gives each newly selected photo its order
            int counter = PreferenceManager.getCounter();
            DeviceUtils.albums.get(0).imageList.get(photoViewHolder.getLayoutPosition()).selectionOrder = counter;
            // The counter is stored back at once, so with it at 5 this image gets order 5 and the
            // next pick gets 6.
            PreferenceManager.setCounter(counter + 1);
            selectedCount++;
            photoViewHolder.selectionIcon.setImageResource(R.drawable.ic_done);
            photoViewHolder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
        }
    }
}
