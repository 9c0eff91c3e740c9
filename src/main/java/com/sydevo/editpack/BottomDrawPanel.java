/*
 * Builds the bottom control strip for freehand drawing and passes its choices to a DrawingView.
 * createView must run first: it inflates the layout, wires the stroke, eraser and export buttons,
 * two width SeekBars and a ColorSlider, and sets the bars from the view's current widths. Eraser
 * mode is signalled only by giving the DrawingView a transparent paint color, while paintColor
 * keeps the last slider color so stroke mode can restore it. Export casts the Context to
 * PhotoEditorActivity, so the panel must be created with that activity.
 */
package com.sydevo.editpack;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import top.app.moviemaker.anniversaryvideomaker.ColorSlider;
import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class BottomDrawPanel implements SeekBar.OnSeekBarChangeListener {

    View.OnClickListener strokeClickListener = new StrokeClickListener();
    View.OnClickListener exportClickListener = new ExportClickListener();
    View.OnClickListener eraserClickListener = new EraserClickListener();

    Context context;
    DrawingView drawingView;
    LayoutInflater inflater;
    TextView titleText;


    ColorSlider colorSlider;

        LinearLayout strokeButton;

        LinearLayout eraserButton;
    SeekBar eraserSeekBar;
    LinearLayout innerPanel;
    int photoIndex;
    /**
     * Last color chosen on the slider; it outlives eraser mode, which overwrites the view's paint
     * with Color.TRANSPARENT.
     */
    int paintColor = Color.RED;
    SeekBar strokeSeekBar;
    TextView strokeTitleText;

    public BottomDrawPanel(Context context, DrawingView drawingView, int photoIndex) {
        this.drawingView = drawingView;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.photoIndex = photoIndex;
    }

    /**
     * Any slider change also replaces the view's paint color, so a pick made while erasing puts
     * the view back to painting with that color.
     */
    private void applyPaintColor(int color) {
        paintColor = color;
        drawingView.setPaintColor(color);
    }


    public View createView() {
        View root;
         // Inflated with no parent, so the caller must add the returned view to its own container.
         root = inflater.inflate(R.layout.view_bottom_draw, null);

            this.eraserButton = (LinearLayout) root.findViewById(R.id.ivbtn_eraser);
            this.eraserButton.setOnClickListener(this.eraserClickListener);

            this.strokeButton = (LinearLayout) root.findViewById(R.id.ivbtn_stroke);
            this.strokeButton.setOnClickListener(this.strokeClickListener);

            innerPanel = (LinearLayout) root.findViewById(R.id.ll_bottom_innerview);

        strokeSeekBar = (SeekBar) root.findViewById(R.id.seekbar_stroke1);
        eraserSeekBar = (SeekBar) root.findViewById(R.id.seekbar_stroke);

        // Both bars share this listener; each drag sets the width of its own mode.
        strokeSeekBar.setOnSeekBarChangeListener(this);
        eraserSeekBar.setOnSeekBarChangeListener(this);

        titleText = (TextView) root.findViewById(R.id.tv_seek_title);
        strokeTitleText = (TextView) root.findViewById(R.id.tv_seek_title1sroke);
        colorSlider = (ColorSlider) root.findViewById(R.id.colorSlider);

        this.colorSlider.setListener(this.colorListener);

        if (PreferenceManager.getImageMode().equals("landscape")) {
            titleText.setText("");

        }

            ImageView exportButton = (ImageView) root.findViewById(R.id.ivbtn_done1);
            exportButton.setOnClickListener(this.exportClickListener);

        // Starts the view in red stroke mode, matching paintColor's initial value; the setProgress
        // calls below report fromUser as false, so they do not write back into the view.
        drawingView.setPaintColor(Color.RED);
        strokeSeekBar.setProgress(drawingView.getStrokeWidth());
        eraserSeekBar.setProgress(drawingView.getEraserWidth());

        return root;
    }


    private ColorSlider.ColorChangeListener colorListener = new ColorSlider.ColorChangeListener() {
        @Override
        public void onColorChanged(int position, int color) {
            applyPaintColor(color);
        }
    };


    /**
     * Fades the inner panel from invisible to opaque over 400 ms; clearing the listener drops any
     * listener left on the view's shared animator. Needs createView to have set innerPanel first.
     */
    void animateIn() {
        innerPanel.setAlpha(0.f);
        innerPanel.animate().alpha(1.f).setDuration(400).setListener(null);
    }

    // OnSeekBarChanged
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and are ignored. The width
        // written here reaches the paint only at the next touch-down, in DrawingView.startStroke.
        if (fromUser && seekBar == strokeSeekBar)
            drawingView.strokeWidth = progress;
        else if (fromUser)
            drawingView.eraserWidth = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    class EraserClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            titleText.setText("Eraser Size");
                colorSlider.setVisibility(View.VISIBLE);

            // A transparent color is what puts DrawingView into eraser mode; it must be set before
            // setStroke, which picks eraserWidth or strokeWidth by the current color.
            drawingView.setPaintColor(Color.TRANSPARENT);
            eraserSeekBar.setProgress(drawingView.getEraserWidth());
            drawingView.setStroke(drawingView.getEraserWidth());
            animateIn();
        }
    }

    /**
     * Hands the view's recorded stroke list to the activity; getPathArr returns the field itself,
     * which is null unless setPathArr ran after the last clear.
     */
    class ExportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ((PhotoEditorActivity) context).applyPaths(BottomDrawPanel.this.drawingView.getPathArr());
        }
    }

    /**
     * Stroke mode paints again with the last color picked.
     */
    class StrokeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (PreferenceManager.getImageMode().equals("landscape")) {
                strokeTitleText.setText("");
            } else {
                strokeTitleText.setText("Stroke Size");
            }
            colorSlider.setVisibility(View.VISIBLE);
            // Restoring the color first makes setStroke below update strokeWidth rather than
            // eraserWidth.
            drawingView.setPaintColor(paintColor);
            strokeSeekBar.setProgress(drawingView.getStrokeWidth());
            drawingView.setStroke(drawingView.getStrokeWidth());
            animateIn();
        }
    }


}
