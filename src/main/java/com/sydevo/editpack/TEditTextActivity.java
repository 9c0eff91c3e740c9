/*
 * Full-screen text editor that takes its starting text from the "stringtext" intent extra and
 * returns the edited text to the caller. Done sends back the text, plus its longest line under
 * "rectstring", with RESULT_OK. Cancel returns RESULT_CANCELED. Clear empties the field and leaves
 * the screen open.
 */
package com.sydevo.editpack;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class TEditTextActivity extends Activity {
	EditText editText;
	View.OnClickListener cancelListener = new CancelClickListener();
	View.OnClickListener clearListener = new ClearClickListener();
	View.OnClickListener doneListener = new DoneClickListener();
	
	/**
	 * Splits the field's text on newlines and keeps the first line of greatest length, so ties
	 * keep the earlier line and empty text gives "". The view argument is not read. String.split
	 * drops trailing empty lines.
	 */
	public String findLongestLine(TextView view) {
        String[] lines = this.editText.getText().toString().split("\n");
        int length = lines.length;
        String longestLine = "";
        int longestLength = 0;
        for (int i = 0; i < length; ++i) {
            String line = "" + lines[i];
            if (line.length() > longestLength) {
                longestLength = line.length();
                longestLine = line;
            }
        }
        return longestLine;
    }
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Opens the keyboard on entry and resizes the window around it.
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		 int mode;
		 // Orientation follows the stored image mode: only "landscape" requests landscape;
		 // anything else requests portrait.
		 if(PreferenceManager.getImageMode().equals("landscape")){
		 	mode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		 }else{
		 	mode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		 }
		 this.setRequestedOrientation(mode);
		 this.setContentView(R.layout.edit_text_layout);
		 // When the extra is absent, concatenating null produces the text "null".
		 String text = "" + this.getIntent().getStringExtra("stringtext");
		 this.editText = (EditText)this.findViewById(R.id.edText);
		 this.editText.setText(text);
		 // Places the cursor at the end of the loaded text.
		 this.editText.setSelection(this.editText.getText().length());
		 ((Button)this.findViewById(R.id.btn_cancel)).setOnClickListener(this.cancelListener);
		 ((Button)this.findViewById(R.id.btn_done)).setOnClickListener(this.doneListener);
		 ((Button)this.findViewById(R.id.btn_clear)).setOnClickListener(this.clearListener);
	 }
	 
	 class DoneClickListener implements View.OnClickListener
	    {
	        @Override
	        public void onClick(final View view) {
	            final TextView textView = new TextView(TEditTextActivity.this);
	            textView.setText(TEditTextActivity.this.editText.getText());
	            // findLongestLine reads editText itself, so the TextView built here does not
	            // change the result.
	            final String longestLine = TEditTextActivity.this.findLongestLine(textView);
	            final Intent intent = new Intent();
	            intent.putExtra("stringtext", "" + TEditTextActivity.this.editText.getText());
	            intent.putExtra("rectstring", "" + longestLine);
	            // Cancel returns RESULT_CANCELED with no data.
	            TEditTextActivity.this.setResult(RESULT_OK, intent);
	            TEditTextActivity.this.finish();
	        }
	    }
	 class CancelClickListener implements View.OnClickListener
	    {
	        @Override
	        public void onClick(final View view) {
	            TEditTextActivity.this.setResult(RESULT_CANCELED);
	            TEditTextActivity.this.finish();
	        }
	    }
	 
	 class ClearClickListener implements View.OnClickListener
	    {
	        @Override
	        public void onClick(final View view) {
	            // Clearing keeps the activity open, so the user can type again before choosing
	            // done or cancel.
	            TEditTextActivity.this.editText.setText("");
	        }
	    }
}
