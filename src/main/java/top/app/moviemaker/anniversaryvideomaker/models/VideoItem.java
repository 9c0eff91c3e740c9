/*
 * Plain data holder for one saved video: file name, path, content Uri and a flag, all set once by
 * the constructor and left public.
 */
package top.app.moviemaker.anniversaryvideomaker.models;

import android.net.Uri;

/**
 * One saved video.
 */
public class VideoItem {
    public String fileName;
    public String path;
    public Uri uri;
    public boolean hideWhenOnline;

    public VideoItem(String fileName, String path, Uri uri, boolean hideWhenOnline) {
        this.fileName = fileName;
        this.path = path;
        this.uri = uri;
        this.hideWhenOnline = hideWhenOnline;
    }
}
