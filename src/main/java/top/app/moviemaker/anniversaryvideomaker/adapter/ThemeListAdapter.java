/*
 * Lists theme cards from its own copy of a ThemeItem list, sizing each card from the stored image
 * mode and showing a download or done badge and a selection mark. The current choice lives in
 * static DeviceUtils fields shared with other code: selectedThemeTitle marks the chosen card, and
 * themePath is read once at construction into selectedTheme to place the done badge. A tap on the
 * chosen card clears the DeviceUtils choice; a tap on another card's thumbnail or title chooses
 * it, either at once or, when the second interstitial ad is loaded, after that ad is closed.
 * Choosing hands off to the ImageListFragment listener: selectTheme for themes on hand,
 * downloadTheme for themes that need downloading.
 */
package top.app.moviemaker.anniversaryvideomaker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.util.ArrayList;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.core.VideoMakerApplication;
import top.app.moviemaker.anniversaryvideomaker.fragment.ImageListFragment;
import top.app.moviemaker.anniversaryvideomaker.models.ThemeItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;
import top.app.moviemaker.anniversaryvideomaker.utils.PreferenceManager;

public class ThemeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Used for inflating layouts and for showing the interstitial ad.
     */
    private final Context context;
    ImageLoader imageLoader;
    ImageListFragment listener;
    String placeholderUri;
    /**
     * The adapter's own list; the constructor and setItems copy into it, so the caller's list is
     * not shared.
     */
    ArrayList<ThemeItem> items = new ArrayList<>();
    /**
     * cellWidth and cellHeight are overwritten by every onCreateViewHolder call and keep the last
     * mode's sizes.
     */
    int cellHeight = 0;
    /**
     * Set only by the constructor, from the name of the theme thumbnail file.
     */
    String selectedTheme = "";
    int cellWidth = 0;

    public ThemeListAdapter(ImageListFragment listener, Context context, ArrayList<ThemeItem> items, ImageLoader imageLoader) {
        this.context = context;
        this.items.addAll(items);
        this.imageLoader = imageLoader;
        this.listener = listener;
        // The applied theme's name is taken from its thumbnail file name
        if (DeviceUtils.themePath != null) {
            File file = new File(DeviceUtils.themePath);
            if (file.exists()) {
                // A thumbnail file named thumb_love_story.png yields love_story, the form bindItem
                // compares against.
                this.selectedTheme = file.getName().replace("thumb_", "").replace(".png", "");
            }
        }
        // A file URI under the app folder on external storage, loaded as the background image of
        // every card.
        this.placeholderUri = "file://" + Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name) + "/QyzxcTmp/frame_00001.jpg";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ThemeViewHolder themeViewHolder;
        // getItemViewType returns 1 for every position, so the holder below is what is always
        // built.
        if (viewType != 1) {
            return null;
        }
        View view = LayoutInflater.from(this.context).inflate(R.layout.row_card_themelist, parent, false);
        themeViewHolder = new ThemeViewHolder(view);
        themeViewHolder.cardView = (CardView) view.findViewById(R.id.card_view);
        themeViewHolder.contentLayout = (LinearLayout) view.findViewById(R.id.llCard);
        themeViewHolder.selectionIcon = (ImageView) view.findViewById(R.id.ivSelection);
        // The mode picks the card size; any value other than square or portrait takes the last
        // branch.
        String imageMode = PreferenceManager.getImageMode();
        if (imageMode.equals("square")) {
            // Square cards span the screen less 16dp; at density 3 on a 1080px screen that is
            // 1032px on each side with 24px margins.
            this.cellWidth = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(16);
            this.cellHeight = this.cellWidth;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.cellWidth, this.cellWidth);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.setMargins(DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8));
            themeViewHolder.cardView.setLayoutParams(layoutParams);
            // The content fills the resized card.
            themeViewHolder.contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else if (imageMode.equals("portrait")) {
            // Portrait cards are narrower than tall: at density 3 on a 1080px screen, 840px wide
            // and 1140px tall, centred by 120px on each side.
            this.cellWidth = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(80);
            this.cellHeight = DeviceUtils.getScreenWidth() + DeviceUtils.dpToPx(20);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.cellWidth, this.cellHeight);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            int sideMargin = (DeviceUtils.getScreenWidth() - this.cellWidth) / 2;
            layoutParams.setMargins(sideMargin, DeviceUtils.dpToPx(8), sideMargin, 0);
            themeViewHolder.cardView.setLayoutParams(layoutParams);
            themeViewHolder.contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            // Here cellHeight is passed as the card's width and cellWidth as its height; on a
            // 1080x1920 screen at density 3 that makes a card 780px wide and 1680px tall, with
            // 150px side margins.
            this.cellWidth = DeviceUtils.getScreenHeight() - DeviceUtils.dpToPx(80);
            this.cellHeight = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(100);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.cellHeight, this.cellWidth);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.setMargins(DeviceUtils.dpToPx(50), DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(50), DeviceUtils.dpToPx(8));
            themeViewHolder.cardView.setLayoutParams(layoutParams);
            themeViewHolder.contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        themeViewHolder.backgroundImage = (ImageView) view.findViewById(R.id.ivBCard);
        themeViewHolder.thumbImage = (ImageView) view.findViewById(R.id.ivCard);
        // The thumbnail, frame and title all send taps to onClick; the action button gets no
        // listener.
        themeViewHolder.thumbImage.setOnClickListener(this);
        themeViewHolder.actionLayout = (LinearLayout) view.findViewById(R.id.llBtnCard);
        themeViewHolder.actionButton = (ImageButton) view.findViewById(R.id.ivBtnCard);
        themeViewHolder.cardFrame = (FrameLayout) view.findViewById(R.id.flCard);
        themeViewHolder.cardFrame.setOnClickListener(this);
        themeViewHolder.titleText = (TextView) view.findViewById(R.id.tvCard);
        themeViewHolder.titleText.setOnClickListener(this);
        return themeViewHolder;
    }

    // Binding for view type 2, which has nothing to set up
    private void prepareHolder(ThemeViewHolder themeViewHolder) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;
        // Type 1 is the only type returned, so bindItem runs for every row.
        if (getItemViewType(position) == 1) {
            bindItem(position, themeViewHolder);
        } else if (getItemViewType(position) == 2) {
            prepareHolder(themeViewHolder);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setItems(ArrayList<ThemeItem> newItems) {
        // A fresh list is filled so later changes to the caller's list do not reach the adapter.
        this.items = new ArrayList<>();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    private void bindItem(int position, ThemeViewHolder themeViewHolder) {
        com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        this.imageLoader.displayImage(this.items.get(position).thumbPath.toString(), themeViewHolder.thumbImage, options);
        // Every card's background shows the same placeholder image.
        this.imageLoader.displayImage(this.placeholderUri, themeViewHolder.backgroundImage, options);
        // Needing a download shows the download icon; the selected-theme check below may replace
        // it.
        if (this.items.get(position).needsDownload) {
            themeViewHolder.actionLayout.setVisibility(View.VISIBLE);
            themeViewHolder.actionButton.setImageResource(R.drawable.ic_file_download);
        } else {
            themeViewHolder.actionLayout.setVisibility(View.INVISIBLE);
        }
        // The title drops .png and thumb_, uppercases the first letter and turns underscores into
        // spaces: thumb_love_story.png gives Love story. An empty name after stripping makes
        // charAt(0) throw StringIndexOutOfBoundsException.
        String name = this.items.get(position).themeName.replace(".png", "");
        StringBuilder sb = new StringBuilder();
        sb.append(Character.toUpperCase(name.replace("thumb_", "").charAt(0)));
        sb.append(name.replace("thumb_", "").substring(1).replace("_", " "));
        String title = sb.toString();
        // The done badge wins over the download badge for the theme named in selectedTheme,
        // compared ignoring case.
        if (this.selectedTheme.equalsIgnoreCase(name.replace("thumb_", ""))) {
            themeViewHolder.actionLayout.setVisibility(View.VISIBLE);
            themeViewHolder.actionButton.setImageResource(R.drawable.ic_done);
        } else if (!this.items.get(position).needsDownload) {
            themeViewHolder.actionLayout.setVisibility(View.INVISIBLE);
        }
        // selectedThemeTitle holds the title text of the chosen card, as set in onClick, so it is matched
        // against the displayed title.
        if (title.equalsIgnoreCase(DeviceUtils.selectedThemeTitle)) {
            themeViewHolder.selectionIcon.setVisibility(View.VISIBLE);
        } else {
            themeViewHolder.selectionIcon.setVisibility(View.GONE);
        }
        // Reset on every bind so a reused holder always shows its content.
        themeViewHolder.contentLayout.setVisibility(View.VISIBLE);
        themeViewHolder.titleText.setText(title);
        // Each clickable view carries the holder so onClick can reach the row and its views.
        themeViewHolder.thumbImage.setTag(themeViewHolder);
        themeViewHolder.actionButton.setTag(themeViewHolder);
        themeViewHolder.titleText.setTag(themeViewHolder);
        themeViewHolder.thumbImage.setTag(themeViewHolder);
        themeViewHolder.selectionIcon.setTag(themeViewHolder);
        themeViewHolder.cardFrame.setTag(themeViewHolder);
    }

    @Override
    public void onClick(View view) {
        // Every view wired to this listener was tagged with its holder in bindItem.
        final ThemeViewHolder themeViewHolder = (ThemeViewHolder) view.getTag();
        int id = view.getId();
        // A tap on the selected card clears the selection; a tap on another card chooses it
        if (("" + themeViewHolder.titleText.getText()).equalsIgnoreCase(DeviceUtils.selectedThemeTitle)) {
            // Clearing hides only this card's mark and leaves selectedTheme as it is, so the done
            // badge set at construction stays.
            DeviceUtils.selectedThemeTitle = null;
            themeViewHolder.selectionIcon.setVisibility(View.GONE);
            DeviceUtils.themePath = null;
            DeviceUtils.filterIndex = -1;
        } else if (id == R.id.ivCard || id == R.id.tvCard) {
            // If interstitialTwo.isLoaded(), the choice waits for the listener's onAdClosed(), and
            // the return stops it from also running right away below.
            if (VideoMakerApplication.interstitialTwo.isLoaded()) {
                VideoMakerApplication.showAdmobInterstitialTwo(this.context);
                // A new listener replaces the old one on each tap and holds this holder, so the
                // closing ad acts on the card tapped last.
                VideoMakerApplication.interstitialTwo.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // A new ad is requested right after closing so a later tap can show one
                        // again.
                        VideoMakerApplication.interstitialTwo.loadAd(new AdRequest.Builder().build());
                        themeViewHolder.selectionIcon.setVisibility(View.VISIBLE);
                        // The row is looked up when the ad closes, through getLayoutPosition, not
                        // when it was tapped.
                        if (!ThemeListAdapter.this.items.get(themeViewHolder.getLayoutPosition()).needsDownload) {
                            DeviceUtils.selectedThemeTitle = "" + themeViewHolder.titleText.getText();
                            // The choice is recorded by title, and the listener gets thumbPath
                            // with every _thumb removed.
                            ThemeListAdapter.this.listener.selectTheme("" + ThemeListAdapter.this.items.get(themeViewHolder.getLayoutPosition()).thumbPath.replace("_thumb", ""));
                        } else if (ThemeListAdapter.this.items.get(themeViewHolder.getLayoutPosition()).needsDownload) {
                            // Themes that need downloading leave selectedThemeTitle unset; the
                            // listener gets the lowercased name without " Theme", the row position
                            // and the adapter's list.
                            ThemeListAdapter.this.listener.downloadTheme(ThemeListAdapter.this.items.get(themeViewHolder.getLayoutPosition()).themeName.replace(" Theme", "").toLowerCase(), themeViewHolder.getLayoutPosition(), ThemeListAdapter.this.items);
                        }
                    }
                });
                return;
            }
            // The previously chosen card's mark stays until that card is rebound, since no notify
            // call is made here.
            themeViewHolder.selectionIcon.setVisibility(View.VISIBLE);
            if (!this.items.get(themeViewHolder.getLayoutPosition()).needsDownload) {
                DeviceUtils.selectedThemeTitle = "" + themeViewHolder.titleText.getText();
                this.listener.selectTheme("" + this.items.get(themeViewHolder.getLayoutPosition()).thumbPath.replace("_thumb", ""));
            } else if (this.items.get(themeViewHolder.getLayoutPosition()).needsDownload) {
                this.listener.downloadTheme(this.items.get(themeViewHolder.getLayoutPosition()).themeName.replace(" Theme", "").toLowerCase(), themeViewHolder.getLayoutPosition(), this.items);
            }
        }
    }


    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView backgroundImage;
        ImageView thumbImage;
        LinearLayout actionLayout;
        ImageButton actionButton;
        LinearLayout contentLayout;
        FrameLayout cardFrame;
        TextView titleText;
        ImageView selectionIcon;

        public ThemeViewHolder(View v) {
            super(v);
        }
    }

}
