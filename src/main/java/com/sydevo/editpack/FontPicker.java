/*
 * Fills a LinearLayout with one sample text per font in fontPaths, each drawn in its own font from
 * the app assets, padded by 16 dp and tagged with its index. A tap loads that font again and
 * passes it with its asset path to the hosting PhotoEditorActivity, so the Context must be that
 * activity.
 */
package com.sydevo.editpack;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

public class FontPicker
{
    /**
     * The same six paths in the same order as FontListAdapter.fontPaths.
     */
    public static String[] fontPaths = new String[] {
            "font/myriad_pro.ttf",
            "font/curlz.ttf",
            "font/chiller.ttf",
            "font/forte.ttf",
            "font/gigi.ttf",
            "font/harington.ttf",
    };

    Context context;

    View.OnClickListener clickListener = new FontClickListener();

    public FontPicker(Context ctx)
    {
        this.context = ctx;
    }

    void populateFonts(LinearLayout parent)
    {
        LinearLayout.LayoutParams params;
        int count = fontPaths.length;

        for (int i = 0; i < count; i++)
        {

            TextView tv = new TextView(this.context);
            tv.setText("AaBbCcDd");

            // Each sample is as wide as its text and as tall as the parent row.
            params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            int padding = DeviceUtils.dpToPx(16);
            tv.setPadding(padding, 0, padding, 0);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(20);
            tv.setLayoutParams(params);
            tv.setTag(i + "");
            tv.setOnClickListener(this.clickListener);

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), FontPicker.fontPaths[i]);
            if (typeface != null)
                tv.setTypeface(typeface);

            parent.addView(tv);
        }
    }

    class FontClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The tag is the loop index as a string, so "3" selects "font/forte.ttf".
            int index = Integer.parseInt(view.getTag() + "");

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), FontPicker.fontPaths[index]);
            if (typeface != null)
            {
                ((PhotoEditorActivity)context).setStickerTypeface(typeface, FontPicker.fontPaths[index]);
            }
        }
    }

}
