/*
 * Binds ThemeItem cards into a RecyclerView, sizing each card from the screen width by category
 * ("square", "portrait" or anything else) and switching each row between a download button, a done
 * mark for the applied theme, and a selection icon. The constructor copies the list and derives
 * the applied theme's name from DeviceUtils.themePath; setItems replaces the copy and redraws.
 * Taps return through onClick using the row position stored as a view tag: a downloaded thumbnail
 * becomes the shared selection and is reported to NotifyThemeListActivity, while the download
 * button asks that activity to download the theme.
 */
package top.app.moviemaker.anniversaryvideomaker.notify;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.models.ThemeItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

public class ThemeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    ArrayList<ThemeItem> items;
    ImageLoader imageLoader;
    /**
     * selectedName is the applied theme's bare name, compared with each row in bindCard; it stays
     * "" when no theme file exists.
     */
    String category, selectedName;
    private final Context context;

    public ThemeListAdapter(Context ctx, ArrayList<ThemeItem> items, ImageLoader loader, String category) {
        // The adapter keeps its own list, so later changes to the caller's list only show after
        // setItems, though the ThemeItem objects themselves are shared.
        this.items = new ArrayList<>();
        this.selectedName = "";
        this.context = ctx;
        this.items.addAll(items);
        this.imageLoader = loader;
        this.category = category;
        if (DeviceUtils.themePath != null) {
            File f = new File(DeviceUtils.themePath);
            if (f.exists()) {
                // For example, a file named "thumb_p_love_story.png" gives "p_love_story", which
                // bindCard matches regardless of case.
                selectedName = f.getName().replace("thumb_", "").replace(".png", "");
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // every row is a theme card
        return 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ThemeCardHolder cardHolder = null;
        View itemView;

        switch (viewType) {
            case 1:

                itemView = LayoutInflater.from(context).inflate(R.layout.row_card_themelist, parent, false);
                cardHolder = new ThemeCardHolder(itemView);
                cardHolder.cardView = (CardView) itemView.findViewById(R.id.card_view);
                cardHolder.cardLayout = (LinearLayout) itemView.findViewById(R.id.llCard);


                if (category.equals("square")) {
                    // Screen width minus 16 dp, plus the 8 dp margin on each side, fills the width
                    // exactly; the equal height makes the card square.
                    int imageWidth = DeviceUtils.getScreenWidth() - (DeviceUtils.dpToPx(16));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    params.setMargins(DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8));
                    cardHolder.cardView.setLayoutParams(params);

                    // CardView is a FrameLayout, so its child takes FrameLayout params; this makes
                    // the inner layout fill the resized card.
                    cardHolder.cardLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                } else if (category.equals("portrait")) {
                    // The card is 80 dp narrower than the screen and 20 dp taller than the screen
                    // width, and sideSpace splits the gap: if dpToPx(80) is 240 on a 1080 px
                    // screen, the card is 840 px wide with 120 px on each side.
                    int imageWidth = DeviceUtils.getScreenWidth() - (DeviceUtils.dpToPx(80));
                    int imageHeight = DeviceUtils.getScreenWidth() + DeviceUtils.dpToPx(20);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    int sideSpace = (DeviceUtils.getScreenWidth() - imageWidth) / 2;
                    params.setMargins(sideSpace, DeviceUtils.dpToPx(8), sideSpace, 0);
                    cardHolder.cardView.setLayoutParams(params);

                    cardHolder.cardLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                } else {
                    // Any other category gets a full-width card that is 100 dp shorter than the
                    // screen width.
                    int imageWidth = DeviceUtils.getScreenWidth() - (DeviceUtils.dpToPx(16));
                    int imageHeight = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(100);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    params.setMargins(DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8));
                    cardHolder.cardView.setLayoutParams(params);

                    cardHolder.cardLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                }


                cardHolder.thumbnail = (ImageView) itemView.findViewById(R.id.ivCard);
                cardHolder.selectionIcon = (ImageView) itemView.findViewById(R.id.ivSelection);
                // The adapter handles clicks for both views itself and tells them apart by id in
                // onClick.
                cardHolder.thumbnail.setOnClickListener(this);

                cardHolder.downloadLayout = (LinearLayout) itemView.findViewById(R.id.llBtnCard);
                cardHolder.downloadButton = (ImageButton) itemView.findViewById(R.id.ivBtnCard);
                cardHolder.downloadButton.setOnClickListener(this);

                cardHolder.titleText = (TextView) itemView.findViewById(R.id.tvCard);

                break;

            default:

                break;
        }
        return cardHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {

            case 1:
                bindCard(position, (ThemeCardHolder) holder);
                break;

            case 2:
                bindEmptyRow((ThemeCardHolder) holder);
                break;
        }
    }

    private void bindEmptyRow(ThemeCardHolder holder) {

    }

    private void bindCard(int position, ThemeCardHolder holder) {
        // Thumbnails are cached in memory and on disk and decoded as RGB_565, which uses two bytes
        // per pixel and has no alpha; the placeholder while loading is transparent.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent)
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Rows are recycled, so each branch sets the download layout's visibility itself instead
        // of relying on a previous row's state.
        if (items.get(position).needsDownload) {
            imageLoader.displayImage(items.get(position).thumbPath.toString(), holder.thumbnail, options);
            holder.downloadLayout.setVisibility(View.VISIBLE);
            holder.downloadButton.setImageResource(R.drawable.ic_file_download);
        } else {
            holder.downloadLayout.setVisibility(View.INVISIBLE);
            imageLoader.displayImage("file://" + items.get(position).thumbPath.toString(), holder.thumbnail, options);
        }

        String name = items.get(position).themeName.replace(".png", "");
        // The applied theme's row shows the done mark even when it would otherwise be hidden,
        // overriding the download state set above.
        if (selectedName.equalsIgnoreCase(name.replace("thumb_", ""))) {
            holder.downloadLayout.setVisibility(View.VISIBLE);
            holder.downloadButton.setImageResource(R.drawable.ic_done);
        } else {
            if (!items.get(position).needsDownload) {
                holder.downloadLayout.setVisibility(View.INVISIBLE);
            }
        }

        // The icon follows the static index set in onClick, so at most one row on the page shows
        // it.
        if (NotifyThemeListActivity.selectedPosition == position) {
            holder.selectionIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectionIcon.setVisibility(View.GONE);
        }

        // Example: "p_love_story" drops its two-character prefix, uppercases the next letter and
        // turns underscores into spaces, giving "Love story"; the bare name needs at least three
        // characters.
        holder.titleText.setText(Character.toUpperCase(name.replace("thumb_", "").substring(2).charAt(0)) + name.replace("thumb_", "").substring(3).replace("_", " "));

        // Tags hold the row position as text; onClick parses them back with Integer.parseInt.
        holder.thumbnail.setTag("" + position);
        holder.downloadButton.setTag("" + position);

    }

    // View Holders
    public static class ThemeCardHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        LinearLayout cardLayout, downloadLayout;
        ImageView thumbnail, selectionIcon;
        ImageButton downloadButton;
        TextView titleText;

        public ThemeCardHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Copies the list again and redraws every row; the fragments' refresh receivers call this
     * after updating an item.
     */
    public void setItems(ArrayList<ThemeItem> items) {
        this.items = new ArrayList<>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ivCard:


                // Only downloaded themes can be selected; the activity gets thumbPath without
                // ".png", and the full redraw moves the selection icon from the old row to the new
                // one.
                int pos = Integer.parseInt(v.getTag() + "");
                if (!items.get(pos).needsDownload) {
                    NotifyThemeListActivity.selectedPosition = pos;
                    ((NotifyThemeListActivity) context).updateNextButton(items.get(pos).thumbPath.replace(".png", ""));
                    notifyDataSetChanged();
                }
                break;
            case R.id.ivBtnCard:

                int itemPos = Integer.parseInt(v.getTag() + "");
                if (items.get(itemPos).needsDownload) {

                    // Example: "Love Theme" becomes "love". The position passed is this adapter's
                    // index, which matches the owning fragment's filtered list because the adapter
                    // copies that list in order.
                    String theme = items.get(itemPos).themeName.replace(" Theme", "").toLowerCase();
                    ((NotifyThemeListActivity) context).downloadTheme(theme, itemPos);
                }
                break;
        }
    }
}
