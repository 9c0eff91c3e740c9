/*
 * Edits the photos in the shared DeviceUtils.mediaItems list one at a time, and keeps one
 * EditorState per photo in DeviceUtils.editItems at the same index. The current photo's state is
 * copied into editState, which the touch handler (pan, pinch-zoom, rotate) and the drawing,
 * adjustment and text panels change. Panels are shown in inflateView, and onBackPressed closes
 * whichever is open before it saves and finishes with the current position. Moving to another
 * photo writes editState back to its list slot and loads the new slot. When the "viewsave" extra
 * is nonzero, the canvas is first rendered to a JPEG, and saveMode then picks the navigation that
 * follows.
 */
package com.sydevo.editpack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.sticker.view.StickerListener;
import com.sticker.view.TextSticker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;
import top.app.moviemaker.anniversaryvideomaker.view.SizedFrameLayout;

/**
 * Registered as the touch listener of photoView for gestures, and as the StickerListener that
 * TextSticker callbacks reach.
 */
@SuppressLint("NewApi")
public class PhotoEditorActivity extends AppCompatActivity implements OnTouchListener,StickerListener{

	LinearLayout mainLayout;
	RelativeLayout titleBar;
	
	SizedFrameLayout canvasLayout;

	ImageView photoView;
	FrameLayout stickerLayer;
	
	ImageButton textButton, drawButton, adjustButton;
	ImageButton doneButton;
	ImageButton backButton, confirmButton;
	ImageButton nextPhotoButton, prevPhotoButton;
	
	LinearLayout bottomView;
	LinearLayout editMenu;
	LinearLayout inflateView;
	
	TextView toolbarTitle;
	TextView counterText;
	
	//Panels
	AdjustmentPanel adjustPanel = null;
    /**
     * Angle in degrees of the line between the first two pointers when the second finger went
     * down; rotation during a move is measured against it.
     */
    private float startAngle = 0.0f;
	BottomDrawPanel drawPanel = null;
	TextPanel textPanel = null;
	
	DrawingView drawView;
	
	View.OnClickListener adjustListener = new AdjustClickListener();
	View.OnClickListener backListener =  new BackClickListener();
	View.OnClickListener drawListener =  new DrawClickListener();
	View.OnClickListener confirmListener =  new ConfirmClickListener();
	View.OnClickListener nextPhotoListener =  new NextPhotoListener();
	View.OnClickListener prevPhotoListener =  new PreviousPhotoListener();
	View.OnClickListener textListener =  new TextClickListener();
	
	/**
	 * Canvas size in pixels chosen in initViews from the image mode; it drives decode sampling,
	 * the initial fit matrix and the size of captured frames.
	 */
	int viewWidth,viewHeight;
	
	/**
	 * Read from the "viewsave" extra; 0 means confirm and navigation only copy state, and any
	 * other value renders the canvas to a file first.
	 */
	int viewSaveMode=0;
	/**
	 * Tells saveFrame what to do after writing a frame: 3 shows the previous photo, 2 the next,
	 * and any other value saves state and goes back.
	 */
	int saveMode=0;
	
	/**
	 * Index into both mediaItems and editItems; showNext and showPrevious clamp it back into 0 to
	 * photoCount-1.
	 */
	int currentIndex=0;
	int photoCount;

    /**
     * imageMatrix is the live matrix shown on photoView, and savedMatrix is its snapshot at the
     * start of a gesture step; each move rebuilds imageMatrix from the snapshot, so offsets are
     * totals rather than increments.
     */
    private Matrix imageMatrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger spacing when the second finger went down; zoom scale is the current spacing divided
     * by this.
     */
    private float startDistance = 1f;
    ArrayList<Matrix> matrixHistory = new ArrayList<>();
    /**
     * 0 means no gesture, 1 a one-finger drag and 2 a two-finger zoom and rotate.
     */
    private int touchMode = 0;
    private float rotation = 0.0f;
    /**
     * Pointer coordinates at second-finger down, stored as x0, x1, y0, y1; a move only checks
     * whether it is null to allow rotation.
     */
    private float[] pointers = null;
    
    /**
     * The sticker that text colour, typeface and layout calls act on; null means those calls do
     * nothing.
     */
    TextSticker activeSticker = null;
	
	/**
	 * Working copy of the current photo's edits, written back to DeviceUtils.editItems by
	 * saveEditState.
	 */
	EditorState editState;
	
	/**
	 * Created on the main thread, so posted FrameSaver runs happen there too.
	 */
	Handler handler = new Handler();
	
