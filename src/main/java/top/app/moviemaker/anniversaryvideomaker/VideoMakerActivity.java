/*
 * Builds a slideshow video from the selected images, with optional music, theme overlay and colour
 * filter, and previews it before saving. The time, music, filter, theme and effect panels change
 * fields such as secondsPerImage, audioPath and playPosition, or shared DeviceUtils values; after
 * a change the screen waits for ImageCreatorService.finished and then starts that service again.
 * Preview chains AlphaAnimations from frame to frame out of the QyzxcTmp folder while a Timer
 * moves the seek bar and the MediaPlayer plays. Saving writes a concat list of the selected items,
 * then FrameWriter loads, filters, overlays and writes each image as a numbered JPEG,
 * ThumbnailTask copies the first frame, and VideoEncodeTask runs the ffmpeg binary, deletes
 * temporary files and opens the result in VideoViewActivity. Much of the state is static or held
 * in the application object and DeviceUtils, so it outlives this activity unless it is cleared
 * here or the process ends.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.sydevo.editpack.EditorState;
import com.sydevo.editpack.PhotoEditorActivity;
import com.sydevo.preview.FilterPanel;
import com.sydevo.preview.MusicPanel;
import com.sydevo.preview.ThemePreview;
import com.sydevo.preview.TimePreview;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import top.app.moviemaker.anniversaryvideomaker.activity.AudioSelectActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.SelectImageActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.ThemeTabActivity;
import top.app.moviemaker.anniversaryvideomaker.activity.VideoViewActivity;
import top.app.moviemaker.anniversaryvideomaker.adapter.EffectAdapter;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.effect.EffectProcessor;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.FFmpegBinary;
import top.app.moviemaker.anniversaryvideomaker.libffmpeg.FFmpegProcessUtil;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class VideoMakerActivity extends AppCompatActivity implements Serializable {
    /**
     * Request codes passed to startActivityForResult; the photo editor uses the literal 99 in
     * openPhotoEditor and in onActivityResult, so all three values must stay distinct for
     * onActivityResult to tell the results apart.
     */
    private static final int REQUEST_THEME_SELECTION = 98;
    private static final int REQUEST_AUDIO_SELECTION = 97;

    /**
     * Comes from the "instaidx" extra. 2 gives a fixed 15 s timeline in the Square folder, and 11
     * picks the folder from DeviceUtils.themePath.
     */
    public static int instaIndex;
    /**
     * 1 while a sub-menu panel is open, set by each show...Menu method; minimize and back reset it
     * to 0. onBackPressed, showPreviewFrame and the minimize listener branch on it.
     */
    public static int menuState;
    /**
     * Static view references assigned in initViews; every listener in this class reaches them
     * through the class rather than through an instance.
     */
    public static ImageView previewImage;
    public static LinearLayout editMenu;
    public static LinearLayout subMenu;
    public static long startTimestamp;
    public static ImageView minimizeButton;

    /**
     * Application singleton that owns selectedItems, the media paths and the saved paths;
     * onCreate, back, refresh and a finished encode all clear parts of it.
     */
    private VideoMakerApplication application;
    private RequestManager glideManager;
    /**
     * The list returned by getMediaPaths, assigned in onCreate before setTimeline, which reads its
     * size for the seek bar range and the time label.
     */
    private ArrayList<String> selectedPaths;
    private float lastTotalSeconds;

    /**
     * Output frame size in pixels, set by setupPager from the image mode; used as the subsampling
     * target, the overlay scale and the FrameWriter canvas size. Both stay 0 if the mode is none
     * of square, portrait or landscape.
     */
    int imageWidth = 0;
    int imageHeight = 0;
    /**
     * Track length in milliseconds from the MediaPlayer; VideoEncodeTask subtracts playPosition
     * from it in place before choosing the ffmpeg command.
     */
    int duration;
    ImageView themeImage;
    /**
     * Set by playAudio and cleared by resetAudio; a non-null audioPath together with the music
     * preference selects the ffmpeg command that muxes audio in.
     */
    String audioTitle = null;
    String audioPath = null;
    Context context;
    int imageCount;
    /**
     * Full path of the mp4 being made, built by startVideoCreation and then given to ffmpeg, the
     * media scanner and VideoViewActivity.
     */
    String outputPath;
    /**
     * App folder on external storage, set when Save passes its checks; the list file and the
     * numbered frame JPEGs are written here.
     */
    String rootDir;
    FrameLayout previewLayout;
    /**
     * The .video.txt concat list in rootDir, rewritten on each save and read by ffmpeg through "-f
     * concat".
     */
    File videoListFile;
    Handler handler = new Handler();
    /**
     * Number of the next frame_NNNNN.jpg; FrameWriter resets it to 1 so the first written frame is
     * frame_00001.jpg.
     */
    int frameCounter = 1;
    /**
     * Non-cancelable "Please wait" dialog; restartServiceRunnable and SaveWaitRunnable dismiss it
     * once ImageCreatorService reports finished.
     */
    ProgressDialog loadingDialog;
    ImageView frameImage;
    /**
     * Folder the preview frames are read from; startPreview and the FrameWriter constructor both
     * point it at QyzxcTmp.
     */
    String framesDir;
    Toolbar toolbar;

    int reserved = 0;
    ImageLoader imageLoader = null;

    /**
     * Milliseconds added to playedMillis on each 100 ms timer tick, computed in startPreview.
     */
    int progressStep;
    boolean firstAudio = true;
    /**
     * Drives the seek bar during preview; cancelled by stopPreview and at the end of the timeline.
     */
    Timer playbackTimer;
    boolean paused = false;
    /**
     * True from startPreview until stopPreview; save, minimize, back and pause all stop a running
     * preview first.
     */
    boolean previewing = false;
    SeekBar seekBar;
    TextView timeLabel;
    /**
     * Timeline values written by setTimeline; secondsPerImage also sets each preview frame's
     * display time and the ffmpeg input frame rate.
     */
    float secondsPerImage;
    float totalSeconds;
    int spareIndex = 0;

    MusicPanel audioPanel;

    /**
     * Index of the frame being animated, or -1 when no preview chain runs; the animation callbacks
     * check it before loading or showing the next frame.
     */
    int animIndex = -1;

    ProgressDialog creatingDialog;
    ViewPager pager;
    ImageView playButton;
    /**
     * Milliseconds of preview elapsed, compared with the total in the timer tick to end the
     * preview.
     */
    int playedMillis = 0;
    /**
     * Player for the chosen track; released before encoding so it does not play while ffmpeg runs.
     */
    MediaPlayer mediaPlayer = null;

    // matches the progress time printed by ffmpeg
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";

    /**
     * Handed to ThemePreview inside a Bundle by showEffectsMenu; putSerializable needs a
     * Serializable value, and this anonymous listener holds a reference to the activity, which
     * implements Serializable. Choosing an effect clears the selection and the image caches.
     */
    EffectAdapter.SelectionListener sharedListener = new EffectAdapter.SelectionListener() {
        public void onEffectSelected() {
            VideoMakerActivity.this.clearImageCaches();
        }
    };

    /**
     * Returning true consumes every touch, so the seek bar cannot be dragged and only code moves
     * its progress.
     */
    class SeekTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    /**
     * The toolbar back arrow goes through onBackPressed so it gets the same three-level behaviour
     * as the system back key.
     */
    class BackClickListener implements View.OnClickListener {
        public void onClick(View v) {
            VideoMakerActivity.this.onBackPressed();
        }
    }

    Bitmap currentBitmap;
    View.OnClickListener backListener = new BackClickListener();
    /**
     * Hides the minimize button before opening the filter panel.
     */
    View.OnClickListener filterListener = new View.OnClickListener() {
        @SuppressLint("WrongConstant")
        public void onClick(View v) {
            minimizeButton.setVisibility(View.GONE);
            VideoMakerActivity.this.showFilterMenu();
        }
    };

    /**
     * Closes an open sub-menu and shows the main edit menu; a running preview is stopped first so
     * the timer and player halt.
     */
    class MinimizeClickListener implements View.OnClickListener {
        @SuppressLint("WrongConstant")
        public void onClick(View v) {
            if (VideoMakerActivity.this.previewing) {
                VideoMakerActivity.this.stopPreview();
            }

            // Sub-menu open: drop back to the edit menu and mark no panel as open.
            if (menuState == 1) {
                menuState = 0;
                subMenu.setVisibility(View.GONE);
                editMenu.setVisibility(View.VISIBLE);
                // In landscape mode the minimize button stays hidden whenever the edit menu is
                // showing.
                if (PreferenceManager.getImageMode().equals("landscape")) {
                    minimizeButton.setVisibility(View.GONE);
                }

            } else {

                if (PreferenceManager.getImageMode().equals("landscape")) {
                    minimizeButton.setVisibility(View.GONE);
                }
                if (editMenu.getVisibility() == View.GONE) {
                    editMenu.setVisibility(View.VISIBLE);
                } else {
                    editMenu.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Listeners are built once as fields and attached to their buttons in initViews.
     */
    public View.OnClickListener minimizeListener = new MinimizeClickListener();
    View.OnClickListener musicListener = new VideoMakerActivity.MusicClickListener();
    View.OnClickListener saveListener = new SaveClickListener();
    View.OnClickListener playListener = new PlayPauseListener();
    View.OnClickListener themeListener = new View.OnClickListener() {
        public void onClick(View v) {

            Intent themeIntent;
            // When the interstitial is loaded, the theme screen opens only after it is dismissed,
            // and the next ad is loaded then. Both paths use REQUEST_THEME_SELECTION, so
            // onActivityResult treats them alike.
            if (VideoMakerApplication.fbInterstitialTwo.isAdLoaded()) {
                VideoMakerApplication.showFbInterstitialTwo(VideoMakerActivity.this);
                VideoMakerApplication.fbInterstitialTwo.setAdListener(new AbstractAdListener() {
                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        super.onInterstitialDismissed(ad);
                        VideoMakerApplication.fbInterstitialTwo.loadAd();
                        Intent themeIntent = new Intent(context, ThemeTabActivity.class);
                        startActivityForResult(themeIntent, REQUEST_THEME_SELECTION);
                    }
                });
            } else {
                themeIntent = new Intent(context, ThemeTabActivity.class);
                startActivityForResult(themeIntent, REQUEST_THEME_SELECTION);
            }


        }
    };
    View.OnClickListener timeListener = new VideoMakerActivity.TimeClickListener();
    View.OnClickListener effectsListener = new View.OnClickListener() {
        @SuppressLint("WrongConstant")
        public void onClick(View v) {
            minimizeButton.setVisibility(View.VISIBLE);
            VideoMakerActivity.this.showEffectsMenu();
        }
    };

    double ratio = 0.0D;

    /**
     * Stops any preview so the timer and player do not keep running behind the save dialog.
     */
    class SaveClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (VideoMakerActivity.this.previewing) {
                VideoMakerActivity.this.stopPreview();
            }

            VideoMakerActivity.this.showSaveDialog();
        }
    }

    int frameIndex = 0;
    int layoutMode = 0;

    /**
     * Reposts itself every 100 ms until ImageCreatorService.finished, then shows the save dialog.
     */
    Runnable waitRunnable = new SaveWaitRunnable();

    /**
     * Polls ImageCreatorService.finished every 100 ms; once true, it closes the wait dialog,
     * empties the selection, resets VideoMakerApplication.initialized and starts the service again
     * so images are rebuilt with the new settings.
     */
    Runnable restartServiceRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ImageCreatorService.finished) {
                handler.postDelayed(restartServiceRunnable, 100L);
            } else {
                // The restart only happens when a wait dialog exists; every caller creates one
                // before posting this runnable.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    VideoMakerActivity.this.application.selectedItems.clear();
                    VideoMakerApplication.initialized = false;
                    startService(new Intent(getApplicationContext(), ImageCreatorService.class));
                }

            }

        }
    };

    /**
     * Posted 2 s after a successful encode to hand the new video to the viewer.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        @SuppressLint("WrongConstant")
        public void run() {
            if (creatingDialog != null && creatingDialog.isShowing()) {
                creatingDialog.dismiss();
            }

            // Removes any other pending copy so the viewer is not started twice.
            handler.removeCallbacks(finishRunnable);
            Intent intent = new Intent(VideoMakerActivity.this.context, VideoViewActivity.class);
            intent.putExtra("videourl", VideoMakerActivity.this.outputPath);
            intent.putExtra("fromactivity", "vmaker");
            // NEW_TASK with CLEAR_TASK makes the viewer the only activity in a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            // Ends the process after finish, so static fields here and in DeviceUtils start from
            // their initial values on the next launch.
            System.exit(0);
        }
    };

    /**
     * Picks the largest power of two that keeps both halved dimensions above the request. Example:
     * 4000x3000 with a 1000x750 request gives halves 2000 and 1500; 2000/1 > 1000 and 1500/1 > 750
     * so it becomes 2, then 2000/2 = 1000 is not > 1000, so 2 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;

            // The loop body is empty; all work is in the condition and the doubling step, which
            // stop once either halved side would reach the request.
            for (int halfWidth = width / 2; halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth; inSampleSize *= 2) {

            }
        }

        return inSampleSize;
    }

    @SuppressLint("WrongConstant")
    private void animateFrame(ImageView container, final int index, boolean reverse) {
        // Display time per frame; 2 seconds per image gives 2000 ms.
        final int milliseconds = (int) (1000.0F * this.secondsPerImage);
        this.animIndex = index;
        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        // A zero-length fade-in makes the frame appear at once.
        fadeIn.setDuration(0L);
        Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        // The 1 ms fade-out starts after the full display time, so the frame vanishes right at the
        // end of its slot.
        fadeOut.setStartOffset(milliseconds);
        fadeOut.setDuration(1L);
        AnimationSet fadeAnimation = new AnimationSet(false);
        fadeAnimation.addAnimation(fadeIn);
        fadeAnimation.addAnimation(fadeOut);
        fadeAnimation.setRepeatCount(1);
        container.setAnimation(fadeAnimation);
        // Start loads the next frame's bitmap and end displays it, so decoding overlaps the
        // current frame's display time.
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // stopPreview sets animIndex to -1, which stops the chain here instead of
                // advancing.
                if (VideoMakerActivity.this.animIndex != -1) {
                    VideoMakerActivity.this.showPreviewFrame(index + 1);
                }

            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                if (VideoMakerActivity.this.animIndex != -1) {
                    VideoMakerActivity.this.loadPreviewFrame(index + 1);
                }

            }
        });
    }

    /**
     * A null bitmap from the callback is decoded from framesDir/<frame>.jpg with subsampling. The
     * selected effect is applied when DeviceUtils.filterIndex is not -1.
     */
    void loadFrame(Bitmap bitmap, final int frame) {
        // Fallback location for the frame when the image loader gives no bitmap.
        String frameUri = "file://" + this.framesDir + '/' + frame + ".jpg";

        // Two-pass decode: bounds only first to choose inSampleSize, then the real decode at
        // reduced size so large frames fit in memory.
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            String framePath = frameUri.replace("file://", "");
            BitmapFactory.decodeFile(framePath, options);
            options.inSampleSize = calculateInSampleSize(options, imageWidth, imageHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(framePath, options);
        }

        // currentBitmap is what showPreviewFrame displays next; for frames after 0 it is shown
        // later by the animation end callback.
        currentBitmap = bitmap;
        if (DeviceUtils.filterIndex != -1) {
            currentBitmap = (new EffectProcessor(this, bitmap)).applyEffect(DeviceUtils.filterIndex, false);
        }

        // Frame 0 also sets the theme overlay and starts the chain; later frames only refresh
        // currentBitmap.
        if (frame == 0) {
            if (DeviceUtils.themePath != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(DeviceUtils.themePath.replace("file://", ""), options);
                options.inSampleSize = calculateInSampleSize(options, imageWidth, imageHeight);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(DeviceUtils.themePath.replace("file://", ""), options);
                if (DeviceUtils.filterIndex != -1) {
                    bitmap = (new EffectProcessor(this.context, bitmap)).applyEffect(DeviceUtils.filterIndex, false);
                }

                // Scaled to exactly the frame size so the overlay lines up with the preview at
                // every pixel.
                bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false);
                themeImage.setImageBitmap(bitmap);
            } else {
                themeImage.setImageBitmap(null);
            }

            // Starts the animation chain from the first frame.
            this.showPreviewFrame(0);
        }

    }

    /**
     * Adds one line to .video.txt in the app folder, creating the folder and file if missing; IO
     * errors are printed and the line is skipped.
     */
    public void appendVideoListEntry(String entry) {
        File root = new File(Environment.getExternalStorageDirectory().getPath() + "/" + this.getResources().getString(R.string.app_folder_name));
        if (!root.exists()) {
            root.mkdir();
        }

        File file = new File(root, ".video.txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // true opens the writer in append mode, so each call adds a line and the file must be
            // deleted before a fresh list is built.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            writer.append(entry);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the path and name, creates a new player and prepares it synchronously on the calling
     * thread.
     */
    public void playAudio(final String path, final String name) {
        this.audioPath = path;
        this.audioTitle = name;
        // The old player reference is dropped before a new one is made.
        if (this.mediaPlayer != null) {
            this.mediaPlayer = null;
        }

        this.mediaPlayer = new MediaPlayer();

        try {
            // Any failure here is only printed; the player then stays unprepared and the stored
            // path is kept.
            this.mediaPlayer.setDataSource(path);
            this.mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When called, reads the track length into duration, resets playPosition to 0 and
        // refreshes the music panel if one is open.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                VideoMakerActivity.this.duration = VideoMakerActivity.this.mediaPlayer.getDuration();
                VideoMakerActivity.this.playPosition = 0;
                if (audioPanel != null) {
                    audioPanel.showTrack(path, name, VideoMakerActivity.this.playPosition, VideoMakerActivity.this.duration);
                }

            }
        });
        // At the end of the track the player seeks back to playPosition, so the next start plays
        // from the chosen offset.
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                VideoMakerActivity.this.mediaPlayer.seekTo(VideoMakerActivity.this.playPosition);
            }
        });
        // Marks music as on; VideoEncodeTask checks this flag together with audioPath.
        PreferenceManager.setMusic(true);
    }

    int playPosition;

    /**
     * Offset in milliseconds where playback resumes and where ffmpeg starts reading the audio.
     */
    public void setPlayPosition(int position) {
        this.playPosition = position;
    }

    /**
     * The pick returns through REQUEST_AUDIO_SELECTION.
     */
    public void openAudioSelector(int selectedIndex) {
        Intent audioPickerIntent = new Intent(this, AudioSelectActivity.class);
        audioPickerIntent.putExtra("mindex", selectedIndex);
        this.startActivityForResult(audioPickerIntent, REQUEST_AUDIO_SELECTION);
    }

    /**
     * The editor's result comes back with request code 99 and a "position" extra that
     * onActivityResult uses to select the pager page.
     */
    public void openPhotoEditor(int index) {
        Intent photoEditorIntent = new Intent(this.context, PhotoEditorActivity.class);
        photoEditorIntent.putExtra("position", index);
        photoEditorIntent.putExtra("viewsave", 1);
        this.startActivityForResult(photoEditorIntent, 99);
    }

    /**
     * Shows the progress dialog, releases the player, builds outputPath from instaIndex or the
     * image mode, and then starts the FrameWriter chain that ends in the ffmpeg encode.
     */
    private void startVideoCreation(String storyName) {
        this.creatingDialog = new ProgressDialog(this.context, R.style.AppDialogTheme);
        this.creatingDialog.setMessage("Creating your Video Story...");
        this.creatingDialog.setCancelable(false);
        this.creatingDialog.show();
        // Release before encoding so the audio file is not held by the player and nothing plays
        // while ffmpeg runs.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

        File outputFolder;
        // instaIndex 2 always saves into Square regardless of the image mode.
        if (VideoMakerActivity.instaIndex == 2) {
            this.outputPath = this.rootDir + "/Square";
            outputFolder = new File(this.outputPath);
            if (!outputFolder.exists()) {
                outputFolder.mkdirs();
            }

            this.outputPath = outputFolder.getAbsolutePath() + "/" + storyName + ".mp4";
        } else if (VideoMakerActivity.instaIndex == 11) {
            // For instaIndex 11, DeviceUtils.themePath is the theme file. The first character of its
            // name picks the folder: 'p' for Portrait, 'n' for Square, anything else for Landscape.
            if (new File(DeviceUtils.themePath).getName().charAt(0) == 'p') {
                this.outputPath = this.rootDir + "/Portrait";
            } else if (new File(DeviceUtils.themePath).getName().charAt(0) == 'n') {
                this.outputPath = this.rootDir + "/Square";
            } else {
                this.outputPath = this.rootDir + "/Landscape";
            }

            outputFolder = new File(this.outputPath);
            if (!outputFolder.exists()) {
                outputFolder.mkdirs();
            }

            this.outputPath = outputFolder.getAbsolutePath() + "/" + storyName + ".mp4";
        } else if (PreferenceManager.getImageMode().equals("square")) {
            this.outputPath = this.rootDir + "/Square";
            outputFolder = new File(this.outputPath);
            if (!outputFolder.exists()) {
                outputFolder.mkdirs();
            }

            this.outputPath = outputFolder.getAbsolutePath() + "/" + storyName + ".mp4";
        } else if (PreferenceManager.getImageMode().equals("portrait")) {
            this.outputPath = this.rootDir + "/Portrait";
            outputFolder = new File(this.outputPath);
            if (!outputFolder.exists()) {
                outputFolder.mkdirs();
            }

            this.outputPath = outputFolder.getAbsolutePath() + "/" + storyName + ".mp4";
        } else {
            this.outputPath = this.rootDir + "/Landscape";
            outputFolder = new File(this.outputPath);
            if (!outputFolder.exists()) {
                outputFolder.mkdirs();
            }

            this.outputPath = outputFolder.getAbsolutePath() + "/" + storyName + ".mp4";
        }

        (new VideoMakerActivity.FrameWriter()).processNextFrame();
    }

    /**
     * Builds the ffmpeg argument list and runs it as a child process; the result is true only on
     * exit code 0.
     */
    class VideoEncodeTask extends AsyncTask<Void, Void, Boolean> {
        String[] command = null;


        protected Boolean doInBackground(Void... v) {
            int millis;
            // Audio is added only when the music preference is on and a track path is set;
            // otherwise a silent video is made.
            if (PreferenceManager.getMusic() && VideoMakerActivity.this.audioPath != null) {
                // Video length in ms, rounded to whole seconds: 9.6 s total gives 10 × 1000 =
                // 10000.
                millis = Math.round(VideoMakerActivity.this.totalSeconds) * 1000;
                // duration now holds the audio left after the start offset, for example 60000 −
                // 5000 = 55000.
                VideoMakerActivity.this.duration -= VideoMakerActivity.this.playPosition;
                // Audio shorter than the video: no -shortest, so the full video is kept. Audio at
                // least as long: -shortest ends the output with the shorter stream so the video
                // sets the length.
                if (VideoMakerActivity.this.duration < millis) {
                    // Input rate 30/secondsPerImage, so 2 s per image reads the list at 15 per
                    // second; -ss uses whole seconds, so a playPosition of 5500 becomes 5.
                    this.command = new String[]{FFmpegBinary.getBinaryPath(VideoMakerActivity.this), "-y", "-r", "" + 30.0F / VideoMakerActivity.this.secondsPerImage, "-f", "concat", "-safe", "0", "-i", VideoMakerActivity.this.videoListFile.getAbsolutePath(), "-ss", "" + VideoMakerActivity.this.playPosition / 1000, "-i", VideoMakerActivity.this.audioPath, "-map", "0:0", "-map", "1:0", "-vcodec", "libx264", "-acodec", "aac", "-r", "30", "-pix_fmt", "yuv420p", "-strict", "experimental", "-preset", "ultrafast", VideoMakerActivity.this.outputPath};
                } else {
                    this.command = new String[]{FFmpegBinary.getBinaryPath(VideoMakerActivity.this), "-y", "-r", "" + 30.0F / VideoMakerActivity.this.secondsPerImage, "-f", "concat", "-safe", "0", "-i", VideoMakerActivity.this.videoListFile.getAbsolutePath(), "-ss", "" + VideoMakerActivity.this.playPosition / 1000, "-i", VideoMakerActivity.this.audioPath, "-map", "0:0", "-map", "1:0", "-vcodec", "libx264", "-acodec", "aac", "-r", "30", "-pix_fmt", "yuv420p", "-strict", "experimental", "-shortest", "-preset", "ultrafast", VideoMakerActivity.this.outputPath};
                }
            } else {
                // Silent branch: -t limits the length to (count − 1) × secondsPerImage in whole
                // seconds, so 5 paths at 2 s give 8.
                this.command = new String[]{FFmpegBinary.getBinaryPath(VideoMakerActivity.this), "-r", "" + 30.0F / VideoMakerActivity.this.secondsPerImage, "-f", "concat", "-safe", "0", "-i", VideoMakerActivity.this.videoListFile.getAbsolutePath(), "-strict", "experimental", "-r", "30", "-t", (int) ((VideoMakerActivity.this.selectedPaths.size() - 1) * VideoMakerActivity.this.secondsPerImage) + "", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ac", "2", VideoMakerActivity.this.outputPath};
            }

            System.gc();

            Process process = null;

            try {
                // Runs the ffmpeg binary directly with the argument array, so paths with spaces
                // need no quoting.
                process = Runtime.getRuntime().exec(this.command);

                // drain the error stream until ffmpeg has exited
                while (!FFmpegProcessUtil.isProcessCompleted(process)) {
                    new BufferedReader(new InputStreamReader(process.getErrorStream())).readLine();
                }

                // Only a clean exit of ffmpeg counts as a made video.
                return process.exitValue() == 0;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The process is always handed to destroyProcess, whether it exited, threw or
                // returned.
                FFmpegProcessUtil.destroyProcess(process);
            }

            // Reached only after an IOException from exec or reading the stream.
            return false;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // Removes the jpg and png frames directly in rootDir, the temp folders and the list
            // file, then empties the selection. The new mp4 is handed to the media scanner before
            // finishRunnable closes the screen 2 s later. A failed encode stays here, so Save can
            // be tried again.
            super.onPostExecute(result);
            if (!result) {
                creatingDialog.dismiss();
                Toast.makeText(VideoMakerActivity.this.context, "Video not created.", Toast.LENGTH_SHORT).show();
                return;
            }
            deleteImagesInDir(rootDir);
            deleteInAppFolder("QyzxcTmp");
            deleteInAppFolder(".tmp");
            deleteInAppFolder(".video.txt");
            VideoMakerActivity.this.application.getMediaPaths().clear();
            VideoMakerActivity.this.application.getSavedPaths().clear();
            PreferenceManager.setCounter(0);
            MediaScannerConnection.scanFile(VideoMakerActivity.this.context, new String[]{VideoMakerActivity.this.outputPath}, new String[]{"mp4"}, null);
            VideoMakerActivity.this.handler.postDelayed(VideoMakerActivity.this.finishRunnable, 2000L);
        }
    }

    /**
     * Polls every 100 ms until the service finishes, then closes the wait dialog and opens the
     * save dialog.
     */
    class SaveWaitRunnable implements Runnable {
        public void run() {
            if (ImageCreatorService.finished) {
                if (VideoMakerActivity.this.loadingDialog != null) {
                    VideoMakerActivity.this.loadingDialog.dismiss();
                }

                VideoMakerActivity.this.showSaveDialog();
            } else {
                VideoMakerActivity.this.handler.postDelayed(VideoMakerActivity.this.waitRunnable, 100L);
            }

        }
    }

    @SuppressLint("WrongConstant")
    void showPreviewFrame(int index) {
        // A null bitmap means the index ran past mediaItems or decoding failed; the preview is
        // hidden and whichever menu was open is shown again.
        if (this.currentBitmap == null) {
            this.previewLayout.setVisibility(View.GONE);
            this.stopPreview();
            if (menuState == 1) {
                subMenu.setVisibility(View.VISIBLE);
            } else {
                editMenu.setVisibility(View.VISIBLE);
            }
        } else {
            this.previewLayout.setVisibility(View.VISIBLE);
            previewImage.setImageBitmap(this.currentBitmap);
            this.animateFrame(previewImage, index, true);
        }

    }

    /**
     * Runs on the calling thread; the runnable is not posted. An index at or past the end of
     * mediaItems sets currentBitmap to null, which ends the preview in showPreviewFrame. Frame 0
     * reads frame_00001.jpg.
     */
    void loadPreviewFrame(final int frame) {
        // The runnable is called directly, so the loader is started on the calling thread and the
        // bitmap arrives through the listener callbacks.
        Runnable loader = new Runnable() {
            public void run() {
                if (frame >= DeviceUtils.mediaItems.size()) {
                    VideoMakerActivity.this.currentBitmap = null;
                } else {
                    String folder = VideoMakerActivity.this.framesDir;
                    // frame is zero-based while files start at 1: frame 4 reads frame_00005.jpg.
                    String fileName = String.format("frame_%05d", frame + 1);
                    String frameUrl = "file://" + folder + "/" + fileName + ".jpg";
                    VideoMakerActivity.this.imageLoader.loadImage(frameUrl, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Every callback ends in loadFrame, so the chain continues even when
                            // loading fails.
                            VideoMakerActivity.this.loadFrame(loadedImage, frame);
                        }

                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            // Null makes loadFrame decode the fallback file itself.
                            VideoMakerActivity.this.loadFrame(null, frame);
                        }

                        public void onLoadingCancelled(String imageUri, View view) {
                            VideoMakerActivity.this.loadFrame(null, frame);
                        }
                    });
                }

            }
        };
        loader.run();
    }

    /**
     * Three levels. During preview, the preview stops and the sub-menu closes. With a menu open,
     * it closes and the audio panel is dropped. Otherwise the temp folders and selection are wiped
     * and SelectImageActivity is started.
     */
    @Override
    @SuppressLint("WrongConstant")
    public void onBackPressed() {
        // Level one: a running preview is stopped and the edit menu restored.
        if (this.previewing) {
            stopPreview();
            subMenu.setVisibility(View.GONE);
            subMenu.removeAllViews();
            editMenu.setVisibility(View.VISIBLE);
            if (PreferenceManager.getImageMode().equals("landscape")) {
                minimizeButton.setVisibility(View.GONE);
            }

        } else if (menuState == 1) {
            // Level two: an open panel closes and the music panel reference is dropped.
            hideSubMenu();
            if (PreferenceManager.getImageMode().equals("landscape")) {
                minimizeButton.setVisibility(View.GONE);
            }
            menuState = 0;
            if (audioPanel != null) {
                audioPanel = null;
            }

        } else {
            // Level three: the theme, temp folders, list file and selections are cleared before
            // returning to image selection.
            DeviceUtils.themePath = null;
            deleteInAppFolder("QyzxcTmp");
            deleteInAppFolder(".tmp");
            deleteInAppFolder(".video.txt");
            VideoMakerActivity.this.application.getMediaPaths().clear();
            VideoMakerActivity.this.application.getSavedPaths().clear();
            // Clearing the task means this screen cannot be returned to with back.
            Intent intent = new Intent(this, SelectImageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            finish();
        }

    }

    /**
     * Toggles preview and always leaves the edit menu showing with the sub-menu hidden.
     */
    class PlayPauseListener implements View.OnClickListener {
        @SuppressLint("WrongConstant")
        public void onClick(View v) {
            if (VideoMakerActivity.this.previewing) {
                stopPreview();
            } else {
                startPreview();
            }

            subMenu.setVisibility(View.GONE);
            editMenu.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("WrongConstant")
    void stopPreview() {
        this.toolbar.setVisibility(View.VISIBLE);
        if (!PreferenceManager.getImageMode().equals("landscape")) {
            minimizeButton.setVisibility(View.GONE);
        }
        subMenu.setVisibility(View.GONE);
        editMenu.setVisibility(View.VISIBLE);
        // Jumps the seek bar to its end before it is reset to 0 further down.
        this.seekBar.setProgress(this.seekBar.getMax());
        this.previewLayout.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.preview_play);
        // Makes the pending animation callbacks stop instead of showing the next frame.
        this.animIndex = -1;
        // Rewinds to playPosition, not 0, so the next preview starts from the chosen offset.
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.mediaPlayer.seekTo(this.playPosition);
        }

        this.previewing = false;
        if (this.playbackTimer != null) {
            this.playbackTimer.cancel();
        }

        this.seekBar.setProgress(0);
        // A fresh adapter redraws the pager after the preview layer is hidden.
        FramePagerAdapter adapter = new FramePagerAdapter(this, this.imageLoader);
        this.pager.setAdapter(adapter);
    }

    @SuppressLint("WrongConstant")
    void startPreview() {
        this.toolbar.setVisibility(View.VISIBLE);
        this.pager.removeAllViews();
        minimizeButton.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.preview_stop);
        this.previewLayout.setVisibility(View.VISIBLE);
        // Preview frames are read from QyzxcTmp in the app folder.
        this.framesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this.getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
        // For frame 0 loadFrame also sets the theme overlay and calls showPreviewFrame, which
        // starts the animation chain.
        this.loadPreviewFrame(0);
        if (this.mediaPlayer != null) {
            // Seek only when at position 0; otherwise playback resumes where it paused.
            if (this.mediaPlayer.getCurrentPosition() == 0) {
                this.mediaPlayer.seekTo(this.playPosition);
            }

            this.mediaPlayer.start();
        }

        // Whole timeline in ms: 5 images at 2 s give 10000.
        final int totalMillis = Math.round(this.totalSeconds * 1000.0F);
        // totalMillis divided by its hundredth, usually 100: 10000 / (10000 / 100) = 100, matching
        // the 100 ms tick so playedMillis tracks real time.
        this.progressStep = totalMillis / (totalMillis / 100);
        this.seekBar.setMax(totalMillis);
        this.playedMillis = 0;
        this.seekBar.setProgress(0);
        this.previewing = true;
        this.playbackTimer = new Timer();
        // Ticks every 100 ms after a 100 ms delay; each tick posts to the UI thread because the
        // timer runs on its own thread and views may only be changed on the UI thread.
        this.playbackTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                VideoMakerActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        VideoMakerActivity.this.playedMillis += VideoMakerActivity.this.progressStep;
                        VideoMakerActivity.this.seekBar.setProgress(VideoMakerActivity.this.playedMillis);
                        // The preview ends when playedMillis exactly equals the total: with 10000
                        // ms and a step of 100 that is the 100th tick.
                        if (VideoMakerActivity.this.playedMillis == totalMillis) {
                            VideoMakerActivity.this.seekBar.setProgress(VideoMakerActivity.this.seekBar.getMax());
                            if (VideoMakerActivity.this.playbackTimer != null) {
                                VideoMakerActivity.this.playbackTimer.cancel();
                                VideoMakerActivity.this.stopPreview();
                            }
                        }

                    }
                });
            }
        }, 100L, 100L);
    }

    class TimeClickListener implements View.OnClickListener {
        @SuppressLint("WrongConstant")
        public void onClick(View v) {
            VideoMakerActivity.this.showTimeMenu();
        }
    }

    @SuppressLint("WrongConstant")
    void showTimeMenu() {
        menuState = 1;
        editMenu.setVisibility(View.GONE);
        subMenu.setVisibility(View.VISIBLE);
        TimePreview timeView = new TimePreview(this);
        View timeLayout = timeView.createView();
        timeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        subMenu.removeAllViews();
        subMenu.addView(timeLayout);
        timeView.highlightTime(this.secondsPerImage, this.totalSeconds);
        timeView.selectOption(this.layoutMode);
    }

    @SuppressLint("WrongConstant")
    void showMusicMenu() {
        menuState = 1;
        editMenu.setVisibility(View.VISIBLE);
        subMenu.setVisibility(View.VISIBLE);
        subMenu.removeAllViews();
        this.audioPanel = new MusicPanel(this);
        View musicLayout = audioPanel.createView();
        musicLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (this.audioPath != null) {
            audioPanel.showTrack(this.audioPath, this.audioTitle, this.playPosition, this.duration);
        }

        // Only the first opening per instance tries the bundled default track; later openings keep
        // the current choice.
        if (this.firstAudio) {
            this.firstAudio = false;
            String path = Environment.getExternalStorageDirectory().getPath() + "/" + this.getResources().getString(R.string.app_folder_name) + "/music/anniversary1.mp3";
            File musicFile = new File(path);
            if (musicFile.exists()) {
                this.playAudio(path, "Happy");
            }
        }

        subMenu.addView(musicLayout);
    }

    @SuppressLint("WrongConstant")
    void showFilterMenu() {
        menuState = 1;
        editMenu.setVisibility(View.VISIBLE);
        subMenu.setVisibility(View.VISIBLE);
        subMenu.removeAllViews();
        FilterPanel filters = new FilterPanel(this);
        subMenu.addView(filters.createView());
    }

    @SuppressLint("ResourceType")
    void showEffectsMenu() {
        menuState = 1;
        editMenu.setVisibility(View.GONE);
        subMenu.setVisibility(View.VISIBLE);
        subMenu.removeAllViews();
        ThemePreview effectView = new ThemePreview(this);
        Bundle state = new Bundle();
        // The panel receives the listener under the "listener" key.
        state.putSerializable("listener", this.sharedListener);
        effectView.restoreState(state);
        subMenu.addView(effectView.createView());
    }

    /**
     * Drops the selection and resets VideoMakerApplication.initialized, then clears Glide's
     * caches.
     */
    public void clearImageCaches() {
        VideoMakerApplication.initialized = false;
        VideoMakerActivity.this.application.selectedItems.clear();
        // Glide clears memory on the main thread and its disk cache on a background thread, hence
        // the separate Thread.
        Glide.get(this).clearMemory();
        new Thread() {
            public void run() {
                Glide.get(VideoMakerActivity.this.context).clearDiskCache();
            }
        }.start();
        // A fresh request manager is taken after clearing.
        glideManager = Glide.with(this);
    }

    /**
     * Shows the wait dialog, lets restartServiceRunnable restart the image service once it is
     * finished, and resets the pager adapter.
     */
    public void refreshPreview() {
        if (DeviceUtils.filterIndex != -1) {
            this.loadingDialog = new ProgressDialog(this, R.style.AppDialogTheme);
            this.loadingDialog.setIndeterminate(true);
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setMessage("Please wait...");
            this.loadingDialog.show();
            this.handler.postDelayed(this.restartServiceRunnable, 100L);
            if (this.pager != null) {
                this.pager.setAdapter(new FramePagerAdapter(this, this.imageLoader));
            }
            return;
        }
        this.loadingDialog = new ProgressDialog(this, R.style.AppDialogTheme);
        this.loadingDialog.setIndeterminate(true);
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.setMessage("Please wait...");
        this.loadingDialog.show();
        this.handler.postDelayed(this.restartServiceRunnable, 100L);
        if (this.pager != null) {
            this.pager.setAdapter(new FramePagerAdapter(this, this.imageLoader));
        }
    }

    /**
     * Forgets the track so the next encode takes the silent ffmpeg branch.
     */
    public void resetAudio() {
        this.audioPath = null;
        this.audioTitle = null;
        this.playPosition = 0;
        this.mediaPlayer = null;
        PreferenceManager.setMusic(false);
    }

    @SuppressLint("WrongConstant")
    void hideSubMenu() {
        subMenu.removeAllViews();
        editMenu.setVisibility(View.VISIBLE);
        subMenu.setVisibility(View.GONE);
    }

    class MusicClickListener implements View.OnClickListener {

        @SuppressLint("WrongConstant")
        public void onClick(View v) {
            minimizeButton.setVisibility(View.VISIBLE);
            VideoMakerActivity.this.showMusicMenu();
        }
    }

    /**
     * Deletes children depth first and stops at the first failure, returning false without
     * deleting the rest.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (String childName : fileOrDirectory.list()) {
                if (!deleteRecursive(new File(fileOrDirectory, childName))) {
                    return false;
                }
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * Deletes only the .jpg and .png files directly in dir, not in subfolders, so the
     * frame_NNNNN.jpg files in rootDir go while subfolders stay.
     */
    private void deleteImagesInDir(String dir) {
        File folder = new File(dir);
        if (folder.exists()) {
            File[] children = folder.listFiles();
            if (children != null) {
                for (File image : children) {
                    if (image.getName().endsWith(".jpg") || image.getName().endsWith(".png")) {
                        image.delete();
                    }
                }
            }
        }

    }

    /**
     * Removes a file or folder inside the app folder on external storage.
     */
    private void deleteInAppFolder(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + this.getResources().getString(R.string.app_folder_name) + "/" + dirName);
        deleteRecursive(dir);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the photo editor: show the wait dialog, restart the image service and return
        // the pager to the edited page.
        if (requestCode == 99) {
            this.loadingDialog = new ProgressDialog(this, R.style.AppDialogTheme);
            this.loadingDialog.setIndeterminate(true);
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setMessage("Please wait...");
            this.loadingDialog.show();
            this.handler.postDelayed(this.restartServiceRunnable, 100L);
            if (this.pager != null) {
                this.pager.setAdapter(new FramePagerAdapter(this, this.imageLoader));
                // The editor's "position" extra selects the page, with 0 as default.
                this.pager.setCurrentItem(data.getIntExtra("position", 0));
            }
        } else if (requestCode == REQUEST_THEME_SELECTION) {
            // Without a selected theme title the new adapter is told to render again.
            if (DeviceUtils.selectedThemeTitle == null) {
                this.loadingDialog = new ProgressDialog(this, R.style.AppDialogTheme);
                this.loadingDialog.setIndeterminate(true);
                this.loadingDialog.setCancelable(false);
                this.loadingDialog.setMessage("Please wait...");
                this.loadingDialog.show();
                this.handler.postDelayed(this.restartServiceRunnable, 100L);
                if (this.pager != null) {
                    FramePagerAdapter adapter = new FramePagerAdapter(this, this.imageLoader);
                    adapter.forceRender = true;
                    this.pager.setAdapter(adapter);
                }
            } else {
                this.loadingDialog = new ProgressDialog(this, R.style.AppDialogTheme);
                this.loadingDialog.setIndeterminate(true);
                this.loadingDialog.setCancelable(false);
                this.loadingDialog.setMessage("Please wait...");
                this.loadingDialog.show();
                this.handler.postDelayed(this.restartServiceRunnable, 100L);
                if (this.pager != null) {
                    this.pager.setAdapter(new FramePagerAdapter(this, this.imageLoader));
                }
            }
        }

        // An audio pick counts only with RESULT_OK; the track is then loaded and marked as music
        // on.
        if (resultCode == RESULT_OK && requestCode == REQUEST_AUDIO_SELECTION) {
            this.playAudio(data.getStringExtra("audiopath"), data.getStringExtra("audioname"));
        }

    }

    /**
     * One EditorState per mediaItems entry, reset to no matrix, no paths and no offset.
     */
    void initEditInfos() {
        // Always a new list, so editItems has exactly one entry per current media item.
        DeviceUtils.editItems = new ArrayList<>();

        for (int i = 0; i < DeviceUtils.mediaItems.size(); ++i) {
            EditorState info = new EditorState();
            info.matrix = null;
            info.paths = null;
            info.brightness = 0;
            info.contrast = 0;
            info.saturation = 256;
            DeviceUtils.editItems.add(info);
        }

    }

    /**
     * Ensures edit state exists, sends the user back to album selection when no media is chosen,
     * and rebuilds the pager.
     */
    @Override
    @SuppressLint("WrongConstant")
    protected void onResume() {
        super.onResume();
        // Edit states are created only when the list is empty, so existing edits survive a resume.
        if (DeviceUtils.editItems.size() <= 0) {
            this.initEditInfos();
        }

        // With no media items there is nothing to preview, so the album screen replaces this one.
        if (DeviceUtils.mediaItems.size() <= 0) {
            Intent albumIntent = new Intent(this, MainActivity.class);
            albumIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(albumIntent);
            finish();
        }

        // A fresh adapter picks up edits made on other screens.
        if (this.pager != null) {
            this.pager.setAdapter(new FramePagerAdapter(this, this.imageLoader));
        }

    }

    /**
     * Sets the frame size from the image mode and sizes the pager and preview layer to match,
     * aligned to the right.
     */
    @SuppressLint("WrongConstant")
    void setupPager() {
        this.pager = findViewById(R.id.pager);
        if (PreferenceManager.getImageMode().equals("square")) {
            this.imageWidth = PreferenceManager.getSquareWidth();
            this.imageHeight = PreferenceManager.getSquareWidth();

        } else if (PreferenceManager.getImageMode().equals("portrait")) {
            this.imageWidth = PreferenceManager.getPortraitWidth();
            this.imageHeight = PreferenceManager.getPortraitHeight();
        } else if (PreferenceManager.getImageMode().equals("landscape")) {
            // Landscape swaps the portrait size: a portrait width of 720 and height of 1280 give
            // frames 1280 wide and 720 high.
            this.imageWidth = PreferenceManager.getPortraitHeight();
            this.imageHeight = PreferenceManager.getPortraitWidth();
        }

        this.pager.setLayoutParams(new FrameLayout.LayoutParams(this.imageWidth, this.imageHeight, Gravity.RIGHT));
        this.pager.setAdapter(new FramePagerAdapter(this, this.imageLoader));
        // The preview layer gets its size while visible and is then hidden until preview starts.
        this.previewLayout.setVisibility(View.VISIBLE);
        this.previewLayout.setLayoutParams(new FrameLayout.LayoutParams(this.imageWidth, this.imageHeight, Gravity.RIGHT));
        this.previewLayout.setVisibility(View.GONE);
    }

    /**
     * Resets the selection, starts the image service, loads the default track, builds the views
     * and sets the timeline from instaIndex and the media count.
     */
    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.glideManager = Glide.with(this);

        this.application = VideoMakerApplication.getInstance();
        // The selection is cleared and initialized reset before the service starts, so the service
        // begins from an empty state.
        this.application.selectedItems.clear();
        VideoMakerApplication.initialized = false;

        startService(new Intent(getApplicationContext(), ImageCreatorService.class));
        // Landscape mode locks the screen to landscape.
        if (PreferenceManager.getImageMode().equals("landscape")) {
            VideoMakerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // The bundled default track is loaded before the layout exists; audioPanel is still null,
        // so no panel is refreshed.
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + this.getResources().getString(R.string.app_folder_name) + "/music/anniversary1.mp3";
        File musicFile = new File(path);
        if (musicFile.exists()) {
            this.playAudio(path, "Happy");
        }

        this.setContentView(R.layout.activity_create_movie);
        // instaIndex must be read before the themePath and timeline choices below.
        VideoMakerActivity.instaIndex = this.getIntent().getIntExtra("instaidx", 0);
        this.context = this;
        // initViews must run before setupPager, which uses previewLayout, and before setTimeline,
        // which uses the seek bar and label.
        this.initViews();
        this.initImageLoader();
        this.setupPager();
        // selectedPaths must be set before setTimeline reads its size.
        this.selectedPaths = this.application.getMediaPaths();
        this.seekBar.setProgress(0);
        if (PreferenceManager.getImageMode().equals("landscape")) {
            minimizeButton.setVisibility(View.GONE);
        }
        if (VideoMakerActivity.instaIndex == 11) {
            // A themeThumbPath like x/thumb_a gives the themePath x/a.png.
            DeviceUtils.themePath = DeviceUtils.themeThumbPath.replace("thumb_", "") + ".png";
        }

        int mode = 0;
        // Default timing of 2 seconds per image, kept unless instaIndex is 2.
        this.secondsPerImage = 2.0F;
        if (VideoMakerActivity.instaIndex == 2) {
            // A fixed 15 s timeline shared by all images: 5 images give 3 s each.
            this.secondsPerImage = 15.0F / DeviceUtils.mediaItems.size();
            this.totalSeconds = 15.0F;
            mode = 1;
        } else {
            if (PreferenceManager.getImageMode().equals("square")) {
                this.secondsPerImage = 2.0F;
            }

            // Total grows with the count: 6 images at 2 s give 12 s.
            this.totalSeconds = this.secondsPerImage * DeviceUtils.mediaItems.size();
        }

        this.layoutMode = mode;
        // Applies the timing and updates the seek bar range and the time label.
        this.setTimeline(this.secondsPerImage, this.totalSeconds, this.layoutMode);
    }

    /**
     * Configures the ImageLoader singleton once per instance, with weak memory caching, RGB_565
     * bitmaps and a 400 ms fade-in.
     */
    private void initImageLoader() {
        if (this.imageLoader == null) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext()).memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache()).defaultDisplayImageOptions(new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400)).build()).build();
            this.imageLoader = ImageLoader.getInstance();
            this.imageLoader.init(config);
        }
    }

    @SuppressLint("WrongConstant")
    private void initViews() {
        this.toolbar = findViewById(R.id.toolbar);
        ImageButton btnBack = findViewById(R.id.ivBtnBack);
        btnBack.setOnClickListener(this.backListener);
        ImageButton btnNext = findViewById(R.id.ivBtnNextforsave);
        btnNext.setImageResource(R.drawable.ic_done);
        btnNext.setOnClickListener(this.saveListener);
        TextView toolTitle = findViewById(R.id.toolbar_title);
        // The title shows the number of media items, such as "Preview (5)".
        toolTitle.setText("Preview (" + DeviceUtils.mediaItems.size() + ")");
        this.frameImage = findViewById(R.id.ivframe);
        this.previewLayout = findViewById(R.id.fl_preview);
        previewImage = findViewById(R.id.iv_preview);

        this.themeImage = findViewById(R.id.iv_preview_theme);
        this.seekBar = findViewById(R.id.seekbar_player);
        // Blocks user dragging of the seek bar.
        this.seekBar.setOnTouchListener(new VideoMakerActivity.SeekTouchListener());
        this.timeLabel = findViewById(R.id.tv_seek_player);
        editMenu = findViewById(R.id.ll_edit_menu);
        subMenu = findViewById(R.id.ll_sub_menu);
        minimizeButton = findViewById(R.id.ivbtn_minimize);
        minimizeButton.setOnClickListener(VideoMakerActivity.this.minimizeListener);
        ImageButton timeButton = findViewById(R.id.ivbtn_preview_time);
        timeButton.setOnClickListener(VideoMakerActivity.this.timeListener);
        ImageButton musicButton = findViewById(R.id.ivbtn_preview_music);
        musicButton.setOnClickListener(VideoMakerActivity.this.musicListener);
        ImageButton filterButton = findViewById(R.id.ivbtn_preview_filter);
        filterButton.setOnClickListener(VideoMakerActivity.this.filterListener);
        ImageButton themeButton = findViewById(R.id.ivbtn_preview_theme);
        themeButton.setOnClickListener(VideoMakerActivity.this.themeListener);
        findViewById(R.id.ivbtn_preview_effect).setOnClickListener(this.effectsListener);
        playButton = findViewById(R.id.ivbtn_preview);
        playButton.setOnClickListener(VideoMakerActivity.this.playListener);
    }

    /**
     * Stopping on pause keeps the timer and player from running while the screen is not visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.previewing) {
            this.stopPreview();
        }

    }

    /**
     * Clears the image loader caches and dismisses the wait dialog before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (this.imageLoader != null) {
            this.imageLoader.clearDiskCache();
            this.imageLoader.clearDiskCache();
            this.imageLoader.clearMemoryCache();
        }

        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Asks for a story name, shows the first image as a thumbnail, and on Save waits for the image
     * service, writes the concat list, checks for a duplicate name and starts creation.
     */
    @SuppressLint("ResourceType")
    private void showSaveDialog() {
        final Dialog dialog = new Dialog(this, R.style.AppDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(R.layout.dialog_story_caption);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        // Screens at least 720 wide get a 320 dp dialog; narrower ones use full width with an 8 dp
        // margin.
        if (DeviceUtils.getScreenWidth() >= 720) {
            params.width = DeviceUtils.dpToPx(320);
        } else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.horizontalMargin = DeviceUtils.dpToPx(8);
        }

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        final EditText nameEdit = (EditText) dialog.findViewById(R.id.edStoryName);
        long millis = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // The default name ends with the month abbreviation, day, year, hour, minute and second
        // separated by spaces, in the default locale.
        String cTime = (new SimpleDateFormat("MMM dd yyyy HH mm ss")).format(cal.getTime());
        nameEdit.setText("Anniversary Video " + cTime);
        nameEdit.selectAll();
        nameEdit.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ImageView storyThumb = (ImageView) dialog.findViewById(R.id.ivStoryThumb);
        String thumbPath;
        if (DeviceUtils.mediaItems.get(0).isLocalFile) {
            thumbPath = "file://" + DeviceUtils.mediaItems.get(0).path;
        } else {
            thumbPath = DeviceUtils.mediaItems.get(0).path;
        }

        this.imageLoader.displayImage(thumbPath, storyThumb);
        TextView saveText = (TextView) dialog.findViewById(R.id.tvSave);
        TextView cancelText = (TextView) dialog.findViewById(R.id.tvCancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Appending "" turns the Editable into a String.
                String storyName = nameEdit.getText() + "";
                boolean canCreate = false;
                if (!storyName.equals("")) {
                    // the frames must be ready before the list file is written: until they are,
                    // Save is tried again 100 ms later, and the screen is not held meanwhile
                    if (!ImageCreatorService.finished) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // Save is retried only while the dialog is still showing;
                                // cancelling ends the retries.
                                if (dialog.isShowing()) onClick(v);
                            }
                        }, 100L);
                        return;
                    }

                    // rootDir is set only once a name passes and the frames are ready.
                    VideoMakerActivity.this.rootDir = Environment.getExternalStorageDirectory().getPath() + "/" + VideoMakerActivity.this.getResources().getString(R.string.app_folder_name);
                    File root = new File(VideoMakerActivity.this.rootDir);
                    if (!root.exists()) {
                        root.mkdir();
                    }

                    // The old list is deleted first because appendVideoListEntry only appends.
                    VideoMakerActivity.this.videoListFile = new File(root, ".video.txt");
                    VideoMakerActivity.this.videoListFile.delete();

                    for (int i = 0; i < VideoMakerActivity.this.application.selectedItems.size(); ++i) {
                        // Each line has the concat demuxer form file '<path>'; paths are inserted
                        // as they are.
                        String entry = String.format("file '%s'", VideoMakerActivity.this.application.selectedItems.get(i));
                        VideoMakerActivity.this.appendVideoListEntry(entry);
                    }

                    // instaIndex 2 skips the duplicate name check.
                    if (VideoMakerActivity.instaIndex == 2) {
                        canCreate = true;
                    } else {
                        File outputFolder;
                        if (PreferenceManager.getImageMode().equals("square")) {
                            outputFolder = new File(VideoMakerActivity.this.rootDir + "/Square");
                        } else if (PreferenceManager.getImageMode().equals("portrait")) {
                            outputFolder = new File(VideoMakerActivity.this.rootDir + "/Portrait");
                        } else {
                            outputFolder = new File(VideoMakerActivity.this.rootDir + "/Landscape");
                        }

                        // An existing mp4 with this name in the mode's folder blocks the save.
                        if (new File(outputFolder, storyName + ".mp4").exists()) {

                            Toast.makeText(VideoMakerActivity.this.context, "Story Name Already Exist.", Toast.LENGTH_SHORT).show();
                            nameEdit.setFocusable(true);
                            nameEdit.setSelected(true);

                        } else {
                            canCreate = true;
                        }
                    }
                } else {

                    Toast.makeText(VideoMakerActivity.this.context, "Please Enter Story Name.", Toast.LENGTH_SHORT).show();
                    nameEdit.setFocusable(true);
                    nameEdit.setSelected(true);

                }

                // Only a name that passed every check closes the dialog and starts creation.
                if (canCreate) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.dismiss();

                    startVideoCreation(storyName);
                }

            }
        });
        dialog.show();
    }

    /**
     * Stores the timing values and updates the seek bar range and the mm:ss label.
     */
    public void setTimeline(float secondsPerImage, float totalSeconds, int layoutMode) {
        this.secondsPerImage = secondsPerImage;
        this.totalSeconds = totalSeconds;
        this.layoutMode = layoutMode;
        this.lastTotalSeconds = this.totalSeconds;
        // Range is 30 per image gap: 5 paths give (5 − 1) × 30 = 120.
        this.seekBar.setMax((this.selectedPaths.size() - 1) * 30);
        // Label length leaves out the last image: 5 paths at 2 s give 8 s, shown as 00:08.
        int seconds = (int) ((this.selectedPaths.size() - 1) * secondsPerImage);
        this.timeLabel.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
    }

    /**
     * Renders each selected item into a full-size frame with the theme overlay and writes it as a
     * numbered JPEG, one item at a time through loader callbacks, then runs ThumbnailTask, which
     * starts VideoEncodeTask.
     */
    public class FrameWriter {
        Bitmap currentFrame = null;
        Bitmap overlayBitmap = null;

        public FrameWriter() {
            // Resets the shared counters so each save numbers frames from 1 and starts at item 0.
            VideoMakerActivity.this.imageCount = VideoMakerActivity.this.application.selectedItems.size();
            VideoMakerActivity.this.frameCounter = 1;
            VideoMakerActivity.this.frameIndex = 0;
            VideoMakerActivity.this.framesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + VideoMakerActivity.this.getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
            // The theme is decoded once per save, filtered like the images and scaled to the frame
            // size, then drawn over every frame.
            if (DeviceUtils.themePath != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(DeviceUtils.themePath.replace("file://", ""), options);
                options.inSampleSize = VideoMakerActivity.calculateInSampleSize(options, VideoMakerActivity.this.imageWidth, VideoMakerActivity.this.imageHeight);
                options.inJustDecodeBounds = false;
                this.overlayBitmap = BitmapFactory.decodeFile(DeviceUtils.themePath.replace("file://", ""), options);
                if (DeviceUtils.filterIndex != -1) {
                    this.overlayBitmap = (new EffectProcessor(VideoMakerActivity.this.context, this.overlayBitmap)).applyEffect(DeviceUtils.filterIndex, false);
                }

                this.overlayBitmap = Bitmap.createScaledBitmap(this.overlayBitmap, VideoMakerActivity.this.imageWidth, VideoMakerActivity.this.imageHeight, false);
            }

        }

        /**
         * Writes currentFrame to the next numbered file, then moves to the next item or, after the
         * last, to ThumbnailTask.
         */
        private void writeFrame() {
            // With no frame there is nothing to write; the chain just advances.
            if (this.currentFrame == null) {
                ++VideoMakerActivity.this.frameIndex;
                if (VideoMakerActivity.this.frameIndex < VideoMakerActivity.this.imageCount) {
                    this.processNextFrame();
                    return;
                }
                (new VideoMakerActivity.FrameWriter.ThumbnailTask()).execute();
                return;
            }

            File frameFile = new File(VideoMakerActivity.this.rootDir);
            if (!frameFile.exists()) {
                frameFile.mkdirs();
            }

            // Five-digit zero-padded names with a fixed US locale: counter 7 gives
            // frame_00007.jpg.
            frameFile = new File(frameFile, "frame_" + String.format(Locale.US, "%05d", VideoMakerActivity.this.frameCounter) + ".jpg");
            // The number is used even when the write below fails.
            ++VideoMakerActivity.this.frameCounter;

            try {
                FileOutputStream output = new FileOutputStream(frameFile);
                try {
                    this.currentFrame.compress(Bitmap.CompressFormat.JPEG, 70, output);
                    output.flush();
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed write skips this item and still advances, so one bad image does not
                    // stop the save.
                    ++VideoMakerActivity.this.frameIndex;
                    if (VideoMakerActivity.this.frameIndex < VideoMakerActivity.this.imageCount) {
                        this.processNextFrame();
                    } else {
                        new VideoMakerActivity.FrameWriter.ThumbnailTask().execute();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ++VideoMakerActivity.this.frameIndex;
                if (VideoMakerActivity.this.frameIndex < VideoMakerActivity.this.imageCount) {
                    this.processNextFrame();
                } else {
                    (new VideoMakerActivity.FrameWriter.ThumbnailTask()).execute();
                }
                return;
            }

            // Next item, or the thumbnail step after the last.
            ++VideoMakerActivity.this.frameIndex;
            if (VideoMakerActivity.this.frameIndex < VideoMakerActivity.this.imageCount) {
                this.processNextFrame();
            } else {
                (new VideoMakerActivity.FrameWriter.ThumbnailTask()).execute();
            }

        }

        /**
         * Continues the chain at the current frameIndex.
         */
        void processNextFrame() {
            this.loadImageAt(VideoMakerActivity.this.frameIndex);
        }

        public void loadImageAt(final int index) {

            // Loads asynchronously; each callback leads to composeFrame and so to the next item.
            VideoMakerActivity.this.imageLoader.loadImage(VideoMakerActivity.this.application.selectedItems.get(index), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                public void onLoadingStarted(String imageUri, View view) {
                }

                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    composeFrame(loadedImage, index);

                }

                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    composeFrame(null, index);
                }

                public void onLoadingCancelled(String imageUri, View view) {
                    composeFrame(null, index);
                }
            });
        }

        /**
         * Uses the loaded bitmap or decodes the file itself, applies the filter, and draws it with
         * the overlay onto a new frame-sized bitmap before writing.
         */
        public void composeFrame(Bitmap bitmap, int index) {
            String path = VideoMakerActivity.this.application.selectedItems.get(index);
            if (bitmap == null) {
                // Fallback two-pass decode from the plain file path, subsampled to the frame size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path.replace("file://", ""), options);
                options.inSampleSize = VideoMakerActivity.calculateInSampleSize(options, VideoMakerActivity.this.imageWidth, VideoMakerActivity.this.imageHeight);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path.replace("file://", ""), options);
            }

            if (DeviceUtils.filterIndex != -1) {
                bitmap = (new EffectProcessor(VideoMakerActivity.this.context, bitmap)).applyEffect(DeviceUtils.filterIndex, false);
            }


            if (bitmap != null) {
                // ARGB_8888 canvas sized exactly to the output frame.
                this.currentFrame = Bitmap.createBitmap(VideoMakerActivity.this.imageWidth, VideoMakerActivity.this.imageHeight, Bitmap.Config.ARGB_8888);
                Canvas frameCanvas = new Canvas(this.currentFrame);
                // The image is drawn unscaled at the top-left corner; parts beyond the frame are
                // cut off.
                frameCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                if (this.overlayBitmap != null) {
                    // The overlay is drawn last so it sits above the image.
                    frameCanvas.drawBitmap(this.overlayBitmap, 0.0F, 0.0F, null);
                }
            }

            // Writes the frame and advances the chain.
            this.writeFrame();
        }

        /**
         * After the last frame, writes frame_00000.jpg from frame_00001.jpg, clears edit states
         * and loader caches, then starts VideoEncodeTask.
         */
        class ThumbnailTask extends AsyncTask<Void, Void, Boolean> {
            // copies the first frame to frame_00000.jpg
            protected Boolean doInBackground(Void... params) {
                try {
                    File dir = new File(VideoMakerActivity.this.rootDir);
                    // If rootDir is missing, the stream is opened on the folder itself, that
                    // fails, and the error is printed.
                    File imageFile = dir;
                    if (dir.exists()) {
                        String counterStr = String.format(Locale.US, "%05d", 0);
                        imageFile = new File(dir, "frame_" + counterStr + ".jpg");
                    }

                    try {
                        FileOutputStream output = new FileOutputStream(imageFile);

                        // Reads the first written frame back from disk.
                        Bitmap bitmap = BitmapFactory.decodeFile(VideoMakerActivity.this.rootDir + "/frame_00001.jpg");
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
                        output.flush();
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // True is returned even when the copy failed, so encoding always follows.
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            /**
             * Clears edit state and caches on the UI thread, then starts the encode.
             */
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Edit states are emptied once the frames are written; onResume builds them again
                // when the list is empty.
                DeviceUtils.editItems.clear();
                if (VideoMakerActivity.this.imageLoader != null) {
                    VideoMakerActivity.this.imageLoader.clearDiskCache();
                    VideoMakerActivity.this.imageLoader.clearMemoryCache();
                }

                (new VideoMakerActivity.VideoEncodeTask()).execute();
            }
        }
    }
}
