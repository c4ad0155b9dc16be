/*
 * Stand-in for the support library's MenuItemCompat (not served as a jar), with the shrunk names
 * the code calls: b starts the refresh progress on a menu item by showing an indeterminate
 * progress bar as its action view (the app's layout actionbar_indeterminate_progress), a stops it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        item.setActionView(com.mivorio.dev535138.app541766.R.layout.actionbar_indeterminate_progress);
    }
}
