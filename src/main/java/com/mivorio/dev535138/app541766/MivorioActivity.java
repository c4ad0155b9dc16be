package com.mivorio.dev535138.app541766;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of every screen: the toolbar (the theme's action bar) and its title, Up to the parent
 * activity, the options menu and the hooks that the screens override.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Tells whether a screen's parent activity can be reached.
     */
    public static class ParentChecker {
        /**
         * @param activity Screen whose parent is looked up.
         * @param style    Navigation style the screen asks for; every style goes Up the same way.
         * @return True if one of the screen's parent class names is an activity of this app.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return activity.findParentClassName() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return Class names of the parent activities, the first reachable one is used for Up.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isToolbarEnabled()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Ads are loaded once the screen has been shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's color is the theme's primary color; the controls take theirs from the
        // toolbar theme (-1).
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        int primaryColor = a.getColor(0, -1);
        a.recycle();
        onToolbarSwatchReady(primaryColor, -1);
    }

    /**
     * Called once the screen has been shown, to load its ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called when the toolbar colors are known.
     *
     * @param primaryColor     Toolbar color, -1 if none.
     * @param primaryDarkColor Color for the controls, -1 to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
    }

    /**
     * Sets the title shown in the toolbar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the screen's options menu, after the screen has inflated its own items.
     *
     * @param inflater Inflater the screen used.
     * @param menu     The options menu.
     * @param flag     Not used; every screen passes false.
     * @return True to show the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName();
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return The object a screen keeps across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * @return The first parent class name that is an activity of this app, or null.
     */
    String findParentClassName() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                if (new Intent().setClassName(this, name).resolveActivityInfo(getPackageManager(), 0) != null) {
                    return name;
                }
            }
        }
        return null;
    }
}
