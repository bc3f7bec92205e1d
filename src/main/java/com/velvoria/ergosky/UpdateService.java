/*
 * A home-screen widget update service that picks an entry from the local database, shows its
 * thumbnail and title, then downloads and shows a larger image of the same entry. onHandleIntent
 * runs on the IntentService worker thread; for each widget id it builds views with click handlers
 * through buildUpdate, pushes them, and hands the same RemoteViews to launchData. launchData reads
 * the database, calls initSDDir to set the static storage File fields, downloads images through
 * dlThumb and OpenHttpConnection, and decodes them with loadLocalFile. A progress bar is shown
 * while this runs and hidden at the end whatever the outcome. Each step pushes the views again so
 * the widget reflects partial progress.
 */
package com.velvoria.ergosky;

import android.app.IntentService;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Static fields are shared by every call and are reassigned on each update, so the storage paths
 * and database adapter hold whatever the latest launchData call set.
 */
public class UpdateService extends IntentService {
	private static ImageLoader mImageLoader;
	private static DisplayImageOptions uil_options;

	/**
	 * Reopened in launchData for each widget update and closed once the query is read.
	 */
	private static DBAdapter db;
	private static final String debug_mode = "";

	//DIRECTORY VARIABLES
	private static String extension_dir_temp="_temp";

	//FILE() OBJECTS
	private static File SDCardRoot;
	/**
	 * Null until initSDDir runs; launchData calls it before using the ldpi and mdpi directories.
	 */
	private static File fdirVelvoria;
	private static File fdirApp;
	private static File fdirHdpi;
	private static File fdirMdpi;
	private static File fdirLdpi;
	private static File fdirHdpi_temp;
	private static File fdirMdpi_temp;
	private static File fdirLdpi_temp;
	private static File fdirDB;
	private static File fDB;

	//STORAGE BOOL
	private static boolean mExternalStorageAvailable;
	private static boolean mExternalStorageWriteable;
	/**
	 * Index 0 holds "available" and index 1 holds "writable"; checkSD overwrites this same array
	 * on every call.
	 */
	private static boolean[] sdAvailable={false,false};

	//URLs
	private static final String urlSite = "http://sky.skyvendor.example";
	private static final String urlDb = "http://data.skyvendor.example/data/databases";
	private static final String urlDbTot = "http://data.skyvendor.example/data/databases/ergosky";
	private static final String urlMdpi = "http://data.skyvendor.example/data/objects/mdpi";
	private static final String urlLdpi = "http://data.skyvendor.example/data/objects/ldpi";
	private static final String urlHdpi = "http://data.skyvendor.example/data/objects/hdpi";
	private static final String urlArchives = "http://data.skyvendor.example/data/archives";
	private static final String urlLApi = "http://data.skyvendor.example/data/ergosky_api.php";
	private static final String urlApi = "http://data.skyvendor.example/api";
	private static final String urlStats = "http://data.skyvendor.example/stats/ergosky.php";
	private static boolean doNotKeepData=false;//when true, the temporary image directories are created too

	// TAG for logging within adb
	private static final String TAG = "widget_service";

	public UpdateService() {
		super(TAG);
	}

	/**
	 * Blocking network and disk work is acceptable here because IntentService runs this on its own
	 * worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Retrieve appWidgetIds for which this update is meant
		int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

		// Build an update that holds the updated widget contents
		for (int widgetId : allWidgetIds) {
			// The click handlers are attached before any content exists, so the widget responds to
			// taps even if launchData later fails.
			RemoteViews updateViews = buildUpdate(this, widgetId);
			// Push update for this widget to the home screen
			appWidget.pushWidgetUpdate(this, updateViews, widgetId);
			// Fills the views built above; the same RemoteViews object is mutated and pushed
			// several times.
			launchData(this,updateViews,widgetId);
		}
	}

	/**
	 * Build the widget views with the click handlers for
	 * the title, the image and the options button.
	 */
	public RemoteViews buildUpdate(Context context,int widgetId) {
		RemoteViews views = null;

		// The same three handlers are attached again in launchData once a title is known.
		views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
		// Click handlers for title, image and options
		views.setOnClickPendingIntent(R.id.txtTitle, appWidget.buildButtonPendingIntent(context,views,widgetId));
		views.setOnClickPendingIntent(R.id.widget_image, appWidget.buildImagePendingIntent(context,views,widgetId));
		views.setOnClickPendingIntent(R.id.widget_options, appWidget.buildOptionsPendingIntent(context,views,widgetId));

		return views;
	}

