/*
 * Holds a clip's file path and duration as plain public fields.
 */
package top.app.moviemaker.anniversaryvideomaker;

public class MediaClip {
    public long duration;
    public String filePath;

    public MediaClip() {
    }
}
