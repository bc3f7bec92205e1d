/*
 * Runs the app's launch screen. It checks that external storage is writable, gets write permission
 * on Android 6 and later, decides whether the bundled database must be copied again, and runs a
 * background task before opening main_pager. Control moves from onStart to initData, through
 * launchPermissionHandle and checkInit, to launchInitHandle, which copies the database when needed
 * and starts initContentTask through startMaintab. While permission is not yet granted, the flow
 * pauses and resumes from onRequestPermissionsResult or, after the app settings screen, from
 * onActivityResult. Shared preferences carry flags between runs: reconfig forces a database copy,
 * reinit forces the bookmark restore, and dbInstalled and customPath record copy state.
 */
package com.velvoria.ergosky;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.velvoria.ergosky.util.MainUtl;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class splash extends AppCompatActivity {

    static final int RC_REQUEST = 1337;
    static final String SKU_PREMIUM = "ergosky_ads_5imdsz5f_ffr9tcznd_ydiqze4d5fxvao788szcbx9xewceyo88szcbx9xewceyotydiqze4d5fxvao7hdio";

    private static final String TAG = "splash";
    /**
     * Delay in milliseconds between the end of initContentTask and the start of main_pager;
     * launchMainActivity passes it to Handler.postDelayed.
     */
    protected int splashCounter = 800;
    private static final int PICK_CONTENT_CODE = 1;
    /**
     * Held statically and assigned in onCreate. checkInit, launchInitAssets and the background
     * task all read or write through this reference, so onCreate must run before any of them.
     */
    private static SharedPreferences appPrefs = null;

    private static boolean checkFirstRun = false;
    private static SQLiteDatabase db_query = null;
    /**
     * Shared adapter slot; checkInit, getCopyDB, setBookmark and the background task each assign
     * or use it, so setBookmark depends on a caller having created it first.
     */
    private static DBAdapter db = null;

    private Thread runnerSplash;
    private static boolean fillOk;
    // Set once the content task is started, so a later onStart or onActivityResult starts no other.
    private boolean initLaunched = false;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Request code for the app details settings screen; onActivityResult acts only on this code.
     */
    final int REQUEST_APP_PERMISSION_SETTING = 11;

    /**
     * Ids for the managed dialogs built in onCreateDialog. Only 2, 3 and 4 produce a dialog; 1 and
     * 5 fall to the default case and yield null.
     */
    private static final int DIALOG_PROGRESS_GEN_ID = 4;
    private static final int DIALOG_PROGRESS_CONN_ID = 3;
    private static final int DIALOG_PROGRESS_ID = 2;
    private static final int DIALOG_PB_FILL = 1;
    private static final int DIALOG_LAUNCH_CUSTOM_PATH = 5;

    private static volatile ProgressDialog progressDialogGen = null;
    private static volatile ProgressDialog progressDialogConn = null;
    private static volatile ProgressDialog progressDialog = null;

    private static ProgressDialog progressDialogPref = null;
    private static ProgressDialog progressDialogLoadDatabase = null;

    private static ProgressBar progressBarLoad = null;
    private static ProgressBar progressBarSpin = null;

    /**
     * Set to true by the cancel buttons of the two processing dialogs.
     */
    private static boolean stopProgress = false;
    private static boolean launchCustomPathOk = false;

    private String publicKeyHead = "YOUR_PLAY_PUBLIC_KEY_PART1";
    private String publicKeyTail = "YOUR_PLAY_PUBLIC_KEY_PART3";
    private String keyMiddle = "YOUR_PLAY_PUBLIC_KEY_PART2";
    private String base64EncodedPublicKey = "";

    boolean mIsPremium = false;
    private int totalSize = 0;

    /**
     * Builds managed dialogs by id: a horizontal progress dialog for configuration processing, a
     * spinner while connecting to a server, and a spinner for general processing. Each new dialog
     * is also stored in its static field. The two processing dialogs carry a cancel button that
     * sets stopProgress before cancelling the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS_ID:

                progressDialog = new ProgressDialog(splash.this);
                progressDialog.setMessage(
                        getString(R.string.processing_config));
                progressDialog.setCancelable(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                stopProgress = true;
                                dialog.cancel();
                            }
                        });

                return progressDialog;

            case DIALOG_PROGRESS_CONN_ID:
                progressDialogConn = new ProgressDialog(splash.this);
                progressDialogConn.setTitle(getString(R.string.connecting_server));
                // The message is HTML so the text shows in italics and orange.
                progressDialogConn.setMessage(Html.fromHtml("<i><font color='#FE9A2E'>" +
                        getString(R.string.connecting_server) + "...</font></i>"));
                progressDialogConn.setCancelable(true);
                progressDialogConn.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                return progressDialogConn;
            case DIALOG_PROGRESS_GEN_ID:
                progressDialogGen = new ProgressDialog(splash.this);
                progressDialogGen.setMessage(
                        getString(R.string.processing_config));
                progressDialogGen.setCancelable(true);
                progressDialogGen.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialogGen.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                stopProgress = true;
                                dialog.cancel();
                            }
                        });


                return progressDialogGen;
            default:

                return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        MainUtl.setLog(TAG, "splash onCreate !");
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.splash);
        progressBarLoad = (ProgressBar) findViewById(R.id.progressbarLoad);
        progressBarSpin = (ProgressBar) findViewById(R.id.progressBarSpin);

        appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        checkFirstRun = appPrefs.getBoolean("firstRunergosky", true);
        if (checkFirstRun == true) {
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putBoolean("firstRunergosky", false);
            editor.commit();
        }

        // The in-app billing public key is stored in three parts, the middle one reversed.
        base64EncodedPublicKey = publicKeyHead + new StringBuilder(keyMiddle).reverse().toString() + publicKeyTail;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        MainUtl.setLog(TAG, "onActivityResult");

        if (requestCode == REQUEST_APP_PERMISSION_SETTING && !initLaunched) {
            boolean launchPermission = launchPermissionHandle();
            boolean needsInstall = false;
            if (launchPermission) {
                needsInstall = checkInit();
                launchInitHandle(needsInstall);
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // set orientation change
        setContentView(R.layout.splash);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // initData runs on every onStart until the content task is started, so the storage,
        // permission and install checks repeat each time the activity becomes visible before that.
        if (!initLaunched) initData();
    }


    /**
     * Posts the switch to main_pager on a Handler created on the calling thread, which is the UI
     * thread when called from onPostExecute. Finishing the splash means Back from main_pager does
     * not return here.
     */
    private void launchMainActivity() {
        MainUtl.setLog(TAG, "launchMainActivity()");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent i = new Intent(splash.this, main_pager.class);
                startActivity(i);
                finish();

            }
        }, splashCounter);
    }

    /**
     * Checks storage, then permission, then whether an install is needed. When external storage is
     * not writable, a dialog is shown whose OK button closes the activity, and nothing else runs.
     * Runtime permission is requested only on Android 6 or later when the app targets API 23 or
     * higher; older devices or targets go straight to checkInit.
     */
    private void initData() {
        boolean needsInstall;
        boolean launchPermission;
        MainUtl.setLog(TAG, "initData()");
        // The app directories are prepared before the writable check reads their state.
        MainUtl.initSDDir();

        final boolean SD_ok;
        SD_ok = MainUtl.checkSD().get("writeable");

        if (SD_ok == false) {

            AlertDialog.Builder builder = new AlertDialog.Builder(splash.this);
            builder.setMessage(Html.fromHtml(getString(R.string.sd_unavailable)));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        } else {


            // Set target sdk to 22 to get old behavior :)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= 23) {
                launchPermission = launchPermissionHandle();
                needsInstall = false;
                if (launchPermission) {
                    needsInstall = checkInit();
                    launchInitHandle(needsInstall);
                }

            } else {
                //below 6
                needsInstall = checkInit();
                launchInitHandle(needsInstall);
            }
        }
    }

    /**
     * Returns true when the database must be copied: the database file is missing, a
     * reconfiguration was requested, opening or reading the version throws, or the version differs
     * from the required one.
     */
    private boolean checkInit() {
        boolean result = false;
        MainUtl.setLog(TAG, "checkInit()");
        if (!MainUtl.fDB.exists()) { // no database there
            result = true;

        } else {
            final boolean reconfig = appPrefs.getBoolean("reconfig", false);
            if (reconfig == true) { // asking for reconfiguration
                // The reconfig flag is cleared at once, so one request causes only one copy.
                final SharedPreferences.Editor editor = appPrefs.edit();
                editor.putBoolean("reconfig", false);
                editor.commit();
                result = true;
            } else {
                // The database must report exactly version 3. For example, a stored version of 2
                // gives true and the database is copied again.
                int requiredVersion = 3;
                int dbVersion = -1;
                try {
                    db = new DBAdapter(this);
                    db.open();
                    dbVersion = db.getVersion();
                    db.close();

                } catch (Exception e) {
                    Log.i(TAG, "################# error initialization 8897:" + e.toString());
                    if (db != null) db.close();
                    result = true;
                }

                // dbVersion stays -1 when the open or the read threw before the version was read.
                if (dbVersion == -1 || dbVersion != requiredVersion) {
                    result = true;

                }

            }
        }

        return result;
    }

    @TargetApi(23)
    private boolean launchPermissionHandle() {
        MainUtl.setLog(TAG, "launchPermissionHandle()");
        // Returns true only when the permission is already granted. Otherwise a dialog or the
        // system prompt is shown and false is returned. Setup then resumes from
        // onRequestPermissionsResult, or from onStart or onActivityResult after the app settings.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // A rationale is reported when the user refused before. The dialog then offers quit,
            // restart or app settings; otherwise the system prompt is requested directly.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(splash.this);
                builder.setMessage(getString(R.string.permission_explanation_write_external_storage))
                        .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                finish();
                            }
                        })
                        .setNeutralButton(R.string.restart, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A new splash instance starts and this one finishes, so the whole
                                // setup runs again from onCreate.
                                Intent i = new Intent(splash.this, splash.class);
                                startActivity(i);
                                finish();
                            }
                        })
                        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent appSettingsIntent =
                                        new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                                appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                // The result comes back to onActivityResult with
                                // REQUEST_APP_PERMISSION_SETTING.
                                startActivityForResult(appSettingsIntent, REQUEST_APP_PERMISSION_SETTING);
                            }
                        });


                Dialog dialog = builder.create();
                dialog.show();

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        } else {
            return true;
        }


        // Reached after the rationale dialog is shown; false keeps setup paused until the user
        // picks a button.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // initData checks storage and permission again; with the grant in place,
                    // launchPermissionHandle now returns true and setup proceeds to checkInit.
                    initData();

                } else {
                    // A denied or cancelled request closes the splash screen.
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Copies the database first when needed, on the calling thread, before the task starts.
     * initLaunched is set before startMaintab so later lifecycle callbacks start no second task.
     * Always returns true.
     */
    private boolean launchInitHandle(boolean needsInstallBool) {
        MainUtl.setLog(TAG, "launchInitHandle:" + needsInstallBool);
        if (needsInstallBool == true) launchInitAssets(0);
        initLaunched = true;
        startMaintab(needsInstallBool);
        return true;
    }

    /**
     * Only action 0 copies the database. If the first copy fails, the custom storage path is
     * cleared, the default directories are rebuilt and a toast tells the user before one more copy
     * is tried. dbInstalled is then written as true.
     */
    private boolean launchInitAssets(int action) {
        MainUtl.setLog(TAG, "launchInitAssets() = " + action);

        if (action == 0) {
            if (!getCopyDB()) {
                final SharedPreferences.Editor editor = appPrefs.edit();
                editor.putString("customPath", "");
                editor.commit();
                MainUtl.initSDDir();
                Toast.makeText(splash.this, getString(R.string.default_path_restored), Toast.LENGTH_LONG).show();
                getCopyDB();
            }
        }

        final SharedPreferences.Editor editor = appPrefs.edit();
        editor.putBoolean("dbInstalled", true);
        editor.commit();


        return true;
    }

    /**
     * Reads bookmarks.txt from the app directory into a buffer sized by available(), splits the
     * text on '#' and marks each entry bookmarked through setBookmark. Entries are processed only
     * when the text contains an underscore somewhere. Any exception is logged and the method still
     * returns true.
     */
    private boolean restoreBookmarked() {
        try {
            final File bookmarksFile = new File(MainUtl.fdirApp, "bookmarks.txt");
            if (bookmarksFile.exists()) {
                final FileInputStream fStream = new FileInputStream(bookmarksFile.toString());
                final InputStreamReader iS = new InputStreamReader(fStream);
                char[] inputBuffer = new char[fStream.available()];
                iS.read(inputBuffer);
                iS.close();
                String dataRead = new String(inputBuffer);
                dataRead.trim();

                if (dataRead.contains("_")) {
                    final String[] bookData = dataRead.split("#");
                    if (bookData.length > 0) {
                        db = new DBAdapter(this);
                        db.open();
                        for (String aBookmarkData : bookData) {
                            setBookmark(aBookmarkData);
                        }
                    }
                }

            }

        } catch (Exception e) {
            Log.i(TAG, "##############Error bookmarks file:" + e.toString());
        }
        return true;
    }

    /**
     * Reopens the shared adapter if it is closed and returns the result of updateDatabaseObjects.
     * sqlEscapeString wraps the title in single quotes and doubles quotes inside it, so O'Hara
     * becomes 'O''Hara' and is matched as a literal.
     */
    private boolean setBookmark(final String book) {
        boolean result = false;
        String whereclause = "title_var=" + DatabaseUtils.sqlEscapeString(book);
        ContentValues values = new ContentValues();
        values.put("bookmarked", 1);
        if (!db.isOpen()) db.open();
        result = db.updateDatabaseObjects(whereclause, values);
        return result;
    }

    /**
     * Uses a fresh adapter for each copy; any exception during creation or copying gives false,
     * which makes launchInitAssets fall back to the default path.
     */
    private boolean getCopyDB() {
        boolean ok = true;
        MainUtl.initSDDir();

        try {
            db = new DBAdapter(this);
            ok = db.copyDataBase();
        } catch (Exception e) {
            Log.i(TAG, "############error getCopyDB 6865:" + e.toString());
            ok = false;
        }

        return ok;
    }

    /**
     * launch_restart makes the task restore bookmarks into the freshly copied database; with
     * launch_intent the task skips the restore unless the reinit preference is set.
     */
    private void startMaintab(boolean needsInstallBool) {
        // start new task:
        String launchChoice = "launch_intent";
        if (needsInstallBool == true) launchChoice = "launch_restart";
        new initContentTask().execute(launchChoice);
    }

    private Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    private void updateResultsInUi() {
    }

    /**
     * Runs after any database copy. In the background it may restore bookmarks into the database
     * in batches and may delete cached artwork directories. Progress updates drive
     * progressBarLoad, and completion opens main_pager.
     */
    private class initContentTask extends AsyncTask<String, Integer, Long> {

        private boolean reinit = false;
        private String type = "";

        @Override
        protected Long doInBackground(String... datainfo) {
            MainUtl.setLog(TAG, "initContentTask doInBackground");
            type = datainfo[0];
            // A set reinit flag forces the bookmark restore even when no install was needed; it is
            // cleared so the restore runs once.
            reinit = appPrefs.getBoolean("reinit", false);
            if (reinit == true) {
                type = "launch_restart";
                final SharedPreferences.Editor editor = appPrefs.edit();
                editor.putBoolean("reinit", false);
                editor.commit();
            }

            fillOk = true;
            if (type.equals("launch_restart")) {

                String dataRead = "";
                try {
                    final File bookmarksFile = new File(MainUtl.fdirApp, "bookmarks.txt");
                    if (bookmarksFile.exists()) {
                        final FileInputStream fStream = new FileInputStream(bookmarksFile.toString());
                        // Each line gets a trailing '#', so lines a_1 and b_2 become a_1#b_2#;
                        // split drops the trailing empty entry and yields two titles. A blank line
                        // in the file gives an empty entry, which is matched as an empty title.
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(fStream));
                        final StringBuilder inputBuffer = new StringBuilder();
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            inputBuffer.append(line);
                            inputBuffer.append("#");
                        }
                        reader.close();
                        dataRead = inputBuffer.toString();


                        // Nothing is restored unless some line contains an underscore.
                        if (dataRead.contains("_")) {
                            final String[] bookData = dataRead.split("#");
                            final int bookDataLength = bookData.length;
                            if (bookData.length > 0) {
                                db = new DBAdapter(splash.this);
                                db.open();

                                final ContentValues values = new ContentValues();
                                values.put("bookmarked", 1);
                                int fillBuffered = 0;
                                String whereclause = "";
                                int i = 0;

                                // Bookmarks are written in batches joined with OR.
                                for (final String aBookmarkData : bookData) {
                                    if (aBookmarkData != null) {
                                        if (fillBuffered == 0) {
                                            fillBuffered = 1;
                                            whereclause = "title_var=" + DatabaseUtils.sqlEscapeString(aBookmarkData);
                                        } else {
                                            whereclause = whereclause + " OR title_var=" + DatabaseUtils.sqlEscapeString(aBookmarkData);
                                        }

                                        // Because i is tested before it is incremented, the first
                                        // entry is written alone at i = 0, and later batches hold
                                        // five titles: entries 1 to 5 are written when i reaches
                                        // 5.
                                        if ((i % 5) == 0) {
                                            if (!db.isOpen()) db.open();
                                            db.updateDatabaseObjects(whereclause, values);
                                            fillBuffered = 0;
                                        }
                                        i++;
                                        // The float cast avoids integer division. With 12 entries,
                                        // after the third one i is 3 and the bar shows (3 / 12) *
                                        // 100 = 25.
                                        int progressValue = (int) ((i / (float) bookDataLength) * 100);
                                        publishProgress(progressValue);
                                    }

                                }
                                // Flushes the titles left after the last full batch. With 8
                                // entries, writes happen for entry 0, then entries 1 to 5, and
                                // entries 6 and 7 are written here.
                                if (fillBuffered != 0) {
                                    if (!db.isOpen()) db.open();
                                    db.updateDatabaseObjects(whereclause, values);
                                }
                                db.close();
                            }
                        }


                    }

                } catch (Exception e) {
                    Log.i(TAG, "##############Error bookmarks file:" + e.toString());
                }

            }


            // When KEEP_DATA is false, the hdpi and ldpi artwork directories are deleted and
            // initSDDir is called again after the deletion.
            final boolean keepData = MainUtl.keepArtworkData().get("KEEP_DATA");
            if (keepData == false) {
                MainUtl.initSDDir();
                MainUtl.deleteRecursive(MainUtl.fdirHdpi);
                MainUtl.deleteRecursive(MainUtl.fdirLdpi);
                MainUtl.initSDDir();
            }

            // This is the only return value, so onPostExecute always receives 0.
            return 0L;
        }


        /**
         * Receives percentages from 0 to 100 published by the restore loop.
         */
        protected void onProgressUpdate(Integer... progress) {
            //UI Thread!
            progressBarLoad.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            MainUtl.setLog(TAG, "initContentTask onPreExecute");
            // Shows both bars on the UI thread before the background work begins.
            progressBarLoad.setVisibility(View.VISIBLE);
            progressBarSpin.setVisibility(View.VISIBLE);
        }

        /**
         * Hides the progress bars. Since the result is 0, the branch below runs after every
         * completed task: reconfig is cleared and main_pager opens after the splashCounter delay.
         */
        protected void onPostExecute(Long result) {
            MainUtl.setLog(TAG, "initContentTask onPostExecute");
            try {
                progressBarLoad.setVisibility(View.GONE);
                progressBarSpin.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.i(TAG, "########## error dismiss dialog gen dj");
            }

            if (result != -1) {
                final SharedPreferences.Editor editor = appPrefs.edit();
                editor.putBoolean("reconfig", false);
                editor.commit();
                launchMainActivity();

            }
        }
    }
}
