package com.sydevo.editpack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

/**
 * Edits the text passed in the "stringtext" extra and returns it, together with its longest line
 * as "rectstring".
 */
public class TEditTextActivity extends Activity {
	EditText editText;
	View.OnClickListener cancelListener = new CancelClickListener();
	View.OnClickListener clearListener = new ClearClickListener();
	View.OnClickListener doneListener = new DoneClickListener();
	
	/**
	 * Reads editText rather than the view argument. The first of equally long lines wins; empty
	 * text gives "".
	 */
	public String findLongestLine(TextView view) {
        String[] Text2 = this.editText.getText().toString().split("\n");
        int length = Text2.length;
        String s = "";
        int n = 0;
        for (int i = 0; i < length; ++i) {
            String substring = "" + Text2[i];
            if (substring.length() > n) {
                n = substring.length();
                s = substring;
            }
        }
        return s;
    }
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 getWindow().setSoftInputMode(20);
		 int mode;
		 // Orientation follows the stored image mode: only "landscape" requests 0, landscape;
		 // anything else requests 1, portrait.
		 if(PreferenceManager.getImageMode().equals("landscape")){
		 	mode = 0;
		 }else{
		 	mode = 1;
		 }
		 this.setRequestedOrientation(mode);
		 this.setContentView(R.layout.edit_text_layout);
		 // String concatenation turns a missing extra into the text "null".
		 String str = "" + this.getIntent().getStringExtra("stringtext");
		 this.editText = (EditText)this.findViewById(R.id.edText);
		 this.editText.setText(str);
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
	            final String rect = TEditTextActivity.this.findLongestLine(textView);
	            final Intent intent = new Intent();
	            intent.putExtra("stringtext", "" + TEditTextActivity.this.editText.getText());
	            intent.putExtra("rectstring", "" + rect);
	            // -1 is RESULT_OK; cancel returns 0, RESULT_CANCELED, with no data.
	            TEditTextActivity.this.setResult(-1, intent);
	            TEditTextActivity.this.finish();
	        }
	    }
	 class CancelClickListener implements View.OnClickListener
	    {
	        @Override
	        public void onClick(final View view) {
	            TEditTextActivity.this.setResult(0);
	            TEditTextActivity.this.finish();
	        }
	    }
	 
	 class ClearClickListener implements View.OnClickListener
	    {
	        @Override
	        public void onClick(final View view) {
	            TEditTextActivity.this.editText.setText("");
	        }
	    }
}
