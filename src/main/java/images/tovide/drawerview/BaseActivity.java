/*
 * Wraps the layout given to setContentView in a navigation drawer. After normal inflation it finds
 * the toolbar and shows the menu icon. When isDrawerEnabled allows, it builds the drawer around
 * the content with a GlobalMenuView inside, then fills that menu.
 */
package images.tovide.drawerview;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {

    protected DrawerLayout drawerLayout;
    GlobalMenuView globalMenu;
    Toolbar toolbar;

    /**
     * Runs only after the toolbar lookup, because getToolbar is handed to the builder so that the
     * toolbar's navigation icon toggles the drawer.
     */
    private void setupDrawer() {
        globalMenu = new GlobalMenuView(this);
        globalMenu.setOnHeaderClickListener(this);
        drawerLayout = DrawerBuilderFactory.newBuilder(this)
                .setLayoutRes(R.layout.drawer_root)
                .setDrawerView(globalMenu)
                .setDrawerWidth(DeviceUtils.dpToPx(300))
                .setToolbar(getToolbar()).build();
    }

    protected void showNavigationIcon() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_menu_white);
        }
    }

    protected boolean isDrawerEnabled() {
        return true;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    protected void populateMenu() {
        globalMenu.populate();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        toolbar = (Toolbar) findViewById(R.id.maintoolbar);
        showNavigationIcon();
        // Subclasses can return false from isDrawerEnabled to keep the plain layout. populateMenu
        // must follow setupDrawer because globalMenu is only created there.
        if (isDrawerEnabled()) {
            setupDrawer();
            populateMenu();
        }
    }
}
