/*
 * Lists the device's audio and narrows the list by title while the view exists. onCreateView runs
 * a first MediaStore query, hands the cursor to AudioListAdapter and registers a local receiver
 * for "searchmusic". Each broadcast reruns the query with its "message" extra, swaps the new
 * cursor into the adapter and closes the old one. onDestroyView unregisters the receiver and
 * closes the current cursor, so the cursor field always holds the one the adapter shows.
 */
package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.adapter.AudioListAdapter;

/**
 * AudioSelectActivity's device tab: the device's audio from the MediaStore, narrowed to the titles
 * holding the text of each "searchmusic" broadcast.
 */
@SuppressLint("ValidFragment")
public class AudioSelectFragment extends Fragment {
    Context context;
    Cursor cursor;
    AudioListAdapter adapter;
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Kept aside so it is closed only after the adapter has moved to the new cursor;
            // closing it first would leave the adapter reading a closed cursor.
            Cursor old = cursor;
            cursor = queryAudio(intent.getStringExtra("message"));
            adapter.changeCursor(cursor);
            old.close();
        }
    };

    public AudioSelectFragment(Context context) {
        this.context = context;
    }

    /**
     * Column 2 is the title: AudioListAdapter returns it as the name.
     */
    private Cursor queryAudio(String text) {
        // Matches the text anywhere in the title: "love" becomes "%love%". Results are sorted by
        // title.
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data", "title"}, "title like ?", new String[]{"%" + text + "%"}, "title ASC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_album_photos, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // First query, made before any search broadcast has arrived.
        cursor = queryAudio("");
        adapter = new AudioListAdapter(context, cursor);
        recyclerView.setAdapter(adapter);
        // Registered only after the adapter exists, because the receiver calls
        // adapter.changeCursor.
        LocalBroadcastManager.getInstance(context).registerReceiver(searchReceiver, new IntentFilter("searchmusic"));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the cursor is closed, so no broadcast can swap cursors after this
        // point.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(searchReceiver);
        cursor.close();
        super.onDestroyView();
    }
}
