/*
 * Shows a music panel that switches between a source menu and a track view with a seek bar.
 * createView inflates the layout, wires the buttons and a two-way switch that open the activity's
 * audio selector, and starts on the menu. showTrack, which needs createView to have run first,
 * switches to the track view, loads name, length and position into the seek bar and schedules one
 * label update. Seek bar changes move a time label under the thumb and pass the new position to
 * the activity, which, like the static menu views and menuState, is reached by casting context to
 * VideoMakerActivity.
 */
package com.sydevo.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import io.ghyeok.stickyswitch.widget.StickySwitch;

import java.util.concurrent.TimeUnit;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.VideoMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.view.MySeekBar;

/**
 * Panel for choosing, removing and seeking the background music.
 */

public class MusicPanel implements SeekBar.OnSeekBarChangeListener {
    LinearLayout menuLayout, musicLayout;
    TextView nameText, positionText;
    Context context;
    LayoutInflater inflater;
    MySeekBar seekBar;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this panel, so
     * progressTask runs on that thread.
     */
    Handler handler = new Handler();
    View.OnClickListener onlineClickListener = new OnlineMusicListener();
    View.OnClickListener offlineClickListener = new OfflineMusicListener();
    View.OnClickListener removeClickListener = new RemoveMusicListener();
    /**
     * Holds the same LayoutParams object that positionText uses; it is changed in place and
     * reapplied to move the label.
     */
    RelativeLayout.LayoutParams labelParams;
    Runnable progressTask = new ProgressUpdater();

    public MusicPanel(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Prints whole minutes and the remaining seconds, e.g. 125000 ms gives 2 minutes and 125 - 120
     * = 5 seconds, so "02:05"; 100 minutes or more prints three minute digits.
     */
    public static String formatDuration(long millis) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    @SuppressLint("InflateParams")
    public View createView() {
        View musicView = inflater.inflate(
                R.layout.view_preview_music, null);
        menuLayout = (LinearLayout) musicView.findViewById(R.id.ll_music_menu);
        musicLayout = (LinearLayout) musicView.findViewById(R.id.ll_music_view);
        ImageButton btnOffline = (ImageButton) musicView.findViewById(R.id.ivbtn_preview_music_offline);
        btnOffline.setOnClickListener(offlineClickListener);
        ImageButton btnOnline = (ImageButton) musicView.findViewById(R.id.ivbtn_preview_music_online);
        btnOnline.setOnClickListener(onlineClickListener);
        nameText = (TextView) musicView.findViewById(R.id.tv_music_name);
        positionText = (TextView) musicView.findViewById(R.id.tv_thumb_view);
        labelParams = (RelativeLayout.LayoutParams) positionText
                .getLayoutParams();
        ImageButton btnRemove = (ImageButton) musicView.findViewById(R.id.btn_remove_music);
        btnRemove.setOnClickListener(removeClickListener);
        seekBar = (MySeekBar) musicView.findViewById(R.id.seek_music);
        seekBar.setOnSeekBarChangeListener(this);
        // Hides both sections, then shows only the source menu, so exactly one section is visible
        // when the panel opens.
        hidePanels();
        menuLayout.setVisibility(View.VISIBLE);
        ImageView minimizeButton = (ImageView) musicView.findViewById(R.id.ivbtn_minimize);
        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainPanel();
            }
        });
        final StickySwitch stickySwitch = (StickySwitch) musicView.findViewById(R.id.sticky_switch);
        stickySwitch.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange(StickySwitch.Direction direction, String text) {
                Log.i("aaaaa", "Now Selected : " + direction.name() + ", Current Text : " + text);
                // LEFT opens the selector with 1, the same value as the offline button; RIGHT uses
                // 0 like the online button, and the icons are swapped to mark the selected side.
                if (direction == StickySwitch.Direction.LEFT) {
                    ((VideoMakerActivity) context).openAudioSelector(1);
                    stickySwitch.setLeftIcon(context.getResources().getDrawable(R.drawable.music_select));
                    stickySwitch.setRightIcon(context.getResources().getDrawable(R.drawable.search_non_select));
                } else {
                    ((VideoMakerActivity) context).openAudioSelector(0);
                    stickySwitch.setLeftIcon(context.getResources().getDrawable(R.drawable.music_non_select));
                    stickySwitch.setRightIcon(context.getResources().getDrawable(R.drawable.search_select));
                }
            }
        });
        // Both the edit menu and the activity's minimize button are hidden while this panel is
        // open.
        VideoMakerActivity.editMenu.setVisibility(View.GONE);
        VideoMakerActivity.minimizeButton.setVisibility(View.GONE);
        return musicView;
    }

    /**
     * Uses fields set in createView, so it must be called after it; duration and currentPosition
     * are milliseconds, the unit formatDuration expects.
     */
    public void showTrack(final String trackUri, final String trackName, int currentPosition, int duration) {
        hidePanels();
        musicLayout.setVisibility(View.VISIBLE);
        nameText.setText("" + trackName);
        // The max is set before the progress because a SeekBar clamps progress to its current max.
        seekBar.setMax(duration);
        seekBar.setProgress(currentPosition);
        // progressTask places the label once after 100 ms; positionText.getWidth() is 0 until the
        // label has been measured, so centering only works after layout.
        handler.postDelayed(progressTask, 100);
    }

    public void showMainPanel() {
        VideoMakerActivity.menuState = 0;
        VideoMakerActivity.editMenu.setVisibility(View.VISIBLE);
        VideoMakerActivity.subMenu.setVisibility(View.VISIBLE);
        VideoMakerActivity.subMenu.removeAllViews();
        VideoMakerActivity.minimizeButton.setVisibility(View.GONE);
    }

    void hidePanels() {
        menuLayout.setVisibility(View.GONE);
        musicLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // keep the time label centered under the seek bar thumb
        labelParams.addRule(RelativeLayout.BELOW, seekBar.getId());
        labelParams
                .setMargins(
                        seekBar.getThumb().getBounds().centerX()
                                - positionText.getWidth() / 2, 0, 0, 0);
        positionText.setLayoutParams(labelParams);
        positionText.setText(formatDuration(progress));
        ((VideoMakerActivity) context).setPlayPosition(progress);
    }

    class OnlineMusicListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((VideoMakerActivity) context).openAudioSelector(0);
        }
    }

    class OfflineMusicListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((VideoMakerActivity) context).openAudioSelector(1);
        }
    }

    class RemoveMusicListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Returns to the source menu before the activity clears its audio.
            hidePanels();
            menuLayout.setVisibility(View.VISIBLE);
            ((VideoMakerActivity) context).resetAudio();
        }
    }

    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            // Repeats the label placement of onProgressChanged without changing the play position.
            labelParams.addRule(RelativeLayout.BELOW, seekBar.getId());
            labelParams
                    .setMargins(
                            seekBar.getThumb().getBounds().centerX()
                                    - positionText.getWidth() / 2, 0, 0, 0);
            positionText.setLayoutParams(labelParams);
            positionText.setText(formatDuration(seekBar.getProgress()));
            // The task does not repost itself, and this removes any queued copies, e.g. from
            // several showTrack calls, so each batch of posts updates the label only once.
            handler.removeCallbacks(progressTask);
        }
    }
}
