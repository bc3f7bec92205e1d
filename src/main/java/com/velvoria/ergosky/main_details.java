/*
 * Shows one catalogue object, chosen by its id (the title_var column), as a large image with an
 * HTML description and a gallery of related objects. Around that object it offers bookmarking,
 * sharing, wallpaper, zoom, slideshow and history navigation. onCreateView settles which id to
 * show and calls initData, which records the id in the preference history and starts dlImageTask.
 * That task reads the object's row through DBAdapter and publishes progress, so the UI thread
 * renders the text and starts dlDataRelatedTask; it then reuses or downloads the image file and
 * decodes it. dlDataRelatedTask builds an SQL filter from one of several sources, swaps the id and
 * title lists read by imgAdapterDataRelated, and starts dlThumbnailTask to fetch missing
 * thumbnails. The tasks share instance fields, the static flags stopDownload and TASKS_NUMBER, and
 * '#'-joined strings in the default SharedPreferences.
 */
package com.velvoria.ergosky;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.velvoria.ergosky.helper.DataHelper;
import com.velvoria.ergosky.util.MainUtl;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The fragment keeps its instance across configuration changes (setRetainInstance in onCreate),
 * but its views are rebuilt in each onCreateView. The hosting activity must be main_pager, because
 * onCreateView casts getActivity() to it to register this fragment's tag.
 */
@SuppressLint("NewApi")
public class main_details extends Fragment {

    /**
     * Static so that the static CustomDialogFragment can read it in onCreateDialog. It is assigned
     * at the start of onCreateView, so that method must have run before any dialog, listener or
     * task here touches it.
     */
    private static SharedPreferences appPrefs;
    /**
     * Screen size read in onCreateView and clamped there: a width below 300 becomes 300 and a
     * height below 300 becomes 600.
     */
    private static int displayWidth;
    private static int displayHeight;
    /**
     * Fallback bitmap decoded from R.drawable.icon_unavailable in onCreateView. loadLocalFile,
     * getThumbnail and getThumbnailCheckThreaded start from it and return it when they cannot
     * decode a file.
     */
    private static Bitmap bmIcon;
    private static boolean exitView;
    private static WallpaperManager wallpaperManager;
    /**
     * Number of dlThumbTask downloads in flight. Each one adds 1 in doInBackground and subtracts 1
     * in onPostExecute, with a floor of 0. dlThumbnailTask hands an item to a new dlThumbTask only
     * while this count is 20 or less.
     */
    private static int TASKS_NUMBER;

    /**
     * Display options built in initImageLoader and shared by the related-gallery adapter and
     * launchViewArtwork; they are null until initImageLoader has run.
     */
    private static DisplayImageOptions uil_options;

    private ImageLoader mImageLoader;
    private Bitmap bmData = null;
    /**
     * Decode options for the large image, recreated by every initData call. loadLocalFile changes
     * inJustDecodeBounds and inSampleSize on this same object, and getThumbnailCheckThreaded(name,
     * true) decodes with it too, so the sample size chosen for the last large image applies there
     * as well.
     */
    private BitmapFactory.Options opts;
    /**
     * Decode options for ldpi thumbnails used by getThumbnail, which resets inSampleSize to 1
     * before each decode.
     */
    private BitmapFactory.Options optsThumbnail;
    /**
     * Opened in onCreateView and reopened in onResume when closed; checkDB may replace it with a
     * fresh DBAdapter, including from background task threads.
     */
    private DBAdapter db = null;

    /**
     * Absolute path of the large image file of the shown object, set by dlImageTask only when the
     * file exists after the cache check or download. Share, wallpaper, zoom and "open in folder"
     * all read it, so before the first successful load it is null.
     */
    private int position_img = -1;
    private int totalSize = 0;
    private String complete_path = null;

    private View view;
    private PhotoViewAttacher mAttacher;

    /**
     * Id of the shown object; it is matched against the title_var column, used as the image file
     * name (id + ".jpg") and written to "view_backup" in onStop.
     */
    private String img_data_var;
    private String object_name_var = null;
    /**
     * Object name shown and used in web and video searches; dlImageTask.onProgressUpdate sets it
     * to "" when the row's name is empty or "?".
     */
    private String object_name = null;
    private String data_infos = null;
    /**
     * Plain text for sharing: "name, title", or only the title when the name is empty or "?".
     */
    private String data_infos_share = null;
    private String data_title = null;
    /**
     * Whether the shown object is bookmarked; set from the row in dlImageTask and flipped by
     * setBookmarkTask only after a successful database update, so the bookmark button reads it to
     * choose set or clear.
     */
    private boolean bookmark_state = false;
    private boolean hasDataRelated = false;
    /**
     * When true, dlImageTask asks dlDataRelatedTask for "previous_data" instead of
     * "suggested_data". Only the second item of the related-data menu sets it; opening that menu
     * and loadData clear it.
     */
    private boolean comingFromHistory = false;
    /**
     * Set by the two arrow navigation buttons so that the next dlDataRelatedTask rebuilds the
     * stored swipe list in its stored order; that task clears it again.
     */
    private boolean comingFromSwipe = false;

    /**
     * Value matched against the object_related column when dlDataRelatedTask runs with
     * "related_data".
     */
    private String data_related_unique = "";
    private String data_previous_related = "";
    /**
     * '#'-joined ids from the launching intent's extras or from the "data_related_gallery"
     * preference (see loadData), read by the "data_related_gallery" source of dlDataRelatedTask.
     */
    private String data_related_gallery = null;

    private int likes = 0;
    private String data_category = "";
    private String data_category_var = "";
    private String data_title_tmp = "";
    private String data_title_var = "";
    private String data_name = "";
    private String data_type = "";
    private String data_distance = "";
    private String data_distance_var = "";
    private String data_misc = "";
    private String data_description = "";
    private String data_credits = "";
    private String data_img_id = "";
    private String data_img_type = "";
    private String data_img_release = "";
    private String data_img_link = "";

    /**
     * Static stop flag polled by dlThumbnailTask before each item. dlDataRelatedTask.onPreExecute
     * and onDestroy set it, and dlDataRelatedTask.onPostExecute clears it just before starting a
     * new thumbnail pass, so a pass over a list about to be replaced ends early.
     */
    private static boolean stopDownload;
    private static final String TAG = "main_details";

    /**
     * Ids of the related objects; arrayList_data_infos_related holds their titles at the same
     * indexes, since dlDataRelatedTask fills and replaces both together. Null until a related
     * query has returned at least one row.
     */
    private ArrayList<String> arrayList_data_related;
    private ArrayList<String> arrayList_data_infos_related;
    /**
     * Parsed "data_list_previous_related" preference, newest id first, filled by the
     * "previous_data" source of dlDataRelatedTask.
     */
    private ArrayList<String> arrayList_data_previous_related;

    // load parameters
    private String req_main = null;

    private ImageButton btnNavSlideShow;
    private ImageButton btnNotifier;
    private ImageButton btnForward;
    private ImageButton btnBackward;
    private ImageButton btnNavBack;
    private ImageButton btnNavForward;
    private ImageButton btnNavBackward;
    private ImageButton btnNavSlideShowBody;
    private ImageButton btnSettings;
    private ImageButton btnDetailsHistory;
    private ImageButton btnZoom;
    private ImageButton btnRandom;
    private ImageButton btnDataRelatedSettings;
    private ImageButton btnZoomNav;
    private ImageButton btnInfoMore;
    private ImageButton btnWallpaper;
    private ImageButton btnBookmark;
    private ImageButton btnShare;
    private ImageButton btnRelatedData;

    private ScrollView svDetails;
    private ScalableImageView imgData;
    private ProgressBar progressBarData;
    private TextView textProgress;
    private TextView textDescription;
    private TextView txtDataRelated;

