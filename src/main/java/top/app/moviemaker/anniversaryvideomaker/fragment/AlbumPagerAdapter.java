package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.content.Context;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.q;
import android.view.View;

import com.c.a.b.d_2;

/**
 * Every page gets a VideoListFragment sharing one context and image loader.
 */
public class AlbumPagerAdapter extends q
{
    Context context;
    int pageCount;
    d_2 imageLoader;

    public AlbumPagerAdapter(l fragmentManager, int pageCount, Context context, d_2 imageLoader)
    {
        super(fragmentManager);
        this.context = context;
        this.pageCount = pageCount;
        this.imageLoader = imageLoader;
    }

    @Override
    public int a(Object object)
    {
        return -2;
    }

    @Override
    public g a(int position)
    {
        // position is ignored; each call builds a new fragment.
        return new VideoListFragment(this.context, this.imageLoader);
    }

    @Override
    public void a(View container, int position, Object object)
    {
        super.a(container, position, object);
    }

    @Override
    public int b()
    {
        // The page count is fixed when the adapter is constructed.
        return this.pageCount;
    }
}
