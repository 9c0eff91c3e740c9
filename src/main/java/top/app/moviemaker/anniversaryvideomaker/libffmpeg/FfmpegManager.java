/*
 * Keeps one instance per application context and installs the ffmpeg binary synchronously on the
 * calling thread. loadBinary reports each step to the listener. On failure it calls onFailure and
 * onFinish and also throws FfmpegLoadException, so the caller sees the error both ways.
 */
package top.app.moviemaker.anniversaryvideomaker.libffmpeg;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import top.app.moviemaker.anniversaryvideomaker.libffmpeg.error.FfmpegLoadException;

/**
 * Installs the ffmpeg binary the app ships in its assets into its files folder.
 */
public class FfmpegManager {
    private static FfmpegManager instance;
    private final Context context;

    private FfmpegManager(Context context) {
        // Holds the application context, so the singleton keeps no reference to an activity.
        this.context = context.getApplicationContext();
    }

    public static FfmpegManager getInstance(Context context) {
        // Rebuilt only when no instance exists yet or the caller's application context differs
        // from the stored one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FfmpegManager(context);
        }
        return instance;
    }

    /**
     * Copies the asset "ffmpeg" to FFmpegBinary.getBinaryPath (through a temporary file, so a
     * running copy is not overwritten in place) and makes it executable.
     */
    public void loadBinary(FfmpegListener listener) throws FfmpegLoadException {
        listener.onStart();
        File binary = new File(FFmpegBinary.getBinaryPath(context));
        try {
            // Written beside the target as "ffmpeg.part", then renamed over the target in one
            // step.
            File part = new File(binary.getPath() + ".part");
            InputStream in = context.getAssets().open("ffmpeg");
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns 0 or -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            if (!part.renameTo(binary)) {
                throw new IOException("cannot create " + binary);
            }
            // setExecutable(true) sets the execute permission for the owner only.
            if (!binary.setExecutable(true)) {
                throw new IOException("cannot make " + binary + " executable");
            }
        } catch (IOException e) {
            // On failure the listener gets onFailure, then onFinish, and never onSuccess; the
            // exception then reaches the caller.
            listener.onFailure(e.getMessage());
            listener.onFinish();
            throw new FfmpegLoadException(e.getMessage());
        }
        // On success the listener gets the installed path, then onSuccess, then onFinish.
        listener.onMessage(binary.getPath());
        listener.onSuccess();
        listener.onFinish();
    }
}
