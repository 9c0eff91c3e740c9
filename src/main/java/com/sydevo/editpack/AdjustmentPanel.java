package com.sydevo.editpack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

/**
 * Bottom panel with brightness, contrast and saturation sliders. Every user drag rebuilds one
 * combined ColorMatrix and hands it to the context, which must be a PhotoEditorActivity since it
 * is cast to one.
 */
public class AdjustmentPanel implements SeekBar.OnSeekBarChangeListener
{
  ImageButton brightnessButton;
  SeekBar brightnessSeekBar;
  int brightnessMax = 100;
  
  int brightnessValue = 0;
  Context context;
  ImageButton contrastButton;
  SeekBar contrastSeekBar;
  int contrastMax = 100;
  int contrastValue = 0;


  View.OnClickListener brightnessClickListener = new BrightnessClickListener();
  View.OnClickListener contrastClickListener = new ContrastClickListener();
  View.OnClickListener applyClickListener = new ApplyClickListener();
  
  View.OnClickListener saturationClickListener = new SaturationClickListener();
  LayoutInflater inflater;
  
  int activeIndex = 0;
  ImageButton saturationButton;
  SeekBar saturationSeekBar;
  /**
   * Saturation runs 0..512 and starts at 256, which maps to a saturation of 1.0.
   */
  int saturationMax = 512;
  int saturationValue = 256;
  
  public AdjustmentPanel(Context paramContext)
  {
    context = paramContext;
    inflater = ((LayoutInflater)paramContext.getSystemService("layout_inflater"));
  }
  
  private void resetButtonIcons()
  {
	  brightnessButton.setBackgroundResource(R.drawable.ic_photo_brigtnessblack);
	  contrastButton.setBackgroundResource(R.drawable.ic_photo_contrastblack);
	  saturationButton.setBackgroundResource(R.drawable.ic_photo_saturationblack);
  }
  
