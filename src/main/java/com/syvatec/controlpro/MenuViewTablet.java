package com.syvatec.controlpro;

/**
 * Tablet counterpart of MenuView. Tablets have no swipe menu, only the top bar, so updating the
 * tablet UI to the connection state means updating the USB indicator.
 */
public class MenuViewTablet {

	static Runnable updateTabletUI = new Runnable() {
		public void run() {
			if (Main.usbBtn != null) {
				Main.updateUsbState(UsbConnectionService.accessoryConnected);
			}
		}
	};
}
