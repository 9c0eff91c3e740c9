/*
 * Gson model for a photo's author, mapping the id and name keys of the response.
 */
package top.app.moviemaker.anniversaryvideomaker.fbgraph;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GraphUser implements Serializable {

    @SerializedName("id")
    public String userId;

    @SerializedName("name")
    public String userName;
}
