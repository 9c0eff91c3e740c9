/*
 * FfmpegManager.loadBinary calls these synchronously on the caller's thread; onMessage receives
 * the installed path and onFailure the exception message.
 */
package top.app.moviemaker.anniversaryvideomaker.libffmpeg;

/**
 * Events of an ffmpeg load: start, messages, then success or failure, then finish.
 */
public interface FfmpegListener {
    void onStart();

    void onMessage(String message);

    void onSuccess();

    void onFailure(String message);

    void onFinish();
}
