/*
 * A plain data holder: selectedCount is a separate field, not computed from imageList, so whoever
 * changes a selection must keep it in step.
 */
package top.app.moviemaker.anniversaryvideomaker.models;

import java.util.ArrayList;

/**
 * One image bucket of the device with its images and how many of them are selected.
 */
public class Album {
    public String bucketId;
    public String name;
    public ArrayList<ImageItem> imageList;
    public int selectedCount;
}
