/*
 * Runs vehicle and radio selection through five chained vehicle drop-downs and one radio
 * drop-down, then fetches DIP switch settings for the choice. onCreateView parses
 * LoadActivity.carString into cars and fills the drop-downs. Each vehicle selection calls refill,
 * which uses choices and ParseJSON to narrow the next drop-down and reset the later ones to their
 * prompt. submit checks all six drop-downs, commits the choices to LoadActivity.prefs and starts
 * AsyncDipSetTask. That task posts the choice off the UI thread, stores any answer, and opens
 * DeviceSelectionFragment whether or not settings came back.
 */
package com.syvatec.controlpro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Vehicle and radio choice. Each vehicle drop-down is narrowed by the ones before it, from the cars
 * LoadActivity loaded; Next asks the web service for the DIP switch settings of the choice and
 * goes on to the device selection.
 */
public class CreateConfigActivity extends ParentConfigActivity implements AdapterView.OnItemSelectedListener {

	private static final String TAG = "CreateConfigActivity";
	/** Preference keys of make, model, year, mark and option, in the order of the drop-downs. */
	private static final String[] KEYS = { "MAKE", "MODEL", "YEAR", "MARK", "OPTION" };
	/**
	 * Prompt string for each drop-down, indexed like KEYS and vehicleSpinners; fill puts it at
	 * position 0.
	 */
	private static final int[] PROMPTS = { R.string.selectMan, R.string.selectModel, R.string.selectYear,
			R.string.selectmark, R.string.option };

	/**
	 * Make, model, year, mark and option drop-downs, in that order; choices, submit and
	 * doInBackground rely on these indexes matching KEYS.
	 */
	Spinner[] vehicleSpinners;
	Spinner radioSpinner;
	Button manualModeBtn, submitBtn;
	ProgressDialog loadingDialog;
	/**
	 * Loaded car data, or null when LoadActivity.carString could not be parsed; choices then
	 * returns null, so only the makes drop-down gets values.
	 */
	JSONObject cars;
	ParseJSON parser = new ParseJSON();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		preferences = new ApplicationPreferences(getActivity().getApplicationContext());
		View view = inflater.inflate(R.layout.createconfig, container, false);
		vehicleSpinners = new Spinner[] { (Spinner) view.findViewById(R.id.SelectCar),
				(Spinner) view.findViewById(R.id.SelectModel), (Spinner) view.findViewById(R.id.SelectYear),
				(Spinner) view.findViewById(R.id.selectMark), (Spinner) view.findViewById(R.id.optionDrop) };
		radioSpinner = (Spinner) view.findViewById(R.id.SelecRadioBrand);
		manualModeBtn = (Button) view.findViewById(R.id.manualModeBtn);
		submitBtn = (Button) view.findViewById(R.id.submitBtn);

		try {
			cars = new JSONObject(LoadActivity.carString);
		} catch (Exception e) {
			cars = null; // offline: nothing was loaded
		}
		fill(vehicleSpinners[0], PROMPTS[0], LoadActivity.Makes);
		// Nothing is chosen yet, so choices(1) returns null and drop-downs 1 to 4 show only their
		// prompts.
		refill(0);
		fill(radioSpinner, R.string.selectRadio, LoadActivity.radioArray);
		for (Spinner spinner : vehicleSpinners)
			spinner.setOnItemSelectedListener(this);

		manualModeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentActivity.changeFragment(new ManualModeFragment());
			}
		});
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		return view;
	}

	/**
	 * Position 0 always holds the prompt, which is how chosen tells "no choice" apart; null values
	 * give a prompt-only list.
	 */
	private void fill(Spinner spinner, int prompt, List<String> values) {
		List<String> items = new ArrayList<String>();
		items.add(getResources().getString(prompt));
		if (values != null)
			items.addAll(values);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/** The drop-down after the changed one gets the values that fit the choice so far; the rest hold the prompt. */
	private void refill(int changed) {
		// Only index changed+1 gets real values and later drop-downs are reset to the prompt, so
		// picking a new make clears model, year, mark and option; for changed 4 the loop does
		// nothing.
		for (int i = changed + 1; i < vehicleSpinners.length; i++)
			fill(vehicleSpinners[i], PROMPTS[i], i == changed + 1 ? choices(i) : null);
	}

	private List<String> choices(int i) {
		// Null when the drop-down just before index i shows its prompt: turning the make back to
		// its prompt calls refill(0), and choices(1) then empties the model list.
		if (cars == null || chosen(vehicleSpinners[i - 1]) == null)
			return null;
		String make = chosen(vehicleSpinners[0]), model = chosen(vehicleSpinners[1]);
		switch (i) {
		case 1:
			return parser.getModels(cars, make);
		case 2:
			return parser.getYears(cars, make, model);
		case 3:
			return parser.getMarks(cars, make, model, chosen(vehicleSpinners[2]));
		default:
			return parser.getOptions(cars, chosen(vehicleSpinners[2]), make, model, chosen(vehicleSpinners[3]));
		}
	}

	/** The chosen value, or null while the prompt is chosen. */
	private static String chosen(Spinner spinner) {
		return spinner.getSelectedItemPosition() > 0 ? (String) spinner.getSelectedItem() : null;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Identity comparison finds which vehicle drop-down fired; the radio drop-down has no
		// listener, so it never reaches here.
		for (int i = 0; i < vehicleSpinners.length; i++) {
			if (vehicleSpinners[i] == parent)
				refill(i);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	private void submit() {
		// Complete only when the radio and all five vehicle drop-downs are off their prompt; one
		// missing choice shows the alert and nothing is stored.
		boolean complete = chosen(radioSpinner) != null;
		for (Spinner spinner : vehicleSpinners)
			complete &= chosen(spinner) != null;
		if (!complete) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.please_select_drop).setTitle(R.string.app_name);
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
			return;
		}
		for (int i = 0; i < KEYS.length; i++)
			LoadActivity.prefs.edit().putString(KEYS[i], chosen(vehicleSpinners[i])).commit();
		LoadActivity.prefs.edit().putString("BRAND", chosen(radioSpinner)).commit();
		new AsyncDipSetTask().execute("");
	}

	/** Spaces and newlines become '+' and '&' becomes LoadActivity.AMPERSAND, as the web service expects. */
	private static String encode(String value) {
		// Example: "Grand Cherokee" becomes "Grand+Cherokee"; the value must not be null, which
		// submit's completeness check ensures before the task starts.
		return value.replace(' ', '+').replace('\n', '+').replaceAll("&", LoadActivity.AMPERSAND);
	}

	/** The number's last binary digits, as many as digits asks, zero-padded on the left. */
	private static String binary(String number, int digits) {
		// Eight zeros pad short numbers before the last digits are cut: "37" gives 100101, padded
		// to 00000000100101, and 8 digits keep 00100101; "5" with 4 digits keeps 0101. A
		// non-integer string throws NumberFormatException.
		String padded = "00000000" + Integer.toBinaryString(Integer.parseInt(number));
		return padded.substring(padded.length() - digits);
	}

	/** Posts the choice as a "dipset" message and stores the DIP settings and part number it answers. */
	private class AsyncDipSetTask extends AsyncTask<String, Object, String> {

		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(parentActivity, ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Loading data...");
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Form fields are message=dipset, then make, model, year, mark and option from the
			// lowercased KEYS, then radio.
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("message", "dipset"));
			for (int i = 0; i < KEYS.length; i++)
				pairs.add(new BasicNameValuePair(KEYS[i].toLowerCase(), encode(chosen(vehicleSpinners[i]))));
			pairs.add(new BasicNameValuePair("radio", encode(chosen(radioSpinner))));
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost post = new HttpPost(new URI(LoadActivity.CP5_url));
				post.setEntity(new UrlEncodedFormEntity(pairs));
				HttpResponse response = httpclient.execute(post);
				// Any status but 200, like any exception below, yields null, which onPostExecute
				// cannot parse.
				if (response.getStatusLine().getStatusCode() != 200)
					return null;
				return LoadActivity.inputStreamToString(response.getEntity().getContent()).toString();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			try {
				// A null or non-JSON result throws here, as does a missing "car dipset" or "radio
				// dipset" key; the catch logs it and nothing is stored.
				JSONObject dipset = new JSONObject(result);
				String carDip = dipset.getString("car dipset");
				String radioDip = dipset.getString("radio dipset");
				// Stores the raw values, their binary forms (car 8 digits, radio 4) and the part
				// number, which is null when the answer has none.
				LoadActivity.prefs.edit().putString("carDipSet", carDip).putString("radioDipSet", radioDip)
						.putString("carDipString", binary(carDip, 8)).putString("radioDipString", binary(radioDip, 4))
						.putString("PARTNUMBER", dipset.optString("partnumber", null)).commit();
			} catch (Exception e) {
				Log.e(TAG, "No DIP settings for this choice: " + e);
			}
			// Runs after both success and failure, so the device selection screen opens even
			// without DIP settings.
			preferences.setSelectPage(true);
			parentActivity.changeFragment(new DeviceSelectionFragment());
		}
	}
}
