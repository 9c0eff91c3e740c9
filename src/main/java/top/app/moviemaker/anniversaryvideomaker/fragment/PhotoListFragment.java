/*
 * Filters the album at albumIndex in DeviceUtils.albums down to the images that match the current
 * image mode, and shows a three-column grid through ImageGridAdapter. loadPhotos runs before the
 * adapter is created, so the static photos list already holds this album's filtered copies by
 * then.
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

import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.adapter.ImageGridAdapter;
import top.app.moviemaker.anniversaryvideomaker.models.ImageItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

/**
 * DisplayAlbumActivity's first tab: the album's photos of the chosen orientation in a grid.
 * photos holds copies of those photos, each knowing its index in the album's list.
 */
@SuppressLint("ValidFragment")
public class PhotoListFragment extends Fragment {
    /**
     * Static and replaced on every load. Each entry copies only imageUri and selectionOrder;
     * imageId, width and height keep their defaults.
     */
    public static ArrayList<ImageItem> photos = new ArrayList<>();
    Context context;
    ImageLoader imageLoader;
    int albumIndex;

    public PhotoListFragment(Context context, ImageLoader imageLoader, int albumIndex) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.albumIndex = albumIndex;
    }

    /**
     * Square needs equal sides, portrait taller than wide, and any other mode wider than tall.
     * Example: 1080x1920 matches only portrait, and 1000x1000 matches only square.
     */
    private void loadPhotos() {
        // Builds a new list instead of clearing the old one, so a list reference taken from an
        // earlier load stays as it was.
        photos = new ArrayList<>();
        String orientation = PreferenceManager.getImageMode();
        ArrayList<ImageItem> images = DeviceUtils.albums.get(albumIndex).imageList;
        for (int i = 0; i < images.size(); i++) {
            ImageItem image = images.get(i);
            boolean matches;
            if (orientation.equals("square")) {
                matches = image.width == image.height;
            } else if (orientation.equals("portrait")) {
                matches = image.height > image.width;
            } else {
                matches = image.width > image.height;
            }
            if (matches) {
                ImageItem photo = new ImageItem();
                photo.imageUri = image.imageUri;
                photo.selectionOrder = image.selectionOrder;
                // Index in the album's full list, so a filtered photo maps back to its original;
                // for example, photo 0 of the filter may be image 5 of the album.
                photo.albumPhotoIndex = i;
                photos.add(photo);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_album_photos, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        loadPhotos();
        recyclerView.setAdapter(new ImageGridAdapter(context, imageLoader, albumIndex));
        return view;
    }
}
