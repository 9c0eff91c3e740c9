/*
 * Gson model for one photo entry, holding its source and picture URLs, likes, creation time text
 * and author, which match the keys joined into PHOTO_FIELDS.
 */
package top.app.moviemaker.anniversaryvideomaker.fbgraph;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GraphPhoto implements Serializable {

    @SerializedName("source")
    public String sourceUrl;

    @SerializedName("picture")
    public String pictureUrl;
   
    @SerializedName("likes")
	public GraphLikes likes;

    @SerializedName("created_time")
    public String createdTime;

    @SerializedName("from")
    public GraphUser author;
}
