/*
 * Lists audio file names in a RecyclerView for picking a song, with the adapter itself as the one
 * click listener for every row. Each row gets an alternating background and carries its position
 * as a string tag, which onClick parses back to index the adapter's own list. Tapping a row
 * returns the file's path and name to AudioSelectActivity as its result and closes that activity,
 * but only when the file exists in the music folder under the app folder on external storage.
 * Tapping the download button passes the name to the MusicFragment given at construction. setItems
 * replaces the list and redraws every row.
 */
package top.app.moviemaker.anniversaryvideomaker.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.AudioSelectActivity;
import top.app.moviemaker.anniversaryvideomaker.fragment.MusicFragment;

public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

    private Context context;
    /**
     * A private list: the constructor and setItems copy entries in, so later changes to the
     * caller's list show only after setItems.
     */
    ArrayList<String> items=new ArrayList<String>();
    /**
     * Receives the downloadSong call when a row's download button is tapped.
     */
    MusicFragment audioDownloader;

    public AudioAdapter(Context context,ArrayList<String> items, MusicFragment downloader) {
        this.context = context;
        audioDownloader=downloader;
        this.items.addAll(items);
    }

    /**
     * Picks the shade by parity, so even rows get #eae8e8 and odd rows #f1f0f0; for example, row 3
     * gets the second shade.
     */
    private void bindAudio(int position, AudioViewHolder holder) {
        String name=""+items.get(position).toString();

        holder.nameText.setText("" + name.replaceAll(".mp3",""));

        // songs already stored locally need no download button
        if(MusicFragment.localSongs.contains(name)) {

            holder.downloadButton.setVisibility(View.GONE);
        }
        else{
            holder.downloadButton.setVisibility(View.VISIBLE);
        }

        holder.nameText.setText("" + items.get(position));

        if (position % 2 == 0) {
            holder.itemGroup.setBackgroundColor(Color.parseColor("#eae8e8"));
        } else {
            holder.itemGroup.setBackgroundColor(Color.parseColor("#f1f0f0"));
        }

        // Both the cell and the button carry the bind-time position as text, so onClick can map
        // either tap back to its item with Integer.parseInt.
        holder.cellLayout.setTag(""+position);

        holder.downloadButton.setTag(""+position);
    }

    private void bindPlaceholder(final AudioViewHolder viewHolder) {

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 1, so onCreateViewHolder always takes its case 1 branch.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {

        switch (viewType) {
            case 1:
                View itemRow = LayoutInflater.from(context).inflate(R.layout.row_audio_list, parent, false);
                AudioViewHolder viewHolder = new AudioViewHolder(itemRow);
                {
                    viewHolder.itemGroup=(LinearLayout)itemRow.findViewById(R.id.llGridParentCell);
                    viewHolder.cellLayout = (LinearLayout) itemRow.findViewById(R.id.rlGridCell);
                    // One listener serves both the cell and the button; onClick tells them apart
                    // by view id.
                    viewHolder.cellLayout.setOnClickListener(this);
                    viewHolder.nameText = (TextView) itemRow.findViewById(R.id.tvDisplayName);
                    viewHolder.downloadButton = (ImageButton) itemRow.findViewById(R.id.ivBtnDownload);
                    viewHolder.downloadButton.setOnClickListener(this);
                    return viewHolder;
                }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever builds AudioViewHolder.
        AudioViewHolder audioHolder = (AudioViewHolder) holder;
        if (getItemViewType(position) == 1)
            bindAudio(position, audioHolder);
        else if (getItemViewType(position) == 2)
            bindPlaceholder(audioHolder);
    }

    public void setItems(ArrayList<String> audios){
        items.clear();
        items.addAll(audios);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.rlGridCell: {

                // The tag is the position as it was when the row was last bound.
                int position=Integer.parseInt(view.getTag()+"");

                // The path is the external storage root, then the app folder name, then "music",
                // then the item name.
                String audioFilePath=Environment.getExternalStorageDirectory().getPath()+"/"+context.getResources().getString(R.string.app_folder_name)+"/music/"+items.get(position).toString();

                File file=new File(audioFilePath);
                // If the file is not on disk, the tap does nothing.
                if(file.exists())
                {
                    // "audiopath" holds the full path, and "audioname" holds the item name with
                    // ".mp3" removed. The context is cast to AudioSelectActivity, so it must be
                    // one.
                    Intent intent = new Intent();
                    intent.putExtra("audiopath", "" + audioFilePath);
                    intent.putExtra("audioname", "" + items.get(position).toString().replace(".mp3",""));

                    ((AudioSelectActivity)context).setResult(AudioSelectActivity.RESULT_OK,intent);
                    ((AudioSelectActivity)context).finish();

                }


                break;
            }
            case R.id.ivBtnDownload: {

                // The name is looked up by the button's position tag and handed to the fragment.
                audioDownloader.downloadSong(items.get(Integer.parseInt(view.getTag()+"")).toString());
                break;
            }
        }
    }

    /**
     * The fields are filled by onCreateViewHolder, not by this constructor.
     */
    public static class AudioViewHolder extends RecyclerView.ViewHolder {

        LinearLayout cellLayout;
        LinearLayout itemGroup;
        TextView nameText;
        ImageButton downloadButton;


        public AudioViewHolder(View itemView) {
            super(itemView);

        }

    }

}
