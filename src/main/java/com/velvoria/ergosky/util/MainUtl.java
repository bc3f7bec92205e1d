/*
 * Static helpers for an Android app: they set up and maintain a folder tree on external storage,
 * read and write small text files, keep history and flags in the default SharedPreferences, make
 * HTTP requests, and convert colours and sizes. The public static File fields are shared state
 * filled in by initSDDir, which must run before createNomediaFile, deleteSavedData or checkInit
 * use them. A custom storage root stored in preferences is applied through setDefaultPath during
 * initSDDir. Most methods get their Context from MainApplication.getMainContext. Most catch their
 * errors, log them and return an empty, false or null default rather than throwing.
 */
package com.velvoria.ergosky.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Palette.Swatch;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoria.ergosky.DBAdapter;
import com.velvoria.ergosky.MainApplication;
import com.velvoria.ergosky.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MainUtl 
{	
	private static final String TAG = MainUtl.class.getSimpleName();
	
	/******************* Main folders ***********************/
	public static File SDCardRoot;
	/**
	 * Null until initSDDir runs; fdirApp first points at velvoria/ergsart under the external
	 * storage root, and setDefaultPath may then move it to a stored custom path.
	 */
	public static File fdirVelvoria;
	public static File fdirApp;
	
	/**
	 * Per-density image folders under fdirApp; they are rebuilt from fdirApp on each initSDDir, so
	 * they follow a custom path once one is applied.
	 */
	public static File fdirHdpi;
	public static File fdirMdpi;
	public static File fdirLdpi;
	
	/**
	 * fDB is the database file whose presence checkInit tests before it asks the database for its
	 * version.
	 */
	public static File fdirDB;
	public static File fDB;
	
	/**
	 * The two arrays have 19 entries each and line up by position, so one index pairs a display
	 * label with a key; for example, index 8 pairs "Our sun" with "solar_system_sun".
	 */
	public static final String[] list_data_str_dialog = new String[]{

		"Top Hubble images", "Galaxies", "Galaxy clusters", "Stars", "Star clusters", "Nebulae", "Universe", "Solar system", "Our sun", "Mercury", "Venus", "Earth", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune", "Small bodies", "Details (data)"
		
	};
	
	public static final String[] list_data_str_dialog_var = new String[]{
		
		"top_hubble", "galaxies", "galaxy_clusters", "stars", "star_clusters", "nebulae", "universe_misc", "solar_system", "solar_system_sun" , "solar_system_mercury", "solar_system_venus", "solar_system_earth", "solar_system_mars", "solar_system_jupiter", "solar_system_saturn", "solar_system_uranus", "solar_system_neptune", "small_bodies", "details_data"
		
	};
	
	private MainUtl()
	{
		//prevent this class to be instantiated
	}
	
	public static void setLogErr(String msg) 
	{
		// Uses the class TAG as the log tag, whereas the one-argument setLog uses the fixed tag
		// "Utils".
		setLogErr(TAG,msg);
	}
		
	public static void setLogErr(String location, String msg) 
	{
		// Nothing is written to logcat unless ConstantUtils.DEBUG_ACTIVATED is true, so in other
		// builds these calls have no effect.
		if (ConstantUtils.DEBUG_ACTIVATED)
			Log.e(location, "ERG_ERROR:############" + msg);
	}
	
	public static void setLog(String msg) 
	{
		setLog("Utils", msg);
	}
	
	public static void setLog(String location, String msg) 
	{
		if (ConstantUtils.DEBUG_ACTIVATED)
			Log.d(location, "############" + msg);
	}
	
	/**
	 * Returns a map with exactly two keys, "readable" and "writeable"; any state other than
	 * mounted or mounted read-only leaves both false.
	 */
	public static HashMap<String,Boolean> checkSD()
	{		
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
    	boolean mExternalStorageWriteable = false;
		
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
		    // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
		    // We can only read the media
			mExternalStorageAvailable = true;
		}
		
		HashMap<String,Boolean> r = new HashMap<String,Boolean>();
		r.put("readable", mExternalStorageAvailable);
		r.put("writeable", mExternalStorageWriteable);

		return r;
	}
	
	/**
	 * Builds the list 0..max-1 and shuffles it into a random order; for example, max 4 could give
	 * [2, 0, 3, 1]. Zero or a negative max gives an empty list.
	 */
	public static ArrayList<Integer> genperm(int max)
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		for(int i=0;i<max;i++)
			ret.add(i);

		Collections.shuffle(ret);
		
		return ret;
	}
	
	/**
	 * Returns one entry per text line, without line terminators, decoded with the platform default
	 * charset.
	 */
	public static ArrayList<String> readData(String fname)
	{
		FileInputStream ffile = null;
		ArrayList<String> line_array = new ArrayList<String>();
		
		try {
				File f = new File(fname);
				
				// A missing file is not treated as an error and simply yields an empty list.
				if (!f.exists()==true)
					return line_array;
				
		    	ffile = new FileInputStream(f.toString());
		    	
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(ffile));
		    	String line;
		    	
		    	while((line = reader.readLine()) != null)
		    	{
			    	line_array.add(line);
		    	}
		    	
			    reader.close();
		    	
		    } 
		    catch(Exception e)
		    {
		    	  // The list is still returned after a failure, so the caller gets any lines read
		    	  // before the error and cannot tell the result apart from a short file.
		    	  setLogErr("ERG_ERROR:Unable to read data");
		    } finally 
		    {
		    	try{
		    			if(ffile!=null)
		    					ffile.close();
		    				
		    	   } catch(Exception f) 
		    	     {
		    		 setLogErr("ERG_ERROR:Definitely not able to close data stream 6543");
		    	     }
		    }
		    
		    return line_array;

	}
	
	/**
	 * Runs on its own thread. The read-modify-write of list_history is synchronized on MainUtl.class,
	 * so two updates started together do not overwrite each other's entry.
	 */
	public static void updateHistory(final String nomImg)
	{
		(new Thread()
		{
			@Override
			public void run()
			{
				synchronized (MainUtl.class)
				{
				Context context = MainApplication.getMainContext();
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                
                // The history is a single "#"-separated string. The new name is written first and
                // older entries follow, so the list runs from most recent to oldest.
                String listHis = settings.getString("list_history", "");
                
                String newListHis = nomImg + "#";
                
                boolean testUpdate = true;
                
                if (listHis==null)
                	listHis = "";
                
                // The presence test is a substring match on the whole joined string, so the stored
                // list is left unchanged whenever nomImg already appears anywhere in it.
                if (!listHis.contains(nomImg))
                {
                	// With an empty history, testUpdate stays true and the stored value becomes
                	// just nomImg followed by "#".
                	if (!listHis.equals(""))
                	{
                		String elements[] = listHis.split("#");
                		
                		// A non-empty history made only of "#" characters splits into a
                		// zero-length array, and in that case nothing is written.
                		if (elements!=null && elements.length>0)
                		{
                			// The limit comes from a string preference. An empty or unparsable
                			// value keeps the default of 30.
                			String strNbHis = settings.getString("customNbArtworksHistory", "30");
                			
                			int nbHis = 30;
                			
                			if (!strNbHis.equals("")){
                				try{
                					nbHis = Integer.parseInt(strNbHis);
                				} catch (Exception e){
                					setLogErr(TAG,"ERG_ERROR:parse error");
                				}
                			}
                			
                			for(int i=0;i<elements.length;i++)
                            {
                                String entry = elements[i];
                         
                                // Old entries at indices 0 through nbHis are copied; with the
                                // default 30, up to 31 previous names follow the new one, and the
                                // rest are dropped.
                                if (i>nbHis)
                             	   break;
                                
                                // Empty entries from consecutive "#" separators are still copied;
                                // only null entries are skipped.
                                if (entry!=null)
                                {            	   
                                   newListHis += entry + "#";
                                }
                            }
                		}
                		else
                        {           	        	 
                          testUpdate = false;    	 
                        }
                	}	
                }
                else {
                	testUpdate = false;
                }
                
                if (testUpdate==true)
                {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("list_history" , newListHis);
                    // commit() writes synchronously, which is acceptable here because this block
                    // runs on its own background thread.
                    editor.commit(); 
                }
                
				}
			}
		}).start();
		
	}
	
	public static void launchPromotePoke(final String nomImg){
		
		Context context = MainApplication.getMainContext();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Each image name is itself used as a preference key that holds the time of its last ping,
		// with 0 when it has never been sent.
		long last_popup = settings.getLong(nomImg, 0);
		long currentTime = System.currentTimeMillis();
		
		// The interval is 60 * 3 * 1000 = 180000 ms, so a given name triggers at most one request
		// every three minutes.
		boolean testTime = ((currentTime - last_popup) > (60 * 3 * 1000));
		
		if (testTime){
			
			//update
			SharedPreferences.Editor editor = settings.edit();
            // The timestamp is saved before the request starts, so a failed request still blocks a
            // retry for the same name until the interval passes.
            editor.putLong(nomImg, currentTime);
            editor.commit(); 
            
      	    (new Thread() {
      		    			      		
   			public void run() { 
   					
   				    try{
   				    	
   				    	String page = "http://stats.example/stats/stats.php" + "?ErgsArt_feature=promoted_by_user&ErgsArt_data_var=" + nomImg;
		   				URL url = new URL(page);
		   				// Opening and closing the stream is enough to send the GET request; the
		   				// response body is never read.
		   				InputStream is = url.openStream();
		   				is.close();
		   				
		   			} catch (Exception e){
		   					   					   				
		   				setLogErr(TAG, "DEBUG:ergsart stats promoted by users 9876");
		   				
		   			} 
   							
   			  }
   					
   			}).start();	

		}
		
	}
	
	/**
	 * Picks the swatch with the largest pixel population, which is found by a linear scan.
	 * Collections.max throws NoSuchElementException if the palette has no swatches.
	 */
	public static Swatch getDominantSwatch(Palette palette) {
		
		  return Collections.max(palette.getSwatches(), new Comparator<Swatch>() {
		      @Override
		      public int compare(Swatch swatch, Swatch swatch2) {
		    	  
		    	int p1 = swatch.getPopulation();
		    	int p2 = swatch2.getPopulation();
		    	
		        return  p1  < p2 ? -1 : p1 > p2 ? 1 : 0;
		      }
		    });
	  }
	
	public static String color2Hex(int color){
		
		// The mask drops the alpha byte before formatting. For example, 0xFF336699 becomes
		// "#336699", and the result always has six upper-case hex digits.
		return String.format("#%06X", (0xFFFFFF & color));

	}
	
	/**
	 * Eight characters are read as AARRGGBB and the alpha pair is skipped. Six are read as RRGGBB.
	 * Any other length returns {0, 0, 0}. Non-hex digits make parseInt throw
	 * NumberFormatException. Example: "#FF336699" gives {51, 102, 153}.
	 */
	public static int[] hex2rgb(String hex){
		
		int intColor[] = new int[]{0,0,0};
		
		String cH = hex.replace("#","");
		
		if (cH.length()==8)
		{
			intColor[0] = Integer.parseInt(cH.substring(2, 4), 16);
			intColor[1] = Integer.parseInt(cH.substring(4, 6), 16);
			intColor[2] = Integer.parseInt(cH.substring(6, 8), 16);
		}
		else
		{
			if (cH.length()==6)
			{
				intColor[0] = Integer.parseInt(cH.substring(0, 2), 16);
				intColor[1] = Integer.parseInt(cH.substring(2, 4), 16);
				intColor[2] = Integer.parseInt(cH.substring(4, 6), 16);
			}
		}
		
		return intColor;
	}
	
	/**
	 * Resolves the storage root from preferences: it uses the custom path if that is enabled and
	 * non-empty, and fdirApp otherwise. It then writes the result back to "customPath", so a blank
	 * custom path is replaced by the default folder.
	 */
	private static String getDefaultPath(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainContext());
		
		boolean customPathEnabled = settings.getBoolean("customPathEnabled", false); 
		String gPath;
		
		if (customPathEnabled)
		{
			gPath = settings.getString("customPath", "");
			
			if (TextUtils.isEmpty(gPath))
			{
				gPath = fdirApp.toString();	
			}
		}
		else
		{
			gPath = fdirApp.toString();	
		}
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("customPath",gPath);
		editor.commit();
				
		return gPath;
		
	}
	
	/**
	 * An empty argument means "apply the stored custom path": fdirApp changes only when custom
	 * paths are enabled and a non-empty path is stored. A non-empty argument only saves the path
	 * and enables it; fdirApp is not touched until the next initSDDir call.
	 */
	public static void setDefaultPath(String newPath)
	{
		Context context = MainApplication.getMainContext();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				
		boolean customPathEnabled = settings.getBoolean("customPathEnabled", false); 
			
		if ("".equals(newPath))
		{
			if (customPathEnabled)
			{
				String gPath = settings.getString("customPath", "");
				
				if (!gPath.equals("")){
					fdirApp = new File(gPath);	
				}
			}
		}
		else
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("customPath", newPath);
			editor.putBoolean("customPathEnabled", true);
			editor.commit();
		}
	}
	
	public static boolean initSDDir(){
		
		// Writability is checked first, but the File fields below are assigned even when storage
		// is not writable, so paths are always defined after this call.
		boolean testSD = (checkSD().get("writeable")).booleanValue();
		
		SDCardRoot = Environment.getExternalStorageDirectory();
		fdirVelvoria = new File(SDCardRoot, "velvoria");
		fdirApp = new File(fdirVelvoria, "ergsart");
		
		//check if a custom path is set
		setDefaultPath("");
		
		fdirHdpi = new File(fdirApp, "hdpi");
		fdirMdpi = new File(fdirApp, "mdpi");
		fdirLdpi = new File(fdirApp, "ldpi");
		
		fdirDB = new File(fdirApp, "databases");
		fDB = new File(fdirDB, "ergsart");
		
		if (testSD)
		{
			
		try {
			
				// A mkdirs failure is only logged and does not change the result, so true means
				// the storage was writable and no exception was thrown, not that every folder
				// exists.
				if (!fdirVelvoria.exists()) 
				{
					if (!fdirVelvoria.mkdirs())
					{
						setLog("ERG_ERROR:Cannot create directory fdirVelvoria");
					}
					
				}
				
				if(!fdirApp.exists())
				{
					if (!fdirApp.mkdirs())
					{
						setLog("ERG_ERROR:Cannot create directory fdirApp");
					}
				}
					
				if(!fdirHdpi.exists())
				{
					if (!fdirHdpi.mkdirs())
					{
						setLog("ERG_ERROR:Cannot create directory fdirHdpi");
					}
				}
				
				if(!fdirMdpi.exists())
				{
					if (!fdirMdpi.mkdirs())
					{
						setLog("ERG_ERROR:Cannot create directory fdirMdpi");
					}
				}
				
				if(!fdirLdpi.exists())
				{
					if (!fdirLdpi.mkdirs())
					{
						setLog("ERG_ERROR:Cannot create directory fdirLdpi");
					}
						
				}
				
				if(!fdirDB.exists())
				{
					if (!fdirDB.mkdirs())
					{
						setLog("ERG_ERROR:Cannot create directory fdirDB");
					}
				}
				
				createNomediaFile();
				
			} catch (Exception e){
				setLogErr(TAG, "########## error in creating storage dir:" + e.toString());
				return false;
			}
			
			return true;
		}	
		else
		{
			return false;
		}
			
	}
	
	/**
	 * Creates an empty ".nomedia" file in the app folder and in the ldpi folder; by Android
	 * convention, the media scanner then leaves the images in those folders out of the gallery.
	 */
	public static boolean createNomediaFile(){
		
		boolean success = true;
		
		// File resolves the leading slash in the child name against the parent, so this still
		// points to fdirLdpi/.nomedia.
		File fNoMediaLdpi = new File(fdirLdpi, "/.nomedia");
		
		File fNoMediaApp = new File(fdirApp, "/.nomedia");
		
		if(!fNoMediaLdpi.exists())
		{	
			try {
				
				fNoMediaLdpi.createNewFile();
			    // Writing an empty string truncates the file, so after this step it is known to be
			    // empty.
			    writeData(fNoMediaLdpi.toString(), "");
			    
			}
			catch(Exception e)
			{			 
				setLogErr("Unable to create fNoMediaLdpi folder:" + e.toString());		
				success = false;
			}
		}

		if(!fNoMediaApp.exists())
		{	
			try {
				
				fNoMediaApp.createNewFile();
			    writeData(fNoMediaApp.toString(), "");
			}
			catch(Exception e)
			{			
				setLogErr("Unable to create fNoMediaApp folder:" + e.toString());
				success = false;
			}
		}
		
		return success;

	}
	
	public static boolean isOnline()
	{
		Context context = MainApplication.getMainContext();
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = null;
		try{
				// getActiveNetworkInfo returns null when no network is active; the resulting
				// NullPointerException is caught, so that case reports offline.
				ni = cm.getActiveNetworkInfo();
				return ni.isConnected();
		} catch (Exception e){
			setLogErr(TAG, "#########error isOnline:" + e.toString());
		}
			
		return false;
	}
	
	public static boolean isTablet() {
		
		Context context = MainApplication.getMainContext();
	    // True for the large and xlarge screen size classes, since both are at least
	    // SCREENLAYOUT_SIZE_LARGE.
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK)
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static void printToast(String msg, Activity activity){
	
		printToast(msg,Toast.LENGTH_SHORT,activity);
	}
	
	public static void printToast(String msg, int duration, Activity activity){
		
		LayoutInflater inflater = activity.getLayoutInflater();
		
		// Inflates the custom toast layout with an icon and text. If inflation yields null, a
		// plain text toast of the same duration is shown instead.
		View layout = inflater.inflate(R.layout.layout_toast,
		                               (ViewGroup) activity.findViewById(R.id.toast_layout_root));
		
		
		if (layout!=null)
		{
			
			ImageView iV = (ImageView) layout.findViewById(R.id.imgToast);
			iV.setImageResource(R.drawable.icon_tiny);
			
			TextView txt = (TextView) layout.findViewById(R.id.txtToast);
			txt.setText(msg);
		 
			Toast toast = new Toast(activity);
			
			toast.setGravity(Gravity.BOTTOM, 0, 0);
						
			toast.setDuration(duration);
			toast.setView(layout);
			
			toast.show();
		}
		else
		{
			Toast toast = Toast.makeText(activity,
				   msg,duration);
			
			toast.show();
			
		}
		
	 }
	
	public static void deleteSavedData()
	{
		HashMap<String,Boolean> resp_settings = MainUtl.keepArtworkData();
   				
		// The map from keepArtworkData always contains this key, so unboxing it cannot meet a
		// null.
		Boolean saveData = resp_settings.get("KEEP_DATA");
				
		if (!saveData)
		{
			// The first initSDDir makes sure the folder fields are set. The second one recreates
			// anything that was removed, including the ldpi .nomedia file that deleteRecursive
			// deletes.
			initSDDir();
					
			if(fdirMdpi.exists())
			{
				deleteRecursive(fdirMdpi);
			}
			
			if(fdirLdpi.exists())
			{
				deleteRecursive(fdirLdpi);
			}
					
			if(fdirHdpi.exists())
			{
				deleteRecursive(fdirHdpi);
			}
				
			initSDDir();
		}
	}
	
	// deletes the files below a directory; the directories themselves are kept
	public static void deleteRecursive(File fileOrDirectory) 
	{
	    // Recursion goes depth-first through subdirectories. listFiles can return null on an I/O
	    // error, and that directory is then skipped.
	    if (fileOrDirectory.isDirectory())
	    {
	        File[] children = fileOrDirectory.listFiles();
	        if (children != null)
	            for (File child : children)
	                deleteRecursive(child);
	    }
	    else
	        fileOrDirectory.delete();
	}
	
	public static boolean writeData (String fname, String msg)
	{
			FileOutputStream f = null;
			boolean retval=false;
			try
			{
				File fr = new File(fname);
				// Append mode is false, so any existing content is replaced. Text is encoded with
				// the platform default charset.
				f = new FileOutputStream (fr,false);
			    OutputStreamWriter w = new OutputStreamWriter(f);
			    w.write(msg);
			    w.flush();
			    w.close();
			    // The result is set only after write, flush and close all succeed, so false means
			    // the file may be missing or incomplete.
			    retval=true;
			}
			catch(Exception e)
			{
		    	setLogErr(TAG, "Write data error 83498:"+fname+";"+e.toString());
		    }finally {
		    	try{
		    		if(f!=null)
		    			f.close();
		    	}catch(Exception e) {
		      	   setLogErr(TAG, "Unable to close output stream 3456:"+e.toString());
		       }
		    }
			return retval;

	}
	
	public static boolean checkInit()
	{
		int version = -1;
		
		MainUtl.initSDDir();	
		
		// A missing database file returns true at once. A set "reconfig" flag is cleared and also
		// returns true, so that flag triggers only once.
		if (fDB!=null && fDB.exists())
		{

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainContext());
	        boolean reconfig = settings.getBoolean("reconfig", false); 
	        
	        if (reconfig)
				{
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("reconfig", false);
					editor.commit();
					return true;
				}
	        
		} 
		else 
		{
			return true;
		}
        
		try{
			
			DBAdapter myDbHelper = new DBAdapter(MainApplication.getMainContext());
            
			myDbHelper.open();

			version = myDbHelper.getVersion();
			
		   	myDbHelper.close();
		   	
		} catch (Exception e) {
			
			MainUtl.setLogErr(TAG, "################# error initialization 8897:" + e.toString());
			// A failure to open the database or read its version also returns true.
			return true;
		}				
		
		// The only path that returns false is an existing database file, no pending reconfig flag,
		// and getVersion returning 3.
		return (version == -1) || (version != 3);
	}
	
	public static BitmapFactory.Options getDefaultOpts(){
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		opts.inJustDecodeBounds = false;
        opts.inDither = true;
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel. Dithering smooths
        // the banding this format can cause.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        
        opts.inSampleSize = 1;
        // inSampleSize 1 decodes at full resolution. The decoder uses the 8192-byte buffer as
        // scratch space, and each call allocates a new one.
        opts.inTempStorage = new byte[8192];
        
        return opts;
	}
	
	public static int getDip(int dip){
		
		Context context = MainApplication.getMainContext();
		
		Resources r = context.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
				
		// The cast truncates toward zero; at density 1.5, 10 dip gives 15 px and 3 dip gives 4.5,
		// which becomes 4.
		return (int)px;
	}
	
	public static boolean checkFileExists(String path){
		
		File imgFile = new File(path);
		
		return (imgFile != null && imgFile.exists());

	}
	
	public static String getHttpGETResponse(String url) 
	{
		// An empty string is returned on any failure, including non-success status codes, which
		// make getInputStream throw. It is also returned for an empty body, so callers cannot tell
		// these cases apart.
		String result = "";
		HttpURLConnection urlConnection = null;
        try
        {
            URL urlGET = new URL(url);

            urlConnection = (HttpURLConnection) urlGET.openConnection();
            
            urlConnection.setRequestMethod("GET");                                             
            urlConnection.connect();                                                           

            InputStream inputStream = urlConnection.getInputStream();      

            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream)); 
            
            StringBuilder responseStrBuilder = new StringBuilder();                             

            String inputStr;
            int count = 0;
            while ((inputStr = streamReader.readLine()) != null)
            {
            	// Lines are joined with "\n" only between them, so the result has no trailing
            	// newline and line terminators are normalised.
            	if (count>0)
                	responseStrBuilder.append("\n");
            	
            	count++;
                responseStrBuilder.append(inputStr);
            }

            result = responseStrBuilder.toString();                                                    

        }
        catch(Exception e)
        {
            setLogErr("response error " + e.toString());
        }
        finally
        {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        
        return result;
	}
	
	public static InputStream OpenHttpConnection(String urlString) throws IOException
	{
				    	
		return MainUtl.OpenHttpConnection(urlString,false);
	
	}
	
	/**
	 * Returns null when the device is offline, when the connection throws, or when the status is
	 * not 200. A non-HTTP URL throws IOException instead. On success, the caller owns the returned
	 * stream and must close it.
	 */
	public static InputStream OpenHttpConnection(String urlString, boolean firstp) throws IOException
	{

	    InputStream in = null;
	    URLConnection connection;
	    
	    if (!isOnline())
	    {
	    	setLogErr(TAG, "erreur de connexion, not online 765 !");
	    	return null;
	    }
	    
	    connection = new URL(urlString).openConnection();
	    
	    // The timeout is set on the generic connection and set again after the cast; both assign
	    // the same 30-second value.
	    connection.setConnectTimeout(30000);
	 
	    if (!(connection instanceof HttpURLConnection))
	        throw new IOException("Not an HTTP connection");

	    try
	    {
	    		        
	        HttpURLConnection httpConn = (HttpURLConnection) connection;
		    
	        httpConn.setConnectTimeout(30000);	        		
	        httpConn.setAllowUserInteraction(false);
	        httpConn.setInstanceFollowRedirects(true);
	        
	        //gzip
	        httpConn.setRequestProperty("Accept-Encoding", "gzip");
	        
	        String userAgent = MainApplication.getUserAgent();
	        
	        httpConn.setRequestProperty("User-Agent", userAgent + " - From Art Studio/Android API Commons-HttpClient/3.1");
	        
	        httpConn.setRequestProperty("Accept", "image/jpeg, image/png, text/html");
	        httpConn.setRequestProperty("Content-Type", "image/jpeg");
	
	        httpConn.setRequestProperty("Expect", "100-continue");
	        
	        httpConn.connect();
	 
	        int response = httpConn.getResponseCode();                 

	        if (response == HttpURLConnection.HTTP_OK) 
	        {
	        	
		        	in = httpConn.getInputStream();
	            
	        }
	
	    }
	    catch (Exception ex)
	    {
	    	setLogErr(TAG, "Error connecting 45:" + ex.toString());
	        return null;            
	    }           
	    
	    return in;     
	}
	
	//check if an app exists
	
	public static boolean appExists(String packageName)
	{
		boolean app_installed = false;
	    // Only NameNotFoundException is mapped to false; any other exception from the package
	    // manager propagates to the caller.
	    try
	    {
	    	PackageManager pm = MainApplication.getMainContext().getPackageManager();
	    	
	        pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        app_installed = false;
	    }
	    
	    return app_installed;
	}
	
	
	public static HashMap<String,Boolean> keepArtworkData()
	{
		HashMap<String,Boolean> response = new HashMap<String,Boolean>();
		
		Context context = MainApplication.getMainContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference defaults to true, so KEEP_DATA is false unless the user has turned
		// "doNotKeepData" off. With that default, deleteSavedData clears the image folders.
		boolean doNotKeepData = settings.getBoolean("doNotKeepData", true);
		
		response.put("KEEP_DATA", !doNotKeepData);
		
		return response;
			
	}
	
	public static String sanitizeText(String text){
		
		return sanitizeText(text,"#");
	}
	
	/**
	 * A null text becomes an empty string. Otherwise the text is trimmed and each space, comma,
	 * dot, semicolon and hyphen becomes replace. Example: "M 31, Andromeda." gives
	 * "M#31##Andromeda#". Because replaceAll is used, "$" or "\" in replace act as regex
	 * replacement syntax.
	 */
	public static String sanitizeText(String text, String replace){
		
		if (text==null)
			return "";
		
		String newText = text;
		
		if (!text.equals(""))
		{
			newText = text.trim();
			
			newText = newText.replaceAll("\\ ",replace);	
			newText = newText.replaceAll(",",replace);	
			newText = newText.replaceAll("\\.",replace);
			newText = newText.replaceAll(";",replace);
			newText = newText.replaceAll("-",replace);
			
		}	
		
		return newText;
		
	}
	
	public static String getStringFromFile(String fileAbsPath) {
				
		  String stringFile = "";
		  FileInputStream fisTargetFile = null;
		  BufferedReader reader = null;
  
		  try {
			  
			  fisTargetFile = new FileInputStream(fileAbsPath);
			  reader = new BufferedReader(new InputStreamReader(fisTargetFile));
			  
			  StringBuilder builder = new StringBuilder();
			  String line;
			  
			  while ((line = reader.readLine()) != null) {
			   // Every line, including the last, is followed by "#", so a file with lines "a" and
			   // "b" gives "a#b#". Any read error leaves the result as "", because the builder is
			   // converted only after the loop ends.
			   builder.append(line).append("#");
			  }
			  
			  stringFile = builder.toString();
			  
			  
		  } catch (Exception e) {
			  setLogErr(TAG, "InitContentTask FileInputStream error:" + e.toString());
		  } finally {
			  if (reader!=null) {
				  try {
					  reader.close();
				  } catch (Exception e) {
					  setLogErr(TAG, "InitContentTask FileInputStream error 998:" + e.toString());
				  }
			  }
			  if (fisTargetFile!=null) {
				  try {
				  fisTargetFile.close();
				  } catch (Exception e) {
					  setLogErr(TAG, "InitContentTask FileInputStream error 644:" + e.toString());
				  }
			  }
		  }
  
		  return stringFile;
	}
	
	public static boolean isShowingAdsOk()
	{
		Context context = MainApplication.getMainContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		settings.getBoolean("ergosky_key_final", false);
		
		return false;
	}
	
}
