/*
 * Builds the pager's pages from a page count and an album index. getItem chooses the fragment type
 * by position, and every page gets the same context, image loader and album index, all fixed in
 * the constructor. POSITION_NONE from getItemPosition makes the pager drop and recreate every page
 * whenever notifyDataSetChanged is called.
 */
package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Page 0 lists photos; every later page shows album photos. Both get the same album index and
 * image loader.
 */
public class MultiTabPagerAdapter extends FragmentStatePagerAdapter
{
    Context context;
    FragmentManager fragmentManager;
    ImageLoader imageLoader;
    int pageCount;
    int albumIndex;

    public MultiTabPagerAdapter(FragmentManager fragmentManager, int pageCount, Context context, ImageLoader imageLoader, int albumIndex)
    {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.context = context;
        this.pageCount = pageCount;
        this.imageLoader = imageLoader;
        this.albumIndex = albumIndex;
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(View container, int position, Object object)
    {
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position)
    {
        // Any position other than 0 yields an AlbumPhotosFragment. With pageCount 3, for example,
        // page 0 is the photo list and pages 1 and 2 are both album photo pages.
        if (position == 0)
            return new PhotoListFragment(this.context, this.imageLoader, this.albumIndex);
        return new AlbumPhotosFragment(this.context, this.imageLoader, this.albumIndex);
    }

    @Override
    public int getCount()
    {
        return this.pageCount;
    }
}
