/*
 * Presents a single page, an ImageListFragment built from the stored context and image loader.
 * getCount returns 1 whatever pageCount holds, and POSITION_NONE makes that page be recreated on
 * each notifyDataSetChanged.
 */
package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SinglePagerAdapter extends FragmentStatePagerAdapter
{
    Context context;
    int pageCount;
    ImageLoader imageLoader;

    public SinglePagerAdapter(FragmentManager fragmentManager, int pageCount, Context context, ImageLoader imageLoader)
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
        if (position == 0)
            return new ImageListFragment(this.context, this.imageLoader);
        return null;
    }

    @Override
    public int getCount()
    {
        return 1;
    }
}
