package com.velvoria.ergosky;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import com.velvoria.ergosky.stubs.WebHost;
import com.velvoria.ergosky.util.MainUtl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the device as a user's phone is, the stand-in web host, and the app started the way
 * a user starts it (launcher activity splash, then main_pager).
 */
public final class AppHarness {

    public static final File ASSET_DB = new File("src/main/assets/ergosky.db");

    private static final List<ActivityController<?>> started = new ArrayList<>();

    private AppHarness() {
    }

    /** A new, empty storage, mounted, and the storage permission granted, as on a user's phone. */
    public static void setUpDevice() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("storage"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // FileProvider keeps the storage root of its first use; each test has a new storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The object ids (title_var) of the asset database, optionally of one category. */
    public static List<String> assetIds(String where) {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ASSET_DB.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.query("objects", new String[]{"title_var"}, where, null, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            db.close();
        }
        return ids;
    }

    /** The title of an object of the asset database. */
    public static String assetTitle(String id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ASSET_DB.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.stringForQuery(db, "SELECT title FROM objects WHERE title_var=?", new String[]{id});
        } finally {
            db.close();
        }
    }

    /** Runs an SQL statement on the app's database (MainUtl.fDB). */
    public static void execSql(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MainUtl.fDB.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    /** A private field of one of the app's objects, as it holds it now. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks item pos of the quick-action popup shown last, and lets the main looper run its posted work. */
    public static void clickPopupItem(int pos) {
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(pos).performClick();
        idleFor(0);
    }

    /** The stand-in web host, serving the asset database's objects, with the app's HTTP pointed at it. */
    public static WebHost startWebHost() throws Exception {
        return new WebHost(assetIds(null)).start().useAsHttpProxy();
    }

    /**
     * Runs the main looper and the app's background threads until the condition holds. The bound (60 s)
     * is only there to end a test that fails; it is well above any wait of the app, on a loaded machine too.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the posted and delayed work of the main looper run. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts splash from the launcher; it returns once splash has started the next activity. */
    public static Intent startSplash() {
        final splash activity = start(splash.class, null);
        waitUntil(() -> {
            idleFor(1000);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The app as a user sees it after the start: splash, then main_pager with its grid loaded. */
    public static main_pager startApp() {
        Intent next = startSplash();
        return startPager(next);
    }

    public static main_pager startPager(Intent intent) {
        return start(main_pager.class, intent);
    }

    /** The activity the given one started last, built and shown. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        return start(type, shadowOf(from).getNextStartedActivity());
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return startControlled(type, intent).get();
    }

    /** Builds and shows the activity; closeActivities closes it at the end, unless the test has closed it. */
    public static <T extends Activity> ActivityController<T> startControlled(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    /** Closes the activities the test started, so that none goes on working during later tests. */
    public static void closeActivities() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
    }
}
