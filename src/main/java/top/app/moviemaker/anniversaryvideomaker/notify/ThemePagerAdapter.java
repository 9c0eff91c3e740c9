/*
 * Supplies the pages of a ViewPager: position 0 lists square themes, 1 portrait themes, and every
 * later position a landscape fragment, each built with the shared context and image loader. The
 * page count comes from the caller, so any count above three only adds more landscape pages.
 */
package top.app.moviemaker.anniversaryvideomaker.notify;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ThemePagerAdapter extends FragmentStatePagerAdapter {

    int count;
    FragmentManager fragmentManager;
    Context context;
    ImageLoader imageLoader;

    public ThemePagerAdapter(FragmentManager fm, int pageCount, Context context, ImageLoader loader) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        this.count = pageCount;
        this.imageLoader = loader;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
        // all pages are destroyed and rebuilt through getItem.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment nextFragment = null;

        if (position == 0) {
            nextFragment = new SquareThemeFragment(context, imageLoader);
        } else if (position == 1) {
            nextFragment = new PortraitThemeFragment(context, imageLoader);
        } else {
            nextFragment = new LandscapeThemeFragment(context, imageLoader);
        }

        return nextFragment;
    }

    @Override
    public int getCount() {
        return count;
    }

}