	public void launchData(Context context, RemoteViews views,int widgetId){
		// The progress bar is pushed at once, before the slow database and network work starts.
		views.setViewVisibility(R.id.progressBarData, View.VISIBLE);
		appWidget.pushWidgetUpdate(context, views,widgetId);
		String title="";
		String imgdata_var="";
		String title_var="";

		// INITIALIZING DATABASE
		boolean db_ok=true;
		// The first attempt uses the service itself as context; on failure it retries with the
		// passed context, and db_ok becomes false only if both attempts fail.
		try{
			db = new DBAdapter(UpdateService.this);
			db.open();
		}catch(Exception e){
			Log.i(TAG, "####### DB Error 298:" + e.toString());
			try{
				db = new DBAdapter(context);
				db.open();
			}catch(Exception gg){Log.i(TAG, "####### DB Error 298:" + gg.toString());db_ok=false;}
		}
		// Starts as true and becomes false only when the full-size image file exists at the end,
		// which gates the final image and wallpaper update.
		boolean error=true;
		Bitmap bm = null;
		File img = null;
		if(db_ok){
			String selection = null;
			boolean bookmarksOnly=false;
			try{
				// The preference key is built per widget, e.g. widget id 7 reads
				// "widget_7_bookmarksOnly".
				bookmarksOnly= PreferenceManager.getDefaultSharedPreferences(context).getBoolean( "widget_"+widgetId+"_bookmarksOnly", false);
			}catch(Exception e){}
			if(bookmarksOnly){ selection="bookmarked=1";}
			String[] columns = new String[] { "bookmarked",
					"title",
					"data_img_release",
					"title_var"};
			Cursor cursor;
			// The selection stays null unless bookmarksOnly is set; "random()" and 1 are passed as
			// further query arguments.
			cursor = db.getQueryCustomMain(columns, selection,"random()",1);

			if(cursor!=null){
				if (cursor.moveToFirst()) {
					int col_title_var = cursor.getColumnIndex("title_var");
					int col_title = cursor.getColumnIndex("title");
					int col_data_img_release = cursor.getColumnIndex("data_img_release");
					// If several rows come back, the loop keeps the values of the last one.
					do {
						String tmp_data_img_release =  cursor.getString(col_data_img_release);
						String rel="";
						// A release value is appended only when it is neither empty nor "?"; e.g.
						// title "X" with release "2009" gives "X, 2009".
						if((!tmp_data_img_release.equals(""))&&(!tmp_data_img_release.equals("?")))	rel = ", "+tmp_data_img_release;
						title = cursor.getString(col_title)+rel;
						title_var =  cursor.getString(col_title_var);
						imgdata_var = title_var;
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			db.close();
			// An empty title_var means no row was read, so the widget keeps its placeholder
			// content and error stays true.
			if(!title_var.equals("")){
				String urlImg;
				String urlImgThumb;
				urlImg=urlMdpi+"/"+title_var+".jpg";
				urlImgThumb=urlLdpi+"/"+title_var+".jpg";
				initSDDir();

				// Thumbnails are cached in the ldpi directory under the title_var name, which
				// imgdata_var also holds.
				img = new File(fdirLdpi, "/"+imgdata_var+".jpg");

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inDither=true;
				options.inPreferredConfig=Bitmap.Config.RGB_565;
				options.inSampleSize = 1;
				options.inTempStorage = new byte[8 * 1024];
				boolean download_bm_thumb=true;
				// dlThumb returns true on failure
				if(!img.exists())download_bm_thumb=!dlThumb(img,urlImgThumb,context);
				if(img.exists()&&download_bm_thumb){
					FileInputStream fileInputStream = null;
					try {
						fileInputStream = new FileInputStream(img.toString());
						int available = fileInputStream.available();
						// A reported size under 100 bytes is replaced by 10000; the buffer is 1.5
						// times this value, e.g. 20000 bytes available gives a 30000-byte buffer.
						if(available<100)available=10000;

						bm = BitmapFactory.decodeStream(new BufferedInputStream(fileInputStream, (int) (available*1.5)),
								null,
								options);
						fileInputStream.close();
					}catch (Exception e) {}
				}
				if(bm!=null)views.setImageViewBitmap(R.id.widget_image, bm);
				try{
					SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
					// Stores the chosen image key per widget, e.g. "widgetImgVar_7", so later
					// actions can find which image is shown.
					settings.putString("widgetImgVar_"+widgetId, imgdata_var);
					settings.commit();}catch (Exception ggg){}

				views.setTextViewText(R.id.txtTitle, title);
				views.setTextViewText(R.id.txtImgVar, imgdata_var);
				views.setOnClickPendingIntent(R.id.txtTitle, appWidget.buildButtonPendingIntent(context,views,widgetId));
				views.setOnClickPendingIntent(R.id.widget_image, appWidget.buildImagePendingIntent(context,views,widgetId));
				views.setOnClickPendingIntent(R.id.widget_options, appWidget.buildOptionsPendingIntent(context,views,widgetId));
				// This push shows the thumbnail and title before the larger image is fetched.
				appWidget.pushWidgetUpdate(context, views,widgetId);

				// Download the full image unless it is already stored locally
				if (!fdirMdpi.exists()) fdirMdpi.mkdirs();
				// img now points at the full-size file; the checks below and the wallpaper step
				// use this file, not the thumbnail.
				img = new File(fdirMdpi, "/"+imgdata_var+".jpg");
				if(!img.exists()){
					InputStream ins = null;
					// This base URL starts at mdpi and
					// switches to hdpi when the "hdResolution" preference is set.
					String urlBase=urlMdpi;
					try {
						boolean hdResolution=PreferenceManager
								.getDefaultSharedPreferences(context)
								.getBoolean("hdResolution", false);
						if(hdResolution)	urlBase=urlHdpi;
					} catch(Exception e2) {}
					// The file is still saved in the mdpi directory even when the hdpi source is
					// chosen.
					urlImg=urlBase+"/"+imgdata_var+".jpg";
					try {
						ins = OpenHttpConnection(urlImg, context);
					} catch (Exception e) {}
					if (ins == null)Log.i(TAG, "connexion problem:main null stream 988");
					else {
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(img);
							byte data[] = new byte[1024*16];
							int count;
							// Copies in 16 KiB chunks until read returns -1 at end of stream.
							while ((count = ins.read(data)) > 0) {
								fos.write(data, 0, count);
							}
							ins.close();fos.flush();fos.close();
						} catch (Exception e) {Log.i(TAG, "InputStream problem");
							// A cut-off image is not kept, so the next update downloads it again.
							try{if(fos!=null)fos.close();ins.close();}catch(Exception e3){}
							img.delete();}
					}
				}//END LOCAL IMAGE CHECK
				if(img.exists()){
					// A sample coefficient of 2 decodes the image at reduced size for the widget.
					bm = loadLocalFile(img, context,2);error=false;
				} else error=true;
			} //END IF TITLE NOT NULL
		}//END DB CHECK
		// Runs on every path, including database or download failure, so the spinner never stays
		// visible.
		views.setViewVisibility(R.id.progressBarData, View.INVISIBLE);
		appWidget.pushWidgetUpdate(context, views,widgetId);
		try{
		if(!error){
			if(bm!=null)views.setImageViewBitmap(R.id.widget_image, bm);
			appWidget.pushWidgetUpdate(context, views,widgetId);
			// The wallpaper is set only when the per-widget preference is on and a widget bitmap
			// was decoded.
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean( "widget_"+widgetId+"_setWallPaper", false)){
				WallpaperManager wm;
				if(bm!=null){
					try {
						wm = WallpaperManager.getInstance(context);
						// Decodes again with coefficient 1.2 rather than 2, which gives a smaller
						// sample size and so a higher-resolution bitmap for the wallpaper.
						Bitmap tmp=loadLocalFile(img,context,1.2);
						wm.setBitmap(tmp);
					}catch (IOException e) {
						Log.i(TAG, "###########onPostExec wallpaper error :" + e.toString());
					}
				}
			}
		}}catch(Exception e){Log.i(TAG, "####error update :"+e.toString());}
	}

	//UTILITIES
	private static boolean[] checkSD() {
		// Mounted means readable and writable; read-only mounting makes storage available but not
		// writable; any other state clears both flags.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}
		sdAvailable[0] = mExternalStorageAvailable;
		sdAvailable[1] = mExternalStorageWriteable;
		return sdAvailable;
	}
	/**
	 * Initialize the directories on <b>external</b> storage (SDcard)
	 * and create them when the storage is writable.
	 */
	private boolean initSDDir(){
		// Paths are assigned even when storage is not writable, so callers always get non-null
		// File fields; directories are only created when writable.
		checkSD();
		SDCardRoot = Environment.getExternalStorageDirectory();
		//app files directories
		fdirVelvoria = new File(SDCardRoot, "/skyvendor");
		fdirApp = new File(fdirVelvoria, "/ergosky");
		fdirHdpi = new File(fdirApp, "/hdpi");
		fdirMdpi = new File(fdirApp, "/mdpi");
		fdirLdpi = new File(fdirApp, "/ldpi");
		fdirDB = new File(fdirApp, "/databases");
		fDB = new File(fdirDB, "/ergosky");
		// The temporary directories are set and created only when doNotKeepData is true.
		if(doNotKeepData){
			fdirHdpi_temp = new File(fdirApp, "/hdpi"+extension_dir_temp);
			fdirMdpi_temp = new File(fdirApp, "/mdpi"+extension_dir_temp);
			fdirLdpi_temp = new File(fdirApp, "/ldpi"+extension_dir_temp);
		}
		try{
			if(mExternalStorageWriteable){
				if (!fdirVelvoria.exists()) fdirVelvoria.mkdirs();
				if (!fdirApp.exists()) fdirApp.mkdirs();
				if (!fdirHdpi.exists()) fdirHdpi.mkdirs();
				if (!fdirMdpi.exists()) fdirMdpi.mkdirs();
				if (!fdirLdpi.exists()) fdirLdpi.mkdirs();
				if (!fdirDB.exists()) fdirDB.mkdirs();
				if(doNotKeepData){
					if (!fdirHdpi_temp.exists()) fdirHdpi_temp.mkdirs();
					if (!fdirMdpi_temp.exists()) fdirMdpi_temp.mkdirs();
					if (!fdirLdpi_temp.exists()) fdirLdpi_temp.mkdirs();
				}
				// True means the directories were checked or created; false means storage is not
				// writable or creation threw.
				return true;
			}else return false;
		}catch(Exception e){Log.i(TAG, "########## error in creating storage dir 799"); return false;}
	}

	/**
	 * Configures the shared ImageLoader singleton with stub, empty and failure drawables, memory
	 * and disk caching, and RGB_565 bitmaps. It must run before mImageLoader is used. The loader
	 * uses five threads, serves the newest requests first (LIFO), and holds a 2 MiB LRU memory
	 * cache.
	 */
	public static void initImageLoader(Context context){
		uil_options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.icon_loading)
		.showImageForEmptyUri(R.drawable.icon_refresh)
		.showImageOnFail(R.drawable.icon_unavailable)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPoolSize(5)
		.threadPriority(Thread.MIN_PRIORITY + 2)
		.denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
		.memoryCacheSize(2 * 1024 * 1024)
		.build();
		mImageLoader = ImageLoader.getInstance(); // Get the loader instance
		mImageLoader.init(config); // Initialize it with the configuration above
	}

