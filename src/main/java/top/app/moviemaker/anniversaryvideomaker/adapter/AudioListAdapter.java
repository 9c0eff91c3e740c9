/*
 * Lists audio tracks from a Cursor, one row per cursor row, and hands the tapped track back to
 * AudioSelectActivity as its result. bindRow and onClick share the one cursor and move it to a
 * position before each read, so every read depends on the moveToPosition just before it.
 * changeCursor swaps in a new cursor and redraws all rows.
 */
package top.app.moviemaker.anniversaryvideomaker.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.AudioSelectActivity;

public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Context context;
    /**
     * Must be non-null from construction on, since getItemCount calls getCount on it directly.
     */
    private Cursor cursor;

    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        LinearLayout cell;
        TextView nameText;
        LinearLayout parentCell;

        public AudioViewHolder(View itemView) {
            super(itemView);
        }
    }

    public AudioListAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(this.context).inflate(R.layout.row_audio_list, parent, false);
                AudioViewHolder viewHolder = new AudioViewHolder(view);
                viewHolder.parentCell = (LinearLayout) view.findViewById(R.id.llGridParentCell);
                viewHolder.cell = (LinearLayout) view.findViewById(R.id.rlGridCell);
                viewHolder.cell.setOnClickListener(this);
                viewHolder.nameText = (TextView) view.findViewById(R.id.tvDisplayName);
                return viewHolder;
            default:
                return null;
        }
    }

    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioViewHolder targetHolder = (AudioViewHolder) holder;
        if (getItemViewType(position) == 1) {
            bindRow(position, targetHolder);
        } else if (getItemViewType(position) == 2) {
            bindHeader(targetHolder);
        }
    }

    private void bindRow(int position, AudioViewHolder targetHolder) {
        // The cursor is moved for each row because RecyclerView binds rows in any order. If there
        // is no column named title, getColumnIndexOrThrow throws IllegalArgumentException.
        this.cursor.moveToPosition(position);
        targetHolder.nameText.setText("" + this.cursor.getString(this.cursor.getColumnIndexOrThrow("title")));
        targetHolder.cell.setTag("" + position);
        // Alternating row shades
        if (position % 2 == 0) {
            targetHolder.parentCell.setBackgroundColor(Color.parseColor("#eae8e8"));
        } else {
            targetHolder.parentCell.setBackgroundColor(Color.parseColor("#f1f0f0"));
        }
    }

    private void bindHeader(AudioViewHolder targetHolder) {
    }

    @Override
    public int getItemCount() {
        return this.cursor.getCount();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rlGridCell) {
            // The tag holds the position set in bindRow, so the cursor goes back to the tapped row
            // before reading. The path is read from the _data column by name, but the name comes
            // from column index 2, so it depends on the query's column order.
            this.cursor.moveToPosition(Integer.parseInt("" + v.getTag()));
            String audioPath = this.cursor.getString(this.cursor.getColumnIndexOrThrow("_data"));
            Intent returnIntent = new Intent();
            // Appending an empty string makes a null column value arrive as the text null.
            returnIntent.putExtra("audiopath", audioPath + "");
            // The context is cast to AudioSelectActivity, which gets RESULT_OK with both extras
            // and then finishes.
            returnIntent.putExtra("audioname", this.cursor.getString(2) + "");
            ((AudioSelectActivity) this.context).setResult(AudioSelectActivity.RESULT_OK, returnIntent);
            ((AudioSelectActivity) this.context).finish();
        }
    }
}
