package com.velvoria.ergosky;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velvoria.ergosky.util.MainUtl;

/**
 * Hosts main_overview (tab 0, the grid) and main_details (tab 1, one object) in a ViewPager.
 * Each fragment reports its tag from onCreateView so the other can find it. Opened from the widget
 * (extra intent_from = "widget"), it starts on tab 1; main_details reads img_data_var from the
 * intent itself. The options menu reaches main_overview's menus and dialogs.
 */
public class main_pager extends AppCompatActivity {

    private static final String TAG = main_pager.class.getSimpleName();

    private static final int MENU_OBJECTS = Menu.FIRST;
    private static final int MENU_HISTORY = Menu.FIRST + 1;
    private static final int MENU_STATS = Menu.FIRST + 2;
    private static final int MENU_GRID = Menu.FIRST + 3;
    private static final int MENU_SELECTION = Menu.FIRST + 4;
    private static final int MENU_SHARE_APP = Menu.FIRST + 5;
    private static final int MENU_SETTINGS = Menu.FIRST + 6;

    /**
     * The running pager, for the static selectTabData. Cleared in onDestroy.
     */
    private static main_pager currentPager = null;

    private ViewPager viewPager = null;

    private String tabFragmentMain = null;
    private String tabFragmentDetails = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_pager);

        currentPager = this;

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && "widget".equals(bundle.getString("intent_from"))) {
            MainUtl.setLog(TAG, "opened from widget:" + bundle.getString("img_data_var"));
            viewPager.setCurrentItem(1, false);
        }
    }

    @Override
    protected void onDestroy() {
        if (currentPager == this) {
            currentPager = null;
        }
        super.onDestroy();
    }

    public void setTabFragmentMain(String tag) {
        tabFragmentMain = tag;
    }

    public void setTabFragmentDetails(String tag) {
        tabFragmentDetails = tag;
    }

    public String getTabFragmentDetails() {
        return tabFragmentDetails;
    }

    /**
     * Switches the pager to tab. The caller (main_overview.showDetails) has already loaded data_var
     * into main_details; when main_details has no view yet, the id goes to "data_from_main_pager",
     * which its onCreateView reads. req has no place to go there and is not used.
     */
    public static void selectTabData(int tab, String req, String data_var) {
        main_pager pager = currentPager;
        if (pager == null || pager.viewPager == null) {
            return;
        }

        Fragment details = null;
        if (pager.tabFragmentDetails != null) {
            details = pager.getSupportFragmentManager().findFragmentByTag(pager.tabFragmentDetails);
        }
        if (tab == 1 && data_var != null && (details == null || details.getView() == null)) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(pager);
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putString("data_from_main_pager", data_var);
            editor.commit();
        }

        pager.viewPager.setCurrentItem(tab);
    }

    //=====================================
    // menu
    //=====================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, MENU_OBJECTS, 0, getString(R.string.objects)).setIcon(R.drawable.icon_object);
        menu.add(0, MENU_HISTORY, 0, getString(R.string.history_previous)).setIcon(R.drawable.icon_history);
        menu.add(0, MENU_STATS, 0, getString(R.string.stats_popular)).setIcon(R.drawable.icon_stats);
        menu.add(0, MENU_GRID, 0, getString(R.string.grid_size)).setIcon(android.R.drawable.ic_menu_crop);
        menu.add(0, MENU_SELECTION, 0, getString(R.string.multiple_selection)).setIcon(R.drawable.checkbox_off_background);
        menu.add(0, MENU_SHARE_APP, 0, getString(R.string.share_app)).setIcon(android.R.drawable.ic_menu_share);
        menu.add(0, MENU_SETTINGS, 0, getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        main_overview overview = null;
        if (tabFragmentMain != null) {
            overview = (main_overview) getSupportFragmentManager().findFragmentByTag(tabFragmentMain);
        }
        if (overview == null || overview.getView() == null) {
            return super.onOptionsItemSelected(item);
        }

        // The menus act on the grid and anchor their popups there, so tab 0 comes to the front.
        viewPager.setCurrentItem(0, false);
        View anchor = overview.getView();

        switch (item.getItemId()) {
            case MENU_OBJECTS:
                overview.launchQuickActionObjects();
                return true;
            case MENU_HISTORY:
                overview.launchQuickActionHistoryObjects();
                return true;
            case MENU_STATS:
                overview.launchQuickActionMisc();
                return true;
            case MENU_GRID:
                overview.showDialog(overview.DIALOG_MANAGE_GRID);
                return true;
            case MENU_SELECTION:
                overview.launchQuickActionSelectedOptions(anchor);
                return true;
            case MENU_SHARE_APP:
                overview.launchShareApp();
                return true;
            case MENU_SETTINGS:
                overview.launchQuickActionSettings(anchor);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Tab 0 the grid, tab 1 the details. FragmentPagerAdapter tags them itself.
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new main_overview();
            }
            return new main_details();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
