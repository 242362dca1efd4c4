/*
 * Robolectric tests that start the app with an AccessoryStandIn through RunApp. They check what
 * the app reads from the device, the firmware update flow against WebServiceStandIn,
 * UsbConnectionService's answers, which screen Main opens first, unplugging, and the menu.
 * ShadowAccessoryUsbManager is installed for every test, and startWith starts and settles the app
 * before each check. The static WebServiceStandIn flags are reset after every test.
 */
package com.syvatec.controlpro;

import static com.syvatec.controlpro.ManualModeTest.find;
import static com.syvatec.controlpro.MenuTest.clickRow;
import static com.syvatec.controlpro.MenuTest.iconOf;
import static com.syvatec.controlpro.MenuTest.menuButton;
import static com.syvatec.controlpro.RunApp.click;
import static com.syvatec.controlpro.RunApp.main;
import static com.syvatec.controlpro.RunApp.screen;
import static com.syvatec.controlpro.RunApp.screenText;
import static com.syvatec.controlpro.RunApp.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The jobs that need the ControlPRO plugged in, against the accessory stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
public class AccessoryTest {

	/** A device in application mode whose firmware is the newest release. */
	static AccessoryStandIn upToDate(int carDip, int vehicleConfig) {
		// Firmware 1.3.1 is the version versionsAreReadAndNoNewerReleaseOpensMain expects as
		// newest, so no update dialog appears and Main opens; the other version fields keep the
		// class defaults.
		AccessoryStandIn device = new AccessoryStandIn();
		device.firmware = new byte[] { 1, 3, 1 };
		device.carDip = carDip;
		device.vehicleConfig = vehicleConfig;
		return device;
	}

	/**
	 * Returns the activity RunApp.current points to once settle returns.
	 */
	static Activity startWith(AccessoryStandIn device) throws Exception {
		RunApp.start(device, true);
		settle();
		return RunApp.current.get();
	}

	/**
	 * Clicks a button by id in the most recently shown dialog.
	 */
	static void clickDialog(int button) throws InterruptedException {
		click(ShadowDialog.getLatestDialog().findViewById(button));
	}

	/**
	 * These flags are static, so a test that sets them would otherwise change the service's
	 * answers in later tests.
	 */
	@After
	public void serviceAnswersAgain() {
		WebServiceStandIn.failing = false;
		WebServiceStandIn.unanswered = null;
	}

	@Test
	public void versionsAreReadAndNoNewerReleaseOpensMain() throws Exception {
		assertTrue(startWith(upToDate(37, 5)) instanceof Main);
		assertEquals("1.3.1", LoadActivity.prefs.getString(LoadActivity.FW_VER, null));
		assertEquals("1.0.2", LoadActivity.prefs.getString(LoadActivity.BL_VER, null));
		assertEquals("2.1", LoadActivity.prefs.getString(LoadActivity.HW_VER, null));
		// The car DIP bytes hold carDip then vehicleConfig, {37, 5}, while umsVConfig holds
		// vehicleConfig alone.
		assertArrayEquals(new byte[] { 37, 5 }, LoadActivity.cp5carDipbyte);
		assertArrayEquals(new byte[] { 5 }, LoadActivity.umsVConfig);
	}

