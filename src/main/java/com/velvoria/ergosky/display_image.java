/*
 * Activity that shows one image from MainUtl.fdirMdpi in a zoomable WebView, falling back to
 * "main_bg" in the same directory when the named file is missing. onCreate copies the image name,
 * title and description from the launching intent into static fields, which both the options menu
 * and the long-press quick-action menu read. Both menus offer the same four actions: an info
 * dialog, a fullscreen toggle stored under "fullscreenDisplayOk", opening the file in another app,
 * and closing. A long click on the web view opens the quick-action menu, while a long press seen
 * by the activity's gesture detector finishes it.
 */
package com.velvoria.ergosky;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvoria.ergosky.util.MainUtl;

import java.io.File;

/**Display an image from the mdpi folder in a zoomable web view
 */
public class display_image extends Activity {

  private WebView webview;
  private Button btn;
  private TextView txtMenu;
  
  private static final int MENU_INFO = 1;
  private static final int MENU_QUIT = 3;
  private static final int MENU_AFFICHER_FULLSCREEN = 4;
  private static final int MENU_FOLDER = 5;
  
  private static SharedPreferences appPrefs;
  private static ProgressDialog progressDialog;
  private static final String TAG = "ergosky_display";
  /**
   * Static, so these values belong to the class: the menu handlers read whatever the most recently
   * created display_image stored in onCreate.
   */
  private static String nomImg = "";
  private static String imageTitle;
  private static String imageDescr;

  
	/*******************************************************************
	 * Show informations
	 */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    
    // Item ids 1, 4, 5 and 3 are the MENU_ constants matched in onOptionsItemSelected; the order
    // of these calls sets the display order.
    menu.add(0, MENU_INFO, 0, getString(R.string.informations)).setIcon(android.R.drawable.ic_menu_info_details);
    menu.add(0, MENU_AFFICHER_FULLSCREEN, 0, getString(R.string.fullscreen)).setIcon(R.drawable.icon_fullscreen);
    menu.add(0, MENU_FOLDER, 0, getString(R.string.open)).setIcon(R.drawable.icon_folder);
    menu.add(0, MENU_QUIT, 0, getString(R.string.back)).setIcon(android.R.drawable.ic_menu_revert);
    return true; 
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
   
  	  case MENU_INFO:{    	  
  		  AlertDialog.Builder adb = new AlertDialog.Builder(display_image.this);
        // The title goes inside a colored font tag, then two line breaks, then the description;
        // both strings are inserted into the HTML as-is, so markup inside them is rendered, and a
        // null value shows as "null".
        adb.setMessage(Html.fromHtml(  "<font color='#FE9A2E'>" + imageTitle + "</font><br/><br/>" + imageDescr) );
        AlertDialog alert = adb.create();
        alert.show();
    	  return true;
  		}	
	  
      case MENU_QUIT: {
        finish();
        return true;
      }

      case MENU_AFFICHER_FULLSCREEN: {
    	  // Toggle trace: with neither key stored, mainFullscreen is false, so bFullscreen is
    	  // false, "fullscreenDisplayOk" becomes true and the window gains FLAG_FULLSCREEN; the
    	  // next toggle reads true, stores false and switches to FLAG_FORCE_NOT_FULLSCREEN.
    	  // "mainFullscreen" only matters until "fullscreenDisplayOk" exists.
    	  boolean bFullscreen = false;
    	  	boolean mainFullscreen = appPrefs.getBoolean("mainFullscreen", bFullscreen);// default value is false
    	  	bFullscreen = appPrefs.getBoolean("fullscreenDisplayOk", mainFullscreen);// default value is the main fullscreen setting
    	  
    	  	SharedPreferences.Editor editor = appPrefs.edit(); 
    	  	editor.putBoolean("fullscreenDisplayOk", !bFullscreen);// set fullscreen with boolean reverse value
    	  	editor.commit();
    	  	// Change screen status to fullscreen mode
    	  	if(!bFullscreen){
    	  		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	  		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	  	} else{
    	  		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	  		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	  	}
        return true;
      }

