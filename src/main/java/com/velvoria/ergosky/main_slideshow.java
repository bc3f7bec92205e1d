/*
 * Shows a pageable image slideshow built from '#'-separated string extras of the launching intent,
 * and can advance it on a timer. Each page asks getImage for its bitmap: a file in the local image
 * directory is decoded, otherwise a dlImageTask downloads it, with at most three running as
 * counted in dl_queue. Each finished task calls notifyDataSetChanged, so all pages are rebuilt and
 * read the new file. A Timer thread posts through mHandler to move to the next page, skipping
 * ticks while state_download is set. The options menu and a quick-action popup offer the same
 * controls; popup choices are also logged to analytics.
 */
package com.velvoria.ergosky;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.velvoria.ergosky.helper.DataHelper;
import com.velvoria.ergosky.util.MainUtl;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One activity around a single ViewPager. Its fields are read from the UI thread, the Timer thread
 * and the download tasks' callbacks. The three slide string arrays are assigned only in onCreate
 * and only read afterwards.
 */
public class main_slideshow extends AppCompatActivity {

    private static final String TAG = main_slideshow.class.getSimpleName();

    /**
     * Static, so it outlives this instance; it is assigned in onCreate, and every other use
     * assumes onCreate has already run.
     */
    private static SharedPreferences appPrefs = null;

    /**
     * Item ids offset from Menu.FIRST; onOptionsItemSelected switches on these same constants, so
     * each must stay distinct from the others.
     */
    private static final int MENU_INFO = Menu.FIRST;
    private static final int MENU_QUIT = Menu.FIRST + 2;
    private static final int MENU_AFFICHER_FULLSCREEN = Menu.FIRST + 3;
    private static final int MENU_SLIDESHOW = Menu.FIRST + 4;
    private static final int MENU_DURATION = Menu.FIRST + 5;
    private static final int MENU_ARTWORKS_LIST = Menu.FIRST + 6;

    private ImageButton btnSettings = null;


    //---------------
    // ads

    private AdView adView = null;

    // ---------------
    // tracking
    private FirebaseAnalytics mFirebaseAnalytics;
    //------------

    final Handler mHandler = new Handler();

    /**
     * Set in onCreate, then used by launchNextSlide on timer ticks and by the menu dialogs to jump
     * between slides.
     */
    ViewPager viewPager = null;

    /**
     * Static views looked up in onCreate; the download task callbacks show, hide and set this
     * progress bar.
     */
    private static ProgressBar progressBarData = null;
    private static TextView textLegend = null;

    private boolean doNotKeepArtwork = false;
    private int totalSize = 100000;

    /**
     * Replaced in onCreate by the default display's width and height in pixels; 800 and 400 are
     * only starting values.
     */
    private int displayHeight = 800;
    private int displayWidth = 400;

    /**
     * Parallel slide lists from the intent, where entry i of each describes slide i.
     * array_title_var sets the page count and the image file name, array_infos_share the caption,
     * array_title the title. All three stay null when the array_title extra is empty.
     */
    private String[] array_title = null;
    private String[] array_title_var = null;
    private String[] array_infos_share = null;
    /**
     * One flag per slide. True marks a local file that failed to decode, so the next getImage for
     * that slide deletes it and downloads it again.
     */
    private boolean[] array_download_again = null;

    /**
     * Placeholder shown on pages whose image is not on disk yet or could not be decoded; decoded
     * once in onCreate.
     */
    private static Bitmap bmIcon = null;
    private ImageAdapter adapterPager = null;

    private PhotoViewAttacher mAttacher = null;

    /**
     * Written by instantiateItem as pages are built and by launchNextSlide, which refreshes it
     * from the pager before using it.
     */
    private int currentSlidePosition = 0;

    private static BitmapFactory.Options opts;

    /**
     * Set by each download task before it starts and cleared in onPostExecute; while true, timer
     * ticks leave the current slide in place.
     */
    private boolean state_download = false;

    //------------
    // slideshow

    final Runnable mUpdateResults = new Runnable() {
        // Runs on the UI thread through mHandler.post. The flag is checked again here because a
        // download may have started between the timer posting this and it running.
        @Override
        public void run() {

            if (!state_download) {
                launchNextSlide();
            }

        }
    };

