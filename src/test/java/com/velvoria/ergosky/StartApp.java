/*
 * Runs the whole app under Robolectric and prints what the main_pager grid shows. The device is
 * set up and the web host started before the app launches, and the host is stopped in the finally
 * block even if a wait fails. The test waits for the grid adapter to fill, then finds the
 * main_overview fragment and reads its shown infos and object ids by reflection. It waits until
 * each id has an ldpi thumbnail on disk, then prints the infos and the number of .jpg files in
 * that folder.
 */
package com.velvoria.ergosky;

import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.velvoria.ergosky.stubs.WebHost;
import com.velvoria.ergosky.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start command (not part of the test run): starts the stand-in web host, sets the
 * device as a user's phone is, launches splash and prints what the user then sees on main_pager.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.setUpDevice();
        WebHost host = AppHarness.startWebHost();
        try {
            main_pager pager = AppHarness.startApp();
            final GridView grid = (GridView) pager.findViewById(R.id.gridViewMain);
            // Both fields below are read only once the grid holds items, because the adapter is
            // set after the app starts.
            AppHarness.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
            main_overview overview = null;
            for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
                // If several fragments match, the last main_overview in the manager's list is the
                // one used.
                if (f instanceof main_overview) overview = (main_overview) f;
            }
            final String[] shown = (String[]) AppHarness.field(overview, "list_data_infos");
            final String[] ids = (String[]) AppHarness.field(overview, "list_data_img_var");
            AppHarness.waitUntil(() -> {
                for (String id : ids) if (!new File(MainUtl.fdirLdpi, id + ".jpg").exists()) return false;
                return true;
            });
            System.out.println("main_pager grid: " + shown.length + " objects");
            for (String info : shown) System.out.println("  " + info);
            // This counts every .jpg in the folder, so it can exceed ids.length when other views
            // have fetched thumbnails too.
            String[] thumbs = MainUtl.fdirLdpi.list((dir, name) -> name.endsWith(".jpg"));
            System.out.println("thumbnails fetched from the web host into " + MainUtl.fdirLdpi + ": " + thumbs.length
                    + " (the grid's " + ids.length + " and the details tab's related gallery)");
        } finally {
            host.stop();
        }
    }
}
