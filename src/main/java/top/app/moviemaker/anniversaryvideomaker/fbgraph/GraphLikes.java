/*
 * Gson model for a likes object, whose data array is kept as untyped items and counted for
 * ranking.
 */
package top.app.moviemaker.anniversaryvideomaker.fbgraph;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GraphLikes implements Serializable {
	
	@SerializedName("data")
	public List<Object> items;
}