	/**
	 * Returns true on failure, so callers invert it. A null stream from OpenHttpConnection,
	 * meaning offline or not HTTP 200, also counts as failure.
	 */
	private boolean dlThumb(File img, String urlImgT,Context context){
		InputStream ins=null;
		FileOutputStream fos=null;
		boolean error=true;
		int count;
		try {
			ins = OpenHttpConnection(urlImgT,context);
			if(ins!=null){
				fos = new FileOutputStream(img);
				byte data[] = new byte[1024*16];
				while ((count = ins.read(data)) > 0) {
					fos.write(data, 0, count);}
				ins.close();fos.flush();fos.close();error=false;
			}else{
				error=true;
				Log.i("","#########connexion problem 7659889");
			}
		} catch (Exception e) {
			// A cut-off thumbnail is not kept, so the next update downloads it again.
			try{if(fos!=null)fos.close();if(ins!=null)ins.close();}catch(Exception e2){}
			// The file is deleted only if the output stream was opened, since only then can a
			// partial file exist.
			if(fos!=null)img.delete();
		}
		return error;
	}

	/**
	 * Check for the connection availability
	 *
	 * @param context Context
	 * @return boolean
	 */
	private boolean isOnline(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any exception, including a null result when no network is active, is treated as offline.
		try{return cm.getActiveNetworkInfo().isConnected();
		}catch(Exception e){return false;}
	}

