package com.syvatec.controlpro;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * UsbManager of the host: opening the accessory connects to the accessory stand-in that is plugged
 * in, if any.
 */
@Implements(UsbManager.class)
public class ShadowAccessoryUsbManager extends ShadowUsbManager {

	static AccessoryStandIn device;

	@Implementation
	@Override
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		return device == null ? null : device.open();
	}
}
