/*
 * Lists mp3 file names from the app's music folder, then appends the content service's song names
 * that are not already shown. The static localSongs records which names are on disk; songs is the
 * list on screen and starts as a copy of it. downloadSong starts SongDownloadTask, which saves the
 * named file into the music folder. On success it adds the name to localSongs and refreshes the
 * adapter. Server lookups and downloads reuse ImageListFragment.getList and download.
 */
package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.adapter.AudioAdapter;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

/**
 * AudioSelectActivity's online tab: the songs already in <app folder>/music, then those the
 * content server offers, which a row's download button fetches into that folder.
 */
@SuppressLint("ValidFragment")
public class MusicFragment extends Fragment {
    static final String SONG_URL = "http://www.content-host.example/vm/songs/";
    /**
     * Static and rebuilt in every onCreateView; it gains each name downloaded after that.
     */
    public static ArrayList<String> localSongs = new ArrayList<>();
    Context context;
    AudioAdapter adapter;
    /**
     * Local names first, then server names; each name appears at most once.
     */
    ArrayList<String> songs;
    String musicPath;

    public MusicFragment(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_album_photos, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        musicPath = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_folder_name) + "/music";
        localSongs = new ArrayList<>();
        // File.list returns null when the folder is missing or unreadable, which is treated as
        // having no local songs.
        String[] names = new File(musicPath).list();
        if (names != null) {
            for (String name : names) {
                // Only .mp3 files are kept, with their extension.
                if (name.endsWith(".mp3")) {
                    localSongs.add(name);
                }
            }
        }
        // A copy, so appending server names to songs leaves localSongs unchanged.
        songs = new ArrayList<>(localSongs);
        adapter = new AudioAdapter(context, songs, this);
        recyclerView.setAdapter(adapter);
        // Without a network, only the local songs are listed.
        if (DeviceUtils.isNetworkAvailable(context)) {
            new SongListTask().execute();
        }
        return view;
    }

    public void downloadSong(String name) {
        new SongDownloadTask(name).execute();
    }

    class SongListTask extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            try {
                // Passing no name parameter asks for the full song list.
                return ImageListFragment.getList("get_songlist", null);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure it returns null, and the list stays local-only.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> names) {
            if (names == null) {
                return;
            }
            for (String name : names) {
                // Exact string match, so a server name is skipped only if it equals a shown name,
                // extension included.
                if (!songs.contains(name)) {
                    songs.add(name);
                }
            }
            adapter.setItems(songs);
        }
    }

    class SongDownloadTask extends AsyncTask<Void, Void, Boolean> {
        String name;
        ProgressDialog progressDialog;

        SongDownloadTask(String name) {
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Downloading Music..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                new File(musicPath).mkdirs();
                // The name is used unchanged both as the URL suffix and as the file name.
                ImageListFragment.download(SONG_URL + name, new File(musicPath, name));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            if (success) {
                // songs itself is unchanged; only localSongs gains the name before the adapter is
                // refreshed.
                localSongs.add(name);
                adapter.setItems(songs);
            } else {
                // A failed download leaves localSongs unchanged.
                Toast.makeText(context, "File Download Error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
