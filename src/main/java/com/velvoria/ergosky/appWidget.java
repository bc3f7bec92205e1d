/*
 * Home-screen widget receiver that keeps each widget instance refreshed through UpdateService and
 * attaches its tap actions. onUpdate starts the service once for each widget and schedules a
 * repeating alarm whose broadcast comes back to this class as "app.intent.action.ALARM_UPDATE".
 * onReceive routes that action and the other custom actions to small helpers, which either start
 * the service again or rebuild the widget's RemoteViews with click PendingIntents. Per-widget
 * settings live in the default SharedPreferences under "widget_<id>_…" keys; the alarm interval is
 * read from them here, and onDeleted removes them.
 */
package com.velvoria.ergosky;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

public class appWidget extends AppWidgetProvider  {
	private static final String TAG = "widget";

	/**
	 * Static because the framework creates a fresh receiver object for each broadcast, so the
	 * adapter opened in onEnabled can only be reached again in onDisabled through a class-level
	 * field.
	 */
	private static DBAdapter db = null;
	private int default_duration = 3600;
	private int default_duration_test = 60*60;
	private PendingIntent service = null;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {	   

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    for (int widgetId : appWidgetIds) {
	      
	      // Starts a refresh right away, since the first alarm only fires one full interval after
	      // scheduling.
	      Intent intentUpdate = new Intent(context.getApplicationContext(), UpdateService.class);
	      intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	      intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,  new int[] { widgetId });
    	  context.startService(intentUpdate);
	      	
	      Intent intentAlarm = new Intent(context, appWidget.class);
	      intentAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      intentAlarm.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,  new int[] { widgetId });
	      intentAlarm.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	      // PendingIntent matching ignores extras but compares action, data and component, so this
	      // per-widget URI plus the widget id as request code keeps one widget's alarm from
	      // overwriting another's under FLAG_UPDATE_CURRENT.
	      intentAlarm.setData(Uri.withAppendedPath(Uri.parse("imgwidget://widget/id/"), String.valueOf(widgetId)));
	      intentAlarm.setAction("app.intent.action.ALARM_UPDATE");
	      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
	      
