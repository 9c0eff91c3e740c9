package top.app.moviemaker.anniversaryvideomaker.facebook;

/**
 * Element type of DeviceUtils.facebookItems; the list is only ever sized and cleared.
 */
public class FacebookItem {
}
