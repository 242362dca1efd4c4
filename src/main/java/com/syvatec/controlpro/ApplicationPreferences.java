/*
 * Keeps the app's settings in one private SharedPreferences file named after the package: the
 * selected device type, radio name, radio and car DIP-switch sets, two page flags and the
 * configuration mode. Every setter commits at once, and getters fall back to an empty string or
 * false when a key was never written. The device type is stored as "CP2" or "CP5" and the product
 * code is derived from it. The two configuration-mode setters each write both mode flags together.
 */
package com.syvatec.controlpro;

import android.content.Context;
import android.content.SharedPreferences;

public class ApplicationPreferences {
    private final static String DEVICE_IDENTIFIER = "device_identifier";
    private SharedPreferences preferences;
    private final static String CP2_IDENTIFIER = "CP2";
    private final static String CP5_IDENTIFIER = "CP5";
    private final static String RADIO_NAME = "radio_name";
    private final static String RADIO_DIP_SET = "radioDipSet";
    private final static String CAR_DIP_SET = "carDipSet";
    private final static String CP2_PRODUCT_IDENTIFIER = "swi-cp2";
    private final static String CP5_PRODUCT_IDENTIFIER = "swi-cp5";
    private final static String DEVICE_PAGE = "is-device-page";
    private final static String DEVICE_SELECTED = "is-device-selected";
    private final static String DIPS_CONFIG_MODE = "DIPS";
    private final static String ANDROID_CONFIG_MODE = "ANDROID";
    private Context context;

    public ApplicationPreferences(Context context) {
        this.context = context;
        // Any instance built from any context of the app opens the same file, so values written
        // through one are seen by all.
        this.preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        // commit writes synchronously on the calling thread; its success result is ignored here
        // and in the other setters.
        this.preferences.edit().putString(DEVICE_IDENTIFIER, deviceIdentifier).commit();
    }

    public String getDeviceIdentifier() {
        return this.preferences.getString(DEVICE_IDENTIFIER, "");
    }

    public void setDeviceSelected(Boolean isSelected) {
        this.preferences.edit().putBoolean(DEVICE_SELECTED, isSelected).commit();
    }

    public String getSelectedRadio() {
        return this.preferences.getString(RADIO_NAME, "");
    }

    public void setSelectedRadio(String radio) {
        this.preferences.edit().putString(RADIO_NAME, radio).commit();
    }

    public void setRadioDipSet(String radioDipSet) {
        this.preferences.edit().putString(RADIO_DIP_SET, radioDipSet).commit();
    }

    public String getRadioDipSet() {
        return this.preferences.getString(RADIO_DIP_SET, "");
    }

    public void setCarDipSet(String carDipSet) {
        this.preferences.edit().putString(CAR_DIP_SET, carDipSet).commit();
    }

    public String getCarDipSet() {
        return this.preferences.getString(CAR_DIP_SET, "");
    }

    public Boolean isDeviceSelected() {
        return this.preferences.getBoolean(DEVICE_SELECTED, false);
    }

    public void setCP2Device() {
        // The flag and the identifier go out in two separate commits.
        this.setDeviceSelected(true);
        this.setDeviceIdentifier(CP2_IDENTIFIER);
    }

    public void setCP5Device() {
        this.setDeviceSelected(true);
        this.setDeviceIdentifier(CP5_IDENTIFIER);
    }

    public Boolean isSelectPage() {
        return this.preferences.getBoolean(DEVICE_PAGE, false);
    }

    public void setSelectPage(Boolean isSelected) {
        this.preferences.edit().putBoolean(DEVICE_PAGE, isSelected).commit();
    }

    public Boolean isCP2Device() {
        // The stored identifier is compared ignoring case; with nothing stored, "" matches neither
        // type, so both checks give false.
        return this.getDeviceIdentifier().equalsIgnoreCase(CP2_IDENTIFIER);
    }

    public Boolean isCP5Device() {
        return this.getDeviceIdentifier().equalsIgnoreCase(CP5_IDENTIFIER);
    }

    public String getProduct() {
        // Anything but CP2 maps to the CP5 product code, including no selection at all: an empty
        // identifier yields "swi-cp5".
        return this.isCP2Device() ? CP2_PRODUCT_IDENTIFIER : CP5_PRODUCT_IDENTIFIER;
    }

    public void setDipsConfigMode() {
        // Both flags change in one commit, so after either mode setter exactly one of the two is
        // true; before any call both read false.
        this.preferences.edit().putBoolean(DIPS_CONFIG_MODE, true).putBoolean(ANDROID_CONFIG_MODE, false).commit();
    }

    public Boolean isDipsConfigMode() {
        return this.preferences.getBoolean(DIPS_CONFIG_MODE, false);
    }

    public void setAndroidConfigMode() {
        this.preferences.edit().putBoolean(ANDROID_CONFIG_MODE, true).putBoolean(DIPS_CONFIG_MODE, false).commit();
    }

    public Boolean isAndroidConfigMode() {
        return this.preferences.getBoolean(ANDROID_CONFIG_MODE, false);
    }
}
