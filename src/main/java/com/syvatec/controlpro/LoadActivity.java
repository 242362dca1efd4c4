/*
 * Runs the app's start screen. It picks the screen orientation from the screen-size class, clears
 * the last session's selections in shared preferences, binds to the USB service when an accessory
 * is attached, and fetches the car and radio lists from the web service. When those finish and an
 * accessory is connected, it sends the unit's firmware, hardware and bootloader versions to the
 * server and offers to download newer releases; otherwise it opens the main screen. The release
 * ids from the server sit in static fields until the download task reads them, and each download
 * run ends by writing a serialized map of file paths next to the files. Most state is static and
 * shared with other screens, so viewDidLoad must run before any static helper that reads prefs,
 * res or loadCtxt.
 */
package com.syvatec.controlpro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are mostly static so the static service callback, the static dialog helper and the inner
 * tasks can all reach the current screen through loadCtxt.
 */
public class LoadActivity extends Activity{
	private static final String TAG = "LoadActivity";	
	private static final String TF_Token = "YOUR_TF_TOKEN";
	/**
	 * Folder for firmware downloads. It is loaded from prefs with the app files directory as
	 * default and replaced by the folder picked in the browser. When it is null the downloads fall
	 * back to a ControlPRO folder on external storage.
	 */
	public static String FM_PATH;
	public static String CONFIG_PATH;
	static SharedPreferences prefs;
	/**
	 * Preference keys. The three version keys hold dot-joined byte strings written when the
	 * service connects and read back by loadVersions.
	 */
	public static final String CONFIG_STORE_KEY = "APP_CONFIG_STORE";
	public static final String FW_STORE_KEY = "APP_FW_STORE";
	public static final String FW_DWLD_KEY = "APP_FW_DOWNLOADED";
	public static final String GLOBAL_COLR = "APP_COLOR";
	public static final String FW_VER = "CP5_FM_VERSION";
	public static final String HW_VER = "CP5_HM_VERSION";
	public static final String BL_VER = "CP5_BL_VERSION";
	/**
	 * Filled from the radios response by parseRadiosJSON in the vehicle task.
	 */
	public static ArrayList<String> radioArray;
	static Resources res;
	/**
	 * True only between onResume and onStop of this screen.
	 */
	static boolean isLoadScreenRunning = false;
	static int selectedBtn = 0;
	static int screenWidth;
	static int screenHeight;
	/**
	 * List of makes parsed from the cars response; it stays null if that request fails.
	 */
	public static List<String> Makes;
	public static String  carString;
	static DownloadTask downloadTask;
	/**
	 * Set in viewDidLoad. CP5_baseUrl ends in "message=", so appending "cars" or "radios" forms a
	 * complete request.
	 */
	public static String CP5_url,tempurl;
	public static String CP5_baseUrl;
	/**
	 * Last instance that ran viewDidLoad. Static helpers use it as their Context, and isOnline
	 * returns false while it is still null because that exception is swallowed.
	 */
	static Activity loadCtxt;
	static UsbConnectionService mService;
	/**
	 * Shared by all three tasks: each onPreExecute replaces it and each onPostExecute dismisses it
	 * and sets it to null.
	 */
	static ProgressDialog loadingDialog;
	static AsyncCheckUpdateTask checkUpdateTask;
	static String APP_COLOR = "blue_";
	public static String AMPERSAND = "0x3CE9";
	/**
	 * When true, device replies and versions are also shown as toasts.
	 */
	public static boolean debug = false;
	static ControlProAccessory cpAccessory;
	/**
	 * Becomes true as soon as the online branch of the vehicle task starts, even if its requests
	 * then fail, and false when offline.
	 */
	static boolean isLive = false;
	public static boolean isTablet = false;
	static String carDip;
	static String radioDip;
	static boolean mBound = false;
	/**
	 * Car setting first, radio setting second. The service reply replaces the array and may set it
	 * to null.
	 */
	static byte[] cp5carDipbyte = new byte[2];
	static byte[] umsVConfig = new byte[1];
	/**
	 * Stay "0.0" until read from the device or from prefs. These are the values sent in the update
	 * check.
	 */
	static String CP5fmverNo="0.0";
	static String CP5hwverNo="0.0";
	static String CP5blverNo="0.0";
	/**
	 * Server release ids for firmware, bootloader and bootloader updater. Each holds either an id
	 * or "no update"; _checkForUpdate sets them and DownloadTask reads them.
	 */
	private static String resfw;	
	private static String resbl;
	private static String resblUb;
	private RelativeLayout bgImage;
	/** Defines callbacks for service binding, passed to bindService() */
	public static ServiceConnection mConnection = new ServiceConnection() {

		// Stores the service instance, then posts the device queries so they run after this
		// callback returns. A unit in bootloader mode is only told to run its application, and no
		// versions are read on that pass.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Bound to UsbConnectionService, get its instance from the binder
			UsbConnectionService.LocalBinder binder = (UsbConnectionService.LocalBinder) service;
			mService = binder.getServerInstance();
			mBound = true;

			// The Handler belongs to the thread that delivers the binding callback (the main
			// thread), so the queries and their 200 ms sleeps run on the UI thread.
			Handler temp = new Handler();
			temp.post(new Runnable() {
				public void run() {
					// Checked again because the service may disconnect between posting and
					// running.
					if(mBound && mService != null)
					{
						if(mService.getConnectionType() == UsbConnectionService.ConnectionType.BOOTLOADER)
						{
							if(debug)
								Toast.makeText(loadCtxt, "Jumping to application", Toast.LENGTH_SHORT).show();
							Log.d(TAG, "Jumping to application");
							mService.runApp();
						}
						else if(mService.getConnectionType() == UsbConnectionService.ConnectionType.APPLICATION)
						{
							byte result[] = mService.getProductVersion();
							if(result != null)
							{
								// Each byte is printed as a signed Java value. Reply bytes 1, 4, 2
								// give "1.4.2", and a byte of 200 would show as -56.
								CP5fmverNo = result[0]+"."+result[1]+"."+result[2];
								prefs.edit().putString(FW_VER, CP5fmverNo).commit();
								if(debug)
									Toast.makeText(loadCtxt, "FMV VER :"+CP5fmverNo, Toast.LENGTH_LONG).show();
								Log.d(TAG, "FMV VER :"+CP5fmverNo);								
							}
							// Leaves 200 ms between successive commands to the device.
							SystemClock.sleep(200);
							result =  mService.getBootLoaderVersion();
							if(result != null)
							{
								CP5blverNo  = result[0]+"."+result[1]+"."+result[2];
								// The bootloader reply also carries the hardware version in bytes
								// 3 and 4. For example {2,0,5,1,3} gives bootloader "2.0.5" and
								// hardware "1.3", so the reply must hold at least five bytes.
								CP5hwverNo  = result[3]+"."+result[4];
								prefs.edit().putString(HW_VER, CP5hwverNo).commit();
								prefs.edit().putString(BL_VER, CP5blverNo).commit();
								
								if(debug)
								{
									Toast.makeText(loadCtxt, "BL VER :"+CP5blverNo, Toast.LENGTH_LONG).show();
									Toast.makeText(loadCtxt, "HW VER :"+CP5hwverNo, Toast.LENGTH_LONG).show();
								}
								Log.d(TAG, "BL VER :"+CP5blverNo+" HW VER :"+CP5hwverNo);								
							}
							SystemClock.sleep(200);
							cp5carDipbyte = mService.getDipSwitchSettings();
							if(cp5carDipbyte !=null)
							{
								// Masking with 0xFF maps the signed byte to 0..255, so byte -1
								// becomes "255".
								int car = cp5carDipbyte[0]&0xFF;
								carDip = Integer.toString(car);
								
								int radio = cp5carDipbyte[1]&0xFF;
								radioDip = Integer.toString(radio);
								
								if(debug)
									Toast.makeText(loadCtxt, "car & radio dip from ControlPro int "+ carDip + " : "+ radioDip, Toast.LENGTH_SHORT).show();
								Log.d(TAG, "car & radio dip from ControlPro int  " + carDip + " : "+ radioDip);
							}
							SystemClock.sleep(200);
							umsVConfig = mService.UMS_GET_VEHICLE_CONFIG();
						}
					}

				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	TextView versionId;
	/**
	 * 20 × 60000 ms = 1,200,000 ms, or 20 minutes. Only the vehicle task's HTTP client uses these
	 * timeouts.
	 */
	int timeoutConnection = 20*60000;
	int timeoutSocket = 20*60000;
	Runnable runnable;
	/**
	 * Set when a large screen is forced to landscape. Building the view then waits until
	 * onConfigurationChanged runs.
	 */
	boolean awaitingLandscape = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
			Fabric.with(this, new Crashlytics());
 
		Log.d(TAG,"in onCreate method of SplashScreen class.");
		// The size class is screenLayout masked with SCREENLAYOUT_SIZE_MASK. An undefined size
		// matches no branch and leaves the orientation unset.
		if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			awaitingLandscape = false;
		}
		else if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE))
		{							
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			awaitingLandscape = true;
		}
		else if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			awaitingLandscape =  false;
		}
		else if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			awaitingLandscape = false;
		}
		
		// Builds now unless the screen is waiting for landscape and has not yet reached it;
		// otherwise onConfigurationChanged builds it.
		if(awaitingLandscape == false || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			viewDidLoad();
	}
	
	/**
	 * Removes every key, including the stored versions, paths and release ids. It needs prefs, so
	 * it cannot be called before viewDidLoad.
	 */
	public void clearSharedPreferences(){
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.clear();
	    editor.commit();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG,"onConfigurationChanged.");
		if(awaitingLandscape==true)
			viewDidLoad();
	}

	/**
	 * Order matters: isTablet must be set before initializeViews chooses the background, and
	 * loadCtxt, res and prefs must be set before any static helper or task runs.
	 */
	private void viewDidLoad(){
		Log.d(TAG, "viewDidLoad in SplachScreen class");
		setContentView(R.layout.splash);	
		awaitingLandscape = false;
		isTablet = isTabletOrPhone();
			CP5_url = "http://services.vendor.example/controlpro_eu/webservices_prod/controlpro.php?client=android";
			CP5_baseUrl = "http://services.vendor.example/controlpro_eu/webservices_prod/controlpro.php?client=android&message=";
			tempurl = "http://services.vendor.example/controlpro_eu/webservices_prod/controlpro.php?client=android";
		Log.d(TAG, "BASE URL :"+CP5_url);
		loadCtxt = this;		
		res = getResources();		
		// Preferences file named after the package, private to the app.
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Stored color and paths take priority; the current values are only defaults.
		APP_COLOR = prefs.getString(GLOBAL_COLR, APP_COLOR);
		FM_PATH = prefs.getString(FW_STORE_KEY, getFilesDir().getAbsolutePath());
		CONFIG_PATH = prefs.getString(CONFIG_STORE_KEY, getFilesDir().getAbsolutePath());
		// Writing null removes the key (the same as remove), which clears the previous session's
		// vehicle, radio and dip selections.
		prefs.edit().putString("YEAR", null).commit();
		prefs.edit().putString("MAKE", null).commit();
		prefs.edit().putString("MODEL", null).commit();
		prefs.edit().putString("MARK", null).commit();
		prefs.edit().putString("BRAND", null).commit();
		prefs.edit().putString("OPTION", null).commit();
		prefs.edit().putString("carDipSet", null).commit();
		prefs.edit().putString("radioDipSet", null).commit();
		prefs.edit().putString("remaping", null).commit();
		prefs.edit().putString("BACK", null).commit();
		
		Log.d(TAG, "color :"+APP_COLOR+"FW_PATH :"+FM_PATH+" CONFIG_PATH :"+CONFIG_PATH);

		initializeViews();
		getScreenSize();
		
		// The accessory extra is present only when the app was launched by an accessory attaching;
		// the service's static flag then records whether that accessory is connected.
		if(getIntent().hasExtra(UsbManager.EXTRA_ACCESSORY)){
			cpAccessory = new ControlProAccessory(this, getIntent());
			UsbConnectionService.accessoryConnected = cpAccessory.isConnected();
		}
		Intent intent = new Intent(this, UsbConnectionService.class);
		if(UsbConnectionService.accessoryConnected){
			// BIND_AUTO_CREATE starts the service if needed; mConnection then queries the device.
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
			

		try {
			// The version name from the package manager is appended to the localized "version"
			// label.
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionId.setText(getResources().getString(R.string.version)+appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,e.getMessage());
		}

		final Handler myHandler = new Handler();
		// Offline: show a one-button dialog whose OK opens Main, and post the tablet or phone menu
		// refresh runnable for the current device type.
		if (!isOnline()) 
		{
			showCustomDialog(1, true, res.getString(R.string.nonetwork));
			if(isTablet)
				myHandler.post(MenuViewTablet.updateTabletUI);
			else
				myHandler.post(MenuView.updatePhoneUI);
		}	
		else 
		{
			// Online: the vehicle task loads cars and radios, and its onPostExecute continues the
			// start-up flow.
			AsyncVehicleRadioTask getConfigTask = new AsyncVehicleRadioTask();
			getConfigTask.execute("");
		}
			
	}

	@Override
	public synchronized void onResume() {
		super.onResume();		
		// Other code can read this flag to tell whether the start screen is in the foreground.
		isLoadScreenRunning = true;		
	}	
	@Override
	protected void onStop() {
		Log.d(TAG,"onStop.");
		// Unbinding does not trigger onServiceDisconnected, so mBound is reset by hand here.
		isLoadScreenRunning = false;
		if(mBound){
			unbindService(mConnection);
			mBound = false;
		}
		super.onStop();
	}

	private void initializeViews()
	{
		versionId = (TextView) findViewById(R.id.versionId);
		bgImage = (RelativeLayout) findViewById(R.id.bgImgId);
		String mDrawableName = "blue_default";
		if (isTablet)
			mDrawableName = "blue_tablet_default";
		// The drawable is looked up by name at runtime; getIdentifier returns 0 when no such
		// drawable exists.
		bgImage.setBackgroundResource(res.getIdentifier(mDrawableName, "drawable", getPackageName()));

	}

	private boolean isTabletOrPhone()
	{
		boolean result = false;

		if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))
		{							
			result = true;
		}
		else if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE))
		{							
			result = true;
		}
		else if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL))
		{
			result =  false;
		}
		else if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL))
		{

			result = false;
		}
		return result;
	}

	private void getScreenSize()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		Log.d("MY", "Actual Screen Height = "+screenHeight+" Width = "+screenWidth);
	}

	/**
	 * Returns true only when an active network exists and is connected or connecting. Any
	 * exception, such as a null loadCtxt, gives false.
	 */
	public static boolean isOnline() 
	{
		try{
			ConnectivityManager cm =  (ConnectivityManager) loadCtxt.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) 
			{
				return true;
			}
		}catch(Exception e){}
		return false;       
	}

	@Override
	public void onBackPressed()
	{
		Log.d(TAG,"onBackPressed");
		finish();
	}

	/*Read Json Asset File*/
	public String readJSON(String jsonName) throws JSONException {

		/********* Get Input from JSON file *****/
		StringBuffer sb = new StringBuffer();
		String temp;
		BufferedReader br = null;
		// Lines are joined without separators. An IOException is printed and whatever was read so
		// far, possibly nothing, is returned.
		try {
			br = new BufferedReader(new InputStreamReader(
					getAssets().open(jsonName)), 8192);

			while ((temp = br.readLine()) != null) {
				sb.append(temp);

			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	/**
	 * To convert the InputStream to String we use the
	 * BufferedReader.readLine() method. We iterate until the BufferedReader
	 * return null which means there's no more data to read. Each line will
	 * appended to a StringBuilder and returned as String.
	 * 
	 * @param is
	 * @return {@link StringBuilder}
	 */

	public static StringBuilder inputStreamToString(InputStream is)
	{
		String rLine = "";
		StringBuilder answer = new StringBuilder();
		// Uses the platform default charset and drops line ends, which does not affect JSON
		// parsing. The stream is not closed here.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		try 
		{
			while ((rLine = rd.readLine()) != null) 
			{
				answer.append(rLine);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return answer;
	}
	
	/**
	 * Id 1 is a plain message whose buttons all open Main. Id 2 offers a folder browser. Id 3
	 * offers the download. Any other id sets the texts but attaches no listeners and never shows
	 * the dialog. Not cancelable, so the user must press a button.
	 */
	private static void showCustomDialog(int id, boolean isSingleBtn, String titleTxt)
	{
		final Dialog dialog = new Dialog(loadCtxt);
		// Transparent window background so only the layout's own popup drawable is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setCancelable(false);

		RelativeLayout popup = (RelativeLayout)dialog.findViewById(R.id.popupId);
		TextView title = (TextView) dialog.findViewById(R.id.titlelId);		
		title.setText(titleTxt);
		Button yesBtn = (Button) dialog.findViewById(R.id.yesBtn);
		Button noBtn = (Button) dialog.findViewById(R.id.noBtn);
		Button okBtn = (Button) dialog.findViewById(R.id.okBtn);

		if(id == 2)
		{
			yesBtn.setText("Browse");
			noBtn.setText("Cancel");
			okBtn.setText(res.getString(R.string.ok));
		}
		else
		{
			yesBtn.setText(res.getString(R.string.Yes));
			noBtn.setText(res.getString(R.string.NO));
			okBtn.setText(res.getString(R.string.ok));
		}

		// A single-button dialog shows only OK; the other buttons are hidden and a different popup
		// background is used.
		if(isSingleBtn) 
		{
			okBtn.setVisibility(View.VISIBLE);
			yesBtn.setVisibility(View.GONE);
			noBtn.setVisibility(View.GONE);
			popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
		}
		else
			popup.setBackgroundResource(R.drawable.blue_popups_bg_2);

		switch (id) 
		{
		case 1:	 // general dialog, every button opens the main screen
			okBtn.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});
			yesBtn.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});
			noBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});
			dialog.show();
			break;
		case 2: // let the user browse for a firmware directory
			okBtn.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});
			yesBtn.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
					// The folder picker returns with request code 88, which onActivityResult
					// handles by storing the folder and checking for updates again.
					Intent browseIntent = new Intent("ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION", null, loadCtxt, FileBrowserActivity.class);
					browseIntent.putExtra("ua.com.vassiliev.androidfilebrowser.type", "firmware");
					loadCtxt.startActivityForResult(browseIntent, 88);								
				}
			});
			noBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});
			dialog.show();
			break;
		case 3: // update available, "yes" starts the download
			okBtn.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});
			yesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();									
					// DownloadTask is an inner class and needs an enclosing instance. loadCtxt is
					// only ever assigned a LoadActivity, so the cast holds.
					downloadTask = ((LoadActivity) loadCtxt).new DownloadTask();
					downloadTask.execute("");																
				}
			});		
			noBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
					loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
				}
			});
			dialog.show();
			break;		

		}		
	}
	
	/**
	 * Reads the versions saved the last time a unit was connected, or "0.0" for any that were
	 * never stored.
	 */
	public static void loadVersions()
	{
		CP5fmverNo 	= prefs.getString(FW_VER,"0.0");
		CP5hwverNo 	= prefs.getString(HW_VER,"0.0");
		CP5blverNo 	= prefs.getString(BL_VER,"0.0");
		Log.d(TAG,"FMV VER :"+CP5fmverNo+"BL VER :"+CP5blverNo+"HW VER :"+CP5hwverNo);
		if(debug)
		{
			Toast.makeText(loadCtxt, "FMV VER :"+CP5fmverNo, Toast.LENGTH_LONG).show();
			Toast.makeText(loadCtxt, "BL VER :"+CP5blverNo, Toast.LENGTH_LONG).show();
			Toast.makeText(loadCtxt, "HW VER :"+CP5hwverNo, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Downloads each component whose id is not "no update" into one time-stamped folder. It then
	 * serializes a map from file name to saved path, with null for components not fetched.
	 */
	private class DownloadTask extends AsyncTask<String, String, String>	//Download Releases
	{
		/**
		 * isSucc keeps only the last attempt's outcome, while isFail collects any failure. For
		 * example, firmware ok and bootloader failed gives FAIL, and no attempts at all also gives
		 * FAIL.
		 */
		boolean isSucc=false, isFail=false;
		@Override
		protected void onPreExecute() 
		{
			loadingDialog = new ProgressDialog(loadCtxt,ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Downloading....");
			// Back closes the progress dialog but does not cancel the running task.
			loadingDialog.setCancelable(true);
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... dummy)
		{	
			Calendar c = Calendar.getInstance(); 
			final int year,month,date,hour,min;

			String myurl,dateStr;
			String result;
			year 	= c.get(Calendar.YEAR);
			month 	= c.get(Calendar.MONTH);
			date 	= c.get(Calendar.DATE);
			hour 	= c.get(Calendar.HOUR);
			min 	= c.get(Calendar.MINUTE);

			// Year, zero-based month, day, 12-hour hour and minute are joined without separators
			// or padding.
			dateStr = Integer.toString(year)+Integer.toString(month)+Integer.toString(date)+Integer.toString(hour)+Integer.toString(min);
			try
			{
				File dir;
				// FM_PATH null means no stored or picked folder, so the external-storage folder is
				// used.
				if(FM_PATH == null)
				{
					File root = Environment.getExternalStorageDirectory();
					dir = new File (root.getAbsolutePath() + "/ControlPRO/SWI-CP5_"+dateStr);
				}
				else
					dir = new File(FM_PATH + "/SWI-CP5_"+dateStr);

				if(!dir.exists())
				{
					dir.mkdirs();
				}
				File file = new File(dir, "SWI-CP5_"+dateStr+".CP5update");
				if(!file.exists())
					file.createNewFile();
				//serialize the map of downloaded files
				FileOutputStream fos=null;
				ObjectOutputStream oos = null;			
				// Every key starts as null, so the map always has three entries whatever is
				// downloaded.
				Map<String, String> updateMap = new HashMap<String, String>();
				updateMap.put(LoadFirmwareActivity.firmwareFile, null);
				updateMap.put(LoadFirmwareActivity.bootloaderFile, null);	
				updateMap.put(LoadFirmwareActivity.bootloaderUpdtrFile, null);				

				if(resfw != null && !resfw.equalsIgnoreCase("no update"))
				{
					myurl = CP5_url+"&message=firmwareapplication&firmwareid="+resfw;
					isSucc = DownloadFromUrl(myurl, dir, LoadFirmwareActivity.firmwareFile);
					isFail |= !isSucc;
					if(isSucc)
					{
						File pufxfilePath = new File(dir,LoadFirmwareActivity.firmwareFile);									
						updateMap.put(LoadFirmwareActivity.firmwareFile,pufxfilePath.getAbsolutePath());
						// The downloaded id is stored under the file-name key; _checkForUpdate
						// later compares server ids against it.
						prefs.edit().putString(LoadFirmwareActivity.firmwareFile,resfw).commit();
					}				
				}
				if(resbl != null && !resbl.equalsIgnoreCase("no update"))
				{
					myurl = CP5_url+"&message=bootloader&bootloaderid="+resbl;
					isSucc = DownloadFromUrl(myurl, dir, LoadFirmwareActivity.bootloaderFile);
					isFail |= !isSucc;
					if(isSucc)
					{
						File pufxfilePath = new File(dir,LoadFirmwareActivity.bootloaderFile);									
						updateMap.put(LoadFirmwareActivity.bootloaderFile,pufxfilePath.getAbsolutePath());	
						prefs.edit().putString(LoadFirmwareActivity.bootloaderFile,resbl).commit();
					}				
				}
				if(resblUb != null && !resblUb.equalsIgnoreCase("no update"))
				{
					myurl = CP5_url+"&message=bootloaderupdater&bootloaderupdaterid="+resblUb;
					isSucc = DownloadFromUrl(myurl, dir, LoadFirmwareActivity.bootloaderUpdtrFile);
					isFail |= !isSucc;
					if(isSucc)
					{
						File pufxfilePath = new File(dir,LoadFirmwareActivity.bootloaderUpdtrFile);									
						updateMap.put(LoadFirmwareActivity.bootloaderUpdtrFile,pufxfilePath.getAbsolutePath());
						prefs.edit().putString(LoadFirmwareActivity.bootloaderUpdtrFile,resblUb).commit();
					}				
				}
				// The map is written even if some downloads failed. Any exception, including an
				// unwritable folder, makes the result FAIL.
				fos = new FileOutputStream(file);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(updateMap);
				oos.flush();
				oos.close();
				}
			catch(Exception e)
			{
				e.printStackTrace();
				isFail = true;
			}
			if(isSucc && !isFail)
				result = "SUCCESS";
			else
				result = "FAIL";
			return result;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("DownloadTask ", "onProgressUpdate()");				

		}
		@Override
		protected void onPostExecute(String result) 
		{
			Log.d("DownloadTask ", "onPostExecute()");
			try{if(loadingDialog != null){loadingDialog.dismiss();loadingDialog = null;}}catch(Exception e){e.printStackTrace();};

			// Success shows dialog 3 in single-button form, so only OK appears, and it opens Main.
			if(result.equalsIgnoreCase("SUCCESS"))
			{
				Log.w("RESPONSE ","STORING DATA");
				showCustomDialog(3, true, "Successfully downloaded firmware into your device");

			}
			else
			{
				Log.w("RESPONSE ","Not Currect response");
				showCustomDialog(1, true, "Failed to downloaed the the firmware file !");							
			}								
		}

	}

	/**
	 * POSTs message=releases with the three versions. Returns NW_FAIL on any exception (network,
	 * missing JSON key or non-string value), SER_FAIL on a non-200 status, or else UPDATE,
	 * NOUPDATE or DOWNLOADED.
	 */
	private String _checkForUpdate(String fw,String hw, String bl)
	{
		StringBuilder builder = new StringBuilder();
		String result = "NW_FAIL";
		boolean result_FW = false;
		boolean result_BLUB = false;
		boolean result_BL = false;
		String myUri;
		String downloadedPath;
		HttpClient httpclient = new DefaultHttpClient();
		myUri = CP5_url;
		try
		{
			// Spaces and newlines become '+' so the URI constructor accepts the string.
			final URI uriTest = new URI(myUri.replace(' ', '+').replace('\n','+'));			
			final HttpPost httppost = new HttpPost(uriTest);
			Log.d("LoadActivityuri",uriTest.toString());
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("message",	"releases"));
			nameValuePairs.add(new BasicNameValuePair("firmware",	fw));
			nameValuePairs.add(new BasicNameValuePair("hardware",	hw));
			nameValuePairs.add(new BasicNameValuePair("bootloader",	bl));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if(statusCode == 200)
			{
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null)
				{
					builder.append(line);
				}
				reader.close();
				Log.v(TAG, "Your data: " + builder.toString());
				JSONObject jsobj = new JSONObject(builder.toString());
				// Each value must be a JSON string, or the cast throws. A missing key throws
				// JSONException and gives NW_FAIL, possibly after earlier fields were already set.
				resfw =  (String)jsobj.get("Firmware");
				resbl =  (String)jsobj.get("Bootloader");
				resblUb =  (String)jsobj.get("Bootloader_Updater");

				Log.d("RESPONSE : ", "Bootloader_Updater :"+resblUb+" Bootloader :"+resbl+" Firmware :"+resfw);
				if(resfw != null)
				{
					if(resfw.equalsIgnoreCase("no update"))
						result_FW = false;
					else
						result_FW = true;
				}
				if(resblUb != null)
				{
					if(resblUb.equalsIgnoreCase("no update"))
						result_BLUB = false;
					else
						result_BLUB = true;
				}			
				if(resbl != null)
				{
					if(resbl.equalsIgnoreCase("no update"))
						result_BL = false;
					else
						result_BL = true;
				}

				// UPDATE when at least one component has an id other than "no update".
				if(result_FW || result_BLUB || result_BL)
					result = "UPDATE";
				else
					result = "NOUPDATE";
				// The folder recorded by the last successful download; the default string "null"
				// means nothing has been downloaded yet.
				downloadedPath = prefs.getString(LoadActivity.FW_DWLD_KEY, "null");
				if(!downloadedPath.equalsIgnoreCase("null"))
				{
					File dir = new File(downloadedPath);
					if(result.equals("UPDATE"))
					{
						// When that folder still exists, the result becomes DOWNLOADED unless a
						// component's server id is newer than the stored one. Server firmware "12"
						// against stored "10" gives UPDATE; against stored "12" it stays
						// DOWNLOADED. A missing stored id or a non-numeric id also gives UPDATE.
						if(dir.exists())
						{
							result = "DOWNLOADED";
							if(result_FW)
							{
								try
								{
									String checkfmIdStr = prefs.getString(LoadFirmwareActivity.firmwareFile, "NOUPDATE");
									if(!checkfmIdStr.equals("NOUPDATE"))
									{
										int fmId 		= Integer.parseInt(resfw);
										int checkfmId 	= Integer.parseInt(checkfmIdStr);
										if(fmId > checkfmId)
											result = "UPDATE";
									}
									else result = "UPDATE";
								}catch(Exception e){e.printStackTrace(); result = "UPDATE";}
							}
							if(result_BL)
							{
								try
								{
									String checkBlIdStr = prefs.getString(LoadFirmwareActivity.bootloaderFile, "NOUPDATE");
									if(!checkBlIdStr.equals("NOUPDATE"))
									{
										int blId		= Integer.parseInt(resbl);
										int checkBlId 	= Integer.parseInt(checkBlIdStr);
										if(blId > checkBlId)
											result = "UPDATE";
									}
									else result = "UPDATE";
								}catch(Exception e){e.printStackTrace(); result = "UPDATE";}
							}
							if(result_BLUB)
							{
								try
								{
									String checkBlUprIdStr = prefs.getString(LoadFirmwareActivity.bootloaderUpdtrFile, "NOUPDATE");
									if(!checkBlUprIdStr.equals("NOUPDATE"))
									{
										int blUbId		= Integer.parseInt(resblUb);
										int checkBlUprId 	= Integer.parseInt(checkBlUprIdStr);
										if(blUbId > checkBlUprId)
											result = "UPDATE";
									}
									else result = "UPDATE";
								}catch(Exception e){e.printStackTrace(); result = "UPDATE";}
							}
						}
					}
				}				
			}
			else result = "SER_FAIL";
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached on every path because all exceptions are caught above, so the connection manager
		// is always shut down.
		httpclient.getConnectionManager().shutdown();
		return result;
	}
	/**
	 * Runs _checkForUpdate off the UI thread and turns its result code into a dialog or into
	 * opening Main.
	 */
	private class AsyncCheckUpdateTask extends AsyncTask<String, Object, String>
	{
		String resultStr;
		@Override
		protected void onPreExecute() 
		{
			loadingDialog = new ProgressDialog(loadCtxt,ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Looking for update...");
			loadingDialog.setCancelable(true);
			loadingDialog.show();
		}

		@Override
		protected void onProgressUpdate(Object... progress) {}

		@Override
		protected String doInBackground(String... params) 
		{
			// Uses the static versions as they are at this moment, which may still be "0.0" if the
			// device has not answered yet.
			resultStr = _checkForUpdate(CP5fmverNo,CP5hwverNo,CP5blverNo);
			return resultStr;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			try{if(loadingDialog != null){loadingDialog.dismiss();loadingDialog = null;}}catch(Exception e){e.printStackTrace();};
			// Network and server failures share one message; an unrecognized code does nothing.
			if(result.equals("SER_FAIL")||result.equals("NW_FAIL"))
			{
				showCustomDialog(1, true, "Failed to check update from the server.");
			}
			else if(result.equals("UPDATE"))
			{
				showCustomDialog(3, false, "Firmware update is available. Would you like to download it now?");
			}
			else if(result.equals("NOUPDATE"))
			{
				LoadActivity.this.startActivity(new Intent(loadCtxt, Main.class));
			}
			else if(result.equals("DOWNLOADED"))
			{
				showCustomDialog(1, true, "Update is available, But you have already downloaded.");
			}
		}	
	}

	/*Download Single file*/
	public boolean DownloadFromUrl(String DownloadUrl, String fileName)
	{
		// Builds its own time-stamped folder by the same rule as DownloadTask and saves one file
		// there. Returns false on IOException.
		Calendar c = Calendar.getInstance(); 
		final int year,month,date,hour,min;
		String dateStr;
		year 	= c.get(Calendar.YEAR);
		month 	= c.get(Calendar.MONTH);
		date 	= c.get(Calendar.DATE);
		hour 	= c.get(Calendar.HOUR);
		min 	= c.get(Calendar.MINUTE);
		dateStr = Integer.toString(year)+Integer.toString(month)+Integer.toString(date)+Integer.toString(hour)+Integer.toString(min);
		boolean result;
		try
		{
			File dir;
			if(FM_PATH == null)
			{
				File root = Environment.getExternalStorageDirectory();
				dir = new File (root.getAbsolutePath() + "/ControlPRO/SWI-CP5_"+dateStr);
			}
			else 
				dir = new File(FM_PATH + "/SWI-CP5_"+dateStr);

			if(!dir.exists()) {dir.mkdirs();}

			// Installs the proxy as the process-wide default CookieHandler with ACCEPT_ALL, so
			// every later URLConnection in the process sends and stores cookies through it.
			CookieSyncManager.createInstance( loadCtxt );
			CookieManager.getInstance().setAcceptCookie(true);
			WebkitCookieManagerProxy coreCookieManager =  new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault( coreCookieManager );
			URL url = new URL(DownloadUrl);
			File file = new File(dir, fileName);
			long startTime = System.currentTimeMillis();
			Log.d("DownloadManager", "download begining");
			Log.d("DownloadManager", "download url:" + url);
			Log.d("DownloadManager", "downloaded file name:" + fileName);
			/* Open a connection to that URL and read from it. */
			InputStream is = url.openConnection().getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			/* Read bytes to the Buffer until there is nothing more to read(-1). */
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			int current = 0;
			while ((current = bis.read()) != -1) 
			{
				baf.append((byte) current);
			}
			bis.close();
			/* Write to File */
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baf.toByteArray());
			fos.flush();
			fos.close();

			Log.d("DownloadManager", "download ready in"
					+ ((System.currentTimeMillis() - startTime) / 1000)
					+ " sec");
			result = true;			
			dir.getAbsolutePath();
			// Records the folder under FW_DWLD_KEY; _checkForUpdate treats its existence as a
			// completed download.
			prefs.edit().putString(FW_DWLD_KEY, dir.getAbsolutePath()).commit();

		} catch (IOException e) {
			Log.d("DownloadManager", "Error: " + e);
			result = false;
		}
		return result;
	} 

	/*Download a file into the given directory*/
	public boolean DownloadFromUrl(String DownloadUrl, File dir, String fileName)
	{
		// Same transfer as the other overload, but into a folder chosen by the caller, which must
		// already exist. An HTTP error status surfaces as an IOException from getInputStream and
		// returns false.
		boolean result;
		try
		{
			CookieSyncManager.createInstance( loadCtxt );
			CookieManager.getInstance().setAcceptCookie(true);
			WebkitCookieManagerProxy coreCookieManager = 
					new WebkitCookieManagerProxy( null, CookiePolicy.ACCEPT_ALL );
			CookieHandler.setDefault( coreCookieManager );
			URL url = new URL(DownloadUrl);
			File file = new File(dir, fileName);
			long startTime = System.currentTimeMillis();
			Log.d("DownloadManager", "download begining");
			Log.d("DownloadManager", "download url:" + url);
			Log.d("DownloadManager", "downloaded file name:" + fileName);

			/* Open a connection to that URL. */
			URLConnection ucon = url.openConnection();

			/* Define InputStreams to read from the URLConnection. */
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1).
			 */
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			bis.close();

			/* Write the bytes read to the file. */
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baf.toByteArray());
			fos.flush();
			fos.close();
			Log.d("DownloadManager", "download ready in"
					+ ((System.currentTimeMillis() - startTime) / 1000)
					+ " sec");
			result = true;			
			dir.getAbsolutePath();
			// The folder is recorded after each file, so the key ends up holding this run's
			// folder.
			prefs.edit().putString(FW_DWLD_KEY, dir.getAbsolutePath()).commit();

		} catch (IOException e) {
			Log.e("DownloadManager", "Error: " + e);
			result = false;
		}
		return result;
	} 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{

		// 88 is the request code used by the browse button of dialog 2.
		if (requestCode == 88) 
		{
			// obtain the selected directory
			if (resultCode == RESULT_OK) 
			{
				// The picked folder replaces FM_PATH for this process only and is not saved to
				// prefs. The update check then runs again.
				FM_PATH = data.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet");							
				AsyncCheckUpdateTask mytask = new AsyncCheckUpdateTask();
				mytask.execute("");	
			} 
			else Log.v(TAG, "FAILED TO GET PATH");

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns a new wrapper on each call; nothing is cached.
	 */
	public static ApplicationPreferences getApplicationPreferences(Context context)
	{
		return new ApplicationPreferences(context);
	}

	/**
	 * Fetches cars, then radios, with one client. A failure of either leaves resultStr as "FAIL",
	 * but onPostExecute continues the same way either way.
	 */
	private class AsyncVehicleRadioTask extends AsyncTask<String, Object, String>
	{
		HttpGet getCars,getRadios;
		String resultStr;
		HttpClient httpclient;

		@Override
		protected void onPreExecute() 
		{
			resultStr = "FAIL";
			Log.d(TAG,"Loading cars & radio information.");
			loadingDialog = new ProgressDialog(LoadActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Loading data...");
			// Back cannot dismiss this dialog; only onPostExecute closes it.
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... params) 
		{
			if(isOnline())
			{
				try 
				{
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					httpclient = new DefaultHttpClient(httpParameters);
					getCars = new HttpGet(CP5_baseUrl+"cars");
					getRadios = new HttpGet(CP5_baseUrl+"radios");
					// Set before any request, so it stays true even when the requests then fail.
					isLive = true;
					ParseJSON pj = new ParseJSON();
					HttpResponse response = httpclient.execute(getCars);					
					// The raw cars JSON is kept in a static field as well as the parsed makes.
					carString = inputStreamToString(response.getEntity().getContent()).toString();
					Makes = pj.getMakes(new JSONObject(carString));
					response = httpclient.execute(getRadios);
					String radios = inputStreamToString(response.getEntity().getContent()).toString();
					radioArray = pj.parseRadiosJSON(new JSONObject(radios));
					resultStr = "SUCCESS";
				}
				catch(Exception e)
				{
					resultStr = "FAIL";
					e.printStackTrace();
				}
			}
			else
			{
				isLive = false;
				resultStr = "FAIL";
			}
			return resultStr;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			Log.d(TAG,"Loading cars & radio information. Complete.");
			try{if(loadingDialog != null){loadingDialog.dismiss();loadingDialog = null;}}catch(Exception e){e.printStackTrace();};
			// The next step depends only on the accessory flag, not on whether the lists loaded:
			// with a unit connected the update check runs, otherwise Main opens.
			if(UsbConnectionService.accessoryConnected)
			{
				checkUpdateTask = new AsyncCheckUpdateTask();
				checkUpdateTask.execute("");
			}
			else
				loadCtxt.startActivity(new Intent(loadCtxt, Main.class));
		}
	}
}