    /**
     * Milliseconds before the first tick. The duration dialogs never change it, so a newly chosen
     * period only takes effect after this first wait.
     */
    private int delay = 10000;
    /**
     * Milliseconds between ticks, set from the duration dialogs; 10000 matches the '10 s
     * (default)' label.
     */
    private int period = 10000;

    /**
     * A cancelled Timer cannot be scheduled again, so resume_timer always builds a new one.
     * stop_timer leaves the cancelled instance in this field.
     */
    private Timer timer = null;
    /**
     * Download tasks started and not yet finished: onPreExecute adds one, onPostExecute removes
     * one. getImage starts a new task only while this is below 3.
     */
    private int dl_queue = 0;

    /**
     * From Honeycomb on, the task runs on the shared thread pool, so several images can download
     * in parallel; older systems use plain execute. Either way, onPreExecute runs on the calling
     * thread before this returns.
     */
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    //=====================================
    // menu
    //=====================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // init menu
        menu.add(0, MENU_SLIDESHOW, 0, this.getString(R.string.slideshow)).setIcon(android.R.drawable.ic_media_play);
        // All items use order 0, so they are listed in the order they are added.
        menu.add(0, MENU_DURATION, 0, this.getString(R.string.duration));
        menu.add(0, MENU_ARTWORKS_LIST, 0, this.getString(R.string.data_list)).setIcon(R.drawable.icon_tiny);
        menu.add(0, MENU_AFFICHER_FULLSCREEN, 0, this.getString(R.string.fullscreen)).setIcon(R.drawable.icon_fullscreen);
        menu.add(0, MENU_QUIT, 0, this.getString(R.string.back)).setIcon(android.R.drawable.ic_menu_revert);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // A builder is created for every selection, but only the dialog cases use it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (item.getItemId()) {

            // The labels at indexes 0..3 are matched by the inner switch. launchQuickActionMenu
            // builds the same dialog, so the two must be changed together.
            case MENU_SLIDESHOW: {

                builder.setTitle(R.string.settings);
                final Context ctx = this;
                builder.setItems(new String[]{this.getString(R.string.stop_slideshow), this.getString(R.string.start_resume_slideshow), this.getString(R.string.go_to_beginning), this.getString(R.string.go_to_end)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // 0 cancels the timer, 1 restarts it with the current period, and 2 and 3
                        // jump to the first and last slide. The toast appears for every choice.
                        switch (which) {
                            case 0: {
                                stop_timer();

                                break;
                            }
                            case 1: {
                                resume_timer();
                                break;
                            }
                            case 2: {
                                viewPager.setCurrentItem(0);
                                break;
                            }
                            case 3: {
                                // Index of the last slide; with 5 slides this is page 4.
                                viewPager.setCurrentItem(array_title_var.length - 1);
                                break;
                            }
                        }

                        Toast.makeText(ctx, main_slideshow.this.getString(R.string.done), Toast.LENGTH_SHORT).show();
                    }
                });
                AlertDialog levelDialog = builder.create();
                levelDialog.show();

