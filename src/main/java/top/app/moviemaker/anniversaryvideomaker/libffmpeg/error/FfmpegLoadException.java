/*
 * Checked exception type that carries only a message, for reporting that loading failed.
 */
package top.app.moviemaker.anniversaryvideomaker.libffmpeg.error;

public class FfmpegLoadException extends Exception {

    private static final long serialVersionUID = -441966701595002495L;

    public FfmpegLoadException(String detailMessage) {
        super(detailMessage);
    }
}
