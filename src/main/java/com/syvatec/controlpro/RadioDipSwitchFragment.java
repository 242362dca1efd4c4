/*
 * Shows a list of radios fetched from the server and, once one is chosen, fetches its DIP switch
 * setting and moves to the DIP switch setting screen. When the view is created, AsyncRadioTask
 * requests the radio names over GET and fills the list through RadioListAdapter. Tapping a row, or
 * pressing Next after a row was tapped, stores the radio in ApplicationPreferences and runs
 * AsyncDipSwitchSetTask. That task's background step, getDips, posts the radio name and turns the
 * reply into a four-digit binary string. On success the static dip fields are written to
 * LoadActivity.prefs before the screen changes; Back goes to manual mode.
 */
package com.syvatec.controlpro;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioDipSwitchFragment extends ParentConfigActivity {

	/** Widgets */
	Button backBtn, nextBtn;

	/** Progress loader */
	ProgressDialog loadingDialog;

	/** Alert Dialog */
	AlertDialog alertDialog;

	/** Application Preferences to store the selected radio */
	ApplicationPreferences preferences;

	/** Local Variables */
	ListView radioListView;
	/**
	 * Stays null until a row is tapped; the Next button uses that null to refuse to continue.
	 */
	String selectedRadio;
	/**
	 * The list position currently highlighted, with -1 meaning no row has been highlighted yet.
	 */
	int lastListItem = -1;

	/** Dips settings */
	static String radioDip, carDip;
	/**
	 * These are static, so they outlive this fragment instance, and AsyncDipSwitchSetTask copies
	 * them into LoadActivity.prefs.
	 */
	public static String dipStringCar, dipStringRadio;

	/** Logger Tag */
	private static final String TAG = RadioDipSwitchFragment.class
			.getSimpleName();

	/** Connection Variables */
	int timeoutConnection = 1200000;

	/**
	 * HttpConnectionParams takes milliseconds, so both timeouts are twenty minutes. They apply
	 * only to the radio list request, because getDips builds its client without parameters.
	 */
	int timeoutSocket = 1200000;

	/**
	 * Default Constructor
	 */
	public RadioDipSwitchFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created before the listeners are attached, because both the row click and the Next
		// button write the chosen radio through it.
		preferences = new ApplicationPreferences(getActivity()
				.getApplicationContext());
		View view = inflater.inflate(R.layout.fragment_radio_dip_switch,
				container, false);
		backBtn = (Button) view.findViewById(R.id.backBtn);
		nextBtn = (Button) view.findViewById(R.id.nextBtn);
		radioListView = (ListView) view.findViewById(R.id.radioListView);

		// Setup buttons and radio list
		setupBackBtn();
		setupNextBtn();
		// The listeners are in place before the radio list task starts, so the list becomes
		// clickable as soon as its adapter is set.
		setupRadioListView();

		// Load radio list
		new AsyncRadioTask().execute();

		return view;
	}

	/** Setup Radio List View */
	private void setupRadioListView() {
		radioListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		radioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Child views are indexed from the first visible row
				view.setBackgroundColor(Color.LTGRAY);
				if (lastListItem != -1 && lastListItem != position) {
					View lastView = parent.getChildAt(lastListItem
							- parent.getFirstVisiblePosition());
					// getChildAt returns null when the previously highlighted row has scrolled off
					// screen, and then there is nothing to reset.
					if (lastView != null)
						lastView.setBackgroundColor(Color.WHITE);
				}

				lastListItem = position;

				RadioListAdapter radioListAdapter = (RadioListAdapter) radioListView
						.getAdapter();
				// Reads the adapter's own radiosList, which onPostExecute sets to the same list
				// the adapter was built with, so position indexes it directly.
				selectedRadio = radioListAdapter.getRadiosList().get(position);
				// A tap both stores the radio and starts the DIP fetch, so the Next button is a
				// second route to the same task.
				preferences.setSelectedRadio(selectedRadio);

				// Fetch Dip Switch Settings
				new AsyncDipSwitchSetTask().execute("");
			}
		});

	}

	private void setupNextBtn() {
		if (nextBtn != null) {
			nextBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Validate Selected Radio
					if (selectedRadio == null) {

						// Show alert dialog
						showAlertDialog(getResources().getString(
								R.string.radiorequired));
					} else {
						// Store the radio and fetch its dip switch settings
						preferences.setSelectedRadio(selectedRadio);
						// Runs the same task as a row tap, using the radio from the last tap.
						new AsyncDipSwitchSetTask().execute("");
					}
				}
			});

		}

	}

	private void setupBackBtn() {
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadManualMode();
				}
			});

		}

	}

	private void loadManualMode() {
		final Fragment fragment = new ManualModeFragment();
		parentActivity.changeFragment(fragment);
	}

	/**
	 * Reached only from a successful DIP fetch, after the preferences have been written.
	 */
	private void loadDipSwitchSetting() {
		final Fragment fragment = new DipSwitchSettingFragment();
		parentActivity.changeFragment(fragment);
	}

	/** Display Alert Dialogue Helper method */
	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message).setTitle(R.string.app_name);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// Kept in a field; the OK button's empty listener simply lets the dialog close.
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Fetch All Radio List Task
	 * 
	 */
	private class AsyncRadioTask extends AsyncTask<String, Object, String> {

		List<String> radiosList = new ArrayList<String>();
		HttpGet getCars, getRadios;
		String resultStr;
		HttpClient httpclient;

		@Override
		protected void onPreExecute() {
			// Starts as FAIL so that any exit before the request finishes reports failure.
			resultStr = "FAIL";
			Log.d(TAG, "Loading cars & radio information.");
			loadingDialog = new ProgressDialog(getActivity(),
					ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Loading data...");
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			if (LoadActivity.isOnline()) {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					HttpConnectionParams
							.setSoTimeout(httpParameters, timeoutSocket);
					httpclient = new DefaultHttpClient(httpParameters);

					getRadios = new HttpGet(LoadActivity.CP5_baseUrl
							+ "radios");

					Log.d(TAG, "Requesting => " + LoadActivity.CP5_baseUrl
							+ "radios");

					String radios;

					ParseJSON pj = new ParseJSON();
					HttpResponse response = httpclient.execute(getRadios);
					radios = LoadActivity
							.inputStreamToString(
									response.getEntity().getContent())
							.toString();
					// The radio names are the keys of the reply's "radios" object, and their
					// values are ignored.
					radiosList = pj.parseRadiosJSON(new JSONObject(radios));

					resultStr = "SUCCESS";

				} catch (Exception e) {
					resultStr = "FAIL";
					e.printStackTrace();
				}
				// The connection manager is shut down after every online attempt, whether or not
				// the request succeeded.
				httpclient.getConnectionManager().shutdown();
			} else {
				resultStr = "FAIL";
			}
			return resultStr;
		}

		@Override
		protected void onPostExecute(String result) {

			Log.d(TAG, "Loading Radio Information is Complete.");
			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}

				Log.d(TAG, radiosList + "");
				// Even on failure the adapter is still set, with the list left empty, so the
				// screen shows no radios rather than stale ones.
				if (result.equals("FAIL"))
					showAlertDialog("The radio list could not be loaded.");
				RadioListAdapter radiosAdapter = new RadioListAdapter(
						getActivity(), android.R.layout.simple_list_item_1,
						radiosList);
				// getView and the click handler read this list, while the constructor's copy sets
				// the row count; both receive the same list.
				radiosAdapter.setRadiosList(radiosList);
				radioListView.setAdapter(radiosAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * These parent hooks are left empty on this screen.
	 */
	@Override
	public void parseConfig() {

	}

	@Override
	public void isCPConnected() {

	}

	@Override
	public void open() {

	}

	@Override
	public void save() {

	}

	@Override
	public void load() {

	}

	@Override
	public void print() {

	}

	/** Fetch All Dip switch setttings Task */
	private class AsyncDipSwitchSetTask extends AsyncTask<String, Object, String> {
		boolean result;
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "Fetching Car Dip And Radio Dip switch values.");
			// Uses parentActivity as the dialog context instead of getActivity.
			loadingDialog = new ProgressDialog(
					parentActivity,
					ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			result = getDips();
			// onPostExecute compares against the exact string "Success".
			return (result) ? "Success" : "FAIL";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Any other result shows an alert and stays on this screen without touching the stored
			// preferences.
			if (!result.equals("Success")) {
				showAlertDialog("The DIP switch settings could not be loaded.");
				return;
			}
			// Runs once getDips succeeded, so these four keys get what the static fields hold at
			// this point. Passing null to putString removes the key. Each line commits its own
			// separate edit.
			LoadActivity.prefs.edit().putString("carDipString", dipStringCar).commit();
			LoadActivity.prefs.edit().putString("radioDipString", dipStringRadio).commit();
			LoadActivity.prefs.edit().putString("carDipSet", carDip).commit();
			LoadActivity.prefs.edit().putString("radioDipSet", radioDip).commit();
			
			Log.d(TAG, " carDipString : " + dipStringCar 
					+ " radioDipString : " + dipStringRadio
					+ " carDipSet : " + carDip
					+ " radioDipSet : " + radioDip);
			
			// The screen changes only after the preferences have been committed.
			loadDipSwitchSetting();
		}
	}
	
	/**
	 * Performs a blocking POST, so it is called only from doInBackground. It returns true only
	 * when the status is 200, the body parses as JSON, "radio dipset" is a string holding an
	 * integer, and dipStringRadio has been set; every exception turns into false.
	 */
	private boolean getDips() {
		StringBuilder sb = new StringBuilder();
		boolean isSucc = false;
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;

		String responseString;
		String myUri = LoadActivity.CP5_url;

		try {
			// Spaces and newlines become '+' before URI parsing, which would otherwise reject
			// them.
			URI uri = new URI(myUri.replace(' ', '+').replace('\n', '+'));
			
			HttpPost httppost = new HttpPost(uri);
			Log.v("uri", uri.toString());
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("message", "dipset"));
			// The radio name gets the same '+' replacements, and '&' is swapped for
			// LoadActivity.AMPERSAND before form encoding. A null selectedRadio throws here and is
			// caught as a RuntimeException.
			nameValuePairs.add(new BasicNameValuePair("radio", selectedRadio
					.replace(' ', '+').replace('\n', '+')
					.replaceAll("&", LoadActivity.AMPERSAND)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpclient.execute(httppost);

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			// On any status other than 200 the body is never read and the result stays false.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();

				responseString = sb.toString();

				Log.v(TAG, "Your data: " + responseString);
				JSONObject dipset = null;

				try {
					dipset = new JSONObject(responseString);
					// A non-string value throws ClassCastException, which is caught below, leaving
					// isSucc false.
					radioDip = (String) dipset.get("radio dipset");

					Log.v(TAG, "carDip : " + carDip + " radioDip : " + radioDip);
					String padding = "0000";
					// Keep the last four binary digits of the radio dip value
					dipStringRadio = padding
							+ Integer.toBinaryString(Integer.parseInt(radioDip));
					dipStringRadio = dipStringRadio.substring(
							dipStringRadio.length() - 4,
							dipStringRadio.length());
					isSucc = true;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			} else {
				isSucc = false;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch(RuntimeException re) {
			re.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// Every exception is caught above, so this shutdown runs on every path.
		httpclient.getConnectionManager().shutdown();
		return isSucc;
	}

}
