/*
 * Shows one image per theme effect and, on a tap, makes that theme the app-wide choice and starts
 * image rendering. The tap shows the edit menu and hides the sub menu in VideoMakerActivity,
 * clears the application's selected items, and stores and saves the chosen EffectItem. It then
 * notifies the optional listener and shows a progress dialog that cannot be cancelled.
 * ServicePoller then reschedules itself on the shared Handler until ImageCreatorService reports
 * finished, and at that point it closes the dialog and starts the service with the saved theme.
 * The progressDialog field is shared between the click handler and the poller.
 */
package top.app.moviemaker.anniversaryvideomaker.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import top.app.moviemaker.anniversaryvideomaker.ImageCreatorService;
import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.VideoMakerActivity;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.theme.EffectItem;

public class EffectAdapter extends RecyclerView.Adapter {

    Context context;
    List<EffectItem> items;
    LayoutInflater inflater;
    SelectionListener listener;
    ProgressDialog progressDialog;
    /**
     * A Handler made with no arguments is bound to the looper of the thread that builds the
     * adapter, so the poller runs on that thread.
     */
    Handler handler = new Handler();
    private VideoMakerApplication application = VideoMakerApplication.getInstance();
    private ArrayList<String> mediaPaths;
    /**
     * One Runnable instance is reposted on each round rather than a new one being created.
     */
    Runnable servicePoller = new ServicePoller();

    public EffectAdapter(Context context, List<EffectItem> items, SelectionListener listener) {
        this.listener = listener;
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mediaPaths = application.getMediaPaths();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindEffect((EffectViewHolder) viewHolder, position);
    }

    /**
     * The click handler captures the position from bind time and reads that entry from items.
     */
    public void bindEffect(EffectViewHolder holder, final int position) {
        holder.effectImage.setImageDrawable(context.getResources().getDrawable(items.get(position).getDrawableId()));
        holder.effectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoMakerActivity.editMenu.setVisibility(View.VISIBLE);
                VideoMakerActivity.subMenu.setVisibility(View.GONE);
                application.selectedItems.clear();
                application.selectedTheme = items.get(position);
                // The theme's string form is saved, and the poller later reads it back with
                // getSavedTheme for the service intent.
                application.saveTheme(application.selectedTheme.toString());
                if (listener != null) {
                    listener.onEffectSelected();
                }
                // Each tap builds a new dialog and stores it in the shared field, and the poller
                // closes whichever dialog the field holds when the service is ready.
                progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please wait...");
                progressDialog.show();
                // The first readiness check runs 100 ms after the tap.
                handler.postDelayed(servicePoller, 100);
            }
        });
    }

    public EffectViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new EffectViewHolder(inflater.inflate(R.layout.cardview_effect, parent, false));
    }

    /**
     * Called after the new theme is stored and before the progress dialog appears.
     */
    public interface SelectionListener extends Serializable {
        void onEffectSelected();
    }

    public class EffectViewHolder extends RecyclerView.ViewHolder {
        private ImageView effectImage;

        public EffectViewHolder(View itemView) {
            super(itemView);
            effectImage = (ImageView) itemView.findViewById(R.id.image_effect);
        }
    }

    // polls every 100 ms until the image service is ready, then starts it with the chosen theme
    class ServicePoller implements Runnable {
        @Override
        public void run() {
            // Both the finished flag and a dialog are required before the service starts. For
            // example, if finished becomes true 350 ms after the tap, the checks at 100, 200 and
            // 300 ms fail and the service starts at about 400 ms.
            if (ImageCreatorService.finished && progressDialog != null) {
                progressDialog.dismiss();
                Intent intent = new Intent(context, ImageCreatorService.class);
                intent.putExtra("selected_theme", application.getSavedTheme());
                context.startService(intent);
            } else {
                // While the service is not ready, the poller checks again every 100 ms with no
                // limit on the number of tries.
                handler.postDelayed(servicePoller, 100);
            }
        }
    }
}
