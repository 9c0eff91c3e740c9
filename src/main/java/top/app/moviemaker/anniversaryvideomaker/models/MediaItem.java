/*
 * A plain data holder that VideoEncoder stores and restores field by field, so a new field needs
 * its own column and both copy steps there.
 */
package top.app.moviemaker.anniversaryvideomaker.models;

/**
 * One chosen image of the story. path is a local file path when isLocalFile is set, otherwise a
 * content or web URI.
 */
public class MediaItem {
    public int id;
    public int imageId;
    public int albumId;
    public String path;
    public int position;
    public int selectionOrder = -1;
    public boolean isEdited;
    public boolean isCropped;
    public boolean isSelected;
    public boolean isLocalFile;
    public boolean isVideo;

    /**
     * The order the screens sort the chosen items by.
     */
    public int getSortOrder() {
        // Returns selectionOrder unchanged, so an item that was never selected gives -1.
        return selectionOrder;
    }
}
