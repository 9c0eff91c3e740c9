/*
 * Lists saved videos from the static videos list as centred cards, each with a thumbnail, a title
 * and a delete button. A thumbnail tap opens VideoViewActivity on the video's path; a delete tap
 * asks for confirmation, then deletes the file and its content-resolver entry and tells the static
 * removeListener fragment which position to drop. Both the list and that listener are static, so
 * they are shared by every instance. setVideos swaps the list in and records its size in
 * itemCount, which animateIn uses to stop the scale-in animation once the last row has been bound.
 */
package top.app.moviemaker.anniversaryvideomaker.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.VideoViewActivity;
import top.app.moviemaker.anniversaryvideomaker.fragment.VideoListFragment;
import top.app.moviemaker.anniversaryvideomaker.models.VideoItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

public class VideoListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * setVideos replaces this reference without copying, and getItemCount reads it live.
     */
    public static ArrayList<VideoItem> videos = new ArrayList<>();
    /**
     * Each new adapter overwrites it, so deletions are reported to the fragment passed to the
     * latest one.
     */
    public static VideoListFragment removeListener;

    private boolean animationsDisabled = false;
    private Context context;
    ImageLoader imageLoader;
    /**
     * Set only in setVideos; while it stays 0 the stop position in animateIn is -1, which
     * maxPosition never equals.
     */
    int itemCount = 0;
    private int maxPosition = 0;

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView thumbImage;
        ImageView deleteButton;
        LinearLayout contentLayout;
        TextView titleText;

        public VideoViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Closes the delete dialog without doing anything else.
     */
    public static class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    public VideoListAdapter2(Context context, ImageLoader imageLoader, VideoListFragment listener) {
        this.context = context;
        this.imageLoader = imageLoader;
        removeListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.row_cardvideo_list, parent, false);
        VideoViewHolder videoViewHolder = new VideoViewHolder(view);
        videoViewHolder.cardView = (CardView) view.findViewById(R.id.card_view);
        // The card is fixed at 320dp wide and centred with equal margins. At density 3 on a 1080px
        // screen that is 960px with 60px each side. On screens narrower than 320dp the margins
        // come out negative.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DeviceUtils.dpToPx(320), FrameLayout.LayoutParams.WRAP_CONTENT);
        int sideMargin = (DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(320)) / 2;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(sideMargin, DeviceUtils.dpToPx(8), sideMargin, DeviceUtils.dpToPx(8));
        videoViewHolder.cardView.setLayoutParams(layoutParams);
        videoViewHolder.thumbImage = (ImageView) view.findViewById(R.id.ivVideoThumb);
        videoViewHolder.contentLayout = (LinearLayout) view.findViewById(R.id.ll_contentView);
        // The thumbnail and delete button send taps to onClick, which tells them apart by view id.
        videoViewHolder.thumbImage.setOnClickListener(this);
        videoViewHolder.deleteButton = (ImageView) view.findViewById(R.id.ivBtnDelete);
        videoViewHolder.deleteButton.setOnClickListener(this);
        videoViewHolder.titleText = (TextView) view.findViewById(R.id.tvVideoTitle);
        return videoViewHolder;
    }

    @SuppressLint({"WrongConstant"})
    private void bindVideo(final int position, final VideoViewHolder videoViewHolder) {
        // The video's URI is both the thumbnail source and the row tag that a finished load is
        // matched against.
        Uri uri = videos.get(position).uri;
        // A missing URI shows a transparent colour; the image is subsampled by powers of two,
        // decoded as ARGB_8888 and loaded after a 100ms delay.
        com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.trans)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .delayBeforeLoading(100)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();

        // The thumbnail is loaded at 320x280dp and cropped. The recycled row is cleared first and
        // takes only the bitmap of the video it still shows, so a late or failed load leaves no
        // other video's thumbnail on it.
        videoViewHolder.thumbImage.setImageDrawable(null);
        videoViewHolder.itemView.setTag(uri.toString());
        imageLoader.displayImage(uri.toString(), new com.nostra13.universalimageloader.core.imageaware.NonViewAware(new com.nostra13.universalimageloader.core.assist.ImageSize(DeviceUtils.dpToPx(320), DeviceUtils.dpToPx(280)), com.nostra13.universalimageloader.core.assist.ViewScaleType.CROP), options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String s, View view) {

            }

            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (s.equals(videoViewHolder.itemView.getTag())) {
                    videoViewHolder.thumbImage.setImageBitmap(bitmap);
                    videoViewHolder.thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        });
        // Made visible first because a recycled holder may still be hidden from another row.
        videoViewHolder.contentLayout.setVisibility(View.VISIBLE);
        // A row is hidden only when the device has a network connection and the item's
        // hideWhenOnline flag is set.
        if (DeviceUtils.isNetworkAvailable(this.context) && videos.get(position).hideWhenOnline) {
            videoViewHolder.contentLayout.setVisibility(View.GONE);
        }
        // A file named trip.mp4 is shown as trip.
        videoViewHolder.titleText.setText("" + videos.get(position).fileName.replace(".mp4", ""));
        // The tag holds the position at bind time as text; onClick parses it back and does not
        // re-read the holder's position at tap time.
        videoViewHolder.thumbImage.setTag("" + position);
        videoViewHolder.deleteButton.setTag("" + position);
        // Runs before maxPosition is raised, so the check uses the highest position from earlier
        // binds.
        animateIn(videoViewHolder);
        if (this.maxPosition < position) {
            this.maxPosition = position;
        }
    }

    /**
     * With 5 videos, the bind that raises maxPosition to 4 still animates, and the next bind finds
     * 4 equal to itemCount - 1, turns animations off and still animates once more.
     */
    private void animateIn(VideoViewHolder videoViewHolder) {
        if (!this.animationsDisabled) {
            if (this.maxPosition == this.itemCount - 1) {
                setAnimationsDisabled(true);
            }
            // Only the thumbnail scales, from zero to full size over 200ms after a 500ms delay.
            videoViewHolder.thumbImage.setScaleY(0.0f);
            videoViewHolder.thumbImage.setScaleX(0.0f);
            videoViewHolder.thumbImage.animate().scaleY(1.0f).scaleX(1.0f).setDuration(200).setInterpolator(interpolator).setStartDelay(500).start();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideo(position, (VideoViewHolder) holder);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void setVideos(ArrayList<VideoItem> newVideos) {
        // The caller's list becomes the adapter's list, so later changes to it show up without a
        // call here, while itemCount keeps the size from this moment.
        videos = newVideos;
        this.itemCount = getItemCount();
        notifyDataSetChanged();
    }

    public void setAnimationsDisabled(boolean disabled) {
        this.animationsDisabled = disabled;
    }

    @Override
    public void onClick(View view) {
        // Every view given this listener carries its position as a text tag from bindVideo.
        int position = Integer.parseInt("" + view.getTag());
        int id = view.getId();
        if (id != R.id.ivBtnDelete) {
            if (id != R.id.ivBtnShare) {
                if (id == R.id.ivVideoThumb) {
                    String path = videos.get(position).path;
                    Intent intent = new Intent(this.context, VideoViewActivity.class);
                    // VideoViewActivity receives the file path under videourl and main under
                    // fromactivity.
                    intent.putExtra("videourl", path);
                    intent.putExtra("fromactivity", "main");
                    this.context.startActivity(intent);
                }
            } else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                // Shares the file through a file URI, with the app folder name string as the
                // chooser title.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videos.get(position).path)));
                this.context.startActivity(Intent.createChooser(shareIntent, this.context.getString(R.string.app_folder_name)));
            }
        } else if (this.context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.AppDialogTheme);
            builder.setMessage("Are you sure to delete this video?");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Runs when OK is pressed, using the position captured when the dialog was
                    // opened.
                    String path = videos.get(position).path;
                    Uri uri = videos.get(position).uri;
                    File file = new File(path);
                    // If the file is already gone, the content-resolver entry is left alone; the
                    // listener is still told to drop the row.
                    if (file.exists()) {
                        file.delete();
                        try {
                            // Failures from the content resolver are printed and do not stop the
                            // listener call below.
                            VideoListAdapter2.this.context.getContentResolver().delete(uri, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    VideoListAdapter2.removeListener.deleteVideo(position);
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new CancelClickListener());
            Dialog dialog = builder.create();
            dialog.show();
            // The width is changed on a copy of the window's own attributes so the rest of them
            // are kept.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // Screens 720px or wider get a 320dp dialog; narrower ones get full width with an 8dp
            // margin given as a fraction of the width, 16/640 = 0.025 on a 640px screen at density
            // 2.
            if (DeviceUtils.getScreenWidth() >= 720) {
                layoutParams.width = DeviceUtils.dpToPx(320);
            } else {
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.horizontalMargin = DeviceUtils.dpToPx(8) / (float) DeviceUtils.getScreenWidth();
            }
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }


}
