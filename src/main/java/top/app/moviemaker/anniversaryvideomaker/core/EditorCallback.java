/*
 * Receives progress, status label and duration updates from an editing task.
 */
package top.app.moviemaker.anniversaryvideomaker.core;

public interface EditorCallback {

    public void setProgress(float percent);

    public void setLabel(String label);

    public void setDuration(float duration);

}
