package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.content.Context;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.q;

import com.c.a.b.d_2;

public class SinglePagerAdapter extends q
{
    Context context;
    int pageCount;
    d_2 imageLoader;

    public SinglePagerAdapter(l fragmentManager, int pageCount, Context context, d_2 imageLoader)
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
        // Only position 0 has a fragment. Other positions return null, so the count must stay at
        // one.
        if (position == 0)
            return new ImageListFragment(this.context, this.imageLoader);
        return null;
    }

    @Override
    public int b()
    {
        // Always one page.
        return 1;
    }
}
