/*
 * Runs the main screen. It picks an orientation from the screen size class, builds the layout,
 * binds to UsbConnectionService when an accessory is already connected, and fills the frag_series
 * container with a fragment chosen from a dip-switch byte and a vehicle-config byte. Static fields
 * such as mService, mBound, usbBtn, deviceLabel and mainCtxt are shared by the activity, the
 * static ServiceConnection and the Runnables, so they hold whatever the latest viewDidLoad or
 * connection callback stored. Fragment swaps go through changeFragment, which pushes each swap on
 * the back stack. onBackPressed pops that stack, or offers to exit when the stack is empty.
 */
package com.syvatec.controlpro;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Main extends Activity implements View.OnClickListener {

	static String PACKAGE_NAME;
	private static final String TAG = "Main";
	static UsbConnectionService mService;
	static boolean mBound = false;
	static TextView deviceLabel;
	static Activity mainCtxt;
	static Button menuTab;
	/**
	 * Unsigned dip-switch byte, 0..255, once one has been read. The fragment choosers overwrite it
	 * with 200 when it was 255 and the vehicle config is not 255.
	 */
	static int dip = 100;
	/**
	 * True from onResume until onDestroy; onStop leaves it set.
	 */
	static boolean isAppRunning = false;

	// Service Binder
	public static ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "in service connection ");
			// The cast succeeds only for the LocalBinder of UsbConnectionService in this process;
			// a binder of any other type throws ClassCastException here.
			UsbConnectionService.LocalBinder binder = (UsbConnectionService.LocalBinder) service;
			mService = binder.getServerInstance();
			// Set even when getServerInstance returned null: the binding exists, and onDestroy
			// undoes it.
			mBound = true;

			if (mService != null) {
				Toast.makeText(mainCtxt, "Main bind success ", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mainCtxt, "Main bind fail ", Toast.LENGTH_SHORT).show();
			}

			Log.d(TAG, "Main bind success ");

			// The Handler is created on the thread running this callback. After 1000 ms the
			// product name is requested only if there is a service instance and no disconnect
			// cleared mBound in the meantime.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mBound && mService != null) {
						mService.getProductName();
					} else {
						if (LoadActivity.debug) {
							Toast.makeText(mainCtxt, "Main bind fails ", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}, 1000);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The system calls this only when the connection is lost unexpectedly, not on
			// unbindService, so onDestroy and bindService() clear mBound themselves.
			mBound = false;
		}
	};
	RelativeLayout topbar;
	static Button usbBtn;
	LinearLayout rightView;
	MenuView swipeMenu;
	Resources res;
	ApplicationPreferences preferences;
	/**
	 * redirectToPlayStore appends the package name, giving a search such as this prefix followed
	 * by "com.example.app".
	 */
	public static final String playStore = "http://market.android.com/search?q=pname:";
	RelativeLayout rootView;
	static int screenWidth, screenHeight;
	/**
	 * True only between onCreate on a large-class screen and the viewDidLoad that follows;
	 * viewDidLoad resets it so later configuration changes don't rebuild the layout.
	 */
	boolean awaitingLandscape = false;

	/**
	 * Null until viewDidLoad creates them; each one calls instance methods of the Main that
	 * created it.
	 */
	static Runnable updateTopbar, bindService, updateState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate in MAIN class");
		preferences = new ApplicationPreferences(this);
		// Each branch tests the masked size class. Xlarge and large request landscape, normal and
		// small request portrait, and any other class requests nothing. Only large waits for the
		// rotation; xlarge builds at once even if it is still portrait.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			awaitingLandscape = true;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// On large screens not yet in landscape the layout is not built here; viewDidLoad runs
		// from onConfigurationChanged, after the landscape request. Until then the activity has no
		// content view.
		if (!awaitingLandscape || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			viewDidLoad();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged." + newConfig.toString());
		// The system calls this only for changes the activity declares it handles; for other
		// changes it recreates the activity and onCreate runs again.
		if (awaitingLandscape) {
			viewDidLoad();
		}
	}

	/**
	 * Must run before any Runnable, updateUsbState or updateBG call, because it sets the content
	 * view and the view fields they dereference. initializeViews needs setContentView first, the
	 * swipe-menu sizing needs screenWidth, and updateBG needs rootView or rightView.
	 */
	private void viewDidLoad() {
		Log.d(TAG, "viewDidLoad in MAIN class");
		setContentView(R.layout.main);
		awaitingLandscape = false;
		mainCtxt = this;
		res = getResources();
		PACKAGE_NAME = getApplicationContext().getPackageName();
		initializeViews();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;

		Log.d(TAG, "Actual Screen Height = " + screenHeight
				+ " Width = " + screenWidth);
		updateTopbar = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "updateTopbar RUnnable");
				updateTopBar();
			}
		};

		bindService = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "bindService");
				bindService();
			}
		};

		updateState = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "updateStateMachine");
				updateStateMachine();
			}
		};

		// Binds here only if the accessory is already connected; otherwise no binding is made in
		// this method.
		if (UsbConnectionService.accessoryConnected) {
			Intent intent = new Intent(this, UsbConnectionService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}

		// On phones the menu spans the full width and is parked one width to the left, for example
		// x = -1080 on a 1080-pixel display. It stays hidden until onClick slides it to 0.
		if (!LoadActivity.isTablet) {
			swipeMenu.setActivity(this);
			swipeMenu.getLayoutParams().width = screenWidth;
			swipeMenu.setX(-screenWidth);
		}

		// The first fragment is added without a back stack entry, so pressing back on it opens the
		// exit dialog.
		addDynamicFragment();

		try {
			// "blue_" selects the bundled background; any other value is decoded as base64 image
			// data. Any failure in decoding or in updateBG is caught and printed, and the layout's
			// own background stays.
			if (LoadActivity.APP_COLOR.equalsIgnoreCase("blue_")) {
				updateBG(BitmapFactory.decodeResource(getResources(), R.drawable.blue_app_bg));
			} else {
				updateBG(SkinningActivity.decodeBase64(LoadActivity.APP_COLOR));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sets the USB icon and label to match the current connection flag.
		updateTopBar();
	}

	@Override
	public void onResume() {
		super.onResume();
		isAppRunning = true;
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop.");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		isAppRunning = false;
		try {
			// mBound guards against unbinding a connection that was never made, which throws
			// IllegalArgumentException. The catch lets super.onDestroy run even if the unbind
			// fails.
			if (mBound && mConnection != null) {
				unbindService(mConnection);
				mBound = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		// Back first unwinds fragments pushed by changeFragment. Only at the root fragment does it
		// ask to exit, using dialog id 1.
		int count = getFragmentManager().getBackStackEntryCount();
		if (count == 0) {
			showCustomDialog(1, false, res.getString(R.string.exitapp));
		} else {
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Holder filled by getInstalledApps; prettyPrint logs its fields separated by tabs.
	 */
	class PInfo {
		private String appname = "";
		private String pname = "";
		private String versionName = "";
		private int versionCode = 0;
		private Drawable icon;

		private void prettyPrint() {
			Log.d(TAG, appname + " \t " + pname + " \t " + versionName + " \t " + versionCode + " \t " + icon.toString());
		}
	}

	public ArrayList<PInfo> getInstalledApps() {
		ArrayList<PInfo> apps = getInstalledApps(false); /* false = no system packages */
		final int max = apps.size();
		for (int i = 0; i < max; i++) {
			apps.get(i).prettyPrint();
		}
		return apps;
	}

	/**
	 * versionName is the only filter. With getSysPackages false, packages whose versionName is
	 * null are skipped; label and icon are loaded for every kept package.
	 */
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ((!getSysPackages) && (p.versionName == null)) {
				continue;
			}
			PInfo newInfo = new PInfo();
			newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
			newInfo.pname = p.packageName;
			newInfo.versionName = p.versionName;
			newInfo.versionCode = p.versionCode;
			newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
			res.add(newInfo);
		}
		return res;
	}

	protected void launchApp(String packageName) {
		// This returns null when the package has no launch intent. The two catches send both that
		// case and an intent with no matching activity to the store search.
		Intent mIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		try {
			startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "TeamViewer Quick Support ActivityNotFoundException ");
			redirectToPlayStore(packageName);
		} catch (NullPointerException e) {
			Log.d(TAG, "TeamViewer Quick Support NullPointerException ");
			redirectToPlayStore(packageName);
		}
	}

	private void redirectToPlayStore(String pack) {
		Uri data = Uri.parse(playStore + pack);
		Intent intent = new Intent(Intent.ACTION_VIEW, data);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuTab:
			Log.d(TAG, "Menu pull tab pressed");
			// The tab's selected state records whether the menu is open. Selected means it sits at
			// x 0, so a press slides it to -LoadActivity.screenWidth over 600 ms; unselected
			// slides it to 0. Starting from getX() lets a press during a slide reverse it from
			// where it is.
			if (menuTab.isSelected()) {
				Log.d(TAG, "swipe menu to LEFT");
				ObjectAnimator mover = ObjectAnimator.ofFloat(swipeMenu, "x",
						swipeMenu.getX(), -LoadActivity.screenWidth);
				mover.setDuration(600);
				mover.start();
				menuTab.setSelected(false);
			} else {
				Log.d(TAG, "swipe menu to RIGHT");
				ObjectAnimator mover = ObjectAnimator.ofFloat(swipeMenu, "x",
						swipeMenu.getX(), 0);
				mover.setDuration(600);
				mover.start();
				menuTab.setSelected(true);
			}
			break;
		}
	}

	/**
	 * Toggles the binding: when bound, it unbinds and clears mBound; otherwise it requests a
	 * binding. mBound turns true only later, in onServiceConnected.
	 */
	private void bindService() {
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		} else {
			Intent intent = new Intent(this, UsbConnectionService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Reads both bytes from the bound service and swaps in the matching fragment, so mService must
	 * already be set by onServiceConnected. Masking with 0xff maps a signed byte to 0..255; for
	 * example, byte -1 becomes 255.
	 */
	private void updateStateMachine() {
		byte[] cp5carDipbyte = mService.getDipSwitchSettings();
		if (cp5carDipbyte != null) {
			dip = cp5carDipbyte[0] & 0xff;
		}

		// -1 means there is no vehicle config, and it never equals 0 or 255.
		int value = -1;
		byte veh[] = mService.UMS_GET_VEHICLE_CONFIG();
		if (veh != null) {
			value = veh[0] & 0xff;
		}

		if (LoadActivity.debug) {
			Toast.makeText(getApplicationContext(), "Value: " + value, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), "DipBYTE: " + cp5carDipbyte, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), "DIP: " + dip, Toast.LENGTH_LONG).show();
		}

		// Value 0 always gives manual mode. Otherwise, no dip byte gives CreateConfigActivity. Dip
		// 255 with value 255, or with no vehicle config, gives CreateConfigActivity, and with any
		// other value gives TextMappingActivity and sets dip to 200. Dip 0 gives
		// ManualModeFragment, and any other dip gives TextMappingActivity. Example: dip 255 and
		// value 3 give TextMappingActivity with dip 200.
		Fragment newFragment;
		if (value == 0) {
			newFragment = new ManualModeFragment();
		} else {
			if (cp5carDipbyte != null) {
				if (dip == 255) {
					if (veh != null) {
						if (value == 255) { // VEHICLE_CONFIG 255 -0xff
							newFragment = new CreateConfigActivity();
						} else { // VEHICLE_CONFIG = !255 -0xff
							dip = 200;
							newFragment = new TextMappingActivity();
						}
					} else {
						newFragment = new CreateConfigActivity();
					}
				} else {
					if (dip == 0) {
						newFragment = new ManualModeFragment();
					} else {
						newFragment = new TextMappingActivity();
					}
				}
			} else {
				newFragment = new CreateConfigActivity();
			}
		}
		changeFragment(newFragment);
	}

	@SuppressLint("NewApi")
	public void updateBG(Bitmap bgBit) {
		Drawable drawable = new BitmapDrawable(getResources(), bgBit);
		// setBackground exists from API 16 on; older versions need setBackgroundDrawable. Tablets
		// paint only the fragment container, and phones paint the whole root.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (LoadActivity.isTablet) {
				rightView.setBackgroundDrawable(drawable);
			} else {
				rootView.setBackgroundDrawable(drawable);
			}
		} else {
			if (LoadActivity.isTablet) {
				rightView.setBackground(drawable);
			} else {
				rootView.setBackground(drawable);
			}
		}
	}

	public void updateTopBar() {
		updateUsbState(UsbConnectionService.accessoryConnected);
	}

	/**
	 * Static so it can be called without an instance, but it needs initializeViews to have filled
	 * usbBtn and deviceLabel.
	 */
	public static void updateUsbState(boolean connected) {
		if (connected) {
			usbBtn.setBackgroundResource(R.drawable.connect_icon);
			deviceLabel.setVisibility(View.VISIBLE);
		} else {
			usbBtn.setBackgroundResource(R.drawable.notconnected_icon);
			deviceLabel.setVisibility(View.INVISIBLE);
		}
	}

	public void initializeViews() {
		deviceLabel = (TextView) findViewById(R.id.deviceLabel);
		rootView = (RelativeLayout) findViewById(R.id.rootLayId);
		rightView = (LinearLayout) findViewById(R.id.frag_series);
		usbBtn = (Button) findViewById(R.id.usbBtn);

		if (LoadActivity.isTablet) {
			topbar = (RelativeLayout) findViewById(R.id.apnameImg);
		} else {
			// Only phone layouts have the swipe menu, which is why hideMenuTab and showMenuTab
			// check menuTab for null.
			swipeMenu = (MenuView) findViewById(R.id.menu);
			menuTab = (Button) findViewById(R.id.menuTab);
			menuTab.setOnClickListener(this);
			menuTab.setSelected(false);
			hideMenuTab();
		}
	}

	public void hideMenuTab() {
		if (menuTab != null) {
			menuTab.setVisibility(View.INVISIBLE);
		}
	}

	public void showMenuTab() {
		if (menuTab != null) {
			menuTab.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The first try only logs the old and new class names. With an empty container, oldFragment is
	 * null, and the exception is caught without blocking the replace. The catch around commit also
	 * covers the IllegalStateException thrown once state has been saved.
	 */
	public void changeFragment(Fragment newFragment) {

		try {
			String fName = newFragment.getClass().getName();
			Fragment oldFragment = getFragmentManager().findFragmentById(R.id.frag_series);
			String oldName = oldFragment.getClass().getName();
			if (oldName != null && fName != null) {
				Log.d(TAG, "Changing View From :" + oldName + " To :" + fName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// Replace whatever is in the fragment_container view with this
			// fragment,
			// and add the transaction to the back stack so the user can
			// navigate back
			transaction.replace(R.id.frag_series, newFragment);
			// Entries are named by simple class name, and onBackPressed pops one entry for each
			// changeFragment call.
			transaction.addToBackStack(newFragment.getClass().getSimpleName());
			// Commit the transaction
			transaction.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Chooses the first fragment from the bytes LoadActivity cached, not from the service. The
	 * rules match updateStateMachine, except that value 0 gives LearningRadioActivity. No
	 * accessory connection or no vehicle config gives CreateConfigActivity.
	 */
	private void addDynamicFragment() {
		Fragment fg = new CreateConfigActivity();
		if (UsbConnectionService.accessoryConnected) {
			if (LoadActivity.cp5carDipbyte != null) {
				dip = LoadActivity.cp5carDipbyte[0] & 0xff;
			}

			if (LoadActivity.umsVConfig != null) {
				int value = LoadActivity.umsVConfig[0] & 0xff;
				if (value == 0) {
					fg = new LearningRadioActivity();
				} else {
					if (LoadActivity.cp5carDipbyte != null) {
						if (dip == 255) {
							if (value == 255) {
								fg = new CreateConfigActivity();
							} else {
								dip = 200;
								fg = new TextMappingActivity();
							}
						} else {
							if (dip == 0) {
								fg = new ManualModeFragment();
							} else {
								fg = new TextMappingActivity();
							}
						}
					} else {
						fg = new CreateConfigActivity();
					}
				}
			} else {
				fg = new CreateConfigActivity();
			}
		} else {
			fg = new CreateConfigActivity();
		}
		getFragmentManager().beginTransaction().add(R.id.frag_series, fg).commit();
	}

	/**
	 * Only id 1, the exit confirmation, wires listeners and shows the dialog; any other id builds
	 * a dialog that is never shown. Because it is not cancelable, back and outside touches don't
	 * dismiss it, so a button must. With isSingleBtn true, only OK is visible; otherwise the
	 * layout's own button visibility applies.
	 */
	void showCustomDialog(int id, boolean isSingleBtn, String titleTxt) {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setCancelable(false);

		RelativeLayout popup = (RelativeLayout) dialog.findViewById(R.id.popupId);
		TextView title = (TextView) dialog.findViewById(R.id.titlelId);
		title.setText(titleTxt);
		Button yesBtn = (Button) dialog.findViewById(R.id.yesBtn);
		Button noBtn = (Button) dialog.findViewById(R.id.noBtn);
		Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
		yesBtn.setText(res.getString(R.string.Yes));
		noBtn.setText(res.getString(R.string.NO));
		okBtn.setText(res.getString(R.string.ok));

		if (isSingleBtn) {
			okBtn.setVisibility(View.VISIBLE);
			yesBtn.setVisibility(View.GONE);
			noBtn.setVisibility(View.GONE);
			popup.setBackgroundResource(R.drawable.blue_popups_bg_1);
		} else {
			popup.setBackgroundResource(R.drawable.blue_popups_bg_2);
		}

		switch (id) {
		case 1:
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			yesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// finish leads to onDestroy, which unbinds the service.
					finish();
				}
			});

			noBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		}
	}
}
