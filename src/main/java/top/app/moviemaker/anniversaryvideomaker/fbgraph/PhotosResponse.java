/*
 * Gson target for the photo list reply, whose data array becomes photos.
 */
package top.app.moviemaker.anniversaryvideomaker.fbgraph;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PhotosResponse implements Serializable {
	
    @SerializedName("data")
    public List<GraphPhoto> photos;

}