	/**
	 * Returns null when offline, when the status is not HTTP 200, or when connecting throws. A
	 * malformed URL or a non-HTTP connection throws IOException instead, so callers wrap the call
	 * in try/catch.
	 */
	private InputStream OpenHttpConnection(String urlString,Context context) throws IOException {
		InputStream in = null;
		int response = -1;
		boolean online_flag=isOnline(context);
		if(!online_flag){
			Log.i(TAG, "##########connexion error, not online !");
			return null;
		}
		URL url = null;
		URLConnection connectionOrig = null;
		url = new URL(urlString);
		connectionOrig = url.openConnection();
		connectionOrig.setConnectTimeout(30*1000);

		if (!(connectionOrig instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP connection");
		}
		try {
			HttpURLConnection connection = null;
			connection = (HttpURLConnection) connectionOrig;
			connection.setConnectTimeout(30*1000);

			connection.setAllowUserInteraction(false);
			// Redirects are followed within the same protocol, as HttpURLConnection does by
			// default.
			connection.setInstanceFollowRedirects(true);

			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Accept", "image/jpeg, image/png, text/html");
			connection.setRequestProperty("Content-Type","image/jpeg");
			connection.setRequestProperty("Expect", "100-continue");
			connection.connect();
			response = connection.getResponseCode();
			// On success the caller owns the stream and must close it; on any other status the
			// connection is dropped here.
			if (response == HttpURLConnection.HTTP_OK) in = connection.getInputStream();
			else {in=null;connection.disconnect();}
		} catch (Exception ex) {
			Log.i(TAG, "Error connecting 6765...");in=null;
		}
		return in;
	}

	/**
	 * Builds a URL of the form base/title_var/ext.jpg, with the hdpi base only when ress is
	 * exactly "hdpi" and the mdpi base otherwise.
	 */
	private String getUrlMdpi(String ress,String title_var,String ext){
		String url=urlMdpi+"/"+title_var+"/"+ext+".jpg";
		if(ress.equals("hdpi")){url=urlHdpi+"/"+title_var+"/"+ext+".jpg";}
		return url;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't need to bind to this service
		return null;
	}


	/**
	 * Shorthand for a coefficient of 1.0, which sizes the decode to the screen.
	 */
	private static Bitmap loadLocalFile(File img, Context context){return loadLocalFile(img, context,1.0);}
	private static Bitmap loadLocalFile(File img, Context context,double scaleCoeff){
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inDither=true;
		options.inPreferredConfig=Bitmap.Config.RGB_565;
		options.inSampleSize = 1;
		options.inTempStorage = new byte[8 * 1024];
		// A first pass reads only the image dimensions into outWidth and outHeight without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		//Returns null, sizes are in the options variable
		BitmapFactory.decodeFile(img.toString(), options);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Very small screen sizes are raised to a floor so the sample size stays modest: a height
		// under 300 becomes 600 and a width under 300 becomes 300.
		if(height<300)height=600;
		if(width<300)width=300;
		float scaleByWidth = options.outWidth*(float)scaleCoeff / width;
		float scaleByHeight = (float)scaleCoeff*options.outHeight / height;

		// Takes the larger of the two ratios. For example, a 1600x1200 image on a 480x800 screen
		// with coefficient 2 gives 6.67 by width and 3 by height, so the sample size is 6.
		int sampleSize = (int) (!(scaleByHeight > scaleByWidth) ? scaleByWidth : scaleByHeight);
		// Values from 2 to 12 are kept; above 12 becomes 8 and below 2 becomes 1, so a computed 15
		// decodes at one eighth of the size.
		if (!(sampleSize >= 2 && sampleSize <= 12)) {if(sampleSize>12)sampleSize=8;else sampleSize=1;}
		options.inSampleSize = sampleSize;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(img.toString());
			BufferedInputStream bif = new BufferedInputStream(fileInputStream, 4096);
			options.inJustDecodeBounds = false;
			// The second pass decodes the real pixels with the chosen sample size; on any read
			// error the method returns null.
			bm = BitmapFactory.decodeStream(bif, null, options);
			if(fileInputStream!=null)fileInputStream.close();
			if(bif!=null)bif.close();
		} catch (Exception myException) {
			Log.e("Error reading file", myException.toString());
		}
		return bm;
	}
}
