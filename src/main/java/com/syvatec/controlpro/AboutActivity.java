/*
 * Shows the app's own version, taken from the package manager, next to the firmware name, firmware
 * version, bootloader version and hardware version read over the bound service held in Main.
 * onCreateView inflates the layout and looks up the text views, then calls loadValues. loadValues
 * queries the service only while Main.mBound is true, turns the returned version bytes into dotted
 * strings and hands off to setValues to fill the views. The device values live in static fields,
 * so a later instance created while the service is unbound still shows the last values read.
 * setValues needs parentActivity, which onAttach sets.
 */
package com.syvatec.controlpro;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutActivity extends ParentConfigActivity{

    private static final String TAG = "AboutActivity";
    TextView appName, appVersion, fwName, fwVersion, bootVersion, hardwareVersion;
    View view;
    Resources res;
    private Main parentActivity;
    /**
     * Static, so the values outlive this fragment; each stays null until a matching read succeeds,
     * and a null value leaves its text view as the layout defines it.
     */
    static String blVno, versNo, appVer, hwVno, ProdName;

    public AboutActivity()
    {
       
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "in onCreate method of AboutActivity class \n");
        view = inflater.inflate(R.layout.about, container, false);
        res = getResources();
        initializeViews();
        setListeners();
        loadValues();
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    private void loadValues() {
        if(Main.mBound)
        {
            ProdName = Main.mService.getProductName();
            // Requests go out one after another on the calling thread, with a 200 ms pause before
            // each version query.
            SystemClock.sleep(200);
            byte recData[] = Main.mService.getProductVersion();
            if (recData != null)
            {
                // Bytes are joined as signed decimals, so a reply of [1, 2, 10] becomes "1.2.10";
                // a null reply keeps the previous string.
                versNo = recData[0]+"."+recData[1]+"."+recData[2];
            }
            
            SystemClock.sleep(200);
            recData = Main.mService.getBootLoaderVersion();
            if (recData != null)
            {
                // The bootloader reply carries five bytes: [2, 0, 5, 1, 3] gives bootloader
                // "2.0.5" and hardware "1.3".
                blVno = recData[0]+"."+recData[1]+"."+recData[2];
                hwVno = recData[3]+"."+recData[4];
            }
        }
        
        setValues();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be Main; setValues reaches the package manager
        // through it.
        parentActivity = (Main) activity;
    }

    public synchronized void onResume() {
        super.onResume();
    }

    private void initializeViews() {

        appName = (TextView) view.findViewById(R.id.appName);
        appVersion = (TextView) view.findViewById(R.id.appVer);
        fwName = (TextView) view.findViewById(R.id.fwName);
        fwVersion = (TextView) view.findViewById(R.id.fmVer);
        bootVersion = (TextView) view.findViewById(R.id.bootVer);
        hardwareVersion = (TextView) view.findViewById(R.id.hwVer);
    }
    
    private void setListeners() {
        
    }
    
    private void logCat(String s) {
        android.util.Log.d( TAG, s);
    }
    
    private void setValues(){
        try
        {
            // Flag 0 asks for basic package info; the version name may be null, in which case the
            // view is left alone.
            PackageInfo pInfo = parentActivity.getPackageManager().getPackageInfo(parentActivity.getPackageName(), 0);
            String AppVersion = pInfo.versionName;
            if(AppVersion != null)
            {
                appVersion.setText(": "+AppVersion);
                logCat( "App Version : "+ AppVersion);
            }
            
        }
        catch(PackageManager.NameNotFoundException e)
        {
            android.util.Log.e(TAG, e.getMessage());
        }
        
        if(ProdName != null) {
            fwName.setText(": "+ProdName);
            logCat( "Firmware Name : "+ ProdName);
        }
        if(versNo != null) {
            fwVersion.setText(": "+versNo);
            logCat( "Firmware Version : "+ versNo);
        }
        if(blVno != null) {
            bootVersion.setText(": "+blVno);
            logCat( "Bootloader Version : "+ blVno);
        }
        if(hwVno != null) {
            hardwareVersion.setText(": "+hwVno);
            logCat( "Hardware Version : "+ hwVno);
        }

    }

    /**
     * These hooks have no work on this screen and return at once.
     */
    public void parseConfig() {
        
    }

    public void isCPConnected() {
        
    }

    public void open() {
        
    }

    public void save() {
        
    }

    public void load() {
        
    }

    public void print() {
        
    }


    public void displayEdit() {
        
    }
 
}
