/*
 * Shows a list of albums, each with a rounded cover image, a name and a badge, and passes taps
 * back to AlbumListActivity. The constructor copies the album items and rebuilds
 * DeviceUtils.selectedIds. onCreateViewHolder makes this adapter the click listener of every row
 * cell, and bindItem stores the row position as the cell's tag, which onClick parses to pick the
 * album. Badge numbers come from two sources: the item's own count field and the shared
 * DeviceUtils.albums list. Changes to either only show after a rebind, through updateCount or a
 * notify call.
 */
package top.app.moviemaker.anniversaryvideomaker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.AlbumListActivity;
import top.app.moviemaker.anniversaryvideomaker.models.AlbumItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

public class AlbumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Context context;
    ImageLoader imageLoader;
    /**
     * Holds its own list filled from the caller's, so later adds or removes on the caller's list
     * do not reach the adapter, though the AlbumItem objects themselves are shared.
     */
    ArrayList<AlbumItem> items = new ArrayList<>();

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView nameText;

        TextView countText;
        LinearLayout cell;
        FrameLayout countFrame;
        LinearLayout parentCell;


        public AlbumViewHolder(View itemView) {
            super(itemView);
        }
    }

    public AlbumListAdapter(Context context, ImageLoader imageLoader, ArrayList<AlbumItem> albumItems) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.items.addAll(albumItems);
        // Clears the shared id list before refilling it, so a new adapter does not add its entries
        // on top of an earlier adapter's.
        DeviceUtils.selectedIds.clear();
        // Seeds the list with 2, 12, 22, ... until the value passes the album count
        int marker = 2;
        // With 25 albums the loop adds 2, 12, 22 and 32, then returns because 32 exceeds 25, so
        // the value that passes the count is still added. The bound i < size also caps it: with 2
        // albums only 2 is added, and with 0 or 1 albums nothing is added.
        for (int i = 1; i < this.items.size(); i++) {
            DeviceUtils.selectedIds.add(marker);
            if (marker > this.items.size()) {
                return;
            }
            marker += 10;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is type 1, so onCreateViewHolder always takes its first case and
        // onBindViewHolder always calls bindItem.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(this.context).inflate(R.layout.row_album_list, parent, false);
                AlbumViewHolder viewHolder = new AlbumViewHolder(view);
                viewHolder.parentCell = (LinearLayout) view.findViewById(R.id.llGridParentCell);
                viewHolder.cell = (LinearLayout) view.findViewById(R.id.llGridCell);
                // All cells share this adapter as their listener; onClick tells them apart by the
                // position tag set in bindItem.
                viewHolder.cell.setOnClickListener(this);
                viewHolder.photo = (ImageView) view.findViewById(R.id.ivAlbumPhoto);
                viewHolder.nameText = (TextView) view.findViewById(R.id.tvAlbumName);
                viewHolder.countFrame = (FrameLayout) view.findViewById(R.id.flCount);
                viewHolder.countText = (TextView) view.findViewById(R.id.tvCount);
                return viewHolder;
            default:
                return null;
        }
    }

    public void updateCount(int index, int count) {
        // An index outside the list throws IndexOutOfBoundsException. Every row is rebound, but
        // the new count shows only when index is 0, 1 or 2, because bindItem reads the count field
        // only for those rows.
        this.items.get(index).count = count;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder targetHolder = (AlbumViewHolder) holder;
        if (getItemViewType(position) == 1) {
            bindItem(position, targetHolder);
        } else if (getItemViewType(position) == 2) {
            bindHeader(targetHolder);
        }
    }

    private void bindItem(int position, AlbumViewHolder targetHolder) {
        // Loads the cover with corners rounded at 15 px, a transparent placeholder while loading,
        // memory and disk caching, and RGB_565 decoding, which uses two bytes per pixel and has no
        // alpha.
        this.imageLoader.displayImage(this.items.get(position).imageUri.toString(), targetHolder.photo, new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(15)).showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());
        // Prefixing an empty string turns a null bucketName into the text null.
        targetHolder.nameText.setText("" + this.items.get(position).bucketName);
        // The position is kept as a string; onClick turns it back into an int with
        // Integer.parseInt.
        targetHolder.cell.setTag("" + position);
        // The first three rows show the item's own count field. All later rows look up their count
        // in DeviceUtils.albums by bucketId.
        if (position == 0 || position == 1 || position == 2) {
            // A zero count hides the badge: empty text and a transparent background.
            if (this.items.get(position).count == 0) {
                targetHolder.countText.setText("");
                targetHolder.countFrame.setBackgroundColor(Color.TRANSPARENT);
                return;
            }
            targetHolder.countText.setText("" + this.items.get(position).count);
            targetHolder.countFrame.setBackgroundResource(R.drawable.album_select_countbg);
            return;
        }
        int albumCount = DeviceUtils.albums.size();
        // Holders are recycled, so the badge is cleared before the lookup. A row with no match in
        // albums would otherwise keep the previous album's badge.
        targetHolder.countText.setText("");
        targetHolder.countFrame.setBackgroundColor(Color.TRANSPARENT);
        if (albumCount > 0) {
            // The loop never breaks, so if several albums entries share a bucketId, the last
            // one decides the badge.
            for (int i = 0; i < albumCount; i++) {
                // The albums entry's bucketId is the receiver of equals, so a null bucketId there
                // throws NullPointerException.
                if (DeviceUtils.albums.get(i).bucketId.equals(this.items.get(position).bucketId)) {
                    if (DeviceUtils.albums.get(i).selectedCount == 0) {
                        targetHolder.countText.setText("");
                        targetHolder.countFrame.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        targetHolder.countText.setText("" + DeviceUtils.albums.get(i).selectedCount);
                        targetHolder.countFrame.setBackgroundResource(R.drawable.album_select_countbg);
                    }
                }
            }
        }
    }

    private void bindHeader(AlbumViewHolder targetHolder) {
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onClick(View v) {
        // The cast needs the context to be an AlbumListActivity, or the tap throws
        // ClassCastException.
        if (v.getId() == R.id.llGridCell) {
            ((AlbumListActivity) this.context).openAlbum(Integer.parseInt("" + v.getTag()));
        }
    }
}
