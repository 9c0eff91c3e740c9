/*
 * Builds the list of theme frames offered for the current image mode and lets the user apply or
 * download one. onCreateView works out the mode prefix, lists the matching local thumbnails into
 * the static items list and shows them. If a network is available it then starts ThemeListTask,
 * which asks the content service for more names and appends those not on disk as download entries.
 * downloadTheme runs ThemeDownloadTask, which saves the frame and thumbnail to Themes and turns
 * the entry into a local one. selectTheme stores the frame path in DeviceUtils.themePath and
 * finishes the activity with RESULT_OK.
 */
package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.ThemeTabActivity;
import top.app.moviemaker.anniversaryvideomaker.adapter.ThemeListAdapter;
import top.app.moviemaker.anniversaryvideomaker.models.ThemeItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

/**
 * ThemeTabActivity's grid of theme frames: the thumbnails of the current image mode found in
 * <app folder>/Themes, then those the content server offers. Themes are named
 * "<n|p|l>_thumb_<name>.png" (thumbnail) and "<n|p|l>_<name>.png" (the frame itself).
 */
@SuppressLint("ValidFragment")
public class ImageListFragment extends Fragment {
    static final String SERVICE_URL = "http://www.content-host.example/vm/ws_songlist.asmx";
    static final String THEME_URL = "http://www.content-host.example/vm/themes/";
    /**
     * Static and rebuilt in every onCreateView, so it holds the list of the most recently created
     * view; the adapter and the spinner names are built from it.
     */
    public static ArrayList<ThemeItem> items = new ArrayList<>();
    /**
     * Static and replaced in every onCreateView; both tasks refresh this adapter when they finish.
     */
    public static ThemeListAdapter adapter;
    Context context;
    ImageLoader imageLoader;
    /**
     * Set in onCreateView, before either task reads it.
     */
    String themesPath;
    /**
     * Set in onCreateView; ThemeListTask also sends it to the service as the search name.
     */
    String prefix;

