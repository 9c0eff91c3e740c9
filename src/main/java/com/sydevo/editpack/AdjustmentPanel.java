/*
 * Builds a bottom panel with brightness, contrast and saturation seek bars, and turns their
 * positions into one color filter for the hosting editor activity. createView inflates a landscape
 * or portrait layout, depending on the stored image mode, and binds the buttons and seek bars to
 * this object. All three seek bars report to the same onProgressChanged, which rebuilds a
 * ColorMatrix from all three stored values after each user drag and pushes it to the activity. The
 * apply button hands over the raw values instead. The context must be a PhotoEditorActivity,
 * because both calls cast to it.
 */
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

public class AdjustmentPanel implements SeekBar.OnSeekBarChangeListener
{
  ImageButton brightnessButton;
  SeekBar brightnessSeekBar;
  int brightnessMax = 100;
  
  int brightnessValue = 0;
  Context context;
  ImageButton contrastButton;
  SeekBar contrastSeekBar;
  /**
   * Contrast range is 0..100, but onProgressChanged divides the value by 20 before building the
   * matrix, so only six steps (0..5) reach contrastMatrix.
   */
  int contrastMax = 100;
  int contrastValue = 0;


  View.OnClickListener brightnessClickListener = new BrightnessClickListener();
  View.OnClickListener contrastClickListener = new ContrastClickListener();
  View.OnClickListener applyClickListener = new ApplyClickListener();
  
  View.OnClickListener saturationClickListener = new SaturationClickListener();
  LayoutInflater inflater;
  
  /**
   * Records which control was last selected: 0 is brightness, 1 is contrast and 2 is saturation,
   * as set by the three button listeners.
   */
  int activeIndex = 0;
  ImageButton saturationButton;
  SeekBar saturationSeekBar;
  /**
   * Saturation treats 256 as neutral: saturationMatrix divides by 256, so the default 256 leaves
   * colors unchanged and 512 doubles saturation.
   */
  int saturationMax = 512;
  int saturationValue = 256;
  
  public AdjustmentPanel(Context context)
  {
    this.context = context;
    inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }
  
  /**
   * Puts all three buttons back to their plain icons; each selection listener calls it first. The
   * button fields are assigned only in createView, so that must run before this does.
   */
  private void resetButtonIcons()
  {
	  brightnessButton.setBackgroundResource(R.drawable.ic_photo_brigtnessblack);
	  contrastButton.setBackgroundResource(R.drawable.ic_photo_contrastblack);
	  saturationButton.setBackgroundResource(R.drawable.ic_photo_saturationblack);
  }
  
