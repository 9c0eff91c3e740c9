/*
 * Shows the photos in DeviceUtils.mediaItems as draggable thumbnails and lets the user reorder,
 * edit, delete or add them, then renders each photo into a canvas-sized frame for
 * VideoMakerActivity or for a named draft folder. DeviceUtils.mediaItems and DeviceUtils.editItems
 * are parallel lists shared with other screens, and each change here applies to both at the same
 * index. FramePreviewRenderer handles one image at a time: loadImage, renderBitmap, a
 * FrameDrawRunnable posted 120 ms later, then a handler chosen by the saving and previewing flags
 * that advances processedCount. Those flags, frameIndex and outputDir must be set before
 * renderNextImage starts the chain.
 */
package top.app.moviemaker.anniversaryvideomaker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.animoto.android.views.DraggableGridView;
import com.animoto.android.views.OnRearrangeListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sydevo.editpack.DrawingView;
import com.sydevo.editpack.EditorState;
import com.sydevo.editpack.PhotoEditorActivity;
import com.sydevo.editpack.StrokePath;
import com.sydevo.tovideo.encoder.VideoEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.VideoMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.ideas.FbMovieMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.ideas.InstaMovieMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.imagealbumselection.MainActivity;
import top.app.moviemaker.anniversaryvideomaker.notify.NotifyThemeListActivity;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

/**
 * Implements OnTouchListener so each thumbnail reacts to taps in its bottom corners. The
 * StickerListener callbacks further down have empty bodies.
 */
public class SelectImageActivity extends Activity implements View.OnTouchListener, com.sticker.view.StickerListener {
    /**
     * Each child's tag holds a position in mediaItems. addImageView stores it as a String and
     * RearrangeListener as an Integer, and onTouch reads it through toString and parseInt, so both
     * forms work.
     */
    public static DraggableGridView gridView;
    TextView titleView;
    ImageView matrixImage;
    FrameLayout tmanagerLayout, containerLayout, viewLayout;
    Context context;
    ImageButton insertButton, backButton, nextButton;
    /**
     * Created in onResume, used by PrepareTask to load data when mediaItems is empty, and closed
     * in onDestroy.
     */
    VideoEncoder videoEncoder = null;
    /**
     * Set by confirmDeletePhoto when the dialog opens and read later by deleteCurrentImage once OK
     * is pressed.
     */
    int deletePosition = 0;
    ProgressDialog progressDialog;
    /**
     * Number used in the next frame file name. With its starting value of 1, a draft writes
     * frame_00001.jpg first, which is the file FrameSaveTask copies into frame_00000.jpg.
     * PreviewClickListener resets it to 0 instead.
     */
    int frameIndex = 1;
    ImageLoader imageLoader = null;
    /**
     * Read from the "instaidx" extra and 0 when absent. A value of 0 makes back open the
     * save-draft dialog. The values 1, 2 and 11 pick the screen that "start again" opens, and 11
     * also keeps DeviceUtils.themePath during preview.
     */
    int instaIndex = 0;
    /**
     * FrameDrawRunnable routes on these flags, checking saving first, so saving wins if both are
     * set. They are only set to true in this class, so every later render in the same instance
     * takes the same branch.
     */
    boolean saving = false;
    boolean previewing = false;
    /**
     * Canvas size of every rendered frame, set by the FramePreviewRenderer constructor from the
     * image-mode preference. If the mode matches none of the three names, the previous values
     * stay, which are 0 before any renderer exists.
     */
    int canvasHeight = 0, canvasWidth = 0;
    /**
     * Size of mediaItems captured when a renderer is built. The chain stops once processedCount
     * reaches it.
     */
    int totalImages;
    /**
     * Static path of the app folder on external storage. onCreate, onResume, saveDraft and the
     * draft dialog rebuild it in the same way.
     */
    private static String folderPath;
    /**
     * Folder that frames are written to. The renderer constructor sets it to
     * folderPath/folderName, and PreviewClickListener overwrites it afterwards with the preview
     * folder.
     */
    String outputDir;
    Toolbar toolbar;

