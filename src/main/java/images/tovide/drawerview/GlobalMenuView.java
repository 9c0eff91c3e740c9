/*
 * A drawer menu list with a header of fixed actions above a list of suggested apps that are not
 * installed on the device. populate is called after construction. It adds the header and attaches
 * a GlobalMenuAdapter, and when the network is up it starts AppListLoader. AppListLoader fetches
 * the app list off the UI thread, drops installed packages and hands the rest to the adapter.
 * Header clicks go first to the listener registered with setOnHeaderClickListener, then start the
 * matching screen or intent.
 */
package images.tovide.drawerview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.activity.DraftActivity;
import top.app.moviemaker.anniversaryvideomaker.applist.AppListConfig;
import top.app.moviemaker.anniversaryvideomaker.applist.AppListFetcher;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

public class GlobalMenuView extends ListView implements View.OnClickListener {

    private static Context context;
    private GlobalMenuAdapter adapter;
    LinearLayout draftItem, shareItem, themesItem, rateItem, moreItem;
    private GlobalMenuView.OnGlobalMenuHeaderClickListener headerClickListener;
    ArrayList<GlobalMenuAdapter.MenuItem2> apps;

    public GlobalMenuView(Context context) {
        super(context);
        this.context = context;
        configureList();
    }

    /**
     * getPackageInfo throws when the package is absent, so any exception counts as not installed.
     */
    private boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void configureList() {
        this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.setDivider(getResources().getDrawable(R.drawable.setting_more));
        // A zero divider height keeps the divider drawable from taking any space between rows.
        this.setDividerHeight(0);
        this.setBackgroundColor(Color.WHITE);
    }

    private void setupAdapter() {
        adapter = new GlobalMenuAdapter(getContext());
        setAdapter(adapter);
    }

    private void addHeaderItems() {
        setHeaderDividersEnabled(true);
        View header = LayoutInflater.from(getContext()).inflate(R.layout.view_global_menu_header, null);
        draftItem = (LinearLayout) header.findViewById(R.id.lldraft);
        draftItem.setOnClickListener(this);
        themesItem = (LinearLayout) header.findViewById(R.id.llgetthemes);
        themesItem.setOnClickListener(this);
        rateItem = (LinearLayout) header.findViewById(R.id.llrateus);
        rateItem.setOnClickListener(this);
        moreItem = (LinearLayout) header.findViewById(R.id.llmorebydeveloper);
        moreItem.setOnClickListener(this);
        shareItem = (LinearLayout) header.findViewById(R.id.lltellafriend);
        shareItem.setOnClickListener(this);
        this.addHeaderView(header);
    }

    public void populate() {
        // The header is added before the adapter is set, an order that ListView requires on older
        // Android versions.
        addHeaderItems();
        setupAdapter();
        // Without a network the app list stays empty and only the header rows show.
        if (DeviceUtils.isNetworkAvailable(context))
            new AppListLoader().execute();
    }


    public void onClick(View v) {
        // Nothing happens unless a header listener was registered. The listener is told first,
        // then the clicked row's own action runs.
        if (headerClickListener != null) {
            headerClickListener.onGlobalMenuHeaderClick(v);
            if (v.equals(draftItem)) {
                context.startActivity(new Intent(context, DraftActivity.class));
            } else if (v.equals(shareItem)) {
                String message = "Create your Video Story By - http://play.google.com/store/apps/details?id=" + getContext().getPackageName();
                // Any failure to show the share chooser is dropped silently.
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " : ");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                    getContext().startActivity(Intent.createChooser(sharingIntent, "Share App Link..."));
                } catch (Exception e) {
                }
            } else if (v.equals(themesItem)) {
                // no action for this item
            } else if (v.equals(rateItem)) {
                // Opens the store page for a fixed package id, not for getContext's package name.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=top.app.moviemaker.anniversaryvideomaker")));
            } else if (v.equals(moreItem)) {
                Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                }
            }
        }
    }

    public void setOnHeaderClickListener(BaseActivity listener) {
        // The activity passed in must implement OnGlobalMenuHeaderClickListener, or this cast
        // throws ClassCastException.
        headerClickListener = (OnGlobalMenuHeaderClickListener) listener;
    }

    public interface OnGlobalMenuHeaderClickListener {
        void onGlobalMenuHeaderClick(View v);
    }

    public class AppListLoader extends AsyncTask<Void, Object, Boolean> {
        public Boolean loadApps(Void... params) {
            // Runs on a worker thread. It stores the fetched list in AppListConfig and builds apps
            // from it, returning false when the fetch gives null.
            AppListConfig.appList = new AppListFetcher().fetchAppList();
            apps = new ArrayList<>();
            String[] fields;
            if (AppListConfig.appList == null)
                return false;
            for (int i = 0; i < AppListConfig.appList.length; i++) {
                // Each entry is comma-separated, with the package name first and the display name
                // second. The index in the full list, not in apps, is kept as position. For
                // example, if entry 0 is installed and entry 1 is not, apps gets one item with
                // position 1.
                fields = AppListConfig.appList[i].toString().split(",");
                if (!isInstalled(fields[0])) {
                    apps.add(new GlobalMenuAdapter.MenuItem2(fields[1], fields[0], i));
                }
            }
            return true;
        }

        @SuppressLint("WrongConstant")
        protected void onAppsLoaded(Boolean result) {
            // Runs on the UI thread; a failed or empty result leaves whatever items the adapter
            // already holds.
            if (result && apps.size() > 0) {
                adapter.setItems(apps);
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            return loadApps(params);
        }

        @Override
        @SuppressLint("WrongConstant")
        protected void onPostExecute(Boolean result) {
            onAppsLoaded(result);
        }

        /**
         * Records this app's package name in AppListConfig before the background fetch, falling
         * back to a fixed string if the lookup throws.
         */
        protected void onPreExecute() {
            try {
                AppListConfig.appPackageName = context.getPackageName();
            } catch (Exception e) {
                AppListConfig.appPackageName = "android.support.v4";
            }
        }
    }

}