  /**
   * Builds an identity matrix with value in the translate column of R, G and B. For example, 40
   * adds 40 (out of 255) to each channel and leaves alpha untouched.
   */
  public ColorMatrix brightnessMatrix(int value)
  {
    float offset = value;
    return new ColorMatrix(new float[] { 1.0F, 0.0F, 0.0F, 0.0F, offset, 0.0F, 1.0F, 0.0F, 0.0F, offset, 0.0F, 0.0F, 1.0F, 0.0F, offset, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
  }
  
  @SuppressLint("InflateParams")
public View createView()
  {
	  if(PreferenceManager.getImageMode().equals("landscape")){
		  View panelView = inflater.inflate(R.layout.view_bottom_land_adjustment, null);
		  brightnessButton = ((ImageButton)panelView.findViewById(R.id.ivbtn_brightnessnew));
		  
		  brightnessButton.setOnClickListener(brightnessClickListener);
		  contrastButton = ((ImageButton)panelView.findViewById(R.id.ivbtn_contrastnew));
		  
		  contrastButton.setOnClickListener(contrastClickListener);
		  saturationButton = ((ImageButton)panelView.findViewById(R.id.ivbtn_saturationnew));
		  
		  saturationButton.setOnClickListener(saturationClickListener);
		  brightnessSeekBar = ((SeekBar)panelView.findViewById(R.id.seekbar_stroke1));
		  
		  contrastSeekBar = ((SeekBar)panelView.findViewById(R.id.seekbar_stroke2));
		  
		  saturationSeekBar = ((SeekBar)panelView.findViewById(R.id.seekbar_stroke3));
		  
		  // One listener serves all three bars, and onProgressChanged picks which field to update
		  // by comparing the SeekBar reference.
		  brightnessSeekBar.setOnSeekBarChangeListener(this);
		  contrastSeekBar.setOnSeekBarChangeListener(this);
		  saturationSeekBar.setOnSeekBarChangeListener(this);
		  
	
		  // The bars start at the stored values, which live in this object and so carry over
		  // between createView calls.
		  brightnessSeekBar.setProgress(brightnessValue);
		  contrastSeekBar.setProgress(contrastValue);
		  saturationSeekBar.setProgress(saturationValue);
		  
		  brightnessSeekBar.setMax(brightnessMax);
		  contrastSeekBar.setMax(contrastMax);
		  saturationSeekBar.setMax(saturationMax);
		  
		  resetButtonIcons();
		  
		  ImageView applyButton = (ImageView)panelView.findViewById(R.id.ivbtn_done);
		  applyButton.setOnClickListener(applyClickListener);
		  return panelView;
	  }else{
		  View panelView = inflater.inflate(R.layout.view_bottom_adjustment, null);
		  brightnessButton = ((ImageButton)panelView.findViewById(R.id.ivbtn_brightnessnew));
		  
		  brightnessButton.setOnClickListener(brightnessClickListener);
		  contrastButton = ((ImageButton)panelView.findViewById(R.id.ivbtn_contrastnew));
		  
		  contrastButton.setOnClickListener(contrastClickListener);
		  saturationButton = ((ImageButton)panelView.findViewById(R.id.ivbtn_saturationnew));
		  
		  saturationButton.setOnClickListener(saturationClickListener);
		  brightnessSeekBar = ((SeekBar)panelView.findViewById(R.id.seekbar_stroke1));
		  
		  contrastSeekBar = ((SeekBar)panelView.findViewById(R.id.seekbar_stroke2));
		  
		  saturationSeekBar = ((SeekBar)panelView.findViewById(R.id.seekbar_stroke3));
		  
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
		  
		  ImageView applyButton = (ImageView)panelView.findViewById(R.id.ivbtn_done);
		  applyButton.setOnClickListener(applyClickListener);
		  return panelView;
	  }
  }
  
  /**
   * Stores values passed in from outside and pushes them to any seek bars already created; before
   * createView the bars are null and only the fields change. setProgress here reports fromUser as
   * false, so the filter is not rebuilt.
   */
  void restoreValues(int brightness, int contrast, int saturation)
  {
    brightnessValue = brightness;
    contrastValue = contrast;
    saturationValue = saturation;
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
   * Sends the raw stored values, not a matrix, to the activity; contrast is passed before its
   * division by 20.
   */
  class ApplyClickListener
    implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      ((PhotoEditorActivity)context).applyAdjustments(brightnessValue, contrastValue, saturationValue);
    }
  }
  
  class BrightnessClickListener
    implements View.OnClickListener
  {
    @Override
	public void onClick(View v)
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
    @Override
    public void onClick(View v)
    {
      resetButtonIcons();
      
      contrastSeekBar.setMax(contrastMax);
      contrastSeekBar.setProgress(contrastValue);
      
      activeIndex = 1;
    }
  }
  

  
  /**
   * Scales each channel by value + 1 around mid-grey. Value 2 gives scale 3 and offset (-1.5 +
   * 0.5) * 255 = -255, so 127.5 stays 127.5 (382.5 - 255), while 200 becomes 345 and is later
   * clamped to 255. Value 0 is the identity.
   */
  public ColorMatrix contrastMatrix(int value)
  {
    float scale = value + 1.0F;
    float offset = (-0.5F * scale + 0.5F) * 255.0F;
    return new ColorMatrix(new float[] { scale, 0.0F, 0.0F, 0.0F, offset, 0.0F, scale, 0.0F, 0.0F, offset, 0.0F, 0.0F, scale, 0.0F, offset, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
  }
  
  
  class SaturationClickListener
  implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
		      resetButtonIcons();
		      
		      saturationSeekBar.setMax(saturationMax);
		      saturationSeekBar.setProgress(saturationValue);
		      activeIndex = 2;
		}
	}
  
  /**
   * ColorMatrix.setSaturation takes 0 for grayscale and 1 for unchanged, so value 128 gives 0.5,
   * which is half saturation.
   */
  public ColorMatrix saturationMatrix(int value)
  {
    ColorMatrix matrix = new ColorMatrix();
    matrix.setSaturation(value / 256.0F);
    return matrix;
  }
  
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Only user drags rebuild the filter, so the programmatic setProgress calls in createView and
    // restoreValues leave the image alone.
    if (fromUser)
    {
      if (seekBar == brightnessSeekBar) {
        brightnessValue = progress;
      } else if (seekBar == contrastSeekBar) {
        contrastValue = progress;
      }else if(seekBar == saturationSeekBar){
          saturationValue = progress;
      }
      // postConcat applies each new matrix after the current one, so pixels get brightness, then
      // contrast, then saturation. For example, contrastValue 45 becomes 45 / 20 = 2 by integer
      // division, which is a scale of 3.
      ColorMatrix matrix = new ColorMatrix();
      matrix.postConcat(brightnessMatrix(brightnessValue));
      matrix.postConcat(contrastMatrix(contrastValue / 20));
      matrix.postConcat(saturationMatrix(saturationValue));
      ((PhotoEditorActivity)context).setColorMatrixFilter(matrix);
    }
  }
 
  
  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }
  
  
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
