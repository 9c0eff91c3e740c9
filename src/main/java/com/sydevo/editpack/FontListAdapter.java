/*
 * Fills a RecyclerView with one row per font, each showing the font's display name drawn in that
 * font, loaded from the app's assets. fontNames and fontPaths are parallel arrays matched by
 * index, and the row count comes from fontNames. Tapping a row sends the chosen Typeface and its
 * asset path to the hosting PhotoEditorActivity, so the Context must be that activity.
 */
package com.sydevo.editpack;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.app.moviemaker.anniversaryvideomaker.R;

public class FontListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    public static String[] fontNames = new String[] {
            "MyRaid Pro",
            "Curlz MT",
            "Chiller",
            "Forte",
            "Gigi Regular",
            "Harrington"
    };

    /**
     * Must hold an entry for every index of fontNames, in the same order, because both arrays are
     * read with the same position.
     */
    public static String[] fontPaths = new String[] {
            "font/myriad_pro.ttf",
            "font/curlz.ttf",
            "font/chiller.ttf",
            "font/forte.ttf",
            "font/gigi.ttf",
            "font/harington.ttf",
    };

    private Context context;

    public FontListAdapter(Context ctx)
    {
        this.context = ctx;
    }

    @Override
    public int getItemCount()
    {
        return fontNames.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses type 1; onCreateViewHolder returns no holder for any other type.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case 1:
                View v = inflater.inflate(R.layout.layout_text, parent, false);
                // The adapter itself handles cell clicks; the row position reaches onClick through
                // the tag set in bindFontItem.
                holder = new FontViewHolder(v);
                ((FontViewHolder)holder).parentCell = (LinearLayout)v.findViewById(R.id.llGridParentCell);
                ((FontViewHolder) holder).cellLayout = (LinearLayout) v.findViewById(R.id.rlGridCell);
                ((FontViewHolder) holder).iconView = (ImageView)v.findViewById(R.id.img_icon);
                ((FontViewHolder) holder).cellLayout.setOnClickListener(this);
                ((FontViewHolder) holder).nameText = (TextView)v.findViewById(R.id.tvDisplayName);
                ((FontViewHolder) holder).downloadButton = (ImageButton)v.findViewById(R.id.ivBtnDownload);
                ((FontViewHolder) holder).downloadButton.setVisibility(View.GONE);
                ((FontViewHolder) holder).iconView.setVisibility(View.GONE);

                break;
            default:
                holder = null;
                break;
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FontViewHolder fontHolder = (FontViewHolder)holder;

        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1:
                bindFontItem(position, fontHolder);
                break;
            default:
                break;
        }
    }


    private void bindFontItem(int position, FontViewHolder holder) {
        holder.nameText.setText("" + FontListAdapter.fontNames[position]);

        // The typeface is loaded from assets again on each bind and again on each click; nothing
        // is cached.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPaths[position]);
        if (typeface != null)
            holder.nameText.setTypeface(typeface);

        // Stored as a string, so position 2 becomes "2", which onClick parses back to pick
        // "font/chiller.ttf".
        holder.cellLayout.setTag(position + "");
    }

    @Override
    public void onClick(View view)
    {
        // Only clicks on the cell layout are handled; clicks from other views are ignored.
        if (view.getId() == R.id.rlGridCell) {
            int index = Integer.parseInt(view.getTag() + "");

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPaths[index]);
            if (typeface != null)
            {
                ((PhotoEditorActivity)context).setStickerTypeface(typeface, fontPaths[index]);
            }
        }
    }

    /**
     * Holds the row views looked up in onCreateViewHolder, where the icon and download button are
     * also hidden.
     */
    public static class FontViewHolder extends RecyclerView.ViewHolder
    {
        ImageView iconView;
        TextView nameText;
        ImageButton downloadButton;
        LinearLayout parentCell;
        LinearLayout cellLayout;

        public FontViewHolder(View v)
        {
            super(v);
        }
    }

}