    public ImageListFragment(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_album_photos, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        themesPath = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_folder_name) + "/Themes";
        String mode = PreferenceManager.getImageMode();
        // "square" gives "n_thumb_", "portrait" gives "p_thumb_", and any other mode gives
        // "l_thumb_".
        prefix = (mode.equals("square") ? "n" : mode.equals("portrait") ? "p" : "l") + "_thumb_";
        items = new ArrayList<>();
        // File.list returns null when the folder is missing or unreadable; the check below treats
        // that as having no local themes.
        String[] names = new File(themesPath).list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith(prefix) && name.endsWith(".png")) {
                    // Stored without the extension, so "p_thumb_rose.png" becomes "p_thumb_rose",
                    // the same form the server names take.
                    addTheme(name.replace(".png", ""), false);
                }
            }
        }
        adapter = new ThemeListAdapter(this, context, items, imageLoader);
        recyclerView.setAdapter(adapter);
        // Gives the spinner the local names now; ThemeListTask calls this again after it appends
        // the server names.
        showNames();
        // Without a network, only the local themes are listed.
        if (DeviceUtils.isNetworkAvailable(context)) {
            new ThemeListTask().execute();
        }
        return view;
    }

    private void addTheme(String name, boolean needsDownload) {
        ThemeItem item = new ThemeItem();
        item.themeName = name;
        item.needsDownload = needsDownload;
        item.thumbPath = needsDownload ? THEME_URL + name + ".png" : "file://" + themesPath + "/" + name + ".png";
        items.add(item);
    }

    /**
     * Applies the theme whose frame image is at path and returns to the preview.
     */
    public void selectTheme(String path) {
        DeviceUtils.themePath = path.replace("file://", "");
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Fetches the thumbnail name and its frame into <app folder>/Themes; the card then shows it
     * as downloaded.
     */
    public void downloadTheme(String name, int position, ArrayList<ThemeItem> themes) {
        // The entry is looked up by position in themes, so position must be an index into that
        // list.
        new ThemeDownloadTask(name, themes.get(position), themes).execute();
    }

    /**
     * Calls a list operation of the content service (namespace ns_songlist) and returns the
     * strings it answers; param, when given, goes as the "name" parameter.
     */
    static ArrayList<String> getList(String method, String param) throws Exception {
        // Builds the request in namespace ns_songlist; the SOAP action sent below is that
        // namespace plus "/" plus the method.
        SoapObject request = new SoapObject("ns_songlist", method);
        if (param != null) {
            PropertyInfo property = new PropertyInfo();
            property.setName("name");
            property.setValue(param);
            property.setType(String.class);
            request.addProperty(property);
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        new HttpTransportSE(SERVICE_URL).call("ns_songlist/" + method, envelope);
        SoapObject response = (SoapObject) envelope.getResponse();
        ArrayList<String> list = new ArrayList<>();
        // A null response yields an empty list; otherwise the string form of each property becomes
        // one list entry.
        for (int i = 0; response != null && i < response.getPropertyCount(); i++) {
            list.add(response.getProperty(i).toString());
        }
        return list;
    }

    /**
     * Streams url into file in 8 KB chunks; if a read or write fails, the partial file is deleted
     * and the error is rethrown.
     */
    static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Opened before the output file is created, so a failed connection leaves no file behind.
        InputStream input = connection.getInputStream();
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            // The finally block always closes both streams and disconnects, after any deletion in
            // the catch.
            output.close();
            input.close();
            connection.disconnect();
        }
    }

    class ThemeListTask extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            try {
                // Sends the mode prefix as the "name" parameter.
                return getList("get_themelist_bythemename", prefix);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> names) {
            if (names == null) {
                return;
            }
            for (String name : names) {
                // Skips names already on disk, so a local theme is not listed twice.
                if (!new File(themesPath, name + ".png").exists()) {
                    addTheme(name, true);
                }
            }
            // Refreshes the adapter with the extended static list, then refreshes the spinner
            // names.
            adapter.setItems(items);
            showNames();
        }
    }

    /**
     * Hands the names of the listed themes to ThemeTabActivity's spinner (shown in landscape).
     */
    private void showNames() {
        ArrayList<String> names = new ArrayList<>();
        names.add("Select Theme");
        for (ThemeItem item : items) {
            names.add(item.themeName);
        }
        // The first entry is a label, so spinner entry i + 1 is items entry i.
        ThemeTabActivity.themeAdapter.setNames(names);
    }

    class ThemeDownloadTask extends AsyncTask<Void, Void, Boolean> {
        String name;
        ThemeItem item;
        ArrayList<ThemeItem> themes;
        /**
         * Shown as non-cancellable for as long as the download runs.
         */
        ProgressDialog progressDialog;

        ThemeDownloadTask(String name, ThemeItem item, ArrayList<ThemeItem> themes) {
            this.name = name;
            this.item = item;
            this.themes = themes;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Downloading Themes..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Creates the Themes folder if it is missing; the result is not checked, so a
                // failure here shows up as a download error.
                new File(themesPath).mkdirs();
                // The frame first: a thumbnail on disk then always has its frame.
                String frame = name.replace("thumb_", "") + ".png";
                // Example: name "p_thumb_rose" gives the frame "p_rose.png" and the thumbnail
                // "p_thumb_rose.png".
                download(THEME_URL + frame, new File(themesPath, frame));
                download(THEME_URL + name + ".png", new File(themesPath, name + ".png"));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            if (success) {
                // Turns the entry into a local one that points at the saved file, just as addTheme
                // does for themes found on disk.
                item.needsDownload = false;
                item.thumbPath = "file://" + themesPath + "/" + name + ".png";
                adapter.setItems(themes);
            } else {
                // On failure the entry keeps needsDownload, so the user can try the download
                // again.
                Toast.makeText(context, "File Download Error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