    /**
     * Hides the import panel and records showcase step 2 in preferences.
     */
    View.OnClickListener importClickListener = new View.OnClickListener() {
        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View view) {
            findViewById(R.id.panel_import).setVisibility(View.GONE);
            PreferenceManager.setShowcase(2);
        }
    };

    View.OnClickListener insertClickListener = new AddImageClickListener();
    View.OnClickListener backClickListener = new BackClickListener();
    View.OnClickListener nextClickListener = new PreviewClickListener();
    /**
     * Index in mediaItems of the image the renderer is working on. Each new renderer resets it to
     * 0.
     */
    int processedCount = 0;
    /**
     * Draft name from the "foldername" extra, or the name typed in the draft dialog. A non-null
     * value makes finishAndReturn go back to MainActivity.
     */
    String folderName = null;

    /**
     * Needs at least two photos and shows a toast otherwise. It then switches the renderer into
     * draft mode, prepares the draft folder and starts the frame chain. The chain keeps running
     * through image-loader callbacks and the handler after the name dialog is dismissed here.
     */
    private void saveDraft(final Dialog dialog) {
        if (DeviceUtils.mediaItems.size() == 0) {
            Toast.makeText(context, "Select At Least 1 Images.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (DeviceUtils.mediaItems.size() == 1) {
            Toast.makeText(context, "Select At Least 2 Images For Good Video Story.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Must be set before the renderer runs, so that FrameDrawRunnable sends each frame to
        // saveFrameSequence rather than to the thumbnail grid.
        saving = true;
        if (DeviceUtils.mediaItems.size() > 0) {
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Saving Draft.. ");
            progressDialog.setCancelable(false);
            progressDialog.show();
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            File savedFolder = null;
            // An unnamed draft goes to a "tmp" folder. A named draft uses the same
            // folderPath/folderName path that the renderer constructor puts in outputDir, so
            // frames land in the folder created here.
            if (folderName == null) {
                savedFolder = new File(folderPath + "/" + "tmp");
            } else {
                savedFolder = new File(folderPath + "/" + folderName);
            }
            if (!savedFolder.exists()) {
                savedFolder.mkdirs();
            }
            try {
                // The Android media scanner skips folders that contain a .nomedia file, so the
                // draft frames do not show up in gallery apps. A failure here is only logged.
                String nomedia = ".nomedia";
                File nomediafile = new File(savedFolder, nomedia);
                if (!nomediafile.exists())
                    nomediafile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            new FramePreviewRenderer().renderNextImage();
        }
        dialog.dismiss();
    }

    /**
     * Builds one grid cell. The photo is the view's background and drag_image_frame is drawn over
     * it, stretched with FIT_XY. The activity is the touch listener for the corner buttons, and
     * the tag is the position as a String.
     */
    private void addImageView(Bitmap bitmap, int tag) {
        ImageView imgView = new ImageView(context);
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        imgView.setBackground(new BitmapDrawable(getResources(), bitmap));
        imgView.setImageResource(R.drawable.drag_image_frame);
        imgView.setOnTouchListener(this);
        imgView.setTag(tag + "");
        gridView.addView(imgView);
        gridView.invalidate();
    }

    /**
     * Picks the BitmapFactory sample size, a power of two that starts at 2, so every decode
     * through here is at least halved. The loop doubles it while both halved dimensions divided by
     * it stay above the request. For an 8000x6000 image and a 1080x1080 request, the halves are
     * 4000 and 3000; 2000 and 1500 both exceed 1080 so it becomes 4, then 1000 fails and 4 is
     * returned, decoding at 2000x1500. An 800x600 image skips the loop and still gets 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 2;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Deletes only .jpg and .png files directly inside the folder, leaving subfolders and other
     * files. A missing folder or a null listing does nothing.
     */
    private void clearImagesIn(String folder) {
        String jpgSuffix = ".jpg";
        String pngSuffix = ".png";
        File dir = new File(folder);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(jpgSuffix) || file.getName().endsWith(pngSuffix)) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Negative button of the delete dialog, which only closes it.
     */
    class CancelDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    }

    /**
     * Positive button of the delete dialog. It acts on the deletePosition stored by
     * confirmDeletePhoto.
     */
    class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            deleteCurrentImage();
            dialogInterface.dismiss();
        }
    }

    /**
     * Must run before loadImages, because the renderer sizes tmanagerLayout, containerLayout and
     * viewLayout and fills gridView. The back button is hidden, so back is reached through the
     * system back key, which calls onBackPressed.
     */
    private void initViews() {
        gridView = findViewById(R.id.dragView);
        // The grid is emptied here so that the only children are the thumbnails addThumbnail adds,
        // in mediaItems order.
        gridView.setOnRearrangeListener(new RearrangeListener());
        if (gridView.getChildCount() > 0) {
            gridView.removeAllViews();
        }
        titleView = findViewById(R.id.toolbar_title);
        updateTitle();
        backButton = findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);
        backButton.setVisibility(View.GONE);
        nextButton = findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextClickListener);
        tmanagerLayout = findViewById(R.id.fl_tmanager);
        containerLayout = findViewById(R.id.flcontainer);
        viewLayout = findViewById(R.id.fl_view);
        matrixImage = findViewById(R.id.iv_matrix);
    }

    /**
     * Keeps both lists in the same order as the grid. Removing at oldIndex and inserting at
     * newIndex shifts everything in between: moving index 3 to 0 in [A,B,C,D] gives [D,A,B,C].
     * Every child is then retagged with its new index.
     */
    class RearrangeListener implements OnRearrangeListener {
        @Override
        public void onRearrange(int oldIndex, int newIndex) {
            DeviceUtils.mediaItems.add(newIndex, DeviceUtils.mediaItems.remove(oldIndex));
            DeviceUtils.editItems.add(newIndex, DeviceUtils.editItems.remove(oldIndex));
            for (int i = 0; i < gridView.getChildCount(); i++) {
                gridView.getChildAt(i).setTag(i);
            }
            keepPickOrder();
        }
    }

    /**
     * Hands the photos' pick orders out again, lowest first, by their places in the grid, so the
     * sort after "add more" keeps those places and puts the added photos after them.
     */
    private void keepPickOrder() {
        ArrayList<Integer> orders = new ArrayList<>();
        for (int i = 0; i < DeviceUtils.mediaItems.size(); i++) {
            orders.add(DeviceUtils.mediaItems.get(i).selectionOrder);
        }
        // For example, pick orders [3,1,2] across grid places 0 to 2 are sorted to [1,2,3] and
        // written back, so the photo now first in the grid gets 1.
        Collections.sort(orders);
        for (int i = 0; i < orders.size(); i++) {
            DeviceUtils.mediaItems.get(i).selectionOrder = orders.get(i);
        }
    }

    private void loadImages() {
        // The title count is refreshed before any thumbnails exist, so it reflects mediaItems, not
        // the grid.
        updateTitle();
        // Both image caches are cleared so that freshly built thumbnails are not served from
        // earlier cached decodes.
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }
        // An empty list starts no renderer. onResume's PrepareTask handles that case.
        if (DeviceUtils.mediaItems.size() > 0) {
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Loading images.. ");
            progressDialog.setCancelable(false);
            progressDialog.show();
            new FramePreviewRenderer().renderNextImage();
        }
    }

    /**
     * Same as loadImages without the title refresh. It is used when the editor returns and the
     * thumbnails must show the new edit state.
     */
    private void reloadImages() {
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }
        if (DeviceUtils.mediaItems.size() > 0) {
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Loading images.. ");
            progressDialog.setCancelable(false);
            progressDialog.show();
            new FramePreviewRenderer().renderNextImage();
        }
    }

    /**
     * Shows the draft-name dialog. Screens at least 720 px wide get a fixed 320 dp width, narrower
     * ones get full width with an 8 dp margin. Cancel closes the dialog, Discard restarts at
     * MainActivity with a cleared task, and Save validates the name before calling saveDraft.
     */
    private void showSaveDraftDialog() {
        final Dialog dialog = new Dialog(context, R.style.AppDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_ask_savedrafts);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        if (DeviceUtils.getScreenWidth() >= 720) {
            lp.width = DeviceUtils.dpToPx(320);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = DeviceUtils.dpToPx(8);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        final EditText draftNameEdit = dialog.findViewById(R.id.edDraftName);
        // An existing draft name is pre-filled. Otherwise a default "Draft" plus a timestamp is
        // offered, formatted in the device's default locale.
        if (folderName != null) {
            draftNameEdit.setText("" + folderName);
        } else {
            long nowtime = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(nowtime);
            draftNameEdit.setText("Draft "
                    + new SimpleDateFormat("MMM dd yyyy HH mm ss").format(calendar
                    .getTime()));
        }
        // The name is selected and the keyboard shown, so typing replaces the suggested name at
        // once.
        draftNameEdit.requestFocus();
        draftNameEdit.selectAll();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        TextView discardTV, saveTV, cancelTV;
        discardTV = (TextView) dialog.findViewById(R.id.tvDiscard);
        saveTV = (TextView) dialog.findViewById(R.id.tvSave);
        cancelTV = (TextView) dialog.findViewById(R.id.tvCancel);
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        discardTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectImageActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                SelectImageActivity.this.finish();
                dialog.dismiss();
            }
        });

        saveTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // folderPath is static and set in onCreate, so the value is normally present. This
                // line rebuilds it the same way if it is missing.
                if (folderPath == null) {
                    folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
                }
                folderName = draftNameEdit.getText() + "";
                boolean nameAccepted = true;
                // An empty name or a name whose folder already exists under folderPath is rejected
                // with a toast. folderName goes back to null so that no rejected name stays in the
                // field.
                if (folderName.equals("")) {
                    Toast.makeText(context, "Please Enter Story Name.", Toast.LENGTH_SHORT).show();
                    draftNameEdit.setFocusable(true);
                    draftNameEdit.setSelected(true);
                    nameAccepted = false;
                    folderName = null;
                } else {
                    File file = new File(folderPath, folderName);
                    if (file.exists()) {
                        Toast.makeText(context, "Story Name Already Exist.", Toast.LENGTH_SHORT).show();
                        draftNameEdit.setFocusable(true);
                        draftNameEdit.setSelected(true);
                        folderName = null;
                        nameAccepted = false;
                    }
                }
                if (nameAccepted) {
                    saveDraft(dialog);
                }
            }
        });
        dialog.show();
    }

    /**
     * Runs on each onResume. It deletes the top-level .jpg files in the app folder and creates the
     * folder if needed. The local folderPath hides the static field, so the field is not changed
     * here.
     */
    private String prepareFolder() {
        String folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        File folder = new File(folderPath);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".jpg")) {
                        file.delete();
                    }
                }
            }
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folderPath;
    }

    /**
     * Runs once per activity instance, guarded by the null check. It sets up the shared
     * ImageLoader with a weak memory cache, memory and disk caching, RGB_565 decoding and a 400 ms
     * fade-in display.
     */
    private void initImageLoader() {
        if (imageLoader == null) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache()).defaultDisplayImageOptions(new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400)).build()).build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }
    }

    /**
     * Reuses the rate-us layout with a "start again" title and YES/NO buttons. YES reopens the
     * screen that matches instaIndex in a cleared task and finishes this one. Any other instaIndex
     * only closes the dialog.
     */
    private void showStartAgainDialog() {
        final Dialog dialog = new Dialog(context, R.style.AppDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_rate_us);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        if (DeviceUtils.getScreenWidth() >= 720) {
            lp.width = DeviceUtils.dpToPx(320);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = DeviceUtils.dpToPx(8);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        TextView titleTV = dialog.findViewById(R.id.tvHeader);
        titleTV.setText(getResources().getString(R.string.action_startagain));
        TextView noTV, yesTV;
        noTV = (TextView) dialog.findViewById(R.id.tvCancel);
        noTV.setText("NO");
        yesTV = (TextView) dialog.findViewById(R.id.tvSave);
        yesTV.setText("YES");

        noTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        yesTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;

                // Both idea screens get the idea type and the start and end times as strings. The
                // notification theme list gets the notification message instead.
                if (instaIndex == 1) {
                    intent = new Intent(SelectImageActivity.this, FbMovieMakerActivity.class);
                    intent.putExtra("type", DeviceUtils.ideaType);
                    intent.putExtra("sdate", "" + DeviceUtils.startTime);
                    intent.putExtra("edate", "" + DeviceUtils.endTime);
                } else if (instaIndex == 2) {
                    intent = new Intent(SelectImageActivity.this, InstaMovieMakerActivity.class);
                    intent.putExtra("type", DeviceUtils.ideaType);
                    intent.putExtra("sdate", "" + DeviceUtils.startTime);
                    intent.putExtra("edate", "" + DeviceUtils.endTime);
                } else if (instaIndex == 11) {
                    intent = new Intent(SelectImageActivity.this, NotifyThemeListActivity.class);
                    intent.putExtra("message", "" + DeviceUtils.notificationMessage);
                } else {
                    dialog.dismiss();
                    return;
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                SelectImageActivity.this.finish();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Request code 99 makes onActivityResult rebuild all thumbnails when the editor returns,
     * whatever its result code.
     */
    public void openEditor(int position) {
        Intent intent = new Intent(SelectImageActivity.this, PhotoEditorActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("viewsave", 0);
        startActivityForResult(intent, 99);
    }

    /**
     * The position is stored before the dialog opens, because the OK listener runs later and reads
     * it from the field.
     */
    public void confirmDeletePhoto(int position) {
        deletePosition = position;
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
        builder.setMessage("Are you sure to delete this photo?");
        builder.setPositiveButton("OK", new ConfirmDeleteListener());
        builder.setNegativeButton("Cancel", new CancelDeleteListener());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The width is applied after show(), with the same width rule as the other dialogs in this
        // screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        if (DeviceUtils.getScreenWidth() >= 720) {
            lp.width = DeviceUtils.dpToPx(320);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = DeviceUtils.dpToPx(8);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * The count in the title is the size of mediaItems, with 16 dp of left padding.
     */
    void updateTitle() {
        titleView.setPadding(DeviceUtils.dpToPx(16), 0, 0, 0);
        titleView.setText(getResources().getString(R.string.editphoto_title) + " (" + DeviceUtils.mediaItems.size() + ")");
    }

    /**
     * mediaItems and editItems are parallel lists indexed together, so both lose the same position
     * to stay aligned.
     */
    public void deleteCurrentImage() {
        // Both lists must shrink before the grid is touched, because keepPickOrder and updateTitle
        // read mediaItems.
        DeviceUtils.mediaItems.remove(deletePosition);
        DeviceUtils.editItems.remove(deletePosition);
        keepPickOrder();
        updateTitle();
        gridView.removeViewAt(deletePosition);
        gridView.invalidate();
        if (DeviceUtils.mediaItems.size() > 0) {
            // Only children from the removed position onward move down one place, so only they are
            // retagged. Deleting position 1 of four gives the former children 2 and 3 the tags 1
            // and 2.
            for (int i = deletePosition; i < DeviceUtils.mediaItems.size(); i++) {
                gridView.getChildAt(i).setTag(i);
            }
            gridView.invalidate();
        }
    }

    /**
     * Called from FrameSaveTask once the draft cover is written. It dismisses the progress dialog
     * and clears the caches. With a draft name set, it restarts at MainActivity in a cleared task
     * and finishes this activity. It then calls onDestroy itself, which repeats the cache
     * clearing, removes the keep-screen-on flag and closes the encoder.
     */
    public void finishAndReturn() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }
        if (folderName != null) {
            Intent intent = new Intent(SelectImageActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            SelectImageActivity.this.finish();
        }
        onDestroy();
    }

    /**
     * Keeps editItems at least as long as mediaItems. Existing states are kept and only the missing
     * tail gets defaults. An empty list is replaced by a fresh one filled with defaults.
     */
    void ensureEditStates() {
        // A non-empty list only gets the missing tail, so an existing edit state keeps its place.
        // For example, 3 states and 5 photos add 2 defaults at indexes 3 and 4.
        if (DeviceUtils.editItems.size() > 0) {
            for (int i = DeviceUtils.editItems.size(); i < DeviceUtils.mediaItems.size(); i++) {
                EditorState item = new EditorState();
                item.matrix = null;
                item.paths = null;
                item.brightness = 0;
                item.contrast = 0;
                item.saturation = 256;
                DeviceUtils.editItems.add(item);
            }
        } else {
            DeviceUtils.editItems = new ArrayList<EditorState>();
            for (int i = 0; i < DeviceUtils.mediaItems.size(); i++) {
                EditorState item = new EditorState();
                item.matrix = null;
                item.paths = null;
                item.brightness = 0;
                item.contrast = 0;
                item.saturation = 256;
                DeviceUtils.editItems.add(item);
            }
        }
    }

    /**
     * Appends default edit states until editItems is as long as mediaItems and never replaces
     * existing ones. It runs after the album picker returns, when new photos have been appended to
     * mediaItems.
     */
    void padEditStates() {
        for (int i = DeviceUtils.editItems.size(); i < DeviceUtils.mediaItems.size(); i++) {
            EditorState item = new EditorState();
            item.matrix = null;
            item.paths = null;
            item.brightness = 0;
            item.contrast = 0;
            item.saturation = 256;
            DeviceUtils.editItems.add(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 98 (album picker) reaches the reload and padding only when the result is not
        // RESULT_OK. A RESULT_OK result skips this chain.
        if (resultCode == Activity.RESULT_OK) {
        } else if (requestCode == 99) {
        } else if (requestCode == 98) {
            // AddImageClickListener empties the grid before launching the picker, so the grid has
            // no children here unless something refilled it, and loadImages rebuilds every
            // thumbnail.
            if (gridView.getChildCount() <= 0) {
                loadImages();
            }
            padEditStates();
        }
        // Checked separately from the chain above, so an editor return of any result code clears
        // the grid and re-renders each photo with its current edit state.
        if (requestCode == 99 && DeviceUtils.mediaItems.size() > 0) {
            gridView.removeAllViews();
            reloadImages();
        }
    }

    @Override
    public void onBackPressed() {
        // Records showcase step 2 before choosing a dialog. A new project (instaIndex 0) offers to
        // save a draft, and an idea or theme flow offers to start again.
        PreferenceManager.setShowcase(2);
        if (instaIndex == 0) {
            showSaveDraftDialog();
        } else {
            showStartAgainDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on while frames are rendered. onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_edit_photo);
        context = this;

        initImageLoader();

        // Resets the shared selected-photo counter before this screen works with the selection.
        DeviceUtils.selectedPhotoCount = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            // An existing draft passes its folder name, and the idea or theme flows pass instaidx.
            // Without extras both keep their defaults of null and 0.
            folderName = getIntent().getStringExtra("foldername");
            instaIndex = getIntent().getIntExtra("instaidx", 0);
        }

        folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);

        toolbar = findViewById(R.id.toolbar);
        // The insert-photo button is built in code and added to the toolbar as a 24 dp square,
        // right-aligned and vertically centred with an 8 dp right margin.
        insertButton = new ImageButton(context);
        int size = DeviceUtils.dpToPx(24);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(size, size);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        params.setMargins(0, 0, DeviceUtils.dpToPx(8), 0);
        insertButton.setLayoutParams(params);
        insertButton.setBackgroundResource(R.drawable.ic_insert_photo);
        insertButton.setOnClickListener(insertClickListener);
        toolbar.addView(insertButton);

        // Order matters: initViews finds the layouts and grid that the renderer uses, and
        // ensureEditStates fills editItems before loadImages, because renderBitmap reads
        // editItems.get(position) for each photo.
        initViews();
        ensureEditStates();
        loadImages();
    }

    @Override
    protected void onDestroy() {
        // The image caches are cleared so their decoded bitmaps and disk files do not outlive this
        // screen.
        if (imageLoader != null) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();

        // The encoder is closed after super.onDestroy, and any exception from close is ignored.
        if (videoEncoder != null) {
            try {
                videoEncoder.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The encoder is created only once per instance. If construction throws, it stays
            // null, and PrepareTask's loadData call then throws and is reported as failure.
            if (videoEncoder == null) {
                videoEncoder = new VideoEncoder(getApplicationContext());
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // With nothing selected, PrepareTask loads the encoder data in the background. It then
        // either renders the photos that exist by then or goes back to MainActivity.
        if (DeviceUtils.mediaItems.size() <= 0) {
            new PrepareTask().execute();
        }
        if (DeviceUtils.editItems.size() <= 0) {
            ensureEditStates();
        }
        if (folderPath == null) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }
        // Runs on every resume, so stray .jpg files in the app folder's top level are deleted each
        // time the screen comes back.
        prepareFolder();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * These StickerListener callbacks have no action on this screen.
     */
    @Override
    public void onTapListener(View v) {
    }

    @Override
    public void onStickerDeleted() {
    }

    @Override
    public void onStickerEdit() {
    }

    @Override
    public void onStickerDismissed() {
    }

    @Override
    public void updateLayoutParams(FrameLayout.LayoutParams params) {
    }

    @Override
    public void onStickerSelected(com.sticker.view.TextSticker textSticker) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The view's width is used as the side length for both the x and y tests. With a density
        // of 2 and a 300 px cell, the 32 dp corner is 64 px: x < 64 and y > 236 opens the editor,
        // and x > 236 and y > 236 asks to delete.
        int cornerSize = DeviceUtils.dpToPx(32);
        int itemSize = v.getWidth();

        int x = (int) event.getX();
        int y = (int) event.getY();

        // bottom-left corner opens the editor
        if (x < cornerSize) {
            if (y > (itemSize - cornerSize)) {
                // Only ACTION_DOWN triggers the action. Other events inside a corner are still
                // consumed by returning true.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                openEditor(Integer.parseInt(v.getTag().toString()));
                return true;
            }
        }

        // bottom-right corner asks to delete the photo
        if (x > (itemSize - cornerSize)) {
            if (y > (itemSize - cornerSize)) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                confirmDeletePhoto(Integer.parseInt(v.getTag().toString()));
                return true;
            }
        }

        // Returning false outside the corners leaves the event to other handlers.
        return false;
    }

    /**
     * Empties the grid so that onActivityResult finds no children and rebuilds all thumbnails on
     * return. It then opens the album picker with request code 98, anchored at the horizontal
     * centre of the insert button on screen, with no transition animation.
     */
    class AddImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (gridView.getChildCount() > 0) {
                gridView.removeAllViews();
            }
            int[] location = new int[2];
            insertButton.getLocationOnScreen(location);
            location[0] += insertButton.getWidth() / 2;
            AlbumListActivity.launchForResult(location, SelectImageActivity.this, 98, instaIndex);
            SelectImageActivity.this.overridePendingTransition(0, 0);
        }
    }

    /**
     * Needs more than one photo. It clears the preview folder of old frames, switches the renderer
     * into preview mode and starts the chain. saveFrameForVideo then writes each frame and opens
     * VideoMakerActivity after the last one.
     */
    class PreviewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The draft name is dropped and the filter index reset to -1 before the preview flow
            // starts.
            folderName = null;
            DeviceUtils.filterIndex = -1;
            // themePath is kept only for instaIndex 11.
            if (instaIndex != 11) {
                DeviceUtils.themePath = null;
            }
            if (DeviceUtils.editItems.size() <= 0) {
                ensureEditStates();
            }
            if (DeviceUtils.mediaItems.size() > 1) {
                progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
                progressDialog.setMessage("Preparing Preview.. ");
                progressDialog.setCancelable(false);
                progressDialog.show();

                if (imageLoader != null) {
                    imageLoader.clearDiskCache();
                    imageLoader.clearMemoryCache();
                }

                // The renderer must be built before outputDir is set below, because its
                // constructor also writes outputDir and would otherwise replace the preview
                // folder.
                FramePreviewRenderer renderer = new FramePreviewRenderer();

                outputDir = Environment.getExternalStorageDirectory().getPath() + "/"
                        + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
                // Old .jpg and .png frames are removed so that frames from an earlier run are not
                // mixed with the new ones.
                clearImagesIn(outputDir);
                previewing = true;
                // With frameIndex at 0, saveFrameForVideo's +1 makes the first file
                // frame_00001.jpg.
                frameIndex = 0;
                File savedFolder = new File(outputDir);
                if (!savedFolder.exists()) {
                    savedFolder.mkdirs();
                }
                try {
                    String nomedia = ".nomedia";
                    File nomediafile = new File(savedFolder, nomedia);
                    if (!nomediafile.exists())
                        nomediafile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                renderer.renderNextImage();
            } else {
                Toast.makeText(context, "Select at Least 2 images", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    /**
     * Runs loadData on the encoder off the UI thread. Any exception makes the result false,
     * including the one thrown when the encoder is null.
     */
    class PrepareTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean prepareData(Void... unused) {
            boolean success = true;
            try {
                videoEncoder.loadData();
            } catch (Exception e) {
                success = false;
            }
            return success;
        }

        /**
         * Runs on the UI thread. A failure, or success with an empty mediaItems, restarts at
         * MainActivity in a cleared task. Success with photos makes sure edit states exist, then
         * renders the thumbnails and keeps this screen open.
         */
        protected void onPrepared(Boolean result) {
            super.onPostExecute(result);
            Intent intent = null;
            if (!result) {
                intent = new Intent(SelectImageActivity.this, MainActivity.class);
            } else {
                if (DeviceUtils.mediaItems.size() > 0) {
                    if (DeviceUtils.editItems.size() <= 0) {
                        ensureEditStates();
                    }
                    loadImages();
                    return;
                } else {
                    intent = new Intent(SelectImageActivity.this, MainActivity.class);
                }
            }
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                SelectImageActivity.this.finish();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return prepareData(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onPrepared(result);
        }
    }

    /**
     * Builds canvas-sized frames for each item in mediaItems. The photo is drawn with its edit
     * matrix over the background colour, and the drawn strokes and text stickers are captured from
     * tmanagerLayout on top. Each renderer handles one pass over the list.
     */
    public class FramePreviewRenderer {
        /**
         * Created on the thread that builds the renderer, which is the UI thread in every call
         * here, so FrameDrawRunnable and the view work it does run there.
         */
        Handler handler = new Handler();
        Runnable drawRunnable = new FrameDrawRunnable();
        Canvas canvas;
        Bitmap frameBitmap;

        public FramePreviewRenderer() {
            totalImages = DeviceUtils.mediaItems.size();
            processedCount = 0;
            // Square mode uses the square width for both sides. Landscape swaps the portrait
            // sizes: a 720x1280 portrait setting gives a 1280x720 canvas.
            if (PreferenceManager.getImageMode().equals("square")) {
                canvasWidth = PreferenceManager.getSquareWidth();
                canvasHeight = PreferenceManager.getSquareWidth();
            } else if (PreferenceManager.getImageMode().equals("portrait")) {
                canvasWidth = PreferenceManager.getPortraitWidth();
                canvasHeight = PreferenceManager.getPortraitHeight();
            } else if (PreferenceManager.getImageMode().equals("landscape")) {
                canvasWidth = PreferenceManager.getPortraitHeight();
                canvasHeight = PreferenceManager.getPortraitWidth();
            }

            // All three layouts get the canvas size, so the overlay views match the frame bitmap
            // one to one when captured.
            tmanagerLayout.setLayoutParams(new RelativeLayout.LayoutParams(canvasWidth, canvasHeight));
            containerLayout.setLayoutParams(new RelativeLayout.LayoutParams(canvasWidth, canvasHeight));
            viewLayout.setLayoutParams(new RelativeLayout.LayoutParams(canvasWidth, canvasHeight));
            outputDir = folderPath + "/" + folderName;
        }

        /**
         * Draws the overlay layout into a new transparent ARGB_8888 bitmap. Areas with no stroke
         * or text stay transparent, so the photo shows through where this is drawn onto the frame.
         */
        private Bitmap captureView(int width, int height) {
            Bitmap captured = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(captured);
            tmanagerLayout.draw(canvas);
            return captured;
        }

        /**
         * Rebuilds the overlay for one photo. A DrawingView replays the stored stroke paths, and a
         * text container gets one TextSticker per stored text item with its text, colour, font,
         * layout params and rotation.
         */
        private void addOverlayLayers(int position, int width, int height, ArrayList<StrokePath> paths) {
            DrawingView dv = new DrawingView(context, 0, width, height);
            dv.setDrawingCacheEnabled(true);
            tmanagerLayout.addView(dv);
            dv.setPathArr(paths);

            FrameLayout textContainer = new FrameLayout(context);
            textContainer.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            tmanagerLayout.addView(textContainer);
            textContainer.removeAllViews();

            if (DeviceUtils.editItems.get(position).textItems != null) {
                int itemsCount = DeviceUtils.editItems.get(position).textItems.size();
                for (int i = 0; i < itemsCount; i++) {
                    com.sticker.view.TextSticker tv = new com.sticker.view.TextSticker(context, "Some Text Here...");
                    tv.setResources(R.drawable.ic_photo_tview_zoom, R.drawable.ic_photo_tview_delete, R.drawable.border_textview, DeviceUtils.dpToPx(24));
                    tv.setText(DeviceUtils.editItems.get(position).textItems.get(i).text);
                    tv.setTextColor(DeviceUtils.editItems.get(position).textItems.get(i).color);
                    String textFontPath = DeviceUtils.editItems.get(position).textItems.get(i).fontPath;
                    // Fonts are loaded from the app's assets. An empty path or any load error
                    // leaves the sticker's default typeface.
                    if (!textFontPath.equals("")) {
                        try {
                            Typeface tf = Typeface.createFromAsset(getAssets(), textFontPath);
                            tv.setTypeface(tf, textFontPath);
                        } catch (Exception e) {
                        }
                    }

                    tv.setTextParams(DeviceUtils.editItems.get(position).textItems.get(i).layoutParams, DeviceUtils.editItems.get(position).textItems.get(i).rotation);

                    textContainer.addView(tv);
                    // Controls are hidden so that the zoom, delete and border drawables do not
                    // show up in the captured frame.
                    tv.hideControls();
                }
            }
        }

        /**
         * Draft mode. A photo that decoded is written as a JPEG at quality 70 named from
         * frameIndex, so with frameIndex 1 and three photos the files are frame_00001 to
         * frame_00003. A photo with no frame uses no number. Success, skip and write failure all
         * advance the chain, and the last photo starts FrameSaveTask.
         */
        private void saveFrameSequence() {
            if (frameBitmap == null) {
                processedCount++;
                if (processedCount < totalImages) {
                    renderNextImage();
                } else {
                    new FrameSaveTask().execute();
                }
                return;
            }

            File frameFile = new File(outputDir, "frame_" + String.format(Locale.US, "%05d", frameIndex) + ".jpg");

            frameIndex++;

            try {
                FileOutputStream fOut = new FileOutputStream(frameFile);
                try {
                    frameBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    processedCount++;
                    if (processedCount < totalImages) {
                        renderNextImage();
                    } else {
                        new FrameSaveTask().execute();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                processedCount++;
                if (processedCount < totalImages) {
                    renderNextImage();
                } else {
                    new FrameSaveTask().execute();
                }
                return;
            }

            processedCount++;
            if (processedCount < totalImages) {
                renderNextImage();
            } else {
                new FrameSaveTask().execute();
            }
        }

        /**
         * Preview mode. Frames are named from frameIndex + 1, so they start at frame_00001 after
         * the reset to 0. Each path is added to mediaPaths and savedPaths before the write is
         * attempted. After the last photo, even when its write failed, the progress dialog closes
         * and VideoMakerActivity opens with instaidx in a cleared task.
         */
        private void saveFrameForVideo() {
            if (frameBitmap == null) {
                processedCount++;
                if (processedCount < totalImages) {
                    renderNextImage();
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Intent intent = new Intent(SelectImageActivity.this, VideoMakerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("instaidx", instaIndex);
                    startActivity(intent);
                    SelectImageActivity.this.finish();
                }
                return;
            }

            File frameFile = new File(outputDir, "frame_" + String.format(Locale.US, "%05d", frameIndex + 1) + ".jpg");

            frameIndex++;

            VideoMakerApplication.mediaPaths.add(frameFile.getAbsolutePath());
            VideoMakerApplication.savedPaths.add(frameFile.getAbsolutePath());
            try {
                FileOutputStream fOut = new FileOutputStream(frameFile);
                try {
                    frameBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    processedCount++;
                    if (processedCount >= totalImages) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        Intent intent = new Intent(SelectImageActivity.this, VideoMakerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("instaidx", instaIndex);
                        startActivity(intent);
                        SelectImageActivity.this.finish();
                        return;
                    }
                    renderNextImage();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                processedCount++;
                if (processedCount < totalImages) {
                    renderNextImage();
                    return;
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Intent intent = new Intent(SelectImageActivity.this, VideoMakerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("instaidx", instaIndex);
                    startActivity(intent);
                    SelectImageActivity.this.finish();
                    return;
                }
            }

            processedCount++;
            if (processedCount < totalImages) {
                renderNextImage();
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                Intent intent = new Intent(SelectImageActivity.this, VideoMakerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("instaidx", instaIndex);
                startActivity(intent);
                SelectImageActivity.this.finish();
            }
        }

        /**
         * Thumbnail mode. The decoded frame becomes a grid cell tagged with processedCount, its
         * index in mediaItems. That tag equals the child index only while no earlier photo was
         * skipped. The progress dialog closes after the last photo.
         */
        private void addThumbnail() {
            if (frameBitmap == null) {
                processedCount++;
                if (processedCount < totalImages) {
                    renderNextImage();
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
                return;
            }

            addImageView(frameBitmap, processedCount);

            processedCount++;
            if (processedCount < totalImages) {
                renderNextImage();
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }

        /**
         * Starts or continues the frame chain. Each step loads the image at processedCount. Its
         * callback renders the image and posts FrameDrawRunnable, which hands off to one of
         * saveFrameSequence, saveFrameForVideo or addThumbnail. Each of those increments
         * processedCount and calls back here until totalImages is reached, so only one image is in
         * flight at a time.
         */
        void renderNextImage() {
            loadImage(processedCount);
        }

        public void loadImage(final int position) {
            String imagePath;
            if (DeviceUtils.mediaItems.get(position).isLocalFile) {
                imagePath = "file://" + DeviceUtils.mediaItems.get(position).path;
            } else {
                imagePath = DeviceUtils.mediaItems.get(position).path;
            }
            imageLoader.loadImage(imagePath, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    renderBitmap(null, position);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    renderBitmap(loadedImage, position);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    renderBitmap(null, position);
                }
            });
        }

        public void renderBitmap(final Bitmap bitmap, final int position) {
            Bitmap bmp = null;
            // When the loader gives no bitmap, the photo is decoded directly at a reduced size. A
            // bounds-only pass reads its dimensions, then a second pass decodes with the sample
            // size. Content paths open the stream twice, once per pass, and a missing file leaves
            // bmp null.
            if (bitmap == null) {
                if (DeviceUtils.mediaItems.get(position).isLocalFile) {
                    String path = DeviceUtils.mediaItems.get(position).path;
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    options.inSampleSize = calculateInSampleSize(options, canvasWidth, canvasHeight);
                    options.inJustDecodeBounds = false;
                    bmp = BitmapFactory.decodeFile(path, options);
                } else {
                    String path = DeviceUtils.mediaItems.get(position).path;
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    try {
                        BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(path)), null, options);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    options.inSampleSize = calculateInSampleSize(options, canvasWidth, canvasHeight);
                    options.inJustDecodeBounds = false;
                    try {
                        bmp = BitmapFactory.decodeStream(getContentResolver()
                                        .openInputStream(Uri.parse(path)), null,
                                options);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                bmp = bitmap;
            }

            // The photo is also shown in matrixImage while the frame is built.
            matrixImage.setImageBitmap(bmp);

            if (bmp != null) {
                Matrix matrix;
                // The first render of a photo computes a cover-and-centre matrix and stores a copy
                // in editItems. Later renders reuse that stored matrix.
                if (DeviceUtils.editItems.get(position).matrix == null) {
                    // scale to cover the whole canvas and center the image
                    float matrixScale = 1.0f;
                    int bitmapWidth = bmp.getWidth();
                    int bitmapHeight = bmp.getHeight();

                    float scaleX = ((float) canvasWidth) / bitmapWidth;
                    float scaleY = ((float) canvasHeight) / bitmapHeight;

                    // Takes the larger ratio so the image covers the whole canvas and the overflow
                    // is cropped. For example, a 1080x1080 canvas and a 540x720 bitmap give scaleX
                    // = 2.0 and scaleY = 1.5. The scale is 2.0, the image becomes 1080x1440, and
                    // offsetY is 540 - 720 = -180, so 180 px is cut from the top and from the bottom.
                    matrixScale = (scaleX < scaleY) ? scaleY : scaleX;

                    matrix = new Matrix();
                    matrix.postScale(matrixScale, matrixScale);
                    float finalW = bitmapWidth * matrixScale;
                    float finalH = bitmapHeight * matrixScale;
                    int offsetX = canvasWidth / 2;
                    offsetX = (int) (offsetX - finalW / 2);
                    int offsetY = canvasHeight / 2;
                    offsetY = (int) (offsetY - finalH / 2);
                    matrix.postTranslate(offsetX, offsetY);
                    DeviceUtils.editItems.get(position).matrix = new Matrix(matrix);

                } else {
                    // A copy is used, so this render does not share the Matrix object kept in
                    // editItems.
                    matrix = new Matrix(DeviceUtils.editItems.get(position).matrix);
                }

                Paint paint = new Paint();
                frameBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

                canvas = new Canvas(frameBitmap);
                // The background colour fills any part of the canvas the photo does not cover, for
                // example after an edit has shrunk it.
                canvas.drawColor(PreferenceManager.getBackgroundColor());
                canvas.drawBitmap(bmp, matrix, paint);
                // Overlays from the previous photo are removed before this photo's layers are
                // added, so a capture holds only the current photo's strokes and text.
                if (tmanagerLayout != null) {
                    tmanagerLayout.removeAllViews();
                }
                addOverlayLayers(position, canvasWidth, canvasHeight, DeviceUtils.editItems.get(position).paths);
            } else {
                // so the previous photo's frame is not used again for this one
                frameBitmap = null;
            }

            // The capture runs 120 ms later through the handler instead of right away, giving the
            // overlay views just added time to be laid out before FrameDrawRunnable draws them.
            handler.postDelayed(drawRunnable, 120);
        }

        class FrameSaveTask extends AsyncTask<Void, Void, Boolean> {
            /**
             * Copies frame_00001.jpg into frame_00000.jpg in the draft folder, decoded and
             * recompressed at quality 70. If the folder is missing, frameFile stays null, the
             * stream constructor throws, the outer catch logs it and nothing is written. The
             * result is always true.
             */
            protected Boolean saveCover(Void... params) {
                try {
                    File folder = new File(outputDir);
                    File frameFile = null;
                    if (folder.exists()) {
                        frameFile = new File(folder, "frame_"
                                + String.format(Locale.US, "%05d", 0) + ".jpg");
                    }

                    FileOutputStream fOut = new FileOutputStream(frameFile);
                    try {
                        Bitmap bmp = BitmapFactory.decodeFile(outputDir + "/frame_00001.jpg");
                        bmp.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            /**
             * Runs on the UI thread after the cover is written and hands over to finishAndReturn.
             */
            protected void onSaved(Boolean result) {
                super.onPostExecute(result);
                finishAndReturn();
            }

            @Override
            protected Boolean doInBackground(Void... unused) {
                return saveCover(unused);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onSaved(result);
            }
        }

        class FrameDrawRunnable implements Runnable {
            @Override
            public void run() {
                // The overlay is captured at canvas size, so it lines up with frameBitmap at 0,0.
                Bitmap bmp = captureView(canvasWidth, canvasHeight);
                // The captured overlay (strokes and text) is drawn on top of the photo already in
                // frameBitmap. The result is the composed frame that the mode handlers write or
                // show. No photo decoded leaves no frame to draw on.
                if (frameBitmap != null)
                canvas.drawBitmap(bmp, 0, 0, null);
                // Any pending copy of this runnable is dropped, so each photo is handed to a mode
                // handler only once.
                handler.removeCallbacks(drawRunnable);
                // The mode handler advances processedCount and either calls renderNextImage for
                // the next photo or ends the chain.
                if (saving) {
                    saveFrameSequence();
                } else if (previewing) {
                    saveFrameForVideo();
                } else {
                    addThumbnail();
                }
            }

        }
    }
}
