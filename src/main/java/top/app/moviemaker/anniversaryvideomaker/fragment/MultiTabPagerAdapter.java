package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.content.Context;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.q;
import android.view.View;

import com.c.a.b.d_2;

/**
 * Page 0 lists photos; every later page shows album photos. Both get the same type and image
 * loader.
 */
public class MultiTabPagerAdapter extends q
{
    Context context;
    l fragmentManager;
    d_2 imageLoader;
    int pageCount;
    int type;

    public MultiTabPagerAdapter(l fragmentManager, int pageCount, Context context, d_2 imageLoader, int type)
    {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.context = context;
        this.pageCount = pageCount;
        this.imageLoader = imageLoader;
        this.type = type;
    }

    @Override
    public int a(Object object)
    {
        return -2;
    }

    @Override
    public void a(View container, int position, Object object)
    {
        super.a(container, position, object);
    }

    @Override
    public g a(int position)
    {
        // Any position other than 0 gives AlbumPhotosFragment, so extra pages repeat it.
        if (position == 0)
            return new PhotoListFragment(this.context, this.imageLoader, this.type);
        return new AlbumPhotosFragment(this.context, this.imageLoader, this.type);
    }

    @Override
    public int b()
    {
        return this.pageCount;
    }
}