                break;
            }

            // Offers 13 periods. The label at index i describes choiceListInt[i], so both arrays
            // must keep the same length and order.
            case MENU_DURATION: {
                builder.setTitle(R.string.settings);
                String[] choiceList = new String[]{"5 s", "10 s (default)", "15 s", "30 s", "45 s", "1 min", "2 min", "5 min", "10 min", "15 min", "30 min", "45 min", "1 h"};
                final int[] choiceListInt = new int[]{5000, 10000, 15000, 30000, 45000, 60000, 120000, 300000, 600000, 900000, 1800000, 2700000, 3600000};
                final Context ctx2 = this;
                builder.setItems(choiceList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Example: choosing '1 min' (index 5) sets period to 60000 ms.
                        period = choiceListInt[which];

                        // A scheduled fixed-rate timer keeps its rate, so restarting is what
                        // applies the new period. The next tick comes after delay, then one every
                        // period.
                        stop_timer();
                        resume_timer();

                        Toast.makeText(ctx2, main_slideshow.this.getString(R.string.done), Toast.LENGTH_SHORT).show();
                    }
                });
                AlertDialog levelDialog = builder.create();
                levelDialog.show();
                break;
            }

            case MENU_AFFICHER_FULLSCREEN:
                // The current mode is read from the window; its inverse is stored in
                // fullscreenDisplayOk and applied.
                boolean fullMode = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

                // commit writes synchronously, before the window flags change.
                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putBoolean("fullscreenDisplayOk", !fullMode);
                editor.commit();
                // Each branch sets one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN and clears
                // the other, so the window never carries both.
                if (!fullMode) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                // Returns true to mark the item handled. The dialog cases break instead and reach
                // the final return false.
                return true;

            case MENU_ARTWORKS_LIST: {

                builder.setTitle(R.string.artworks_slides);
                // Labels are numbered from 1, so index 0 reads '1 : ' plus its caption.
                // array_infos_share needs at least as many entries as array_title_var.
                int nb_items = array_title_var.length;
                String[] choiceList = new String[nb_items];

                for (int i = 0; i < nb_items; i++) {
                    choiceList[i] = (i + 1) + " : " + array_infos_share[i];
                }


                builder.setItems(choiceList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Keeps the jump inside the slide count.
                        if (which < array_title_var.length) {
                            viewPager.setCurrentItem(which);
                        }
                    }
                });
                AlertDialog levelDialog = builder.create();
                levelDialog.show();

                break;
            }

            case MENU_QUIT:
                finish();
                return true;
        }


        return false;
    }

    //=====================================
    // Initialisation de l'activity
    //=====================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //-------------------------
        // tracking
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //-------------------------

        appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // ad
        if (MainUtl.isShowingAdsOk()) {
            // The layout with an ad view is used only when ads are shown. Otherwise adView stays
            // null, which onPause and onResume check for.
            setContentView(R.layout.main_slideshow_gen);

            // Initialises the mobile ads SDK before the banner request below.
            MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        } else {
            setContentView(R.layout.main_slideshow);
        }

        //------------------
        // VAR
        progressBarData = (ProgressBar) findViewById(R.id.progressBarData);
        textLegend = (TextView) findViewById(R.id.textLegend);
        btnSettings = (ImageButton) findViewById(R.id.btnSettings);

        // The size is read once here, in pixels, for the orientation in effect at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        // The intent must carry extras with array_title, array_title_var and array_infos_share.
        // array_title is dereferenced below, and the other two are split whenever it is non-empty.
        // feature may be absent.
        Bundle objetbunble = this.getIntent().getExtras();
        String view_data_str = objetbunble.getString("array_title");
        String view_data_str2 = objetbunble.getString("array_title_var");
        String view_data_str3 = objetbunble.getString("array_infos_share");
        String data_feature = objetbunble.getString("feature");

        // Reads mainFullscreen. The window goes fullscreen here only when it is true; when it is
        // false, nothing is cleared.
        boolean fullscreenMode = appPrefs.getBoolean("mainFullscreen", false);
        if (fullscreenMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        //-------------------------
        // get preferences
        doNotKeepArtwork = appPrefs.getBoolean("doNotKeepArtwork", false);

        //------------------
        // Initialise répertoires si nécessaires
        MainUtl.initSDDir();

        dl_queue = 0;

        // récupérer l'icone par défaut
        bmIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_unavailable);

        // The extras are '#'-separated lists whose entries line up by index; "a#b#c" gives three
        // slides and "a", a single slide. An empty value leaves the arrays null and the pager
        // empty. split drops trailing empty entries, so "a#b#" gives two.
        if (!view_data_str.isEmpty()) {
            this.array_title = view_data_str.split("#");
            this.array_title_var = view_data_str2.split("#");
            this.array_infos_share = view_data_str3.split("#");

            // Sized from array_title_var, the list that also sets the page count, so getImage can
            // index it by page position.
            array_download_again = new boolean[this.array_title_var.length];
            Arrays.fill(array_download_again, false);
        }

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The two-argument constructor also registers the pager's page-change listener.
        adapterPager = new ImageAdapter(this, viewPager);
        viewPager.setAdapter(adapterPager);
        adapterPager.notifyDataSetChanged();

        initListener();

        // A missing feature extra is treated as empty, so only the value 'slide' keeps the timer
        // off at start.
        if (data_feature == null) {
            data_feature = "";
        }

        if (!data_feature.equals("slide")) {
            resume_timer();
        }
    }

    //=====================================
    // Au changement d'orientation
    //=====================================
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initListener() {
        // The settings button opens the quick-action popup, anchored to the button itself.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchQuickActionMenu(v);
            }

        });
    }

    //=====================================
    // Au démarrage de l'activitée
    // =====================================
    @Override
    public void onStart() {
        super.onStart();

        //---------------------
        // préférences utilisateurs traitement
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                if (key.equals("customNbData")) {
                } else if (key.equals("sendStats")) {
                }
            }
        };

        appPrefs.registerOnSharedPreferenceChangeListener(listener);

    }

    @Override
    public void onStop() {
        super.onStop();

        // The timer stops in both onStop and onPause. Neither onStart nor onResume restarts it, so
        // after the activity comes back the slideshow stays stopped until the user resumes it.
        stop_timer();
    }

    //=====================================
    // Arret de l'application
    //=====================================

    @Override
    public void onPause() {
        super.onPause();
        stop_timer();

        // adView is null when the ad-free layout was used.
        if (adView != null) {
            adView.pause();
        }
    }

    //=====================================
    // Reprise de l'application
    //=====================================
    @Override
    public void onResume() {
        super.onResume();

        // Any exception from the ad check or from resume is caught and ignored.
        try {
            if (MainUtl.isShowingAdsOk()) {

                if (adView != null) {
                    adView.resume();

                }
            }
        } catch (Exception e) {
        }
    }

    //=====================================
    // Timer de rafraichissement auto
    //=====================================

    private void stop_timer() {
        // Cancels pending ticks, but a tick already running completes. The reference is kept, and
        // cancelling the same Timer again has no effect.
        if (timer != null) {
            timer.cancel();
        }
    }

    //---------------------
    // reprise du timer
    private void resume_timer() {
        // cancel any running timer so that timers do not pile up
        stop_timer();
        // The Timer runs tasks on its own background thread, so the task body must not touch views
        // and posts to mHandler instead.
        timer = new Timer();
        // At a fixed rate, ticks aim at delay, delay+period and so on, counted from scheduling.
        // With the defaults they fall at 10000 ms, 20000 ms and so on.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                try {
                    // Each tick first sleeps 3000 ms on the timer thread, so the post comes 3 s
                    // after the scheduled time. With the defaults, the first advance happens about
                    // 13 s after start.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    Log.i(TAG, "####Slideshow duration error 9865");
                }

                // Checked here and again in mUpdateResults, which runs later on the UI thread.
                if (!state_download) {
                    mHandler.post(mUpdateResults);
                }

            }
        }, this.delay, this.period);
    }

    //===========================
    // Changement de slides auto
    //===========================

    private void launchNextSlide() {

        // Wraps from the last slide back to the first. Otherwise it moves to the slide after the
        // selected one. The modulo keeps the index inside 0..length-1.
        currentSlidePosition = viewPager.getCurrentItem();
        // Example with 4 slides: page 3 goes back to 0 through the one-argument setCurrentItem,
        // and page 1 moves to 2 with smooth scrolling requested.
        if (currentSlidePosition == array_title_var.length - 1) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(((currentSlidePosition + 1) % array_title_var.length), true);
        }
    }

    /***************************************************************************
     *                         QUICK ACTION
     **************************************************************************/
    public void launchQuickActionMenu(View v) {

        // Kept for the click listener below, which calls sendTrackerEvent on it and uses it as the
        // dialog context.
        final main_slideshow ms = this;

        String[] item_menu_str = new String[]{main_slideshow.this.getString(R.string.slideshow),
            main_slideshow.this.getString(R.string.duration),
            main_slideshow.this.getString(R.string.data_list),
            main_slideshow.this.getString(R.string.fullscreen),
            main_slideshow.this.getString(R.string.quit)};

        // Action ids 0..4 follow the order of the addActionItem calls below. The click handler's
        // cases 0..4 follow that same order, so reordering the adds changes which action runs.
        ActionItem itemSlideshow = new ActionItem(0, item_menu_str[0], getResources().getDrawable(R.drawable.icon_tiny));
        ActionItem itemDuration = new ActionItem(1, item_menu_str[1], getResources().getDrawable(R.drawable.icon_tiny));
        ActionItem itemDataList = new ActionItem(2, item_menu_str[2], getResources().getDrawable(R.drawable.icon_tiny));
        ActionItem itemFullscreen = new ActionItem(3, item_menu_str[3], getResources().getDrawable(R.drawable.icon_tiny));
        ActionItem itemQuit = new ActionItem(4, item_menu_str[4], getResources().getDrawable(R.drawable.icon_tiny));


        final QuickAction mQuickAction = new QuickAction(this);
        mQuickAction.addActionItem(itemSlideshow);
        mQuickAction.addActionItem(itemDuration);
        mQuickAction.addActionItem(itemDataList);
        mQuickAction.addActionItem(itemFullscreen);
        mQuickAction.addActionItem(itemQuit);


        //setup the action item click listener
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {

                // A builder is made for every click, including the quit item, which does not use
                // it.
                AlertDialog.Builder settingsDialog = new AlertDialog.Builder(main_slideshow.this);

                switch (pos) {
                    case 0: {
                        // Each choice logs an event before acting; nothing is sent when the
                        // sendStats preference is false.
                        ms.sendTrackerEvent("slideshow", "quickActionMenu", "slideshow", 0);
                        settingsDialog.setTitle(R.string.settings);
                        final Context ctx = ms;
                        // Same four actions, in the same order, as the options-menu slideshow
                        // dialog.
                        settingsDialog.setItems(new String[]{main_slideshow.this.getString(R.string.stop_slideshow), main_slideshow.this.getString(R.string.start_resume_slideshow), main_slideshow.this.getString(R.string.go_to_beginning), main_slideshow.this.getString(R.string.go_to_end)}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case 0: {
                                        stop_timer();

                                        break;
                                    }
                                    case 1: {
                                        resume_timer();
                                        break;
                                    }
                                    case 2: {
                                        viewPager.setCurrentItem(0);
                                        break;
                                    }
                                    case 3: {
                                        viewPager.setCurrentItem(array_title_var.length - 1);
                                        break;
                                    }
                                }

                                Toast.makeText(ctx, main_slideshow.this.getString(R.string.done), Toast.LENGTH_SHORT).show();
                            }
                        });
                        AlertDialog levelDialog = settingsDialog.create();
                        levelDialog.show();

                        break;
                    }

                    case 1: {
                        ms.sendTrackerEvent("slideshow", "quickActionMenu", "duration", 0);

                        settingsDialog.setTitle(R.string.settings);
                        String[] choiceList = new String[]{"5 s", "10 s (default)", "15 s", "30 s", "45 s", "1 min", "2 min", "5 min", "10 min", "15 min", "30 min", "45 min", "1 h"};
                        final int[] choiceListInt = new int[]{5000, 10000, 15000, 30000, 45000, 60000, 120000, 300000, 600000, 900000, 1800000, 2700000, 3600000};
                        final Context ctx2 = ms;
                        settingsDialog.setItems(choiceList, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Same mapping as the options menu: index 0 is 5000 ms, index 12
                                // is 3600000 ms (1 h).
                                period = choiceListInt[which];

                                stop_timer();
                                resume_timer();

                                Toast.makeText(ctx2, main_slideshow.this.getString(R.string.done), Toast.LENGTH_SHORT).show();
                            }
                        });
                        AlertDialog levelDialog = settingsDialog.create();
                        levelDialog.show();

                        break;
                    }

                    case 2: {
                        ms.sendTrackerEvent("slideshow", "quickActionMenu", "list_objects", 0);

                        settingsDialog.setTitle(R.string.artworks_slides);
                        // Builds the jump list as the options menu does, from the same parallel
                        // arrays.
                        int nb_items = array_title_var.length;
                        String[] choiceList = new String[nb_items];

                        for (int i = 0; i < nb_items; i++) {
                            choiceList[i] = (i + 1) + " : " + array_infos_share[i];
                        }


                        settingsDialog.setItems(choiceList, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                if (which < array_title_var.length) {
                                    viewPager.setCurrentItem(which);
                                }
                            }
                        });
                        AlertDialog levelDialog = settingsDialog.create();
                        levelDialog.show();

                        break;
                    }

                    case 3: {
                        ms.sendTrackerEvent("slideshow", "quickActionMenu", "fullscreen", 0);

                        // Same toggle as in the options menu: the window's current mode is
                        // read, and the inverse is stored and applied.
                        boolean fullMode = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

                        SharedPreferences.Editor editor = appPrefs.edit();
                        editor.putBoolean("fullscreenDisplayOk", !fullMode);
                        editor.commit();
                        if (!fullMode) {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        } else {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }

                        break;
                    }


                    case 4: {
                        ms.sendTrackerEvent("slideshow", "quickActionMenu", "quit", 0);
                        finish();
                        break;
                    }


                }
            }
        });

        // Anchored to v, the settings button passed in from initListener.
        mQuickAction.show(v);


        mQuickAction.setAnimStyle(4);
    }

    //==================================
    // Stats et tracking
    //==================================

    private void sendStats(String name, String action, String label) {
        // Defaults to true, so stats are sent unless the user turned sendStats off.
        boolean sendStats = appPrefs.getBoolean("sendStats", true);

        if (sendStats) {

            // Firebase
            Bundle bundle = new Bundle();
            // The three strings go into Firebase's standard select-content parameters: name as
            // item id, action as item name, label as content type.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, name);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, label);
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
    }

    /**
     * Reports to Firebase and to Crashlytics Answers. Example: category 'duration', action
     * 'quickActionMenu', label 'duration' gives the Firebase item id
     * 'main_slideshow_ergoskyduration'. Answers gets a custom event named 'duration' with action,
     * label and value attributes.
     */
    public void sendTrackerEvent(String category, String action, String label, long value) {
        boolean sendStats = appPrefs.getBoolean("sendStats", true);

        if (sendStats) {
            String screen_tracking = "ergosky";

            sendStats("main_slideshow_" + screen_tracking + category, action, label);

            // Crashlytics
            if (Answers.getInstance() != null) {
                Answers.getInstance().logCustom(new CustomEvent(category)
                    .putCustomAttribute("action", action)
                    .putCustomAttribute("label", label)
                    .putCustomAttribute("value", value));
            }
        }
    }

    //==================================
    // Adapters et holder
    //==================================

    private class ViewHolderSlide {
        ImageView imgItem;
        ImageView imgItemStar;
        ImageView imgItemSelected;
        TextView txtImgItemStats;

        View layout;
        /**
         * Page index this holder was built for; the long-click handler uses it to pick the slide
         * to download again.
         */
        int position = 0;
        /**
         * Set only when a real bitmap was shown, so placeholder pages get no zoom handling.
         */
        PhotoViewAttacher mAttacher;
    }

    /**
     * Builds one view per slide on demand, with the count taken from array_title_var. Because
     * getItemPosition reports every page as changed, each notifyDataSetChanged rebuilds all pages.
     */
    public class ImageAdapter extends PagerAdapter {
        Context context;
        Bundle objetbunble;
        /**
         * Updated by the page listener to the selected page.
         */
        int currentPage = 0;


        /**
         * Registers no page listener, so currentPage stays 0 with this constructor.
         */
        ImageAdapter(Context context) {
            this.context = context;
        }

        ImageAdapter(Context context, ViewPager viewPager) {
            this.context = context;


            // setOnPageChangeListener replaces any listener set on the pager before.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                public void onPageScrollStateChanged(int state) {
                    //Called when the scroll state changes:
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    //Called when the current page is scrolled.
                }

                public void onPageSelected(int position) {
                    currentPage = position;

                }
            });
        }

        @Override
        public int getCount() {
            // No slides while the lists were not split, that is when the extra was empty.
            return (array_title_var != null ? array_title_var.length : 0);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching; the view is added to the pager explicitly before
            // returning.
            LayoutInflater inflater = getLayoutInflater();
            View myView = inflater.inflate(R.layout.data_grid_item, container, false);

            // A fresh holder for each page. The long-click listener captures it, so it must stay
            // tied to this page's views.
            final ViewHolderSlide holder = new ViewHolderSlide();

            holder.imgItem = (ImageView) myView.findViewById(R.id.imgItem);
            holder.imgItemStar = (ImageView) myView.findViewById(R.id.imgItemStar);
            holder.txtImgItemStats = (TextView) myView.findViewById(R.id.txtImgItemStats);

            holder.layout = (RelativeLayout) myView.findViewById(R.id.relativeLayoutGridItem);

            holder.position = position;

            // Records the page built last; launchNextSlide sets it to the selected slide before use.
            currentSlidePosition = position;

            //-------------
            // Image
            RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            paramsImg.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsImg.addRule(RelativeLayout.CENTER_VERTICAL);

            holder.imgItem.setLayoutParams(paramsImg);
            // FIT_XY stretches the bitmap to fill the match-parent view, so its aspect ratio is
            // not kept.
            holder.imgItem.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.imgItem.setAdjustViewBounds(true);

            //-------------
            // Infos
            RelativeLayout.LayoutParams paramsInfos = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            paramsInfos.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsInfos.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // The caption spans the page width along the bottom, with centred text.
            holder.txtImgItemStats.setLayoutParams(paramsInfos);
            holder.txtImgItemStats.setGravity(Gravity.CENTER);

            holder.txtImgItemStats.setVisibility(View.VISIBLE);

            //-------------
            // Load data

            String data_artist_display = array_infos_share[position];
            final String data_title = array_title[position];
            final Bitmap bitmap;
            final String data_title_var = array_title_var[position];

            // Returns null while the file is missing or broken. A missing file also starts a
            // download if fewer than 3 are running.
            bitmap = getImage(data_title_var, holder.position);
            // The placeholder gets no zoom attacher.
            if (bitmap == null) {
                holder.imgItem.setImageBitmap(bmIcon);
            } else {
                holder.imgItem.setImageBitmap(bitmap);

                // Attach a PhotoViewAttacher, which takes care of all of the zooming functionality.
                holder.mAttacher = new PhotoViewAttacher(holder.imgItem);
                holder.mAttacher.update();
            }

            // Example: page index 2 of 5 slides shows the caption followed by ' (3/5)'.
            holder.txtImgItemStats.setText((data_artist_display + " (" + String.valueOf(position + 1) + "/" + String.valueOf(array_title_var.length) + ")"));

            // A long press offers to download this slide's image again.
            myView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(main_slideshow.this);

                    alert.setMessage(R.string.download_slide);

                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            final Bitmap bitmap;

                            // force_download deletes the local file before looking, so the
                            // returned bitmap is null and the page is cleared. Rebuilt pages show
                            // bmIcon until a download task finishes and rebuilds them again.
                            bitmap = getImage(array_title_var[holder.position], holder.position, true);
                            holder.imgItem.setImageBitmap(bitmap);
                            // Forces every page to be rebuilt, because getItemPosition returns
                            // POSITION_NONE.
                            adapterPager.notifyDataSetChanged();
                        }
                    });

                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();

                    return true;
                }
            });

            ((ViewPager) container).addView(myView, 0);

            return myView;
        }

        /**
         * Removes the view that instantiateItem added for that page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager destroy and recreate all pages on each
            // notifyDataSetChanged. This is how newly downloaded files replace the placeholder.
            return POSITION_NONE;
        }
    }

    /***************************************************************************
     *                         Récupérer une image
     **************************************************************************/

    // Récuperer une image dans le répertoire local, sinon lancer son téléchargement.
    private Bitmap getImage(String nomImg, int position) {
        // Normal path: the file is deleted first only when its slide is flagged in
        // array_download_again.
        return getImage(nomImg, position, false);
    }

    // Récuperer une image dans le répertoire local, sinon lancer son téléchargement.
    private Bitmap getImage(String nomImg, int position, boolean force_download) {

        File savePath;

        // The path is the slide's array_title_var entry plus '.jpg' inside MainUtl.fdirMdpi.
        // doInBackground builds the same path, so the two must stay identical.
        savePath = new File(MainUtl.fdirMdpi, "/" + nomImg + ".jpg");

        boolean is_exist = savePath.exists();

        // A forced or flagged reload deletes the file and clears the flag, then carries on as if
        // the file were missing.
        if (is_exist && (force_download || array_download_again[position])) {
            savePath.delete();
            array_download_again[position] = false;
            is_exist = false;
        }

        Bitmap bitmap = null;
        int state;

        // ---------
        // state : statut : corrupted local file (3), loaded (4), loading (5) or waiting (6)

        if (is_exist) {

            // Decodes synchronously, on the thread that is building the page.
            bitmap = DataHelper.loadLocalFile(savePath);

            if (bitmap == null) { // image chargée mais corrompue : à re télécharger
                array_download_again[position] = true;
                state = 3;
            } else {
                array_download_again[position] = false;
                state = 4;
            }

        } else {

            // executeAsyncTask runs onPreExecute at once, which increments dl_queue. So three
            // quick calls fill the queue, and a fourth returns state 6 without starting a task.
            // That slide is tried again when a finished task rebuilds the pages.
            if (dl_queue < 3) {
                executeAsyncTask(new dlImageTask(), nomImg);
                state = 5;
            } else {
                state = 6;
            }
        }

        // The state is only logged; callers get just the bitmap or null.
        MainUtl.setLog(TAG, "####### => state:" + state + " - queue[" + dl_queue + "]");

        return bitmap;
    }


    //===================================
    // Tache de téléchargement d'une image
    //===================================

    private class dlImageTask extends AsyncTask<String, Integer, Long> {

        private int position_dl = -1;
        private String nomImg = "";
        private String data_artist_var = "";
        private File f = null;
        private int dlDataState = 0;
        private boolean data_ok = false;


        /**
         * Runs on a pool thread. Returns 1 when the file ends up on disk, and -1 when storage is
         * not readable or writable, or when the download reports an error or throws.
         */
        @Override
        protected Long doInBackground(String... params) {

            long result = -1;
            nomImg = params[0];
            // Reads the 'readable' entry of the storage-state map returned by checkSD.
            if (!MainUtl.checkSD().get("readable")) {
                Log.i(TAG, "unable to read memory card !");
                return -1L;
            } else {
                File savePath;
                savePath = new File(MainUtl.fdirMdpi, "/" + nomImg + ".jpg");
                // Another task may have written this file since getImage looked, so an existing
                // file counts as success without downloading.
                if (savePath.exists()) {
                    return 1L;
                }

                String _urlMdpi = "http://appdata.example/data/objects/mdpi";
                String _urlHdpi = "http://appdata.example/data/objects/hdpi";
                // préférence utilisateur?
                String _url = "";

                // The hdResolution preference picks the higher-resolution source folder, but the
                // file is still saved to the same local path in fdirMdpi.
                boolean isHdResOk = appPrefs.getBoolean("hdResolution", false);

                if (isHdResOk) {
                    _url = _urlHdpi;
                } else {
                    _url = _urlMdpi;
                }

                // Example: image name 'abc' gives the chosen base followed by '/abc.jpg'.
                _url = _url + "/" + nomImg + ".jpg";

                // Si SD card accessible:
                if (!MainUtl.checkSD().get("writeable")) {
                    // Unwritable storage also returns -1, which shows the connection-problem toast
                    // in onPostExecute.
                    return -1L;
                } else { // Download bitmap:

                    try {
                        // Envoi de la stats de téléchargement
                        new Thread() {
                            // The download report runs on its own thread, so its outcome does not
                            // affect the image download. It appends the image name to the query,
                            // then opens and closes the stream.
                            public void run() {

                                try {

                                    String baseUrlStat = "http://appdata.example/stats/stats.php?ErgoSky_feature=download&ErgoSky_data_var=";

                                    baseUrlStat = baseUrlStat + nomImg;

                                    new URL(baseUrlStat).openStream().close();

                                } catch (Exception e) {
                                    Log.i(TAG, "DEBUG:ergosky stats");
                                }
                            }
                        }.start();

                        // dlData returns true on error
                        if (!DataHelper.dlData(savePath, _url)) {
                            result = 1;
                        }

                    } catch (Exception e) {
                        Log.i(TAG, "InputStream problem 98798");
                    }

                }
            }

            return result;
        }


        protected void onProgressUpdate(Integer... progress) {
            progressBarData.setProgress(progress[0]);
        }

        /**
         * Runs on the UI thread after doInBackground returns.
         */
        protected void onPostExecute(Long result) {

            // Hides the shared progress bar, even when other tasks are still running.
            progressBarData.setVisibility(View.GONE);

            // Clamped at zero; a negative count would let getImage start more than three tasks.
            dl_queue--;
            if (dl_queue < 0) {
                dl_queue = 0;
            }

            // state_download is one flag shared by all tasks. The first task to finish clears it
            // even if others are still running, also on -1, so a failed download does not stop
            // the slideshow.
            if (result == 1 || result == 0) {
                state_download = false;
            } else if (result == -1) {
                state_download = false;
                Toast.makeText(main_slideshow.this, main_slideshow.this.getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
            }

            // Rebuilds all pages, so the slide whose file just arrived now decodes it from disk.
            adapterPager.notifyDataSetChanged();
        }

        /**
         * Runs on the calling thread before the background work: it shows the bar from 0, blocks
         * timer advances and counts this task in dl_queue.
         */
        protected void onPreExecute() {

            progressBarData.setProgress(0);
            progressBarData.setVisibility(View.VISIBLE);

            state_download = true;

            dl_queue++;
        }

    }
}
