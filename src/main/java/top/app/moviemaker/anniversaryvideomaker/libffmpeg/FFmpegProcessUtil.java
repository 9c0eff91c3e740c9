/*
 * Static helpers for a Process: a completion check that does not block, and a destroy call that
 * tolerates null.
 */
package top.app.moviemaker.anniversaryvideomaker.libffmpeg;

/**
 * Helpers for a running ffmpeg process.
 */
public class FFmpegProcessUtil {

    public static boolean isProcessCompleted(Process process) {
        try {
            // exitValue throws IllegalThreadStateException while the process is still running, so
            // reaching the next line means it has ended; the check never waits.
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    /**
     * Does nothing for null, e.g. when the process never started.
     */
    public static void destroyProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
