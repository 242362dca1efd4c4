/*
 * Shows the saved DIP switch positions for the chosen vehicle and radio as a fragment inside Main,
 * and lets the user go back, go on to installation steps or share the screen. onAttach keeps the
 * hosting Main. onCreateView then builds the preferences helper from it, finds the views, and
 * reads the vehicle fields, the optional part number and both DIP strings from LoadActivity.prefs.
 * It paints each switch through _updateDips and then shows a one-button notice. Every screen
 * change goes through parentActivity.changeFragment. Sharing runs from showShareDialog to
 * shareDipScreen, which saves a screenshot and hands it to an email chooser; onActivityResult
 * mails a picked file the same way.
 */
package com.syvatec.controlpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DipSwitchSettingActivity extends Fragment implements
		View.OnClickListener {

	Button carDipBtn1, carDipBtn2, carDipBtn3, carDipBtn4, carDipBtn5,
			carDipBtn6, carDipBtn7, carDipBtn8;
	Button radioDipBtn1, radioDipBtn2, radioDipBtn3, radioDipBtn4;
	Button nextbtn, backBtn, ShareBtn;
	public static String prodstr;
	static Activity dipCtx;

	private static final String TAG = "DipSwitchSetting";
	
	View view;

	static int nVehicl = 0;
	static String Vehicle = null;
	static String carDip = null;
	static String radioDip = null;
	ProgressDialog loadingDialog;
	TextView selectedVehText;
	TextView selectCarTextView;
	TextView PartNumberTitle;
	TextView selectPartNumber;
	ApplicationPreferences preferences;

	Resources res;
	static String radioBrand, modelStr, yearStr, carStr, optionStr;
	static String cp2uni = null;
	static int ncp2uni = 0;
	static String partnumber = null;

	Boolean bskipstart = false;
	Boolean bskipstop = false;

	private String year = " ", make = " ", model = " ", mark = " ",
			brand = " ";
	private String dipStringCar = null, dipStringRadio = null;

	/**
	 * Set in onAttach; used as the Context for the preferences helper and the dialogs, and as the
	 * target of every screen change.
	 */
	private Main parentActivity;

	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dipswitch_setting, container, false);
		Log.d(TAG, "in onCreate method of DipSwitchSettingActivity class.");
		
		// parentActivity is set in onAttach, which the framework calls before onCreateView, so it
		// is available here. The helper must exist before initializeViews, which asks it whether
		// the device is CP2.
		preferences = new ApplicationPreferences(parentActivity);
        res = getResources();

		initializeViews();

		setListeners();

		// Any key missing from LoadActivity.prefs yields null, and the string concatenation below
		// then shows the word null in the vehicle line.
		year = LoadActivity.prefs.getString("YEAR", null);
		make = LoadActivity.prefs.getString("MAKE", null);
		model = LoadActivity.prefs.getString("MODEL", null);
		mark = LoadActivity.prefs.getString("MARK", null);
		brand = LoadActivity.prefs.getString("BRAND", null);
		// The part number is read and shown only for CP2 devices; for other devices
		// initializeViews hides its row.
		if (preferences.isCP2Device()) {
			partnumber = LoadActivity.prefs.getString("PARTNUMBER", null);
			selectPartNumber.setText(partnumber);
		}
		dipStringCar = LoadActivity.prefs.getString("carDipString", null);
		dipStringRadio = LoadActivity.prefs.getString("radioDipString", null);

		selectedVehText.setText(year + " " + make + " " + model + " " + mark);
		selectCarTextView.setText(brand);

		// Runs after initializeViews so that the dip buttons it paints have already been found.
		_updateDips();

		// Shown on every view creation, including each return to this screen.
		showCustomDialog(1, true, res.getString(R.string.manual_mode_dip_msg));

		return view;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if this fragment is attached to any activity other
		// than Main.
		parentActivity = (Main) activity;
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop.");
		super.onStop();
	}


	private void initializeViews() {
		// Texts
		selectedVehText = (TextView) view.findViewById(R.id.selectedCar);
		selectCarTextView = (TextView) view.findViewById(R.id.selectedRadio);
		PartNumberTitle = (TextView) view.findViewById(R.id.partnumberTextid);
		selectPartNumber = (TextView) view
				.findViewById(R.id.selectedpartnumber);

		// Car dips
		carDipBtn1 = (Button) view.findViewById(R.id.cardip1);
		carDipBtn2 = (Button) view.findViewById(R.id.cardip2);
		carDipBtn3 = (Button) view.findViewById(R.id.cardip3);
		carDipBtn4 = (Button) view.findViewById(R.id.cardip4);
		carDipBtn5 = (Button) view.findViewById(R.id.cardip5);
		carDipBtn6 = (Button) view.findViewById(R.id.cardip6);
		carDipBtn7 = (Button) view.findViewById(R.id.cardip7);
		carDipBtn8 = (Button) view.findViewById(R.id.cardip8);

		// Radio dips
		radioDipBtn1 = (Button) view.findViewById(R.id.radiodip1);
		radioDipBtn2 = (Button) view.findViewById(R.id.radiodip2);
		radioDipBtn3 = (Button) view.findViewById(R.id.radiodip3);
		radioDipBtn4 = (Button) view.findViewById(R.id.radiodip4);

		// btns
		backBtn = (Button) view.findViewById(R.id.backBtn);
		nextbtn = (Button) view.findViewById(R.id.nextbtn);
		ShareBtn = (Button) view.findViewById(R.id.shareBtnId);
		// CP2 devices get no Next button, so the installation screen cannot be reached from here;
		// other devices get no part number row.
		if (preferences.isCP2Device()) {
			nextbtn.setVisibility(View.GONE);
		} else {
			PartNumberTitle.setVisibility(View.GONE);
			selectPartNumber.setVisibility(View.GONE);
		}
	}

	private void setListeners() {
		// All three buttons share onClick, which branches on the view id.
		backBtn.setOnClickListener(this);
		nextbtn.setOnClickListener(this);
		ShareBtn.setOnClickListener(this);
	}

	public void displayEdit() {

	}

	/**
	 * Reads the stream line by line and appends the lines with no separator, so "a\nb" becomes
	 * "ab". An IOException is printed, and the text read up to that point is returned.
	 */
	public static StringBuilder inputStreamToString(final InputStream is) {
		final StringBuilder answer = new StringBuilder();
		final BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String rLine = "";
		try {
			while ((rLine = rd.readLine()) != null) {
				answer.append(rLine);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return answer;
	}

	/**
	 * Paints each switch as down for '1' and up for any other character. The car string is read
	 * right to left: button 1 takes index 7 and button 8 takes index 0. The string therefore needs
	 * at least 8 characters, or charAt throws StringIndexOutOfBoundsException. For "00000101",
	 * indices 7 and 5 are '1', so car buttons 1 and 3 show down. A null string leaves those
	 * buttons as the layout drew them.
	 */
	private void _updateDips() {

		if (dipStringCar != null) {

			if (dipStringCar.charAt(7) == '1') {
				carDipBtn1
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_down", "drawable",
								Main.PACKAGE_NAME));
			} else {
				carDipBtn1
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_up", "drawable",
								Main.PACKAGE_NAME));
			}

			if (dipStringCar.charAt(6) == '1') {
				carDipBtn2
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_down", "drawable",
								Main.PACKAGE_NAME));
			} else {
				carDipBtn2
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_up", "drawable",
								Main.PACKAGE_NAME));
			}

			if (dipStringCar.charAt(5) == '1') {
				carDipBtn3
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_down", "drawable",
								Main.PACKAGE_NAME));
			} else {
				carDipBtn3
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_up", "drawable",
								Main.PACKAGE_NAME));
			}

			if (dipStringCar.charAt(4) == '1') {
				carDipBtn4
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_down", "drawable",
								Main.PACKAGE_NAME));
			} else {
				carDipBtn4
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_up", "drawable",
								Main.PACKAGE_NAME));
			}

			if (dipStringCar.charAt(3) == '1') {
				carDipBtn5
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_down", "drawable",
								Main.PACKAGE_NAME));
			} else {
				carDipBtn5
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_up", "drawable",
								Main.PACKAGE_NAME));
			}

			if (dipStringCar.charAt(2) == '1') {
				carDipBtn6
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_down", "drawable",
								Main.PACKAGE_NAME));
			} else {
				carDipBtn6
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_up", "drawable",
								Main.PACKAGE_NAME));
			}

			if (dipStringCar.charAt(1) == '1') {
				carDipBtn7
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_down", "drawable",
								Main.PACKAGE_NAME));
			} else {
				carDipBtn7
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_up", "drawable",
								Main.PACKAGE_NAME));
			}

			if (dipStringCar.charAt(0) == '1') {
				carDipBtn8
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_down", "drawable",
								Main.PACKAGE_NAME));
			} else {
				carDipBtn8
						.setBackgroundResource(res.getIdentifier(
								"blue_dip_button_up", "drawable",
								Main.PACKAGE_NAME));
			}
		}
		// The same right-to-left rule applies to the 4 radio switches. In "0010" only index 2 is
		// '1', so only radio button 2 shows down. A string shorter than 4 characters throws.
		if (dipStringRadio != null) {
			if (dipStringRadio.charAt(3) == '1') {
				radioDipBtn1.setBackgroundResource(res.getIdentifier(
						"blue_dip_button_down", "drawable", Main.PACKAGE_NAME));
			} else {
				radioDipBtn1.setBackgroundResource(res.getIdentifier(
						"blue_dip_button_up", "drawable", Main.PACKAGE_NAME));
			}

			if (dipStringRadio.charAt(2) == '1') {
				radioDipBtn2.setBackgroundResource(res.getIdentifier(
						"blue_dip_button_down", "drawable", Main.PACKAGE_NAME));
			} else {
				radioDipBtn2.setBackgroundResource(res.getIdentifier(
						"blue_dip_button_up", "drawable", Main.PACKAGE_NAME));
			}

			if (dipStringRadio.charAt(1) == '1') {
				radioDipBtn3.setBackgroundResource(res.getIdentifier(
						"blue_dip_button_down", "drawable", Main.PACKAGE_NAME));
			} else {
				radioDipBtn3.setBackgroundResource(res.getIdentifier(
						"blue_dip_button_up", "drawable", Main.PACKAGE_NAME));
			}

			if (dipStringRadio.charAt(0) == '1') {
				radioDipBtn4.setBackgroundResource(res.getIdentifier(
						"blue_dip_button_down", "drawable", Main.PACKAGE_NAME));
			} else {
				radioDipBtn4.setBackgroundResource(res.getIdentifier(
						"blue_dip_button_up", "drawable", Main.PACKAGE_NAME));
			}
		}
	}

	@Override
	public void onClick(final View v) {

		switch (v.getId()) {
		case R.id.backBtn:
			// Back goes to device selection when the select-page flag is set, and otherwise to the
			// config creation screen.
			if (preferences.isSelectPage()) {
				Fragment newFragment = new DeviceSelectionFragment();
				parentActivity.changeFragment(newFragment);
			}else{
				Fragment newFragment = new CreateConfigActivity();
				parentActivity.changeFragment(newFragment);
			}

			break;
		case R.id.shareBtnId:
			showShareDialog(1);
			break;

		case R.id.nextbtn:
			showInstallScreen();
			break;

		default:
			break;
		}
	}

	private void loadSuccessScreen(){
		Fragment fragment = new SuccessFragment();
		parentActivity.changeFragment(fragment);
	}

	private void showInstallScreen() {
		Fragment newFragment = new InstallationInsructionActivity();
		parentActivity.changeFragment(newFragment);
	}

	private void loadWiringDiagram() {
		Fragment fragment = new WiringDiagramFragment();
		parentActivity.changeFragment(fragment);
	}

	/**
	 * Yes opens TextMappingActivity with the static carDip and radioDip passed as the carDipSet
	 * and radioDipSet arguments; No opens the installation instructions. Either choice replaces
	 * this fragment.
	 */
	public void showTextMapDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				this.getActivity());
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
						Bundle args = new Bundle();
						args.putString("carDipSet", carDip);
						args.putString("radioDipSet", radioDip);
						Fragment fragment = new TextMappingActivity();
						fragment.setArguments(args);
						parentActivity.changeFragment(fragment);
					}
				});
		builder.setNegativeButton(res.getString(R.string.NO),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, int id) {
						Fragment newFragment = new InstallationInsructionActivity();
						parentActivity.changeFragment(newFragment);
					}
				});
		builder.setTitle("Control Pro");
		builder.setMessage("Would you like to customize button mapping?");
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Builds a dialog with a transparent window from alert_dialog. In single-button mode only OK
	 * stays visible, on the one-button background; otherwise the layout's own visibility for the
	 * buttons stands, on the two-button background. Only id 1 attaches listeners and shows the
	 * dialog; any other id builds it and returns without showing it. Because the dialog cannot be
	 * cancelled, only these buttons close it.
	 */
	public void showCustomDialog(int id, boolean isSingleBtn, String titleTxt) {

		final Dialog dialog = new Dialog(parentActivity);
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
				}
			});

			noBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
		default:
			break;
		}

	}

	private void shareDipScreen() {

		Intent i;
		try {
			// Uses the root view, so the whole window is captured and not just this fragment.
			View dipScreen = nextbtn.getRootView();
			dipScreen.setDrawingCacheEnabled(true);
			// Copies the cached bitmap before the cache is disabled, because disabling the cache
			// releases the cached bitmap.
			Bitmap bitmap = Bitmap.createBitmap(dipScreen.getDrawingCache());
			dipScreen.setDrawingCacheEnabled(false);

			// Writes to a fixed file name under external storage, so each share overwrites the
			// previous image. mkdirs simply returns false when the folder already exists.
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard.getAbsolutePath() + "/ControlPro");
			dir.mkdirs();
			File imageFile = new File(dir, "DipScreen.jpeg");

			OutputStream fout = new FileOutputStream(imageFile);

			// The finally block closes the stream even if compress or flush throws; the outer
			// catches then print the error.
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
				fout.flush();
			} finally {
				fout.close();
			}

			Uri imageUri = Uri.fromFile(imageFile);

			i = new Intent(Intent.ACTION_SEND);
			// The rfc822 type steers the chooser toward email apps, and the image goes along as
			// EXTRA_STREAM.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_SUBJECT, "ControlPro Dip Switch Screen");
			i.putExtra(Intent.EXTRA_STREAM, imageUri);
			startActivity(Intent.createChooser(i, "Send mail..."));

		} catch (ActivityNotFoundException e) {
			Toast.makeText(parentActivity, "There are no email configured.",
					Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		// Request code 99 carries a file path from a file browser under the extra key below. A
		// path that does not exist is skipped without any message.
		switch (requestCode) {

		case 99: {
			if (resultCode == Activity.RESULT_OK) {
				String resultPath = data
						.getStringExtra("ua.com.vassiliev.androidfilebrowser.filePathRet");

				File logFile = new File(resultPath);

				if (logFile.exists()) {
					try {

						Uri imageUri = Uri.fromFile(logFile);

						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_SUBJECT,
								"ControlPro Config File");
						i.putExtra(Intent.EXTRA_STREAM, imageUri);

						startActivity(Intent.createChooser(i, "Send mail..."));

					} catch (ActivityNotFoundException e) {
						Toast.makeText(parentActivity,
								"There are no email configured.",
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.v(TAG, "FAILED TO GET PATH");
			}
		}
			break;
		}
		// Forwarded for every request code, including 99.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds the share popup as a cancelable dialog. Its background follows LoadActivity.APP_COLOR
	 * and is blue only when that value equals blue_, ignoring case. Only id 1 wires the buttons
	 * and shows the popup.
	 */
	public void showShareDialog(int id) {
		final Dialog dialog = new Dialog(parentActivity);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.share_dialog);
		dialog.setCancelable(true);

		RelativeLayout popup = (RelativeLayout) dialog.findViewById(R.id.popupId);
		Button emailBtn = (Button) dialog.findViewById(R.id.emailbtn);
		Button printBtn = (Button) dialog.findViewById(R.id.printBtn);
		Button smsBtn = (Button) dialog.findViewById(R.id.smsBtn);

		if (LoadActivity.APP_COLOR.equalsIgnoreCase("blue_")) {
			popup.setBackgroundResource(res.getIdentifier("blue_popups_bg", "drawable", parentActivity.getPackageName()));
		} else {
			popup.setBackgroundResource(res.getIdentifier("black_popups_bg", "drawable", parentActivity.getPackageName()));
		}
		
		emailBtn.setBackgroundResource(res.getIdentifier("blue_email_bt", "drawable", parentActivity.getPackageName()));
		
		switch (id) {
		case 1:
			emailBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Switches to the hover image, closes the popup, then captures and shares the
					// screen.
					v.setBackgroundResource(res.getIdentifier("blue_email_bt_hover", "drawable", parentActivity.getPackageName()));
					dialog.dismiss();
					shareDipScreen();
				}
			});
			
			printBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// The print and SMS buttons only close the popup.
					dialog.dismiss();
				}
			});
			
			smsBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					dialog.dismiss();
				}
			});
			
			dialog.show();
			
		default:
			break;
		}
	}
}
