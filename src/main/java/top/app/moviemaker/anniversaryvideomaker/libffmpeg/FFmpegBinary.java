/*
 * Returns the fixed location of the ffmpeg executable, a file named "ffmpeg" in the app's private
 * files folder, which FfmpegManager uses as its copy target.
 */
package top.app.moviemaker.anniversaryvideomaker.libffmpeg;

import android.content.Context;

import java.io.File;

/**
 * Where the app's ffmpeg binary lives once loaded.
 */
public class FFmpegBinary {

    public static String getBinaryPath(Context context) {
        return new File(context.getFilesDir(), "ffmpeg").getAbsolutePath();
    }
}
