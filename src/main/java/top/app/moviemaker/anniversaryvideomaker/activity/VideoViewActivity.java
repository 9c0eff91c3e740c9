/*
 * Plays back one finished video given by file path, lets the user share it, send it to a single
 * app or delete it, and then returns to a fresh MainActivity. onCreate reads the path and caller
 * tag from the intent, picks orientation and container shape from the path text, binds the
 * controls and prepares the VideoView, whose prepared callback sizes the seek bar to the duration
 * in milliseconds. While playing, a runnable reposted on the shared Handler every 100 ms copies
 * the position into the seek bar and left time label; the toggle, onPause, back, errors,
 * completion and delete remove it, and it also stops itself once the player is not playing. The
 * share, delete and direct-send buttons first show the shared interstitial from
 * VideoMakerApplication when one is loaded and run their action after it is dismissed. Leaving
 * goes straight to MainActivity or, for the maker caller, through rating, share-app or create-more
 * dialogs driven by counters in PreferenceManager.
 */
package top.app.moviemaker.anniversaryvideomaker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class VideoViewActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    Toolbar toolbar;
    VideoView videoView;
    RelativeLayout screenLayout;
    ImageButton backButton, shareButton, deleteButton, previewButton, whatsappButton;
    SeekBar seekBar;
    TextView seekLeftText, seekRightText;
    Context dialogContext, toastContext;
    /**
     * Absolute file path from the "videourl" extra; it drives orientation, container shape,
     * playback, both share intents and the MediaStore delete.
     */
    String videoPath;
    /**
     * Length in milliseconds from the prepared player; it becomes the seek bar maximum, so seek
     * bar progress values are playback positions in ms.
     */
    int duration = 0;
    /**
     * Caller tag from the "fromactivity" extra; only "vmaker" sends back presses through the
     * rating and share dialogs.
     */
    String fromActivity = "";
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * and can update views.
     */
    Handler handler = new Handler();
    /**
     * Cleared by the error listener and set again on prepare; while false, back skips the dialogs
     * and goes straight to MainActivity.
     */
    boolean videoPlayable = true;
    /**
     * Set by onPause and consumed by onResume to restart playback after the activity returns.
     */
    boolean resumePending = false;

    /**
     * Listener instances are created once with the activity; playToggleListener is attached to
     * both the screen area and the preview button.
     */
    View.OnClickListener backClickListener = new BackClickListener();
    View.OnClickListener deleteClickListener = new DeleteClickListener();
    View.OnClickListener shareClickListener = new ShareClickListener();
    View.OnClickListener instagramClickListener = new InstagramShareListener();
    View.OnClickListener playToggleListener = new PlayToggleListener();

    // Facebook Ad
    private NativeBannerAd nativeBannerAd;

    /**
     * Sends the toolbar back button through onBackPressed so it follows the same exit rules as the
     * system back key.
     */
    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    }

    /**
     * Both branches run the same confirmation flow; when the shared interstitial is loaded it is
     * shown first and the flow runs from its dismissal callback, otherwise the flow runs at once.
     */
    class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            if (VideoMakerApplication.fbInterstitialThree.isAdLoaded()){
                VideoMakerApplication.showFbInterstitialThree(VideoViewActivity.this);
                VideoMakerApplication.fbInterstitialThree.setAdListener(new AbstractAdListener() {
                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        super.onInterstitialDismissed(ad);
                        // Starts loading the next interstitial, so later clicks take the no-ad
                        // branch until that load finishes.
                        VideoMakerApplication.fbInterstitialThree.loadAd();
                        if (videoView != null) {
                            if (videoView.isPlaying()) {
                                videoView.pause();
                            }
                            // The updater is removed and the player suspended before the dialog
                            // opens, so no progress updates run while the user decides; Cancel
                            // calls resume to reopen the player.
                            handler.removeCallbacks(progressUpdater);
                            videoView.suspend();
                        }
                        final File file = new File(videoPath);

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(toastContext, R.style.AppDialogTheme);
                        alertDialogBuilder.setMessage("Are you sure to delete this video?");
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // A missing file skips the delete but still schedules the return,
                                // so the user leaves either way; any exception from deleting the
                                // file or its media row is swallowed.
                                if (file.exists()) {
                                    try {
                                        file.delete();
                                        // Also removes the media library row whose _data column
                                        // equals the path, so the deleted file is no longer listed
                                        // there.
                                        getContentResolver().delete(
                                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                "_data=?", new String[]{videoPath});

                                    } catch (Exception ex) {
                                    }
                                }
                                dialog.dismiss();
                                // Leaves for MainActivity 2000 ms later through
                                // returnToMainRunnable rather than at once.
                                handler.postDelayed(returnToMainRunnable, 2000);
                            }
                        });
                        alertDialogBuilder.setNegativeButton("Cancel", new DeleteCancelListener());
                        Dialog dialog = alertDialogBuilder.create();
                        dialog.show();
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        // The attributes are applied after show(), once the dialog window exists;
                        // its defaults are copied first so only width, height and margin change.
                        layoutParams.copyFrom(dialog.getWindow().getAttributes());
                        // Screens at least 720 px wide get a fixed 320 dp dialog; narrower screens
                        // stretch it to the window width.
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
            } else {
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    handler.removeCallbacks(progressUpdater);
                    videoView.suspend();
                }
                final File file = new File(videoPath);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(toastContext, R.style.AppDialogTheme);
                alertDialogBuilder.setMessage("Are you sure to delete this video?");
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (file.exists()) {
                            try {
                                file.delete();
                                getContentResolver().delete(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        "_data=?", new String[]{videoPath});

                            } catch (Exception ex) {
                            }
                        }
                        dialog.dismiss();
                        handler.postDelayed(returnToMainRunnable, 2000);
                    }
                });
                alertDialogBuilder.setNegativeButton("Cancel", new DeleteCancelListener());
                Dialog dialog = alertDialogBuilder.create();
                dialog.show();
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                if (DeviceUtils.getScreenWidth() >= 720) {
                    layoutParams.width = DeviceUtils.dpToPx(320);
                } else {
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.horizontalMargin = DeviceUtils.dpToPx(8);
                }

                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(layoutParams);
            }
        }

        class DeleteCancelListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The video is kept, so the player suspended for the dialog is opened again.
                if (videoView != null) {
                    videoView.resume();
                }
            }
        }
    }

    /**
     * Pauses playback and opens the system chooser with the video as a file Uri stream, titled
     * with the app_folder_name string. The updater is not removed here, but it stops on its next
     * run because the player is no longer playing.
     */
    class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (VideoMakerApplication.fbInterstitialThree.isAdLoaded()){
                VideoMakerApplication.showFbInterstitialThree(VideoViewActivity.this);
                VideoMakerApplication.fbInterstitialThree.setAdListener(new AbstractAdListener() {
                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        super.onInterstitialDismissed(ad);
                        VideoMakerApplication.fbInterstitialThree.loadAd();
                        if (videoView != null) {
                            if (videoView.isPlaying()) {
                                videoView.pause();
                            }
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.app_folder_name)));
                    }
                });
            } else {
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.app_folder_name)));
            }
        }
    }

    /**
     * Looks up the controls in activity_view_share and attaches their listeners; it must run after
     * setContentView and before applyVideoLayout and setupVideoPlayer, which use screenLayout and
     * videoView.
     */
    private void bindViews() {
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        shareButton = (ImageButton) findViewById(R.id.ivBtnShare);
        shareButton.setOnClickListener(shareClickListener);

        whatsappButton = (ImageButton) findViewById(R.id.whatsapp);
        // Targets one package through setPackage, so no chooser appears; when that package is
        // absent, startActivity throws ActivityNotFoundException and a toast is shown instead.
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VideoMakerApplication.fbInterstitialThree.isAdLoaded()){
                    VideoMakerApplication.showFbInterstitialThree(VideoViewActivity.this);
                    VideoMakerApplication.fbInterstitialThree.setAdListener(new AbstractAdListener() {
                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            super.onInterstitialDismissed(ad);
                            VideoMakerApplication.fbInterstitialThree.loadAd();
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("video/*");
                            sendIntent.setPackage("com.whatsapp");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "The text you wanted to share");
                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
                            try {
                                startActivity(sendIntent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(toastContext, "Whatsapp have not been installed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("video/*");
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "The text you wanted to share");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(toastContext, "Whatsapp have not been installed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.ivBtnDelete);
        deleteButton.setOnClickListener(deleteClickListener);

        screenLayout = (RelativeLayout) findViewById(R.id.rlScreenView);
        screenLayout.setOnClickListener(playToggleListener);

        videoView = (VideoView) findViewById(R.id.vvScreen);

        previewButton = (ImageButton) findViewById(R.id.ivBtnPreview);
        previewButton.setOnClickListener(playToggleListener);

        seekBar = (SeekBar) findViewById(R.id.seekVideo);
        seekBar.setOnSeekBarChangeListener(this);

        seekLeftText = (TextView) findViewById(R.id.tvSeekLeft);
        seekRightText = (TextView) findViewById(R.id.tvSeekRight);

    }

    /**
     * Pausing shows the play icon and removes the updater; starting swaps in the stop icon, hides
     * the button and schedules the updater to begin after 100 ms.
     */
    class PlayToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (videoView == null) return;
            if (videoView.isPlaying()) {
                videoView.pause();
                previewButton.setVisibility(View.VISIBLE);
                previewButton.setImageResource(R.drawable.preview_play);
                handler.removeCallbacks(progressUpdater);
            } else {
                videoView.start();
                previewButton.setImageResource(R.drawable.preview_stop);
                previewButton.setVisibility(View.GONE);
                handler.postDelayed(progressUpdater, 100);
            }
        }
    }

    /**
     * The player prepares its source asynchronously, so the duration and seek bar maximum are
     * known only once PlaybackPreparedListener runs.
     */
    private void setupVideoPlayer() {
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new PlaybackPreparedListener());
        videoView.setOnErrorListener(new PlaybackErrorListener());
        videoView.setOnCompletionListener(new PlaybackCompletionListener());
    }

    /**
     * A path containing "Square" gets a square container whose sides both equal the screen width
     * in pixels, for example 1080 × 1080 on a 1080-wide screen; any other path fills the parent.
     * The LinearLayout params require the container to sit in a LinearLayout, and the VideoView is
     * then pinned to all four container edges.
     */
    private void applyVideoLayout() {
        RelativeLayout.LayoutParams videoParams;
        if (videoPath.indexOf("Square") != -1) {
            screenLayout.setLayoutParams(new LinearLayout.LayoutParams(DeviceUtils.getScreenWidth(), DeviceUtils.getScreenWidth()));
            videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else if (videoPath.indexOf("Portrait") != -1) {
            screenLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            screenLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        videoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        videoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        videoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        videoView.setLayoutParams(videoParams);
    }

    /**
     * Exit flow for the maker caller: on every fifth visit it shows the rating prompt, or the
     * share-app prompt once the user has accepted or declined often enough; on other visits it
     * shows the create-more dialog or opens MainActivity.
     */
    private void showRateDialog() {
        int videoCount = PreferenceManager.getVideoCounter();
        // The counter is read before it is incremented, so the rating prompt appears on counter
        // values 0, 5, 10 and so on. For example, a stored 7 gives remainder 2, stores 8, and goes
        // to the create-more dialog or straight to MainActivity.
        int remainder = videoCount % 5;
        PreferenceManager.setVideoCounter(videoCount + 1);
        if (remainder == 0) {
            // For example, a rateYesCounter of 3 or a rateCounter of 4 moves past the rating
            // prompt to showShareAppDialog.
            if (PreferenceManager.getRateYesCounter() > 2 || PreferenceManager.getRateCounter() > 3) {
                showShareAppDialog();
            } else {
                final Dialog dialog = new Dialog(dialogContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // A transparent window background leaves only the layout's own drawing visible,
                // without the dialog's default background.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.dialog_rate_us);

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                layoutParams.copyFrom(window.getAttributes());

                if (DeviceUtils.getScreenWidth() >= 720) {
                    layoutParams.width = DeviceUtils.dpToPx(320);
                } else {
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                }

                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                window.setAttributes(layoutParams);

                TextView headerLabel = (TextView) dialog.findViewById(R.id.tvHeader);
                headerLabel.setText("Rate our App?");
                TextView cancelButton = (TextView) dialog.findViewById(R.id.tvCancel);
                cancelButton.setText("NOT NOW");
                TextView saveButton = (TextView) dialog.findViewById(R.id.tvSave);
                saveButton.setText("YES");

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Declining counts toward the rateCounter limits checked here and in
                        // showShareAppDialog, then the task is cleared and MainActivity opens.
                        PreferenceManager.setRateCounter(PreferenceManager.getRateCounter() + 1);
                        dialog.dismiss();
                        Intent intent = new Intent(VideoViewActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Accepting counts toward rateYesCounter; the store page is started for
                        // result with code 99, so onActivityResult opens MainActivity when the
                        // user comes back.
                        PreferenceManager.setRateYesCounter(PreferenceManager.getRateYesCounter() + 1);
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=top.app.moviemaker.anniversaryvideomaker"));
                        startActivityForResult(rateIntent, 99);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        } else {
            // Visits that are not a fifth ask the maker caller whether to create another video;
            // other callers go straight to MainActivity.
            if (fromActivity.equals("vmaker")) {
                showCreateMoreDialog();
            } else {
                Intent intent = new Intent(VideoViewActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Both buttons clear the task and open MainActivity; only YES adds the "createmore" extra with
     * value 1 for MainActivity to read.
     */
    private void showCreateMoreDialog() {
        final Dialog dialog = new Dialog(dialogContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_ask_morecreate);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());

        if (DeviceUtils.getScreenWidth() >= 720) {
            layoutParams.width = DeviceUtils.dpToPx(320);
        } else {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }

        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(layoutParams);

        TextView cancelButton = (TextView) dialog.findViewById(R.id.tvCancel);
        cancelButton.setText("NOT NOW");
        TextView saveButton = (TextView) dialog.findViewById(R.id.tvSave);
        saveButton.setText("YES");

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(VideoViewActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(VideoViewActivity.this, MainActivity.class);
                intent.putExtra("createmore", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Past 4 acceptances or 6 declines it finishes this activity without opening MainActivity or a
     * dialog. For example, rateYesCounter 5 finishes at once, while 3 with rateCounter 2 shows the
     * prompt. The dialog reuses the rate-us layout with a new header, keeps the layout's own
     * button labels and is not cancelable, so it closes only through its buttons.
     */
    private void showShareAppDialog() {
        if (PreferenceManager.getRateYesCounter() > 4 || PreferenceManager.getRateCounter() > 6) {
            finish();
            return;
        }

        final Dialog dialog = new Dialog(dialogContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_rate_us);
        dialog.setCancelable(false);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());

        if (DeviceUtils.getScreenWidth() >= 720) {
            layoutParams.width = DeviceUtils.dpToPx(320);
        } else {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }

        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(layoutParams);

        TextView headerLabel = (TextView) dialog.findViewById(R.id.tvHeader);
        headerLabel.setText("Share App to Friend ?");

        TextView saveButton = (TextView) dialog.findViewById(R.id.tvSave);

        TextView cancelButton = (TextView) dialog.findViewById(R.id.tvCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceManager.setRateCounter(PreferenceManager.getRateCounter() + 1);
                dialog.dismiss();
                Intent intent = new Intent(VideoViewActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing counts as an acceptance; the text chooser is started for result with
                // code 99 so the user lands in MainActivity afterwards.
                PreferenceManager.setRateYesCounter(PreferenceManager.getRateYesCounter() + 1);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Create your Video Story By - http://play.google.com/store/apps/details?id=" + getPackageName());
                startActivityForResult(Intent.createChooser(shareIntent, "Share App Link..."), 99);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 99 is used by the store rating, the app share and the Instagram share. Each
        // one returns to a fresh MainActivity when it comes back, whatever the result code.
        if (requestCode == 99) {
            Intent intent = new Intent(VideoViewActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Pauses the player and resets the seek bar first, and removes the updater, so nothing keeps
     * updating while the exit flow runs.
     */
    @Override
    public void onBackPressed() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            seekBar.setProgress(0);
        }
        try {
            handler.removeCallbacks(progressUpdater);
        } catch (Exception ex) {
        }

        // Outside the maker flow, or with a video that cannot play, back returns to a fresh
        // MainActivity, with the task cleared by NEW_TASK and CLEAR_TASK.
        if (!fromActivity.equals("vmaker") || !videoPlayable) {
            if (videoView != null) {
                videoView.suspend();
            }
            Intent intent = new Intent(VideoViewActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // The maker flow with a playable video goes through showRateDialog, whose dialogs decide
        // when to leave; the player is not suspended on this path.
        showRateDialog();
    }

    /**
     * Runs once the media is ready: moves the paused player to the 1000 ms mark, resets the seek
     * bar and left label to zero, and sets the seek bar maximum and right label from the duration.
     * For example, a 95000 ms video gives a maximum of 95000 and a right label of "01:35".
     */
    class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            videoView.seekTo(1000);
            previewButton.setImageResource(R.drawable.preview_play);
            seekBar.setProgress(0);
            seekLeftText.setText("00:00");
            duration = videoView.getDuration();
            seekBar.setMax(duration);
            try {
                seekRightText.setText(formatTime(duration));
            } catch (Exception ex) {
            }
            videoPlayable = true;
        }
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog of its own and
     * the completion listener is not called; the cleared flag sends later back presses straight to
     * MainActivity.
     */
    class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            videoPlayable = false;
            Toast.makeText(dialogContext, "Video Player Supporting issue.", Toast.LENGTH_SHORT).show();
            try {
                handler.removeCallbacks(progressUpdater);
            } catch (Exception ex) {
            }
            return true;
        }
    }

    /**
     * Restores the stopped state: play icon visible, seek bar and left label back to zero, and the
     * updater removed.
     */
    class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            previewButton.setVisibility(View.VISIBLE);
            previewButton.setImageResource(R.drawable.preview_play);
            seekBar.setProgress(0);
            seekLeftText.setText("00:00");
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Each run copies the current position in ms into the seek bar and left label, then reposts
     * itself after 100 ms; when the player is missing or not playing it returns without reposting,
     * which ends the chain.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (videoView == null || !videoView.isPlaying()) return;
            int position = videoView.getCurrentPosition();
            seekBar.setProgress(position);
            try {
                seekLeftText.setText("" + formatTime(position));
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            handler.postDelayed(progressUpdater, 100);
        }
    }

    /**
     * Order matters: extras and orientation are read before setContentView, and views must be
     * bound before the layout and player setup use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the video is shown; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both extras are needed: videoPath is used right away with indexOf and charAt, and
        // fromActivity is compared with equals on back.
        videoPath = getIntent().getStringExtra("videourl");
        toastContext = this;
        fromActivity = getIntent().getStringExtra("fromactivity");

        // Paths in a /Square/ or /Portrait/ folder lock portrait; a /Landscape/ folder, or a name
        // whose fifth character from the end is 'l' such as "x_l.mp4", locks landscape; anything
        // else is portrait. The charAt test needs a path of at least five characters.
        if (videoPath.indexOf("/Square/") != -1 ||
                videoPath.indexOf("/Portrait/") != -1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (videoPath.indexOf("/Landscape/") != -1
                || videoPath.charAt(videoPath.length()-5) == 'l'){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_view_share);
        dialogContext = this;
        toolbar = (Toolbar) findViewById(R.id.maintoolbar);

        bindViews();
        applyVideoLayout();
        setupVideoPlayer();

        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
        // Facebook NativeBanner 1
        nativeBannerAd = new NativeBannerAd(this, getResources().getString(R.string.fb_native_banner1));

        // Only onAdLoaded does any work; on load it renders the banner from the fb_native_banner1
        // placement with the HEIGHT_100 template in light-on-black colours and adds it to the
        // native_banner3 container, so a failed load leaves that container empty.
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (VideoViewActivity.this == null) {
                    return;
                }

                // Inflate Native Banner Ad into Container
                NativeAdViewAttributes attributes = new NativeAdViewAttributes().setBackgroundColor(Color.BLACK);

                attributes.setTitleTextColor(Color.WHITE);
                attributes.setDescriptionTextColor(Color.LTGRAY);

                attributes.setButtonColor(Color.WHITE);
                attributes.setButtonTextColor(Color.BLACK);
                View nativeBannerAdView = NativeBannerAdView.render(VideoViewActivity.this, nativeBannerAd,
                        NativeBannerAdView.Type.HEIGHT_100, attributes);
                RelativeLayout adView = (RelativeLayout) findViewById(R.id.native_banner3);
                adView.addView(nativeBannerAdView);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        // load the ad
        nativeBannerAd.loadAd();

    }

    class InstagramShareListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
                previewButton.setImageResource(R.drawable.preview_play);
            }

            PackageManager manager = getPackageManager();
            if (manager.getLaunchIntentForPackage("com.instagram.android") != null) {

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setPackage("com.instagram.android");
                try {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + videoPath));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                shareIntent.setType("video/*");
                startActivityForResult(shareIntent, 99);
            } else {
                Toast.makeText(getApplicationContext(), "Please download Instagram App", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    ProgressDialog progressDialog = null;

    /**
     * Posted 2000 ms after a confirmed delete; it first drops any other pending post of itself,
     * then clears the task and opens MainActivity.
     */
    Runnable returnToMainRunnable = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(returnToMainRunnable);
            Intent intent = new Intent(VideoViewActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    };

    /**
     * The single updater instance; every post and removeCallbacks call uses this reference, so a
     * removal cancels exactly the runnable that is queued.
     */
    Runnable progressUpdater = new ProgressUpdater();

    /**
     * Only a playing video is paused and marked with resumePending, so a video the user had paused
     * stays paused when the activity returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            resumePending = true;
            handler.removeCallbacks(progressUpdater);
            previewButton.setImageResource(R.drawable.preview_play);
        }
    }

    /**
     * Restarts playback with the same steps as the toggle's start branch, including scheduling the
     * updater again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null && resumePending) {
            resumePending = false;
            videoView.start();
            previewButton.setImageResource(R.drawable.preview_stop);
            previewButton.setVisibility(View.GONE);
            handler.postDelayed(progressUpdater, 100);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == screenLayout && videoView.isPlaying()) {
            previewButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only user drags seek the player; the updater's own setProgress calls arrive with fromUser
     * false, so they never feed back into seekTo. Progress is in ms because the maximum is the
     * duration.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {

            videoView.seekTo(progress);
            try {
                seekLeftText.setText("" + formatTime(progress));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Whole minutes, then leftover seconds, each zero-padded to two digits; for example 125000 ms
     * gives 2 minutes and 125 − 120 = 5 seconds, "02:05". Minutes are not wrapped into hours, so
     * 3900000 ms gives "65:00", and fractions of a second are dropped.
     */
    public static String formatTime(long millis) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))

        );
    }

}
