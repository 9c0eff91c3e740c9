/*
 * Builds the bottom panel for text stickers and sends its events to the hosting
 * PhotoEditorActivity, so the Context must be that activity. createView inflates one layout and
 * sets up its font chooser by image mode: a horizontal FontPicker row with previous and next
 * buttons in landscape, and a vertical RecyclerView backed by FontListAdapter otherwise. Color
 * slider changes become the sticker text color, and the done button calls confirmEdits.
 */
package com.sydevo.editpack;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import top.app.moviemaker.anniversaryvideomaker.ColorSlider;
import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class TextPanel {
    Context context;
    LayoutInflater inflater;

    LinearLayout innerPanel;
    RecyclerView fontList;
    ColorSlider colorSlider;

    LinearLayout horizontalParent;

    View.OnClickListener doneListener = new DoneClickListener();
    private ColorSlider.ColorChangeListener colorListener = new ColorSlider.ColorChangeListener() {
        @Override
        public void onColorChanged(int position, int color) {
            applyTextColor(color);
        }
    };


    public TextPanel(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The slider's color goes to setStickerTextColor.
     */
    private void applyTextColor(int color) {
        ((PhotoEditorActivity)context).setStickerTextColor(color);
    }


    private void setupFontList(View root) {
        fontList = (RecyclerView) root.findViewById(R.id.rv_fontlist);
        // 300 px of extra layout space makes the list lay out rows beyond the visible area before
        // they are scrolled into view.
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };

        fontList.setLayoutManager(manager);

        FontListAdapter adapter = new FontListAdapter(context);
        fontList.setAdapter(adapter);
    }

    public View createView() {
        View root;

        // Both branches inflate view_bottom_text; only the font chooser setup differs.
        if (PreferenceManager.getImageMode().equals("landscape")) {
            root = inflater.inflate(R.layout.view_bottom_text, null);
            horizontalParent = (LinearLayout)root.findViewById(R.id.ll_horiz_parent);

            FontPicker picker = new FontPicker(this.context);
            LinearLayout llFontParent = (LinearLayout)root.findViewById(R.id.ll_font_parent);
            picker.populateFonts(llFontParent);

            // Final so the button listeners below can capture it.
            final HorizontalScrollView scrollView = (HorizontalScrollView) root.findViewById(R.id.hs_scroll);
            ImageButton button = (ImageButton)root.findViewById(R.id.ivbtn_prev_font);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // arrowScroll moves the row one step to the left; the next button does the
                    // same to the right.
                    scrollView.arrowScroll(View.FOCUS_LEFT);
                }
            });
            button = (ImageButton)root.findViewById(R.id.ivbtn_next_font);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollView.arrowScroll(View.FOCUS_RIGHT);
                }
            });
        } else {
            root = inflater.inflate(R.layout.view_bottom_text, null);
            this.setupFontList(root);
        }

        // These views are found in both branches because both use the same layout.
        innerPanel = (LinearLayout) root.findViewById(R.id.ll_bottom_innerview);
        colorSlider = (ColorSlider) root.findViewById(R.id.colorSlider);
        colorSlider.setListener(this.colorListener);
        colorSlider.setVisibility(View.VISIBLE);

        ImageView doneButton = (ImageView)root.findViewById(R.id.ivbtn_done);
        doneButton.setOnClickListener(this.doneListener);

        return root;
    }

    /**
     * Confirms the text edits through the activity; this panel stores nothing itself.
     */
    class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ((PhotoEditorActivity) context).confirmEdits();
        }
    }
}
