/*
 * A plain data holder with no logic; imageUri and imageId identify the cover image shown for the
 * bucket.
 */
package top.app.moviemaker.anniversaryvideomaker.models;

import android.net.Uri;

/**
 * One row of the album list: a bucket, its cover image and its selected-count badge.
 */
public class AlbumItem {
    public String bucketId;
    public String bucketName;
    public Uri imageUri;
    public int imageId;
    public int count;
}
