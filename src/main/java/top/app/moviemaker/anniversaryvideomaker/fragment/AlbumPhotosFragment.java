/*
 * Shows a three-column grid built by PhotoGridAdapter for the album at albumIndex. The context and
 * image loader arrive through the constructor and are passed straight on to the adapter; the
 * fragment keeps no other state.
 */
package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.adapter.PhotoGridAdapter;

/**
 * DisplayAlbumActivity's "ALL" tab: every photo of the album in a grid.
 */
@SuppressLint("ValidFragment")
public class AlbumPhotosFragment extends Fragment {
    Context context;
    ImageLoader imageLoader;
    int albumIndex;

    /**
     * Its arguments come through this constructor instead of a Bundle, so the fragment has to be
     * created with it; that is why the ValidFragment lint check is suppressed.
     */
    public AlbumPhotosFragment(Context context, ImageLoader imageLoader, int albumIndex) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.albumIndex = albumIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_album_photos, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(new PhotoGridAdapter(context, imageLoader, albumIndex));
        return view;
    }
}
