/*
 * Supplies the pager with pageCount pages, each a new VideoListFragment built with the same
 * context and image loader, through an adapter that saves fragment state. Returning POSITION_NONE
 * from getItemPosition makes the pager treat every page as changed on notifyDataSetChanged, so all
 * pages are rebuilt.
 */
package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumPagerAdapter extends FragmentStatePagerAdapter
{
    Context context;
    int pageCount;
    ImageLoader imageLoader;

    public AlbumPagerAdapter(FragmentManager fragmentManager, int pageCount, Context context, ImageLoader imageLoader)
    {
        super(fragmentManager);
        this.context = context;
        this.pageCount = pageCount;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position)
    {
        // The position is ignored, so every page is an identical video list, and a new fragment is
        // built each time the pager asks for one.
        return new VideoListFragment(this.context, this.imageLoader);
    }

    @Override
    public void destroyItem(View container, int position, Object object)
    {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount()
    {
        return this.pageCount;
    }
}
