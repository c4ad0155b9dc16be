/*
 * Checks the app's entry point as Android would find it. Exactly one launcher activity must
 * resolve from the manifest, and it must be a MainActivity. Its list rows, compared as sorted
 * strings, must equal the stations that StationTest runs plus the web page screen's title. Adding
 * or removing a screen therefore needs a matching change to StationTest.STATIONS or to the
 * resources.
 */
package com.mivorio.dev535138.app541766;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void theManifestsLauncherListsTheBuiltScreensByTitle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // A second launcher entry would fail here, before any rows are read.
        assertEquals(1, launchers.size());

        Class<?> type = Class.forName(launchers.get(0).activityInfo.name);
        // asSubclass throws ClassCastException if the manifest's launcher is not a MainActivity.
        MainActivity launcher = Robolectric.buildActivity(type.asSubclass(MainActivity.class), main).setup().get();
        ListAdapter rows = launcher.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            titles.add(String.valueOf(rows.getItem(i)));
        }
        // Sorting with a null comparator uses natural String order, which makes the comparison
        // independent of the row order the launcher uses.
        titles.sort(null);
        // The web page and every station that StationTest runs.
        List<String> expected = new ArrayList<>(Arrays.asList(StationTest.STATIONS));
        expected.add(app.getString(R.string.Html46957_activity_title));
        expected.sort(null);
        assertEquals(expected, titles);
    }
}
