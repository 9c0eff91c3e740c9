/*
 * Data holder for one idea: two URLs, a creation time and a sort order that starts at zero.
 */
package top.app.moviemaker.anniversaryvideomaker.ideas;

public class IdeaItem {
    public String sourceUrl;
    public String thumbnailUrl;
    public String createdTime;
    public int sortOrder = 0;
    public int getSortOrder() {
        return sortOrder;
    }
}