    /**
     * Euclidean distance between pointers 0 and 1, so the event must carry at least two pointers;
     * (0,0) and (30,40) give 50.
     */
    @SuppressLint("NewApi")
	private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
    /**
     * Reads outWidth and outHeight from a bounds-only decode and returns a power of two. For a
     * 4000x3000 image and a 1080x1080 request, the halves are 2000x1500; at 1 both exceed 1080 so
     * it becomes 2, then 1000 fails, giving 2 and a 2000x1500 decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits within the request in both dimensions keeps a sample size of
        // 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2 ;

            // Double the sample size while both halved dimensions stay above the requested size.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
	/**
	 * Starts in state 0, the state closeDrawPanel restores. Because this view is added to
	 * canvasLayout before the sticker layer, stickers are drawn above the strokes.
	 */
	private void initDrawView(int width,int height){
    	
		drawView = new DrawingView(this,0,width,height);
		drawView.setDrawingCacheEnabled(true);
		
		canvasLayout.addView(drawView);

		setDrawViewState(0);
	}
	/**
	 * Writes the average of pointers 0 and 1 into the given point, so no new object is made per
	 * event.
	 */
	private void midPoint(PointF point,MotionEvent event){
		float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
	}
    /**
     * Uses atan2 of the pointer difference, giving -180 to 180 degrees; a difference of (10, 10)
     * gives 45.
     */
    private float rotationAngle(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }
    /**
     * Every child of this layer is cast to TextSticker in saveEditState, confirmEdits and
     * HideOtherStickersTask, so only stickers may be added to it.
     */
    private void initTextLayer(int width,int height){
    	
    	stickerLayer = new FrameLayout(this);
		stickerLayer.setLayoutParams(new LayoutParams(width, height));
		canvasLayout.addView(stickerLayer);
    }
    /**
     * The index may differ from currentIndex, since showNext and showPrevious pass the slot of the
     * photo just left. This must run before restoreStickers replaces the layer's children, because
     * text items are rebuilt from the live stickers rather than from editState.textItems.
     */
    private void saveEditState(int index){
    	DeviceUtils.editItems.get(index).matrix = new Matrix(editState.matrix);
    	
    	// A null path list leaves the slot's stored paths as they were. Otherwise the slot gets a
    	// new list that holds the same StrokePath objects.
    	if(editState.paths!=null){
    		DeviceUtils.editItems.get(index).paths = new ArrayList<>();
    		DeviceUtils.editItems.get(index).paths.addAll(editState.paths);
    	}
    	DeviceUtils.editItems.get(index).brightness = editState.brightness;
    	DeviceUtils.editItems.get(index).contrast = editState.contrast;
    	DeviceUtils.editItems.get(index).saturation = editState.saturation;
    	
    	if(stickerLayer!=null){
    		int childCount = stickerLayer.getChildCount();
    		
    		DeviceUtils.editItems.get(index).textItems = new ArrayList<>();
    		
        	for(int i=0;i<childCount;i++){
        		TextSticker sticker = (TextSticker) stickerLayer.getChildAt(i);
        		TextItem item = new TextItem();
        		item.layoutParams = sticker.getTextParams();
        		item.rotation = sticker.getTextRotation();
        		item.color = sticker.getTextColor();
        		item.text = sticker.getTextString();
        		// Concatenating with "" turns the returned font style into a String.
        		item.fontPath = sticker.getTextFontStyle()+"";
        		
        		DeviceUtils.editItems.get(index).textItems.add(item);
        	}
    	}
    }
    /**
     * drawView exists only when initViews matched one of its three image modes, hence the null
     * check.
     */
    private void setDrawViewState(int state){
    	
    	if(drawView!=null)
    		drawView.setViewState(state);
    }
    /**
     * Clears the view before loading the state's paths, so strokes from the previously shown photo
     * do not remain.
     */
    private void applyDrawPaths(){
    	
    	if(drawView!=null){
    		drawView.clear();
    		drawView.setPathArr(editState.paths);
    	}
    }
    /**
     * The filters are chained with postConcat in a fixed order: brightness offset, then contrast,
     * then saturation.
     */
    private void applyColorFilter(){
    	ColorMatrix matrix = new ColorMatrix();
    	matrix.postConcat(brightnessMatrix(editState.brightness));
    	// contrast is divided as an int, so contrast changes only every 20 units. 0 to 19 give 0
    	// (identity), 20 to 39 give 1 (scale 2), and 45 gives 2 (scale 3).
    	matrix.postConcat(contrastMatrix(editState.contrast/20));
    	matrix.postConcat(saturationMatrix(editState.saturation));
    	
    	photoView.setColorFilter(new ColorMatrixColorFilter(matrix));
    }
	/**
	 * Removes all current stickers first, so stickers from the previous photo do not carry over,
	 * then builds one per stored text item with its controls hidden. activeSticker ends as null,
	 * so no sticker is targeted by panel actions.
	 */
	private void restoreStickers(){
		
		if(stickerLayer!=null){
			stickerLayer.removeAllViews();
			
			if(editState.textItems!=null){
				int count = editState.textItems.size();
				for(int i=0;i<count;i++){
					
					activeSticker = null;
					TextSticker sticker = new TextSticker(this, "Some Text Here...");
					
			        sticker.setResources(R.drawable.ic_photo_tview_zoom,
			                R.drawable.ic_photo_tview_delete, R.drawable.border_textview,DeviceUtils.dpToPx(24));
			        
			        sticker.setText(editState.textItems.get(i).text);
			        sticker.setTextColor(editState.textItems.get(i).color);
			        
			        // No typeface is set when the font path is empty, and a font that fails to load
			        // leaves the sticker with its default typeface.
			        String fontPath = editState.textItems.get(i).fontPath;
			        
			        // When createFromAsset throws, the exception is swallowed and the sticker
			        // keeps its default typeface.
			        if(!fontPath.equals("")){
			        	try{
			        		Typeface face = Typeface.createFromAsset(getAssets(), fontPath);
			        		sticker.setTypeface(face, fontPath);
			        	}catch(Exception e){
			        		
			        	}
			        }
			        
			        // Position and rotation are applied after text and typeface are set.
			        sticker.setTextParams(editState.textItems.get(i).layoutParams, editState.textItems.get(i).rotation);
			        
			        stickerLayer.addView(sticker);
			        
			        activeSticker = null;
			        sticker.hideControls();
				}
			}
		}
	}
    private ImageLoader imageLoader;
	/**
	 * ImageLoader.getInstance returns the library's shared loader, and the field guard keeps this
	 * activity from configuring it more than once. It uses a weak-reference memory cache, RGB_565
	 * bitmaps and a 400 ms fade-in.
	 */
	private void initImageLoader() {
		if(imageLoader==null){
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
					.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
					.defaultDisplayImageOptions(new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
							 .bitmapConfig(Bitmap.Config.RGB_565)
							.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400)).build())
							.build();

			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);
		}
	}
	/**
	 * The new sticker starts with placeholder text and becomes active, so the text panel that was
	 * just opened edits it.
	 */
	private void addNewSticker(){
		TextSticker sticker = new TextSticker(this, "Some Text Here...");
        sticker.setResources(R.drawable.ic_photo_tview_zoom,
                R.drawable.ic_photo_tview_delete, R.drawable.border_textview,DeviceUtils.dpToPx(24));
        stickerLayer.addView(sticker);
        activeSticker = sticker;
	}
	/**
	 * Builds a fresh working copy from the slot. A null matrix stays null so loadPhoto computes a
	 * fit, and the lists are new lists that hold the same elements.
	 */
	void loadEditState(int index){
		
		editState = new EditorState();
		// The matrix is copied so gestures do not change the stored slot until saveEditState runs.
		editState.matrix = DeviceUtils.editItems.get(index).matrix==null?null:new Matrix(DeviceUtils.editItems.get(index).matrix);
		editState.brightness = DeviceUtils.editItems.get(index).brightness;
		editState.contrast = DeviceUtils.editItems.get(index).contrast;
		editState.saturation = DeviceUtils.editItems.get(index).saturation;
		
		if(DeviceUtils.editItems.get(index).paths!=null){
			editState.paths = new ArrayList<>();
			editState.paths.addAll(DeviceUtils.editItems.get(index).paths);
		}
		
		if(DeviceUtils.editItems.get(index).textItems!=null){
			editState.textItems = new ArrayList<>();
			editState.textItems.addAll(DeviceUtils.editItems.get(index).textItems);
		}
	}
	/**
	 * Stores the three values in editState. onBackPressed then closes the adjust panel and
	 * applies the filter.
	 */
	public void applyAdjustments(int brightness,int contrast,int saturation){
		editState.brightness = brightness;
		editState.contrast = contrast;
		editState.saturation = saturation;
		
		onBackPressed();
	}
	/**
	 * Writes the bitmap as a quality-70 JPEG named from a five-digit, one-based index, so index 0
	 * gives frame_00001.jpg. The saveMode dispatch runs whether the write succeeds or either try
	 * block fails.
	 */
	void saveFrame(int index, Bitmap img) {

		try {
			FileOutputStream out = new FileOutputStream(
					new File(Environment.getExternalStorageDirectory().getPath() + "/"
							+ this.getResources().getString(R.string.app_folder_name) + "/"
							+ "QyzxcTmp", "/frame_" + String.format(Locale.US, "%05d",
							(index + 1)) + ".jpg"));

			try {
				// A failed compress, flush or close logs the error and still runs the same
				// saveMode dispatch, then returns.
				img.compress(Bitmap.CompressFormat.JPEG, 70, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();

				if(saveMode==3){
					showPrevious();
	        	}
	        	else{
	        		if(saveMode==2)
	        			showNext();
	        		else{
	        			saveEditState(currentIndex);
	        			onBackPressed();
	        		}
	        	}
				return;
			}

		} catch (Exception e) {
			try {
				e.printStackTrace();

				if(saveMode==3){
					showPrevious();
	        	}
	        	else{
	        		if(saveMode!=2){
	        			saveEditState(currentIndex);
	        			onBackPressed();
	        		}
	        		else{
	        			showNext();
	        		}
	        	}
			} catch (Exception e2) {

			}
			return;
		}
		// After a successful write: previous for saveMode 3, next for 2, otherwise store the state
		// and go back, which with no panel open finishes the activity.
		if(saveMode==3){
			showPrevious();
    	}
    	else{
    		if(saveMode==2)
    			showNext();
    		else{
    			saveEditState(currentIndex);
    			onBackPressed();
    		}
    	}
	}	
	/**
	 * A non-null bitmap from ImageLoader is used as is; with null, the photo is decoded directly
	 * from the path of the mediaItems entry at currentIndex. Both decode branches make two passes:
	 * a bounds-only pass to choose the sample size, then the real decode.
	 */
	void loadPhoto(Bitmap bm,String imageUrl){
		
		Bitmap bitmap = bm;
		
		if(bitmap==null){
			
			if (DeviceUtils.mediaItems.get(currentIndex).isLocalFile) {

				String filename = DeviceUtils.mediaItems.get(currentIndex).path;

				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		        // With inJustDecodeBounds set, only the image size is filled into bmOptions and no
		        // pixels are allocated.
		        bmOptions.inJustDecodeBounds = true;
		        BitmapFactory.decodeFile(filename, bmOptions);
		        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, viewWidth, viewHeight);
		        
		        bmOptions.inJustDecodeBounds = false;

		        bitmap = BitmapFactory.decodeFile(filename, bmOptions);

			} else {
				String filename = DeviceUtils.mediaItems.get(currentIndex).path;

				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	            bmOptions.inJustDecodeBounds = true;
	            try {
					BitmapFactory.decodeStream(getContentResolver()
					        .openInputStream(Uri.parse(filename)), null, bmOptions);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
	            bmOptions.inSampleSize = calculateInSampleSize(bmOptions, viewWidth, viewHeight);
	            bmOptions.inJustDecodeBounds = false;

	            try {
					 bitmap = BitmapFactory.decodeStream(getContentResolver()
					                .openInputStream(Uri.parse(filename)), null, bmOptions);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		photoView.setImageBitmap(bitmap);

		// A null matrix means the photo has not been placed yet, so a fit is computed and stored
		// in editState; otherwise the stored pose is reused.
		if (editState.matrix == null) {
			
			float w = photoView.getDrawable().getIntrinsicWidth();
            float h = photoView.getDrawable().getIntrinsicHeight();
            
            float scaleX = viewWidth / w;
            float scaleY = viewHeight / h;
            
            // Use the larger scale so the image fills the view.
            if (scaleX < scaleY) {
                scaleX = scaleY;
            } else {
                scaleY = scaleX;
            }

            Matrix matrix = new Matrix();

            matrix.postScale(scaleX, scaleY);
            // Centres the scaled image, cast to int. For a 2000x1500 image in a 1080x1080 view,
            // the scales 0.54 and 0.72 become 0.72, the image is 1440x1080 and the translation is
            // (-180, 0).
            matrix.postTranslate((int) ((viewWidth / 2) - (scaleX * w) / 2),(int) ((viewHeight / 2) - (scaleY * h) / 2));

            editState.matrix = new Matrix(matrix);
            imageMatrix = new Matrix(editState.matrix);
		}
		else
			imageMatrix = new Matrix(editState.matrix);
		
		photoView.setImageMatrix(imageMatrix);
	}
	/**
	 * Sets the filter without reading or changing editState, so it is replaced the next time
	 * applyColorFilter runs.
	 */
	public void setColorMatrixFilter(ColorMatrix matrix) {
        this.photoView.setColorFilter(new ColorMatrixColorFilter(matrix));
    }
	/**
	 * Has no effect when no sticker is active.
	 */
	public void setStickerTypeface(Typeface typeface,String fontPath){
		if(activeSticker!=null){
			activeSticker.setTypeface(typeface, fontPath);
		}
	}
	/**
	 * StickerListener callback that passes the new layout parameters to the active sticker, if
	 * there is one.
	 */
	@Override
	public void updateLayoutParams(LayoutParams params) {
		if(activeSticker!=null)
			activeSticker.setLayoutParmasExistView(params);
	}
	/**
	 * Any sticker reporting selection becomes the target of later colour, typeface and layout
	 * calls.
	 */
	@Override
	public void onStickerSelected(TextSticker stickerView) {
		activeSticker = stickerView;
	}
	/**
	 * Loads asynchronously, and every outcome ends in loadPhoto. On success the loaded bitmap is
	 * used.
	 */
	void loadImageUrl(final String url) {
		imageLoader.loadImage(url,
				new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						loadPhoto(loadedImage,url);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							com.nostra13.universalimageloader.core.assist.FailReason failReason) {

						// Failure and cancel pass null, so loadPhoto decodes the path of the entry
						// at currentIndex when this callback runs.
						loadPhoto(null,url);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

						loadPhoto(null,url);
					}
				});
	}

	/**
	 * A null list leaves editState.paths unchanged. onBackPressed then closes the draw panel, if
	 * it is open, and redraws from editState.paths.
	 */
	public void applyPaths(ArrayList<StrokePath> paths){
		if(paths!=null){
				editState.paths = new ArrayList<>();
				editState.paths.addAll(paths);
		}
		onBackPressed();
	}
	    
    /**
     * Builds a matrix that adds the given offset to the R, G and B channels.
     * @param value The offset added to each RGB channel.
     * @return Matrix with applied filter.
     */
    public ColorMatrix brightnessMatrix(int value) {
        // [0][0], [0][1], [0][2], [0][3], [0][4],
        // [1][0], [1][1], ...
        int offset = value;
        // Channel values are 0 to 255, so an offset of 50 turns a red of 100 into 150; alpha is
        // left unchanged.
        return new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0
        });
    }

    /**
     * Builds a matrix that scales R, G and B by value + 1 around the mid-grey level.
     * @param value The amount of contrast to apply.
     * @return Matrix with applied filter.
     */
    public ColorMatrix contrastMatrix(int value) {
        // Contrast 0 gives scale 1 and offset 0, which is the identity.
        float scale = value+1f;
        // The offset keeps mid-grey 127.5 fixed: at scale 2, t is -127.5, so 127.5 maps to 127.5
        // while 200 maps to 272.5, which the filter clamps to 255.
        float t = (-0.5f * scale + 0.5f) * 255.0f;
        // [0][0], [0][1], [0][2], [0][3], [0][4],
        // [1][0], [1][1], ...
        return new ColorMatrix(new float[]{
                scale, 0, 0, 0, t,
                0, scale, 0, 0, t,
                0, 0, scale, 0, t,
                0, 0, 0, 1, 0
        });
    }

    /**
     * Builds a saturation matrix; 0 gives grayscale and 256 keeps the original saturation.
     * @param value The saturation to apply.
     * @return Matrix with saturation applied.
     */
    public ColorMatrix saturationMatrix(int value) {
        ColorMatrix mat = new ColorMatrix();
        // Dividing by 256 maps 256 to 1.0, the identity, and 128 to 0.5, half saturation.
        mat.setSaturation(value / 256.0f);
        return mat;
    }
	
    /**
     * Has no effect when no sticker is active.
     */
    public void setStickerTextColor(int color){
    	if(activeSticker!=null){
    		activeSticker.setTextColor(color);
    	}
    }
    
	/**
	 * Views must be found before use, so toolbarTitle is looked up before setTitleText and
	 * canvasLayout before the draw and text layers are added to it. The canvas size comes from the
	 * image mode: square uses the square width twice, portrait uses portrait width by height, and
	 * landscape swaps those two.
	 */
	void initViews() {
		
		mainLayout = (LinearLayout) findViewById(R.id.ll1);
		
		titleBar = (RelativeLayout) findViewById(R.id.ll_title_bar);
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		
		setTitleText();
		
		backButton = (ImageButton) findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backListener);
		
		confirmButton = (ImageButton) findViewById(R.id.ivBtnNext);
		confirmButton.setOnClickListener(confirmListener);
		confirmButton.setImageResource(R.drawable.ic_done);
		
		canvasLayout = (SizedFrameLayout) findViewById(R.id.fl_view);

		IGridLines grid = (IGridLines) findViewById(R.id.gridlines);
		
		photoView = (ImageView) findViewById(R.id.iv_matrix);
		photoView.setOnTouchListener(this);
		
		prevPhotoButton = (ImageButton) findViewById(R.id.ivbtn_previous_photo);
		prevPhotoButton.setOnClickListener(prevPhotoListener);
		
		nextPhotoButton = (ImageButton) findViewById(R.id.ivbtn_next_photo);
		nextPhotoButton.setOnClickListener(nextPhotoListener);

		counterText = (TextView) findViewById(R.id.tv_no_photos);
		
		FrameLayout.LayoutParams params = null;
		
		// An image mode other than these three leaves params null and viewWidth and viewHeight at
		// 0, and creates neither drawView nor stickerLayer.
		if(PreferenceManager.getImageMode().equals("square")){
			viewWidth = PreferenceManager.getSquareWidth();
			viewHeight = PreferenceManager.getSquareWidth();
		
			params = new FrameLayout.LayoutParams(viewWidth,viewHeight,Gravity.CENTER_HORIZONTAL);
			params.topMargin = DeviceUtils.dpToPx(16);
			
			// The grid bounds extend 32 pixels beyond the canvas on each side.
			grid.setGridBounds(new RectF(params.leftMargin-32, params.topMargin-32, params.width+32, params.height+32));
			initDrawView(params.width, params.height);
		}else if(PreferenceManager.getImageMode().equals("portrait")){
			viewWidth = PreferenceManager.getPortraitWidth();
			viewHeight = PreferenceManager.getPortraitHeight();
			
			params = new FrameLayout.LayoutParams(viewWidth,viewHeight,Gravity.CENTER_HORIZONTAL);
			params.topMargin = DeviceUtils.dpToPx(16);
			
			grid.setGridBounds(new RectF(params.leftMargin-32, params.topMargin-32, params.width+32, params.height+32));
			initDrawView(params.width, params.height);
		}else if(PreferenceManager.getImageMode().equals("landscape")){
			// Landscape also applies the layout parameters to the grid view itself, with 4 dp
			// margins.
			viewWidth = PreferenceManager.getPortraitHeight();
			viewHeight = PreferenceManager.getPortraitWidth();
		
			params = new FrameLayout.LayoutParams(viewWidth,viewHeight,Gravity.CENTER_HORIZONTAL);
			params.topMargin = DeviceUtils.dpToPx(4);
			params.bottomMargin = DeviceUtils.dpToPx(4);
			params.leftMargin = DeviceUtils.dpToPx(4);
			
			grid.setLayoutParams(params);
			grid.setGridBounds(new RectF(params.leftMargin-32, params.topMargin-32, params.width+32, params.height+32));
			initDrawView(viewWidth, viewHeight);
		}
		
		// The text layer is added after the drawing view, so stickers sit on top of the strokes.
		if(params!=null)
			initTextLayer(params.width,params.height);
		
		bottomView = (LinearLayout) findViewById(R.id.ll_bottom_view);
		editMenu = (LinearLayout) findViewById(R.id.ll_edit_menu);
		inflateView = (LinearLayout) findViewById(R.id.ll_inflate_view);
		
		textButton = (ImageButton) findViewById(R.id.ivbtn_text);
		textButton.setOnClickListener(textListener);
		
		drawButton = (ImageButton) findViewById(R.id.ivbtn_draw);
		drawButton.setOnClickListener(drawListener);
		
		adjustButton = (ImageButton) findViewById(R.id.ivbtn_adjustment);
		adjustButton.setOnClickListener(adjustListener);
		
		doneButton = (ImageButton) findViewById(R.id.ivbtn_done);
		doneButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmEdits();
			}
		});
	}
	/**
	 * Behaves exactly like the system back key, so it also closes an open panel before leaving.
	 */
	class BackClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}
	/**
	 * Hides the edit menu and mainLayout before showing the adjustment panel in inflateView.
	 */
	class AdjustClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			
			titleBar.setVisibility(View.VISIBLE);
			editMenu.setVisibility(View.GONE);
			mainLayout.setVisibility(View.GONE);
				
			openAdjustPanel();
		}
	}
	class DrawClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {

			titleBar.setVisibility(View.VISIBLE);
			editMenu.setVisibility(View.GONE);
			mainLayout.setVisibility(View.GONE);
			
			openDrawPanel();
		}
	}
	/**
	 * When an interstitial ad is loaded, the confirm work waits until the ad is closed, and a new
	 * ad is requested then; otherwise it runs immediately.
	 */
	class ConfirmClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			
			if (VideoMakerApplication.interstitialOne.isLoaded()) {
				VideoMakerApplication.showAdmobInterstitialOne(PhotoEditorActivity.this);
				VideoMakerApplication.interstitialOne.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						VideoMakerApplication.interstitialOne.loadAd(new AdRequest.Builder().build());
						if(viewSaveMode==0){
							saveEditState(currentIndex);
							onBackPressed();
						}
						else{
							saveMode=1;
							captureView();
						}
					}
				});
			} else {
				// With viewSaveMode 0 the state is stored and the activity finishes. Otherwise
				// saveMode 1 makes saveFrame store the state and go back once the frame is
				// written.
				if(viewSaveMode==0){
					saveEditState(currentIndex);
					onBackPressed();
				}
				else{
					saveMode=1;
					captureView();
				}
			}
		}
	}
	/**
	 * Each tap of the text button adds another sticker, which becomes the active one.
	 */
	class TextClickListener implements OnClickListener{
		
		@Override
		public void onClick(View v) {
			
			titleBar.setVisibility(View.VISIBLE);
			editMenu.setVisibility(View.GONE);
			mainLayout.setVisibility(View.GONE);
			
			openTextPanel();
			addNewSticker();
		}
	}
	/**
	 * With viewSaveMode set, the frame is captured first and saveFrame calls showNext after
	 * writing.
	 */
	class NextPhotoListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if(viewSaveMode==0){
				showNext();
			}
			else{
				saveMode=2;
				captureView();
			}
		}
	}
	class PreviousPhotoListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if(viewSaveMode==0){
				showPrevious();
			}
			else{
				saveMode=3;
				captureView();
			}
		}
	}
	/**
	 * Needs toolbarTitle to be assigned already.
	 */
	public void setTitleText() {
		toolbarTitle.setText("Edit Photo");
	}
	
    void loadCurrentPhoto(){
		loadImageUrl((DeviceUtils.mediaItems.get(currentIndex).isLocalFile?"file://":"")+DeviceUtils.mediaItems.get(currentIndex).path);
	}
    /**
     * Removes only the active sticker. When the text panel is open, it is closed and the edit menu
     * shown again.
     */
    @Override
	public void onStickerDeleted() {

    	if(activeSticker!=null){
			stickerLayer.removeView(activeSticker);
			activeSticker = null;
			
			if(textPanel!=null){
				editMenu.setVisibility(View.VISIBLE);
				closeTextPanel();
			}
		}
	}
	/**
	 * Opens the text editor with the active sticker's text, or "" if none is active; the result
	 * returns to onActivityResult under request code 12.
	 */
	@Override
	public void onStickerEdit() {
		
		Intent intent = new Intent(PhotoEditorActivity.this,
				TEditTextActivity.class);

		intent.putExtra("stringtext", activeSticker!=null?activeSticker.getTextString():"");

		startActivityForResult(intent, 12);
	}
	@Override
	public void onStickerDismissed() {
		
	}
	/**
	 * Taps are ignored while the draw or adjustment panel is open.
	 */
	@Override
	public void onTapListener(View view){
		if(drawPanel==null && adjustPanel==null){
			// The tapped view's grandparent must be a TextSticker, or this cast throws.
			TextSticker sticker = (TextSticker) view.getParent().getParent();
			
			if(sticker!=activeSticker){
				activeSticker = sticker;
				activeSticker.setBorderResource(R.drawable.border_textview);
				// Calls run directly, so the other stickers' controls are hidden before the text
				// panel opens.
				new HideOtherStickersTask().run();
			}
			if(textPanel==null){
				editMenu.setVisibility(View.GONE);
				openTextPanel();
			}
		}
	}
	/**
	 * Hides the controls of every sticker except the active one.
	 */
	class HideOtherStickersTask implements Runnable{

		@Override
		public void run() {
			int childCount = stickerLayer.getChildCount();
			
			for(int i=0;i<childCount;i++){
				
				TextSticker sticker = (TextSticker) stickerLayer.getChildAt(i);
	    		if(sticker != activeSticker)
	    			sticker.hideControls();
	    	}
		}
	}
	/**
	 * Shows a one-based position: index 0 of 5 photos gives "1 of 5".
	 */
	void updateCounter(){
		counterText.setText((currentIndex + 1) + " of " + (photoCount));
	}
	/**
	 * Renders canvasLayout with its photo, strokes and stickers into a bitmap of the canvas size,
	 * then saves it 100 ms later on the main thread.
	 */
	void captureView(){
    	Bitmap image = Bitmap.createBitmap(viewWidth,viewHeight, Bitmap.Config.ARGB_8888);
    	canvasLayout.draw(new Canvas(image));
		
    	// FrameSaver reads currentIndex when it runs, not when the capture is taken.
    	handler.postDelayed(new FrameSaver(image), 100);
    }
	/**
	 * Holds the captured bitmap until the delayed save runs.
	 */
	class FrameSaver implements Runnable{
		Bitmap bitmap;
		FrameSaver(Bitmap bmp){
			bitmap = bmp;
		}
		@Override
		public void run() {
			// Removes any copies of this runnable still pending on the handler before it saves.
			handler.removeCallbacks(this);
			saveFrame(currentIndex,bitmap);
		}
	}
	/**
	 * Decrements first. From index 0 the new index is -1, so it is reset to 0 and nothing else
	 * happens.
	 */
	void showPrevious(){
		currentIndex--;

        if(currentIndex>=0){
			// The state of the photo just left, at currentIndex+1, is stored before the new slot
			// is loaded. loadEditState must also run before loadImageUrl, because loadPhoto reads
			// editState.matrix.
			saveEditState(currentIndex+1);
			loadEditState(currentIndex);
			
			loadImageUrl((DeviceUtils.mediaItems.get(currentIndex).isLocalFile?"file://":"")+DeviceUtils.mediaItems.get(currentIndex).path);
			updateCounter();
			applyDrawPaths();
			applyColorFilter();
			restoreStickers();
        }
        else
        	currentIndex = 0;
	}
	/**
	 * From the last photo the index reaches photoCount and is clamped back to photoCount-1 with no
	 * other change.
	 */
	void showNext(){
		currentIndex++;
        if(currentIndex<photoCount){
			saveEditState(currentIndex-1);
			loadEditState(currentIndex);
			
			loadImageUrl((DeviceUtils.mediaItems.get(currentIndex).isLocalFile?"file://":"")+DeviceUtils.mediaItems.get(currentIndex).path);
			updateCounter();
			applyDrawPaths();
			applyColorFilter();
			restoreStickers();
        }
		else
        	currentIndex = photoCount-1;
	}
	/**
	 * Rebuilds editState.textItems from the live stickers, then goes back. With the text panel
	 * open this only closes the panel; otherwise the activity saves and finishes.
	 */
	public void confirmEdits(){
		
		if(stickerLayer!=null){
    		int childCount = stickerLayer.getChildCount();
    		
    		editState.textItems = new ArrayList<>();
    		
        	for(int i=0;i<childCount;i++){
        		TextSticker sticker = (TextSticker) stickerLayer.getChildAt(i);
        		TextItem item = new TextItem();
        		item.layoutParams = sticker.getTextParams();
        		item.rotation = sticker.getTextRotation();
        		item.color = sticker.getTextColor();
        		item.text = sticker.getTextString();
        		item.fontPath = sticker.getTextFontStyle()+"";
        		
        		editState.textItems.add(item);
        	}
    	}
		onBackPressed();
	}
	/**
	 * Switches drawView to state 1 and gives the panel the drawing view and the current index.
	 */
	@SuppressLint("NewApi")
	void openDrawPanel(){
		
		setDrawViewState(1);
		
		drawPanel= new BottomDrawPanel(this, drawView, currentIndex);
		View panel = drawPanel.createView();
		
		inflateView.addView(panel);
		inflateView.setVisibility(View.VISIBLE);
	}
	/**
	 * Removing all views clears whichever panel was shown. Setting drawPanel to null stops
	 * onBackPressed from taking the draw branch again.
	 */
	void closeDrawPanel(){
		
		setDrawViewState(0);
		
		inflateView.removeAllViews();
		drawPanel = null;
	}
	/**
	 * The panel is seeded with the current values before its view is created.
	 */
	@SuppressLint("NewApi")
	void openAdjustPanel(){
		
    	adjustPanel = new AdjustmentPanel(this);
    
    	adjustPanel.restoreValues(editState.brightness, editState.contrast, editState.saturation);
		
		View panel = adjustPanel.createView();
		
		inflateView.addView(panel);
		inflateView.setVisibility(View.VISIBLE);
	}
	/**
	 * Clearing adjustPanel lets onBackPressed fall through to the next branch on the following
	 * press.
	 */
	void closeAdjustPanel(){
		inflateView.removeAllViews();
		adjustPanel = null;
	}
	/**
	 * Only one TextPanel reference is kept; tap and text-button paths create a new one each time
	 * they open it.
	 */
	@SuppressLint("NewApi")
	void openTextPanel(){
		
		textPanel= new TextPanel(this);
		View panel = textPanel.createView();
		
		inflateView.addView(panel);
		inflateView.setVisibility(View.VISIBLE);
	}
	/**
	 * Clearing textPanel ends the text branch of onBackPressed and makes onTapListener open a
	 * panel on the next tap.
	 */
	void closeTextPanel(){
		inflateView.removeAllViews();
		textPanel = null;
	}
	/**
	 * Replaces the shared list with one default state per media item, so both lists share indices.
	 */
	void initEditStates(){
		DeviceUtils.editItems = new ArrayList<>();
		
		int editCount = DeviceUtils.mediaItems.size();
		
		for(int i=0;i<editCount;i++){
			
			EditorState state = new EditorState();
			state.matrix = null;
			state.paths = null;
			state.brightness = 0;
			state.contrast = 0;
			// These defaults are the identity: an offset of 0, contrast 0/20 = 0 giving scale 1,
			// and saturation 256/256 = 1.0.
			state.saturation = 256;
			
			DeviceUtils.editItems.add(state);
		}
	}
	/**
	 * Acts only on an OK result for request 12 while a sticker is active.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the edited text comes back empty, back is pressed; with the text panel open, that
		// removes the empty sticker.
		if (resultCode == Activity.RESULT_OK)
			if (requestCode == 12)
				if (activeSticker != null) {
					activeSticker.updateText(data.getStringExtra("stringtext")+"",data.getStringExtra("rectstring")+"");
					
					if(activeSticker.getTextString().equals(""))
						onBackPressed();
				}
	}
	/**
	 * Handles one layer per press, in the order draw panel, adjustment panel, text panel; only
	 * when none is open does it store the state and finish with "position" as the result.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// Closing the draw panel returns drawView to state 0, and the strokes are then redrawn
		// from editState.paths.
		if(drawPanel!=null){
			
			titleBar.setVisibility(View.VISIBLE);
			
			closeDrawPanel();
			editMenu.setVisibility(View.VISIBLE);
			
			applyDrawPaths();
			
		}
		else if(adjustPanel!=null){
			
			titleBar.setVisibility(View.VISIBLE);
			
			closeAdjustPanel();
			editMenu.setVisibility(View.VISIBLE);
			
			applyColorFilter();
		}
		else if(textPanel!=null){
			
			titleBar.setVisibility(View.VISIBLE);
			
			// A sticker left with empty text is removed instead of kept.
			if(activeSticker!=null){
				
				if(activeSticker.getTextString().equals(""))
					stickerLayer.removeView(activeSticker);
				else
					activeSticker.hideControls();
				
				activeSticker = null;
			}
			closeTextPanel();
			editMenu.setVisibility(View.VISIBLE);
		}
		else{
			// State is stored before setResult, so the shared list already holds this photo's
			// edits when the caller reads the result.
			saveEditState(currentIndex);
			Intent intent = new Intent();
			intent.putExtra("position", currentIndex);

			setResult(RESULT_OK, intent);

			finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The orientation is requested before setContentView.
		if(PreferenceManager.getImageMode().equals("landscape")){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_photo_editor);
		
		// Without extras, the index and viewSaveMode keep their initial 0.
		if(getIntent().getExtras()!=null){
			currentIndex = getIntent().getIntExtra("position", 0);
			viewSaveMode = getIntent().getIntExtra("viewsave", 0);
		}
		
		// The loader must exist before loadCurrentPhoto calls it.
		initImageLoader();
		initViews();
			
		// Set before updateCounter, which shows it.
		photoCount = DeviceUtils.mediaItems.size();

		// A non-empty list from earlier use is reused as is; an empty list is handled in onResume.
		if (DeviceUtils.editItems.size() > 0) {
			loadEditState(currentIndex);
			loadCurrentPhoto();
			applyDrawPaths();
			applyColorFilter();
			restoreStickers();
		}
		updateCounter();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume runs after onCreate. On a launch with an empty list, onCreate loads no state
		// and the defaults are created here, one per mediaItems entry, and the photo's is loaded.
		if(DeviceUtils.editItems==null || DeviceUtils.editItems.size()<=0){
			initEditStates();
			loadEditState(currentIndex);
			loadCurrentPhoto();
		}
	}
	/**
	 * Returns true for every event, so photoView keeps receiving the whole gesture. After each
	 * event the matrix is shown and copied into editState.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event) {

        ImageView view = (ImageView) v;

        // ACTION_MASK strips the pointer index bits, so secondary pointers are matched by their
        // base action.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            // Starts a drag from the current pose.
            case MotionEvent.ACTION_DOWN:

                savedMatrix.set(imageMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                pointers = null;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                // Zoom mode starts only when the fingers are more than 10 pixels apart, which
                // keeps the scale divisor away from 0.
                startDistance = spacing(event);
                if (startDistance > 10f) {
                    savedMatrix.set(imageMatrix);
                    midPoint(midPoint, event);
                    touchMode = 2;
                }
                
                pointers = new float[4];
                pointers[0] = event.getX(0);
                pointers[1] = event.getX(1);
                pointers[2] = event.getY(0);
                pointers[3] = event.getY(1);

                // Later moves rotate by the change from this angle.
                this.startAngle = rotationAngle(event);
                break;

            case MotionEvent.ACTION_MOVE:

                // This branch runs for every mode except 2, including 0 after a finger lifts, so
                // the remaining finger keeps dragging.
                if (touchMode ==1 || touchMode != 2) {

                    imageMatrix.set(savedMatrix);
                    // Both the translation and the saved pose are measured from the gesture start,
                    // so the image follows the finger exactly.
                    imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);

                } else if (touchMode == 2) {

                    float newDistance = spacing(event);
                    if (newDistance > 10f) {
                        imageMatrix.set(savedMatrix);
                        // Fingers that started 200 pixels apart and are now 300 apart scale the
                        // pose by 1.5 around the start midpoint.
                        float scale = newDistance / startDistance;
                        
                        imageMatrix.postScale(scale, scale,midPoint.x, midPoint.y);
                    }
                    if (pointers == null || event.getPointerCount() != 2) {
                        // Without a two-finger rotation the gesture falls back to dragging.
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    } else {
                        float[] values = new float[9];
                        imageMatrix.getValues(values);
                        this.rotation = rotationAngle(event);
                        // Rotation is relative to the start angle: a start of 30 degrees and a
                        // current 75 rotate by 45 degrees, applied after the scale.
                        float r = this.rotation - startAngle;
                        
                        float tx = values[2];
                        float ty = values[5];
                        float sx = values[0];
                        float xc = (view.getWidth() / 2) * sx;
                        // The pivot is the matrix translation plus half the view size times the x
                        // scale entry. For example, tx 100, ty 50, values[0] 2 and a 500x400 view give
                        // a pivot of (600, 450). The height also uses the x scale entry.
                        float yc = (view.getHeight() / 2) * sx;
                        
                        imageMatrix.postRotate(r,tx + xc, ty + yc);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_POINTER_UP:

                touchMode = 0;
                pointers = null;
                // The finger left down drags on from the pose reached so far.
                savedMatrix.set(imageMatrix);
                // With two pointers, lifting index 1 keeps index 0 and lifting index 0 keeps index
                // 1; on ACTION_UP the single pointer gives index 0.
                int kept = event.getPointerCount() - 1 - event.getActionIndex();
                startPoint.set(event.getX(kept), event.getY(kept));
                break;
        }

        view.setImageMatrix(imageMatrix);
        
        // Each event stores a copy, so the live matrix and the saved state never share one object.
        editState.matrix = new Matrix(imageMatrix);
        return true;
    }
}
