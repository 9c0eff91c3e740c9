/*
 * A plain data holder; width and height let PhotoListFragment filter by orientation, and
 * albumPhotoIndex points back into the album's imageList.
 */
package top.app.moviemaker.anniversaryvideomaker.models;

import android.net.Uri;

/**
 * One image of an album. selectionOrder is -1 while the image is not selected.
 */
public class ImageItem {
    public Uri imageUri;
    public int imageId;
    public int selectionOrder = -1;
    public int albumPhotoIndex;
    public int width;
    public int height;
}
