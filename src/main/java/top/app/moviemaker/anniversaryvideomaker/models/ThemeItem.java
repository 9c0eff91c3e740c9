/*
 * Plain data holder for one theme frame's name, thumbnail location and download flag, with no
 * behaviour.
 */
package top.app.moviemaker.anniversaryvideomaker.models;

/**
 * One theme frame. While needsDownload is set, thumbPath is a web URL, otherwise a local file.
 */
public class ThemeItem {
    public String themeName;
    public String thumbPath;
    public boolean needsDownload;
}