	      // The interval is stored as a string of minutes; "60" is also the value the preferences
	      // screen shows when the widget has none yet.
	      String widget_time = prefs.getString("widget_" + widgetId + "_time", "60");
	      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	      // Minutes to milliseconds: the default "60" gives 1000 * 60 * 60 = 3,600,000 ms and "15"
	      // gives 900,000 ms, computed in long because Long.valueOf yields a Long. A non-numeric
	      // stored value makes Long.valueOf throw NumberFormatException.
	      long interval = 1000 * 60 * Long.valueOf(widget_time);
	      // ELAPSED_REALTIME counts from boot but does not wake the device, so an alarm due during
	      // sleep is delivered at the next wake; setRepeating replaces any earlier alarm with a
	      // matching PendingIntent.
	      alarmManager.setRepeating( AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, pendingIntent);

	    }

	    super.onUpdate(context, appWidgetManager, appWidgetIds);
	  
	}
	
	
  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
    try { 	
			// Opened when the first widget is added and shared through the static field; any
			// failure is only logged and the method returns normally.
			db = new DBAdapter(context);
			db.open();
		}
		catch(Exception e) {Log.i(TAG, "####### DB Error 298:"+e.toString());}    
	 
  }

  @Override
  public void onDisabled(Context context) {
	  try {    
			// The null check covers onEnabled never having run or having failed before the adapter
			// was assigned.
			if (db != null) { db.close(); }
		}
		catch(Exception e) {Log.i(TAG, "####### DB Error 298 disabled:"+e.toString());} 
 	
		
	  	Intent intent = new Intent(context, appWidget.class);
	  	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Cancel only matches an alarm built from this exact intent with request code 0; the
		// per-widget alarms from onUpdate are cancelled in onDeleted.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		super.onDisabled(context);

    
  }

  @Override
  public void onDeleted(Context context, final int[] appWidgetIds) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int i: appWidgetIds) {
            editor.remove("widget_" + i + "_time");
            editor.remove("widget_" + i + "_setWallPaper");
            editor.remove("widget_" + i + "_bookmarksOnly");
            
            // Remove alarm timer
            Intent intentAlarm = new Intent(context , appWidget.class);
		    	intentAlarm.setAction("app.intent.action.ALARM_UPDATE");
		    	intentAlarm.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
		      intentAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		      intentAlarm.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,  new int[] { i });
		      // Action, data URI and request code repeat the ones built in onUpdate so that cancel
		      // finds the same PendingIntent; the extras and flags play no part in that match.
		      intentAlarm.setData(Uri.withAppendedPath(Uri.parse("imgwidget://widget/id/"), String.valueOf(i)));
		      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);		      
		      alarmManager.cancel(pendingIntent);

        	editor.commit();
        }
    	
        super.onDeleted(context, appWidgetIds);
  }
	
	/***** Updates when receiving action. Function onReceive() is called for each broadcast
	 * Add listeners for UPDATE intent **********/
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only broadcasts carrying a single EXTRA_APPWIDGET_ID are handled, and super is not
		// called, so any broadcast without that extra is ignored; once the id is present the
		// action must be non-null.
		final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
			if(intent.getAction().equals("app.intent.action.CHANGE_PICTURE")){
				updateWidgetButtonListener(context, appWidgetId);
			}
			else if(intent.getAction().equals("app.intent.action.SETTINGS")){
				updateWidgetOptionsListener(context, appWidgetId);
			}
			else if(intent.getAction().equals("app.intent.action.ALARM_UPDATE")){
			updateAlarmListener(context, appWidgetId);
			}
			else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))
			{
				// The click handlers are rebuilt first, then the service is started to fetch fresh
				// content.
				updateListener(context, appWidgetId);
				updateAlarmListener(context, appWidgetId);
			}
			else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
			{
				updateListener(context, appWidgetId);
		        updateAlarmListener(context, appWidgetId);
			}
			else if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction()))
			{
        			// Passes a one-element array to onDeleted, which clears that widget's settings
        			// and cancels its alarm.
        			onDeleted(context, new int[] { appWidgetId });
			}
		} 

	}//eo onReceive
	
	
	private void updateWidgetButtonListener(Context context, int appWidgetId){
		// Unlike onUpdate, only the one-element EXTRA_APPWIDGET_IDS array is sent, without
		// EXTRA_APPWIDGET_ID.
		Intent intentUpdate = new Intent(context.getApplicationContext(), UpdateService.class);
		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
	  	context.startService(intentUpdate);
	}
	
	private void updateListener(Context context, int appWidgetId){
		// Build button pending intent
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget); 
	    // updateAppWidget replaces the widget's whole remote layout, so all three click targets
	    // are attached to one RemoteViews before the single push.
	    views.setOnClickPendingIntent(R.id.txtTitle, buildButtonPendingIntent(context, views, appWidgetId));
	    views.setOnClickPendingIntent(R.id.widget_image, buildImagePendingIntent(context, views, appWidgetId));
	    views.setOnClickPendingIntent(R.id.widget_options, buildOptionsPendingIntent(context, views, appWidgetId));
	    pushWidgetUpdate(context, views, appWidgetId); 
	}
	
	private void updateAlarmListener(Context context, int appWidgetId){
		Intent intentUpdate = new Intent(context.getApplicationContext(), UpdateService.class);
		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		context.startService(intentUpdate);
	}
	
	private static void updateWidgetPictureListener(Context context, int appWidgetId){
		// Build the intent to open the image
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
		views.setOnClickPendingIntent(R.id.widget_image, buildImagePendingIntent(context, views, appWidgetId));
		// Push the updated layout
		pushWidgetUpdate(context, views, appWidgetId);
	}
	
	private void updateWidgetOptionsListener(Context context, int appWidgetId){
		// Build the intent to call the options activity
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget); 
		// Same pattern as updateWidgetPictureListener, but only the options click is attached to
		// the pushed layout.
		views.setOnClickPendingIntent(R.id.widget_options, buildOptionsPendingIntent(context, views, appWidgetId));
		// Push the updated layout
		pushWidgetUpdate(context, views, appWidgetId);
	}
	
	
	/*********************************************************
	 * 
	 *  PENDING INTENT BUILDERS
	 *  
	 ***********************************************************/
	
	public static PendingIntent buildOptionsPendingIntent(Context context, RemoteViews views, int id) {
		// On click => open the widget preferences
		Intent optionsIntent = new Intent(context, preferences_widget.class);
		optionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		optionsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		optionsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,  new int[] { id });
		// Using the widget id as request code gives each widget its own settings PendingIntent,
		// whose extras FLAG_UPDATE_CURRENT refreshes on each rebuild.
		return PendingIntent.getActivity(context, id, optionsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static PendingIntent buildImagePendingIntent(Context context, RemoteViews views, int id) {
		// get image data variable
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Per-widget value under "widgetImgVar_<id>", or an empty string when none is stored; it
		// is forwarded to main_pager as "img_data_var".
		String imgdata_var = prefs.getString("widgetImgVar_"+ String.valueOf(id), "");
		
		// put image data variable in bundle  
		Bundle bundle = new Bundle();
		bundle.putString("feature", "widget");
		bundle.putString("img_data_var", imgdata_var);
		bundle.putString("intent_from", "widget");
				
		// On click => open activity main_pager
		Intent articleIntent = new Intent(context, main_pager.class);
		articleIntent.putExtras(bundle);
		articleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		articleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	    articleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,  new int[] { id });	    
		// Same request code as the options intent, but PendingIntents for different components do
		// not match, so both coexist; FLAG_UPDATE_CURRENT swaps in the current "img_data_var" on
		// every rebuild.
		return PendingIntent.getActivity(context, id, articleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static PendingIntent buildButtonPendingIntent(Context context, RemoteViews views, int id) {
	  	
		Intent intent = new Intent(context.getApplicationContext(), UpdateService.class);
	  	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,  new int[] { id });
		// Tapping the title starts UpdateService directly; the data URI and request code keep this
		// PendingIntent distinct for each widget.
		intent.setData(Uri.withAppendedPath(Uri.parse("imgwidget://widget/id/"), String.valueOf(id)));
		return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	

	public static void pushWidgetUpdate(Context context, RemoteViews views, int id) {
		AppWidgetManager manager =AppWidgetManager.getInstance(context);
		manager.updateAppWidget(id, views);
	}
	
	
}
