/*
 * Robolectric tests of a launch through splash. They cover installing the database and keeping it
 * on a second start, the dialog shown when storage is read-only, the permission-rationale path
 * through the app settings, and the first grid's thumbnails fetched from the web host. Each test
 * sets the storage state or permissions before the activity is built. The host field comes from
 * AppTest, and AppHarness drives splash, idles the looper and polls conditions.
 */
package com.velvoria.ergosky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.widget.GridView;

import com.velvoria.ergosky.util.MainUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;

/** J1 (start) and J2 (browse), through the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {


    @Test
    public void firstStartInstallsTheDatabaseAndASecondStartKeepsIt() {
        // startSplash gives the intent splash started next, which has to name main_pager.
        assertEquals(main_pager.class.getName(), AppHarness.startSplash().getComponent().getClassName());
        assertTrue(MainUtl.fDB.exists());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MainUtl.fDB.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(3, db.getVersion());
        // Every row is marked bookmarked=7 so that reinstalling the database would be visible:
        // fresh rows would not carry the mark.
        db.execSQL("UPDATE objects SET bookmarked=7");
        db.close();

        assertEquals(main_pager.class.getName(), AppHarness.startSplash().getComponent().getClassName());
        db = SQLiteDatabase.openDatabase(MainUtl.fDB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // No row may lack the mark, which shows the second start kept the existing file.
        assertEquals(0, android.database.DatabaseUtils.longForQuery(db, "SELECT count(*) FROM objects WHERE bookmarked<>7", null));
        db.close();
    }

    @Test
    public void storageNotWritableShowsADialogWhoseOkClosesTheApp() {
        // This is set before the build so splash sees read-only storage while it is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        splash activity = Robolectric.buildActivity(splash.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The dialog shows the string rendered through Html.fromHtml, so the expected text is
        // rendered the same way.
        assertEquals(Html.fromHtml(activity.getString(R.string.sd_unavailable)).toString(), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the activity is finishing by the next
        // assertion.
        AppHarness.idleFor(0);
        assertTrue(activity.isFinishing());
        // No database is installed when storage cannot be written.
        assertFalse(MainUtl.fDB.exists());
    }

    @Test
    public void permissionGrantedInTheAppSettingsStartsTheAppOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // With the permission denied and the rationale flag set, splash shows an explanation
        // dialog, and its OK leads to the app settings.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ActivityController<splash> controller = AppHarness.startControlled(splash.class, null);
        splash activity = controller.get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleFor(0);
        // The settings screen is started for a result; its request code is used below to return to
        // splash.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // The user grants the permission in the app settings and comes back to the splash.
        controller.pause().stop();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.restart();
        // The result code is RESULT_CANCELED, so the app can only start here because the
        // permission is now granted.
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        controller.resume();

        // The start tasks run one after another: once this one has run, all of the splash's have.
        FutureTask<Void> afterStartTasks = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks in the order they were submitted, so this empty task finishes
        // only after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(afterStartTasks);
        AppHarness.waitUntil(afterStartTasks::isDone);
        AppHarness.idleFor(0);
        // Idling for the activity's splashCounter lets any delayed start it scheduled run.
        AppHarness.idleFor(activity.splashCounter);
        int pagers = 0;
        // Every queued started intent is drained, and the main_pager ones are counted; exactly one
        // means restart, result and resume did not each start the app.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(main_pager.class.getName())) pagers++;
        }
        assertEquals(1, pagers);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gridShowsTheFirstCategoryWithThumbnailsFromTheWebHost() {
        // The ids of the first category's objects, read from the assets, are what the grid should
        // show.
        final List<String> topIds = AppHarness.assetIds("category_var='" + MainUtl.list_data_str_dialog_var[0] + "'");
        main_pager pager = AppHarness.startApp();
        final GridView grid = (GridView) pager.findViewById(R.id.gridViewMain);
        AppHarness.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == topIds.size());
        AppHarness.waitUntil(() -> {
            for (String id : topIds) {
                if (!new File(MainUtl.fdirLdpi, id + ".jpg").exists()) return false;
            }
            return true;
        });
        // There must be at least one ldpi request per id; other views may also request that path.
        assertTrue(host.requestCount("/data/objects/ldpi/") >= topIds.size());
    }
}
