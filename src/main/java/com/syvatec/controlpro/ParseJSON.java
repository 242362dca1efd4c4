package com.syvatec.controlpro;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each getter scans the whole "cars" array. It keeps values in first-seen order and uses
 * List.contains to drop repeats.
 */
public class ParseJSON {

	/**
	 * Returns the keys of the "radios" object in the order keys() yields them. If "radios" is
	 * missing or not an object, the result is an empty list and nothing is logged.
	 */
	public ArrayList<String> parseRadiosJSON(JSONObject json) {

		ArrayList<String> radiosArray = new ArrayList<String>();

		try {
			JSONObject jsObj = json.getJSONObject("radios");

			Iterator<String> it = jsObj.keys();

			while (it.hasNext()) {
				String str = it.next();
				radiosArray.add(str);
			}
		} catch (JSONException e) {
		}
		return radiosArray;
	}

	/**
	 * Parse a json and return a list of all car makes
	 * 
	 * @param json
	 * @return List of car makes
	 * 
	 */
	public List<String> getMakes(JSONObject json) {
		List<String> makes = new ArrayList<String>();
		try {
			// If "cars" is missing, or any element lacks a key read here, the loop stops. The
			// values collected so far are still returned.
			JSONArray carArray = json.getJSONArray("cars");
			for (int i = 0; i < carArray.length(); i++) {
				String current_make = carArray.getJSONObject(i).getString(
						"make");
				if (!makes.contains(current_make))
					makes.add(current_make);
			}
			Log.d("PARSE makes : ", makes.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return makes;
	}

	/**
	 * Parse a json and return a list of all car models for a make
	 * 
	 * @param json
	 * @param make
	 * @return List of car models for make
	 * 
	 */
	public List<String> getModels(JSONObject json, String make) {
		List<String> models = new ArrayList<String>();
		try {
			JSONArray carArray = json.getJSONArray("cars");
			for (int i = 0; i < carArray.length(); i++) {
				JSONObject arrayElem = carArray.getJSONObject(i);
				String current_make = arrayElem.getString("make");
				String current_model = arrayElem.getString("model");
				// The match is a case-sensitive equals. A null make never matches.
				if (current_make.equals(make) && !models.contains(current_model))
					models.add(current_model);
			}
			Log.d("PARSE models :", models.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return models;
	}

	/**
	 * Parse a json and return a list of all car years for a make and model
	 * 
	 * @param json
	 * @param make
	 * @param model
	 * @return List of car years for make and model
	 * 
	 */
	public List<String> getYears(JSONObject json, String make, String model) {
		List<String> years = new ArrayList<String>();
		try {
			JSONArray carArray = json.getJSONArray("cars");
			for (int i = 0; i < carArray.length(); i++) {
				JSONObject arrayElem = carArray.getJSONObject(i);
				String current_make = arrayElem.getString("make");
				String current_model = arrayElem.getString("model");
				// getString converts a numeric year to text, so 2010 becomes "2010". Match against
				// the string form.
				String current_years = arrayElem.getString("year");
				if (current_make.equals(make)
						&& current_model.equals(model)
						&& !years.contains(current_years))
					years.add(current_years);
			}
			Log.d("PARSE years :", years.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return years;
	}

	/**
	 * Parse a json and return a list of all car trims/marks for a make, model
	 * and year
	 * 
	 * @param json
	 * @param make
	 * @param model
	 * @param years
	 * @return List of car trims/marks for make, model and year
	 * 
	 */
	public List<String> getMarks(JSONObject json, String make, String model,
			String years) {
		List<String> mark = new ArrayList<String>();
		try {
			JSONArray carArray = json.getJSONArray("cars");
			for (int i = 0; i < carArray.length(); i++) {

				JSONObject arrayElem = carArray.getJSONObject(i);
				String current_make = arrayElem.getString("make");
				String current_model = arrayElem.getString("model");
				String current_mark = arrayElem.getString("mark");
				String current_year = arrayElem.getString("year");

				if (current_year.equals(years) && current_make.equals(make)
						&& current_model.equals(model)
						&& !mark.contains(current_mark))
					mark.add(current_mark);
			}
			Log.d("PARSE mark :", mark.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mark;
	}

	/**
	 * Parse a json and return a list of all car options for a year, make, model
	 * and mark/trim
	 * 
	 * @param json
	 * @param year
	 * @param make
	 * @param model
	 * @param mark
	 * 
	 * @return List of car options for year, make, model and mark/trim
	 * 
	 */
	public List<String> getOptions(JSONObject json, String year, String make,
			String model, String mark) {
		List<String> option = new ArrayList<String>();
		try {
			JSONArray carArray = json.getJSONArray("cars");
			for (int i = 0; i < carArray.length(); i++) {
				JSONObject arrayElem = carArray.getJSONObject(i);
				String current_year = arrayElem.getString("year");
				String current_make = arrayElem.getString("make");
				String current_model = arrayElem.getString("model");
				String current_mark = arrayElem.getString("mark");
				String current_option = arrayElem.getString("option");

				if (current_year.equals(year) && current_make.equals(make)
						&& current_model.equals(model)
						&& current_mark.equals(mark)
						&& !option.contains(current_option)) {
					option.add(current_option);
				}
			}
			Log.d("PARSE option :", option.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return option;
	}

}