  /**
   * Adds the value to R, G and B through the last column of the 4×5 matrix: 40 lifts every channel
   * by 40.
   */
  public ColorMatrix brightnessMatrix(int paramInt)
  {
    float f = paramInt * 1;
    return new ColorMatrix(new float[] { 1.0F, 0.0F, 0.0F, 0.0F, f, 0.0F, 1.0F, 0.0F, 0.0F, f, 0.0F, 0.0F, 1.0F, 0.0F, f, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
  }
  
  @SuppressLint("InflateParams")
public View createView()
  {
	  LayoutInflater local0;
	  if(PreferenceManager.getImageMode().equals("landscape")){
		  local0= inflater;
		  View localsquareview = local0.inflate(R.layout.view_bottom_land_adjustment, null);
		  brightnessButton = ((ImageButton)localsquareview.findViewById(R.id.ivbtn_brightnessnew));
		  
		  brightnessButton.setOnClickListener(brightnessClickListener);
		  contrastButton = ((ImageButton)localsquareview.findViewById(R.id.ivbtn_contrastnew));
		  
		  contrastButton.setOnClickListener(contrastClickListener);
		  saturationButton = ((ImageButton)localsquareview.findViewById(R.id.ivbtn_saturationnew));
		  
		  saturationButton.setOnClickListener(saturationClickListener);
		  brightnessSeekBar = ((SeekBar)localsquareview.findViewById(R.id.seekbar_stroke1));
		  
		  contrastSeekBar = ((SeekBar)localsquareview.findViewById(R.id.seekbar_stroke2));
		  
		  saturationSeekBar = ((SeekBar)localsquareview.findViewById(R.id.seekbar_stroke3));
		  
		  brightnessSeekBar.setOnSeekBarChangeListener(this);
		  contrastSeekBar.setOnSeekBarChangeListener(this);
		  saturationSeekBar.setOnSeekBarChangeListener(this);
		  
	
		  brightnessSeekBar.setProgress(brightnessValue);
		  contrastSeekBar.setProgress(contrastValue);
		  saturationSeekBar.setProgress(saturationValue);
		  
		  brightnessSeekBar.setMax(brightnessMax);
		  contrastSeekBar.setMax(contrastMax);
		  saturationSeekBar.setMax(saturationMax);
		  
		  resetButtonIcons();
		  
		  ImageView applyButton = (ImageView)localsquareview.findViewById(R.id.ivbtn_done);
		  applyButton.setOnClickListener(applyClickListener);
		  return localsquareview;
	  }else{
		  local0= inflater;
		  View localsquareview = local0.inflate(R.layout.view_bottom_adjustment, null);
		  brightnessButton = ((ImageButton)localsquareview.findViewById(R.id.ivbtn_brightnessnew));
		  
		  brightnessButton.setOnClickListener(brightnessClickListener);
		  contrastButton = ((ImageButton)localsquareview.findViewById(R.id.ivbtn_contrastnew));
		  
		  contrastButton.setOnClickListener(contrastClickListener);
		  saturationButton = ((ImageButton)localsquareview.findViewById(R.id.ivbtn_saturationnew));
		  
		  saturationButton.setOnClickListener(saturationClickListener);
		  brightnessSeekBar = ((SeekBar)localsquareview.findViewById(R.id.seekbar_stroke1));
		  
		  contrastSeekBar = ((SeekBar)localsquareview.findViewById(R.id.seekbar_stroke2));
		  
		  saturationSeekBar = ((SeekBar)localsquareview.findViewById(R.id.seekbar_stroke3));
		  
		  brightnessSeekBar.setOnSeekBarChangeListener(this);
		  contrastSeekBar.setOnSeekBarChangeListener(this);
		  saturationSeekBar.setOnSeekBarChangeListener(this);
		  
	
		  brightnessSeekBar.setProgress(brightnessValue);
		  contrastSeekBar.setProgress(contrastValue);
		  saturationSeekBar.setProgress(saturationValue);
		  
		  brightnessSeekBar.setMax(brightnessMax);
		  contrastSeekBar.setMax(contrastMax);
		  saturationSeekBar.setMax(saturationMax);
		  
		  resetButtonIcons();
		  
		  ImageView applyButton = (ImageView)localsquareview.findViewById(R.id.ivbtn_done);
		  applyButton.setOnClickListener(applyClickListener);
		  return localsquareview;
	  }
  }
  
  /**
   * Values are kept even when the views do not exist yet, and createView applies them later.
   */
  void restoreValues(int paramInt1, int paramInt2, int paramInt3)
  {
    brightnessValue = paramInt1;
    contrastValue = paramInt2;
    saturationValue = paramInt3;
    if (brightnessSeekBar != null)
    {
      brightnessSeekBar.setProgress(brightnessValue);
      brightnessSeekBar.setMax(brightnessMax);
    }
    if (contrastSeekBar != null)
    {
      contrastSeekBar.setProgress(contrastValue);
      contrastSeekBar.setMax(contrastMax);
    }
    if (saturationSeekBar != null)
    {
      saturationSeekBar.setProgress(saturationValue);
      saturationSeekBar.setMax(saturationMax);
    }
  }
  
  /**
   * Sends the raw slider values, whereas the preview in onProgressChanged divides contrast by 20
   * first.
   */
  class ApplyClickListener
    implements View.OnClickListener
  {
    ApplyClickListener() {}
    
    @Override
    public void onClick(View paramView)
    {
      ((PhotoEditorActivity)context).applyAdjustments(brightnessValue, contrastValue, saturationValue);
    }
  }
  
  class BrightnessClickListener
    implements View.OnClickListener
  {
    BrightnessClickListener() {}
    
    @Override
	public void onClick(View paramView)
    {
    	resetButtonIcons();
    	
      brightnessSeekBar.setMax(brightnessMax);
      brightnessSeekBar.setProgress(brightnessValue);
      
      activeIndex = 0;
    }
  }
  
  class ContrastClickListener
    implements View.OnClickListener
  {
    ContrastClickListener() {}
    
    @Override
    public void onClick(View paramView)
    {
      resetButtonIcons();
      
      contrastSeekBar.setMax(contrastMax);
      contrastSeekBar.setProgress(contrastValue);
      
      activeIndex = 1;
    }
  }
  

  
  /**
   * Scales each channel by value + 1 and offsets it so mid-gray stays fixed: value 2 gives scale 3
   * and offset -255, and 127.5 × 3 - 255 = 127.5.
   */
  public ColorMatrix contrastMatrix(int paramInt)
  {
    float f1 = paramInt + 1.0F;
    float f2 = (-0.5F * f1 + 0.5F) * 255.0F;
    return new ColorMatrix(new float[] { f1, 0.0F, 0.0F, 0.0F, f2, 0.0F, f1, 0.0F, 0.0F, f2, 0.0F, 0.0F, f1, 0.0F, f2, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
  }
  
  
  class SaturationClickListener
  implements View.OnClickListener
	{
		@Override
		public void onClick(View paramView)
		{
		      resetButtonIcons();
		      
		      saturationSeekBar.setMax(saturationMax);
		      saturationSeekBar.setProgress(saturationValue);
		      activeIndex = 2;
		}
	}
  
  public ColorMatrix saturationMatrix(int paramInt)
  {
    ColorMatrix localColorMatrix = new ColorMatrix();
    // 256 leaves saturation unchanged, 0 gives grayscale and 512 doubles it.
    localColorMatrix.setSaturation(paramInt / 256.0F);
    return localColorMatrix;
  }
  
  @Override
  public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
  {
    // Only user drags apply a filter, so setProgress calls from createView and restoreValues push
    // nothing.
    if (paramBoolean)
    {
      if (paramSeekBar == brightnessSeekBar) {
        brightnessValue = paramInt;
      } else if (paramSeekBar == contrastSeekBar) {
        contrastValue = paramInt;
      }else if(paramSeekBar == saturationSeekBar){
          saturationValue = paramInt;
      }
      // postConcat applies the matrices to a pixel in call order: brightness, then contrast, then
      // saturation.
      ColorMatrix localColorMatrix = new ColorMatrix();
      localColorMatrix.postConcat(brightnessMatrix(brightnessValue));
      // Integer division turns contrast 0..100 into steps 0..5, e.g. 39 becomes 1, so the scale
      // runs from 1 to 6.
      localColorMatrix.postConcat(contrastMatrix(contrastValue / 20));
      localColorMatrix.postConcat(saturationMatrix(saturationValue));
      ((PhotoEditorActivity)context).setColorMatrixFilter(localColorMatrix);
    }
  }
 
  
  @Override
  public void onStartTrackingTouch(SeekBar paramSeekBar)
  {
	  PreferenceManager.getImageMode().equals("landscape");
  }
  
  
  @Override
  public void onStopTrackingTouch(SeekBar paramSeekBar) {}
}
