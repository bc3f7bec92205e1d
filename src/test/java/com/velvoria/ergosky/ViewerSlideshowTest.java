/*
 * Tests of the zoom viewer display_image and of main_slideshow, opened from the details tab, from
 * the grid's Objects menu, or directly with an intent. A slideshow intent carries '#'-joined ids
 * in array_title_var, infos in array_infos_share, and a feature extra of "slide" or "". Slides are
 * found among the ViewPager's live children by their "info (n/N)" text, and a slide counts as
 * loaded when its bitmap is 320 px wide. The menu helpers reach each action through either the
 * options menu or the quick menu, then pick a dialog item. Failed downloads are produced by
 * stopping the web host and pointing the HTTP proxy at its closed port; the tests clear those
 * properties at the end.
 */
package com.velvoria.ergosky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvoria.ergosky.helper.DataHelper;
import com.velvoria.ergosky.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** J19 (zoom: display_image) and J20 (slideshow: main_slideshow), from the grid and the details tab. */
@RunWith(RobolectricTestRunner.class)
public class ViewerSlideshowTest extends AppTest {

    // main_slideshow's options menu ids (Menu.FIRST + n) and display_image's
    private static final int SLIDESHOW = 5, DURATION = 6, LIST = 7, FULLSCREEN = 4, BACK = 3;
    /**
     * viewerMenu uses pos both ways: the options menu takes VIEWER_MENU[pos] and the quick popup
     * takes item pos, so one pos names the same action in both.
     */
    private static final int[] VIEWER_MENU = {1, 4, 5, 3}; // information, fullscreen, open, back