    private View layoutTools;
    private RelativeLayout rLayoutImgData;
    private LinearLayout rLayoutDetails;
    private SlidingDrawer layoutSlidingNavBar;
    private LinearLayout relativeLayoutMainNav;
    private LinearLayout relativeLayoutNavSettings;
    /**
     * Gallery of related thumbnails; its selection drives the title strip and the forward and
     * backward buttons, and a tap loads the tapped object.
     */
    private Gallery relatedDataGallery;
    private imgAdapterDataRelated imgRelatedAdapter;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Runs tasks on the shared thread pool from Honeycomb on, so they can overlap; dlThumbnailTask
     * depends on this because it starts dlThumbTask instances while it is itself still running.
     * Before Honeycomb it falls back to execute().
     */
    @SuppressLint("NewApi")
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Instance fields such as the related lists and complete_path survive rotation; onCreateView
     * still runs again and rebinds every view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    /**
     * Chooses the id to show in three steps, each overriding the previous one. A one-shot value
     * from "data_from_main_pager" comes first, then the "view_backup" saved in onStop, then the
     * intent's "img_data_var" extra whenever the intent has extras. For example, with a backup of
     * "a" and an extra of "b", "b" is shown. Both preference values are cleared as soon as they
     * are read, so each is used once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        String data_from_main = appPrefs.getString("data_from_main_pager", "");
        String img_data_var_previous = appPrefs.getString("view_backup", "");

        if (!data_from_main.equals("")) {
            img_data_var = data_from_main;
            SharedPreferences.Editor editorSettings = appPrefs.edit();
            editorSettings.putString("data_from_main_pager", "");
            editorSettings.commit();
        }
        if (!img_data_var_previous.equals("")) {
            img_data_var = img_data_var_previous;
            SharedPreferences.Editor editorSettings = appPrefs.edit();
            editorSettings.putString("view_backup", "");
            editorSettings.commit();
        }

        Intent intent = getActivity().getIntent();
        Bundle bundle = intent.getExtras();
        // Bundle.getString gives null for a missing key, so an intent carrying other extras but no
        // "img_data_var" leaves the id null; with req_main also null, a random object is loaded
        // further down.
        if (bundle != null) {
            data_related_gallery = bundle.getString("data_related_gallery");
            req_main = bundle.getString("req_main");
            img_data_var = bundle.getString("img_data_var");

            MainUtl.setLog(TAG, "data received in main_details:" + img_data_var + "#" + req_main);
        } else {
            MainUtl.setLog(TAG, "data received in main_details: null bundle");
        }

        view = inflater.inflate(R.layout.main_details, container, false);

        setHasOptionsMenu(true);

        Context context = view.getContext();

        // Lets main_pager find this fragment by its tag; the cast fails if the fragment is hosted
        // by any other activity.
        String tag = getTag();
        ((main_pager) getActivity()).setTabFragmentDetails(tag);

        svDetails = (ScrollView) view.findViewById(R.id.svDetails);
        textDescription = (TextView) view.findViewById(R.id.textDescription);
        textProgress = (TextView) view.findViewById(R.id.textProgress);

        btnNavSlideShowBody = (ImageButton) view.findViewById(R.id.btnNavSlideShowBody);
        btnNavBack = (ImageButton) view.findViewById(R.id.btnNavBack);
        btnNavBackward = (ImageButton) view.findViewById(R.id.btnNavBackward); btnNavForward = (ImageButton) view.findViewById(R.id.btnNavForward);
        btnRandom = (ImageButton) view.findViewById(R.id.btnRandom);
        btnSettings = (ImageButton) view.findViewById(R.id.btnSettings);
        btnDetailsHistory = (ImageButton) view.findViewById(R.id.btnDetailsHistory);
        btnZoom = (ImageButton) view.findViewById(R.id.btnZoom);
        btnZoomNav = (ImageButton) view.findViewById(R.id.btnZoomNav);
        btnBookmark = (ImageButton) view.findViewById(R.id.btnBookmark);
        btnShare = (ImageButton) view.findViewById(R.id.btnShare);
        btnRelatedData = (ImageButton) view.findViewById(R.id.btnRelatedData);
        btnInfoMore = (ImageButton) view.findViewById(R.id.btnInfoMore);
        btnWallpaper = (ImageButton) view.findViewById(R.id.btnWallpaper);
        imgData = (ScalableImageView) view.findViewById(R.id.imgData);
        progressBarData = (ProgressBar) view.findViewById(R.id.progressBarData);
        layoutTools = view.findViewById(R.id.rLayoutTools);
        rLayoutImgData = (RelativeLayout) view.findViewById(R.id.rLayoutImgData);

        btnForward = (ImageButton) view.findViewById(R.id.btnForward);
        btnBackward = (ImageButton) view.findViewById(R.id.btnBackward);
        btnNotifier = (ImageButton) view.findViewById(R.id.btnNotifier);
        btnNavSlideShow = (ImageButton) view.findViewById(R.id.btnNavSlideShow);
        relativeLayoutMainNav = (LinearLayout) view.findViewById(R.id.relativeLayoutMainNav);
        relativeLayoutNavSettings = (LinearLayout) view.findViewById(R.id.relativeLayoutNavSettings);

        rLayoutDetails = (LinearLayout) view.findViewById(R.id.rLayoutDetails);
        layoutSlidingNavBar = (SlidingDrawer) view.findViewById(R.id.layoutSlidingNavBar);

        relatedDataGallery = (Gallery) view.findViewById(R.id.relatedDataGallery);
        txtDataRelated = (TextView) view.findViewById(R.id.txtDataRelated);

        btnDataRelatedSettings = (ImageButton) view.findViewById(R.id.btnDataRelatedSettings);

        textDescription.setFocusable(false);

        //state button settings
        if (appPrefs.getBoolean("details_hidden_nav", true) == true){
            relativeLayoutMainNav.setVisibility(View.GONE);
            relativeLayoutNavSettings.setBackgroundColor(Color.TRANSPARENT);
        } else {
            relativeLayoutMainNav.setVisibility(View.VISIBLE);
            relativeLayoutNavSettings.setBackgroundColor(Color.parseColor("#20FFFFFF"));
        }

        // Display.getWidth and getHeight give the window's size in pixels; the clamps after them
        // keep the stored values at least 300 wide and 600 high when the reported height is small.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        if (displayHeight < 300){displayHeight = 600;}
        if (displayWidth < 300){displayWidth = 300;}

        // Must come after every findViewById above, because it installs listeners on those views
        // and would otherwise dereference null fields.
        initListener();

        bmIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_unavailable);

        // The database is opened and the image loader set up before any data load, because
        // initData and launchRandomObject query db and the gallery adapter uses mImageLoader. Any
        // failure in this block is only logged, and the screen stays empty.
        try {
            db = new DBAdapter(context);
            db.open();

            initImageLoader(getActivity().getApplicationContext());

            imgRelatedAdapter = new imgAdapterDataRelated(getActivity().getApplicationContext());
            relatedDataGallery.setAdapter(imgRelatedAdapter);

            // Nothing chose an id and nothing named a request, so a random object from the
            // database is shown instead.
            if (req_main == null && img_data_var == null){
                launchRandomObject();
            } else {
                initData(req_main, img_data_var);
            }


        } catch (Exception e) {
            MainUtl.setLogErr(TAG, "error while loading database:" + e.toString());
        }

        // Cleared after the first load has been started so that its related list is built from
        // suggestions rather than from a stored swipe list; the related task reads this flag only
        // later, when dlImageTask publishes progress.
        comingFromSwipe = false;

        //start animations
        Animation mAnimation = new AlphaAnimation(1, 0.5f);
        mAnimation.setDuration(700);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);

        btnForward.startAnimation(mAnimation);
        btnBackward.startAnimation(mAnimation);

        return view;

    }

    /**
     * Builds the display options and the loader configuration used for thumbnails. RGB_565 halves
     * the memory of each pixel compared to ARGB_8888, and IN_SAMPLE_POWER_OF_2 scales by powers of
     * two. LIFO order loads the most recently requested images first, and the memory cache is
     * capped at 2 * 1024 * 1024 = 2,097,152 bytes. Disc cache files are named by MD5.
     */
    public void initImageLoader(Context context) {

        uil_options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.icon_loading)
                .showImageForEmptyUri(R.drawable.icon_refresh)
                .showImageOnFail(R.drawable.icon_unavailable)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2) //factor scale
                .build();

        // UNIVERSAL IMAGE LOADER SETUP
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(5)
                .threadPriority(Thread.MIN_PRIORITY + 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .build();

        L.disableLogging();

        // ImageLoader is a process-wide singleton; the same instance is used by the adapter and by
        // launchViewArtwork.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(config);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    private void initListener(){
        appPrefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            }
        });

        // Opens or closes the sliding drawer that holds the related gallery.
        btnRelatedData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_related_sliding", 1);
                layoutSlidingNavBar.toggle();
            }
        });

        // Moves the gallery selection one item right and stops at the end without wrapping: with 5
        // items and item 4 selected, 5 is not below 5, so nothing happens.
        btnForward.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_forward", 1);

                int size = relatedDataGallery.getCount();
                int position = relatedDataGallery.getSelectedItemPosition();
                int position_tmp = position + 1;
                if (position_tmp < size) {
                    relatedDataGallery.setSelection(position_tmp);
                }
            }
        });

        // Moves the gallery selection one item left, stopping at item 0.
        btnBackward.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_backward", 1);

                int position = relatedDataGallery.getSelectedItemPosition();
                int position_tmp = position - 1;
                if (position_tmp >= 0) {
                    relatedDataGallery.setSelection(position_tmp);
                }
            }
        });

        btnNotifier.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(getActivity(), getString(R.string.prefs_object_hd_resolution_title), Toast.LENGTH_SHORT).show();
            }
        });

        // Starts the slideshow over the current related list with feature ""; btnNavSlideShowBody
        // starts the same list with "slide".
        btnNavSlideShow.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_slideshow", 1);
                launchSlideshow("");
            }
        });

        btnNavSlideShowBody.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_slideshow_slide", 1);
                launchSlideshow("slide");
            }
        });

        btnNavBack.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Loads the next related object and wraps at the end: with 4 items and stored position 3,
        // (3 + 1) % 4 = 0; a stored -1 (shown id not in the list) also leads to 0. The position
        // and the list are saved for the swipe rebuild in dlDataRelatedTask. That task reads them
        // only after dlImageTask publishes progress on the UI thread, which happens after this
        // handler has committed them.
        btnNavForward.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_navForward", 1);

                if (arrayList_data_related != null) {
                    SharedPreferences.Editor editorSettings = appPrefs.edit();
                    int position_updated;

                    int size = arrayList_data_related.size();
                    position_updated = appPrefs.getInt("position_data_related", 0);
                    position_updated = (position_updated + 1) % size;

                    comingFromSwipe = true;
                    initData(null, arrayList_data_related.get(position_updated));
                    editorSettings.putInt("position_data_related", position_updated);
                    editorSettings.putString("swipe_data_related", getStringFromArrayList(arrayList_data_related));
                    editorSettings.commit();
                }
            }
        });

        // Loads the previous related object with wrap-around; the extra "+ size" handles Java's
        // negative remainder: with 4 items and position 0, ((-1 % 4) + 4) % 4 = (-1 + 4) % 4 = 3.
        // Position and list are then stored for the swipe rebuild in the same way as for
        // btnNavForward.
        btnNavBackward.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_navBackward", 1);

                if (arrayList_data_related != null) {
                    SharedPreferences.Editor editorSettings = appPrefs.edit();
                    int position_updated;

                    int size = arrayList_data_related.size();
                    int position_curr = appPrefs.getInt("position_data_related", 0);
                    position_updated = (((position_curr - 1)  % size) + size) % size;

                    comingFromSwipe = true;
                    initData(null, arrayList_data_related.get(position_updated));
                    editorSettings.putInt("position_data_related", position_updated);
                    editorSettings.putString("swipe_data_related", getStringFromArrayList(arrayList_data_related));
                    editorSettings.commit();
                }
            }
        });

        btnRandom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_random", 1);
                launchRandomObject();
            }
        });

        // Toggles the nav row and stores true when the row ends up hidden, the same meaning
        // onCreateView reads from "details_hidden_nav" at startup.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_hide", 1);
                boolean state_current = true;
                if (relativeLayoutMainNav.getVisibility() == View.VISIBLE){
                    relativeLayoutMainNav.setVisibility(View.GONE);
                    relativeLayoutNavSettings.setBackgroundColor(Color.TRANSPARENT);
                    state_current = true;
                } else {
                    relativeLayoutMainNav.setVisibility(View.VISIBLE);
                    relativeLayoutNavSettings.setBackgroundColor(Color.parseColor("#10FFFFFF"));
                    state_current = false;

                }
                SharedPreferences.Editor editorSettings = appPrefs.edit();
                editorSettings.putBoolean("details_hidden_nav", state_current);
                editorSettings.commit();

            }
        });

        // Reads the newest-first history that initData writes. With "c#b#a#" (c shown now) the
        // split gives three entries, so b, the previous object, is opened and the value is cut to
        // "c#b#". initData then prepends b, giving "b#c#b#". With one entry that entry is
        // reopened; with an empty value a "nothing to show" toast appears.
        btnDetailsHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_history", 1);
                String img_data_var_from_details = appPrefs.getString("img_data_var_details_history", "");
                String val = appPrefs.getString("img_data_var_details_history", "");

                if (val.contains("#")){
                    String[] arrayData = val.split("#");
                    if (arrayData.length < 2){
                        //no more history to pop
                        img_data_var_from_details = arrayData[0];
                    } else {
                        img_data_var_from_details = arrayData[1];
                        val = arrayData[0] + "#" + arrayData[1] + "#";
                    }

                    SharedPreferences.Editor editorSettings = appPrefs.edit();
                    editorSettings.putString("img_data_var_details_history", val);
                    editorSettings.commit();
                }

                if (!img_data_var_from_details.equals("")){
                    initData(null, img_data_var_from_details);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.nothing_to_show), Toast.LENGTH_SHORT).show();
                }

            }
        });

        btnDataRelatedSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_settings_related", 1);
                launchQuickActionDataRelated(v);
            }
        });

        btnZoom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_zoom", 1);
                launchZoomImage();

            }
        });

        btnZoomNav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_zoom", 1);
                launchZoomImage();
            }
        });

        // Asks setBookmarkTask to set the bookmark when it is off ("true") and to clear it
        // otherwise (""); bookmark_state itself changes only when the task reports success.
        btnBookmark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_bookmark", 1);
                String params = "";
                if (!bookmark_state) {
                    params = "true";
                } else {
                    params = "";
                }
                new setBookmarkTask().execute(params);
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_share", 1);
                shareObject("");
            }
        });

        btnInfoMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_info_more", 1);
                launchQuickActionMore(v);
            }
        });

        // Rotates the button 180 degrees about its centre over 500 ms as feedback while
        // setAsWallpaperTask decodes and applies the image.
        btnWallpaper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendTrackerEvent("click", "input", "details_btn_wallpaper", 1);
                RotateAnimation anim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setInterpolator(new LinearInterpolator());anim.setDuration(500);v.startAnimation(anim);

                new setAsWallpaperTask().execute("");
            }
        });

        imgData.setOnLongClickListener(new View.OnLongClickListener() {
            // Consume long clicks on the image
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Copies the description's text without its HTML markup, since getText() of the rendered
        // Spanned yields plain characters, then shows the custom toast.
        textDescription.setOnLongClickListener(new View.OnLongClickListener() {
            // Long click to copy description
            public boolean onLongClick(View v) {
                String text = textDescription.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
                printToast(getString(R.string.copied_text));

                return true;
            }
        });

        // Shows the item's title with its 1-based place, for example "Title - 3/10" for position 2
        // of 10 items, fading in over 2 seconds.
        relatedDataGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

                Animation mAnimation = new AlphaAnimation(0.5f, 1);
                mAnimation.setDuration(2000);
                int size = arrayList_data_related.size();
                int pos_tmp = position + 1;
                String pos = String.valueOf(pos_tmp) + "/" + String.valueOf(size);
                String text = arrayList_data_infos_related.get(position) + " - " + pos;

                txtDataRelated.setText(text);
                txtDataRelated.setVisibility(View.VISIBLE);
                txtDataRelated.startAnimation(mAnimation);
                return true;
            }
        });

        // Builds the same "title - n/size" text on each selection change, taking the size from the
        // titles list, which has the same length as the ids list.
        relatedDataGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                Animation mAnimation = new AlphaAnimation(1f, 0.8f);
                mAnimation.setDuration(2000);
                int size = arrayList_data_infos_related.size();
                int pos_tmp = position + 1;
                String pos = String.valueOf(pos_tmp) + "/" + String.valueOf(size);
                String text = arrayList_data_infos_related.get(position) + " - " + pos;

                txtDataRelated.setText(text);
                txtDataRelated.setVisibility(View.VISIBLE);
                txtDataRelated.startAnimation(mAnimation);
                txtDataRelated.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
                // Do nothing.
            }
        });

        relatedDataGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The list is rebuilt from suggestions for the new item because comingFromSwipe
                // stays false. The arrow buttons then start from the item's place in that list.
                initData(null, arrayList_data_related.get(position));
            }
        });

    }

    /**
     * Reopens the adapter if something closed it while the fragment was in the background; a
     * failure here is only logged.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            if (!db.isOpen()) {
                db.open();
            }
        } catch (Exception e) {
            MainUtl.setLogErr(TAG, "resume db problem 890...." + e.toString());
        }
    }

    @Override
    public void onDestroy(){

        super.onDestroy();
        // The flag is static, so this stops the thumbnail loop of whichever dlThumbnailTask is
        // running, not just one started by this instance.
        stopDownload = true;
    }

    @Override
    public void onStop() {
        // Saves the shown id under "view_backup" so the next onCreateView restores it; if the id
        // is null, putString(null) removes the key and the next read returns "".
        SharedPreferences.Editor editorSettings = appPrefs.edit();
        editorSettings.putString("view_backup", img_data_var);
        editorSettings.commit();
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

    }

    // LOAD ACTUAL FRAGMENT
    public void loadData(String reqMain, String img_data_var){
        //get previous related data from preferences
        String data_related_gallery_local = appPrefs.getString("data_related_gallery", "");
        // Takes the gallery list from preferences only when one is stored, so an empty preference
        // leaves the list from the intent in place.
        if (!data_related_gallery_local.equals("")){
            data_related_gallery = data_related_gallery_local;
        }
        // Makes the coming dlImageTask request suggestions rather than the previously viewed list.
        comingFromHistory = false;

        initData(reqMain, img_data_var);
    }

    private void initData(String req_main, String img_data_var) {
        // Same as the three-argument form with an empty data_load value, which dlImageTask
        // receives as its second parameter.
        initData(req_main, img_data_var, "");
    }

    /**
     * Entry point for showing an object: it resets decode options, prepends the id to
     * "img_data_var_details_history" and starts dlImageTask; req_main is only logged. Callers
     * include onCreateView, the history and arrow buttons, the gallery tap, random and re-download
     * actions.
     */
    private void initData(String req_main, String img_data_var, String data_load){
        //Data worker
        MainUtl.setLog(TAG, "initData:" + req_main + "#" + img_data_var + "#" + data_load);

        exitView = false;

        MainUtl.initSDDir();

        // New options for each object undo the inSampleSize and inJustDecodeBounds that
        // loadLocalFile left on the previous object; inTempStorage gives the decoder an 8 KB
        // scratch buffer.
        opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inSampleSize = 1;
        opts.inTempStorage = new byte[8192];
        opts.inDither = true;

        optsThumbnail = new BitmapFactory.Options();
        optsThumbnail.inJustDecodeBounds = false;
        optsThumbnail.inDither = true;
        optsThumbnail.inPreferredConfig = Bitmap.Config.ARGB_8888;
        optsThumbnail.inSampleSize = 1;
        optsThumbnail.inTempStorage = new byte[8192];

        this.img_data_var = img_data_var;

        // Newest first: with "b#a#" stored and id c, the value becomes "c#b#a#", which
        // btnDetailsHistory later splits on '#'.
        String img_data_var_details_history = appPrefs.getString("img_data_var_details_history", "");
        img_data_var_details_history = this.img_data_var + "#" + img_data_var_details_history;
        SharedPreferences.Editor editorSettings = appPrefs.edit();
        editorSettings.putString("img_data_var_details_history", img_data_var_details_history);
        editorSettings.commit();

        // Cleared before the task starts; dlImageTask sets it again while reading the object's
        // row.
        this.hasDataRelated = false;
        executeAsyncTask(new dlImageTask(), new String[]{img_data_var, data_load});

    }

    /**
     * Shares the shown object with the type text "" and the default attachment path
     * (complete_path).
     */
    private boolean shareObject(String type){
        shareObject(type, "");
        return true;
    }

    /**
     * Builds a send intent whose text is type + data_infos_share + a credits line. It copies that
     * text to the clipboard and attaches the image file when external storage is readable and the
     * file exists. The chooser is shown even without an attachment, so text-only sharing still
     * works. A failure to start it shows an error toast.
     */
    private boolean shareObject(String type, String attach_path){
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        boolean hasData = true;
        String data_credits_tmp = "";

        // "?" marks unknown credits; otherwise HTML line breaks become commas, so "A<br>B" gives
        // "Credits : A, B".
        if (!data_credits.equals("?")){
            data_credits_tmp = "Credits : " + data_credits.replaceAll("<br>", ", ");
        }

        shareIntent.setType("image/*");

        String share_body_text = type + data_infos_share + "\n\n" + data_credits_tmp;

        //save in clipboard
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(share_body_text);
        printToast(getString(R.string.copied_text));

        // Reading the file for attachment needs only a mounted medium, so MEDIA_MOUNTED_READ_ONLY
        // is accepted along with MEDIA_MOUNTED.
        String storageState = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        File f = null;
        String attachment = "";


        if (Environment.MEDIA_MOUNTED.equals(storageState)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            // We can at least read the media
            mExternalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can not read
            mExternalStorageAvailable = false;
        }

        if (mExternalStorageAvailable){

            if (attach_path == null){attach_path = "";}

            // An empty or null path falls back to complete_path, the downloaded image of the shown
            // object.
            if (attach_path.equals("")){
                f = new File(complete_path);
            } else {
                f = new File(attach_path);
            }

            attachment += type + "\n\n";

            // A missing file clears hasData, so no stream is attached and only the text is shared.
            if (!f.exists()){
                attachment += getString(R.string.share_no_attachment_available);
                hasData = false;
            }
        } else {
            hasData = false;
        }

        if (hasData) {

            if (f != null) {
                attachment += getString(R.string.share_info_painting);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(f));
                } else {
                    Uri imgUri = FileProvider.getUriForFile(MainApplication.getMainContext(), MainApplication.getMainContext().getPackageName() + ".provider", f);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

            } else {
                Log.i(TAG,"############################### Error Uri null 9887");
            }

        }

        // Launch intent
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The same body goes into the "sms_body" extra for messaging apps and into EXTRA_TEXT for
        // everything else.
        shareIntent.putExtra("sms_body", share_body_text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, share_body_text);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_painting_subject));

        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.mail_sharing_title)));
        } catch (Exception e) {
            Log.i(TAG, "########### Error - sharing:" + e.toString());
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    /**
     * Makes sure db passes DBAdapter.checkDB. It creates a new adapter when db is null and creates
     * it once more if the check fails; the result of the last check is returned. It is called from
     * background task threads as well as the UI thread, so db can be replaced off the UI thread.
     */
    private boolean checkDB(){

        if (db == null) {
            MainUtl.setLogErr(TAG, "Error level 0 for DB state 32");
            db = new DBAdapter(getActivity());
        }


        boolean ret = db.checkDB();

        if (!ret) {
            MainUtl.setLogErr(TAG, "Error level 1 for DB state 32");
            db = new DBAdapter(getActivity());
            ret = db.checkDB();
        }

        if (!ret) {
            MainUtl.setLogErr(TAG, "Error level 2 for DB state 32");
        }

        return ret;
    }

    /**
     * Finds objects whose title_var and object_name share words with the given id and returns an
     * IN filter plus a CASE order that keeps the ranking. The id is split on "_"; an id without
     * "_" gives null, and an exception or no matching row gives a customQuery whose req is "".
     */
    public customQuery getDataFromQuery(String query){
        customQuery q = new customQuery();

        Cursor c = null;
        String title_var;
        String req = "";
        String order_req = "";
        boolean foundQueryData = false;

        try {
            checkDB();
            String[] each_query = query.split("_");
            String sql = "";

            if (each_query != null) {
                int size = each_query.length;

                // A single-part id yields no SQL, so null is returned below.
                if (size > 1){
                    String query_science = "";
                    String in_query_science = "";
                    int counter = 0;

                    // score every word of at least 3 letters against title_var and object_name
                    for (String word : each_query) {
                        // Each word of 3 or more letters adds two terms to the score. LENGTH(x) -
                        // LENGTH(REPLACE(x, w, '')) equals the number of times w occurs in x times
                        // the length of w, so the score adds up occurrences weighted by word
                        // length. For id "red_star", a row with title_var "red_star" and
                        // object_name "Red Star" scores 2 * (8 + 8) - 5 - 5 - 4 - 4 = 14, that is
                        // 2*3 for "red" plus 2*4 for "star".
                        if (word.length() >= 3) {
                            if (counter == 0) {
                                in_query_science = "- LENGTH(REPLACE(title_var, " + quoteSql(word) + ", '')) - LENGTH(REPLACE(LOWER(object_name), " + quoteSql(word) + ", ''))";
                            } else {
                                in_query_science += "- LENGTH(REPLACE(title_var, " + quoteSql(word) + ", '')) - LENGTH(REPLACE(LOWER(object_name), " + quoteSql(word) + ", ''))";
                            }
                            counter++;
                        }
                    }

                    // The counter multiplies the total length because each counted word subtracts
                    // one pair of REPLACE lengths. If no word reached 3 letters, the counter is 0
                    // and every score is 0, so HAVING matches>0 keeps no row.
                    query_science = String.valueOf(counter) + "* (LENGTH(title_var)+LENGTH(object_name))" + in_query_science;

                    // Keeps only rows with a positive score, best first, at most 300 of them.
                    sql = "SELECT  foo.title_var as title_var, foo.counts as matches FROM ( SELECT title_var, (" + query_science + ") as counts FROM objects WHERE 1) AS foo WHERE 1 GROUP BY foo.title_var HAVING (matches>0) ORDER BY matches DESC LIMIT " + String.valueOf(300) + "";
                }
            }

            if (sql.equals("")){
                return null;
            }

            c = db.getRawQuery(sql, null);

            if (c != null) {
                int counts = 0;

                if (c.moveToFirst()) {
                    int id_col = c.getColumnIndex("title_var");

                    do {
                        //get the data at every column
                        title_var = c.getString(id_col);

                        // Rows arrive best first, so the first id gets rank 1. Ids "a" and "b"
                        // give "title_var in ('a','b')" and "case title_var when 'a' then 1 when
                        // 'b' then 2 end", which dlDataRelatedTask uses as its ORDER BY.
                        if (counts == 0) {
                            req = "title_var in (" + quoteSql(title_var);
                            counts++;
                            order_req = "case title_var when " + quoteSql(title_var) + " then " + String.valueOf(counts);
                        } else {
                            req += "," + quoteSql(title_var);
                            counts++;
                            order_req += " when " + quoteSql(title_var) + " then " + String.valueOf(counts);
                        }

                    } while (c.moveToNext());

                    req += ")";
                    order_req += " end";
                    foundQueryData = true;
                }

                //ensure to close Cursor
                c.close();
            }

        } catch (Exception e) {
            MainUtl.setLog("Error tags  9879781 => " + e.toString());
        }


        if (foundQueryData){
            q.req = req;
            q.order_req = order_req;
        }

        return q;
    }

    /**
     * Passes the related ids and titles to main_slideshow as '#'-joined strings with a trailing
     * '#', titles twice (as titles and as share text). A null list shows a toast; an empty list
     * starts nothing.
     */
    private void launchSlideshow(String type){

        Context context = getActivity();
        Intent intent = new Intent(context, main_slideshow.class);
        Bundle mBundle = new Bundle();

        String array_title = "";
        String array_var = "";
        String array_share = "";

        if (arrayList_data_related != null) {

            int size = arrayList_data_related.size();

            for (int i = 0; i < size; i++) {
                String title = arrayList_data_infos_related.get(i);
                array_title += title + "#";
                array_var += arrayList_data_related.get(i) + "#";
                array_share += title + "#";
            }

            if (size > 0) {
                mBundle.putString("array_title", array_title);
                mBundle.putString("array_title_var", array_var);
                mBundle.putString("array_infos_share", array_share);
                mBundle.putString("feature", type);
                intent.putExtras(mBundle);

                context.startActivity(intent);
            }

        } else {
            Toast.makeText(getActivity(), getString(R.string.nothing_to_show), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Adds an id to the front of "list_history" on its own thread, because commit() writes to disk
     * synchronously. An id already listed (a whole entry) is not added again.
     */
    private void updateHistory(final String nomImg) {

        // Runs the read-modify-write of "list_history" on its own thread so the synchronous commit
        // does not hold up the calling task.
        Thread mAddToHistoryThread = new Thread() {
            @Override
            public void run() {
                String list_history = appPrefs.getString("list_history", "");
                String passed_img = nomImg + "#";
                int i = 0;

                // objects already in the history are not added again
                boolean run = !("#" + list_history).contains("#" + nomImg + "#");

                // The new id goes first and old entries follow while their index is at most the
                // limit (default 30, also kept when the setting fails to parse). With a limit of
                // 30, indexes 0 to 30 are kept, so up to 31 old entries plus the new one are
                // stored. With an empty history the block is skipped and "id#" is stored.
                if (run && !list_history.equals("")) {
                    String[] listObjectsViewed = list_history.split("#");
                    int size = 0;

                    if (listObjectsViewed != null) {
                        size = listObjectsViewed.length;
                        if (size > 0) {
                            String maxViewedObjects = appPrefs.getString("customNbObjectsHistory", "30");
                            int intMaxViewed = 30;
                            if (!maxViewedObjects.equals("")) {
                                try {
                                    intMaxViewed = Integer.parseInt(maxViewedObjects);
                                } catch (Exception e) {
                                    Log.i(TAG, "##### parse error");
                                }
                            }

                            for (i = 0; i < size; i++) {
                                if (i <= intMaxViewed) {
                                    passed_img += listObjectsViewed[i] + "#";
                                }
                            }
                        } else {
                            //something is wrong in data here
                            run = false;
                        }
                    } else {
                        //something is wrong in data here
                        run = false;
                    }

                }

                if (run) {
                    SharedPreferences.Editor editorSettings = appPrefs.edit();
                    editorSettings.putString("list_history", passed_img);
                    editorSettings.commit();
                }
            }
        };
        mAddToHistoryThread.start();


    }

    /**
     * Decodes a local image at a size near the screen's. A bounds-only pass reads the image size,
     * the larger of width ratio and height ratio is truncated to an int, and a value from 2 to 12
     * becomes inSampleSize, anything above 12 becomes 8. A 3000x4000 image on a 1080x1920 screen
     * gives ratios 2.78 and 2.08, so a sample of 2 gives 1500x2000. A ratio below 2 leaves the
     * sample size already on opts.
     */
    private Bitmap loadLocalFile(File file){
        Bitmap bmp = bmIcon;
        int width = 400;
        int height = 600;

        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inDither = true;

        try {
            // Screen size in pixels; if getActivity() or the metrics fail, the height falls back
            // to 600 and the width keeps its initial 400.
            DisplayMetrics dm =  getActivity().getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
        } catch (Exception e){
            height = 600;
        }

        // Very small screens are lifted to 320x480 so the ratio is not inflated by a tiny divisor.
        if (height < 500){height = 480;}
        if (width < 350){width = 320;}

        BitmapFactory.decodeFile(file.toString(), opts);
        float ratio_width = opts.outWidth * 1.0f/ width;
        float ratio_height = opts.outHeight * 1.0f/ height;
        float ratio = 1;
        if (ratio_height > ratio_width) {
            ratio = ratio_height;
        } else {
            ratio = ratio_width;
        }
        // The decoder rounds a sample size that is not a power of two down to one, so a ratio of 3
        // or 5 still decodes at 2 or 4.
        int ratio_int = (int) ratio;
        if (ratio_int >= 2 && ratio_int <= 12) {
            opts.inSampleSize = ratio_int;
        } else if (ratio_int > 12){
            opts.inSampleSize = 8;
        }

        try {
            FileInputStream inputStream = new FileInputStream(file.toString());
            BufferedInputStream bis = new BufferedInputStream(inputStream, 4 * 1024);

            opts.inJustDecodeBounds = false;
            // decodeStream returns null for data it cannot decode; if the file cannot be opened,
            // the exception is logged and bmIcon is returned instead.
            bmp = BitmapFactory.decodeStream(bis, null, opts);

            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (bis != null) {
                bis.close();
                bis = null;
            }

        } catch (Exception e) {
            Log.e("Error reading file", e.toString());
        }

        return bmp;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Decodes complete_path and applies it as the wallpaper on the calling thread, toasting the
     * outcome; an IOException from WallpaperManager gives the error toast and false.
     */
    private boolean setAsWallpaper(){
        boolean ret = false;

        try {
            File f = new File(complete_path);
            Bitmap bm = loadLocalFile(f);
            if (bm != null) {
                WallpaperManager.getInstance(getActivity()).setBitmap(bm);
                ret = true;
                Toast.makeText(getActivity(), getString(R.string.msg_wallpaper_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_wallpaper_error), Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            Toast.makeText(getActivity(), getString(R.string.msg_wallpaper_error), Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    /**
     * Searches for videos about "object_name data_title". It uses a search intent sent to the
     * YouTube app when getPackageInfo finds that package, and otherwise opens a YouTube results
     * page in the browser. Any failure to start either is logged and ignored.
     */
    private boolean launchInfoVideo(){
        boolean ret = true;
        boolean youtubeExists = true;

        try {
            try {
                getActivity().getPackageManager().getPackageInfo("com.google.android.youtube", PackageManager.GET_META_DATA);
                youtubeExists = true;

            } catch (PackageManager.NameNotFoundException e) {
                youtubeExists = false;
            }

            String query = object_name + " " + data_title;

            if (youtubeExists) {
                // Start search using the youtube app here
                Intent mIntent = new Intent(Intent.ACTION_SEARCH);
                mIntent.setPackage("com.google.android.youtube");
                mIntent.putExtra(SearchManager.QUERY, query);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);

            } else {
                // start web search
                String url = "http://www.youtube.com/results?search_query=" + query + "&aq=f";
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.setData(Uri.parse(url));
                startActivity(mIntent);
            }
        } catch (Exception e){
            Log.i(TAG, "###error launch video info:654");
        }
        return ret;
    }

    /**
     * Starts a web search for "object_name data_title"; with an empty object_name the query begins
     * with a space.
     */
    private boolean launchInfoWeb(){
        boolean ret = true;

        Intent mIntent = new Intent(Intent.ACTION_WEB_SEARCH);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra(SearchManager.QUERY, object_name + " " + data_title);
        startActivity(mIntent);

        return ret;
    }

    /**
     * Picks one random row whose category_var does not contain "details_data" and loads it. An
     * empty result shows an error toast and leaves the shown object unchanged.
     */
    private void launchRandomObject(){
        boolean result = false;
        String dataVar = "";

        if (db.isOpen() == false){
            db.open();
        }

        Cursor c = db.getQueryMainSimpleRandom(null, "category_var NOT LIKE '%details_data%'", 1);

        if (c != null && c.getCount()>0){
            if (c.moveToFirst()) {
                result = true;
                //get the data at every column
                int dataVar_col = c.getColumnIndex("title_var");
                dataVar = c.getString(dataVar_col);
            }
            c.close();
        }

        if (result){
            img_data_var =  dataVar;
            initData(null, dataVar);
        } else {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns every bookmarked id followed by a newline each, for example "a\nb\n", or "" when
     * none is bookmarked; setBookmarkTask calls it on its background thread.
     */
    private String getBookmarkedDataVar(){
        String ret = "";
        String[] columns = {"title_var"};
        String WHERE = "bookmarked=1";
        String ORDER_BY = null;

        if (db.isOpen() == false){
            db.open();
        }

        Cursor c = db.getQueryMainSimple(columns, WHERE, ORDER_BY);

        if (c != null){

            if (c.moveToFirst()) {

                //get the data at every column
                int dataVar_col = c.getColumnIndex("title_var");

                do{
                    ret += c.getString(dataVar_col) + "\n";

                } while (c.moveToNext());
            }
            c.close();
        }

        return ret;
    }

    /**
     * Replaces the file's content with data (append is false); write errors are only logged and
     * true is returned either way.
     */
    private boolean writeData(String uri, String data){

        try {
            File imgFile = new File(uri);
            FileOutputStream f_write = new FileOutputStream(imgFile, false);
            OutputStreamWriter out_write = new OutputStreamWriter(f_write);
            out_write.write(data);
            out_write.flush();
            out_write.close();
        } catch (Exception e){
            Log.i(TAG, "Write data error 8769:" + e.toString());
        }

        return true;
    }

    /**
     * Opens display_image with the file name (id + ".jpg"), the full path and the text fields;
     * complete_path is null if no image has been loaded yet.
     */
    private void launchZoomImage(){
        Context context = getActivity();
        Intent intent = new Intent(context, display_image.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("name", img_data_var + ".jpg");
        mBundle.putString("complete_path", complete_path);
        mBundle.putString("object_name_var", object_name_var);
        mBundle.putString("object_name", object_name);
        mBundle.putString("title", data_title);
        mBundle.putString("descr", data_infos);

        intent.putExtras(mBundle);

        context.startActivity(intent);

    }

    private void launchViewArtwork(String path) {

        View layout = getActivity().getLayoutInflater().inflate(R.layout.layout_image_dialog,
                (ViewGroup) getActivity().findViewById(R.id.layoutRootFeaturedArtworLiving));

        Button btnContact = (Button) layout.findViewById(R.id.btnInfoContact);
        Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
        GestureImageView imgFeatured = (GestureImageView)layout.findViewById(R.id.imgFeatured);

        btnContact.setVisibility(View.GONE);

        imgFeatured.getController().getSettings()
                .setPanEnabled(false)
                .setZoomEnabled(true)
                .setDoubleTapEnabled(true)
                .setRotationEnabled(true)
                .setOverscrollDistance(0, 0)
                .setFillViewport(true)
                .setFitMethod(Settings.Fit.INSIDE)
                .setGravity(Gravity.CENTER);

        try {
            mImageLoader.displayImage("file://" + path, imgFeatured, uil_options);
        } catch (Exception e){
            mImageLoader.displayImage("file://" + path, imgFeatured, uil_options);
        }

        PhotoViewAttacher mAttacher = new PhotoViewAttacher(imgFeatured);
        mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);

        final CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setRoot(layout);
        dialog.setCancelable(true); // Make it cancelable

        // add button listener
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        if (dialog == null){
            dialog.setShowsDialog(false);
        }

        dialog.show(getActivity().getSupportFragmentManager(), "ErgsArt_details");

    }

    /**
     * Starts a background download when the ldpi thumbnail is missing and does not wait for it;
     * the bitmap result is discarded in this form.
     */
    private void getThumbnailCheckThreaded(String nom_image) {
        getThumbnailCheckThreaded(nom_image, false);
    }

    /**
     * With getBitmap true and the file present, decodes it with the shared large-image options;
     * otherwise returns bmIcon, including right after scheduling a download.
     */
    private Bitmap getThumbnailCheckThreaded(String nom_image, boolean getBitmap){
        File imgFile;
        Bitmap bmp = bmIcon;

        if (!MainUtl.checkSD().get("readable")){
            Log.i(TAG, "unable to read memory card !");
        } else {
            imgFile = new File(MainUtl.fdirLdpi, nom_image + ".jpg");

            // The download runs as a separate dlThumbTask so the caller can move on to the next
            // item.
            if (!imgFile.exists()) {
                // image does not exist and so is downloaded in its own task
                executeAsyncTask(new dlThumbTask(), new String[]{nom_image, imgFile.toString()});
            } else if (getBitmap){
                try {
                    bmp = BitmapFactory.decodeFile(imgFile.toString(),opts);
                } catch (Exception e) {
                    Log.i(TAG, "Error reading file Bitmap:" + e.toString());
                    bmp = bmIcon;
                }
            }
        }

        return bmp;

    }

    // IMGTHUMB - LOAD OR FETCH TO SD CARD

    private Bitmap getThumbnail(String nom_image, boolean force_download, boolean preview){
        // Loads the ldpi thumbnail for nom_image, downloading it in the calling thread when it is
        // missing and storage is writable. preview disables the download, and force_download skips
        // both the existence check and the download and decodes whatever is on disk. On any
        // failure bmIcon is returned.
        boolean error = false;
        File imgFile = null;
        Bitmap bmp = bmIcon;
        String imgX_url = "";

        boolean writeable_ok = MainUtl.checkSD().get("writeable");
        if (preview){
            writeable_ok = false;
        }

        if (!MainUtl.checkSD().get("readable")){
            Log.i(TAG, "unable to read memory card !");
            error = true;
        } else {
            imgFile = new File(MainUtl.fdirLdpi, nom_image + ".jpg");
            imgX_url = "http://objects.example/data/objects/ldpi/" + nom_image + ".jpg";

            if (!force_download){
                if(!imgFile.exists())
                {
                    if (writeable_ok){
                        // image does not exist and so is downloaded now
                        error = DataHelper.dlThumb(imgFile, imgX_url);
                    } else {
                        error = true;
                    }
                }
            }
        }

        if (!error){
            try {
                optsThumbnail.inSampleSize = 1;
                bmp = BitmapFactory.decodeFile(imgFile.toString(), optsThumbnail);
            } catch (Exception e) {
                Log.i(TAG, "Error reading file Bitmap:" + e.toString());
                bmp = bmIcon;
            }
        }

        return bmp;

    }

    /**
     * Writes the bookmark flag for the shown object in the background. onPostExecute then updates
     * bookmark_state, the star icon and a toast. On success it also rewrites bookmarks.txt in the
     * app directory with the full list from getBookmarkedDataVar.
     */
    private class setBookmarkTask extends AsyncTask<String, Integer, Long> {

        boolean set_type = false;
        private int DATA_OK = 0;
        private int DATA_PROBLEM = -1;
        private int error_setbookmark = 1;

        @Override
        protected Long doInBackground(String... dataParam) {
            // Only the exact string "true" sets the bookmark; any other value, including the
            // button's "", clears it.
            set_type = dataParam[0].equals("true") ? true : false;

            ContentValues data = null;

            // img_data_var is read when the task runs, so a load started in between would redirect
            // the update to the new object.
            String WHERE = "title_var=" + quoteSql(img_data_var);

            data = new ContentValues();
            if (set_type) {
                data.put("bookmarked", 1);
            } else {
                data.put("bookmarked", 0);
            }

            if (db.isOpen() == false){
                db.open();
            }

            if (db.updateDatabaseObjects(WHERE, data)){
                error_setbookmark = DATA_OK;
                //Additional update for bookmarks file in storage
                File filePath = new File(MainUtl.fdirApp, "bookmarks.txt");
                String uri = filePath.toString();
                String mBookmarksData = getBookmarkedDataVar();
                writeData(uri, mBookmarksData);

            } else {
                error_setbookmark = DATA_PROBLEM;
            }

            return (long) error_setbookmark;

        }

        @Override
        protected void onPreExecute() {
            progressBarData.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onPostExecute(Long success) {
            progressBarData.setVisibility(View.GONE);

            // Compares the unboxed Long with DATA_OK (0). The star icon, bookmark_state and a
            // toast change here, so the next click undoes this one.
            if (success == DATA_OK) {
                bookmark_state = set_type;
                if (set_type) {
                    btnBookmark.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.star_big_on));
                } else {
                    btnBookmark.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.star_big_off));
                }
                Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Offers two related-list sources: item 0 rebuilds the gallery from suggestions, item 1 from
     * the previously viewed ids. comingFromHistory is cleared when the menu opens and set only for
     * item 1, so later object loads keep showing the previous list until another choice or
     * loadData.
     */
    public void launchQuickActionDataRelated(View v) {
        comingFromHistory = false;

        String[] quick_action_array = {getString(R.string.suggestion), getString(R.string.history_previous)};
        final QuickAction mQuickAction     = 	new QuickAction(getActivity());

        ActionItem suggestionItem 	= new ActionItem(0, quick_action_array[0], getResources().getDrawable(R.drawable.icon_suggestion));
        ActionItem historyItem 	= new ActionItem(1, quick_action_array[1], getResources().getDrawable(R.drawable.icon_history));

        mQuickAction.addActionItem(suggestionItem);
        mQuickAction.addActionItem(historyItem);

        //setup the action item click listener
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                switch (pos) {
                    case 0:
                        // ANALYTICS
                        sendTrackerEvent("click", "input", "details_quick_related_suggestion", 1);
                        executeAsyncTask(new dlDataRelatedTask(), new String[]{"suggested_data"});
                        break;
                    case 1:
                        sendTrackerEvent("click", "input", "details_quick_related_previous", 1);
                        comingFromHistory = true;
                        executeAsyncTask(new dlDataRelatedTask(), new String[]{"previous_data"});
                        break;

                }
            }
        });

        mQuickAction.show(v);
        mQuickAction.setAnimStyle(4);
    }

    /**
     * Item positions map to actions: 0 opens the image file in a viewer, 1 and 2 start web and
     * video searches, 3 composes a report e-mail with the title and id, and 4 re-downloads the
     * image.
     */
    public void launchQuickActionMore(View v){
        String[] quick_action_array = {getString(R.string.open_in_folder), getString(R.string.infos_web), getString(R.string.infos_web_video), getString(R.string.report_data), getString(R.string.download_data), getString(R.string.save_data)};
        ActionItem openItem       = new ActionItem(0, quick_action_array[0], getResources().getDrawable(R.drawable.icon_folder_tiny));
        ActionItem webItem      = new ActionItem(1, quick_action_array[1], getResources().getDrawable(R.drawable.icon_web));
        ActionItem videoItem      = new ActionItem(2, quick_action_array[2], getResources().getDrawable(R.drawable.icon_video));
        ActionItem reportItem      = new ActionItem(3, quick_action_array[3], getResources().getDrawable(android.R.drawable.ic_menu_report_image));
        ActionItem downloadItem      = new ActionItem(4, quick_action_array[4], getResources().getDrawable(android.R.drawable.stat_sys_download));

        final QuickAction mQuickAction = new QuickAction(getActivity());

        mQuickAction.addActionItem(openItem);
        mQuickAction.addActionItem(webItem);
        mQuickAction.addActionItem(videoItem);
        mQuickAction.addActionItem(reportItem);
        mQuickAction.addActionItem(downloadItem);

        //setup the action item click listener
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                switch (pos) {
                    case 0:
                        sendTrackerEvent("click", "input", "details_quick_more_open", 1);

                        File file = new File(complete_path);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            intent.setDataAndType(Uri.fromFile(file), "image/*");
                        } else {
                            intent.setDataAndType(FileProvider.getUriForFile(MainApplication.getMainContext(), MainApplication.getMainContext().getPackageName() + ".provider", file), "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        startActivity(intent);
                        break;
                    case 1:
                        // ANALYTICS
                        sendTrackerEvent("click", "input", "details_quick_more_web", 1);
                        launchInfoWeb();
                        break;
                    case 2:
                        // ANALYTICS
                        sendTrackerEvent("click", "input", "details_quick_more_video", 1);
                        launchInfoVideo();
                        break;
                    case 3:
                        // ANALYTICS
                        sendTrackerEvent("click", "input", "details_quick_more_report", 1);

                        String data ="\n\nData:" + data_title + " (" + img_data_var + ")\n\n";
                        String recipient = "reports@mail.example";
                        String subject = getString(R.string.report_data) + ":";
                        // Create the message
                        Intent mEmail = new Intent(Intent.ACTION_SEND);
                        mEmail.setType("message/rfc822");
                        mEmail.putExtra(Intent.EXTRA_TEXT, data);
                        mEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                        mEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
                        getActivity().startActivity(Intent.createChooser(mEmail, getString(R.string.feedback)));

                        break;
                    case 4:
                        // ANALYTICS
                        sendTrackerEvent("click", "input", "details_quick_more_download", 1);

                        // dlImageTask reuses any file already in fdirMdpi, whichever resolution it
                        // was fetched at, so deleting it is what forces a new download. That
                        // download honours the current "hdResolution" setting.
                        File img_to_delete = new File(MainUtl.fdirMdpi, "/" + img_data_var + ".jpg");
                        if(img_to_delete.exists())  {
                            img_to_delete.delete();
                        }
                        initData(req_main, img_data_var);

                        break;
                }
            }
        });

        mQuickAction.show(v);
        mQuickAction.setAnimStyle(4);

    }

    /**
     * Shows msg in a custom toast layout with the app's small icon, anchored to the bottom of the
     * screen.
     */
    private void printToast(String msg){
        View layout = getActivity().getLayoutInflater().inflate(
                R.layout.layout_toast,(ViewGroup) getActivity().findViewById(
                R.id.toast_layout_root));
        ImageView image = (ImageView) layout.findViewById(R.id.imgToast);
        image.setImageResource(R.drawable.icon_tiny);
        TextView text = (TextView) layout.findViewById(R.id.txtToast);

        text.setText(msg);
        Toast toast = new Toast(getActivity());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Decodes complete_path and sets it as the wallpaper off the UI thread, returning 0 on success
     * and -1 when the file could not be decoded or WallpaperManager failed.
     */
    private class setAsWallpaperTask extends AsyncTask<String, Integer, Long> {

        boolean check = false;
        @Override
        protected Long doInBackground(String... dataParam) {

            try {
                File f = new File(complete_path);
                Bitmap bm = loadLocalFile(f);
                if (bm != null) {
                    WallpaperManager.getInstance(getActivity()).setBitmap(bm);
                    check = true;
                }
            } catch (IOException e) {
            }

            return (long) (check ? 0 : -1);

        }

        @Override
        protected void onPreExecute() {
            progressBarData.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), getString(R.string.msg_setting_as_wallpaper), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onPostExecute(Long result) {

            progressBarData.setVisibility(View.GONE);

            // Any result of 0 or 1 counts as success; doInBackground produces 0 or -1.
            if (result == 0 || result == 1){
                Toast.makeText(getActivity(), getString(R.string.msg_wallpaper_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_wallpaper_error), Toast.LENGTH_SHORT).show();
            }

        }

    }



    /**
     * Loads one object: reads its row, publishes progress so the UI thread fills the description
     * and starts the related list, then reuses or downloads the image and decodes it. The result
     * is 0 when the file was already on disk, 1 after a successful download and -1 otherwise;
     * onPostExecute shows the image or hides the image area.
     */
    private class dlImageTask extends AsyncTask<String, Integer, Long> {
        // task that downloads image in background while displaying progress

        private File imageFile = null;
        /**
         * Decoded large image handed to imgData in onPostExecute.
         */
        Bitmap imgBig = null;
        private String nomImg = "";
        private boolean data_ok = false;
        /**
         * Collected from the row on the background thread and copied to bookmark_state in
         * onProgressUpdate, on the UI thread.
         */
        private boolean bookmark_state_temp = false;

        @Override
        protected Long doInBackground(String... dataParam) {

            // dataParam[0] is the id; dataParam[1] is the data_load value from initData, which
            // this task does not use.
            nomImg = dataParam[0];
            int success = -1;
            MainUtl.setLog(TAG, "dlImageTask:" + nomImg);

            checkDB();

            // update history
            if (appPrefs.getBoolean("enableHistory", true) == true) {
                // History is kept unless "enableHistory" is switched off (missing key reads as
                // true).
                updateHistory(nomImg);
            }

            // The fields are cleared first so values from the previous object cannot survive a
            // missing row; in that case data_ok stays false and onProgressUpdate leaves the
            // description as it was.
            data_category = "";
            data_category_var = "";
            data_title_tmp = "";
            data_title_var = "";
            data_name = "";
            data_type = "";
            data_distance = "";
            data_distance_var = "";
            data_misc = "";
            data_description = "";
            data_credits = "";
            data_img_id = "";
            data_img_type = "";
            data_img_release = "";
            data_img_link = "";

            // save the data previous related preference

            updatePreviousRelated(nomImg);

            // get data from database

            String WHERE = "title_var=" + quoteSql(nomImg);
            String[] columns = new String[]{"object_related", "bookmarked", "category", "category_var", "title", "title_var",
                    "object_name", "object_type", "object_distance", "object_distance_var", "object_misc", "object_description",
                    "data_credits", "data_img_id", "data_img_type", "data_img_release", "data_link"};
            String ORDER_BY = null;

            Cursor c = db.getQueryMainSimple(columns, WHERE, ORDER_BY);

            if (c != null) {
                if (c.moveToFirst()) {

                    //get the data at every column
                    int category_col = c.getColumnIndex("category");
                    int category_var_col = c.getColumnIndex("category_var");
                    int title_col = c.getColumnIndex("title");
                    int title_var_col = c.getColumnIndex("title_var");
                    int object_name_col = c.getColumnIndex("object_name");
                    int object_type_col = c.getColumnIndex("object_type");
                    int object_distance_col = c.getColumnIndex("object_distance");
                    int object_distance_var_col = c.getColumnIndex("object_distance_var");
                    int object_misc_col = c.getColumnIndex("object_misc");
                    int object_description_col = c.getColumnIndex("object_description");
                    int data_credits_col = c.getColumnIndex("data_credits");
                    int data_img_id_col = c.getColumnIndex("data_img_id");
                    int data_img_type_col = c.getColumnIndex("data_img_type");
                    int data_img_release_col = c.getColumnIndex("data_img_release");
                    int data_img_link_col = c.getColumnIndex("data_link");

                    int bookmarked_col = c.getColumnIndex("bookmarked");

                    // If several rows share the id, the values of the last row win.
                    do {
                        //get the data at every column
                        data_category = c.getString(category_col);
                        data_category_var = c.getString(category_var_col);
                        data_title_tmp = c.getString(title_col);
                        data_title_var = c.getString(title_var_col);
                        data_name = c.getString(object_name_col);
                        data_type = c.getString(object_type_col);
                        data_distance = c.getString(object_distance_col);
                        data_distance_var = c.getString(object_distance_var_col);
                        data_misc = c.getString(object_misc_col);
                        data_description = c.getString(object_description_col);
                        data_credits = c.getString(data_credits_col);
                        data_img_id = c.getString(data_img_id_col);
                        data_img_type = c.getString(data_img_type_col);
                        data_img_release = c.getString(data_img_release_col);
                        data_img_link = c.getString(data_img_link_col);

                        data_related_unique = "";

                        if (!data_related_unique.equals("?")) {
                            hasDataRelated = true;
                        }

                        // Only a stored value of exactly 1 counts as bookmarked.
                        int bookmarked = c.getInt(bookmarked_col);
                        if (bookmarked == 1) {
                            bookmark_state_temp = true;
                        }

                    } while (c.moveToNext());

                    data_ok = true;

                }
                c.close();
            }

            // Published before the image download so the text and the related gallery appear while
            // the image is still loading; progress[0] is 0, so the label reads "0%".
            publishProgress(0);

            if (!MainUtl.checkSD().get("readable")) {
                Log.i(TAG, "unable to read memory card !");
            } else {
                File fdir = MainUtl.fdirMdpi;
                if (!fdir.exists()) {
                    fdir.mkdirs();
                }
                imageFile = new File(fdir, nomImg + ".jpg");
                String img_url = "";

                // The preference picks the server folder; both resolutions are saved under
                // fdirMdpi with the same file name.
                boolean hdResolution = appPrefs.getBoolean("hdResolution", false);
                if (hdResolution == true) {
                    img_url = "http://objects.example/data/objects/hdpi";
                } else {
                    img_url = "http://objects.example/data/objects/mdpi";
                }

                String imgX_url = img_url + "/" + nomImg + ".jpg";

                if (imageFile.exists()) {

                    boolean contribUpdated = appPrefs.getBoolean("contributeViews", true);

                    if (contribUpdated) {
                        String data = appPrefs.getString("data_view", "");

                        // Counts a view once per object: ("#" + data) makes every id bounded by
                        // '#' on both sides, so with "a#b#" stored, id "b" matches "#b#" while id
                        // "ab" would not. A new id is appended to "data_view" before the stats
                        // request.
                        if (!data.equals("") && ("#" + data).contains("#" + nomImg + "#")) {
                            // view already counted
                            contribUpdated = false;
                        } else {
                            String data_updated = data + nomImg + "#";
                            SharedPreferences.Editor editorSettings = appPrefs.edit();
                            editorSettings.putString("data_view", data_updated);
                            editorSettings.commit();
                        }
                    }

                    if (contribUpdated == true) {
                        // Opens and closes the stats URL on a separate thread, ignoring the
                        // response; a network error is only logged and does not affect the load.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    String urlSend = "http://objects.example/stats/stats.php?" +
                                            "ErgoSky_feature=view" +
                                            "&" +
                                            "ErgoSky_data_var=" + nomImg;
                                    new URL(urlSend).openStream().close();
                                } catch (Exception e) {
                                    Log.i(TAG, "DEBUG:ergosky stats views");
                                }
                            }
                        }.start();
                    }

                    success = 0;

                } else if (MainUtl.checkSD().get("writeable")) {
                    try {
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    String urlSend = "http://objects.example/stats/stats.php?" +
                                            "ErgoSky_feature=download" +
                                            "&" +
                                            "ErgoSky_data_var=" + nomImg;
                                    new URL(urlSend).openStream().close();
                                } catch (Exception e) {
                                    Log.i(TAG, "DEBUG:ergosky stats");
                                }
                            }
                        }.start();

                        boolean error = DataHelper.dlThumb(imageFile, imgX_url);
                        MainUtl.setLog(TAG, "dlImageTask:dlThumb:" + nomImg + ":" + String.valueOf(error));

                        // dlThumb returns true on failure, giving -1; a successful download gives
                        // 1, which onPostExecute treats like a cached file (0).
                        success = error ? -1 : 1;

                    } catch (Exception e) {
                        Log.i(TAG, "InputStream problem");
                    }
                }

                // The file is decoded only when it is really present, and complete_path is set
                // here so share, zoom and wallpaper point at the new object.
                if ((success == 0 || success == 1) && imageFile.exists()) {
                    // load file here
                    complete_path = imageFile.toString();
                    imgBig = loadLocalFile(imageFile);
                    bmData = imgBig;
                }

            }

            return (long) success;
        }


        /**
         * Shows progress and closes the drawer so the old related gallery is not browsed while the
         * new object loads.
         */
        @Override
        protected void onPreExecute() {
            progressBarData.setVisibility(View.VISIBLE);
            textProgress.setVisibility(View.VISIBLE);
            layoutSlidingNavBar.close();
        }

        /**
         * Runs once per task: data_ok is cleared after use. It starts the related-list task with
         * the source chosen by comingFromHistory, then builds the HTML description from the row.
         * The title always appears; each other field is added only when it is non-null, not empty
         * and not "?".
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {

            textProgress.setText(progress[0] + "%");

            if (data_ok) {
                if (comingFromHistory){
                    executeAsyncTask(new dlDataRelatedTask(), new String[]{"previous_data"});
                } else {
                    executeAsyncTask(new dlDataRelatedTask(), new String[]{"suggested_data"});
                }

                data_ok = false;
                bookmark_state = bookmark_state_temp;


                data_infos_share = "";

                // data_infos_share becomes "Name, Title" when a real name exists, otherwise just
                // the title.
                if (!TextUtils.isEmpty(data_name) && !data_name.equals("?")) {
                    data_infos_share += data_name + ", ";
                }
                data_infos_share += data_title_tmp;
                data_title = data_title_tmp;

                String data_misc_tmp = "";
                String data_img_link_tmp = "";
                String data_name_tmp = "";
                String data_distance_tmp = "";
                String data_type_tmp = "";
                String data_img_release_tmp = "";
                String data_description_tmp = "";
                String data_credits_tmp = "";
                String data_info_tmp = "";

                if (data_misc != null) {
                    if (!data_misc.equals("") && !data_misc.equals("?")) {
                        data_misc_tmp = "<br><br>" + data_misc;
                    }
                }

                if (data_img_link != null) {
                    if (!data_img_link.equals("") && !data_img_link.equals("?")) {
                        // The link is written both as the href and as the visible text;
                        // LinkMovementMethod below makes it clickable.
                        data_img_link_tmp = "<br><br><b>" + "Link" + "</b>: " + "<a href='" + data_img_link + "'>" + data_img_link + "</a>";
                    }
                }

                object_name = "";
                if (data_name != null) {

                    if (!data_name.equals("") && !data_name.equals("?")) {
                        data_name_tmp = "<br>" + "<b>Name</b>: " + data_name;
                        object_name = data_name;
                    }
                }

                if (data_distance != null) {
                    if (!data_distance.equals("") && !data_distance.equals("?")) {
                        data_distance_tmp = "<br>" + "<b>Distance</b>: " + data_distance;
                    }
                }

                if (data_type != null) {
                    if (!data_type.equals("") && !data_type.equals("?")) {
                        data_type_tmp = "<br>" + "<b>Type</b>: " + data_type;
                    }
                }

                if (data_img_release != null) {
                    if (!data_img_release.equals("") && !data_img_release.equals("?")) {
                        data_img_release_tmp = "<br>" + "<b>Release date</b>: " + data_img_release;
                    }
                }

                if (data_description != null) {
                    if (!data_description.equals("") && !data_description.equals("?")) {
                        data_description_tmp = "<br>" + "<b>Description</b>: " + data_description;
                    }
                }

                data_description_tmp += data_misc_tmp;

                if (data_credits != null) {
                    if (!data_credits.equals("") && !data_credits.equals("?")) {
                        data_credits_tmp = "<br><br>" + "<b>Credits</b>: " + data_credits;
                    }
                }

                data_info_tmp = "<br>" + "<b>Title</b>: " + data_title_tmp;

                data_infos = data_info_tmp + data_name_tmp + data_distance_tmp + data_type_tmp + data_img_release_tmp + data_description_tmp + data_credits_tmp + data_img_link_tmp;

                try {
                    // '#' in stored text is treated as a line break; replaceAll takes a regex, but
                    // '#' has no special meaning in one.
                    data_infos = data_infos.replaceAll("#", "<br>");
                } catch (Exception e){}

                textDescription.setText(Html.fromHtml(data_infos + "<br/><br/><br/>"));
                textDescription.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        @Override
        protected void onPostExecute(Long success) {

            progressBarData.setVisibility(View.GONE);
            textProgress.setVisibility(View.GONE);
            boolean error = false;


            // Both cached (0) and freshly downloaded (1) images are shown full size with
            // CENTER_CROP; a new PhotoViewAttacher is made for each load.
            if (success == 0 || success == 1) {

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
                imgData.setLayoutParams(params);
                imgData.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imgData.setImageBitmap(imgBig);
                rLayoutImgData.setVisibility(View.VISIBLE);
                layoutTools.setVisibility(View.VISIBLE);
                layoutSlidingNavBar.setVisibility(View.VISIBLE);
                mAttacher = new PhotoViewAttacher(imgData);

                // UPDATE UI

                svDetails.smoothScrollTo(0,0);

                try {
                    // The star icon follows bookmark_state, which onProgressUpdate copied from the
                    // row earlier in this task.
                    if (bookmark_state) {
                        btnBookmark.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.star_big_on));
                    } else {
                        btnBookmark.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.star_big_off));
                    }
                } catch (Exception e){}


            } else {
                error = true;
                // success stays -1 on every failure path of doInBackground, so each failed load
                // shows this toast before the image area is hidden.
                if (success == -1) {
                    Toast.makeText(getActivity(), getString(R.string.error_retrieving_data), Toast.LENGTH_SHORT).show();
                }
            }

            if (error) {
                rLayoutImgData.setVisibility(View.INVISIBLE);
                layoutTools.setVisibility(View.GONE);
            }
        }


    }


    /**
     * Loads the list of related objects and shows it in the gallery
     */
    private class dlDataRelatedTask extends AsyncTask<String, Integer, Long> {

        /**
         * Source name passed by the caller: "suggested_data", "previous_data",
         * "data_related_gallery" or "related_data"; a swipe overrides it.
         */
        private String data_type = "";
        private String WHERE = null;
        private String ORDER_BY = null;
        /**
         * At most 1000 related rows are loaded.
         */
        private String LIMIT = String.valueOf(1000);
        private ArrayList<String> arrayList_data_related_temp = null;
        private ArrayList<String> arrayList_data_infos_related_temp = null;
        /**
         * Set only by a swipe rebuild; onPostExecute uses it to tell that rebuild from other
         * sources.
         */
        private ArrayList<String> swipe_order = null;
        private boolean data_ok = false;

        @Override
        protected Long doInBackground(String... dataParam) {

            // The filter starts as the current id alone; a source that yields nothing leaves that
            // filter in place.
            data_type = dataParam[0];
            checkDB();
            String tmpWHERE = "title_var=" + quoteSql(img_data_var);
            ORDER_BY = null;

            MainUtl.setLog("dlDataRelatedTask - data type " + data_type + "/" + comingFromSwipe + "/" + comingFromHistory);

            // A swipe rebuilds the same list that the arrow buttons stored in
            // "swipe_data_related", in its stored order. The conditions are grouped five at a time
            // and the groups are joined with OR.
            if (comingFromSwipe) {
                // Rebuilds the stored list. Seven ids a to g give "(a OR b OR c OR d OR e) OR (f
                // OR g)", each as a title_var condition: the first group closes when the counter
                // reaches 5, and the leftover pair is appended after the loop. With exactly 5 or
                // 10 ids the counter ends at 0, so no empty trailing group is added.
                String data_related_tmp = appPrefs.getString("swipe_data_related", "");
                ArrayList<String> array_list_tmp = getArrayListFromString(data_related_tmp);
                int counter = 0;
                int global_counter = 0;
                String group_query = "";

                if (array_list_tmp != null) {
                    int size = array_list_tmp.size();
                    for (int i = 0; i < size; i++) {
                        if (counter == 0) {
                            group_query = "title_var=" + quoteSql(array_list_tmp.get(i));
                        } else {
                            group_query += " OR title_var=" + quoteSql(array_list_tmp.get(i));
                        }
                        counter++;

                        // conditions are grouped by 5
                        if (counter % 5 == 0) {
                            if (global_counter == 0) {
                                tmpWHERE = "(" + group_query + ")";
                            } else {
                                tmpWHERE += " OR (" + group_query + ")";
                            }
                            counter = 0;
                            group_query = "";
                            global_counter++;
                        }
                    }

                    if (counter % 5 != 0) {
                        if (global_counter == 0) {
                            tmpWHERE = "(" + group_query + ")";
                        } else {
                            tmpWHERE += " OR (" + group_query + ")";
                        }
                    }
                    swipe_order = array_list_tmp;
                }

                // Cleared here so only the load triggered by an arrow button uses the stored list.
                comingFromSwipe = false;

            } else if (data_type.equals("data_related_gallery")) {
                // Each '#'-separated id of the gallery list becomes one title_var condition joined
                // with OR.
                if (!data_related_gallery.equals("")) {
                    String[] data_related_list = data_related_gallery.split("#");

                    if (data_related_list != null) {
                        int size = data_related_list.length;
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                if (i == 0) {
                                    tmpWHERE = "title_var=" + quoteSql(data_related_list[0]);
                                } else {
                                    tmpWHERE += " OR " + "title_var=" + quoteSql(data_related_list[i]);
                                }

                            }
                        }
                    }
                }
            } else if (data_type.equals("previous_data")) {
                // The newest-first list that updatePreviousRelated prepends to; it already holds
                // the current id.
                String data_list_previous_related = appPrefs.getString("data_list_previous_related", "");
                arrayList_data_previous_related = getArrayListFromString(data_list_previous_related);

                if (arrayList_data_previous_related != null) {
                    int size = arrayList_data_previous_related.size();
                    for (int i = 0; i < size; i++) {
                        if (i == 0) {
                            tmpWHERE = "title_var=" + quoteSql(arrayList_data_previous_related.get(0));
                        } else {
                            tmpWHERE += " OR " + "title_var=" + quoteSql(arrayList_data_previous_related.get(i));
                        }
                    }
                }
            } else if (data_type.equals("suggested_data")) {
                // Uses the ranked filter and CASE order from getDataFromQuery for the shown id.
                customQuery q = getDataFromQuery(img_data_var);
                // null means the id has no "_", and an empty req that no row matched (every word
                // of the id is shorter than 3 letters). The filter then stays on the current id only.
                if (q != null && !q.req.equals("")){
                    tmpWHERE = q.req;
                    ORDER_BY = q.order_req;
                }
            } else if (data_type.equals("related_data")) {
                // Selects rows whose object_related equals data_related_unique.
                tmpWHERE = "object_related=" + quoteSql(data_related_unique);
            }

            if (tmpWHERE != null) {
                // Wrapping the source filter in parentheses makes the exclusion apply to every OR
                // branch: "(A OR B) AND (category_var NOT LIKE ...)".
                tmpWHERE = "(" + tmpWHERE + ")" + " AND (category_var NOT LIKE '%details_data%')";
            }
            WHERE = tmpWHERE;

            String[] columns = new String[]{"title", "title_var"};
            Cursor c = db.getQueryMainSimple(columns, WHERE, ORDER_BY, LIMIT);
            if (c != null) {
                if (c.moveToFirst()) {

                    // New lists are made only when a row exists, so an empty result leaves both
                    // temporary lists null.
                    arrayList_data_related_temp = new ArrayList<String>();
                    arrayList_data_infos_related_temp = new ArrayList<String>();
                    //get the data at every column
                    int title_col = c.getColumnIndex("title");
                    int title_var_col = c.getColumnIndex("title_var");

                    do {

                        String title_var = c.getString(title_var_col);
                        arrayList_data_related_temp.add(title_var);
                        String object_infos_related = c.getString(title_col);
                        arrayList_data_infos_related_temp.add(object_infos_related);

                    } while (c.moveToNext());

                    // position_data_related points into the stored list, so its order is kept.
                    if (swipe_order != null) {
                        // The query returns rows in database order, so the stored order is
                        // restored: stored [c, a, b] with rows a, b, c gives [c, a, b]. Ids that
                        // no longer match are dropped.
                        ArrayList<String> related = new ArrayList<String>();
                        ArrayList<String> infos = new ArrayList<String>();
                        for (String data_var : swipe_order) {
                            int index = arrayList_data_related_temp.indexOf(data_var);
                            if (index != -1) {
                                related.add(data_var);
                                infos.add(arrayList_data_infos_related_temp.get(index));
                            }
                        }
                        arrayList_data_related_temp = related;
                        arrayList_data_infos_related_temp = infos;
                    }
                }
                //ensure to close Cursor
                c.close();
            }

            return (long) 0;

        }

        @Override
        protected void onPreExecute() {
            // Setting the stop flag ends a running dlThumbnailTask before the lists it walks are
            // replaced.
            progressBarData.setVisibility(View.VISIBLE);
            textProgress.setVisibility(View.VISIBLE);
            stopDownload = true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long success) {

            progressBarData.setVisibility(View.GONE);
            textProgress.setVisibility(View.GONE);

            if (success == 0) {

                // Replaced even when the query found nothing, in which case both become null: the
                // gallery empties and the arrow navigation buttons do nothing.
                arrayList_data_related = arrayList_data_related_temp;
                arrayList_data_infos_related = arrayList_data_infos_related_temp;
                // a list built other than by a swipe: the arrow buttons start from the shown object
                if (swipe_order == null && arrayList_data_related != null) {
                    // indexOf gives -1 when the shown id is not in the new list; btnNavForward
                    // then moves to index 0 and btnNavBackward to size - 2.
                    appPrefs.edit().putInt("position_data_related", arrayList_data_related.indexOf(img_data_var)).commit();
                }

                // Detaching and reattaching the adapter, then notifying it, makes the gallery
                // rebuild its views for the new list instead of reusing the old selection and
                // children.
                relatedDataGallery.setVisibility(View.GONE);
                relatedDataGallery.setAdapter(null);
                relatedDataGallery.setVisibility(View.VISIBLE);
                relatedDataGallery.setAdapter(imgRelatedAdapter);
                imgRelatedAdapter.notifyDataSetInvalidated();
                imgRelatedAdapter.notifyDataSetChanged();
                relatedDataGallery.invalidate();

                layoutSlidingNavBar.setVisibility(View.VISIBLE);

                // The drawer is opened right away only for a gallery list passed in; other sources
                // open it when the thumbnail pass ends.
                if (data_type.equals("data_related_gallery")){
                    layoutSlidingNavBar.open();
                }

                // Cleared only now, after the lists are swapped, so the new thumbnail pass is not
                // stopped by the flag this task set in onPreExecute.
                stopDownload = false;
                executeAsyncTask(new dlThumbnailTask(), new String[]{""});


            }
        }

    }

    /**
     * Prepends the id to "data_list_previous_related": with "b#a#" stored and id c, the value
     * becomes "c#b#a#". The return value is always 0.
     */
    int updatePreviousRelated(String img_data_var){
        String data_list_previous_related = appPrefs.getString("data_list_previous_related", "");

        data_list_previous_related = img_data_var + "#" + data_list_previous_related;
        SharedPreferences.Editor editorSettings = appPrefs.edit();
        editorSettings.putString("data_list_previous_related", data_list_previous_related);
        editorSettings.commit();

        return 0;
    }

    /**
     * Result of getDataFromQuery; an empty req means no ranked match, and callers then keep their
     * default filter.
     */
    public class customQuery {
        public String req = "";
        public String order_req = "";
    }

    /**
     * Wraps the value in single quotes and doubles any quote inside, so O'Neil becomes 'O''Neil';
     * a null value becomes the text 'null'.
     */
    private static String quoteSql(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Joins entries with a trailing '#', so [a, b] gives "a#b#", the format getArrayListFromString
     * reads back.
     */
    String getStringFromArrayList (ArrayList<String> array) {
        String ret = "";
        for (String s : array) {
            ret += s + "#";
        }
        return ret;
    }

    /**
     * String.split drops trailing empty strings, so "a#b#" gives [a, b]; a list is always
     * returned, and for "" it holds one empty entry.
     */
    ArrayList<String> getArrayListFromString (String array){
        ArrayList<String> ret = null;
        String[] array_tmp = array.split("#");

        if (array_tmp != null) {
            ret = new ArrayList<String>();
            for (String n: array_tmp) {
                ret.add(n);
            }
        }

        return ret;
    }

    /**
     * Displays data related thumbnails
     */
    public class imgAdapterDataRelated extends BaseAdapter {

        /**
         * 100 dp converted to pixels for the current density, for example 200 px at density 2.0;
         * each thumbnail is a square of this size.
         */
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                getResources().getDisplayMetrics());
        private Context ctx;
        private int imageBackground;

        public imgAdapterDataRelated(Context c) {
            ctx = c;
        }
        /**
         * The count is read from the fragment's field on each call, so replacing that field and
         * notifying the adapter is enough to change what the gallery shows.
         */
        public int getCount() {
            int size = 0;
            if (arrayList_data_related != null) {
                size = arrayList_data_related.size();
            }
            return size;

        }
        /**
         * Returns the position itself; callers look up the id in arrayList_data_related.
         */
        public Object getItem(int i) {
            return i;
        }
        public long getItemId(int i) {
            return i;
        }
        public View getView(int i, View view, ViewGroup vG) {

            ImageView thumb = null;

            if (view == null) {
                thumb = new ImageView(ctx);
                thumb.setTag(thumb);
            } else {
                thumb = (ImageView) view.getTag();
            }

            try {
                File imgFile;

                String img_page = arrayList_data_related.get(i);
                imgFile = new File(MainUtl.fdirLdpi, img_page + ".jpg");

                mImageLoader.displayImage("file://" + imgFile.toString(), thumb, uil_options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {


                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }

                });

                thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                thumb.setLayoutParams(new Gallery.LayoutParams(px, px));
                thumb.setBackgroundColor(Color.TRANSPARENT);

            } catch (Exception e) {
                Log.i(TAG, "#############Debug problem related data:" + e.toString());
            }

            return thumb;
        }

    }

    /**
     * Downloads one ldpi thumbnail to the given path. dataParam[0] is the id and dataParam[1] the
     * target file; onPostExecute refreshes the gallery and releases its slot in TASKS_NUMBER.
     */
    private class dlThumbTask extends AsyncTask<String, Integer, Long> {

        private int error_type = 0;

        @Override
        protected Long doInBackground(String... dataParam) {

            String picture_name = dataParam[0];
            String complete_path = dataParam[1];
            // Counted at the start of the background work and released in onPostExecute, so
            // dlThumbnailTask sees how many single downloads are still open.
            TASKS_NUMBER++;

            // try to download candidate

            File imgFile = new File(complete_path);
            String imgUrl = "http://objects.example/data/objects/ldpi/" + picture_name + ".jpg";

            // dlThumb returns true on failure, which is recorded as error_type 1.
            boolean error = DataHelper.dlThumb(imgFile, imgUrl);
            if (error) {
                error_type = 1;
            }

            return (long) error_type;

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long success) {

            imgRelatedAdapter.notifyDataSetChanged();

            TASKS_NUMBER--;
            // Floor at 0 so the count cannot go negative.
            if (TASKS_NUMBER < 0) {
                TASKS_NUMBER = 0;
            }
        }

    }

    /**
     * Walks the related ids and makes sure each ldpi thumbnail is on disk. Even indexes go to a
     * parallel dlThumbTask while no more than 20 are open; odd indexes, and even ones once that
     * limit is passed, are downloaded inline by getThumbnail. For 5 items, 0, 2 and 4 go to tasks
     * and 1 and 3 are fetched here.
     */
    private class dlThumbnailTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
            progressBarData.setVisibility(View.VISIBLE);

        }

        @Override
        protected Long doInBackground(String... params) {
            long ret = 0;
            int i;
            String nom_image;

            if (arrayList_data_related == null) {
                return ret;
            }

            int count_list = arrayList_data_related.size();

            for (i=0; i<count_list; i++) {
                // Checked before each item so a newer related list or onDestroy can stop the pass;
                // the result is then -2.
                if (stopDownload) {
                    return (long) -2;
                }

                // The size is read again each round because dlDataRelatedTask may swap the list on
                // the UI thread while this loop runs.
                count_list = arrayList_data_related.size();
                if (i < count_list) {
                    nom_image = arrayList_data_related.get(i);

                    if (i % 2 == 0) {
                        if (TASKS_NUMBER <= 20) {
                            getThumbnailCheckThreaded(nom_image);
                        } else {
                            // try to download sequential
                            getThumbnail(nom_image, false, false);
                        }
                    } else {
                        // try to download sequential
                        getThumbnail(nom_image, false, false);
                    }

                    // Refreshes the gallery at items 0, 20, 40 and so on, so thumbnails appear as
                    // they arrive without a refresh per item.
                    if (i % 20 == 0) {
                        publishProgress(0);
                    }
                }

            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            imgRelatedAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Long success) {

            // Runs after a stopped pass (-2) as well, so the drawer opens in both cases.
            progressBarData.setVisibility(View.GONE);
            imgRelatedAdapter.notifyDataSetChanged();
            layoutSlidingNavBar.open();

            if (success == -2) {
                MainUtl.setLog("result => " + success);
            }
        }



    }

    /**
     * Dialog wrapper for launchViewArtwork: setRoot must be called before the dialog is shown,
     * because onCreateDialog uses that view as the dialog's content.
     */
    public static class CustomDialogFragment extends DialogFragment {

        View root = null;

        public void setRoot(View root) {
            this.root = root;
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();
            if (dialog != null && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A title-less dialog with a transparent background filling the window. It goes
            // fullscreen unless "mainFullscreen" is switched off (missing key reads as true); it
            // reads the static appPrefs, so a main_details view must have been created first.
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(root);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


            //Full screen mode
            if (appPrefs.getBoolean("mainFullscreen", true) == true) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }

            return dialog;
        }

    }

    /**
     * Logs a UI event to the analytics services
     */
    public void sendTrackerEvent(String action, String category, String label, long value) {

        // Both analytics calls are skipped when "sendStats" is off (missing key reads as true).
        // The event sent through sendStats joins the prefix and action without a separator: action
        // "click" gives the item id "main_details_ergoskyclick". The Answers event is named by the
        // bare action and carries category, label and value as attributes.
        if (appPrefs.getBoolean("sendStats", true) == true) {

            sendStats("main_details_ergosky"+action, category, label);

            if (Answers.getInstance() != null){
                Answers.getInstance().logCustom(new CustomEvent(action)
                                .putCustomAttribute("action", category)
                                .putCustomAttribute("label", label)
                                .putCustomAttribute("value", value)
                );
            }
        }

    }

    /**
     * Logs a SELECT_CONTENT event, with the action as item id, the category as item name and the
     * label as content type; it checks "sendStats" again, so direct callers are gated too.
     */
    private void sendStats(String action, String category, String label){

        if (appPrefs.getBoolean("sendStats", true) == true) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, category);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, label);

            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }

    }

}
