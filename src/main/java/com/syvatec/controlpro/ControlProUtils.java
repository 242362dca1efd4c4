/*
 * Offers helpers bound to an Android Context: a network check, a screen-size test and a set of
 * lookups over a JSON object whose "cars" array holds records with make, model, year, mark and
 * option strings. The lookups narrow step by step: makes, then models for a make, years for a make
 * and model, marks for those three, and options for all four. Each lookup returns distinct values
 * in the order they first appear. Network and JSON errors are caught and printed rather than
 * thrown, so callers get false or a list that may be partial.
 */
package com.syvatec.controlpro;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlProUtils {

    private static String TAG = "ControlProUtils";
    private Context context;
    /**
     * Static, so it is shared by every instance: each call of the two-argument constructor
     * replaces it for all of them, and the one-argument constructor leaves it as it was.
     */
    private static String callerName;

    public ControlProUtils(Context ctx)
    {
        this.context = ctx;
        Log.d(TAG,"ControlProUtils");
    }
    public  ControlProUtils(Context ctx, String className){
        Log.d(TAG,"ControlProUtils");
        context = ctx;
        callerName = className;

        Log.d(TAG,"className :"+ callerName);
    }

    /**
     * Returns true only when an active network exists and is connected or connecting.
     * getActiveNetworkInfo returns null when there is no default network, and any exception, such
     * as one from a null context, also yields false.
     */
    public boolean isOnline() {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if(netInfo!= null && netInfo.isConnectedOrConnecting())
            {
                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Masks screenLayout down to its size bits and returns true for large and xlarge, false for
     * normal and small. Any other size, such as an undefined one, keeps the false default.
     */
    public boolean isTabletOrPhone(){

        //setting default to false.
        boolean result = false;

        // large and xlarge screens count as tablets, normal and small as phones
        if((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
            result = true;
        }
        else if((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            result = true;
        }
        else
        if((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            result = false;
        }
        else
        if((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            result = false;
        }


        return result;
    }

    /**
     * Collects each distinct make in the order it is first seen, so makes A, B, A give [A, B]. The
     * contains check scans the list, so cost grows with the number of records times the number of
     * distinct makes.
     */
    public List<String> getMakes(JSONObject json){

        List<String> makes = new ArrayList<String>();

        try {

            JSONArray carArray = json.getJSONArray("cars");

            for (int i = 0; i < carArray.length(); i++) {
                JSONObject jsonObject = carArray.getJSONObject(i);
                String current_make = jsonObject.getString("make");

                if(!makes.contains(current_make)){
                    makes.add(current_make);
                }
            }

            Log.d("PARSE makes : ", makes.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return makes;
    }

    /**
     * Matching on make is exact and case-sensitive.
     */
    public List<String> getModels(JSONObject json, String make){

        List<String> models = new ArrayList<String>();

        try {

            JSONArray carArray = json.getJSONArray("cars");

            // Every record's make and model are read before the match test, so a record lacking
            // "model" stops the scan even when its make differs from the one asked for.
            for (int i = 0; i < carArray.length(); i++) {

                JSONObject jsonObject = carArray.getJSONObject(i);
                String current_make = jsonObject.getString("make");
                String current_model = jsonObject.getString("model");

                if(current_make.equals(make)) {
                    if(!models.contains(current_model)){
                        models.add(current_model);
                    }
                }
            }

            Log.d("PARSE models :", models.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return models;
    }
    public List<String> getYears(JSONObject json, String make, String model){

        List<String> years = new ArrayList<String>();

        try {

            JSONArray carArray = json.getJSONArray("cars");

            // Matches on make and model together: for records (A,X,y1), (A,X,y1) and (A,Y,y2), a
            // call with A and X returns [y1].
            for (int i = 0; i < carArray.length(); i++) {

                JSONObject jsonObject = carArray.getJSONObject(i);
                String current_make = jsonObject.getString("make");
                String current_model = jsonObject.getString("model");
                String current_years = jsonObject.getString("year");


                if (current_make.equals(make) && current_model.equals(model)) {

                    if(!years.contains(current_years)){
                        years.add(current_years);
                    }
                }
            }

            Log.d("PARSE years :", years.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return years;
    }


    /**
     * Takes the year after make and model, while getOptions takes it first, so callers must pass
     * arguments in each method's own order.
     */
    public List<String> getMarks(JSONObject json, String make, String model, String years){

        List<String> mark = new ArrayList<String>();

        try {

            JSONArray carArray = json.getJSONArray("cars");

            for (int i = 0; i < carArray.length(); i++) {

                JSONObject jsonObject = carArray.getJSONObject(i);
                String current_make = jsonObject.getString("make");
                String current_model = jsonObject.getString("model");
                String current_mark = jsonObject.getString("mark");
                String current_year = jsonObject.getString("year");

                if (current_year.equals(years) && current_make.equals(make) && current_model.equals(model)) {

                    if(!mark.contains(current_mark)){
                        mark.add(current_mark);
                    }
                }
            }

            Log.d("PARSE mark :", mark.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mark;
    }

    /**
     * Filters on all four keys at once, so only records equal to year, make, model and mark
     * contribute their option. With no match the list comes back empty.
     */
    public List<String> getOptions(JSONObject json, String year, String make, String model, String mark){

        List<String> option = new ArrayList<String>();

        try {

            JSONArray carArray = json.getJSONArray("cars");

            for (int i = 0; i < carArray.length(); i++) {

                JSONObject jsonObject = carArray.getJSONObject(i);
                String current_year = jsonObject.getString("year");
                String current_make = jsonObject.getString("make");
                String current_model = jsonObject.getString("model");
                String current_mark = jsonObject.getString("mark");
                String current_option = jsonObject.getString("option");

                if (current_year.equals(year) && current_make.equals(make) &&
                        current_model.equals(model) && current_mark.equals(mark)) {

                    if(!option.contains(current_option)){
                        option.add(current_option);
                    }
                }
            }

            Log.d("PARSE option :", option.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return option;
    }



}
