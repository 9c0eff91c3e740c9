/*
 * Builds the slide-duration panel of the video editor and turns each choice into a per-slide time
 * and a total video length, sent to VideoMakerActivity.setTimeline. Fixed buttons for 2, 4, 6 and
 * 8 seconds, a custom-value dialog and a radio pair (custom timing versus a fixed 15 second total)
 * all write slideSeconds and totalDuration. Each then calls highlightTime to restyle the buttons
 * and applyTimeSelection to push the values. createView must run before any other method, since it
 * assigns every view field they touch. The context must be a VideoMakerActivity for the push to
 * work.
 */
package com.sydevo.preview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.VideoMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class TimePreview {

    Context context;

    /**
     * Seconds per slide from the last choice; it is 0 until one is made.
     */
    float slideSeconds;

    /**
     * Whole video length, equal to slideSeconds times sectionCount except in the 15 second mode,
     * where it is fixed at 15.
     */
    float totalDuration;

    ImageView minimizeButton;

    int sectionCount;

    LayoutInflater inflater;

    RadioButton customRadio, instagramRadio;

    /**
     * Each fixed duration has two views, a tv_sec number and a txt_sec label, which are styled
     * together and select the same value.
     */
    TextView customTimeView, eightSecView, fourSecView, sixSecView, twoSecView, twoSecTextView, fourSecTextView, sixSecTextView, eightSecTextView;

    View.OnClickListener customClickListener = new CustomTimeClickListener();

    View.OnClickListener eightClickListener = new EightSecondListener();

    View.OnClickListener fourClickListener = new FourSecondListener();

    View.OnClickListener sixClickListener = new SixSecondListener();

    View.OnClickListener twoClickListener = new TwoSecondListener();

    /**
     * Separate instances for the label views; each behaves exactly like the listener on its
     * matching number view.
     */
    View.OnClickListener eightTextClickListener = new EightSecondListener();

    View.OnClickListener fourTextClickListener = new FourSecondListener();

    View.OnClickListener sixTextClickListener = new SixSecondListener();

    View.OnClickListener twoTextClickListener = new TwoSecondListener();

    public TimePreview(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read once here, so later changes to DeviceUtils.mediaItems are not reflected in any
        // duration computed by this instance.
        sectionCount = DeviceUtils.mediaItems.size();
    }

    @SuppressLint("InflateParams")
    public View createView() {
        View timeView = inflater.inflate(R.layout.view_preview_time1, null);

        RadioGroup radioGroup = (RadioGroup) timeView.findViewById(R.id.radiogrp_time);
        customRadio = (RadioButton) timeView.findViewById(R.id.radiobtn_custom);
        instagramRadio = (RadioButton) timeView.findViewById(R.id.radiobtn_instagam);

        // In any other image mode the radio group is hidden, but applyTimeSelection still reads
        // customRadio.isChecked() to pick its flag.
        if (PreferenceManager.getImageMode().equals("square"))
            radioGroup.setVisibility(View.VISIBLE);
        else
            radioGroup.setVisibility(View.GONE);

        twoSecView = (TextView) timeView.findViewById(R.id.tv_sec_two);
        twoSecView.setOnClickListener(twoClickListener);

        fourSecView = (TextView) timeView.findViewById(R.id.tv_sec_four);
        fourSecView.setOnClickListener(fourClickListener);

        sixSecView = (TextView) timeView.findViewById(R.id.tv_sec_six);
        sixSecView.setOnClickListener(sixClickListener);

        eightSecView = (TextView) timeView.findViewById(R.id.tv_sec_eight);
        eightSecView.setOnClickListener(eightClickListener);

        customTimeView = (TextView) timeView.findViewById(R.id.tv_sec_custom);
        customTimeView.setOnClickListener(customClickListener);

        twoSecTextView = (TextView) timeView.findViewById(R.id.txt_sec_two);
        twoSecTextView.setOnClickListener(twoTextClickListener);

        fourSecTextView = (TextView) timeView.findViewById(R.id.txt_sec_four);
        fourSecTextView.setOnClickListener(fourTextClickListener);

        sixSecTextView = (TextView) timeView.findViewById(R.id.txt_sec_six);
        sixSecTextView.setOnClickListener(sixTextClickListener);

        eightSecTextView = (TextView) timeView.findViewById(R.id.txt_sec_eight);
        eightSecTextView.setOnClickListener(eightTextClickListener);

        radioGroup.setOnCheckedChangeListener(new RadioCheckListener());

        minimizeButton = (ImageView) timeView.findViewById(R.id.ivbtn_minimize);

        // The activity's own minimize button is hidden while this panel shows its own;
        // showMainScreen hides it again on the way out.
        VideoMakerActivity.minimizeButton.setVisibility(View.GONE);

        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainScreen();
            }
        });

        return timeView;
    }

    /**
     * Compares perSlideTime exactly with 2, 4, 6 and 8. Any other value, such as 3.75 from the 15
     * second mode or 2.5 typed in the dialog, falls to the custom branch. Every branch first
     * resets all views to unselected 20 sp text, then the matched pair is set to the selected
     * colour at 26 sp. Only the 2 and 4 branches animate, and both animate the two-second views.
     * finalTime becomes totalDuration in every case.
     */
    public void highlightTime(float perSlideTime, float finalTime) {

        Animation zoomInAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_in_sec);
        Animation zoomOutAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_out_sec);

        if (perSlideTime == 2) {
            resetTimeColors();
            twoSecView.startAnimation(zoomInAnimation);
            twoSecTextView.startAnimation(zoomInAnimation);
            twoSecView.setTextColor(context.getResources().getColor(R.color.time_color_selected));
            twoSecTextView.setTextColor(context.getResources().getColor(R.color.time_color_selected));
            twoSecView.setTextSize(26);
            twoSecTextView.setTextSize(26);
        } else if (perSlideTime == 4) {
            resetTimeColors();
            fourSecView.setTextColor(context.getResources().getColor(R.color.time_color_selected));
            fourSecTextView.setTextColor(context.getResources().getColor(R.color.time_color_selected));
            fourSecView.setTextSize(26);
            fourSecTextView.setTextSize(26);
            twoSecTextView.startAnimation(zoomOutAnimation);
            twoSecView.startAnimation(zoomOutAnimation);
        } else if (perSlideTime == 6) {
            resetTimeColors();
            sixSecView.setTextColor(context.getResources().getColor(R.color.time_color_selected));
            sixSecTextView.setTextColor(context.getResources().getColor(R.color.time_color_selected));
            sixSecView.setTextSize(26);
            sixSecTextView.setTextSize(26);
        } else if (perSlideTime == 8) {
            resetTimeColors();
            eightSecView.setTextColor(context.getResources().getColor(R.color.time_color_selected));
            eightSecTextView.setTextColor(context.getResources().getColor(R.color.time_color_selected));
            eightSecView.setTextSize(26);
            eightSecTextView.setTextSize(26);
        } else {
            resetTimeColors();
            customTimeView.setBackgroundResource(R.drawable.custom_time);
        }
        totalDuration = finalTime;
    }

    /**
     * 0 selects custom timing and enables the fixed buttons. Any other value selects the 15 second
     * mode and disables them. If this changes which radio is checked, RadioCheckListener also
     * fires, which resets the durations and calls applyTimeSelection.
     */
    public void selectOption(final int option) {
        if (option == 0) {
            customRadio.setChecked(true);
            setTimeOptionsEnabled(true);
        } else {
            instagramRadio.setChecked(true);
            setTimeOptionsEnabled(false);
        }
    }

    /**
     * Covers the four tv_sec number views and the custom view; the txt_sec label views are not
     * included.
     */
    void setTimeOptionsEnabled(boolean enabled) {
        twoSecView.setEnabled(enabled);
        fourSecView.setEnabled(enabled);
        sixSecView.setEnabled(enabled);
        eightSecView.setEnabled(enabled);
        customTimeView.setEnabled(enabled);
    }

    /**
     * Returns to the main edit menu: menuState 0, both menus visible, and this panel removed from
     * subMenu.
     */
    public void showMainScreen() {
        VideoMakerActivity.menuState = 0;
        VideoMakerActivity.editMenu.setVisibility(View.VISIBLE);
        VideoMakerActivity.subMenu.setVisibility(View.VISIBLE);
        VideoMakerActivity.subMenu.removeAllViews();
        VideoMakerActivity.minimizeButton.setVisibility(View.GONE);
    }

    /**
     * Puts every duration view back to the unselected colour, 20 sp text and the custom_time
     * background, so highlightTime can then mark a single pair.
     */
    void resetTimeColors() {
        twoSecView.setTextColor(context.getResources().getColor(R.color.time_color_unselected));
        fourSecView.setTextColor(context.getResources().getColor(R.color.time_color_unselected));
        sixSecView.setTextColor(context.getResources().getColor(R.color.time_color_unselected));
        eightSecView.setTextColor(context.getResources().getColor(R.color.time_color_unselected));

        twoSecTextView.setTextColor(context.getResources().getColor(R.color.time_color_unselected));
        fourSecTextView.setTextColor(context.getResources().getColor(R.color.time_color_unselected));
        sixSecTextView.setTextColor(context.getResources().getColor(R.color.time_color_unselected));
        eightSecTextView.setTextColor(context.getResources().getColor(R.color.time_color_unselected));

        twoSecTextView.setTextSize(20);
        fourSecTextView.setTextSize(20);
        sixSecTextView.setTextSize(20);
        eightSecTextView.setTextSize(20);

        twoSecView.setTextSize(20);
        fourSecView.setTextSize(20);
        sixSecView.setTextSize(20);
        eightSecView.setTextSize(20);

        customTimeView.setBackgroundResource(R.drawable.custom_time);
    }

    private void showCustomDialog() {
        final Dialog dialog = new Dialog(this.context, R.style.AppDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(R.layout.dialog_ask_slidetime);

        WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        // Copies the window's current attributes first, so only width, height and gravity change
        // when they are set back.
        layout.copyFrom(window.getAttributes());

        int screenWidth = DeviceUtils.getScreenWidth();
        // When DeviceUtils.getScreenWidth reports at least 720, the dialog is a fixed 320 dp wide;
        // on narrower screens it fills the width.
        layout.width = screenWidth >= 720 ? DeviceUtils.dpToPx(320) : ViewGroup.LayoutParams.MATCH_PARENT;
        layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layout.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(layout);

        final EditText slideTime = (EditText) dialog.findViewById(R.id.edSlideTime);
        TextView saveButton = (TextView) dialog.findViewById(R.id.tvSave);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.tvCancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appending "" turns the Editable into a String. An empty field shows a toast and
                // leaves the dialog open.
                if ((slideTime.getText() + "").equals("")) {
                    Toast.makeText(context, "Please Enter Slide Time.", Toast.LENGTH_SHORT).show();
                    slideTime.setFocusable(true);
                    slideTime.setSelected(true);
                } else {
                    float slideDuration;
                    try {
                        // Text that Float.parseFloat rejects becomes 0, so the positive-value
                        // check below refuses it without a separate error path.
                        slideDuration = Float.parseFloat(slideTime.getText() + "");
                    } catch (NumberFormatException e) {
                        slideDuration = 0;
                    }
                    // Zero and negative durations, and text that is no number such as a lone
                    // ".", are refused and the dialog stays open.
                    if (slideDuration <= 0) {
                        Toast.makeText(context, "Minimum value Exceed.", Toast.LENGTH_SHORT).show();
                        slideTime.setFocusable(true);
                        slideTime.setSelected(true);
                    } else {
                        // Example: 2.5 typed with 4 sections gives totalDuration 10, and
                        // highlightTime takes the custom branch. Typing 2 instead highlights the
                        // two-second pair, just like the fixed button.
                        slideSeconds = slideDuration;
                        totalDuration = slideSeconds * sectionCount;

                        highlightTime(slideSeconds, totalDuration);
                        applyTimeSelection();
                        // Dismissed only after the new values are pushed; Cancel and refused input
                        // leave both fields unchanged.
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.show();
    }

    public void applyTimeSelection() {
        // The flag passed to setTimeline is 0 while the custom radio is checked and 1 otherwise.
        if (customRadio.isChecked())
            ((VideoMakerActivity) context).setTimeline(slideSeconds, totalDuration, 0);
        else
            ((VideoMakerActivity) context).setTimeline(slideSeconds, totalDuration, 1);
    }

    /**
     * Switching to custom resets timing to 2 seconds per slide, not to the previously chosen
     * value. Ids other than the two radios return before anything is restyled or pushed.
     */
    class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {

                case R.id.radiobtn_custom:
                    setTimeOptionsEnabled(true);
                    slideSeconds = 2;
                    totalDuration = slideSeconds * sectionCount;
                    break;
                case R.id.radiobtn_instagam:
                    // Fixed 15 second video, spread over all slides
                    setTimeOptionsEnabled(false);
                    // Example: 4 sections give 3.75 seconds per slide and a 15 second total. With
                    // a sectionCount of zero, float division gives infinity rather than throwing.
                    slideSeconds = 15.0F / sectionCount;
                    totalDuration = 15;
                    break;

                default:
                    return;
            }

            highlightTime(slideSeconds, totalDuration);
            applyTimeSelection();
        }
    }

    /**
     * Sets 8 seconds per slide and multiplies by sectionCount, so 5 sections give 40, then
     * restyles and pushes the values. The other fixed listeners differ only in the seconds they
     * set.
     */
    class EightSecondListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            slideSeconds = 8;
            totalDuration = slideSeconds * sectionCount;

            highlightTime(slideSeconds, totalDuration);
            applyTimeSelection();
        }
    }

    /**
     * Six seconds per slide; for example, 3 sections give an 18 second total.
     */
    class SixSecondListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            slideSeconds = 6;
            totalDuration = slideSeconds * sectionCount;

            highlightTime(slideSeconds, totalDuration);
            applyTimeSelection();
        }
    }

    /**
     * Four seconds per slide. highlightTime's 4 branch also plays the zoom-out animation on the
     * two-second views.
     */
    class FourSecondListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            slideSeconds = 4;
            totalDuration = slideSeconds * sectionCount;

            highlightTime(slideSeconds, totalDuration);
            applyTimeSelection();
        }
    }

    /**
     * Two seconds per slide. This is the same value the custom radio falls back to, and here
     * highlightTime plays the zoom-in animation on the two-second pair.
     */
    class TwoSecondListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            slideSeconds = 2;
            totalDuration = slideSeconds * sectionCount;

            highlightTime(slideSeconds, totalDuration);
            applyTimeSelection();
        }
    }

    /**
     * Opens the input dialog. Durations change only when Save accepts a positive number.
     */
    class CustomTimeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showCustomDialog();
        }
    }
}
