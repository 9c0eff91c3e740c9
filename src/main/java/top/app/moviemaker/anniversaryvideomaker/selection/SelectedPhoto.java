/*
 * Holds one listed photo's URLs and its pick order, where -1 means not picked.
 */
package top.app.moviemaker.anniversaryvideomaker.selection;

public class SelectedPhoto {

    public String thumbnailUrl;
    public String sourceUrl;
    public int order=-1;

	
}
