/*
 * Fills a pager of pageCount pages whose fragment type is fixed by the constructor's type. A type
 * of 0 puts a MusicFragment on every page, and any other value puts an AudioSelectFragment on
 * every page. Each page gets the same context, and POSITION_NONE makes all pages rebuild on
 * notifyDataSetChanged.
 */
package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class TabPagerAdapter extends FragmentStatePagerAdapter
{
    int type = 0;
    int pageCount;
    Context context;

    public TabPagerAdapter(FragmentManager fragmentManager, int pageCount, Context context, int type)
    {
        super(fragmentManager);
        this.context = context;
        this.type = type;
        this.pageCount = pageCount;
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position)
    {
        if (this.type == 0)
            return new MusicFragment(this.context);
        else
        return new AudioSelectFragment(this.context);
    }

    @Override
    public int getCount()
    {
        return this.pageCount;
    }
}
