/*
 * Base fragment that keeps its host as Main on attach and holds the USB manager, accessory and
 * descriptor as statics shared by all instances. It also defines the service URLs and the abstract
 * hooks that subclasses implement.
 */
package com.syvatec.controlpro;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

public abstract class ControlProActivity extends Fragment {

    Main parentActivity;
    static final int noSwipe = 0;
    static final int isL2R = 1;
    static final int isR2L = 2;
    int swipe = noSwipe;
    int dx, dy;
    /**
     * Filled in by the ControlProAccessory constructor.
     */
    static UsbAccessory myAccessory;
    static ParcelFileDescriptor mFileDescriptor;
    static UsbManager myUSBManager;
    static Context cpCtx;
    private static final String TAG = "ControlProActivity";
    public static final String EU_BASE_URL = "http://services.vendor.example/controlpro_eu/webservices_prod/";
    public static final String EU_APPLICATION_URL = EU_BASE_URL + "controlpro.php";
    static int CurrentSubMenuItem; // currently selected submenu item
    ApplicationPreferences preferences;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not Main.
        this.parentActivity = (Main) activity;
    }
    
    public abstract void isCPConnected();

    
    public abstract void open();
    public abstract void save();
    public abstract void load();
    public abstract void print();

}