    @Test
    public void zoomFromDetailsShowsTheCachedImageAndItsMenusWork() {
        main_pager pager = appWithDetailsLoaded();
        pager.findViewById(R.id.btnZoom).performClick();
        // peek leaves the intent queued so that startNext below can start it.
        Intent zoom = shadowOf(pager).peekNextStartedActivity();
        // The name extra is a file in the mdpi folder, cached asynchronously, hence the wait.
        final File file = new File(MainUtl.fdirMdpi, zoom.getStringExtra("name"));
        AppHarness.waitUntil(file::exists);
        display_image viewer = AppHarness.startNext(pager, display_image.class);
        WebView web = webView(viewer);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The base URL is the mdpi folder, so the page's relative img src resolves to the cached
        // file.
        assertEquals("file://" + MainUtl.fdirMdpi + "/", page.baseUrl);
        assertTrue(page.data.contains("<img src=\"" + file.getName() + "\">"));

        for (boolean quick : new boolean[]{false, true}) { // options menu, then the long-press quick menu
            viewerMenu(viewer, web, quick, 0);
            String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // The information dialog starts with the title line and contains a "Description:"
            // part.
            assertTrue(info, info.startsWith(zoom.getStringExtra("title") + "\n") && info.contains("Description:"));
            viewerMenu(viewer, web, quick, 1); // fullscreen toggle: stored true, then false
            // The default passed to getBoolean is the wrong value, so the assertion passes only if
            // the toggle stored the key: true on the first pass, false on the second.
            assertEquals(!quick, PreferenceManager.getDefaultSharedPreferences(viewer).getBoolean("fullscreenDisplayOk", quick));
            assertEquals(!quick, (viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            viewerMenu(viewer, web, quick, 2);
            Intent open = shadowOf(viewer).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // The image is handed out as a content URI with a read grant, not as a file path.
            assertEquals("content://com.velvoria.ergosky.provider/velvoria/ergsart/mdpi/" + file.getName(), open.getData().toString());
            assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals("image/*", open.getType());
        }
        // Position 3 is back, which finishes the viewer.
        viewerMenu(viewer, web, true, 3);
        assertTrue(viewer.isFinishing());

        // The other zoom button, the cached file gone: the page falls back to "main_bg".
        assertTrue(file.delete());
        pager.findViewById(R.id.btnZoomNav).performClick();
        viewer = AppHarness.startNext(pager, display_image.class);
        assertTrue(shadowOf(webView(viewer)).getLastLoadDataWithBaseURL().data.contains("<img src=\"main_bg\">"));
        viewerMenu(viewer, webView(viewer), false, 3);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void slideshowFromTheGridDownloadsItsSlidesAndItsMenusWork() {
        main_pager pager = AppHarness.startApp();
        final GridView grid = (GridView) pager.findViewById(R.id.gridViewMain);
        AppHarness.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        shadowOf(pager).clickMenuItem(1); // Objects
        AppHarness.clickPopupItem(2); // slideshow
        main_slideshow show = AppHarness.startNext(pager, main_slideshow.class);
        // The intent carries '#'-joined ids; the grid puts one id per item.
        final String[] ids = show.getIntent().getStringExtra("array_title_var").split("#");
        String[] infos = show.getIntent().getStringExtra("array_infos_share").split("#");
        final ViewPager pages = (ViewPager) show.findViewById(R.id.view_pager);
        assertEquals(grid.getAdapter().getCount(), pages.getAdapter().getCount());
        // Slide 2's text is its info followed by its position, for example "(2/N)".
        assertEquals(infos[1] + " (2/" + ids.length + ")", text(page(pages, 1)));
        // the first slide is fetched from the host and its page rebuilt with it
        AppHarness.waitUntil(() -> isImage(page(pages, 0)));
        assertTrue(new File(MainUtl.fdirMdpi, ids[0] + ".jpg").exists());
        // This request count is kept to show that the long-press download below makes a new
        // request.
        final int fetched = host.requestCount("/data/objects/mdpi/" + ids[0] + ".jpg");
        assertTrue(fetched >= 1);

        // Item 5 of the list dialog jumps to slide 5.
        slideshowMenu(show, false, LIST, 5);
        assertEquals(5, pages.getCurrentItem());
        slideshowMenu(show, true, LIST, 2);
        assertEquals(2, pages.getCurrentItem());
        slideshowMenu(show, false, SLIDESHOW, 3); // go to end
        assertEquals(ids.length - 1, pages.getCurrentItem());
        slideshowMenu(show, true, SLIDESHOW, 2); // go to beginning
        assertEquals(0, pages.getCurrentItem());
        // Going to the beginning also shows the done toast.
        assertEquals(show.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        for (boolean quick : new boolean[]{false, true}) { // fullscreen: on, then off
            slideshowMenu(show, quick, FULLSCREEN, -1);
            assertEquals(!quick, PreferenceManager.getDefaultSharedPreferences(show).getBoolean("fullscreenDisplayOk", quick));
            assertEquals(!quick, (show.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        }

        // long press on a slide and OK: it is downloaded again
        page(pages, 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count must grow beyond fetched, so the image was requested again and not taken from
        // the cache.
        AppHarness.waitUntil(() -> host.requestCount("/data/objects/mdpi/" + ids[0] + ".jpg") > fetched && isImage(page(pages, 0)));

        slideshowMenu(show, true, BACK, -1); // quit
        assertTrue(show.isFinishing());
    }

    @Test
    public void slideshowFromDetailsOpensStoppedAndItsTimerWrapsFromLastToFirstAtTheChosenPeriod() throws Exception {
        main_pager pager = appWithDetailsLoaded();
        pager.findViewById(R.id.btnNavSlideShow).performClick();
        // This intent is taken off the queue without being started; its feature is empty.
        Intent playing = shadowOf(pager).getNextStartedActivity();
        assertEquals("", playing.getStringExtra("feature"));
        // every slide cached first: no download holds back the timer's ticks
        for (String id : playing.getStringExtra("array_title_var").split("#")) {
            cache(id);
        }
        // The body button opens the same ids with feature "slide".
        pager.findViewById(R.id.btnNavSlideShowBody).performClick();
        main_slideshow show = AppHarness.startNext(pager, main_slideshow.class);
        assertEquals("slide", show.getIntent().getStringExtra("feature"));
        assertEquals(playing.getStringExtra("array_title_var"), show.getIntent().getStringExtra("array_title_var"));
        Field timer = main_slideshow.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // A null timer means no ticks are scheduled.
        assertNull(timer.get(show)); // opened stopped

        final ViewPager pages = (ViewPager) show.findViewById(R.id.view_pager);
        final int last = pages.getAdapter().getCount() - 1;
        slideshowMenu(show, true, SLIDESHOW, 1); // start / resume (10 s)
        slideshowMenu(show, true, DURATION, 0); // 5 s: the timer is scheduled again with that period
        Field period = main_slideshow.class.getDeclaredField("period");
        period.setAccessible(true);
        // The duration choice at item 0 sets period to 5000 ms.
        assertEquals(5000, period.get(show));
        slideshowMenu(show, false, SLIDESHOW, 3); // go to end
        assertEquals(last, pages.getCurrentItem());
        AppHarness.waitUntil(() -> pages.getCurrentItem() != last); // first tick: 10 s delay + 3 s
        // From the last slide the tick wraps to slide 0, and the next tick moves to slide 1.
        assertEquals(0, pages.getCurrentItem());
        AppHarness.waitUntil(() -> pages.getCurrentItem() != 0);
        assertEquals(1, pages.getCurrentItem());

        slideshowMenu(show, false, SLIDESHOW, 0); // stop: the timer is cancelled and takes no more ticks
        try {
            ((Timer) timer.get(show)).schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the timer still runs");
        } catch (IllegalStateException cancelled) {
            // a cancelled Timer takes no task
        }
        slideshowMenu(show, false, BACK, -1);
        assertTrue(show.isFinishing());
    }

    @Test
    public void atMostThreeSlidesDownloadAtOnce() {
        List<String> ids = AppHarness.assetIds("category_var='top_hubble'");
        // A 300 ms image delay keeps downloads overlapping while the slides are swiped through.
        host.setImageDelayMillis(300);
        final ViewPager pages = (ViewPager) slideshowOf(ids).findViewById(R.id.view_pager);
        for (int i = 1; i < ids.size(); i++) {
            pages.setCurrentItem(i, false); // swiping through every slide while the first downloads run
        }
        // The last two slides loaded means every queued download has run.
        AppHarness.waitUntil(() -> isImage(page(pages, ids.size() - 1)) && isImage(page(pages, ids.size() - 2)));
        // Exactly 3 shows the limit was both reached and never exceeded while more slides were
        // waiting.
        assertEquals(3, host.maxConcurrentImages());
    }

    @Test
    public void aCorruptCachedSlideIsDownloadedAgainAndAFailedDownloadShowsAConnectionProblem() throws Exception {
        final List<String> ids = AppHarness.assetIds("category_var='top_hubble'");
        // initSDDir is called first so that the mdpi folder exists before the file is written.
        MainUtl.initSDDir();
        File corrupt = new File(MainUtl.fdirMdpi, ids.get(0) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(corrupt)) {
            out.write("not a jpeg".getBytes());
        }
        cache(ids.get(1));
        // With invalid image data disallowed, decoding the corrupt bytes fails instead of yielding
        // a bitmap, so slide 1 shows as not loaded.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        main_slideshow show = slideshowOf(ids);
        final ViewPager pages = (ViewPager) show.findViewById(R.id.view_pager);
        assertFalse(isImage(page(pages, 0)));
        assertTrue(isImage(page(pages, 1))); // from the cache
        pages.setCurrentItem(1, false); // slide 3 downloads; the rebuild then fetches slide 1 again
        AppHarness.waitUntil(() -> isImage(page(pages, 0)) && isImage(page(pages, 2)));
        // Slide 1 is fetched once, to replace the corrupt file, and slide 2 only by cache(), so
        // the slideshow did not fetch the cached slide.
        assertEquals(1, host.requestCount("/data/objects/mdpi/" + ids.get(0) + ".jpg"));
        assertEquals(1, host.requestCount("/data/objects/mdpi/" + ids.get(1) + ".jpg"));

        hostGone();
        page(pages, 1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> show.getString(R.string.connection_problem).equals(ShadowToast.getTextOfLatestToast()));
        // The failed download leaves slide 2 without its image.
        assertFalse(isImage(page(pages, 1)));
        // The proxy properties are cleared so that later tests connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void aSingleSlideWithoutSeparatorShowsAndItsTimerTicks() {
        String id = AppHarness.assetIds("category_var='top_hubble'").get(0);
        // There is no '#' in the extras, so the whole string is one id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), main_slideshow.class).putExtra("array_title", id)
                .putExtra("array_title_var", id).putExtra("array_infos_share", id).putExtra("feature", "");
        main_slideshow show = AppHarness.start(main_slideshow.class, intent);
        ViewPager pages = (ViewPager) show.findViewById(R.id.view_pager);
        assertEquals(1, pages.getAdapter().getCount());
        // Running mUpdateResults directly is one tick; with one slide the position stays at 0.
        show.mUpdateResults.run(); // a tick of the started timer
        assertEquals(0, pages.getCurrentItem());
    }

    @Test
    public void aFailedDownloadOfASlideLeftBehindDoesNotStopTheSlideshow() throws Exception {
        List<String> ids = AppHarness.assetIds("category_var='top_hubble'").subList(0, 3);
        MainUtl.initSDDir();
        // The first two slides are cached, so only the third needs the host that is then stopped.
        for (String id : ids.subList(0, 2)) {
            cache(id);
        }
        final main_slideshow show = slideshowOf(ids);
        ViewPager pages = (ViewPager) show.findViewById(R.id.view_pager);
        hostGone();
        pages.setCurrentItem(2, false); // the last slide downloads
        pages.setCurrentItem(0, false); // and the user goes back to the cached ones before it fails
        AppHarness.waitUntil(() -> show.getString(R.string.connection_problem).equals(ShadowToast.getTextOfLatestToast()));
        show.mUpdateResults.run(); // the next tick
        // The next tick moves from 0 to 1 despite the third slide's failed download.
        assertEquals(1, pages.getCurrentItem());
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // ---- helpers

    /** The app started, with the details tab's object and its related list loaded. */
    private static main_pager appWithDetailsLoaded() {
        main_pager pager = AppHarness.startApp();
        final Gallery related = (Gallery) pager.findViewById(R.id.relatedDataGallery);
        // The related gallery is filled before the pager switches to page 1, the details tab.
        AppHarness.waitUntil(() -> related.getAdapter() != null && related.getAdapter().getCount() > 0);
        ((ViewPager) pager.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        return pager;
    }

    /** The object's mdpi image fetched into the slideshow's cache. */
    private static void cache(String id) {
        // dlData is expected to return false for this fetch into the mdpi folder.
        assertFalse(DataHelper.dlData(new File(MainUtl.fdirMdpi, id + ".jpg"), "http://appdata.example/data/objects/mdpi/" + id + ".jpg"));
    }

    /** The web host stopped, the app's HTTP still pointed at its port: every request is refused. */
    private void hostGone() {
        int port = host.port();
        host.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** main_slideshow opened as the grid opens it, on these objects. */
    private static main_slideshow slideshowOf(List<String> ids) {
        StringBuilder list = new StringBuilder();
        for (String id : ids) {
            // Each id is followed by '#', the last included; the same string fills all three
            // extras.
            list.append(id).append('#');
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), main_slideshow.class)
                .putExtra("array_title", list.toString()).putExtra("array_title_var", list.toString())
                .putExtra("array_infos_share", list.toString()).putExtra("feature", "slide");
        return AppHarness.start(main_slideshow.class, intent);
    }

    private static void viewerMenu(display_image viewer, WebView web, boolean quick, int pos) {
        if (quick) {
            shadowOf(web).getOnLongClickListener().onLongClick(web); // WebView.performLongClick goes to its provider
            AppHarness.clickPopupItem(pos);
        } else {
            shadowOf(viewer).clickMenuItem(VIEWER_MENU[pos]);
        }
    }

    /** An options menu item or the same quick-menu item (settings button), then a choice of its dialog. */
    private static void slideshowMenu(main_slideshow show, boolean quick, int item, int which) {
        if (quick) {
            show.findViewById(R.id.btnSettings).performClick();
            // This maps an options menu id to a quick-menu position: BACK 3 to 4, FULLSCREEN 4 to
            // 3, SLIDESHOW 5 to 0, DURATION 6 to 1, LIST 7 to 2; ids 0 to 2 are unused.
            AppHarness.clickPopupItem(new int[]{-1, -1, -1, 4, 3, 0, 1, 2}[item]);
        } else {
            shadowOf(show).clickMenuItem(item);
        }
        // A negative which means the action opens no dialog, as with FULLSCREEN and BACK.
        if (which >= 0) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(which);
        }
        // Idling runs the work posted by the menu or dialog before the caller checks its effect.
        AppHarness.idleFor(0);
    }

    private static WebView webView(display_image viewer) {
        // The WebView is the first child of the content view's first child.
        return (WebView) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** The live page of slide pos (its "info (n/N)" text), or null. */
    private static View page(ViewPager pages, int pos) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            View child = pages.getChildAt(i);
            // Matching uses the " (n/N)" suffix; for example, pos 0 of 10 pages needs " (1/10)". A
            // page that is not among the live children gives null.
            if (text(child).endsWith(" (" + (pos + 1) + "/" + pages.getAdapter().getCount() + ")")) {
                return child;
            }
        }
        return null;
    }

    private static String text(View page) {
        return ((TextView) page.findViewById(R.id.txtImgItemStats)).getText().toString();
    }

    /** Whether the page shows a downloaded image (mdpi: 320 px wide) rather than the placeholder. */
    private static boolean isImage(View page) {
        if (page == null) {
            return false;
        }
        ImageView img = (ImageView) page.findViewById(R.id.imgItem);
        // Only a bitmap 320 px wide counts, which tells a downloaded mdpi image apart from the
        // placeholder.
        return img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 320;
    }
}
