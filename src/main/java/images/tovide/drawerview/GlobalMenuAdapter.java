/*
 * Backs the drawer's list of suggested apps. Each row shows an app name and an icon fetched from a
 * remote server by package name. A tap starts a click report in the background and opens the store
 * details page for that package. Items are replaced as a whole through setItems and read by
 * position, and row views are recycled with a view holder. The constructor also configures the
 * shared ImageLoader singleton that getView uses for icons.
 */
package images.tovide.drawerview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import top.app.moviemaker.anniversaryvideomaker.R;

public class GlobalMenuAdapter extends ArrayAdapter {

    private final List<MenuItem2> items = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Item clicks start activities from the context this adapter was made with.
     */
    private Context context;
    ImageLoader imageLoader;

    public GlobalMenuAdapter(Context context) {
        super(context, 0);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        initImageLoader();
    }

    /**
     * Sets up the process-wide ImageLoader with a weak-reference memory cache, memory and disk
     * caching, and RGB_565 bitmaps at two bytes per pixel instead of four. Images fade in over 400
     * ms. This runs from every adapter's constructor.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .defaultDisplayImageOptions(new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400)).build()).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    public MenuItem2 getMenuItem(int position) {
        return items.get(position);
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show until setItems is called again. An empty list clears the menu.
     */
    public void setItems(ArrayList<MenuItem2> items) {
        this.items.clear();
        for (int i = 0; i < items.size(); i++) {
            MenuItem2 item = items.get(i);
            this.items.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes if setItems puts it at another index.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        ViewHolder holder;

        // A fresh row is inflated, with its views cached in a ViewHolder tag, only when there is
        // no recycled view to reuse.
        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.item_global_menu, viewGroup, false);
            holder.container = (LinearLayout) v.findViewById(R.id.llGroup);
            holder.icon = (ImageView) v.findViewById(R.id.ivIcon);
            holder.label = (TextView) v.findViewById(R.id.tvLabel);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final MenuItem2 item = getMenuItem(position);
        holder.label.setText(item.name);
        imageLoader.displayImage("http://www.apps-catalog.example/applist/appicons/listsmallicon/" + item.packageName + ".png", holder.icon);
        // The listener is replaced on every bind, so a recycled row always acts on the item it
        // currently shows. The click report is started off the UI thread, and the store page opens
        // without waiting for it.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + item.packageName));
                new ClickCountTask(item.packageName).execute();
                context.startActivity(intent);
            }
        });
        return v;
    }


    private class ViewHolder {
        LinearLayout container;
        ImageView icon;
        TextView label;
    }

    /**
     * Reports one click for a package to a SOAP web service. The response and any I/O or parse
     * failure are discarded, so the task always yields null.
     */
    class ClickCountTask extends AsyncTask<Void, Void, String> {
        final StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        String packageName;

        public ClickCountTask(String packageName) {
            this.packageName = packageName;
        }

        protected String reportClick(Void... params) {
            // Relaxes StrictMode for this worker thread before the network call.
            StrictMode.setThreadPolicy(threadPolicy);
            String NAMESPACE = "ns_songlist";
            String URL = "http://www.apps-catalog.example/vm/ws_songlist.asmx";
            String SOAP_ACTION = NAMESPACE + "/clickcount_bypackagename";
            String METHOD = "clickcount_bypackagename";
            SoapObject request = new SoapObject(NAMESPACE, METHOD);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The timeout is in milliseconds, so the call can wait up to three minutes.
            int TIMEOUT = 180000;
            PropertyInfo pInfo = new PropertyInfo();
            pInfo.setName("packagename");
            pInfo.setValue(packageName);
            request.addProperty(pInfo);
            soapEnvelope.setOutputSoapObject(request);
            // Makes ksoap2 encode the request in its .NET service form.
            soapEnvelope.dotNet = true;
            try {
                new HttpTransportSE(URL, TIMEOUT).call(SOAP_ACTION, soapEnvelope);
            } catch (IOException e) {
            } catch (XmlPullParserException e) {
            }
            return null;
        }

        @Override
        protected String doInBackground(Void... params) {
            return reportClick(params);
        }
    }

    /**
     * One suggested app: its display name, the package name used for the icon and store links, and
     * its index in the full fetched list.
     */
    public static class MenuItem2 {
        public String name;
        public String packageName;
        public int position;

        private MenuItem2() {
        }

        public MenuItem2(String name, String packageName, int position) {
            this.name = name;
            this.packageName = packageName;
            this.position = position;
        }
    }
}
