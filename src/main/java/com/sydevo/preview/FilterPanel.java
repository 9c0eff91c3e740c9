/*
 * Builds a filter-picker panel whose thumbnails are previews of nine effects applied to one
 * extracted video frame. createView inflates the layout, stores the thumbnail container, then
 * calls loadFilterThumbs, which decodes the frame, shrinks it and adds one tappable thumbnail per
 * filter on the UI thread. A tap stores the chosen index in DeviceUtils.filterIndex and asks the
 * activity to refresh its preview. The class shares static menu views and menuState with
 * VideoMakerActivity, and it casts context to that activity, so it must be created with one.
 */
package com.sydevo.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.VideoMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.effect.EffectProcessor;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.FilterProcessor;

/**
 * Panel that lists filter thumbnails built from the first extracted frame.
 */

public class FilterPanel {
    /**
     * Assigned in createView and only filled by loadFilterThumbs, so it must be set before
     * thumbnails are added.
     */
    LinearLayout filterContainer;
    Context context;
    LayoutInflater inflater;
    /**
     * One listener instance serves every thumbnail; it tells them apart only by the view tag set
     * in loadFilterThumbs.
     */
    View.OnClickListener thumbClickListener = new FilterThumbClickListener();

    public FilterPanel(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void loadFilterThumbs() {
        // Only the first extracted frame is read, from a temp folder under external storage named
        // by the app_folder_name string resource.
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name) + "/QyzxcTmp/frame_00001" + ".jpg";
        File imgFile = new File(path);


        // When the frame file is absent, nothing is added and no error is raised, so the panel
        // shows no thumbnails.
        if (imgFile.exists()) {
            Bitmap sourceBitmap = BitmapFactory.decodeFile(path);
            // Crops and scales the frame to 100x100 pixels, so all nine effects are computed on
            // this small bitmap rather than the full frame.
            Bitmap frame = ThumbnailUtils.extractThumbnail(sourceBitmap, 100, 100);
            final EffectProcessor effectProcessor = new EffectProcessor(context, frame);
            final String[] filterNames = {"Original", "Grayscale", "Aamro", "Solarise",
                    "Gradient", "Posterise", "Rescale", "Exposure", "Vignette"};

            ((VideoMakerActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The loop position i is used as the label index, the effect index passed to
                    // applyEffect and the tag, so these three stay aligned only while filterNames
                    // keeps its order.
                    for (int i = 0; i < filterNames.length; i++) {
                        LinearLayout thumbWrapper = new LinearLayout(context);
                        thumbWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        thumbWrapper.setGravity(Gravity.CENTER);
                        thumbWrapper.setPadding(DeviceUtils.dpToPx(5), 0, 0, 0);
                        View thumbLayout = ((VideoMakerActivity) context).getLayoutInflater()
                                .inflate(R.layout.view_filter_thumb, null);
                        LinearLayout llThumb = ((LinearLayout) thumbLayout.findViewById(R.id.llThumb));
                        TextView tvTitle = ((TextView) thumbLayout.findViewById(R.id.tvTitle));
                        tvTitle.setText(filterNames[i]);
                        Bitmap thumbBitmap = effectProcessor.applyEffect(i, true);
                        // Rounds the thumbnail corners with a radius of 10 before it is shown.
                        thumbBitmap = FilterProcessor.roundCorners(thumbBitmap, 10);
                        ((ImageView) thumbLayout.findViewById(R.id.ivThumb)).setImageBitmap(thumbBitmap);
                        // The index is stored as a String and parsed back to an int by
                        // FilterThumbClickListener.
                        llThumb.setTag("" + i);
                        llThumb.setOnClickListener(thumbClickListener);
                        thumbWrapper.addView(thumbLayout);
                        filterContainer.addView(thumbWrapper);
                    }
                }
            });
        }
    }

    @SuppressLint("InflateParams")
    public View createView() {
        View filterView = inflater.inflate(
                R.layout.view_preview_filter, null);
        ImageView minimizeButton = (ImageView) filterView.findViewById(R.id.ivbtn_minimize);
        filterContainer = (LinearLayout) filterView.findViewById(R.id.ll_hs_container);
        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainPanel();
            }
        });
        // Runs after filterContainer is assigned, because loadFilterThumbs adds views to it.
        loadFilterThumbs();
        // The edit menu stays hidden while this panel is open; showMainPanel or a thumbnail tap
        // makes it visible again.
        VideoMakerActivity.editMenu.setVisibility(View.GONE);
        return filterView;
    }



    public void showMainPanel() {
        // Returning to the main menu sets menuState to 0 and clears whatever panel subMenu holds.
        VideoMakerActivity.menuState = 0;
        VideoMakerActivity.editMenu.setVisibility(View.VISIBLE);
        VideoMakerActivity.subMenu.setVisibility(View.VISIBLE);
        VideoMakerActivity.subMenu.removeAllViews();
        VideoMakerActivity.minimizeButton.setVisibility(View.GONE);
    }


    class FilterThumbClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Converts the tag back to the filter index, e.g. tapping "Solarise" gives tag "3" and
            // filterIndex 3.
            int index = Integer.parseInt("" + v.getTag());
            DeviceUtils.filterIndex = index;
            VideoMakerActivity.editMenu.setVisibility(View.VISIBLE);
            // Hides the sub-menu without removing its views, unlike showMainPanel, which clears
            // them.
            VideoMakerActivity.subMenu.setVisibility(View.GONE);
            ((VideoMakerActivity) context).refreshPreview();
        }
    }
}
