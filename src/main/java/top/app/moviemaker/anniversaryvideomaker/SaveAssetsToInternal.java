/*
 * Copies each file in the app's theme_image assets to a hidden .assets folder in the app's
 * external storage folder. It then adds the valentine.jpg path there to
 * VideoMakerApplication.mediaPaths. The copying runs on each start command.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;

public class SaveAssetsToInternal extends Service {
    String[] themeNames = {"valentine","birthday","summer"};
    private String valentinePath;

    /**
     * Synchronized, so two start commands cannot copy into the same files at once; a failed file
     * is skipped, and its streams are closed in the finally block.
     */
    private synchronized void copyAssets() {
        AssetManager assetManager = getResources().getAssets();
        String[] files = null;
        try {
            files = assetManager.list("theme_image");
        } catch (IOException e) {
        }
        for( String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("theme_image/"+filename);
                String baseDir = Environment.getExternalStorageDirectory().getPath()+"/"+getResources().getString(R.string.app_folder_name);
                // Created on the first file if missing; later iterations find it existing.
                File dir = new File(baseDir,"/.assets");

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                out = new FileOutputStream(dir.getAbsolutePath()+"/"+filename);

                copyStream(in , out);
                in.close();
                out.flush();
                out.close();
                // The path is registered only once an asset was copied whole.
                valentinePath = baseDir + "/.assets/valentine.jpg";

            } catch(IOException e) {
            } finally {
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; the caller closes both streams.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        int read;
        byte[] buffer = new byte[1024];
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        copyAssets();
        // Each start that copied a file adds the path again, so repeated starts list it more than
        // once.
        if (valentinePath != null) VideoMakerApplication.mediaPaths.add(valentinePath);
        // START_STICKY lets the system recreate the service after killing it; the intent is not
        // read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.stopSelf();
    }
}
