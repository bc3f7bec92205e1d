/*
 * Shows a grid of object thumbnails read from a local database, and lets the user filter it by
 * category, free-text search, bookmarks, history or remote popularity lists. Every filter ends up
 * as a SQL WHERE fragment, sometimes with a CASE ordering, and is handed to initData. initData
 * runs loadDataTask, which reads rows off the UI thread and then swaps them into the parallel
 * list_data_* arrays that MyDataMainAdapter reads by grid position. After each successful load,
 * two background tasks download missing thumbnail files into the ldpi directory, and the adapter
 * shows those files through the shared ImageLoader. The flag endLoadingData stops the download
 * loops early, and preferences keep the last filter, the last remote feature and the icon sizes
 * across launches; launch_init must open the database and set up ImageLoader before the first
 * load.
 */
package com.velvoria.ergosky;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.velvoria.ergosky.helper.DataHelper;
import com.velvoria.ergosky.util.ConstantUtils;
import com.velvoria.ergosky.util.MainUtl;
import com.github.ag.floatingactionmenu.OptionsFabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class main_overview extends Fragment {
    private FirebaseAnalytics mFirebaseAnalytics; //FIREBASE

    private GridView gridViewMain = null;
    private ImageButton btnInstant = null, btnSubmitSearch = null;
    private EditText editTextDataSearch = null;
    private ProgressBar progressBarData = null;
    private OptionsFabLayout fabWithOptions;

    /**
     * Reads the parallel list_data_* arrays directly by position, so it must only be notified once
     * those arrays belong to the same load.
     */
    private MyDataMainAdapter myDataMainAdapter = null;
    private Bitmap bmIcon = null;

    /**
     * Dialog ids passed to showDialog; the floating button and the quick-action menus choose among
     * them.
     */
    public final int DIALOG_ABOUT_ID = 0, DIALOG_HELP_ID = 1, DIALOG_OBJECTS_LIST = 2, DIALOG_MANAGE_GRID = 3;

    private final int CODE_PREFS = 0;

    /**
     * Default preferences of the app, set in onCreateView before any listener, load or dialog
     * reads them; they store the last filter, the icon sizes, the history list and the feature
     * flags.
     */
    private SharedPreferences appPrefs = null;
    // Held here: the preferences keep their listeners only weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;

    private final String TAG = main_overview.class.getSimpleName();

    private ImageLoader mImageLoader = null;
    /**
     * Decode options rebuilt by every initData call: no bounds-only pass, dithering, ARGB_8888,
     * sample size 1 and a 4 KB temporary buffer.
     */
    private BitmapFactory.Options opts = null;

    /**
     * Stop flag for the thumbnail download loops. loadDataTask.onPreExecute and onDestroy set it,
     * and each loop returns -2 at its next item once it sees it; the download tasks' onPreExecute
     * and onResume clear it.
     */
    private boolean endLoadingData = false;
    /**
     * Opened in launch_init. checkDB replaces it with a new adapter when it is null or fails its
     * check, and the bookmark helpers reopen it if it was closed.
     */
    private DBAdapter db = null;

    /**
     * Step buttons of the grid-size dialog; each moves the seek bar by one and lets the seek bar's
     * change listener clamp and apply the value.
     */
    private Button btnStepGridPlus = null, btnStepGridMinus = null;

    private SeekBar sbIconSize = null;

    private boolean ad_displayed = false;

    /**
     * feature_refresh_activated marks that the next load comes from a remote or history list, so
     * loadDataTask records that feature as last_activity. searchActivatedOk tells the next load
     * not to substitute the default filter. multipleSelectionActivated makes taps toggle
     * selection. statsActivated is turned into showImgItemStats by the next initData, so stat
     * labels appear for exactly that load.
     */
    private boolean feature_refresh_activated = false, searchActivatedOk = false, multipleSelectionActivated = false, showImgItemStats = false, statsActivated = false, data_print_activated = false;

    /**
     * Number of dlThumbThreaded threads that are running, shared by every instance of this class;
     * while it is above 20, the download tasks stop starting threads and download inline.
     */
    public static int TASKS_NUMBER = 0;

    private HashMap<String, String> list_data_print_id = null;

    /**
     * Toggled by btnInstant; while it is true, every edit of the search field runs a search and a
     * grid load immediately.
     */
    private boolean instantSearchActivated = false;
    /**
     * Holds the WHERE fragment last built by launchSearchRequest, whether or not that fragment was
     * loaded.
     */
    private String requestInstantSearch = "";

    private DisplayImageOptions uil_options = null;

    private ArrayList<String> arrayList_data_img_var = null;

    /**
     * Stats string built by dlDataQueryAPI and read by the adapter, with entries such as
     * "a#12~~b#7~": each object key is followed by '#', its number and a '~'.
     */
    private String str_list_queryapi = "";
    /**
     * One stat value per remote result, in the order the service returned them.
     */
    private String[] list_data_img_stats_str = null;

    private String[] list_data_img_var_preload = null;

    /**
     * The custom toast that printToast shows; printToast cancels it before showing a new one, so
     * at most one is on screen.
     */
    private Toast data_print_toast;


    /*
    * variables main loading objects
    * */
    private String[] list_data_img_name = null;
    /**
     * list_data_img_var holds the object key for each grid position and decides getCount. All
     * list_data_* arrays of one load have the same length and indexing, and
     * loadDataTask.onPostExecute replaces them together.
     */
    private String[] list_data_img_var = null;
    /**
     * Keeps the last non-empty key list when a new load starts; the history menu turns it into its
     * previous-gallery filter.
     */
    private String[] list_data_img_var_backup = null;
    private String[] list_data_infos = null;

    /**
     * Folder name for each item, used to look for a larger image when sharing.
     */
    private String[] list_data_object_var = null;
    /**
     * Bookmark flag for each item as read from the bookmarked column. The adapter draws a star
     * only for 1, and the bookmark actions flip the value after a successful database update.
     */
    private int[] list_data_bookmarked = null;
    /**
     * Multiple-selection state for each item; it is null from the start to the end of a load, and
     * during that time the adapter skips drawing overlays.
     */
    private boolean[] list_data_selected = null;

    /**
     * Checked state of the categories dialog, rebuilt each time the dialog opens from the saved
     * objects_list_choice string.
     */
    private boolean[] list_data_dialog_bool;
    /**
     * Added to nbRand by the floating button's more action; for example, 150 becomes 200 before
     * the current view is reloaded.
     */
    private int nbMoreObjects = 50;

    private ArrayList<String> list_data_img_name_more = null;

    private ArrayList<String> list_data_img_var_more = null;

    private ArrayList<String> list_data_img_var_backup_more = null;

    private ArrayList<String> list_data_infos_more = null;

    private ArrayList<String> list_data_object_var_more = null;

    private ArrayList<Integer> list_data_bookmarked_more = null;

    private ArrayList<Boolean> list_data_selected_more = null;


    /**
     * imgWidth is the icon size fed to getOptimalColumnWidth, imgWidth_backup is the default
     * computed from screen width, and itemWidth is the last column width the adapter computed.
     */
    private int imgWidth = 90, imgWidth_backup = 90, itemWidth = imgWidth_backup;
    /**
     * Screen size in pixels. These are placeholders until onCreateView reads the display, and they
     * are refreshed on configuration changes and by the grid dialog's reset.
     */
    private int width = 400, height = 800;

    /**
     * The bookmarks grid keeps its own icon size under the imgWidthBookmarks preference key.
     */
    private int imgWidthBookmarks = 90, imgWidthBookmarks_backup = 90;
    /**
     * True while the grid shows a filter containing 'bookmarked'; it selects the bookmark icon
     * size in the grid dialog and after each load.
     */
    private boolean isBookmarksDisplayed = false;

    /**
     * Row limit for every grid query and for the relevance search. nbRand_backup is the default
     * that initData() restores and that getPrefs falls back to.
     */
    private int nbRand = 150, nbRand_backup = 150;

    /**
     * Filter of the current grid, or null when none was given; loadDataTask saves it to
     * preferences and launchRefresh reloads it.
     */
    private String patternSearch = "";

    /**
     * dlThumbThreaded refreshes the adapter after a finished download only while this is true;
     * each initData clears it.
     */
    private boolean endLastDataGrid = false;

    /**
     * Keys queued for download during the current load, each prefixed with '#', for example
     * "#a#b"; initData clears it.
     */
    private String data_treated = "";

    /**
     * Builds the dialog for the given id and shows it. Both variants read and write appPrefs, so
     * this must run after onCreateView.
     */
    public void showDialog(int id) {
        Dialog dialog = null;
        Context ctx = getActivity();
        switch (id) {
            case DIALOG_OBJECTS_LIST:

                // Labels and category keys come from two MainUtl arrays indexed the same way:
                // option i's label and its category_var value share index i.
                String[] list_data_str_dialog = MainUtl.list_data_str_dialog;
                final int optionCount = list_data_str_dialog.length;
                list_data_dialog_bool = new boolean[optionCount];
                Arrays.fill(list_data_dialog_bool, false);

                // The saved choice has the form "#0#2", with a '#' before each checked index; an
                // empty value means nothing was checked.
                String objects_list_choice = appPrefs.getString("objects_list_choice", "");
                if (!objects_list_choice.equals("")) {
                    for (int i = 0; i < optionCount; i++) {
                        // Appending '#' closes the last index so that only whole numbers match. In
                        // "#0#12#", option 1 looks for "#1#" and does not find it, while option 12
                        // finds "#12#".
                        list_data_dialog_bool[i] = (objects_list_choice + "#").contains("#" + i + "#");

                    }
                }

                dialog = new AlertDialog.Builder(ctx)

                        .setMultiChoiceItems(MainUtl.list_data_str_dialog, list_data_dialog_bool,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        // Updates the state first, so the string rebuilt below
                                        // includes this click.
                                        list_data_dialog_bool[which] = isChecked;

                                        // Rewrites the whole choice from every option, so checking
                                        // 0 and 2 saves "#0#2" whatever the click order was.
                                        String selectedValues = "";
                                        for (int i = 0; i < optionCount; i++) {
                                            if (list_data_dialog_bool[i]) {
                                                selectedValues = selectedValues + "#" + i;
                                            }
                                        }
                                        SharedPreferences.Editor editor = appPrefs.edit();
                                        editor.putString("objects_list_choice", selectedValues);
                                        // commit writes synchronously, so the choice is stored
                                        // before this listener returns.
                                        editor.commit();
                                    }
                                })
                        .setPositiveButton(R.string.see, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Joins the checked categories with OR, in option order; for
                                // example, options 0 and 3 give "category_var='x' OR
                                // category_var='y'".
                                String req = "";
                                int compt = 0;
                                for (int i = 0; i < optionCount; i++) {
                                    if (list_data_dialog_bool[i]) {
                                        compt++;
                                        if (compt == 1) {
                                            req = "category_var='" + MainUtl.list_data_str_dialog_var[i] + "'";

                                        } else {
                                            req = req + " OR category_var='" + MainUtl.list_data_str_dialog_var[i] + "'";
                                        }

                                        // The solar_system option also matches any category that
                                        // merely contains that word.
                                        if (MainUtl.list_data_str_dialog_var[i].equals("solar_system")) {
                                            req = req + " OR category_var LIKE '%solar_system%'";
                                        }

                                    }
                                }

                                // With nothing checked, req stays empty; loadDataTask treats an
                                // empty filter as no filter and applies its default filter
                                // instead.
                                initData(req, null);

                            }
                        })
                        .setNeutralButton(R.string.see_all, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The no-argument initData also resets the row limit to its
                                // default before loading.
                                initData();
                            }
                        })
                        .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create();


                break;
            // Icon-size dialog. The seek bar previews the size live, Save stores it and Reset
            // restores the default, for the normal grid or the bookmarks grid depending on
            // isBookmarksDisplayed.
            case DIALOG_MANAGE_GRID:

                LayoutInflater pref_grid_inflater = getActivity().getLayoutInflater();
                View dialog_layout = pref_grid_inflater.inflate(R.layout.layout_grid_dialog,
                        (ViewGroup) getActivity().findViewById(R.id.dgGridOptions));

                // Kept in fields so the step buttons' listeners can reach the seek bar.
                sbIconSize = (SeekBar) dialog_layout.findViewById(R.id.sbIconSize);
                final TextView txtIconSize = (TextView) dialog_layout.findViewById(R.id.txtIconSize);
                btnStepGridPlus = (Button) dialog_layout.findViewById(R.id.btnStepGridPlus);
                btnStepGridMinus = (Button) dialog_layout.findViewById(R.id.btnStepGridMinus);

                btnStepGridPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int current_progress = sbIconSize.getProgress();
                        int newProgress = current_progress + 1;
                        sbIconSize.setProgress(newProgress);
                    }
                });

                btnStepGridMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int current_progress = sbIconSize.getProgress();
                        int newProgress = current_progress - 1;
                        sbIconSize.setProgress(newProgress);
                    }
                });


                // -1 means no size was ever saved for this kind of grid.
                int imgWidthTmp = appPrefs.getInt("imgWidth", -1);

                if (isBookmarksDisplayed) {
                    imgWidthTmp = appPrefs.getInt("imgWidthBookmarks", -1);
                }

                // The change listener is attached only further down, so setting this initial
                // position does not resize the grid.
                if (imgWidthTmp != -1) {
                    sbIconSize.setProgress(imgWidthTmp);
                    txtIconSize.setText("" + imgWidthTmp + " px");
                } else {
                    txtIconSize.setText("" + imgWidth_backup + " px");
                    sbIconSize.setProgress(imgWidth);
                }

                sbIconSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress_old,
                                                  boolean user_mode) {

                        int progress = progress_old;
                        // Values are kept within 10..250. An out-of-range position is set back to
                        // the bound, which calls this listener again with the bound, and the
                        // return stops the out-of-range value from being applied; pressing minus
                        // at 10 therefore ends at 10.
                        if (progress < 10) {
                            progress = 10;
                            sbIconSize.setProgress(progress);
                            return;
                        }

                        if (progress > 250) {
                            progress = 250;
                            sbIconSize.setProgress(progress);
                            return;
                        }

                        txtIconSize.setText("" + progress + " px");

                        // Preview only: the grid resizes immediately, but the value is stored only
                        // by Save.
                        imgWidth = progress;

                        gridViewMain.setColumnWidth(getOptimalColumnWidth(imgWidth));

                        myDataMainAdapter.notifyDataSetChanged();

                    }
                });


                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setCancelable(true);
                builder.setView(dialog_layout);
                builder.setInverseBackgroundForced(true);

                builder.setPositiveButton(R.string.save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                                // Save writes the previewed size under the key of the grid that is
                                // showing.
                                SharedPreferences.Editor editor = appPrefs.edit();

                                if (isBookmarksDisplayed) {
                                    editor.putInt("imgWidthBookmarks", imgWidth);
                                } else {
                                    editor.putInt("imgWidth", imgWidth);
                                }
                                if (editor.commit()) {

                                    if (isBookmarksDisplayed) {

                                        Toast.makeText(ctx,
                                                getString(R.string.prefs_bookmarks_saved),
                                                Toast.LENGTH_LONG).show();

                                        // For the bookmarks grid the layout is also rebuilt:
                                        // columns fit automatically, spacing is removed and
                                        // columns stretch to share the spare width.
                                        gridViewMain.setNumColumns(GridView.AUTO_FIT);
                                        int spacing = 0;
                                        gridViewMain.setVerticalSpacing(spacing);
                                        gridViewMain.setHorizontalSpacing(spacing);
                                        gridViewMain.setColumnWidth(getOptimalColumnWidth(imgWidth));
                                        gridViewMain.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                                        gridViewMain.setGravity(Gravity.CENTER);
                                        myDataMainAdapter.notifyDataSetChanged();
                                    } else {

                                        Toast.makeText(ctx,
                                                getString(R.string.prefs_saved),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }

                            }
                        });
                builder.setNeutralButton(R.string.reset,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                                // Reset first stores the previous default value in preferences.
                                SharedPreferences.Editor editor = appPrefs.edit();

                                if (isBookmarksDisplayed) {
                                    editor.putInt("imgWidthBookmarks", imgWidthBookmarks_backup);
                                } else {
                                    editor.putInt("imgWidth", imgWidth_backup);
                                }

                                if (editor.commit()) {

                                    Toast.makeText(
                                            ctx,
                                            getString(R.string.prefs_default_saved),
                                            Toast.LENGTH_LONG).show();

                                    Display display = getActivity().getWindowManager()
                                            .getDefaultDisplay();
                                    // The current display size feeds the new default, which is
                                    // width divided by getDip(5).
                                    width = display.getWidth();
                                    height = display.getHeight();

                                    // For bookmarks, both the bookmark default and imgWidth end up
                                    // with the recomputed value.
                                    if (isBookmarksDisplayed) {
                                        imgWidth = imgWidthBookmarks_backup;
                                        imgWidthBookmarks_backup = (int) ((float) width / MainUtl.getDip(5));
                                        imgWidth = imgWidthBookmarks_backup;
                                    } else {
                                        imgWidth_backup = (int) ((float) width / MainUtl.getDip(5));
                                        imgWidth = imgWidth_backup;
                                    }

                                    gridViewMain.setColumnWidth(getOptimalColumnWidth(imgWidth));

                                    myDataMainAdapter.notifyDataSetChanged();

                                }

                            }
                        });
                builder.setNegativeButton(R.string.back,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();

                            }
                        });

                dialog = builder.create();

                break;
            default:

                break;
        }

        // dialog is still null when the id had no dialog to build.
        if (dialog != null) {

            dialog.show();
        }
    }

    /**
     * On API 11 and above, runs the task on the shared thread pool, where plain execute would
     * queue it behind every other task on one serial thread; older releases already run execute
     * concurrently. Loads and downloads started through here can therefore overlap.
     */
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
                                            T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            asyncTask.execute(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and with it the loaded arrays and flags, when the activity
        // is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    /*
    FIREBASE
    * */
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        View rootView = inflater.inflate(R.layout.main_overview, container,
                false);

        setHasOptionsMenu(true);

        Context context = rootView.getContext();
        // appPrefs must be set before initListener, getPrefs and launch_init, which all read it.
        appPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        String fragmentTag = getTag();

        // Registers this fragment's tag with the pager activity, so other components can look the
        // fragment up.
        main_pager activity = (main_pager) getActivity();
        activity.setTabFragmentMain(fragmentTag);


        /*
        * Chargement des boutons, listes et progressbar data
        *
        * */
        gridViewMain = (GridView) rootView.findViewById(R.id.gridViewMain);
        btnInstant = (ImageButton) rootView.findViewById(R.id.btnInstant);
        btnSubmitSearch = (ImageButton) rootView
                .findViewById(R.id.btnSubmitSearch);
        progressBarData = (ProgressBar) rootView
                .findViewById(R.id.progressBarData);

        editTextDataSearch = (EditText) rootView.findViewById(R.id.editTextDataSearch);
        fabWithOptions = (OptionsFabLayout) rootView.findViewById(R.id.fabWithOptions);
        fabWithOptions.setMiniFabsColors(R.color.colorPrimary, R.color.colorWhiteBackground, R.color.colorWhiteBackground, R.color.green_fab);

        // Needs the views found above and appPrefs.
        initListener();

        MainUtl.initSDDir();

        bmIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_unavailable);

        //main grid adapter
        myDataMainAdapter = new MyDataMainAdapter(getActivity()
                .getApplicationContext());

        // The adapter is attached before any data exists; getCount returns 0 while
        // list_data_img_var is null.
        gridViewMain.setAdapter(myDataMainAdapter);

    /* Chargement des dimensions de l'écran initial */
        Display display = getActivity().getWindowManager()
                .getDefaultDisplay();

        // Screen width is needed by getOptimalColumnWidth before the first column width is set
        // below.
        width = display.getWidth();
        height = display.getHeight();

        int imgWidthTmp = appPrefs.getInt("imgWidth", -1);

        // With seeLastQuery on, the last saved filter is restored; a filter containing
        // 'bookmarked' selects the bookmark icon size.
        boolean seeLastQuery = appPrefs.getBoolean("seeLastQuery", false);

        if (seeLastQuery) {
            patternSearch = appPrefs.getString("patternSearch", "");
            if (patternSearch.contains("bookmarked")) {
                imgWidthTmp = appPrefs.getInt("imgWidthBookmarks", -1);
                isBookmarksDisplayed = true;
            } else {

                isBookmarksDisplayed = false;

            }
        }

        /* Gestion taille des icônes de la grille */
        /* Si valeur sp non vide, on prend cette valeur comme taille d'icone */
        if (imgWidthTmp != -1) {

            // A saved size is used as it is; without one, the default becomes screen width divided
            // by getDip(5).
            imgWidth = imgWidthTmp;

            gridViewMain.setColumnWidth(getOptimalColumnWidth(imgWidth));

        } else {
            imgWidth_backup = (int) ((float) width / MainUtl.getDip(5));
            imgWidth = imgWidth_backup;
            gridViewMain.setColumnWidth(getOptimalColumnWidth(imgWidth));
        }

    /* gestion des préférences */
        getPrefs();

        // An initial toast, so the first printToast call has one to cancel.
        data_print_toast = new Toast(getActivity());

        // Copies last_activity into feature_refresh. When seeLastQuery is on, launchRefresh then
        // replays the last remote or history list instead of the plain filter; data_view is
        // cleared.
        String last_activity = appPrefs.getString("last_activity", "");

        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("data_view", "");
        editor.putString("feature_refresh", last_activity);
        editor.commit();


        // getPrefs has already parsed the row limit the first query will use.
        launch_init(seeLastQuery);

        return rootView;
    }

    /**
     * Opens the database and sets up ImageLoader, then loads either the last view through
     * launchRefresh or the first entry of the category list. Any exception shows a dialog offering
     * three choices: restart through splash, set reinit and delete the database file before
     * restarting, or simply close.
     */
    private void launch_init(boolean seeLastQuery) {
        try {

            db = new DBAdapter(getActivity());
            db.open();
            //initialisation ImageLoader
            initImageLoader(getActivity().getApplicationContext());

            if (seeLastQuery) {
                launchRefresh();
            } else {
                initData(
                        "category_var='"
                                + MainUtl.list_data_str_dialog_var[0] + "'");
            }
        } catch (Exception e) {

            setLog("Error database open:" + e.toString());

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setMessage(getString(R.string.an_error_occurred_restart));
            builder.setPositiveButton(R.string.restart,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // reboot application

                            Intent intent = new Intent(
                                    getActivity(), splash.class);
                            startActivity(intent);
                            getActivity()
                                    .finish();

                        }
                    });
            builder.setNeutralButton(R.string.recreate_db,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            SharedPreferences.Editor editor = appPrefs
                                    .edit();
                            // Sets the reinit preference and deletes the database file, if
                            // present, before restarting through splash.
                            editor.putBoolean("reinit", true);
                            editor.commit();

                            try {
                                if (MainUtl.fDB.exists()) {
                                    MainUtl.fDB.delete();
                                }
                            } catch (Exception e) {

                                setLog("Unable to reset database:" + e.toString());
                            }

                            Intent intent = new Intent(
                                    getActivity(), splash.class);
                            startActivity(intent);
                            getActivity()
                                    .finish();
                        }
                    });
            builder.setNegativeButton(R.string.back,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                        }
                    });

            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    /**
     * Display options: a loading stub while a file is read, a refresh icon for an empty URI, the
     * unavailable icon on failure, memory and disk caching, RGB_565 bitmaps at half the memory of
     * ARGB_8888, and power-of-two subsampling.
     */
    public void initImageLoader(Context context) {
        uil_options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.icon_loading)
                .showImageForEmptyUri(R.drawable.icon_refresh)
                .showImageOnFail(R.drawable.icon_unavailable)
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        // Uses five loader threads below normal priority. LIFO order makes the cells requested
        // last, the ones just scrolled into view, load first. The memory cache is a 2 MB LRU
        // holding one size per image, and disk cache files are named by MD5.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPoolSize(5).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024).build();

        L.disableLogging();
        // ImageLoader is a process-wide singleton, shared with any other user of the library in
        // the app.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(config);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    /**
     * Reads the fullscreen flag and the row-limit text, stores copies of both under the *_backup
     * keys, then parses the row limit into nbRand.
     */
    private void getPrefs() {

        boolean mainFullscreen = appPrefs.getBoolean("mainFullscreen", true);

        String customNbData = appPrefs.getString("customNbData", String.valueOf(nbRand_backup));

        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putBoolean("mainFullscreen_backup", mainFullscreen);
        editor.putString("customNbData_backup", customNbData);
        editor.commit();

        // Spaces, commas, semicolons and hyphens are stripped before parsing, so "1,000" becomes
        // 1000 and "-5" becomes 5. Text that is empty after stripping leaves nbRand unchanged.
        String nbData = customNbData.replaceAll("\\ ", "").replaceAll(",", "")
                .replaceAll(";", "").replaceAll("-", "");

        if (!nbData.equals("")) {
            try {
                // A non-numeric or overflowing value shows a toast and falls back to
                // nbRand_backup, 150.
                nbRand = Integer.parseInt(nbData);
            } catch (Exception e) {

                Log.i(TAG, "####Debug: error loading nb objects preferences 546");

                Toast.makeText(getActivity(), getString(R.string.error_nb_objects),
                        Toast.LENGTH_SHORT).show();

                nbRand = nbRand_backup;
            }
        }
    }

    /**
     * Takes the new size from the display metrics, recomputes the column width and forces every
     * cell to rebind at that size.
     */
    @Override
    public void onConfigurationChanged(Configuration _newConfig) {

        super.onConfigurationChanged(_newConfig);
        DisplayMetrics metrics = getActivity().getResources()
                .getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        gridViewMain.setColumnWidth(getOptimalColumnWidth(imgWidth));
        myDataMainAdapter.notifyDataSetInvalidated();
        myDataMainAdapter.notifyDataSetChanged();
        gridViewMain.invalidateViews();

        super.onConfigurationChanged(_newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();



    }

    @Override
    public void onResume() {
        super.onResume();

        endLoadingData = false; // autorisation a reprendre le rendu de la grille

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Makes running download loops stop at their next item.
        endLoadingData = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * Wires all user input of the fragment; it must run after the views are found and appPrefs is
     * set.
     */
    private void initListener() {
        // Re-parses the row limit whenever customNbData changes in settings; the next load uses
        // the new value.
        appPrefs
                .registerOnSharedPreferenceChangeListener(prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    public void onSharedPreferenceChanged(
                            SharedPreferences prefs, String key) {
                        if (key.equals("customNbData")) {
                            getPrefs();
                        } else if (key.equals("sendStats")) {

                        }
                    }
                });

        fabWithOptions.setMainFabOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTrackerEvent("main_overview", "fab", "fab_main", 1);

                // The main button only closes the options menu if it is open.
                if (fabWithOptions.isOptionsMenuOpened()) {
                    fabWithOptions.closeOptionsMenu();
                }
            }
        });

        fabWithOptions.setMiniFabSelectedListener(new OptionsFabLayout.OnMiniFabSelectedListener() {
            @Override
            public void onMiniFabSelected(MenuItem fabItem) {
                switch (fabItem.getItemId()) {
                    case R.id.fab_objects:
                        sendTrackerEvent("main_overview", "fab", "fab_objects", 1);
                        showDialog(DIALOG_OBJECTS_LIST);
                        break;
                    // Live and popular start a remote list and save which one in feature_refresh,
                    // so launchRefresh can replay it. Popular is saved as popular_objects, which
                    // launchRefresh maps back to the popular request.
                    case R.id.fab_live:
                        sendTrackerEvent("main_overview", "fab", "fab_live", 1);

                        fabWithOptions.closeOptionsMenu();

                        main_overview.executeAsyncTask(new dlDataQueryAPI(), "realtime");

                        feature_refresh_activated = true;

                        SharedPreferences.Editor editor = appPrefs.edit();
                        editor.putString("feature_refresh", "realtime");
                        editor.commit();

                        break;
                    case R.id.fab_popular:
                        sendTrackerEvent("main_overview", "fab", "fab_popular", 1);

                        fabWithOptions.closeOptionsMenu();

                        main_overview.executeAsyncTask(new dlDataQueryAPI(), "popular");

                        feature_refresh_activated = true;

                        SharedPreferences.Editor editor1 = appPrefs.edit();
                        editor1.putString("feature_refresh", "popular_objects");
                        editor1.commit();

                        break;
                    case R.id.fab_more:
                        sendTrackerEvent("main_overview", "fab", "fab_more", 1);

                        fabWithOptions.closeOptionsMenu();

                        // Raises the row limit by nbMoreObjects, then reloads the current view
                        // (remote list, history or filter) with the larger limit.
                        nbRand = nbRand + nbMoreObjects;

                        launchRefresh();

                        break;

                }
            }
        });


        /*
        * listener selection item objet
        * */
        gridViewMain
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView,
                                            View view, int position, long id) {

                        // The key is read before branching; position indexes the arrays of the
                        // current load.
                        String imgdata_var = list_data_img_var[position];

                        // In selection mode a tap toggles the item; otherwise it opens the details
                        // tab.
                        if (multipleSelectionActivated) {

                            list_data_selected[position] = !list_data_selected[position];

                            myDataMainAdapter
                                    .notifyDataSetChanged();

                            sendTrackerEvent("image", "multiple_selection", "click", 0);

                        } else {

                            sendTrackerEvent("image", "view", "click", 0);

                            showDetails(null, imgdata_var);

                        }

                    }

                });

        gridViewMain
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                                                   View view, int position, long arg3) {

                        // Shows the item's title and release as a toast and opens its action menu;
                        // returning true consumes the press, so no click follows.
                        printToast(list_data_infos[position]);

                        launchQuickActionImageItem(view, position);

                        return true;

                    }
                });

        editTextDataSearch.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                // A long press clears the field and shows the keyboard; returning false leaves the
                // default long-press handling in place.
                editTextDataSearch.setText("");
                InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(editTextDataSearch, 0);
                return false;
            }
        });

        editTextDataSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                String keyword = arg0.toString();
                // With instant search on, every edit runs a full search and grid load;
                // launchSearchRequest ignores an empty field.
                if (instantSearchActivated) {
                    launchSearchRequest(keyword);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        editTextDataSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter on key-down searches immediately even with instant search off; returning
                // true keeps the key from reaching the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    String keyword = editTextDataSearch.getText() + "";
                    launchSearchRequest(keyword, true);
                    return true;
                }
                return false;
            }
        });

        btnSubmitSearch.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String keyword = editTextDataSearch.getText()
                        .toString();
                int hasRequest = 0;

                // An empty field only shows the nothing-to-show toast.
                if ((keyword == null) || keyword.equals("")) {
                } else {
                    hasRequest = 1;
                    sendTrackerEvent("search", "btn_submit", "search", 0);
                    launchSearchRequest(keyword, true);
                }

                if (hasRequest == 0) {

                    Toast.makeText(getActivity(),
                            getString(R.string.nothing_to_show),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        // A long press spins the button and searches for a random word taken from a random
        // database row.
        btnSubmitSearch
                .setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {

                        RotateAnimation anim = new RotateAnimation(0f, 180f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setDuration(200);
                        v.startAnimation(anim);

                        sendTrackerEvent("search", "btn_submit", "long_click", 0);

                        // getRandomData returns lowercase words separated by '#', or null on an
                        // error or when no row was read.
                        String data = getRandomData();

                        if (data != null && !(data.equals(""))) {
                            String[] datas = data.split("#");
                            int nb = datas.length;
                            String testStr = "";
                            if (nb > 0) {

                                Random generator = new Random();
                                // The index is a random number modulo the word count; for example,
                                // 100037 with 6 words gives 5.
                                int randomIndex = generator.nextInt(100000);

                                randomIndex = randomIndex % nb;

                                testStr = datas[randomIndex];
                                if (!testStr.equals("")) {

                                    int len = testStr.length();
                                    // For indexes divisible by 5 and words longer than 4
                                    // characters, one character is cut from each end when the
                                    // index is odd. Index 15 turns "saturn" into "atur", while
                                    // index 10 leaves it whole.
                                    if (len > 4 && randomIndex % 5 == 0) {
                                        testStr = testStr.substring(randomIndex % 2, len
                                                - randomIndex % 2);
                                    }

                                    editTextDataSearch.setText(testStr);
                                    launchSearchRequest(testStr, true);
                                }
                            }

                        }

                        return true;

                    }
                });

        btnInstant.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Toggles instant search and swaps the button icon to match.
                if (instantSearchActivated) {
                    instantSearchActivated = false;
                    btnInstant
                            .setImageDrawable(getActivity()
                                    .getResources()
                                    .getDrawable(R.drawable.icon_instant));
                    Toast.makeText(getActivity(), getString(R.string.instant_search_deactivated),
                            Toast.LENGTH_SHORT).show();
                } else {
                    instantSearchActivated = true;
                    btnInstant
                            .setImageDrawable(getActivity()
                                    .getResources()
                                    .getDrawable(
                                            R.drawable.icon_instant_pressed));
                    Toast.makeText(getActivity(), getString(R.string.instant_search_activated),
                            Toast.LENGTH_SHORT).show();
                }

                sendTrackerEvent("search", "btn_instant", "overview_btn_instant_activated_" + String.valueOf(instantSearchActivated), 0);

            }
        });

    }

    /**
     * Logs a select-content event to Firebase Analytics unless the sendStats preference is false;
     * that preference defaults to true.
     */
    private void sendStats(String item_id, String item_name, String content_type) {

        if (appPrefs.getBoolean("sendStats", true)) {

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);

            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }

        }
    }

    /**
     * Sends one event to both Firebase Analytics and Answers. Firebase gets the category appended
     * to a fixed item-id prefix, with action as the name and label as the content type. Answers
     * gets a custom event named after the category, with action, label and value attributes.
     * Nothing is sent when sendStats is false.
     */
    public void sendTrackerEvent(String category, String action, String label,
                                 long value) {

        if (appPrefs.getBoolean("sendStats", true)) {

            String item_id = "main_overview_ergosky" + category;
            String item_name = action;
            String content_type = label;

            sendStats(item_id, item_name, content_type);

            if (Answers.getInstance() != null) {

                Answers.getInstance().logCustom(new CustomEvent(category).putCustomAttribute("action", action).putCustomAttribute("label", label).putCustomAttribute("value", value));
            }

        }

    }

    /**
     * Logs only when ConstantUtils.DEBUG_ACTIVATED is set.
     */
    private void setLog(String str) {
        if (ConstantUtils.DEBUG_ACTIVATED) {
            Log.i(TAG, "############" + str);
        }
    }

    /**
     * Replays the last view. A saved feature_refresh value restarts that remote or history list;
     * with none saved, the last filter is reloaded.
     */
    public void launchRefresh() {

        String featureRefresh = appPrefs.getString("feature_refresh", "");

        if (!featureRefresh.equals("")) {

            // Marks the coming load as feature-driven, so loadDataTask records the feature as
            // last_activity.
            feature_refresh_activated = true;

            if (featureRefresh.equals("popular_objects")) {
                // These use execute rather than executeAsyncTask, so on API 11 and above they run
                // on the serial executor.
                new dlDataQueryAPI().execute("popular");
            } else if (featureRefresh.equals("most_downloaded")) {

                new dlDataQueryAPI().execute("downloads");

            } else if (featureRefresh.equals("recent_objects")) {

                launchRecentObjects();

            } else if (featureRefresh.equals("realtime")) {

                new dlDataQueryAPI().execute("realtime");

            } else {
                // An unknown saved feature is cleared and nothing is loaded.
                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putString("feature_refresh", "");
                editor.commit();
            }

        } else {
            initData(patternSearch);
        }

    }

    private void showDetails(String data, String data_var) {
        showDetails(data, data_var, "");
    }

    /**
     * Hands an object to the details tab: data is an optional '#'-joined key list saved as
     * data_related_gallery, and data_var is the object to show. The details fragment is found by
     * the tag the pager recorded; any failure, including a missing fragment, is only logged.
     */
    private void showDetails(String data, String data_var, String data_search) {

        main_pager activityPager = (main_pager) getActivity();

        String fragmentTag = activityPager.getTabFragmentDetails();

        FragmentManager manager = getActivity().getSupportFragmentManager();

        main_details details = (main_details) manager.findFragmentByTag(fragmentTag);

        SharedPreferences.Editor editor = appPrefs.edit();
        // Putting null removes the key, so opening a single object clears the previous gallery
        // list.
        editor.putString("data_related_gallery", data);
        editor.commit();

        try {

            details.loadData(data, data_var);

            // Switches the pager to tab 1 after the details are loaded.
            main_pager.selectTabData(1, null, data_var);

        } catch (Exception e) {

            MainUtl.setLogErr("Error while passing data:" + e.toString());
        }

    }

    /**
     * Shares a text with the app link through a chooser; sms_body serves messaging apps that
     * ignore EXTRA_TEXT.
     */
    public void launchShareApp() {

        String msgShare = getString(R.string.msg_share_app)
                + " - https://play.google.com/store/apps/details?id=com.velvoria.ergosky";

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.putExtra("sms_body", msgShare);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msgShare);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_share_app));

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app)));
    }


    /**
     * Downloads one thumbnail on a new thread, copying the stream to fOut in 16 KB chunks, and
     * counts itself in TASKS_NUMBER while it runs. Exceptions are ignored, and a null stream is
     * only logged.
     */
    private void dlThumbThreaded(final File fOut, final String url_src) {

        Thread thread = new Thread(new Runnable() {

            public void run() {

                TASKS_NUMBER++;

                try {
                    InputStream doc = null;

                    doc = MainUtl.OpenHttpConnection(url_src);

                    if (doc != null) {
                        FileOutputStream out = new FileOutputStream(fOut);
                        byte[] buf = new byte[16384];
                        int len;
                        while ((len = doc.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        doc.close();
                        out.flush();
                        out.close();

                        // Refreshes the grid only while endLastDataGrid is set.
                        if (endLastDataGrid) {
                            myDataMainAdapter.notifyDataSetChanged();
                        }

                    } else {
                        MainUtl.setLogErr(TAG, "#########connexion problem 765");
                    }

                } catch (Exception e) {
                }

                TASKS_NUMBER--;

                // The counter is kept from going below zero.
                if (TASKS_NUMBER < 0) {
                    TASKS_NUMBER = 0;
                }

            }
        });

        thread.start();
    }

    private Bitmap getThumbnailThreaded(String data_img_var, boolean fullSdRefresh, boolean disablePreviews) {

        boolean isWriteable = MainUtl.checkSD().get("writeable");

        int generationThumb = 1;

        boolean generateThumb = true;

        if (disablePreviews) {
            isWriteable = false;
        }

        Bitmap b = bmIcon;

        boolean isReadable = MainUtl.checkSD().get("readable");

        if (!isReadable) {

            MainUtl.setLogErr(TAG, "unable to read memory card !");

        } else {

            File fOut = new File(MainUtl.fdirLdpi, "/" + data_img_var + ".jpg");

            String url_src = DataHelper.getUrlLdpi(data_img_var);

            if (fullSdRefresh) {

                generationThumb = 1;

            } else {

                generationThumb = (fOut.exists() ? 0 : 1);
            }

            if (generationThumb == 1) {
                if (!isWriteable) {
                    generateThumb = false;
                } else {

                    if (data_treated.indexOf(data_img_var) != -1) {
                        dlThumbThreaded(fOut, url_src);
                    }
                }
            }

            // only an already existing thumbnail is decoded
            if (generateThumb && generationThumb == 0) {
                try {

                    if (width < 320) {
                        width = 320;
                    }

                    int scale = (int) Math.floor(width / (3.0f * imgWidth));

                    if (scale > 1) {
                        opts.inSampleSize = scale;
                    }

                    opts.inPreferredConfig = Bitmap.Config.RGB_565;

                    b = BitmapFactory.decodeStream(new FileInputStream(fOut), null, opts);

                } catch (Exception e) {

                    MainUtl.setLogErr(TAG, "Error reading file Bitmap 788979:" + e.toString());

                }

            }

        }

        return b;
    }

    /**
     * Converts s with MainUtl.getDip, fits as many whole columns of that size as the screen width
     * allows, then spreads the leftover pixels over them. For example, width 1080 and a converted
     * size of 250 give 4 columns with 80 px left over, so 20 px are added and the result is 270.
     */
    public int getOptimalColumnWidth(int s) {
        int size = MainUtl.getDip(s);

        double dWidth = width;
        double dSize = size;
        int nbImg = (int) (Math.floor(dWidth / dSize));

        int left = width - (nbImg * size);
        float addpadding = ((float) left / nbImg);

        return (int) (size + addpadding);

    }

    /**
     * Resets the row limit to its default and loads with no filter, which loadDataTask replaces
     * with its default filter.
     */
    public boolean initData() {
        nbRand = nbRand_backup;
        initData("");
        return true;
    }

    /**
     * A null order means a random sample of the matching rows.
     */
    public boolean initData(String pattern) {

        initData(pattern, null, "");

        return true;
    }

    public boolean initData(String pattern, String order_pattern) {
        initData(pattern, null, "");
        return true;
    }

    /**
     * Common entry point of every load: resets per-load state, builds fresh decode options, leaves
     * selection mode, and starts loadDataTask on the thread pool with pattern, order and feature.
     */
    public boolean initData(String pattern, String order_pattern, String feature) {

        // The download queue and the refresh flag start empty for each load.
        data_treated = "";

        endLastDataGrid = false;

        MainUtl.initSDDir();

        opts = new BitmapFactory.Options();

        opts.inJustDecodeBounds = false;

        opts.inDither = true;

        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        opts.inSampleSize = 1;

        opts.inTempStorage = new byte[4 * 1024];

        multipleSelectionActivated = false;

        // dlDataQueryAPI sets statsActivated just before it calls here, so stat labels show for
        // this load and the flag is consumed; any later load hides them.
        if (statsActivated) {
            statsActivated = false;
            showImgItemStats = true;
        } else {
            showImgItemStats = false;
        }

        executeAsyncTask(new loadDataTask(), pattern, order_pattern, feature);

        return true;
    }

    /**
     * Queries the grid rows in the background into its own arrays and publishes them to the shared
     * list_data_* fields only in onPostExecute, on the UI thread, so the adapter never sees
     * half-filled arrays.
     */
    private class loadDataTask extends
            AsyncTask<String, Integer, Long> {

        private final int DATA_EXIT_SUCCESS = 0, DATA_EXIT_NODATA = 1, DATA_EXIT_FAILURE = -1;

        private String[] list_data_img_var_temp = null;

        private String[] list_data_img_name_temp = null;

        private String[] list_data_infos_temp = null;

        private String[] list_data_object_var_temp = null;

        private int[] list_data_bookmarked_temp = null;

        private boolean[] list_data_selected_temp = null;

        /**
         * Stays at failure unless the cursor was read, so an exception or a null cursor returns
         * -1.
         */
        private int error_loadData = DATA_EXIT_FAILURE;

        protected Long doInBackground(String... request_param) {
            String pattern = request_param[0];

            String order_pattern = request_param[1];

            String feature = request_param[2];

            String last_activity = "";

            // An empty filter is treated as no filter.
            if (pattern != null) {
                if (pattern.equals("")) {
                    pattern = null;
                }
            }

            // The filter is saved before the default filter is applied, so preferences keep null
            // for an unfiltered view.
            patternSearch = pattern;

            SharedPreferences.Editor editor = appPrefs.edit();

            editor.putString("patternSearch", patternSearch);

            // Only a load started by a remote or history list keeps feature_refresh and records it
            // as last_activity; any other load clears it.
            if (!feature_refresh_activated) {
                editor.putString("feature_refresh", "");
            } else {

                feature_refresh_activated = false;

                last_activity = appPrefs.getString("feature_refresh", "");

            }

            editor.putString("last_activity", last_activity);

            editor.commit();

            // Except right after a search, no filter means every object whose category does not
            // contain details_data. The search flag is consumed either way.
            if (!(searchActivatedOk)) {

                if (pattern == null) {
                    pattern = "category_var NOT LIKE '%details_data%'";

                } else {
                    if (pattern != null) {
                        if (pattern.equals("")) {
                            pattern = "category_var NOT LIKE '%details_data%'";

                        }
                    }
                }

            }
            searchActivatedOk = false;

            try {

                checkDB();

                String LIST_GRILLE[] = {"bookmarked", "title", "data_img_release", "title_var"};
                Cursor c = null;

                // Takes a random sample of up to nbRand rows, or uses the given CASE ordering when
                // one is supplied.
                if (order_pattern == null) {
                    c = db.getQueryMainSimpleRandom(LIST_GRILLE, pattern,
                            nbRand);
                } else {
                    c = db.getQueryCustomMain(LIST_GRILLE, pattern,
                            order_pattern, nbRand);
                }

                if (c != null) {

                    int nb_result = c.getCount();

                    if (nb_result > 0) {

                        String data_img_var = "";

                        // Arrays are sized by the cursor count and each row fills one index, so
                        // all six arrays have the same length.
                        if (c.moveToFirst()) {

                            /*
                            * creer les tableaux pour recevoir les données
                            * */

                            list_data_img_var_temp = new String[nb_result];
                            list_data_img_name_temp = new String[nb_result];
                            list_data_infos_temp = new String[nb_result];
                            list_data_object_var_temp = new String[nb_result];
                            list_data_bookmarked_temp = new int[nb_result];
                            list_data_selected_temp = new boolean[nb_result];

                            /*
                            * initialisation selection data
                            * */
                            try {
                                Arrays.fill(list_data_selected_temp, false);
                            } catch (Exception e) {
                                Log.i(TAG, "###error selection ...8765");
                            }

                            int indexData = 0, indexTitle = 0, indexRelease = 0;
                            String DataImg = "", DataInfos = "", DataObject = "";

                            indexData = c.getColumnIndex("title_var");
                            indexTitle = c.getColumnIndex("title");
                            indexRelease = c
                                    .getColumnIndex("data_img_release");

                            int indexStarred = c.getColumnIndex("bookmarked");

                            // On boucle sur tous les enregistrements
                            int compt = 0;

                            do {

                                DataImg = c.getString(indexTitle);

                                list_data_img_name_temp[compt] = DataImg;

                                data_img_var = c
                                        .getString(indexData);

                                list_data_img_var_temp[compt] = data_img_var;
                                String release = c.getString(indexRelease);
                                String sep = "";
                                // The infos text is the title plus the release when it is known:
                                // "Mars" with release "2004" becomes "Mars, 2004", while an empty
                                // or '?' release leaves just "Mars".
                                if (!release.equals("") && !release.equals("?")) {
                                    sep = ", " + release;
                                }

                                DataInfos = c.getString(indexTitle) + sep;

                                list_data_infos_temp[compt] = DataInfos;

                                list_data_object_var_temp[compt] = DataObject;

                                int starred = c.getInt(indexStarred);

                                list_data_bookmarked_temp[compt] = starred;

                                int pct = nb_result / 2;

                                if (compt == pct) {

                                    publishProgress(0);

                                }

                                compt++;

                            } while (c.moveToNext());

                            error_loadData = DATA_EXIT_SUCCESS;

                        }
                    } else {
                        error_loadData = DATA_EXIT_NODATA;
                    }

                    c.close();

                }

            } catch (Exception e) {

                Log.i(TAG, "problem load data 654");
            }

            return ((long) error_loadData);
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * Setting endLoadingData stops the download loops of the previous load. The previous key
         * list is kept for the history menu if it had items, then every shared array is cleared,
         * so the grid empties while loading.
         */
        protected void onPreExecute() {
            progressBarData.setVisibility(View.VISIBLE);
            animateSlide(true);

            progressBarData.setVisibility(View.VISIBLE);

            endLoadingData = true;

            if (list_data_img_var != null
                    && list_data_img_var.length > 0) {
                list_data_img_var_backup = list_data_img_var;
            }

            list_data_img_var = null;

            list_data_img_name = null;
            list_data_infos = null;
            list_data_object_var = null;
            list_data_bookmarked = null;
            list_data_selected = null;
            myDataMainAdapter.notifyDataSetChanged();

        }

        protected void onPostExecute(Long result) {
            progressBarData.setVisibility(View.GONE);

            animateSlide(false);

            // On success the new arrays replace the shared ones together, then two download tasks
            // start: one walks all items from the first, the other walks from the middle back to
            // the first.
            if (result == DATA_EXIT_SUCCESS) {

                list_data_img_var = list_data_img_var_temp;
                list_data_img_name = list_data_img_name_temp;
                list_data_infos = list_data_infos_temp;
                list_data_object_var = list_data_object_var_temp;
                list_data_bookmarked = list_data_bookmarked_temp;

                list_data_selected = list_data_selected_temp;

                executeAsyncTask(new loadDataBgGridTask(), "");
                executeAsyncTask(new loadDataBgGridTaskBis(), "");


                // seeSlideShowActivated is a one-shot request: the slideshow opens with the new
                // list and the flag is cleared.
                boolean seeSlideShowActivated = appPrefs.getBoolean("seeSlideShowActivated", false);
                if (seeSlideShowActivated) {
                    launchSlideshow();

                    SharedPreferences.Editor editor = appPrefs.edit();
                    editor.putBoolean("seeSlideShowActivated", false);
                    editor.commit();
                }

                int imgWidthTmp = -1;

                // Picks the icon size for the kind of grid now shown; the default arguments are
                // the backup sizes.
                if (patternSearch != null) {
                    if (patternSearch.
                            contains("bookmarked")) {
                        isBookmarksDisplayed = true;
                        imgWidthTmp = appPrefs.getInt("imgWidthBookmarks", imgWidthBookmarks_backup);
                    } else {

                        isBookmarksDisplayed = false;
                        imgWidthTmp = appPrefs.getInt("imgWidth", imgWidth_backup);

                    }
                } else {
                    imgWidthTmp = appPrefs.getInt("imgWidth", imgWidth_backup);
                }

                /* Gestion taille des icônes de la grille */
        /* Si valeur sp non vide, on prend cette valeur comme taille d'icone */
                if (imgWidthTmp != -1) {

                    imgWidth = imgWidthTmp;

                    gridViewMain.setColumnWidth(getOptimalColumnWidth(imgWidth));

                }

                // Detaching and reattaching the adapter rebuilds every cell and moves the grid
                // back to its top.
                gridViewMain.setVisibility(View.GONE);
                gridViewMain.setAdapter(null);
                gridViewMain.setVisibility(View.VISIBLE);
                gridViewMain.setAdapter(myDataMainAdapter);

                myDataMainAdapter.notifyDataSetChanged();

                gridViewMain.invalidateViews();

            } else if (result == DATA_EXIT_NODATA) {

                // No rows shows only a toast; a failed load leaves the grid empty without a
                // message.
                Toast.makeText(getActivity(), getString(R.string.nothing_to_show),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Walks every key of the current list from the first and downloads each missing thumbnail
     * file, refreshing the grid as it goes. A result of -1 (no list) shows an error toast; -2
     * (stopped) shows nothing.
     */
    private class loadDataBgGridTask extends
            AsyncTask<String, Integer, Long> {

        private boolean endLastDataGrid_temp = false;

        protected Long doInBackground(String... paramsParam) {
            int nbItems = 0, nb_downloads = 0;

            if (list_data_img_var != null) {
                nbItems = list_data_img_var.length;
            } else {
                return -1L;
            }

            // The for-each reads the array reference once, so a newer load replacing the field
            // does not change the items walked; the null check below reads the field itself.
            for (String data_img_var : list_data_img_var) {

                if (endLoadingData) {
                    return (long) -2;
                }

                if (list_data_img_var == null) {
                    return (long) -1;
                }

                File fOut = new File(MainUtl.fdirLdpi, data_img_var + ".jpg");

                if (!fOut.exists()) {

                    // The thumbnail URL is built from the object key on a fixed remote path.
                    String url_thumb = "http://thumbs.example/data/objects/ldpi/" + data_img_var + ".jpg";

                    data_treated = data_treated + "#" + data_img_var;
                    nb_downloads++;

                    // With count n taken after the increment, n % 3 is 2 for n = 2, 5, 8 and so
                    // on, and those downloads run inline in this task. The others get their own
                    // thread unless more than 20 are running, in which case they also run inline.
                    if (nb_downloads % 3 < 2) {
                        if (TASKS_NUMBER <= 20) {
                            dlThumbThreaded(fOut, url_thumb);
                        } else {
                            DataHelper.dlThumb(fOut, url_thumb);
                        }

                    } else {

                        DataHelper.dlThumb(fOut, url_thumb);

                    }
                }

                // Asks for a grid refresh every 20 downloads, and also for each item checked while
                // the download count is still 0.
                if (nb_downloads % 20 == 0) {

                    publishProgress(0);

                }

            }

            return 0L;
        }

        protected void onProgressUpdate(Integer... progress) {

            myDataMainAdapter.notifyDataSetChanged();

        }

        protected void onPreExecute() {
            progressBarData.setVisibility(View.VISIBLE);
            animateSlide(true);

            progressBarData.setVisibility(View.VISIBLE);

            // Clears the stop flag so this walk can run.
            endLoadingData = false;

        }

        protected void onPostExecute(Long result) {

            endLoadingData = false;

            animateSlide(false);

            progressBarData.setVisibility(View.GONE);

            myDataMainAdapter.notifyDataSetChanged();

            endLastDataGrid = endLastDataGrid_temp;

            if (result == -1L) {

                printToast(getString(R.string.error));

            }

        }

    }

    /**
     * Second walk that starts at the middle of the list and goes back to index 0, with no progress
     * refreshes, so the first half is covered from both ends while loadDataBgGridTask runs. For
     * example, 9 items walk indexes 4 down to 0.
     */
    private class loadDataBgGridTaskBis extends
            AsyncTask<String, Integer, Long> {

        private boolean endLastDataGrid_temp = false;

        protected Long doInBackground(String... paramsParam) {
            int i = 0, nbItems = 0, nb_downloads = 0;
            // the list this task was started for; a newer load replaces the field
            String[] list_data = list_data_img_var;

            if (list_data != null) {
                nbItems = list_data.length;
            } else {
                return -1L;
            }

            // walks from the middle of the grid back to the first item
            for (i = nbItems / 2; i >= 0; i--) {

                if (endLoadingData) {
                    return (long) -2;
                }

                // The loop stops when a new load has cleared the shared field, even though the
                // items themselves come from list_data.
                if (list_data_img_var == null) {
                    return (long) -1;
                }

                String data_img_var = list_data[i];

                File fOut = new File(MainUtl.fdirLdpi, data_img_var + ".jpg");

                if (!fOut.exists()) {

                    String url_thumb = "http://thumbs.example/data/objects/ldpi/" + data_img_var + ".jpg";

                    data_treated = data_treated + "#" + data_img_var;

                    nb_downloads++;

                    // Same throttling as loadDataBgGridTask: inline for n = 2, 5, 8 and so on, and
                    // threads otherwise while 20 or fewer are running.
                    if (nb_downloads % 3 < 2) {
                        if (TASKS_NUMBER <= 20) {
                            dlThumbThreaded(fOut, url_thumb);
                        } else {
                            DataHelper.dlThumb(fOut, url_thumb);
                        }

                    } else {

                        DataHelper.dlThumb(fOut, url_thumb);

                    }
                }

            }

            return 0L;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPreExecute() {
            progressBarData.setVisibility(View.VISIBLE);
            animateSlide(true);

            progressBarData.setVisibility(View.VISIBLE);

            endLoadingData = false;

        }

        protected void onPostExecute(Long result) {

        }

    }

    private class ViewHolder {
        public TextView textTitre;
        public TextView textInfo;
        public ImageView imgTitre;
        public CheckBox checkBox;

        public void ViewHolder() {
            textInfo.setTextSize(15);
            textTitre.setTextSize(17);
        }
    }

    /**
     * Cached child views of one grid cell, stored as the cell's tag so recycled cells skip
     * findViewById.
     */
    private class ViewHolderGridItem {
        public ImageView imgItem, imgItemStar, imgItemSelected;
        public TextView txtImgItemStats;
        public View layout;
        /**
         * Set only when the cell is inflated; it is not updated when the cell is reused.
         */
        public int position = 0;
    }

    /**
     * Binds each grid position to its cell from the shared list_data_* arrays; images come from
     * files in the ldpi directory through ImageLoader.
     */
    private class MyDataMainAdapter extends BaseAdapter {

        private Context mContext;
        private Drawable dIcon;
        private LayoutInflater mLayoutInflater;

        /**
         * One LayoutParams object is shared by every cell's image and selection overlay, and
         * getView resizes it on each bind.
         */
        private RelativeLayout.LayoutParams paramsImgTitre;

        public MyDataMainAdapter(Context con) {
            mContext = con;
            mLayoutInflater = LayoutInflater.from(getActivity());

            paramsImgTitre = new RelativeLayout.LayoutParams(itemWidth, itemWidth);

            paramsImgTitre.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsImgTitre.addRule(RelativeLayout.CENTER_VERTICAL);

        }

        /**
         * Returning false makes the grid ask isEnabled for each position, and BaseAdapter answers
         * true for every position.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Returns 0 while a load is running, because loadDataTask clears the key array in
         * onPreExecute.
         */
        public int getCount() {
            if (list_data_img_var != null) {
                return list_data_img_var.length;
            } else {
                return 0;
            }
        }

        /**
         * Item and id are the position itself; the data is read from the arrays by position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            // A ViewHolder keeps references to children views to avoid
            // unnecessary calls
            // to findViewById() on each row.

            ViewHolderGridItem holder;

            // When convertView is not null, we can reuse it directly,
            // there is no need
            // to reinflate it. We only inflate a new View when the
            // convertView supplied
            // by ListView is null.

            if (convertView == null) {

                convertView = mLayoutInflater.inflate(R.layout.data_grid_item,
                        parent, false);

                holder = new ViewHolderGridItem();
                holder.imgItem = (ImageView) convertView
                        .findViewById(R.id.imgItem);
                holder.imgItemStar = (ImageView) convertView
                        .findViewById(R.id.imgItemStar);
                holder.imgItemSelected = (ImageView) convertView
                        .findViewById(R.id.imgItemSelected);
                holder.txtImgItemStats = (TextView) convertView
                        .findViewById(R.id.txtImgItemStats);

                holder.layout = (RelativeLayout) convertView
                        .findViewById(R.id.relativeLayoutGridItem);

                holder.position = position;

                convertView.setTag(holder);

            } else {

                holder = (ViewHolderGridItem) convertView.getTag();

            }

            // Column width is recomputed on each bind, so a size or rotation change applies at the
            // next rebind.
            itemWidth = getOptimalColumnWidth(imgWidth);

            paramsImgTitre.width = itemWidth;
            paramsImgTitre.height = itemWidth;

            holder.imgItem.setLayoutParams(paramsImgTitre);
            holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.imgItem.setPadding(0, 0, 0, 0);

            String data_img_var = list_data_img_var[position];

            File iconFile = new File(MainUtl.fdirLdpi, data_img_var + ".jpg");

            // Shows the local thumbnail file through ImageLoader; a file not yet downloaded shows
            // the failure icon until a later refresh requests it again.
            mImageLoader.displayImage("file://" + iconFile.toString(), holder.imgItem,
                    uil_options, new ImageLoadingListener() {

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1,
                                                      Bitmap arg2) {
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1,
                                                    FailReason arg2) {
                        }

                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                        }

                    });

            // The star covers the top-left corner at 1/2.5 of the cell size, for example 108 px in
            // a 270 px cell.
            if (list_data_bookmarked[position] == 1) {

                RelativeLayout.LayoutParams paramsStar = new RelativeLayout.LayoutParams(
                        (int) (itemWidth / 2.5),
                        (int) (itemWidth / 2.5));
                paramsStar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                paramsStar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                holder.imgItemStar.setLayoutParams(paramsStar);

                holder.imgItemStar.setVisibility(View.VISIBLE);
            } else {

                holder.imgItemStar.setVisibility(View.GONE);

            }

            // The stat label finds key + '#' in str_list_queryapi and takes the text up to the
            // next '~'. In "a#12~~b#7~", key "b" gives "7", which is shown with a return arrow.
            if (showImgItemStats) {
                try {
                    if (!str_list_queryapi.equals("")) {
                        String data_var = list_data_img_var[position];
                        int index1 = str_list_queryapi.
                                indexOf(data_var + "#");
                        if (index1 != -1) {
                            int lenStr = list_data_img_var[position].length();

                            int index2 = str_list_queryapi.
                                    indexOf("~", index1);

                            if (index2 != -1) {
                                String txtStats = str_list_queryapi
                                        .substring(index1 + lenStr + 1, index2);

                                RelativeLayout.LayoutParams paramsStats = new RelativeLayout.LayoutParams(
                                        itemWidth,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                paramsStats.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                paramsStats.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                holder.txtImgItemStats.setLayoutParams(paramsStats);

                                holder.txtImgItemStats.setText(txtStats + "\u21B5 ");
                                holder.txtImgItemStats.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                } catch (Exception e) {
                    Log.i(TAG, "#### stats numbers error 654");
                }

            } else {
                holder.txtImgItemStats.setVisibility(View.GONE);
            }

            // The selection overlay uses the image's layout params, so it covers the image
            // exactly; the array is null during a load.
            if (list_data_selected != null) {
                if (list_data_selected[position]) {
                    holder.imgItemSelected.setVisibility(View.VISIBLE);
                    holder.imgItemSelected.setLayoutParams(paramsImgTitre);
                    holder.imgItemSelected.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    holder.imgItemSelected.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

    }


    void showActivities(String[] selecAct, final String[] listdata, String titre) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Activities")
                .setItems(selecAct, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String data_var = listdata[which];

                        showDetails(null, data_var);

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Makes sure db exists and passes DBAdapter.checkDB. If the check fails, it builds a new
     * adapter once and checks again, logging each level reached, and returns the last check
     * result.
     */
    private boolean checkDB() {
        boolean checkdb = true;

        if (db == null) {
            MainUtl.setLogErr(TAG, "Error level 0 for DB state 32");
            db = new DBAdapter(getActivity());

        }
        checkdb = db.checkDB();

        if (checkdb == false) {
            MainUtl.setLogErr(TAG, "Error level 1 for DB state 32");
            db = new DBAdapter(getActivity());
            checkdb = db.checkDB();
        }

        if (checkdb == false) {
            MainUtl.setLogErr(TAG, "Error level 2 for DB state 32");
        }

        return checkdb;

    }

    /**
     * Ranks objects by how many characters of the given tags occur in their key and name, and
     * returns an IN filter with a matching CASE order. The keyword is split on '_' and needs at
     * least two parts, otherwise null is returned; only parts of three or more characters count.
     */
    public customQuery getDataFromQuery(String keyword) {

        customQuery datasQuery = new customQuery();

        String req = "", order_req = "";
        boolean searchok = false;

        int nbTag = 0;

        setLog("data received =>" + keyword);

        try {

            checkDB();

            String[] tags = keyword.split("_");

            String tags_req = "";

            if (tags != null) {
                if (tags.length > 1) {
                    String quotedTag = "";
                    int firstQuery = 0;
                    for (String tag : tags) {
                        if (tag.length() >= 3) {

                            nbTag++;
                            // Tags are lowercased and have their quotes doubled before being
                            // placed inside SQL literals.
                            quotedTag = quoteSqlText(tag.toLowerCase());
                            if (firstQuery == 0) {
                                tags_req = "- LENGTH(REPLACE(title_var, '"
                                        + quotedTag + "', '')) - LENGTH(REPLACE(LOWER(object_name), '"
                                        + quotedTag + "', ''))";
                                firstQuery = 1;
                            } else {
                                tags_req = tags_req
                                        + "- LENGTH(REPLACE(title_var, '"
                                        + quotedTag
                                        + "', '')) - LENGTH(REPLACE(LOWER(object_name), '"
                                        + quotedTag + "', ''))";
                            }
                        }

                    }

                    // For each row, each tag's REPLACE removes that tag's occurrences, so the lost
                    // length counts the matched characters. Tags mars and rover on key
                    // "mars_rover_1" with name "Mars" give 2×16 − 8 − 0 − 7 − 4 = 13, which is 4 +
                    // 4 + 5.
                    tags_req = nbTag
                            + "* (LENGTH(title_var)+LENGTH(object_name))"
                            + tags_req;

                    // Keeps rows with at least one match, best first, up to nbRand rows.
                    tags_req = "SELECT  foo.title_var as title_var, foo.counts as matches "
                            + "FROM ( "
                            + "SELECT title_var, ("
                            + tags_req
                            + ") as counts "
                            + "FROM objects WHERE 1"
                            + ") AS foo "
                            + "WHERE 1 GROUP BY foo.title_var HAVING (matches>0) "
                            + "ORDER BY matches DESC "
                            + "LIMIT " + String.valueOf(nbRand);

                }
            }

            setLog("pattern tags => " + tags_req);

            // A single-part keyword has no relevance query.
            if (tags_req.equals("")) {
                return null;
            }

            int rowCount = 0;
            String data_title = "";

            // Raw relevance query; its rows come back best first.
            Cursor c = db.getRawQuery(tags_req, null);

            if (c != null) {


                if (c.moveToFirst()) {

                    int indexData = c.getColumnIndex("title_var");

                    do {
                        data_title = quoteSqlText(c.getString(indexData));

                        if (rowCount == 0) {
                            req = "title_var in ('" + data_title + "'";

                        } else {

                            req = req + ",'" + data_title + "'";

                        }
                        // Rank is the row's place in the result: rows a then b give "title_var in
                        // ('a','b')" and "case title_var when 'a' then 1 when 'b' then 2 end".
                        int rank = rowCount + 1;
                        if (rowCount == 0) {
                            order_req = "case title_var when '"
                                    + data_title + "' then "
                                    + String.valueOf(rank);
                        } else {
                            order_req = order_req + " when '" + data_title
                                    + "' then " + String.valueOf(rank);
                        }

                        rowCount++;

                        if (!c.moveToNext())
                            break;

                    } while (true);

                    // The list and the CASE expression are closed once the last row is read.
                    req = req + ")";

                    order_req = order_req + " end";

                    searchok = true;

                }

                c.close();

                setLog(" req=>" + req);
                setLog(" order req=>" + order_req);
            }

        } catch (Exception e) {

            setLog("Error tags main 97987 => " + e.toString());

        }

        // Without matching rows both fields stay empty, which the caller reads as nothing found.
        if (searchok) {
            datasQuery.req = req;
            datasQuery.order_req = order_req;
        }

        return datasQuery;

    }

    /**
     * Builds a LIKE filter on title and object_name from the words of sample after the first one.
     * Separators become '_' and runs of '_' are collapsed; words shorter than 4 characters or
     * containing 'detail' are skipped, and the rest are ORed. Returns null when no word qualifies.
     */
    String launchSuggestion(String sample) {
        String pattern_search = null;

        sample = sample.replaceAll(",", "_").replaceAll(" ", "_")
                .replaceAll("'", "_").replaceAll("-", "_").replaceAll("__", "_")
                .replaceAll("__", "_").replaceAll("__", "_")
                .replaceAll("__", "_").toLowerCase();
        String[] str_search = sample.split("_");

        if (str_search != null) {

            int nb = str_search.length;

            if (nb > 1) {

                String txtTmpTag = "";
                int iterateurRes = 0;
                for (int i = 1; i < nb; i++) {
                    txtTmpTag = str_search[i];
                    if (txtTmpTag.length() >= 4) {
                        if (!txtTmpTag.contains("detail")) { // traiter les chaines suggérées
                            if (iterateurRes == 0) {
                                pattern_search = "title LIKE '%" + txtTmpTag + "%' "
                                        + "OR object_name LIKE '%" + txtTmpTag + "%'";
                                iterateurRes = 1;
                            } else {
                                pattern_search = pattern_search
                                        + " OR title LIKE '%" + txtTmpTag + "%' "
                                        + "OR object_name LIKE '%" + txtTmpTag + "%'";
                            }

                        }

                    }
                }
            }
        }

        return pattern_search;
    }

    private int[] genperm(int number) {
        int a[] = new int[number];
        Random generator = new Random();
        int randomIndex = 0;

        for (int i = 0; i < number; i++) {
            //get next random
            randomIndex = generator.nextInt(number);
            a[i] = i;
        }

        return a;

    }

    /**
     * A WHERE fragment and its CASE ordering; empty strings mean no result.
     */
    private class customQuery {
        public String req = "", order_req = "";
    }

    /**
     * Doubles single quotes for an SQL string literal, so O'Neil becomes O''Neil; null stays null.
     */
    private static String quoteSqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /*
    * loads the objects related to a selected item
    * */
    private class loadSuggestionTask extends
            AsyncTask<String, Integer, Long> {
        String req = "", order_req = "";
        boolean loadMoreData = false;
        int nbLoad = -1;

        /**
         * Runs the relevance query off the UI thread; a null result or an empty filter returns -1.
         */
        protected Long doInBackground(String... paramsParam) {

            int res = 0;
            String keyword = paramsParam[0];
            customQuery datasQuery = getDataFromQuery(keyword);

            if (datasQuery != null && !datasQuery.req.equals("")) {
                req = datasQuery.req;
                order_req = datasQuery.order_req;
                res = 1;
            }

            if (res == 0) {
                return -1L;
            }

            return 0L;

        }

        protected void onPreExecute() {

            progressBarData.setVisibility(View.VISIBLE);
            animateSlide(true);

        }

        /**
         * Loads the ranked objects in rank order, or shows the nothing-to-show toast.
         */
        protected void onPostExecute(Long result) {

            progressBarData.setVisibility(View.GONE);
            animateSlide(false);

            setLog("result => " + result);

            if (result == 0) {

                initData(req, order_req, "");

            } else {

                printToast(getString(R.string.nothing_to_show));

            }

        }

        protected void onProgressUpdate(Integer... progress) {

        }

    }

    /**
     * Fetches a remote list of object keys, each with a number, for the feature passed in; the
     * callers pass popular, downloads or realtime. It turns the list into an IN filter with a CASE
     * order that keeps the remote order, plus the stat string the adapter shows.
     */
    private class dlDataQueryAPI extends AsyncTask<String, Integer, Long> {

        String req = "", order_req = "";
        boolean data_print_ok = false;

        protected Long doInBackground(String... paramsParam) {

            String feature = paramsParam[0];

            ArrayList<String> list_queryapi = getQueryAPI(feature);

            boolean res = false;

            int nbResults = 0;

            if (list_queryapi != null) {
                nbResults = list_queryapi.size();
                if (nbResults > 0) {
                    res = true;
                }
            }

            if (res) {

                // Each entry is "key#value". For ["a#12","b#7"] the loop yields req "title_var in
                // ('a','b')", order "case title_var when 'a' then 1 when 'b' then 2 end" and stats
                // "a#12~~b#7~".
                String[] data_array = list_queryapi.get(0).split("#");

                str_list_queryapi = list_queryapi.get(0) + "~";

                int _compt = 1;

                req = "title_var in ('" + quoteSqlText(data_array[0]) + "'";

                order_req = "case title_var when '" + quoteSqlText(data_array[0]) + "' then "
                        + String.valueOf(_compt);

                list_data_img_stats_str = new String[nbResults];

                list_data_img_stats_str[0] = data_array[1];

                for (int i = 1; i < nbResults; i++) {

                    data_array = list_queryapi.get(i).split("#");

                    str_list_queryapi = str_list_queryapi + "~"
                            + list_queryapi.get(i) + "~";

                    req = req + ",'" + quoteSqlText(data_array[0]) + "'";

                    _compt++;

                    order_req = order_req + " when '" + quoteSqlText(data_array[0])
                            + "' then " + String.valueOf(_compt);

                    list_data_img_stats_str[i] = data_array[1];

                }

                req = req + ")";

                order_req = order_req + " end";

            } else {
                return -1L;
            }

            return 0L;

        }

        protected void onPreExecute() {

            progressBarData.setVisibility(View.VISIBLE);

        }

        protected void onPostExecute(Long result) {

            progressBarData.setVisibility(View.GONE);

            if (result == 0) {

                if (data_print_ok) {
                    data_print_activated = true;
                    initData(req, null, "data_print");

                } else {
                    // Sets statsActivated so the following initData shows the numbers on the
                    // cells.
                    statsActivated = true;
                    initData(req, order_req, "");
                }
            } else {

                // Being offline, a bad response or an empty list all end here.
                Toast.makeText(getActivity(), getString(R.string.nothing_to_show),
                        Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }
    }


    public void launchSearchRequest(String keyword) {
        launchSearchRequest(keyword, false);
    }

    /**
     * Builds a WHERE fragment that matches the keyword against six columns, and loads it when
     * instant search is on or searchNow is true; an empty keyword does nothing.
     */
    public void launchSearchRequest(String keyword, boolean searchNow) {
        if (!(keyword.equals(""))) {
            // Spaces, commas, periods, semicolons and hyphens become term separators, and quotes
            // are doubled for SQL.
            String pattern_bis = keyword.replaceAll("\\ ", "#").replaceAll(",", "#")
                    .replaceAll("\\.", "#").replaceAll(";", "#").replaceAll("-", "#")
                    .replace("'", "''");

            String pattern = "";

            // Several terms are ANDed, each matching any of the six columns, so "mars rover" needs
            // mars somewhere and rover somewhere. Two separators in a row give an empty term,
            // whose '%%' pattern matches every non-null value.
            if (pattern_bis.contains("#")) {
                String[] searchTerms = pattern_bis.split("#");
                boolean tag1ok = false;
                for (String searchTerm : searchTerms) {
                    if (!tag1ok) {
                        pattern = "(title LIKE '%" + searchTerm + "%') "
                                + "OR (title_var LIKE '%" + searchTerm + "%') "
                                + "OR (data_img_release LIKE '%" + searchTerm + "%') "
                                + "OR (data_img_type LIKE '%" + searchTerm + "%') "
                                + "OR (object_name LIKE '%" + searchTerm + "%') "
                                + "OR (category LIKE '%" + searchTerm + "%')";
                        tag1ok = true;
                    } else {
                        pattern = "(" + pattern + ")"
                                + " AND ((title LIKE '%" + searchTerm + "%') "
                                + "OR (title_var LIKE '%" + searchTerm + "%') "
                                + "OR (data_img_release LIKE '%" + searchTerm + "%') "
                                + "OR (data_img_type LIKE '%" + searchTerm + "%') "
                                + "OR (object_name LIKE '%" + searchTerm + "%') "
                                + "OR (category LIKE '%" + searchTerm + "%'))";
                    }

                }
            } else {
                pattern = "(title LIKE '%" + pattern_bis + "%') OR "
                        + "(title_var LIKE '%" + pattern_bis + "%') "
                        + "OR (data_img_release LIKE '%" + pattern_bis + "%') "
                        + "OR (data_img_type LIKE '%" + pattern_bis + "%') "
                        + "OR (object_name LIKE '%" + pattern_bis + "%') "
                        + "OR (category LIKE '%" + pattern_bis + "%')";
            }
            // Tells the next load to keep this filter as it is.
            searchActivatedOk = true;
            requestInstantSearch = pattern;
            if (instantSearchActivated || searchNow) {
                initData(pattern);
            }

        }

    }

    public void launchQuickActionMisc() {

        launchQuickActionMisc(gridViewMain);

    }

    /**
     * Popup with the three remote lists; pos follows the order in which items are added. Each
     * choice starts dlDataQueryAPI and saves its feature_refresh name for launchRefresh.
     */
    public void launchQuickActionMisc(View anchor) {

        String[] pref_items = {getString(R.string.stats_popular), getString(R.string.stats_most_downloaded), getString(R.string.stats_live)};

        ActionItem popularItem = new ActionItem(0, pref_items[0],
                getResources().getDrawable(R.drawable.icon_stats));

        ActionItem downloadsItem = new ActionItem(1, pref_items[1],
                getResources().getDrawable(R.drawable.icon_stats_downloads));

        ActionItem liveItem = new ActionItem(2, pref_items[2],
                getResources().getDrawable(R.drawable.icon_instant_pressed));

        final QuickAction mQuickAction = new QuickAction(getActivity());

        mQuickAction.addActionItem(popularItem);
        mQuickAction.addActionItem(downloadsItem);
        mQuickAction.addActionItem(liveItem);

        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {

                        SharedPreferences.Editor editor = appPrefs.edit();

                        switch (pos) {
                            case 0:
                                sendTrackerEvent("gallery", "popular", "launchQuickActionMisc", 1);

                                main_overview.executeAsyncTask(new dlDataQueryAPI(), "popular");

                                feature_refresh_activated = true;

                                editor.putString("feature_refresh", "popular_objects");
                                editor.commit();

                                break;
                            case 1:

                                sendTrackerEvent("gallery", "most_downloaded", "launchQuickActionMisc", 1);

                                main_overview.executeAsyncTask(new dlDataQueryAPI(), "downloads");

                                feature_refresh_activated = true;

                                editor.putString("feature_refresh", "most_downloaded");
                                editor.commit();

                                break;
                            case 2:
                                sendTrackerEvent("gallery", "realtime", "launchQuickActionMisc", 1);

                                main_overview.executeAsyncTask(new dlDataQueryAPI(), "realtime");

                                feature_refresh_activated = true;

                                editor.putString("feature_refresh", "realtime");
                                editor.commit();

                                break;
                            default:
                                break;
                        }

                    }
                });

        mQuickAction.show(anchor);
        mQuickAction
                .setAnimStyle(4);

    }

    /**
     * Settings popup. Reload sets reinit and restarts through splash, about and help go through
     * showDialog, and quit finishes the activity.
     */
    public void launchQuickActionSettings(View anchor) {

        String[] pref_items = {getString(R.string.settings), getString(R.string.reload_configuration), getString(R.string.about), getString(R.string.help), getString(R.string.quit)};

        ActionItem settingsItem = new ActionItem(0, pref_items[0],
                getResources().getDrawable(android.R.drawable.ic_menu_preferences));

        ActionItem reloadItem = new ActionItem(1, pref_items[1],
                getResources().getDrawable(android.R.drawable.ic_menu_rotate));

        ActionItem aboutItem = new ActionItem(2, pref_items[2],
                getResources().getDrawable(R.drawable.icon_object));

        ActionItem helpItem = new ActionItem(3, pref_items[3],
                getResources().getDrawable(android.R.drawable.ic_menu_help));

        ActionItem quitItem = new ActionItem(4, pref_items[4],
                getResources().getDrawable(android.R.drawable.ic_lock_power_off));

        final QuickAction mQuickAction = new QuickAction(getActivity());

        mQuickAction.addActionItem(settingsItem);
        mQuickAction.addActionItem(reloadItem);
        mQuickAction.addActionItem(aboutItem);
        mQuickAction.addActionItem(helpItem);
        mQuickAction.addActionItem(quitItem);

        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {

                        int res = -1;

                        switch (pos) {
                            case 0:

                                break;
                            case 1:

                                SharedPreferences.Editor editor = appPrefs.edit();
                                editor.putBoolean("reinit", true);
                                editor.commit();

                                Intent intent = new Intent(
                                        getActivity(), splash.class);
                                getActivity().startActivity(intent);
                                getActivity().finish();

                                break;
                            case 2:
                                res = DIALOG_ABOUT_ID;
                                break;
                            case 3:
                                res = DIALOG_HELP_ID;
                                break;
                            case 4:
                                getActivity().finish();
                                break;

                            default:
                                break;
                        }

                        if (res != -1) {
                            showDialog(res);
                        }
                    }
                });

        mQuickAction.show(anchor);
        mQuickAction
                .setAnimStyle(4);

    }

    public void launchQuickActionObjects() {

        launchQuickActionObjects(gridViewMain);

    }

    /**
     * Objects popup: the category dialog, a random reload with the default row limit, a slideshow
     * of the current list, or the bookmarks filter.
     */
    public void launchQuickActionObjects(View anchor) {

        String[] pref_items = {getString(R.string.objects), getString(R.string.random_objects), getString(R.string.slideshow), getString(R.string.bookmarks)};

        ActionItem objectsItem = new ActionItem(0, pref_items[0],
                getResources().getDrawable(R.drawable.icon_object));

        ActionItem randomItem = new ActionItem(1, pref_items[1],
                getResources().getDrawable(R.drawable.icon_random));

        ActionItem slideshowItem = new ActionItem(2, pref_items[2],
                getResources().getDrawable(R.drawable.icon_video_play));

        ActionItem bookmarksItem = new ActionItem(3, pref_items[3],
                getResources().getDrawable(android.R.drawable.btn_star_big_off));

        final QuickAction mQuickAction = new QuickAction(getActivity());

        mQuickAction.addActionItem(objectsItem);
        mQuickAction.addActionItem(randomItem);
        mQuickAction.addActionItem(slideshowItem);
        mQuickAction.addActionItem(bookmarksItem);

        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {

                        switch (pos) {
                            case 0:
                                sendTrackerEvent("objects", "main_list", "launchQuickActionObjects", 1);
                                showDialog(DIALOG_OBJECTS_LIST);
                                break;
                            case 1:
                                sendTrackerEvent("objects", "random", "launchQuickActionObjects", 1);
                                initData();
                                break;
                            case 2:
                                sendTrackerEvent("objects", "slideshow", "launchQuickActionObjects", 1);
                                launchSlideshow();
                                break;
                            case 3:
                                sendTrackerEvent("objects", "bookmarks", "launchQuickActionObjects", 1);
                                isBookmarksDisplayed = true;
                                // The filter text contains 'bookmarked', which makes loadDataTask
                                // switch to the bookmark icon size.
                                initData("bookmarked=1");
                                break;
                            default:
                                break;
                        }

                    }
                });

        mQuickAction.show(anchor);
        mQuickAction
                .setAnimStyle(4);

    }

    public void launchQuickActionHistoryObjects() {

        launchQuickActionHistoryObjects(gridViewMain);

    }

    /**
     * History popup: the last seen object, the previous gallery, the recent objects from the
     * history list, and clearing that list.
     */
    public void launchQuickActionHistoryObjects(View anchor) {

        String[] pref_items = {getString(R.string.last_seen_objects), getString(R.string.previous_gallery), getString(R.string.recent_objects), getString(R.string.delete_recent_objects)};

        ActionItem lastSeenItem = new ActionItem(0, pref_items[0],
                getResources().getDrawable(R.drawable.icon_object));

        ActionItem previousGalleryItem = new ActionItem(1, pref_items[1],
                getResources().getDrawable(R.drawable.icon_back));

        ActionItem recentItem = new ActionItem(2, pref_items[2],
                getResources().getDrawable(R.drawable.icon_history));

        ActionItem deleteItem = new ActionItem(3, pref_items[3],
                getResources().getDrawable(android.R.drawable.ic_input_delete));

        final QuickAction mQuickAction = new QuickAction(getActivity());

        mQuickAction.addActionItem(lastSeenItem);
        mQuickAction.addActionItem(previousGalleryItem);
        mQuickAction.addActionItem(recentItem);
        mQuickAction.addActionItem(deleteItem);

        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {

                        switch (pos) {
                            case 0:

                                sendTrackerEvent("history", "previous_object", "launchQuickActionHistoryObjects", 1);

                                String img_data_var_details_history = appPrefs.getString("img_data_var_details_history", "");
                                String img_data_var = null;
                                String[] array = null;

                                // Only a value containing '#' is used. With two or more parts the
                                // second one is taken, so a value starting with '#' skips the
                                // empty first element.
                                if (img_data_var_details_history.contains("#")) {
                                    array = img_data_var_details_history.split("#");
                                    if (array.length < 2) {
                                        img_data_var = array[0];
                                    } else {
                                        img_data_var = array[1];
                                    }
                                }

                                if (img_data_var != null && !img_data_var.equals("")) {

                                    showDetails(null, img_data_var);

                                } else {

                                    Toast.makeText(getActivity(), getString(R.string.nothing_to_show),
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 1:

                                boolean hasRequest = false;

                                sendTrackerEvent("history", "previous_gallery", "launchQuickActionHistoryObjects", 1);

                                int nb = 0;
                                String req = "";

                                if (list_data_img_var_backup != null) {
                                    nb = list_data_img_var_backup.length;
                                    if (nb > 0) {
                                        hasRequest = true;
                                    }
                                }

                                if (hasRequest) {

                                    // ORs every key of the previous list into one filter.
                                    req = "title_var='" + list_data_img_var_backup[0] + "'";

                                    for (int i = 0; i < nb; i++) {
                                        req = req + " OR title_var='" + list_data_img_var_backup[i] + "'";
                                    }

                                    initData(req, null);

                                } else {

                                    Toast.makeText(getActivity(), getString(R.string.nothing_to_show),
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case 2:

                                sendTrackerEvent("history", "recent_objects", "launchQuickActionHistoryObjects", 1);

                                // Recent objects are saved as the feature to replay, so
                                // launchRefresh rebuilds them from list_history.
                                launchRecentObjects();

                                feature_refresh_activated = true;

                                SharedPreferences.Editor editor = appPrefs.edit();
                                editor.putString("feature_refresh", "recent_objects");

                                editor.commit();


                                break;
                            case 3:
                                sendTrackerEvent("history", "delete_history", "launchQuickActionHistoryObjects", 1);

                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        getActivity());
                                builder.setMessage(getString(R.string.delete_recent_objects_msg));
                                builder.setNegativeButton(R.string.back,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {

                                                dialog.cancel();

                                            }
                                        });
                                builder.setPositiveButton(R.string.delete,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {

                                                // A confirmed deletion empties the saved history
                                                // list.
                                                SharedPreferences.Editor editor = appPrefs
                                                        .edit();
                                                editor.putString("list_history", "");
                                                editor.commit();
                                            }
                                        });

                                AlertDialog alert = builder.create();

                                alert.show();
                                break;
                            default:
                                break;
                        }

                    }
                });

        mQuickAction.show(anchor);
        mQuickAction
                .setAnimStyle(4);

    }

    /**
     * Action popup for the cell at position, using that cell's entries in the current arrays; the
     * first item shows its title cut to 15 characters.
     */
    public void launchQuickActionImageItem(View anchor, final int position) {

        String msg = list_data_infos[position];
        int size = msg.length();

        // For example, "Andromeda Galaxy, 2004" becomes "Andromeda Galax...".
        msg = (size > 15) ? msg.substring(0, 15) + "..." : msg;

        String[] pref_items = {msg, getString(R.string.bookmark), getString(R.string.suggestion), getString(R.string.share_object), getString(R.string.thumbnail), getString(R.string.report)};

        // The bookmark state at the moment the popup opens decides the label, the icon and the
        // direction of the toggle.
        final int stars = list_data_bookmarked[position];

        if (stars == 1)
            pref_items[1] = getString(R.string.unbookmark);
        else
            pref_items[1] = getString(R.string.bookmark);

        ActionItem viewItem = new ActionItem(0, pref_items[0],
                getResources().getDrawable(R.drawable.icon_view));

        // BOOKMARK OFF
        ActionItem bookmarkItemOff = new ActionItem(1, pref_items[1],
                getResources().getDrawable(
                        android.R.drawable.star_off));

        // BOOKMARK ON
        ActionItem bookmarkItemOn = new ActionItem(1, pref_items[1],
                getResources().getDrawable(
                        android.R.drawable.star_on));

        ActionItem suggestionItem = new ActionItem(2, pref_items[2],
                getResources().getDrawable(R.drawable.icon_suggestion));

        ActionItem shareItem = new ActionItem(3, pref_items[3],
                getResources().getDrawable(
                        android.R.drawable.ic_menu_share));

        ActionItem thumbItem = new ActionItem(4, pref_items[4],
                getResources().getDrawable(
                        android.R.drawable.stat_sys_download));

        ActionItem reportItem = new ActionItem(5, pref_items[5],
                getResources().getDrawable(
                        android.R.drawable.ic_menu_report_image));

        final ActionItem bookmarkItem;
        if (stars == 1) {
            bookmarkItem = bookmarkItemOn;
        } else {
            bookmarkItem = bookmarkItemOff;
        }

        final QuickAction mQuickAction = new QuickAction(getActivity());

        mQuickAction.addActionItem(viewItem);
        mQuickAction.addActionItem(bookmarkItem);

        mQuickAction.addActionItem(suggestionItem);

        mQuickAction.addActionItem(shareItem);

        mQuickAction.addActionItem(thumbItem);
        mQuickAction.addActionItem(reportItem);

        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {

                        switch (pos) {
                            case 0:

                                sendTrackerEvent("image", "view", "launchQuickActionImageItem", 1);

                                showDetails(null, list_data_img_var[position]);

                                break;
                            case 1:

                                sendTrackerEvent("image", "bookmark", "launchQuickActionImageItem", 1);

                                boolean isBookmarked = (stars == 1);

                                if (setBookmark(list_data_img_var[position],
                                        !isBookmarked)) {
                                    // 1 becomes 0 and 0 becomes 1, but only when the database
                                    // update succeeded.
                                    list_data_bookmarked[position] = (1 - stars);
                                    myDataMainAdapter
                                            .notifyDataSetChanged();
                                }
                                break;
                            case 2:
                                sendTrackerEvent("image", "suggestion", "launchQuickActionImageItem", 1);
                                String data_img_var = list_data_img_var[position];
                                // The suggestion query is the key plus the lowercased infos with
                                // spaces turned into '_'. Key m31 with "Andromeda Galaxy, 2004"
                                // gives "m31_andromeda_galaxy,_2004", which getDataFromQuery
                                // splits into tags.
                                String infos = list_data_infos[position].toLowerCase().replaceAll(";", "\\ ")
                                        .replaceAll("\\ \\ ", "\\ ").replaceAll("\\ \\ ", "\\ ")
                                        .replaceAll("\\ ", "_").replaceAll("\\ ", "_");

                                String query = data_img_var + "_" + infos;

                                main_overview.executeAsyncTask(new loadSuggestionTask(), query);

                                break;

                            case 3:
                                sendTrackerEvent("image", "share", "launchQuickActionImageItem", 1);

                                launchshareObject(position, list_data_infos[position]);

                                break;
                            case 4:

                                sendTrackerEvent("image", "download_thumb", "launchQuickActionImageItem", 1);

                                // Deletes the cached thumbnail and reruns the forward download
                                // walk, which fetches every file now missing.
                                File fOut = new File(MainUtl.fdirLdpi, "/"
                                        + list_data_img_var[position] + ".jpg");

                                if (fOut.exists()) {
                                    fOut.delete();
                                }

                                main_overview.executeAsyncTask(new loadDataBgGridTask(), "");

                                break;
                            case 5:

                                // Report opens an email chooser with the object key in the text.
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("message/rfc822");

                                String data_stub = "\n\nData:"
                                        + list_data_img_var[position] + "\n\n";

                                sendIntent.putExtra(Intent.EXTRA_TEXT, data_stub);
                                sendIntent.putExtra(Intent.EXTRA_EMAIL,
                                        new String[]{"contact@example.com"});

                                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                        getString(R.string.report_thumbnail) + ":");
                                getActivity().startActivity(
                                        Intent.createChooser(sendIntent,
                                                getString(R.string.feedback)));

                                break;
                            default:
                                break;
                        }

                    }
                });

        mQuickAction.show(anchor);
        mQuickAction
                .setAnimStyle(4);

    }

    /**
     * Popup acting on the multiple selection; each branch walks list_data_selected, which must not
     * be null.
     */
    public void launchQuickActionSelectedOptions(final View anchor) {

        String[] pref_items = {getString(R.string.see_all), getString(R.string.share_all), getString(R.string.bookmark_all), getString(R.string.unbookmark_all), getString(R.string.unselect_all), getString(R.string.select_all)};


        ActionItem viewItem = new ActionItem(0, pref_items[0], getResources().getDrawable(R.drawable.icon_view));
        ActionItem shareItem = new ActionItem(1, pref_items[1], getResources().getDrawable(android.R.drawable.ic_menu_share));
        ActionItem bookmarkItemOn = new ActionItem(2, pref_items[2], getResources().getDrawable(android.R.drawable.star_on));
        ActionItem bookmarkItemOff = new ActionItem(3, pref_items[3], getResources().getDrawable(android.R.drawable.star_off));
        ActionItem unselectItem = new ActionItem(4, pref_items[4], getResources().getDrawable(R.drawable.checkbox_off_background));
        ActionItem selectItem = new ActionItem(5, pref_items[5], getResources().getDrawable(R.drawable.checkbox_off_background));


        final QuickAction mQuickAction = new QuickAction(getActivity());

        mQuickAction.addActionItem(viewItem);
        mQuickAction.addActionItem(shareItem);
        mQuickAction.addActionItem(bookmarkItemOn);
        mQuickAction.addActionItem(bookmarkItemOff);
        mQuickAction.addActionItem(unselectItem);
        mQuickAction.addActionItem(selectItem);

        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            public void onItemClick(QuickAction source, int pos, int actionId) {

                switch (pos) {
                    case 0:

                        sendTrackerEvent("image", "see_all", "launchQuickActionImageItem", 1);

                        // See all passes the selected keys joined with '#' as a gallery, with the
                        // first selected key shown; for example "a#c#" and "a".
                        String list_img_selected = "", img_selected = "";

                        int nb = list_data_selected.length;

                        boolean firstImg = false;

                        for (int i = 0; i < nb; i++) {
                            if (list_data_selected[i]) {

                                if (!firstImg) {
                                    img_selected = list_data_img_var[i];
                                    firstImg = true;
                                }

                                list_img_selected = list_img_selected + list_data_img_var[i] + "#";

                            }
                        }

                        showDetails(list_img_selected, img_selected);
                        break;
                    case 1:

                        sendTrackerEvent("click", "input", "overview_quick_image_multiple_share", 0);


                        // Share builds numbered lines such as "1:Mars, 2004;" for each selected
                        // item; with nothing selected, no dialog opens.
                        String list_img_selected1 = "", DataSend = "\n";

                        int nb1 = list_data_selected.length;

                        int nbShare = 1;
                        for (int i = 0; i < nb1; i++) {
                            if (list_data_selected[i]) {
                                list_img_selected1 = list_img_selected1 + list_data_img_var[i] + "#";
                                DataSend = DataSend + String.valueOf(nbShare) + ":" + list_data_infos[i] + ";\n";
                                nbShare++;
                            }
                        }


                        if (!list_img_selected1.equals("")) {
                            String[] pref_items = {getString(R.string.with_no_attachment), getString(R.string.attach_available_objects)};

                            final String selectedImgs = list_img_selected1;
                            final String selectedDataSend = DataSend;

                            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.multiple_selection))
                                    .setSingleChoiceItems(pref_items, -1, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {

                                            sendTrackerEvent("click", "input", "overview_quick_image_multiple_share", 0);

                                            boolean hasDataImg = true;

                                            // Choice 0 shares text only; any other choice also
                                            // attaches the files found.
                                            switch (item) {
                                                case 0:
                                                    hasDataImg = false;
                                                    break;

                                            }

                                            launchShareSelectedObjects(selectedImgs, selectedDataSend, hasDataImg);
                                            dialog.cancel();
                                        }
                                    }).create().show();
                        }

                        break;
                    case 2:
                        sendTrackerEvent("click", "input", "overview_quick_image_multiple_bookmark", 0);

                        int nb2 = list_data_selected.length;
                        String reqSetBookmark = "";
                        int firstResult = 0;
                        // stars refers to the same array as list_data_bookmarked, so marks are set
                        // in place while the OR filter of the selected keys is built.
                        int[] stars = list_data_bookmarked;
                        for (int i = 0; i < nb2; i++) {
                            if (list_data_selected[i]) {

                                if (firstResult == 0) {

                                    reqSetBookmark = "title_var='" + list_data_img_var[i] + "'";
                                    firstResult = 1;
                                } else {
                                    reqSetBookmark = reqSetBookmark
                                            + " OR title_var='" + list_data_img_var[i] + "'";
                                }
                                stars[i] = 1;
                            }
                        }

                        if (setBookmarkReq(reqSetBookmark, true)) {

                            list_data_bookmarked = stars;
                            myDataMainAdapter.notifyDataSetChanged();

                        }

                        break;

                    case 3:
                        sendTrackerEvent("click", "input", "overview_quick_image_multiple_unbookmark", 0);

                        int[] stars1 = list_data_bookmarked;
                        int nb3 = list_data_selected.length;
                        String reqSetBookmark1 = "";
                        int firstResult1 = 0;
                        for (int i = 0; i < nb3; i++) {
                            if (list_data_selected[i]) {

                                if (firstResult1 == 0) {

                                    reqSetBookmark1 = "title_var='" + list_data_img_var[i] + "'";
                                    firstResult1 = 1;
                                } else {
                                    reqSetBookmark1 = reqSetBookmark1
                                            + " OR title_var='" + list_data_img_var[i] + "'";
                                }
                                stars1[i] = 0;
                            }
                        }

                        if (setBookmarkReq(reqSetBookmark1, false)) {

                            list_data_bookmarked = stars1;
                            myDataMainAdapter.notifyDataSetChanged();

                        }
                        break;

                    case 4:
                        sendTrackerEvent("click", "input", "overview_quick_image_multiple_unselect", 0);

                        // Clears or sets every selection flag and redraws the overlays.
                        Arrays.fill(list_data_selected, false);
                        myDataMainAdapter.notifyDataSetChanged();
                        break;

                    case 5:
                        sendTrackerEvent("click", "input", "overview_quick_image_multiple_select", 0);

                        Arrays.fill(list_data_selected, true);
                        myDataMainAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }

            }
        });

        mQuickAction.show(anchor);
        mQuickAction
                .setAnimStyle(5);
    }

    /**
     * Loads the objects named in the '#'-separated list_history preference as an OR filter; with
     * history disabled or empty, it only shows a toast.
     */
    private void launchRecentObjects() {

        boolean res = false;

        if (appPrefs.getBoolean("enableHistory", true)) {

            String list_history = appPrefs.getString("list_history", "");

            String req = "";
            String[] array;

            if (!list_history.equals("")) {
                array = list_history.split("#");

                if (array != null) {
                    int nb = array.length;
                    if (nb > 0) {
                        res = true;

                        req = "title_var='" + array[0] + "'";

                        for (int i = 1; i < nb; i++) {
                            req = req + " OR title_var='" + array[i] + "'";
                        }

                    }
                }
            }

            if (res) {
                if (!req.equals("")) {
                    initData(req, null);
                }
            } else {

                Toast.makeText(getActivity(), getString(R.string.nothing_to_show),
                        Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getActivity(), getString(R.string.nothing_to_show),
                    Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Shares the selected objects. The text goes to the clipboard and into the intent, and when
     * hasDataImg is true, each key's image file is attached if it is found.
     */
    private void launchShareSelectedObjects(String list_img_var, String txt_dataSend, boolean hasDataImg) {

        Intent emailIntent = null;

        if (hasDataImg) {
            emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        } else {
            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        }

        if (hasDataImg) {
            emailIntent.setType("image/*");
        } else {
            emailIntent.setType("text/*");
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();

        String[] selectedVars = list_img_var.split("#");
        File file = null;
        Uri uri = null;

        ClipboardManager cMgr = (ClipboardManager) getActivity().getSystemService(
                Context.CLIPBOARD_SERVICE);
        cMgr.setText(txt_dataSend);

        printToast(getString(R.string.copied_text));

        if (hasDataImg) {

            for (String tmp : selectedVars) {

                // An entry may carry a folder after ';'. The mdpi file in that folder is
                // preferred, then the ldpi thumbnail.
                String[] varAndFolder = tmp.split(";");
                String data_var = varAndFolder[0];
                String data_folder = (varAndFolder.length > 1) ? varAndFolder[1] : "";

                file = new File(MainUtl.fdirMdpi, "/" + data_folder + "/" + data_var + ".jpg");

                if (file.exists()) {

                } else {
                    file = new File(MainUtl.fdirLdpi, "/" + data_var + ".jpg");

                }

                if (file.exists()) {

                    uri = Uri.fromFile(file);

                    // From API 24 a FileProvider content URI with the package's .provider
                    // authority is used, because file URIs shared with other apps are rejected
                    // from that level for apps targeting it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(MainApplication.getMainContext(),
                                MainApplication.getMainContext().getPackageName() + ".provider", file);
                    }

                    uris.add(uri);

                }
            }

        }
        if (hasDataImg && uris.size() > 0) {
            // Streams are attached only when at least one file was found.
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        emailIntent.putExtra(Intent.EXTRA_TEXT, txt_dataSend);
        emailIntent.putExtra("sms_body", txt_dataSend);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_painting_subject));

        startActivity(Intent.createChooser(emailIntent, getString(R.string.mail_sharing_title)));

    }

    /**
     * Sets bookmarked to 1 or 0 for every row matching requestSQL, reopening the database if
     * needed. On success it rewrites bookmarks.txt with all bookmarked keys and shows a done
     * toast; otherwise it shows an error toast.
     */
    private boolean setBookmarkReq(String requestSQL, boolean status) {

        ContentValues cv = new ContentValues();

        if (status) {
            cv.put("bookmarked", 1);

        } else {
            cv.put("bookmarked", 0);
        }

        if (!db.isOpen()) {
            db.open();
        }
        boolean res = db.updateDatabaseObjects(requestSQL, cv);

        if (res) {

            File bookmarksFile = new File(MainUtl.fdirApp, "bookmarks.txt");

            // bookmarks.txt in the app directory mirrors the bookmarked keys after each change.
            writeData(bookmarksFile.toString(), getBookmarkedDataVar());

            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

        return res;

    }

    /**
     * Builds the condition title_var='key' and runs the same update and bookmarks.txt rewrite as
     * setBookmarkReq.
     */
    private boolean setBookmark(String data_img_var, boolean status) {

        String requestSQL = "title_var='" + data_img_var + "'";

        ContentValues cv = new ContentValues();

        if (status) {
            cv.put("bookmarked", 1);

        } else {
            cv.put("bookmarked", 0);
        }

        if (!db.isOpen()) {
            db.open();
        }
        boolean res = db.updateDatabaseObjects(requestSQL, cv);

        if (res) {

            File bookmarksFile = new File(MainUtl.fdirApp, "/bookmarks.txt");

            writeData(bookmarksFile.toString(), getBookmarkedDataVar());

            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

        return res;

    }

    /**
     * Returns every bookmarked key followed by a newline, or an empty string when there are none.
     */
    private String getBookmarkedDataVar() {
        if (!db.isOpen()) {
            db.open();
        }

        String tupleContent = "";

        String[] LIST_GRILLE = {"title_var"};

        Cursor c = db.getQueryMainSimple(LIST_GRILLE, "bookmarked=1", null);

        if (c != null) {

            if (c.moveToFirst()) {

                int indexData = c.getColumnIndex("title_var");

                do {

                    tupleContent = tupleContent + c.getString(indexData) + "\n";

                } while (c.moveToNext());

            }
            c.close();
        }

        return tupleContent;
    }

    /**
     * Overwrites the file at path with data in the platform charset; errors are logged and true is
     * returned in every case.
     */
    private boolean writeData(String path, String data) {

        FileOutputStream fos = null;

        try {
            File file = new File(path);
            fos = new FileOutputStream(file, false);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(data);
            osw.flush();
            osw.close();

        } catch (Exception e) {
            Log.i(TAG, "Write data error 87698:" + e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }

        }

        return true;
    }

    /**
     * Returns the words of one random row, lowercased and separated by '#'. Title "Andromeda
     * Galaxy", key "m31_core" and type "spiral galaxy" give
     * "andromeda#galaxy#m31#core#spiral#galaxy"; the result is null when no row was read or an
     * error occurred.
     */
    private String getRandomData() {

        String tupleContent = null;

        try {

            if (!db.isOpen()) {
                db.open();
            }

            String[] LIST_GRILLE = {"title", "title_var", "data_img_type"};

            Cursor c = db.getQueryMainSimpleRandom(LIST_GRILLE, null, 1);

            if (c != null) {

                if (c.moveToFirst()) {

                    int indexData = c.getColumnIndex("title_var");
                    int indexTitle = c.getColumnIndex("title");
                    int indexType = c.getColumnIndex("data_img_type");

                    String fileName = c.getString(indexData);
                    String data_type = c.getString(indexType);

                    fileName = fileName.replaceAll("_", "#");

                    tupleContent = c.getString(indexTitle) + "#" + fileName;

                    // An unknown type, '?' or empty, adds no words.
                    if (data_type.equals("?") || data_type.equals("")) {

                    } else {

                        tupleContent = tupleContent + "#" + data_type.replaceAll("\\ ", "#");

                    }

                    tupleContent = tupleContent.replaceAll("\\ ", "#").replaceAll("##", "#").toLowerCase();

                }

                c.close();
            }
        } catch (Exception e) {

            return null;
        }

        return tupleContent;

    }

    /**
     * Shares one object. The text goes to the clipboard and into the intent, and the image file is
     * attached when storage is mounted and either the mdpi file in the object's folder or the ldpi
     * thumbnail exists. Always returns true; a failing chooser only shows an error toast.
     */
    private boolean launchshareObject(int pos, String txt_share) {

        String data_var = list_data_img_var[pos];
        String data_folder = list_data_object_var[pos];

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("image/*");

        String txt = "";

        txt = txt + txt_share;
        txt_share = txt;

        ClipboardManager cMgr = (ClipboardManager) getActivity().getSystemService(
                Context.CLIPBOARD_SERVICE);
        cMgr.setText(txt);

        Toast.makeText(getActivity(), getString(R.string.copied_text), Toast.LENGTH_SHORT).show();
        printToast(getString(R.string.copied_text));

        int data_state = 1;

        File file = null;

        Uri uri = null;

        String extStorageState = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            // We can read and write the media
            mExternalStorageAvailable = true;

        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            // We can only read the media
            mExternalStorageAvailable = true;

        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = false;
            data_state = 0;

        }

        if (mExternalStorageAvailable) {

            file = new File(MainUtl.fdirMdpi, "/" + data_folder + "/" + data_var + ".jpg");

            if (!file.exists()) {

                file = new File(MainUtl.fdirLdpi, "/" + data_var + ".jpg");

            }

            txt = "\n\n";

            if (file.exists()) {

            } else {
                data_state = 0;
                txt = "\n\n"
                        + getString(R.string.share_no_attachment_available);
            }

        } else {

            data_state = 0;
        }

        if (data_state == 1) {

            if (file != null) {

                txt = txt + getString(R.string.share_info_painting);

                int sdk = Build.VERSION.SDK_INT;
                // Before API 24 a file URI is attached; from 24 on, a FileProvider URI is attached
                // with a read grant for the receiving app.
                if (sdk < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(file);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {

                    uri = FileProvider.getUriForFile(MainApplication.getMainContext(),
                            MainApplication.getMainContext().getPackageName() + ".provider", file);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                }

            } else {

                Log.i(TAG, "############################### Error Uri null 9887");
            }

        }

        emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
        emailIntent.putExtra("sms_body", txt_share);
        emailIntent.putExtra(Intent.EXTRA_TEXT, txt_share);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.share_painting_subject));

        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.mail_sharing_title)));
        } catch (Exception e) {

            Log.i(TAG, "########### Error - sharing:" + e.toString());

            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();

        }

        return true;
    }

    /**
     * Fetches the remote list for feature and returns entries of the form key#value. Returns null
     * when offline, on any connection or read error, or on malformed JSON.
     */
    private ArrayList<String> getQueryAPI(String feature) {

        if (!(MainUtl.isOnline())) {

            Log.i(TAG, "####connexion error 764...");

            return null;

        }

        try {

            ArrayList<String> list_queryapi = null;

            // The requested count comes from customNbDataStats. An empty value uses 150, and a
            // non-numeric one is replaced by 150 in preferences too.
            String tmp_text = appPrefs.getString("customNbDataStats", "150");

            if (tmp_text.equals("")) {

                tmp_text = "150";
            } else {
                try {

                    int tmp = Integer.parseInt(tmp_text);

                } catch (Exception e) {

                    Log.i(TAG, "prefs API parse error");

                    tmp_text = "150";

                    SharedPreferences.Editor editor = appPrefs.edit();
                    editor.putString("customNbDataStats", tmp_text);
                    editor.commit();

                }
            }


            String url_stats = "http://stats.example/api/data_objects_stats.php?ErgoSky=API_KEY_PLACEHOLDER&ErgoSky_feature=" + feature + "&ErgoSky_nb=" + tmp_text;


            // The data_print feature uses a separate endpoint with the same parameters.
            if (feature.equals("data_print")) {
                url_stats = "http://stats.example/api/data_objects_print.php?ErgoSky=API_KEY_PLACEHOLDER&ErgoSky_feature=" + feature + "&ErgoSky_nb=" + tmp_text;
            }

            URL url = new URL(url_stats);

            HttpURLConnection httpcUrl = (HttpURLConnection) url.openConnection();
            // Connect timeout of 30 seconds.
            httpcUrl.setConnectTimeout(30 * 1000);
            httpcUrl.setAllowUserInteraction(false);
            httpcUrl.setInstanceFollowRedirects(true);
            httpcUrl.setRequestProperty("Accept-Encoding", "gzip");
            httpcUrl.setRequestProperty("User-Agent",
                    "From ErgoSky Android- stats API Commons-HttpClient/3.1");

            httpcUrl.setRequestProperty("Accept", "application/json");
            httpcUrl.setRequestProperty("Content-Type",
                    "text/plain; charset=utf-8");
            httpcUrl.setRequestProperty("Expect", "100-continue");
            httpcUrl.setDoOutput(true);
            httpcUrl.connect();

            int responseCode = httpcUrl.getResponseCode();

            InputStream in = new BufferedInputStream(url.openStream(), 8192);

            BufferedReader rd = null;
            String data_result = "", line = "";
            // The body is read line by line as ISO-8859-1 and trimmed before parsing.
            try {
                rd = new BufferedReader(
                        new InputStreamReader(in, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();

                while ((line = rd.readLine()) != null) {
                    sb.append(line + "\n");
                }
                in.close();

                data_result = sb.toString();
                data_result = data_result.trim();

                line = "";
            } catch (Exception e) {
                Log.e(TAG, "#####getAPI error 765");
                return null;
            }

            try {

                // The response must be a JSON array of objects.
                JSONArray jArray = new JSONArray(data_result);

                int nb = jArray.length();
                JSONObject jObject = null;

                list_queryapi = new ArrayList<String>();

                for (int i = 0; i < nb; i++) {

                    jObject = jArray.getJSONObject(i);

                    // Each JSON object gives title_var plus either data_print or the integer
                    // stats_number; a missing field fails the whole parse.
                    if (feature.equals("data_print")) {
                        list_queryapi.add(jObject.getString("title_var")
                                + "#"
                                + jObject.getString("data_print"));
                    } else {
                        list_queryapi.add(jObject.getString("title_var")
                                + "#"
                                + String.valueOf(jObject.getInt("stats_number")));

                    }
                }
            } catch (JSONException e1) {
                return null;
            }

            return list_queryapi;

        } catch (Exception e) {

            Log.i(TAG, "###########Error getAPI 877");

            return null;
        }
    }

    /**
     * Shows txt in the custom toast layout at the bottom of the screen, cancelling the previous
     * toast first.
     */
    private void printToast(String txt) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View layout = inflater.inflate(R.layout.layout_toast,
                (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

        ImageView imgToast = (ImageView) layout.findViewById(R.id.imgToast);
        imgToast.setImageResource(R.drawable.icon_tiny);

        TextView textToast = (TextView) layout.findViewById(R.id.txtToast);

        textToast.setText(txt);

        try {
            data_print_toast.cancel();
        } catch (Exception e) {

            Log.i(TAG, "###Debug:error toast 786");
        }
        data_print_toast = new Toast(getActivity());
        data_print_toast.setGravity(Gravity.BOTTOM, 0, 0);
        data_print_toast.setDuration(Toast.LENGTH_SHORT);
        data_print_toast.setView(layout);
        data_print_toast.show();

    }

    public void launchSlideshow() {

        launchSlideshow("");

    }

    /**
     * Starts the slideshow with the current list packed as '#'-terminated strings, for example
     * names "a#b#". An empty list starts nothing, and a missing list shows a toast.
     */
    public void launchSlideshow(String feature) {

        Context ctx = getActivity();
        Intent k = new Intent(ctx, main_slideshow.class);

        Bundle b = new Bundle();
        String title = "", title_var = "", info_share = "";

        if (list_data_img_var != null) {
            int nb = list_data_img_var.length;
            for (int i = 0; i < nb; i++) {
                title = title + list_data_img_name[i] + "#";
                title_var = title_var + list_data_img_var[i] + "#";
                info_share = info_share + list_data_infos[i] + "#";
            }

            if (nb > 0) {
                b.putString("array_title", title);
                b.putString("array_title_var", title_var);
                b.putString("array_infos_share", info_share);

                b.putString("feature", feature);

                k.putExtras(b);
                ctx.startActivity(k);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.nothing_to_show), Toast.LENGTH_SHORT).show();
        }
    }


    private void animateSlide(boolean dataLoading) {

    }

}