      case MENU_FOLDER: {
    	  	// The leading slash in the child name still resolves inside fdirMdpi, because
    	  	// File(parent, child) joins the two paths.
    	  	File file = new File(MainUtl.fdirMdpi, "/"+nomImg );
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				intent.setDataAndType(Uri.fromFile(file), "image/*");
			} else {
				// getUriForFile throws IllegalArgumentException unless a FileProvider with
				// authority "<package>.provider" is declared and its paths cover this file.
				intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", file), "image/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			startActivity(intent);
    	  return true;
      	}
      	
	}
    return false;
  }
  
  /****************************************************************************************
	 *  onCreate
	 * 
	 ****************************************************************************************/
  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    // Must run before setContentView near the end of this method; requesting a window feature
    // after content is set throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    // The launching intent must carry extras, otherwise getExtras() returns null and this line
    // throws; a missing individual key just yields a null string.
    Bundle extras = getIntent().getExtras();
    nomImg = extras.getString("name");
    imageTitle = extras.getString("title");
    imageDescr = extras.getString("descr");
    
    appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());   	
	
		// Fullscreen is forced on every start without reading "fullscreenDisplayOk"; the stored
		// value only drives the menu toggle.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

	
    // create the folder
     MainUtl.initSDDir();
        
     RelativeLayout layout = new RelativeLayout(this);
     
     webview = new WebView(this);
     webview.setWebChromeClient(new WebChromeClient() {
    	    public void onProgressChanged(WebView view, int progress) {
    	        // no progress handling
    	     }
    	});
     
     	// create the webview
			webview = new WebView(this);
		     
		     // create description text view
		     txtMenu = new TextView(this);
		     // Full width and 60 pixels high, centered in the layout.
		     RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 60);
		     txtParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		     txtMenu.setText("ErgsArt");
		     // Kept invisible: it only serves as the anchor view the quick-action menu is shown
		     // against.
		     txtMenu.setVisibility(View.INVISIBLE);
			 
			 webview.setWebChromeClient(new WebChromeClient() {
	    	    public void onProgressChanged(WebView view, int progress) {
	    	        // no progress handling
	    	     }
			 });
			 
			layout.setGravity(Gravity.CENTER);
			// add webview to relative layout center
		     RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		     webviewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			 layout.addView(webview, webviewParams);
			 
			 // add text menu view
			 layout.addView(txtMenu, txtParams);
			 
		    // A wide viewport with an initial scale of 100 shows the image at 100%, while pinch
		    // zoom and the built-in controls let the user change it.
		    WebSettings webSettings = webview.getSettings();
		    webSettings.setSupportZoom(true);
		    webSettings.setBuiltInZoomControls(true);
		    webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		    webSettings.setLightTouchEnabled(true);
		    webSettings.setUseWideViewPort(true);
		     webview.setInitialScale(100);	
		    
		    webview.setDrawingCacheEnabled(true);
		    webview.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH); 
				
				// check if file exists
				File file = new File(MainUtl.fdirMdpi,nomImg );
				
				// does file really exists? 
				String fullurl = null;
				// fullurl is relative to the base URL set below, so only the bare file name goes
				// into the img tag.
				if (file.exists()) {
					fullurl = nomImg;
				}
				else {//walllpaper
					fullurl = "main_bg";
				}
				// Minimal page with a centered img tag whose src is the relative name, for example
				// <img src="a.jpg">.
				String data = "<html>"
		    			+ "<center>"
		    			+ "<img src=\"" + fullurl + "\">"
		    			+ "</html>";
				
				 String baseUrl = "file://" + MainUtl.fdirMdpi;
				baseUrl = baseUrl.replace("mnt/","");
				webview.loadDataWithBaseURL(baseUrl+"/", data, "text/html", "utf-8", "");
				// Lets the layout background show around the image instead of the web view's
				// default background.
				webview.setBackgroundColor(Color.TRANSPARENT);
				
			
			
		

		// Handle gestures
		mGestureDetector = new GestureDetector( this, new LearnGestureListener());

		setContentView(layout);

		/************************************************************
		 *  Press image to display menu
		 */
		webview.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The menu pops up anchored to the hidden centered text view, not to the touched
				// point.
				launchQuickActionMenu(txtMenu);
				return true;
			}
		});
	
  }
  
  /*********************************************************************
   *  Launch Quick Action menu for image presentation
   * @param v view the menu is anchored to
   */
  public void launchQuickActionMenu(View v) {
	  // These four labels and the items below must keep this order, because the click handler
	  // switches on the item's position, not on its action id.
	  String menuEntries[] ={ getString(R.string.informations), 
				getString(R.string.fullscreen), 
				getString(R.string.open), 
				getString(R.string.back) };
	  
	// create action elements
	  ActionItem actInfo = new ActionItem(0, menuEntries[0], getResources().getDrawable(android.R.drawable.ic_menu_info_details));
	  ActionItem actFullscreen = new ActionItem(1, menuEntries[1], getResources().getDrawable(R.drawable.icon_fullscreen));
	  ActionItem actOpen = new ActionItem(2, menuEntries[2], getResources().getDrawable(R.drawable.icon_folder));
	  ActionItem actBack = new ActionItem(3, menuEntries[3], getResources().getDrawable(android.R.drawable.ic_menu_revert));

		// create menu element
		final QuickAction mQuickAction = new QuickAction(this);
		mQuickAction.addActionItem(actInfo);
		mQuickAction.addActionItem(actFullscreen);
		mQuickAction.addActionItem(actOpen);
		mQuickAction.addActionItem(actBack);
		// Keeps a reference to the activity, since inside the listener below "this" refers to the
		// anonymous listener.
		final display_image act = this;

		/*************************************************************
		 * Manage click on QUICK ACTION menu
		 */
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				AlertDialog.Builder adb = new AlertDialog.Builder(act);

				// Positions follow the order of the addActionItem calls above: 0 info, 1
				// fullscreen, 2 open, 3 back.
				switch (pos) {
				case 0: { // Information
					adb.setMessage(Html.fromHtml(  "<font color='#FE9A2E'>" + imageTitle + "</font><br/><br/>" + imageDescr) );
					AlertDialog alert = adb.create();
					alert.show();
				}
					break;
				case 1: { // Fullscreen
					boolean bFullscreen = false;
					boolean mainFullscreen = appPrefs.getBoolean("mainFullscreen", bFullscreen);// default value is false
					bFullscreen = appPrefs.getBoolean("fullscreenDisplayOk", mainFullscreen);// default value is the main fullscreen setting

					SharedPreferences.Editor editor = appPrefs.edit(); 
					editor.putBoolean("fullscreenDisplayOk", !bFullscreen);// set fullscreen with boolean reverse value
					editor.commit();

					// Change screen status to fullscreen mode
					if(!bFullscreen){
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					} else{
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				}
				break;

				case 2: { // Open img with application   
					File file = new File(MainUtl.fdirMdpi, "/"+nomImg );
					Intent intent = new Intent(Intent.ACTION_VIEW);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						intent.setDataAndType(Uri.fromFile(file), "image/*");
					} else {
						// display_image.this is needed for the same reason as act: getUriForFile
						// needs the activity context, not the listener.
						intent.setDataAndType(FileProvider.getUriForFile(display_image.this, getPackageName() + ".provider", file), "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					startActivity(intent);
				}break;
				case 3: { // Go back
					finish();
				}
				break;

				default:
					break;
				}
			}
		});

		// Launch menu
		mQuickAction.show(v);
		// animation style 4
		mQuickAction.setAnimStyle(4);
  }
 
  
  
  
  /*********************************************************
   * 
   *  GESTURE HANDLING => LONG PRESS to close the image
   */
  private static GestureDetector mGestureDetector;
  //Invoke the detector
  @Override
  public boolean onTouchEvent(MotionEvent ev){
   // Hands each touch that reaches the activity's onTouchEvent to the detector and reports it
   // consumed whenever the detector did; onSingleTapUp always returns true, so plain taps count as
   // consumed.
   if(mGestureDetector.onTouchEvent(ev)){
    return true;
   }else{
    return false;
   }
  }//eo onTouchEvent
  
  // Manage LONG PRESS
  class LearnGestureListener extends GestureDetector.SimpleOnGestureListener{
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
     Log.d("onSingleTapUp", e.toString());
     return true;
    }//eo onSingleTapUp
    
    @Override
    public void onShowPress(MotionEvent e) {
     Log.d("onShowPress", e.toString());
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
     // A long press recognised by the detector closes the viewer; a long click on the web view is
     // handled by its own listener instead.
     Log.d("onLongPress", e.toString());
     finish();
    }//eo onLongPress
    
  }//eo LearnGestureListener
  
  
	@Override
	public void onStop() {

		super.onStop();
	}

}
