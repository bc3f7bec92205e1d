/*
 * Robolectric tests that start the app through AppHarness and drive the overview screen the way a
 * user would, through its search field, fab buttons, grid long presses and the pager's options
 * menu. Each check compares the object ids held in the overview fragment's list_data_img_var array
 * with sets read straight from the SQLite objects table, preferences or files under MainUtl's
 * directories. start() fills the shared view fields, so every test calls it before anything else.
 * reload() takes the current array reference, runs an action, waits for a different array and a
 * hidden progress bar, and returns the new contents as a set.
 */
package com.velvoria.ergosky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvoria.ergosky.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/** J3-J12: main_overview's grid, search, fab, item actions and main_pager's options menu, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest extends AppTest {

    /**
     * Rows whose category_var does not contain details_data; a "See all" list is expected to equal
     * exactly this set.
     */
    private static final String BROWSABLE = "category_var NOT LIKE '%details_data%'";

    /**
     * Set by start() and replaced when start() runs again, as the settings test does after the app
     * restarts through splash.
     */
    private main_pager pager;
    private main_overview overview;
    private GridView grid;
    private EditText field;
    private ImageButton submit;

    @Test
    public void categoriesDialogShowsTheChosenCategoriesAndRemembersTheChoice() {
        start();
        // The dialog returned is whatever Robolectric saw last, so the clicks below act on the
        // categories dialog this fab just opened.
        final AlertDialog dialog = fab(R.id.fab_objects);
        shadowOf(dialog).clickOnItem(7); // Solar system
        shadowOf(dialog).clickOnItem(17); // Small bodies
        // Expected result of the two ticks: every row whose category_var starts with solar_system
        // plus those equal to small_bodies.
        Set<String> picked = ids("category_var LIKE 'solar_system%' OR category_var='small_bodies'");
        assertEquals(picked, reload(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));

        // remembered: See at once shows the same; the stored "#7#17" ticks 7 and 17, not also 1 (Galaxies)
        assertEquals(picked, reload(() -> fab(R.id.fab_objects).getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        // The neutral button drops the category filter, so the list must match BROWSABLE.
        final AlertDialog again = fab(R.id.fab_objects);
        assertEquals(ids(BROWSABLE), reload(() -> again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()));
    }

    @Test
    public void searchBySubmitAndEnterAndEmptyKeyword() {
        start();
        // An empty keyword loads no list, so reload() is not used here; the only sign is the
        // toast.
        field.setText("");
        submit.performClick();
        assertEquals(string(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());
        // an empty submit loads nothing, so the next list that is no search still leaves out the details_data rows
        final AlertDialog afterEmpty = fab(R.id.fab_objects);
        assertEquals(ids(BROWSABLE), reload(() -> afterEmpty.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()));

        field.setText("nebula");
        assertEquals(matching("nebula"), reload(submit::performClick));

        field.setText("nebula m1");
        // Enter dispatched on the field starts the same search as the submit button.
        Set<String> both = reload(() -> field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals(matching("nebula m1"), both);
        // matching() joins each word with AND, so two words give a strictly smaller set than
        // either word alone.
        assertTrue(both.size() < matching("m1").size() && both.size() < matching("nebula").size());

        // the next list that is no search leaves out the details_data rows again
        final AlertDialog categories = fab(R.id.fab_objects);
        assertEquals(ids(BROWSABLE), reload(() -> categories.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()));
    }

    @Test
    public void aSearchWhileThumbnailsDownloadLeavesTheirTasksOnTheirOwnList() {
        // Background threads that throw end up in this list instead of killing the run; the
        // previous handler comes back in finally so later tests keep it.
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Thumbnail responses from the fake host are held back so the search below starts
            // while their downloads are still pending.
            host.setImageDelayMillis(300);
            start();
            final String[] before = shown();
            fab(R.id.fab_objects).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // See all
            // Reference comparison with before detects that a new list was assigned, even if its
            // contents happen to be equal.
            AppHarness.waitUntil(() -> shown() != null && shown() != before); // shown, its thumbnails not yet
            field.setText("comet");
            assertEquals(matching("comet"), reload(submit::performClick));
            // The pool is idle once no task runs and none waits; the wait also ends early on the
            // first recorded crash.
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            AppHarness.waitUntil(() -> !crashes.isEmpty() || (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()));
            // Comparing with an empty list prints any caught exceptions when the check fails.
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void scrollingTheGridWhileItsNextListLoadsAsksForNoCellOfTheOldList() {
        start();
        final AlertDialog all = fab(R.id.fab_objects);
        // See all gives more cells than fit, so the scroll below has somewhere to go.
        reload(() -> all.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()); // more cells than the grid shows
        field.setText("nebula");
        assertEquals(matching("nebula"), reload(() -> {
            submit.performClick();
            // Scrolling while the search list is still loading makes the grid ask for cells; the
            // result must still equal the search's matches.
            grid.scrollListBy(grid.getHeight()); // while the search's list loads
        }));
    }

    @Test
    public void instantSearchToggleAndRandomWordsOnLongPress() {
        start();
        ImageButton instant = (ImageButton) pager.findViewById(R.id.btnInstant);
        instant.performClick();
        // The shadow reports which drawable resource the button's image was created from, showing
        // the toggle state.
        assertEquals(R.drawable.icon_instant_pressed, shadowOf(instant.getDrawable()).getCreatedFromResId());
        assertEquals(string(R.string.instant_search_activated), ShadowToast.getTextOfLatestToast());
        // With instant search on, typing alone starts the search, without a submit.
        assertEquals(matching("galaxy"), reload(() -> field.setText("galaxy")));

        instant.performClick();
        assertEquals(R.drawable.icon_instant, shadowOf(instant.getDrawable()).getCreatedFromResId());
        assertEquals(string(R.string.instant_search_deactivated), ShadowToast.getTextOfLatestToast());

        // A long press on submit writes random words into the field and searches for them; the
        // result is checked against those words.
        Set<String> found = reload(submit::performLongClick);
        String words = field.getText().toString();
        assertFalse(words.isEmpty());
        assertEquals(matching(words), found);
    }

    @Test
    public void moreFabLoadsFiftyMoreObjectsIntoTheSameView() {
        // Stored as a string and committed before start() so the app reads a page size of 20.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("customNbData", "20").commit();
        start();
        field.setText("a");
        assertEquals(20, reload(submit::performClick).size());
        Set<String> more = reload(() -> fab(R.id.fab_more));
        // The first search gives 20; the more fab adds 50, so 20 + 50 = 70, all still matches of
        // "a".
        assertEquals(70, more.size());
        assertTrue(matching("a").containsAll(more));
    }

    @Test
    public void longPressBookmarksUnbookmarksAndViews() throws Exception {
        start();
        String id = shown()[0];
        File bookmarks = new File(MainUtl.fdirApp, "bookmarks.txt");
        // Popup item 1 toggles the bookmark: the database flag, one line in bookmarks.txt and the
        // cell's star change together.
        longPress(0, 1);
        assertEquals(1, bookmarked(id));
        assertEquals(id + "\n", read(bookmarks));
        assertEquals(View.VISIBLE, cell(0, R.id.imgItemStar).getVisibility());

        // After bookmarking, the same popup item reads unbookmark; its text sits in the second
        // child of that item's layout.
        TextView unbookmark = (TextView) ((ViewGroup) longPressPopup(0).getChildAt(1)).getChildAt(1);
        assertEquals(string(R.string.unbookmark), unbookmark.getText().toString());
        longPress(0, 1);
        assertEquals(0, bookmarked(id));
        assertEquals("", read(bookmarks));
        assertEquals(View.GONE, cell(0, R.id.imgItemStar).getVisibility());

        // Popup item 0 opens the details page for the object.
        longPress(0, 0);
        assertDetailsShow(id);
    }

    @Test
    public void longPressSharesDownloadsAgainReportsAndSuggests() {
        start();
        final String id = shown()[0];
        // The clipboard text expected for the first cell is its entry in list_data_infos.
        String infos = ((String[]) AppHarness.field(overview, "list_data_infos"))[0];
        // The share below sends the thumbnail file, so it must exist first.
        AppHarness.waitUntil(() -> new File(MainUtl.fdirLdpi, id + ".jpg").exists());

        longPress(0, 3);
        assertEquals(infos, clipboard());
        Intent share = chosen();
        assertEquals("image/*", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image is served by the app's content provider under the ldpi folder, named by
        // the object id.
        assertEquals("content://com.velvoria.ergosky.provider/velvoria/ergsart/ldpi/" + id + ".jpg", image.toString());

        // Counting requests before the click shows that popup item 4 downloads the thumbnail again
        // rather than reusing the file.
        final int before = host.requestCount("/data/objects/ldpi/" + id + ".jpg");
        longPress(0, 4);
        AppHarness.waitUntil(() -> host.requestCount("/data/objects/ldpi/" + id + ".jpg") > before
                && new File(MainUtl.fdirLdpi, id + ".jpg").exists());

        longPress(0, 5);
        // Popup item 5 builds an e-mail report whose text names the object.
        Intent report = chosen();
        assertEquals("message/rfc822", report.getType());
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains(id));

        // an object whose title has a quote ("Cat's Eye Nebula") suggests too, not the whole catalogue
        String quoted = "cats_eye_nebula_ngc_6543";
        // Popup item 2 suggests objects related to the title words of the chosen one.
        Set<String> suggested = reload(() -> longPress(Arrays.asList(shown()).indexOf(quoted), 2));
        // Words shorter than three characters are skipped; every longer word's title matches must
        // be in the suggestion.
        for (String word : quoted.split("_")) {
            if (word.length() >= 3) assertTrue(suggested.containsAll(ids("title_var LIKE '%" + word + "%'")));
        }
        // Strictly fewer than the full browsable set shows the quote did not make the search fall
        // back to everything.
        assertTrue(suggested.size() < ids(BROWSABLE).size());
    }

    @Test
    public void objectsMenu() throws Exception {
        start();
        menu(R.string.objects, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Objects item 0 opens a dialog listing exactly MainUtl.list_data_str_dialog.
        assertEquals(Arrays.asList(MainUtl.list_data_str_dialog), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

        assertEquals(ids(BROWSABLE), reload(() -> menu(R.string.objects, 1)));

        menu(R.string.objects, 2);
        Intent slideshow = shadowOf(pager).getNextStartedActivity();
        assertEquals(main_slideshow.class.getName(), slideshow.getComponent().getClassName());
        // Item 2 starts the slideshow with the shown ids and image names, each joined by "#" with
        // a trailing "#".
        assertEquals(String.join("#", shown()) + "#", slideshow.getStringExtra("array_title_var"));
        assertEquals(String.join("#", (String[]) AppHarness.field(overview, "list_data_img_name")) + "#", slideshow.getStringExtra("array_title"));

        Set<String> marked = new HashSet<>(Arrays.asList(shown()[0], shown()[1]));
        // Marks exactly two shown rows; equality below holds only if no other row starts out
        // bookmarked.
        AppHarness.execSql("UPDATE objects SET bookmarked=1 WHERE title_var IN ('" + String.join("','", marked) + "')");
        assertEquals(marked, reload(() -> menu(R.string.objects, 3)));
    }

    @Test
    public void historyMenu() throws Exception {
        start();
        final String first = shown()[0], second = shown()[1];
        // Opening two objects in order records both in the history.
        grid.performItemClick(cell(0), 0, 0);
        grid.performItemClick(cell(1), 1, 1);
        // History item 0 opens the details page; its details history must begin with the first
        // object.
        menu(R.string.history_previous, 0);
        assertDetailsShow(first);

        Set<String> gallery = new HashSet<>(Arrays.asList(shown()));
        field.setText("nebula");
        reload(submit::performClick);
        // The gallery saved before the search comes back through history item 1.
        assertEquals(gallery, reload(() -> menu(R.string.history_previous, 1)));

        // list_history is written after the clicks, so the test waits until it holds the second
        // id.
        AppHarness.waitUntil(() -> prefs().getString("list_history", "").contains(second));
        Set<String> recent = new HashSet<>(Arrays.asList(prefs().getString("list_history", "").split("#")));
        assertTrue(recent.containsAll(Arrays.asList(first, second)));
        assertEquals(recent, reload(() -> menu(R.string.history_previous, 2)));

        // Item 3 clears the history after the dialog's positive button; the list is then empty and
        // item 2 only shows the toast.
        menu(R.string.history_previous, 3);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        menu(R.string.history_previous, 2);
        assertEquals(string(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());

        // an id that is part of a listed one is added too (in the emptied history, as the start's random objects may be these)
        field.setText("orion_nebula_m42");
        reload(submit::performClick);
        // The detail id is opened first; its parent id, a prefix of it, must still become the new
        // head of list_history.
        for (String id : new String[]{"orion_nebula_m42_detail_trapezium", "orion_nebula_m42"}) {
            int pos = Arrays.asList(shown()).indexOf(id);
            grid.performItemClick(cell(pos), pos, pos);
            AppHarness.waitUntil(() -> prefs().getString("list_history", "").startsWith(id + "#"));
        }
    }

    @Test
    public void settingsMenuReloadsThroughSplashWithBookmarksAndQuits() throws Exception {
        start();
        String id = shown()[0];
        // The file lists the id while the database flag is still 0, so the flag can only change on
        // reload.
        Files.write(new File(MainUtl.fdirApp, "bookmarks.txt").toPath(), (id + "\n").getBytes());
        assertEquals(0, bookmarked(id));
        // Settings item 1 ends the pager, starts splash and sets reinit.
        menu(R.string.settings, 1);
        assertTrue(pager.isFinishing());
        assertEquals(splash.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getBoolean("reinit", false));

        // After the restart the bookmark from the file is in the database and reinit is cleared.
        start();
        assertEquals(1, bookmarked(id));
        assertFalse(prefs().getBoolean("reinit", true));
        // Settings item 4 quits, which finishes the pager.
        menu(R.string.settings, 4);
        assertTrue(pager.isFinishing());
    }

    @Test
    public void gridIconSizeDialog() throws Exception {
        start();
        AlertDialog dialog = gridDialog();
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.sbIconSize);
        TextView size = (TextView) dialog.findViewById(R.id.txtIconSize);
        // Worked case: progress 5 then one minus step reads 10, shown as "10 px".
        bar.setProgress(5);
        dialog.findViewById(R.id.btnStepGridMinus).performClick();
        assertEquals(10, bar.getProgress());
        assertEquals("10 px", size.getText().toString());
        // Worked case: at 250 the plus step leaves 250, and one minus step gives 249.
        bar.setProgress(250);
        dialog.findViewById(R.id.btnStepGridPlus).performClick();
        assertEquals(250, bar.getProgress());
        dialog.findViewById(R.id.btnStepGridMinus).performClick();
        assertEquals("249 px", size.getText().toString());
        // Positive saves the value as imgWidth and shows the saved toast.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(249, prefs().getInt("imgWidth", -1));
        assertEquals(string(R.string.prefs_saved), ShadowToast.getTextOfLatestToast());

        AppHarness.execSql("UPDATE objects SET bookmarked=1 WHERE title_var='" + shown()[0] + "'");
        // With the bookmarks list shown, the dialog saves to imgWidthBookmarks and leaves imgWidth
        // at 249.
        reload(() -> menu(R.string.objects, 3));
        dialog = gridDialog();
        ((SeekBar) dialog.findViewById(R.id.sbIconSize)).setProgress(60);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, prefs().getInt("imgWidthBookmarks", -1));
        assertEquals(249, prefs().getInt("imgWidth", -1));

        dialog = gridDialog();
        // The neutral button stores the default of 90 for the bookmarks grid.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(90, prefs().getInt("imgWidthBookmarks", -1));
        assertEquals(string(R.string.prefs_default_saved), ShadowToast.getTextOfLatestToast());

        dialog = gridDialog();
        ((SeekBar) dialog.findViewById(R.id.sbIconSize)).setProgress(200);
        // The negative button closes the dialog without saving the 200.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(90, prefs().getInt("imgWidthBookmarks", -1));
    }

    @Test
    public void selectionMenu() throws Exception {
        start();
        final String[] ids = shown();
        // Sharing images later needs every thumbnail file, so the test waits for all of them.
        AppHarness.waitUntil(() -> {
            for (String id : ids) if (!new File(MainUtl.fdirLdpi, id + ".jpg").exists()) return false;
            return true;
        });
        menu(R.string.multiple_selection, 2); // nothing selected: no object changes
        assertEquals(string(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(ids("bookmarked=1").isEmpty());

        // Item 5 selects every shown object, which shows the selection mark on the cells.
        menu(R.string.multiple_selection, 5);
        assertEquals(View.VISIBLE, cell(0, R.id.imgItemSelected).getVisibility());

        // Item 2 bookmarks each selected object and writes one bookmarks.txt line per object; item
        // 3 undoes the flags.
        menu(R.string.multiple_selection, 2);
        for (String id : ids) assertEquals(1, bookmarked(id));
        assertEquals(ids.length, read(new File(MainUtl.fdirApp, "bookmarks.txt")).split("\n").length);
        menu(R.string.multiple_selection, 3);
        for (String id : ids) assertEquals(0, bookmarked(id));

        menu(R.string.multiple_selection, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent text = chosen();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        // Text entries are numbered from 1, so the last one starts with the count of ids and a
        // colon.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(ids.length + ":" + ((String[]) AppHarness.field(overview, "list_data_infos"))[ids.length - 1]));
        // The same text is also placed on the clipboard.
        assertEquals(text.getStringExtra(Intent.EXTRA_TEXT), clipboard());

        menu(R.string.multiple_selection, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent images = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
        // The images choice sends one stream per selected object.
        assertEquals(ids.length, images.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        menu(R.string.multiple_selection, 0);
        assertDetailsShow(ids[0]);
        // Opening the selection saves the selected ids, "#"-joined with a trailing "#", as the
        // related gallery.
        assertEquals(String.join("#", ids) + "#", prefs().getString("data_related_gallery", ""));

        // Item 4 clears the selection and hides the marks again.
        menu(R.string.multiple_selection, 4);
        assertEquals(View.GONE, cell(0, R.id.imgItemSelected).getVisibility());
    }

    @Test
    public void shareTheApp() {
        start();
        // A position of -1 tells menu() there is no popup to click after the item.
        menu(R.string.share_app, -1);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(string(R.string.msg_share_app)));
    }

    // ---- the app as a user drives it

    private void start() {
        pager = AppHarness.startApp();
        // Picks the overview among the pager's fragments; with several matches the last one wins.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof main_overview) overview = (main_overview) f;
        }
        grid = (GridView) pager.findViewById(R.id.gridViewMain);
        field = (EditText) pager.findViewById(R.id.editTextDataSearch);
        submit = (ImageButton) pager.findViewById(R.id.btnSubmitSearch);
        // Nothing can be checked until the first list exists and the grid has made its cells.
        AppHarness.waitUntil(() -> shown() != null && grid.getChildCount() > 0);
    }

    /** Runs the action and returns the objects of the grid it loads. */
    private Set<String> reload(Runnable action) {
        // The array reference, not its contents, marks the old list; a load that reused the same
        // array would keep the wait from ending.
        final String[] before = shown();
        action.run();
        // The progress bar is checked too, so the new list is complete before it is read.
        AppHarness.waitUntil(() -> shown() != null && shown() != before
                && pager.findViewById(R.id.progressBarData).getVisibility() == View.GONE);
        return new HashSet<>(Arrays.asList(shown()));
    }

    /** Opens the fab menu, clicks a mini button; returns the dialog it shows, if any. */
    private AlertDialog fab(int id) {
        ViewGroup fabs = (ViewGroup) pager.findViewById(R.id.fabWithOptions);
        // The mini buttons are only reached after expanding the fab menu, done by its last child;
        // an already shown button is clicked directly.
        if (pager.findViewById(id).getVisibility() != View.VISIBLE) fabs.getChildAt(fabs.getChildCount() - 1).performClick();
        pager.findViewById(id).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks main_pager's options menu item titled titleRes, then the quick-action item pos (if any). */
    private void menu(int titleRes, int pos) {
        // A fresh menu is built on each call and the item is found by its title text; if no title
        // matches, id stays -1 and the click assertion fails.
        Menu menu = new RoboMenu(pager);
        pager.onCreateOptionsMenu(menu);
        int id = -1;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(string(titleRes))) id = menu.getItem(i).getItemId();
        }
        assertTrue(shadowOf(pager).clickMenuItem(id));
        // pos picks the item in the popup the menu item opens.
        if (pos >= 0) AppHarness.clickPopupItem(pos);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the tasks posted by the click before the caller checks its effects.
        AppHarness.idleFor(0);
    }

    private AlertDialog gridDialog() {
        menu(R.string.grid_size, -1);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ViewGroup longPressPopup(int position) {
        // The listener is called directly with the scrolled-in cell; the popup it opens is read
        // back from the application shadow.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(position), position, position);
        return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void longPress(int position, int pos) {
        // pos indexes the popup content's children, e.g. 1 toggles the bookmark and 2 suggests.
        longPressPopup(position).getChildAt(pos).performClick();
        AppHarness.idleFor(0);
    }

    /** The grid cell of an adapter position, scrolled into view. */
    private View cell(int position) {
        // Selecting scrolls the cell into view; the child index is its position minus the first
        // visible one.
        grid.setSelection(position);
        AppHarness.idleFor(100);
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private View cell(int position, int id) {
        return cell(position).findViewById(id);
    }

    private void assertDetailsShow(String id) {
        AppHarness.idleFor(0);
        // Page 1 of the view pager is where details are shown; the details history must start with
        // the id.
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(prefs().getString("img_data_var_details_history", "").startsWith(id + "#"));
    }

    /** The inner intent of the chooser the app started last. */
    private Intent chosen() {
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        // Every share in the app goes through a chooser; the real intent is its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) pager.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private String[] shown() {
        // Read by reflection, so the tests follow the overview's own list without any accessor.
        return (String[]) AppHarness.field(overview, "list_data_img_var");
    }


    // ---- data the checks compare with

    private static String string(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The objects a keyword finds: every word in title, title_var, release, type, name or category. */
    private static Set<String> matching(String keyword) {
        List<String> args = new ArrayList<>();
        // Starting from "1" lets each word add an AND group; "nebula m1" splits into two words,
        // six LIKE arguments each.
        StringBuilder where = new StringBuilder("1");
        for (String word : keyword.split("[ ,.;-]+")) {
            where.append(" AND (title LIKE ? OR title_var LIKE ? OR data_img_release LIKE ? OR data_img_type LIKE ? OR object_name LIKE ? OR category LIKE ?)");
            for (int i = 0; i < 6; i++) args.add("%" + word + "%");
        }
        return query(where.toString(), args.toArray(new String[0]));
    }

    private static Set<String> ids(String where) {
        return query(where, null);
    }

    private static Set<String> query(String where, String[] args) {
        Set<String> ids = new HashSet<>();
        // Opened read-only beside the app's own connection and closed in finally; the cursor
        // closes through try-with-resources.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MainUtl.fDB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.query("objects", new String[]{"title_var"}, where, args, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        } finally {
            db.close();
        }
        return ids;
    }

    private static int bookmarked(String id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MainUtl.fDB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // longForQuery throws when no row has this id, so the id must exist.
            return (int) DatabaseUtils.longForQuery(db, "SELECT bookmarked FROM objects WHERE title_var=?", new String[]{id});
        } finally {
            db.close();
        }
    }

    private static String read(File file) throws Exception {
        // Bytes are decoded with the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