	@Test
	public void newerReleaseIsDownloadedOnYes() throws Exception {
		// A default device, unlike upToDate, is expected to get the firmware update dialog.
		Activity load = startWith(new AccessoryStandIn());
		assertTrue(screenText().contains("Firmware update is available."));
		clickDialog(R.id.yesBtn);
		assertTrue(screenText().contains("Successfully downloaded firmware into your device"));
		// Exactly one download folder whose name starts with SWI-CP5_ must exist in the app's
		// files directory.
		File[] folders = load.getFilesDir().listFiles((dir, name) -> name.startsWith("SWI-CP5_"));
		assertEquals(1, folders.length);
		File firmware = new File(folders[0], LoadFirmwareActivity.firmwareFile);
		assertTrue(new String(Files.readAllBytes(firmware.toPath())).contains("C94470075"));
		// The .CP5update file, named after its folder, holds a serialized map from file name to
		// absolute path: the firmware maps to its file and the bootloader has no entry.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
				new File(folders[0], folders[0].getName() + ".CP5update")))) {
			Map<?, ?> update = (Map<?, ?>) in.readObject();
			assertEquals(firmware.getAbsolutePath(), update.get(LoadFirmwareActivity.firmwareFile));
			assertNull(update.get(LoadFirmwareActivity.bootloaderFile));
		}
		clickDialog(R.id.okBtn);
		assertTrue(RunApp.current.get() instanceof Main);

		startWith(new AccessoryStandIn()); // the next start remembers the download
		assertTrue(screenText().contains("Update is available, But you have already downloaded."));
	}

	@Test
	public void aFailedDownloadIsToldAndItsReleaseOfferedAgain() throws Exception {
		AccessoryStandIn device = new AccessoryStandIn();
		device.bootloader = new byte[] { 1, 0, 1 }; // firmware and bootloader releases are newer
		// Leaves the request named firmwareapplication unanswered; the expected message is matched
		// exactly as the app shows it.
		WebServiceStandIn.unanswered = "firmwareapplication";
		startWith(device);
		clickDialog(R.id.yesBtn); // the bootloader, downloaded last, arrives
		assertTrue(screenText().contains("Failed to downloaed the the firmware file !"));
		clickDialog(R.id.okBtn);

		// With the service answering again, the same device is offered the update anew, so the
		// failed download was not remembered.
		WebServiceStandIn.unanswered = null;
		startWith(device);
		assertTrue(screenText().contains("Firmware update is available."));
	}

	@Test
	public void noOpensMainAndAFailingServiceShowsTheFailure() throws Exception {
		startWith(new AccessoryStandIn());
		clickDialog(R.id.noBtn);
		assertTrue(RunApp.current.get() instanceof Main);

		WebServiceStandIn.failing = true; // before the start: the app asks as soon as it is created
		startWith(new AccessoryStandIn());
		assertTrue(screenText().contains("Failed to check update from the server."));
		clickDialog(R.id.okBtn);
		assertTrue(RunApp.current.get() instanceof Main);
	}

	@Test
	public void bootloaderIsToldToRunItsApplication() throws Exception {
		AccessoryStandIn device = upToDate(37, 5);
		// Started in bootloader mode; after startup the device is out of it, which shows the app
		// told it to run its application.
		device.bootloaderMode = true;
		startWith(device);
		assertFalse(device.bootloaderMode);
	}

	@Test
	public void serviceAnswersNullWhereTheAccessoryDoesNotAnswerAsAsked() throws Exception {
		AccessoryStandIn device = upToDate(37, 5);
		startWith(device);
		UsbConnectionService service = Main.mService;
		assertEquals(UsbConnectionService.ConnectionType.APPLICATION, service.getConnectionType());
		assertArrayEquals(new byte[] { 1, 0, 2, 2, 1 }, service.getBootLoaderVersion());
		device.bootloaderMode = true; // it answers application commands with an error now
		assertEquals(UsbConnectionService.ConnectionType.BOOTLOADER, service.getConnectionType());
		assertNull(service.getProductVersion());
		assertNull(service.getProductName());
		// With no open accessory, each service call answers null without reaching a device.
		LoadActivity.cpAccessory = null;
		assertNull(service.getDipSwitchSettings());
		assertNull(service.getConnectionType());
	}

	@Test
	public void mainsFirstScreenFollowsTheAccessory() throws Exception {
		// Each pair is {carDip, vehicleConfig} for upToDate, matched by index to the screen Main
		// must open first: {255, 255} gives CreateConfigActivity, {0, 5} ManualModeFragment and
		// {37, 0} LearningRadioActivity.
		int[][] states = { { 255, 255 }, { 255, 5 }, { 0, 5 }, { 37, 5 }, { 37, 0 } };
		Class<?>[] screens = { CreateConfigActivity.class, TextMappingActivity.class, ManualModeFragment.class,
				TextMappingActivity.class, LearningRadioActivity.class };
		for (int i = 0; i < states.length; i++) {
			// Captured before the next start; the check skips the first pass, where no start in
			// this loop has opened a descriptor yet.
			ParcelFileDescriptor earlier = ControlProAccessory.mFileDescriptor;
			startWith(upToDate(states[i][0], states[i][1]));
			assertTrue(i == 0 || !earlier.getFileDescriptor().valid()); // released when opened again
			assertEquals(screens[i], screen().getClass());
			// CreateConfigActivity is the one screen here whose menu tab is not checked.
			if (screens[i] != CreateConfigActivity.class)
				assertEquals(View.VISIBLE, Main.menuTab.getVisibility());
		}
		// After the loop, the last start's connection shows in the top bar icon, the device label
		// and the bound service.
		assertEquals(R.drawable.connect_icon, iconOf(Main.usbBtn));
		assertEquals(View.VISIBLE, main().findViewById(R.id.deviceLabel).getVisibility());
		assertTrue(Main.mBound);
		assertEquals("ControlPRO CP5", LoadActivity.cpAccessory.ProdName);
	}

	@Test
	public void unpluggingTellsMainAndTheMenu() throws Exception {
		startWith(upToDate(0, 5));
		click(Main.menuTab);
		click(menuButton(1));
		// UsbConnectionService's receiver clears accessoryConnected and posts Main.bindService and
		// Main.updateTopbar to the main looper; settle lets them run before the icon and binding
		// are checked.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
		settle();
		assertEquals(R.drawable.notconnected_icon, iconOf(Main.usbBtn));
		assertFalse(Main.mBound);
		// Row 0 of menu 1 now shows the connect message instead of opening its screen.
		clickRow(0);
		assertTrue(screenText().contains("Please connect the ControlPRO to use this feature."));
	}

	@Test
	public void menuFollowsTheAccessory() throws Exception {
		AccessoryStandIn device = upToDate(0, 5);
		startWith(device);
		click(Main.menuTab);
		assertTrue(menuButton(1).isEnabled());
		click(menuButton(1));
		assertEquals(R.drawable.blue_firmware_icon_hover, iconOf(menuButton(1)));
		clickRow(0);
		assertTrue(screen() instanceof DownloadActivity);
		clickRow(1);
		assertTrue(screen() instanceof LoadFirmwareActivity);

		click(menuButton(0));
		clickRow(4);
		assertTrue(screen() instanceof LearningRadioActivity);
		clickRow(2); // Load configuration: not with car DIP 0
		assertTrue(screen() instanceof LearningRadioActivity);
		// The car DIP changes while the app runs; rows 0 and 2 are expected to act on the value at
		// click time.
		device.carDip = 37;
		clickRow(0); // Create new configuration: only with car DIP 255
		assertTrue(screenText().contains("Please set all vehicle dip switches are down on ControlPro"));
		clickDialog(R.id.okBtn);
		clickRow(2);
		assertTrue(screen() instanceof LoadConfigActivity);
		clickRow(3);
		assertTrue(screen() instanceof TextMappingActivity);
		// Back at 255, row 0 now opens CreateConfigActivity.
		device.carDip = 255;
		clickRow(0);
		assertTrue(screen() instanceof CreateConfigActivity);
	}

	@Test
	public void aboutShowsTheAccessorysVersions() throws Exception {
		startWith(upToDate(0, 5));
		click(Main.menuTab);
		click(menuButton(3));
		clickRow(0);
		// Each value is prefixed with ": " as the About screen shows it.
		assertEquals(": ControlPRO CP5", ((TextView) find(R.id.fwName)).getText().toString());
		assertEquals(": 1.3.1", ((TextView) find(R.id.fmVer)).getText().toString());
		assertEquals(": 1.0.2", ((TextView) find(R.id.bootVer)).getText().toString());
		assertEquals(": 2.1", ((TextView) find(R.id.hwVer)).getText().toString());
	}

	@Test
	public void installationNextWithTheAccessoryOpensTextMapping() throws Exception {
		// Car DIP and vehicle config of 255, as in mainsFirstScreenFollowsTheAccessory, make Main
		// start on CreateConfigActivity.
		CreateConfigTest.chooseVehicleAndRadio(upToDate(255, 255));
		click(find(R.id.cp5_btn));
		click(find(R.id.nextbtn));
		click(find(R.id.nextBtnId_ii));
		assertTrue(screen() instanceof TextMappingActivity);
	}
}
