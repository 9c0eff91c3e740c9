/*
 * Builds a DrawerLayout and splices it into an activity's view tree, so the existing content sits
 * in the drawer's first child and a supplied drawer view sits in its second. Callers chain setters
 * on a DrawerBuilder and then call build. build creates or inflates the layout, reparents the
 * content, makes the toolbar's navigation click open or close the start drawer, and adds the
 * drawer view. build must run after the activity's content has been set, because it moves the
 * first child of the content root.
 */
package images.tovide.drawerview;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DrawerBuilderFactory {
    public static DrawerBuilder newBuilder(Activity activity) {
        return new DrawerBuilder(activity);
    }


    public static class DrawerBuilder {

        private Activity activity;
        private View drawerView;
        private int layoutRes;
        private int drawerWidth;
        private DrawerLayout.DrawerListener drawerListener;
        private Toolbar toolbar;

        /**
         * Blocks construction without an activity, which every build step reads.
         */
        private DrawerBuilder() {
            throw new RuntimeException("Not supported. Use DrawerBuilder(Activity activity) instead.");
        }

        public DrawerBuilder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Attach DrawerLayout to the content.
         */
        private void attachToContent(DrawerLayout drawerLayout) {
            // Child 0 of the content root is the layout set by setContentView. It is detached
            // before being added to the drawer's content child, because a view can have only one
            // parent. The drawer then takes its place, filling the root.
            ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
            ViewGroup content = (ViewGroup) drawerLayout.getChildAt(0);
            View appContent = root.getChildAt(0);
            root.removeView(appContent); // remove actual content
            content.addView(appContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(drawerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * Create the DrawerLayout by inflate param provide layout.
         * If no layout is provided, a default drawer will be created.
         *
         * @return DrawerLayout
         */
        private DrawerLayout createDrawerLayout() {
            // A nonzero resource is inflated as is. Its root must be a DrawerLayout whose first
            // two children are ViewGroups, because attachToContent and attachDrawerView cast them.
            if (layoutRes != 0) {
                return (DrawerLayout) LayoutInflater.from(activity).inflate(layoutRes, null);
            } else {
                // In this path drawerWidth is read as dp, with 240 when unset, and scaled by the
                // system density. For example, 300 at density 2.0 gives 600 px.
                int width = drawerWidth !=0 ? drawerWidth : 240;
                // Default Drawer Layout
                DrawerLayout drawerLayout = new DrawerLayout(activity);
                FrameLayout content = new FrameLayout(activity);
                FrameLayout drawer = new FrameLayout(activity);
                float scale = Resources.getSystem().getDisplayMetrics().density;
                int dpWidthInPx = (int) (width * scale);
                drawerLayout.addView(content, new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT,
                        DrawerLayout.LayoutParams.MATCH_PARENT));
                drawerLayout.addView(drawer, new DrawerLayout.LayoutParams(dpWidthInPx,
                        DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START));
                return drawerLayout;
            }
        }

        /**
         * Bind listener to menu icon to toggle drawer.
         */
        private void setupNavigationClick(final DrawerLayout drawerLayout) {
            // Without a toolbar no click toggle is installed, and the drawer opens only through
            // DrawerLayout's own gestures.
            if (toolbar != null) {
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (drawerLayout.isDrawerOpen(Gravity.START)) {
                            drawerLayout.closeDrawer(Gravity.START);
                        } else {
                            drawerLayout.openDrawer(Gravity.START);
                        }
                    }
                });
            }

        }

        private void attachDrawerView(DrawerLayout drawerLayout) {
            if (drawerView != null) {
                // Index 1 is the drawer panel, either the one built in createDrawerLayout or the
                // one from the inflated layout.
                ViewGroup child = (ViewGroup) drawerLayout.getChildAt(1);
                child.addView(drawerView, new DrawerLayout.LayoutParams(
                        DrawerLayout.LayoutParams.MATCH_PARENT,
                        DrawerLayout.LayoutParams.MATCH_PARENT));
            }
        }

        public DrawerLayout build() {
            DrawerLayout drawerLayout = this.createDrawerLayout();
            attachToContent(drawerLayout);
            setupNavigationClick(drawerLayout);
            attachDrawerView(drawerLayout);
            drawerLayout.setDrawerListener(drawerListener);
            return drawerLayout;
        }


        /**
         * Specify controllable drawer layout.
         */
        public DrawerBuilder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /**
         * To bind the navigation icon click listener to drawer toggle.
         */
        public DrawerBuilder setToolbar(Toolbar toolbar) {
            this.toolbar = toolbar;
            return this;
        }

        public DrawerBuilder setDrawerView(View drawerView) {
            this.drawerView = drawerView;
            return this;
        }

        /**
         * Read only when no layout resource is set; an inflated layout keeps the drawer width it
         * declares.
         */
        public DrawerBuilder setDrawerWidth(int width) {
            this.drawerWidth = width;
            return this;
        }
    }

}
