package com.velvoria.ergosky;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Configuration screen for one widget. Its per-widget keys are read by appWidget and removed in
 * appWidget.onDeleted.
 */
public class preferences_widget extends PreferenceActivity {
	
	ListPreference listeTimePref;
	SharedPreferences prefs;
	
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// nullify the result... you must test for the config successfully completed  
	      setResult(RESULT_CANCELED);

		// Add preferences from xml file
		addPreferencesFromResource(R.xml.prefs_widget);
		
		// get the time preference
		listeTimePref = (ListPreference) findPreference("widget_time");
		
		// Find the widget id from the intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID,   AppWidgetManager.INVALID_APPWIDGET_ID);
		} 
		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() does not end onCreate; the rest still runs with the invalid id.
			finish();
		}

		// Load the widget preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		updateWidgetDefaultPrefs();
	}

	
	@Override
	public void onBackPressed() {
		// Prefs are saved before confirm so the onUpdate it triggers reads the new interval.
		updateWidgetPrefs();
		confirm();
		super.onBackPressed();
	}
	
	/******************************************************************
	  *  Update widget selected prefs
	  */
	  private void updateWidgetPrefs() {
	    final SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("widget_" + mAppWidgetId + "_time", listeTimePref.getValue());
	    // Copies the shared setWallPaper and bookmarksOnly values into this widget's own keys.
	    editor.putBoolean("widget_" + mAppWidgetId + "_setWallPaper", prefs.getBoolean("setWallPaper", false));
	    editor.putBoolean("widget_" + mAppWidgetId + "_bookmarksOnly", prefs.getBoolean("bookmarksOnly", false)); 
	    editor.commit();
	  }
	  
	  
	  /******************************************************************
	   * Set the default prefs in case they are null
	   */
	  private void updateWidgetDefaultPrefs(){
		  
		  if ( prefs.contains("widget_"+mAppWidgetId+"_time")) {
			  listeTimePref.setValue(prefs.getString("widget_" + mAppWidgetId + "_time", ""));
		  } else{
			  // Same "60" minutes default that appWidget uses.
			  listeTimePref.setValue("60");
		  }
		      
	  }

	  /******************************************************************
	   * Refresh the widget, return the result and reschedule its updates
	   */
	  private void confirm() {
		  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		  RemoteViews refresh = new RemoteViews(getPackageName(), R.layout.layout_widget);
		  appWidgetManager.updateAppWidget(mAppWidgetId, refresh);

		  Intent i = new Intent(this, appWidget.class);
		  i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  i.setData(Uri.withAppendedPath(Uri.parse("imgwidget://widget/id/"), String.valueOf(mAppWidgetId)));

		  i.setAction("app.intent.action.ALARM_UPDATE");

		  // Replaces the RESULT_CANCELED set in onCreate; the result carries the widget id.
		  setResult(RESULT_OK, i);

		  appWidget mImageWidget = new appWidget();
		  // Runs onUpdate directly, which restarts UpdateService and reschedules this widget's
		  // alarm. The equal PendingIntent replaces the old interval.
		  mImageWidget.onUpdate(this, AppWidgetManager.getInstance(this), new int[] {mAppWidgetId} );

		  finish();
	  }
	  
	  
}
