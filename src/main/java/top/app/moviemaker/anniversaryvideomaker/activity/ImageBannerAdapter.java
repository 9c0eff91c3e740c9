/*
 * Shows a list of MediaItem pictures as banner pages, each with its image loaded by Glide and its
 * own edit and delete buttons. Edit opens PhotoEditorActivity with the page's position. Delete
 * stores that position in selectedPosition and shows a confirm dialog; on OK, removeSelectedImage
 * drops that index from the DeviceUtils lists and rebinds. selectedPosition is the only state the
 * delete click and the confirm step share, so the click must come first.
 */
package top.app.moviemaker.anniversaryvideomaker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.example.library.banner.BannerLayout;
import com.sydevo.editpack.PhotoEditorActivity;

import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

public class ImageBannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<MediaItem> images;
    private BannerLayout.OnBannerItemClickListener itemClickListener;
    /**
     * Index picked by the most recent delete click, read when OK is pressed; it stays 0 until a
     * delete button is tapped.
     */
    int selectedPosition = 0;

    public ImageBannerAdapter(Context context, ArrayList<MediaItem> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the banner then has no pages.
        if (images != null) {
            return images.size();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createImageViewHolder is the only factory and always returns an
        // ImageViewHolder.
        bindItem((ImageViewHolder) holder, position);
    }

    public void setItemClickListener(BannerLayout.OnBannerItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void bindItem(ImageViewHolder holder, final int position) {
        // With no images nothing is loaded and no button gets a listener.
        if (images == null || images.isEmpty()) {
            return;
        }
        Glide.with(context).load(images.get(position).path).into(holder.bannerImage);

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, PhotoEditorActivity.class);
                // position is the value captured when this holder was bound; removeSelectedImage
                // calls notifyDataSetChanged, so pages are bound again with fresh positions after
                // a delete.
                intent.putExtra("position", position);
                intent.putExtra("viewsave", 0);
                context.startActivity(intent);

            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DeleteConfirmListener gets no position of its own, so the index is kept on the
                // adapter for it.
                selectedPosition = position;
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);
                builder.setMessage("Are you sure to delete this photo?");
                builder.setPositiveButton("OK", new DeleteConfirmListener());
                builder.setNegativeButton("Cancel", new CancelDeleteListener());
                final Dialog dialog = builder.create();
                dialog.show();
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                // copyFrom starts from the shown dialog's current window attributes, so only
                // width, margin and height are changed below.
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                // A screen width of 720 or more gives a fixed 320 dp dialog, and anything narrower
                // gives a dialog that fills the width.
                if (DeviceUtils.getScreenWidth() >= 720) {
                    layoutParams.width = DeviceUtils.dpToPx(320);
                } else {
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.horizontalMargin = DeviceUtils.dpToPx(8);
                }
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(layoutParams);
            }
        });
    }

    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
         return new ImageViewHolder(view);
    }

    public void removeSelectedImage() {

        // mediaItems and editItems lose the same index so their entries stay aligned. images is
        // mediaItems itself, so the banner is bound again.
        DeviceUtils.mediaItems.remove(selectedPosition);
        DeviceUtils.editItems.remove(selectedPosition);
        notifyDataSetChanged();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView bannerImage, editButton, deleteButton;

        ImageViewHolder(View v) {
            super(v);
            bannerImage = (ImageView) v.findViewById(R.id.image_banner);
            editButton = (ImageView) v.findViewById(R.id.editimagebanner);
            deleteButton = (ImageView) v.findViewById(R.id.deleteimagebanner);
        }
    }

    class DeleteConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The item is removed first, then the dialog is dismissed. The index used is whatever
            // the last delete click stored.
            removeSelectedImage();
            dialog.dismiss();
        }
    }

    class CancelDeleteListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
