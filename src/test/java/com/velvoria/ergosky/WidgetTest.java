/*
 * Drives the home-screen widget under Robolectric the way the system would. The configuration
 * activity is opened with the widget id, the preferences are set and Back is pressed, and the
 * UpdateService start that this queues is then run by hand. Results are read back from the
 * RemoteViews pushed for the id, from the per-widget keys in the default SharedPreferences, from
 * the shadow alarm manager and from the request counts of the inherited host. Each test calls
 * configure before runStartedService. AppHarness.startSplash runs first wherever the widget needs
 * the app's database.
 */
package com.velvoria.ergosky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvoria.ergosky.util.MainUtl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;

/** J21: the home-screen widget, driven as the system drives its configuration, provider and service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTest {

    /**
     * Every test uses this one widget id. It builds the keys "widget_7_time",
     * "widget_7_setWallPaper", "widget_7_bookmarksOnly" and "widgetImgVar_7".
     */
    private static final int ID = 7;

    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Binding the id to the app's provider lets getViewFor(ID) return the views the provider
        // and service push for this widget.
        widgets.bindAppWidgetId(ID, new ComponentName(app, appWidget.class));
        // Through this shadow the tests read the repeating alarm that configuration schedules, and
        // fire it themselves.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The launcher opens the configuration for the new widget; the user picks and presses Back. */
    private preferences_widget configure(String minutes, boolean wallpaper, boolean bookmarksOnly) {
        // The id extra makes this the launcher's configure request. Built without it, the activity
        // finishes with RESULT_CANCELED, as the deletion test shows.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, preferences_widget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
        // setup() takes the activity through create, start and resume, so its preferences exist
        // before findPreference is called.
        preferences_widget conf = Robolectric.buildActivity(preferences_widget.class, intent).setup().get();
        ((ListPreference) conf.findPreference("widget_time")).setValue(minutes);
        ((CheckBoxPreference) conf.findPreference("setWallPaper")).setChecked(wallpaper);
        ((CheckBoxPreference) conf.findPreference("bookmarksOnly")).setChecked(bookmarksOnly);
        // Back is the step that stores the per-widget keys, sets RESULT_OK and queues the alarm
        // and the service start, as the first test checks.
        conf.onBackPressed();
        return conf;
    }

    /** Runs the service start the app asked for last, as the system runs it, until it stops itself. */
    private void runStartedService() {
        // getNextStartedService consumes the queued intent, so each call runs exactly one start.
        // The first test uses peek instead, which leaves the intent queued.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // Clearing the shown id first means a non-null value afterwards comes from this run only.
        // A null means the run showed nothing.
        prefs.edit().remove("widgetImgVar_" + ID).commit();
        // Start id 1 is the value the wait below expects in stopSelf.
        final ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        // The service works off the main thread, so the test blocks until it has called stopSelf
        // with that start id.
        AppHarness.waitUntil(() -> shadowOf(service.get()).getStopSelfId() == 1);
    }

    private View widgetView(int viewId) {
        // Looks the view up in what was inflated from the latest RemoteViews set for ID.
        return widgets.getViewFor(ID).findViewById(viewId);
    }

    private String shownTitle() {
        return ((TextView) widgetView(R.id.txtTitle)).getText().toString();
    }

    private String shownId() {
        // Null when no run has stored an object for this widget since the last clear.
        return prefs.getString("widgetImgVar_" + ID, null);
    }

    @Test
    public void configuringSavesTheWidgetKeysReturnsOkSchedulesItsAlarmAndStartsTheService() {
        // Runs the app first, so the widget finds the app's database; compare the bookmarks test,
        // which starts without it.
        AppHarness.startSplash();
        preferences_widget conf = configure("15", true, false);
        assertTrue(conf.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        assertEquals(ID, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The list value is stored as the string "15", not as a number.
        assertEquals("15", prefs.getString("widget_" + ID + "_time", null));
        assertTrue(prefs.getBoolean("widget_" + ID + "_setWallPaper", false));
        assertFalse(prefs.getBoolean("widget_" + ID + "_bookmarksOnly", true));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The minutes become the alarm interval in milliseconds: "15" gives 15 * 60 * 1000 =
        // 900000.
        assertEquals(15 * 60 * 1000L, alarms.getScheduledAlarms().get(0).getIntervalMs());
        // Peek leaves the start queued, so this test checks it without running it.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // The start names the widgets to update, with this widget's id in the first slot.
        assertEquals(ID, started.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }

    @Test
    public void serviceShowsARandomObjectItsThumbnailThenItsFullImageAndSetsTheWallpaper() {
        AppHarness.startSplash();
        // Wallpaper is on and bookmarks-only is off, so any object may be picked and the wallpaper
        // must be set.
        configure("60", true, false);
        runStartedService();
        String id = shownId();
        assertNotNull(id);
        assertTrue(shownTitle().startsWith(AppHarness.assetTitle(id)));
        // Images are cached under external storage: the thumbnail in ldpi and the full image in
        // mdpi, both named after the object id.
        File cache = new File(Environment.getExternalStorageDirectory(), "skyvendor/ergosky");
        assertTrue(new File(cache, "ldpi/" + id + ".jpg").exists());
        assertTrue(new File(cache, "mdpi/" + id + ".jpg").exists());
        // Each size is requested exactly once, so the thumbnail is not fetched twice and the full
        // image is not refetched after it is cached.
        assertEquals(1, host.requestCount("/data/objects/ldpi/" + id + ".jpg"));
        assertEquals(1, host.requestCount("/data/objects/mdpi/" + id + ".jpg"));
        assertTrue(((ImageView) widgetView(R.id.widget_image)).getDrawable() instanceof BitmapDrawable);
        // The progress bar is hidden once the full image is shown.
        assertEquals(View.INVISIBLE, widgetView(R.id.progressBarData).getVisibility());
        assertNotNull(wallpaper());
    }

    @Test
    public void bookmarksOnlyShowsABookmarkedObjectAndNoDatabaseOnlyHidesTheProgressBar() {
        // The widget added before the app ever ran: a new process, no database yet.
        MainUtl.fDB = null;
        // Bookmarks-only with no database gives the service nothing to pick.
        configure("60", false, true);
        runStartedService();
        assertNull(shownId());
        // With nothing picked, the title keeps the loading text and the progress bar is still
        // hidden.
        assertEquals(app.getString(R.string.widget_loading), shownTitle());
        assertEquals(View.INVISIBLE, widgetView(R.id.progressBarData).getVisibility());

        AppHarness.startSplash();
        // With the database now present, this single bookmark makes crab_nebula_m1 the only object
        // bookmarks-only can show.
        AppHarness.execSql("UPDATE objects SET bookmarked=1 WHERE title_var='crab_nebula_m1'");
        // A click on the title queues a new service start, which the next line runs.
        widgetView(R.id.txtTitle).performClick();
        runStartedService();
        assertEquals("crab_nebula_m1", shownId());
        assertEquals("Crab Nebula, 2005", shownTitle());
        // Wallpaper was left unchecked, so none is set even though an image is shown.
        assertNull(wallpaper());
    }

    @Test
    public void aFullImageCutOffMidwayIsNotKeptAndIsFetchedOnTheNextUpdate() {
        AppHarness.startSplash();
        AppHarness.execSql("UPDATE objects SET bookmarked=1 WHERE title_var='crab_nebula_m1'");
        File full = new File(Environment.getExternalStorageDirectory(), "skyvendor/ergosky/mdpi/crab_nebula_m1.jpg");
        // Set before configure, so the first run's full-image request is cut while the thumbnail
        // still arrives.
        host.dropMidway("/data/objects/mdpi/");
        // Bookmarks-only with one bookmark brings back the same object on every run, so the same
        // file can be checked across runs.
        configure("60", false, true);
        runStartedService();
        assertEquals("crab_nebula_m1", shownId());
        // A partly received full image must not stay on disk.
        assertFalse(full.exists());

        // Null turns dropping off, so the refresh below gets the whole image.
        host.dropMidway(null);
        widgetView(R.id.txtTitle).performClick();
        runStartedService();
        assertTrue(full.exists());
    }

    @Test
    public void alarmAndTitleRefreshImageOpensDetailsOptionsReopenTheConfiguration() {
        AppHarness.startSplash();
        configure("60", false, false);
        runStartedService();

        // Firing the alarm sends its broadcast; idling the main looper delivers it so the provider
        // queues a service start.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        AppHarness.idleFor(0);
        runStartedService();
        assertTrue(shownTitle().startsWith(AppHarness.assetTitle(shownId())));

        widgetView(R.id.txtTitle).performClick();
        runStartedService();
        // Kept final so the wait lambda below can use it.
        final String id = shownId();
        assertTrue(shownTitle().startsWith(AppHarness.assetTitle(id)));

        widgetView(R.id.widget_image).performClick();
        // Starts the activity the image click asked for, through the harness.
        main_pager pager = AppHarness.startPager(shadowOf(app).getNextStartedActivity());
        // The pager opens on page 1, taken here as the details page for the shown object.
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.view_pager)).getCurrentItem());
        final TextView description = (TextView) pager.findViewById(R.id.textDescription);
        // The description loads asynchronously, so the test waits until it holds the object's
        // title.
        AppHarness.waitUntil(() -> description.getText().toString().contains(AppHarness.assetTitle(id)));

        widgetView(R.id.widget_options).performClick();
        Intent options = shadowOf(app).getNextStartedActivity();
        assertEquals(preferences_widget.class.getName(), options.getComponent().getClassName());
        // Unlike a launch with no widget id, the options button opens a configuration that stays
        // open.
        assertFalse(Robolectric.buildActivity(preferences_widget.class, options).setup().get().isFinishing());
    }

    @Test
    public void deletingRemovesTheKeysAndTheAlarmAndAConfigurationWithoutIdFinishes() {
        AppHarness.startSplash();
        // All three options are set, so each of the three keys exists before the delete.
        configure("30", true, true);
        // The delete broadcast goes straight to the provider with the id, as the system sends it
        // when the widget is removed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, appWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        // Idling delivers the broadcast before the keys and the alarm are checked.
        AppHarness.idleFor(0);
        assertFalse(prefs.contains("widget_" + ID + "_time"));
        assertFalse(prefs.contains("widget_" + ID + "_setWallPaper"));
        assertFalse(prefs.contains("widget_" + ID + "_bookmarksOnly"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // No intent and so no widget id, which makes the activity finish at once with
        // RESULT_CANCELED.
        preferences_widget conf = Robolectric.buildActivity(preferences_widget.class).setup().get();
        assertTrue(conf.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());
    }

    private Bitmap wallpaper() {
        // Reads the system wallpaper from the shadow manager; null means no run set one.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }
}
