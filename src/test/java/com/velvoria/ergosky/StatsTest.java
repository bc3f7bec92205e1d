/*
 * Tests of the grid's stats lists and of the view and download hits the app sends to the web host.
 * The helpers open objects by tapping grid items and wait on the host's per-feature, per-id hit
 * counts. They read the grid back as "id count" strings and drive the floating action buttons, the
 * stats popup and the search box. Each expected list is built from hits made earlier in the same
 * test. The seeLastQuery preference makes a restart show the last stats list again.
 */
package com.velvoria.ergosky;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.velvoria.ergosky.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J13 (stats lists) and the view / download hits of J14, through the stand-in web host. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest extends AppTest {

    /**
     * This is the options menu id of the item that opens the stats popup.
     */
    private static final int MENU_STATS = android.view.Menu.FIRST + 2;


    @Test
    public void popularShowsTheMostViewedFirstWithItsCountAndIsRepeated() {
        ActivityController<main_pager> run = start();
        main_pager pager = run.get();
        // r already has a hit from the start, so it is left out of the ids used below.
        String r = detailsObject(pager);
        List<String> ids = gridIds(pager, r);
        // a and b each get one download and one view.
        String a = ids.get(0), b = ids.get(1);
        open(pager, a, "download", 1);
        open(pager, a, "view", 1);
        open(pager, b, "download", 1);
        open(pager, b, "view", 1);
        open(pager, a, "view", 1); // seen already in this start: no second view hit
        run.pause().stop().destroy(); // the user leaves on a

        run = start(); // the next start shows a again in details, cached: its second view
        main_pager next = run.get();
        // a's count reaches 2 only through the cached view on the new start.
        AppHarness.waitUntil(() -> host.hitCount("view", a) == 2);
        fab(next, R.id.fab_popular);
        // Popular lists by view count: a with 2 comes before b with 1.
        waitShown(next, a + " 2", b + " 1");

        // The array reference is kept so the wait below sees a newly assigned list after the
        // reload, not just the same contents.
        String[] listed = AppHarness.field(overview(next), "list_data_img_var");
        fab(next, R.id.fab_more); // the grid is loaded again before the next tap
        AppHarness.waitUntil(() -> AppHarness.field(overview(next), "list_data_img_var") != null
                && AppHarness.field(overview(next), "list_data_img_var") != listed);
        waitShown(next, a + " 2", b + " 1");

        shadowOf(next).clickMenuItem(MENU_STATS);
        AppHarness.clickPopupItem(1);
        // All three have one download each; with equal counts the expected order is the ids
        // sorted.
        String[] downloads = {r + " 1", a + " 1", b + " 1"};
        Arrays.sort(downloads);
        waitShown(next, downloads);
        run.pause().stop().destroy();

        // With seeLastQuery set, the next start shows the downloads list again without going
        // through the menu.
        PreferenceManager.getDefaultSharedPreferences(next).edit().putBoolean("seeLastQuery", true).commit();
        main_pager last = start().get();
        waitShown(last, downloads);

        search(last, a);
        // Search results show no count, so a is listed as "a -".
        AppHarness.waitUntil(() -> shown(last).contains(a + " -"));
    }

    @Test
    public void statsListsFollowTheHostAndShowNothingWithoutHitsOrOffline() {
        main_pager pager = start().get();
        String r = detailsObject(pager);
        // Before this test's own hits, the first stats item gives only the nothing_to_show toast.
        nothingToShow(pager, () -> {
            shadowOf(pager).clickMenuItem(MENU_STATS);
            AppHarness.clickPopupItem(0);
        });

        // an object and its detail image, whose id starts with the object's id
        String detail = null, object = null;
        // The last detail id whose own id and parent object both differ from r is kept; the parent
        // is the id up to "_detail".
        for (String id : AppHarness.assetIds("category_var='details_data'")) {
            String parent = id.substring(0, id.indexOf("_detail"));
            if (!id.equals(r) && !parent.equals(r)) {
                detail = id;
                object = parent;
            }
        }
        search(pager, object);
        List<String> found = Arrays.asList(object + " -", detail + " -");
        AppHarness.waitUntil(() -> shown(pager).containsAll(found));
        open(pager, object, "download", 1);
        open(pager, detail, "download", 1);
        open(pager, detail, "view", 1);
        shadowOf(pager).clickMenuItem(MENU_STATS);
        AppHarness.clickPopupItem(0);
        // After one download and one view of the detail, the first stats item lists only the
        // detail, with 1.
        waitShown(pager, detail + " 1");
        fab(pager, R.id.fab_live);
        // The live list counts both of the detail's hits, so it shows 2, followed by the object's
        // and r's single hits.
        waitShown(pager, detail + " 2", object + " 1", r + " 1");
        open(pager, object, "view", 1); // its id is part of the detail's, seen in this start

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        int asked = host.requestCount("/api/");
        nothingToShow(pager, () -> fab(pager, R.id.fab_popular));
        // No /api/ request was made while offline; the toast comes from the app alone.
        assertEquals(asked, host.requestCount("/api/"));
    }

    /** The app started from the launcher: splash, then main_pager. */
    private static ActivityController<main_pager> start() {
        // main_pager is built from the intent that splash started.
        return AppHarness.startControlled(main_pager.class, AppHarness.startSplash());
    }

    /** The object main_details opened at the start, once the host has counted its hit. */
    private String detailsObject(main_pager pager) {
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof main_details) {
                // img_data_var is set once main_details has loaded its object.
                AppHarness.waitUntil(() -> AppHarness.field(f, "img_data_var") != null);
                String id = AppHarness.field(f, "img_data_var");
                AppHarness.waitUntil(() -> host.hitCount("download", id) + host.hitCount("view", id) > 0);
                return id;
            }
        }
        throw new AssertionError("no main_details");
    }

    private main_overview overview(main_pager pager) {
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof main_overview) return (main_overview) f;
        }
        throw new AssertionError("no main_overview");
    }

    /** The grid's objects, but for the one left out. */
    private List<String> gridIds(main_pager pager, String except) {
        GridView grid = (GridView) pager.findViewById(R.id.gridViewMain);
        // More than one item is needed so that ids remain after removing the excluded one.
        AppHarness.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        List<String> ids = new ArrayList<>(Arrays.asList((String[]) AppHarness.field(overview(pager), "list_data_img_var")));
        // remove(Object) drops the first equal id and leaves the list unchanged when the id is
        // absent.
        ids.remove(except);
        return ids;
    }

    /** Each grid item as "id count", or "id -" when it shows no count. */
    private List<String> shown(main_pager pager) {
        GridView grid = (GridView) pager.findViewById(R.id.gridViewMain);
        String[] ids = AppHarness.field(overview(pager), "list_data_img_var");
        List<String> items = new ArrayList<>();
        // The guard is checked on every pass, so the result is an empty list while the grid is not
        // ready, and waitShown keeps polling instead of throwing.
        for (int i = 0; ids != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // With a null convertView, getView builds a fresh item view for position i that can be
            // read without layout.
            TextView stats = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.txtImgItemStats);
            items.add(ids[i] + " " + (stats.getVisibility() == View.VISIBLE ? stats.getText().toString().replace("\u21B5", "").trim() : "-"));
        }
        return items;
    }

    private void waitShown(main_pager pager, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            AppHarness.waitUntil(() -> shown(pager).equals(want));
        } catch (AssertionError e) {
            // If the wait times out, assertEquals reports the expected and the actual lists.
            assertEquals(want, shown(pager));
        }
    }

    /** Taps the object's grid item (details opens it) and waits for the host to count that hit. */
    private void open(main_pager pager, String id, String feature, int hits) {
        GridView grid = (GridView) pager.findViewById(R.id.gridViewMain);
        // The position is the id's index in the overview's list; an id that is not listed gives
        // -1.
        grid.performItemClick(null, Arrays.asList((String[]) AppHarness.field(overview(pager), "list_data_img_var")).indexOf(id), 0);
        // This needs the exact hit count for the feature and the object's mdpi image on disk.
        AppHarness.waitUntil(() -> host.hitCount(feature, id) == hits && new File(MainUtl.fdirMdpi, id + ".jpg").exists());
        // Idling 500 more lets work posted after the download run before the next step.
        AppHarness.idleFor(500);
    }

    private void search(main_pager pager, String keyword) {
        ((EditText) pager.findViewById(R.id.editTextDataSearch)).setText(keyword);
        pager.findViewById(R.id.btnSubmitSearch).performClick();
    }

    private void fab(main_pager pager, int id) {
        ViewGroup fabs = (ViewGroup) pager.findViewById(R.id.fabWithOptions);
        // The group's last child is tapped before the chosen button, as a user opens the options
        // first.
        fabs.getChildAt(fabs.getChildCount() - 1).performClick();
        fabs.findViewById(id).performClick();
    }

    private void nothingToShow(main_pager pager, Runnable action) {
        // Resetting stops an earlier toast with the same text from satisfying the wait.
        ShadowToast.reset();
        action.run();
        AppHarness.waitUntil(() -> pager.getString(R.string.nothing_to_show).equals(ShadowToast.getTextOfLatestToast()));
    }
}
