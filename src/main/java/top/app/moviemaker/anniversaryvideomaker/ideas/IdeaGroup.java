/*
 * Holds a group of idea entries as one public list of IdeaItem.
 */
package top.app.moviemaker.anniversaryvideomaker.ideas;

import java.util.ArrayList;

public class IdeaGroup {
    public ArrayList<IdeaItem> items;
}
