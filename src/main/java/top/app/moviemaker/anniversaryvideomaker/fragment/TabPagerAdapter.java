package top.app.moviemaker.anniversaryvideomaker.fragment;

import android.content.Context;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.q;

/**
 * All pages show the same fragment type, chosen by type.
 */
public class TabPagerAdapter extends q
{
    int type = 0;
    int pageCount;
    Context context;

    public TabPagerAdapter(l fragmentManager, int pageCount, Context context, int type)
    {
        super(fragmentManager);
        this.context = context;
        this.type = type;
        this.pageCount = pageCount;
    }

    @Override
    public int a(Object object)
    {
        return -2;
    }

    @Override
    public g a(int position)
    {
        // type 0 gives MusicFragment on every page and any other value gives AudioSelectFragment;
        // position is ignored.
        if (this.type == 0)
            return new MusicFragment(this.context);
        else
        return new AudioSelectFragment(this.context);
    }

    @Override
    public int b()
    {
        return this.pageCount;
    }
}
