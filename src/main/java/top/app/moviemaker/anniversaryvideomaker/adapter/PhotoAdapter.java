/*
 * Shows the photos in DeviceUtils.selectedPhotos as a grid loaded through Universal Image Loader
 * and lets the user toggle each one by tapping its overlay. The adapter keeps no list of its own:
 * counting, binding and clicks all read the shared static list. A selection writes back into that
 * list's order field, using a running counter stored in PreferenceManager. Cells scale in with an
 * animation until the bind that follows the last position, after which animation stays off unless
 * setAnimationLocked changes it.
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
 * A grid over DeviceUtils.selectedPhotos. An entry is selected when order >= 0, and -1
 * marks it unselected. selectedCount is static and shared by all instances.
 */
public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Static, so one interpolator is shared by every instance.
     */
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    ImageLoader imageLoader;
    /**
     * A snapshot of the photo count at construction time; animateItem compares against it, so
     * photos added later do not move the point where animation stops.
     */
    int itemCount = 0;
    public static int selectedCount = 0;
    /**
     * The highest position bound so far.
     */
    private int lastPosition = 0;
    private boolean animationLocked = false;
    private Context context;

    public PhotoAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        // The photos are listed before the adapter is made; animateItem locks after the last one.
        itemCount = getItemCount();
    }

    private void bindPhoto(int position, PhotoViewHolder holder) {
        String uri = DeviceUtils.selectedPhotos.get(position).thumbnailUrl.toString();

        // Shows a transparent placeholder while the image loads, caches it in memory and on disk,
        // and applies the EXIF orientation. RGB_565 uses 2 bytes per pixel instead of 4 for
        // ARGB_8888.
        imageLoader.displayImage(
                uri,
                holder.photo,
                new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                        .showImageOnLoading(android.R.color.transparent)
                        .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build()
        );
        // The overlay carries its holder, so onClick can find the row's current layout position.
        holder.selectionOverlay.setTag(holder);
        // The animation runs before lastPosition is updated, so the lock check sees the previous
        // highest position. For example, with 10 photos, binding position 9 sets lastPosition to
        // 9, and the next bind locks animation while still animating its own cell.
        animateItem(holder);

        if (lastPosition < position)
            lastPosition = position;

        // The overlay and icon are set on every bind, because a recycled holder still shows the
        // state of its previous photo.
        if (DeviceUtils.selectedPhotos.get(position).order >= 0) {
            holder.selectionIcon.setImageResource(R.drawable.ic_done);
            holder.selectionOverlay.setBackgroundColor(Color.parseColor("#66000000"));
        } else {
            holder.selectionIcon.setImageBitmap(null);
            holder.selectionOverlay.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void animateItem(PhotoViewHolder holder) {
        if (!animationLocked) {
            if (lastPosition == itemCount - 1)
                setAnimationLocked(true);
            // The cell starts at scale 0 and grows to full size over 200 ms, after a 500 ms delay.
            holder.cell.setScaleY(0);
            holder.cell.setScaleX(0);
            holder.cell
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
        // Read live from the shared list, unlike the itemCount snapshot.
        return DeviceUtils.selectedPhotos.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {

        View itemRow = LayoutInflater.from(context).inflate(R.layout.row_photo_list, parent, false);
        PhotoViewHolder viewHolder = new PhotoViewHolder(itemRow);
        {
            viewHolder.cell = (FrameLayout) itemRow.findViewById(R.id.flGridCell);
            viewHolder.photo = (ImageView) itemRow.findViewById(R.id.ivPhoto);
            // Width fills the parent and height is one third of the screen width; for example, a
            // 1080 px screen gives 360 px. The overlay shares this params object so it covers the
            // photo exactly.
            ViewGroup.LayoutParams layoutParams = (new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DeviceUtils.getScreenWidth() / 3));
            viewHolder.photo.setLayoutParams(layoutParams);
            viewHolder.selectionOverlay = (ImageView) itemRow.findViewById(R.id.ivSelection);
            // The adapter handles overlay taps itself.
            viewHolder.selectionOverlay.setOnClickListener(this);
            viewHolder.selectionOverlay.setLayoutParams(layoutParams);
            viewHolder.selectionIcon = (ImageView) itemRow.findViewById(R.id.ivSelectionIcon);

            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        bindPhoto(position, (PhotoViewHolder) holder);
    }


    /**
     * Public so callers can switch the scale-in animation off or back on.
     */
    public void setAnimationLocked(boolean locked) {
        animationLocked = locked;
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ivSelection: {
                // getLayoutPosition gives the row's current position, even if it has moved since
                // it was bound.
                PhotoViewHolder holder = (PhotoViewHolder) view.getTag();
                // On deselect, order goes back to -1 and selectedCount drops by one, but the
                // stored counter is not lowered. For example, with the counter at 5, selecting A
                // gives it 5; deselecting A and then selecting B gives B the number 6.
                if (DeviceUtils.selectedPhotos.get(holder.getLayoutPosition()).order >= 0) {
                    DeviceUtils.selectedPhotos.get(holder.getLayoutPosition()).order = -1;
                    selectedCount--;
                    holder.selectionIcon.setImageBitmap(null);
                    holder.selectionOverlay.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // selections are numbered in the order they are made
                    int counter = PreferenceManager.getCounter();
                    // The photo takes the current counter value, and counter + 1 is saved for the
                    // next selection.
                    DeviceUtils.selectedPhotos.get(holder.getLayoutPosition()).order = counter;
                    PreferenceManager.setCounter(++counter);
                    selectedCount++;
                    holder.selectionIcon.setImageResource(R.drawable.ic_done);
                    holder.selectionOverlay.setBackgroundColor(Color.parseColor("#66000000"));
                }
                break;
            }


        }

    }

    /**
     * The fields are filled by onCreateViewHolder, not by this constructor.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        ImageView photo;
        ImageView selectionIcon;
        ImageView selectionOverlay;
        FrameLayout cell;

        public PhotoViewHolder(View itemView) {
            super(itemView);

        }

    }

}
