package com.syvatec.controlpro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Bound service through which the screens talk to the ControlPRO accessory that LoadActivity
 * opened. Each call sends one message; null means the accessory is absent or did not answer.
 * While it exists it listens for the accessory being unplugged, and tells a running Main.
 */
public class UsbConnectionService extends Service {

	public enum ConnectionType {
		APPLICATION, BOOTLOADER
	}

	static boolean accessoryConnected = false;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public UsbConnectionService getServerInstance() {
			return UsbConnectionService.this;
		}
	}

	private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			accessoryConnected = false;
			if (Main.isAppRunning) {
				Handler mainThread = new Handler(Looper.getMainLooper());
				mainThread.post(Main.bindService);
				mainThread.post(Main.updateTopbar);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(detachReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public String getProductName() {
		return LoadActivity.cpAccessory == null ? null : LoadActivity.cpAccessory.getProductName();
	}

	public byte[] getProductVersion() {
		return LoadActivity.cpAccessory == null ? null : LoadActivity.cpAccessory.getProductVersion();
	}

	public byte[] getBootLoaderVersion() {
		return LoadActivity.cpAccessory == null ? null : LoadActivity.cpAccessory.getBootLoaderVersion();
	}

	public byte[] getDipSwitchSettings() {
		return LoadActivity.cpAccessory == null ? null : LoadActivity.cpAccessory.getDipSwitchSettings();
	}

	public byte[] UMS_GET_VEHICLE_CONFIG() {
		return LoadActivity.cpAccessory == null ? null : LoadActivity.cpAccessory.getVehicleConfig();
	}

	/** The bootloader answers its own version request; the application answers it with an error. */
	public ConnectionType getConnectionType() {
		if (LoadActivity.cpAccessory == null)
			return null;
		return LoadActivity.cpAccessory.getBootloaderProductVersion() != null
				? ConnectionType.BOOTLOADER : ConnectionType.APPLICATION;
	}

	public void runApp() {
		if (LoadActivity.cpAccessory != null)
			LoadActivity.cpAccessory.runApplication();
	}
}
