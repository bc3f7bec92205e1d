/*
 * Drives the details tab the way a user does. Each test starts the app through splash into
 * main_pager, finds the grid and details fragments, and waits until the grid is filled and the
 * first image shows. Actions go through real views and popups. Results are checked in the views,
 * shared preferences, the app database, cached files and the request counts of the test web host.
 * The load, nav and waitUntil helpers keep the order: each action waits for a new drawable or a
 * rebuilt related list before the next assertion runs.
 */
package com.velvoria.ergosky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvoria.ergosky.helper.DataHelper;
import com.velvoria.ergosky.util.MainUtl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** J14-J18: the details tab (main_details) reached by tapping a grid item of main_pager. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends AppTest {

    /**
     * Object ids (title_var) of the asset database; their titles and description text are matched
     * below.
     */
    private static final String CRAB = "crab_nebula_m1";
    private static final String ORION = "orion_nebula_m42";

    /**
     * Set again each time startPager runs, so after a second call every helper works on the newly
     * opened pager.
     */
    private main_pager pager;
    private main_overview overview;
    private main_details details;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Runs after AppTest's setup, so the new storage and the web host exist before the app
        // starts.
        startPager();
    }

    /** main_pager as the user opens it, with its grid and the details tab's first (random) object loaded. */
    private void startPager() {
        // startApp runs splash until it starts the next activity, then builds main_pager from that
        // intent.
        pager = AppHarness.startApp();
        // The fragments are found by type, not by the tags they report to main_pager.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof main_overview) overview = (main_overview) f;
            if (f instanceof main_details) details = (main_details) f;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(pager);
        final GridView grid = (GridView) view(R.id.gridViewMain);
        // The grid fills in the background; a non-empty adapter makes the positions tapGrid
        // computes valid.
        AppHarness.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The details tab loads a random object at start, and its drawable marks that load as
        // done, so later load() calls compare against an image that has settled.
        AppHarness.waitUntil(() -> image().getDrawable() != null);
    }

    private View view(int id) {
        return pager.findViewById(id);
    }

    private ImageView image() {
        return (ImageView) view(R.id.imgData);
    }

    private String description() {
        return ((TextView) view(R.id.textDescription)).getText().toString();
    }

    private void tapGrid(String id) throws Exception {
        // The position is the id's index in overview's current list_data_img_var, so it follows
        // the grid's present order and contents.
        int pos = Arrays.asList((String[]) AppHarness.field(overview, "list_data_img_var")).indexOf(id);
        ((GridView) view(R.id.gridViewMain)).performItemClick(null, pos, pos);
    }

    /** Runs the user's action and waits until the object it opens shows its image. */
    private void load(ThrowingRunnable action) throws Exception {
        // Waiting for a different drawable instance, not just a non-null one, tells the newly
        // opened object's image from the one already shown.
        final Drawable before = image().getDrawable();
        action.run();
        AppHarness.waitUntil(() -> image().getDrawable() != before);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** Opens the quick-action popup of the button and clicks its item pos. */
    private void quickAction(int button, int pos) {
        click(button);
        // Popup items are the children of its list in the order they were added, so pos is that
        // order.
        AppHarness.clickPopupItem(pos);
    }

    private List<String> related() {
        // Read by reflection on each call, so a rebuilt list shows up as a new object.
        return AppHarness.field(details, "arrayList_data_related");
    }

    private void waitForRelated(List<String> expected) {
        // The gallery's count is checked as well, so the wait ends only once the gallery shows the
        // new list.
        AppHarness.waitUntil(() -> expected.equals(related())
                && ((Gallery) view(R.id.relatedDataGallery)).getAdapter().getCount() == expected.size());
    }

    /** Clicks a nav button and waits until its object shows and the related list is built again, as expected. */
    private void nav(int button, List<String> expected) throws Exception {
        // nav waits for a new list object, not for equal contents, because the rebuilt list may
        // hold the same ids as before.
        final List<String> before = related();
        load(() -> click(button));
        AppHarness.waitUntil(() -> related() != before);
        waitForRelated(expected);
    }

    /** The related list once it holds the n suggestions for CRAB, CRAB itself first (the best match). */
    private List<String> crabSuggestions(int n) {
        // The size and CRAB-first checks wait for the whole list built for CRAB, not one left over
        // from an earlier object.
        AppHarness.waitUntil(() -> related() != null && related().size() == n && CRAB.equals(related().get(0)));
        // A copy, so later rebuilds of the field do not change the expected list.
        return new ArrayList<>(related());
    }

    private void waitForToast(int text) {
        AppHarness.waitUntil(() -> pager.getString(text).equals(ShadowToast.getTextOfLatestToast()));
        // Reset after a match, so the next wait cannot pass on the same toast.
        ShadowToast.reset();
    }

    private String clipboard() {
        return ((ClipboardManager) pager.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    private static long count(String where) {
        // Opens the app's database file directly and read-only, so the count shows what the app
        // has written.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MainUtl.fDB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long n = DatabaseUtils.queryNumEntries(db, "objects", where);
        db.close();
        return n;
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void tappedGridItemShowsItsImageDescriptionAndHistory() throws Exception {
        // A type of '?' and an empty release date must drop the Type and Release date lines from
        // the description.
        AppHarness.execSql("UPDATE objects SET object_type='?', data_img_release='' WHERE title_var='" + CRAB + "'");
        // With both cached images gone, each first tap has to download its image.
        new File(MainUtl.fdirMdpi, CRAB + ".jpg").delete();
        new File(MainUtl.fdirMdpi, ORION + ".jpg").delete();
        // CRAB's count must rise by exactly one, the download of the tap; ORION's mdpi count must
        // stay the same once HD fetches it from hdpi.
        int crabMdpi = host.requestCount("/data/objects/mdpi/" + CRAB) + 1;
        int orionMdpi = host.requestCount("/data/objects/mdpi/" + ORION);
        // an empty history, as the start's random object, already listed, may be CRAB
        final String start = AppHarness.field(details, "img_data_var");
        // The clear comes only after the start object has been written to the history, so that
        // write cannot land after the clear.
        AppHarness.waitUntil(() -> prefs.getString("list_history", "").startsWith(start + "#"));
        prefs.edit().putString("list_history", "").commit();

        load(() -> tapGrid(CRAB));
        // The tap switches main_pager to tab 1, the details tab.
        assertEquals(1, ((android.support.v4.view.ViewPager) view(R.id.view_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.rLayoutImgData).getVisibility());
        assertTrue(new File(MainUtl.fdirMdpi, CRAB + ".jpg").exists());
        assertEquals(crabMdpi, host.requestCount("/data/objects/mdpi/" + CRAB));
        String text = description();
        // The description begins with a newline and holds labeled lines; only its start and a few
        // joins are matched.
        assertTrue(text, text.startsWith("\nTitle: Crab Nebula\nName: M1\nDistance: 6,500 light-years\nDescription: The remains"));
        assertTrue(text, text.contains("in 1054.\nA pulsar spinning"));
        assertTrue(text, text.contains("\n\nConstellation: Taurus\n\nCredits: NASA, ESA\nHubble Space Telescope"
                + "\n\nLink: http://objects.example/objects/" + CRAB));
        assertFalse(text, text.contains("Type:") || text.contains("Release date:"));
        // These histories keep ids newest first, each followed by '#'.
        assertTrue(prefs.getString("img_data_var_details_history", "").startsWith(CRAB + "#"));
        assertTrue(prefs.getString("data_list_previous_related", "").startsWith(CRAB + "#"));
        AppHarness.waitUntil(() -> prefs.getString("list_history", "").startsWith(CRAB + "#"));

        // HD resolution: the hdpi address, cached in the mdpi folder; a cached image needs no download
        prefs.edit().putBoolean("hdResolution", true).commit();
        load(() -> tapGrid(ORION));
        assertTrue(description().startsWith("\nTitle: Orion Nebula"));
        // With hdResolution on, ORION is fetched once from the hdpi path and never from mdpi.
        assertEquals(1, host.requestCount("/data/objects/hdpi/" + ORION));
        assertEquals(orionMdpi, host.requestCount("/data/objects/mdpi/" + ORION));
        assertTrue(new File(MainUtl.fdirMdpi, ORION + ".jpg").exists());
        load(() -> tapGrid(CRAB));
        assertTrue(description().startsWith("\nTitle: Crab Nebula"));
        // CRAB is already cached from the first tap, so neither path is asked for again although
        // HD is on.
        assertEquals(crabMdpi, host.requestCount("/data/objects/mdpi/" + CRAB));
        assertEquals(0, host.requestCount("/data/objects/hdpi/" + CRAB));
        // Each opening is added, repeats too: opening CRAB, ORION, then CRAB puts CRAB#ORION#CRAB#
        // at the front.
        assertTrue(prefs.getString("img_data_var_details_history", "").startsWith(CRAB + "#" + ORION + "#" + CRAB + "#"));
    }

    @Test
    public void failedDownloadShowsAnErrorAndHidesTheImageArea() throws Exception {
        new File(MainUtl.fdirMdpi, CRAB + ".jpg").delete();
        // With the host stopped, the download cannot succeed.
        host.stop();
        // Not load(): no new drawable is expected, so the test waits only for the toast.
        tapGrid(CRAB);
        waitForToast(R.string.error_retrieving_data);
        assertEquals(View.INVISIBLE, view(R.id.rLayoutImgData).getVisibility());
        assertEquals(View.GONE, view(R.id.rLayoutTools).getVisibility());
        // The failure leaves no file under the final name.
        assertFalse(new File(MainUtl.fdirMdpi, CRAB + ".jpg").exists());
    }

    @Test
    public void relatedGalleryShowsSuggestionsOrPreviouslyViewed() throws Exception {
        // The start object; with CRAB it makes up the previously viewed list checked below.
        final String random = (String) AppHarness.field(details, "img_data_var");
        load(() -> tapGrid(CRAB));
        // suggestions: objects sharing a word of 3 letters or more of the id, best match first
        List<String> suggested = AppHarness.assetIds("(title_var LIKE '%crab%' OR title_var LIKE '%nebula%'"
                + " OR object_name LIKE '%crab%' OR object_name LIKE '%nebula%') AND category_var<>'details_data'");
        // Only the set and CRAB's first place are checked; the order of the rest is not.
        final List<String> list = crabSuggestions(suggested.size());
        assertEquals(new HashSet<>(suggested), new HashSet<>(list));
        // The small image of each suggestion is fetched into the ldpi folder.
        AppHarness.waitUntil(() -> list.stream().allMatch(id -> new File(MainUtl.fdirLdpi, id + ".jpg").exists()));

        final Gallery gallery = (Gallery) view(R.id.relatedDataGallery);
        // The gallery buttons stop at the ends: backward at the first item stays at 0, forward at
        // the last stays at the last.
        click(R.id.btnBackward);
        assertEquals(0, gallery.getSelectedItemPosition());
        click(R.id.btnForward);
        assertEquals(1, gallery.getSelectedItemPosition());
        gallery.setSelection(list.size() - 1);
        click(R.id.btnForward);
        assertEquals(list.size() - 1, gallery.getSelectedItemPosition());

        // A long click on position 2 shows that item's title and a 1-based counter, ' - 3/n' for a
        // list of n.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getChildAt(0), 2, 2);
        assertEquals(AppHarness.assetTitle(list.get(2)) + " - 3/" + list.size(), ((TextView) view(R.id.txtDataRelated)).getText().toString());

        // a recycled cell is used again (the adapter kept no view to give back)
        View cell = gallery.getAdapter().getView(0, null, gallery);
        assertSame(cell, gallery.getAdapter().getView(1, cell, gallery));

        // Item 1 of the related settings popup shows previously viewed objects; item 0 brings the
        // suggestions back.
        quickAction(R.id.btnDataRelatedSettings, 1);
        AppHarness.waitUntil(() -> new HashSet<>(Arrays.asList(CRAB, random)).equals(new HashSet<>(related())));
        quickAction(R.id.btnDataRelatedSettings, 0);
        waitForRelated(list);

        // Position 3 is passed directly; the child view is only what the listener receives.
        load(() -> gallery.performItemClick(gallery.getChildAt(0), 3, 3));
        assertEquals(list.get(3), AppHarness.field(details, "img_data_var"));
        assertTrue(description().startsWith("\nTitle: " + AppHarness.assetTitle(list.get(3)) + "\n"));
    }

    @Test
    public void suggestionsForAnIdOfOnlyShortWordsShowTheObjectItself() throws Exception {
        String id = "m1_ab";
        // The new id is made of words shorter than 3 letters, so it has no word to match on.
        AppHarness.execSql("UPDATE objects SET title_var='" + id + "' WHERE title_var='" + CRAB + "'");
        // The image is fetched by hand under the new id, as the host serves files by the asset
        // ids; dlData returns false on success.
        assertFalse(DataHelper.dlData(new File(MainUtl.fdirMdpi, id + ".jpg"), "http://appdata.example/data/objects/mdpi/" + CRAB + ".jpg"));
        ((EditText) view(R.id.editTextDataSearch)).setText(id);
        // The search goes through the grid's search box; the wait ends once the grid list holds
        // the new id.
        click(R.id.btnSubmitSearch);
        AppHarness.waitUntil(() -> {
            String[] shown = AppHarness.field(overview, "list_data_img_var");
            return shown != null && Arrays.asList(shown).contains(id);
        });
        load(() -> tapGrid(id));
        // With no word to match, the suggestions hold only the object itself.
        waitForRelated(Arrays.asList(id));
    }

    @Test
    public void navButtonsWalkTheWholeRelatedListWithWrapAround() throws Exception {
        load(() -> tapGrid(CRAB));
        // The asset database gives 19 suggestions for CRAB.
        final List<String> list = crabSuggestions(19);
        int n = list.size();

        // From position 0, backward wraps to the last item, n-1, and forward wraps back to 0.
        nav(R.id.btnNavBackward, list);
        assertEquals(list.get(n - 1), AppHarness.field(details, "img_data_var"));
        nav(R.id.btnNavForward, list);
        assertEquals(list.get(0), AppHarness.field(details, "img_data_var"));
        for (int i = 1; i <= 5; i++) {
            nav(R.id.btnNavForward, list);
            assertEquals(list.get(i), AppHarness.field(details, "img_data_var"));
        }
        // The position in the related list is kept in preferences; five steps forward from 0 give
        // 5.
        assertEquals(5, prefs.getInt("position_data_related", -1));

        // a gallery tap builds the list of the tapped object; nav forward goes on from its place there
        final Gallery gallery = (Gallery) view(R.id.relatedDataGallery);
        final String tapped = list.get(8);
        // Tapping item 8 opens that object and builds a new related list for it.
        load(() -> gallery.performItemClick(gallery.getChildAt(0), 8, 8));
        AppHarness.waitUntil(() -> related() != null && !list.equals(related()) && related().contains(tapped)
                && gallery.getAdapter().getCount() == related().size());
        final List<String> next = new ArrayList<>(related());
        load(() -> click(R.id.btnNavForward));
        // Forward moves from the tapped object's index in the new list, modulo its size, so from
        // the last index it wraps to 0.
        assertEquals(next.get((next.indexOf(tapped) + 1) % next.size()), AppHarness.field(details, "img_data_var"));
    }

    @Test
    public void randomHistoryAndHiddenNavRow() throws Exception {
        // The nav row starts hidden, and the settings button toggles it.
        assertEquals(View.GONE, view(R.id.relativeLayoutMainNav).getVisibility());
        click(R.id.btnSettings);
        assertEquals(View.VISIBLE, view(R.id.relativeLayoutMainNav).getVisibility());

        load(() -> tapGrid(CRAB));
        load(() -> tapGrid(ORION));
        // The history button goes back one step: after CRAB then ORION it opens CRAB.
        load(() -> click(R.id.btnDetailsHistory));
        assertEquals(CRAB, AppHarness.field(details, "img_data_var"));
        assertTrue(description().startsWith("\nTitle: Crab Nebula"));

        // the random object is never one of the "details_data" rows
        AppHarness.execSql("UPDATE objects SET category_var='details_data' WHERE title_var<>'lagoon_nebula_m8'");
        load(() -> click(R.id.btnRandom));
        // Every other row is now details_data, so lagoon_nebula_m8 is the only possible random
        // pick.
        assertEquals("lagoon_nebula_m8", AppHarness.field(details, "img_data_var"));
        assertTrue(description().startsWith("\nTitle: Lagoon Nebula"));

        // the next opening keeps the row shown, then hidden
        startPager();
        assertEquals(View.VISIBLE, view(R.id.relativeLayoutMainNav).getVisibility());
        click(R.id.btnSettings);
        startPager();
        assertEquals(View.GONE, view(R.id.relativeLayoutMainNav).getVisibility());
    }

    @Test
    public void bookmarkShareWallpaperAndCopyTheDescription() throws Exception {
        load(() -> tapGrid(CRAB));
        ImageButton star = (ImageButton) view(R.id.btnBookmark);
        File bookmarks = new File(MainUtl.fdirApp, "bookmarks.txt");
        // A bookmark sets bookmarked=1 and writes the id, one per line, to bookmarks.txt; a second
        // click removes both and turns the star off.
        click(R.id.btnBookmark);
        waitForToast(R.string.done);
        assertEquals(1, count("bookmarked=1 AND title_var='" + CRAB + "'"));
        assertEquals(CRAB + "\n", new String(Files.readAllBytes(bookmarks.toPath())));
        assertEquals(android.R.drawable.star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        click(R.id.btnBookmark);
        waitForToast(R.string.done);
        assertEquals(0, count("bookmarked=1"));
        assertEquals("", new String(Files.readAllBytes(bookmarks.toPath())));
        assertEquals(android.R.drawable.star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());

        // Share copies the caption to the clipboard and starts a chooser whose inner intent
        // carries that text and a provider uri of the cached image.
        click(R.id.btnShare);
        assertEquals("M1, Crab Nebula\n\nCredits : NASA, ESA, Hubble Space Telescope", clipboard());
        Intent share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(clipboard(), share.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.velvoria.ergosky.provider", uri.getAuthority());
        // The provider reports the file name and a size equal to the cached file's length.
        try (Cursor c = pager.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(CRAB + ".jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(MainUtl.fdirMdpi, CRAB + ".jpg").length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        click(R.id.btnWallpaper);
        waitForToast(R.string.msg_wallpaper_ok);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(pager)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);
        assertEquals(320, wallpaper.getWidth());
        assertEquals(240, wallpaper.getHeight());
        // a cached file that does not decode: nothing is set, and the toast says so
        Files.write(new File(MainUtl.fdirMdpi, CRAB + ".jpg").toPath(), "not a jpeg".getBytes());
        // Robolectric decodes any bytes unless told not to, so this makes the invalid file fail to
        // decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        click(R.id.btnWallpaper);
        waitForToast(R.string.msg_wallpaper_error);

        // A long click on the description copies its whole text.
        view(R.id.textDescription).performLongClick();
        assertEquals(description(), clipboard());
    }

    @Test
    public void moreMenuOpensSearchesReportsAndDownloadsAgain() throws Exception {
        load(() -> tapGrid(CRAB));
        File cached = new File(MainUtl.fdirMdpi, CRAB + ".jpg");

        // Item 0 opens the cached image through the provider, with read permission granted.
        quickAction(R.id.btnInfoMore, 0);
        Intent open = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.velvoria.ergosky.provider/velvoria/ergsart/mdpi/" + CRAB + ".jpg", open.getData().toString());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("image/*", open.getType());

        // Item 1 starts a web search for the object's name and title.
        quickAction(R.id.btnInfoMore, 1);
        Intent web = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("M1 Crab Nebula", web.getStringExtra("query"));

        // With no video app installed, item 2 opens a browser search; once that package is
        // present, the search goes to the app.
        quickAction(R.id.btnInfoMore, 2);
        Intent browser = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("M1 Crab Nebula", browser.getData().getQueryParameter("search_query"));
        PackageInfo video = new PackageInfo();
        video.packageName = "com.google.android.youtube";
        shadowOf(pager.getPackageManager()).installPackage(video);
        quickAction(R.id.btnInfoMore, 2);
        Intent app = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, app.getAction());
        assertEquals("com.google.android.youtube", app.getPackage());
        assertEquals("M1 Crab Nebula", app.getStringExtra("query"));

        // Item 3 starts a chooser for an email with one recipient, and the body names the title
        // and id.
        quickAction(R.id.btnInfoMore, 3);
        Intent report = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", report.getType());
        assertEquals(1, report.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Crab Nebula (" + CRAB + ")"));

        int before = host.requestCount("/data/objects/mdpi/" + CRAB);
        // The cached file's date is set to 0; item 4 downloads it again, which adds one request
        // and gives the file a new date.
        assertTrue(cached.setLastModified(0));
        load(() -> quickAction(R.id.btnInfoMore, 4));
        assertEquals(before + 1, host.requestCount("/data/objects/mdpi/" + CRAB));
        assertTrue(cached.lastModified() > 0);
    }
}
