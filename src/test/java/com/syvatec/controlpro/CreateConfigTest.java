/*
 * Drives the create-configuration flow end to end through the running app. RunApp starts the app,
 * and the helpers here pick values in the vehicle and radio spinners and submit them. Each test
 * then checks where that choice goes: the stored preferences, the device-selection screen, the DIP
 * switch screen, the shared files and mail intents, the installation web page, and the
 * config-method screen. The helpers read whatever screen RunApp currently shows, so every step
 * calls settle() before the next lookup.
 */
package com.syvatec.controlpro;

import static com.syvatec.controlpro.ManualModeTest.find;
import static com.syvatec.controlpro.ManualModeTest.url;
import static com.syvatec.controlpro.RunApp.click;
import static com.syvatec.controlpro.RunApp.screen;
import static com.syvatec.controlpro.RunApp.screenText;
import static com.syvatec.controlpro.RunApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Create configuration: vehicle and radio, device, DIP screen, installation page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
public class CreateConfigTest {

	/**
	 * Returns every entry of the spinner's adapter in order, including the prompt at index 0, so
	 * tests can compare whole lists such as a prompt followed by three makes.
	 */
	static List<String> items(int spinnerId) {
		Adapter adapter = ((Spinner) find(spinnerId)).getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add((String) adapter.getItem(i));
		return items;
	}

	/**
	 * Selects by text, not position: the index comes from items(), so a value that is not offered
	 * gives -1. settle() lets the selection listener refill the dependent spinners before the next
	 * choose() reads them.
	 */
	static void choose(int spinnerId, String value) throws InterruptedException {
		((Spinner) find(spinnerId)).setSelection(items(spinnerId).indexOf(value));
		settle();
	}

	/** Range Rover Sport with a Pioneer & Premier radio: car DIP 129, radio DIP 12. */
	static void chooseVehicleAndRadio() throws Exception {
		chooseVehicleAndRadio(null);
	}

	/**
	 * The second argument of start is the network state; the offline tests pass false. With it on,
	 * the lists are filled from the web service. The six choices must go make, model, year, mark,
	 * option, radio, because each spinner is filled from the one before it.
	 */
	static void chooseVehicleAndRadio(AccessoryStandIn device) throws Exception {
		RunApp.start(device, true);
		settle();
		choose(R.id.SelectCar, "Land Rover");
		choose(R.id.SelectModel, "Range Rover Sport");
		choose(R.id.SelectYear, "2016");
		choose(R.id.selectMark, "HSE");
		choose(R.id.optionDrop, "Meridian audio");
		choose(R.id.SelecRadioBrand, "Pioneer & Premier");
		click(find(R.id.submitBtn));
	}

	/**
	 * The preferences that LoadActivity holds statically, read back after submit.
	 */
	static SharedPreferences prefs() {
		return LoadActivity.prefs;
	}

	@Test
	public void choiceNarrowsFieldByFieldAndNextNeedsEveryField() throws Exception {
		RunApp.start(null, true);
		settle();
		assertEquals(Arrays.asList("Select make", "Ford", "Land Rover", "Toyota"), items(R.id.SelectCar));
		assertEquals(Arrays.asList("Select model"), items(R.id.SelectModel));
		// Choosing a make fills only the next spinner; the year list stays at its prompt until a
		// model is chosen.
		choose(R.id.SelectCar, "Ford");
		assertEquals(Arrays.asList("Select model", "Focus", "Fiesta"), items(R.id.SelectModel));
		choose(R.id.SelectModel, "Focus");
		assertEquals(Arrays.asList("Select year", "2012", "2013"), items(R.id.SelectYear));
		choose(R.id.SelectYear, "2012");
		choose(R.id.selectMark, "SE");
		assertEquals(Arrays.asList("Select option", "With navigation", "Without navigation"), items(R.id.optionDrop));
		// Changing the make after later fields were set resets the year list to its prompt, so
		// earlier deeper choices do not survive.
		choose(R.id.SelectCar, "Toyota");
		assertEquals(Arrays.asList("Select year"), items(R.id.SelectYear));

		// The year is now unset, so submit shows the every-field alert and the screen stays on
		// CreateConfigActivity.
		click(find(R.id.submitBtn));
		assertEquals("Please make a choice in every field.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(screen() instanceof CreateConfigActivity);
	}

	@Test
	public void nextStoresTheChoiceAndItsDipsThenOpensDeviceSelection() throws Exception {
		chooseVehicleAndRadio();
		assertTrue(screen() instanceof DeviceSelectionFragment);
		assertEquals("Range Rover Sport", prefs().getString("MODEL", null));
		assertEquals("Pioneer & Premier", prefs().getString("BRAND", null));
		// The DIP value and its 8-bit string are stored together: 129 = 128 + 1 sets only the top
		// and bottom bits, giving 10000001.
		assertEquals("129", prefs().getString("carDipSet", null));
		assertEquals("10000001", prefs().getString("carDipString", null));
		// The radio value uses 4 bits: 12 = 8 + 4 gives 1100.
		assertEquals("12", prefs().getString("radioDipSet", null));
		assertEquals("1100", prefs().getString("radioDipString", null));
		assertEquals("SWI-CP2-LR16", prefs().getString("PARTNUMBER", null));
		assertTrue(new ApplicationPreferences(RunApp.main()).isSelectPage());
	}

	/**
	 * Builds one character per switch, '1' when its background was made from the down drawable.
	 * The order of ids sets the order of bits, so passing the highest switch first matches the
	 * stored strings.
	 */
	static String switches(int... ids) {
		StringBuilder shown = new StringBuilder();
		for (int id : ids)
			shown.append(shadowOf(find(id).getBackground()).getCreatedFromResId() == R.drawable.blue_dip_button_down ? '1' : '0');
		return shown.toString();
	}

	@Test
	public void dipScreenShowsTheChoiceForEachDevice() throws Exception {
		chooseVehicleAndRadio();
		click(find(R.id.cp2_btn));
		assertTrue(screen() instanceof DipSwitchSettingActivity);
		assertTrue(screenText().contains("Set the DIP switches of the ControlPRO as shown before you install it."));
		// The dialog's OK button must be clicked before the switches underneath can be read.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.okBtn));
		assertEquals("2016 Land Rover Range Rover Sport HSE", ((TextView) find(R.id.selectedCar)).getText().toString());
		assertEquals("Pioneer & Premier", ((TextView) find(R.id.selectedRadio)).getText().toString());
		assertEquals("SWI-CP2-LR16", ((TextView) find(R.id.selectedpartnumber)).getText().toString());
		// With the first device, next is hidden and the part number is shown; the second device
		// below does the opposite.
		assertEquals(View.GONE, find(R.id.nextbtn).getVisibility());
		assertEquals("10000001", switches(R.id.cardip8, R.id.cardip7, R.id.cardip6, R.id.cardip5, R.id.cardip4,
				R.id.cardip3, R.id.cardip2, R.id.cardip1));
		assertEquals("1100", switches(R.id.radiodip4, R.id.radiodip3, R.id.radiodip2, R.id.radiodip1));
		click(find(R.id.backBtn));
		assertTrue(screen() instanceof DeviceSelectionFragment);

		click(find(R.id.cp5_btn));
		assertEquals(View.VISIBLE, find(R.id.nextbtn).getVisibility());
		assertEquals(View.GONE, find(R.id.selectedpartnumber).getVisibility());
	}

	@Test
	public void shareByEmailWritesTheDipScreen() throws Exception {
		chooseVehicleAndRadio();
		click(find(R.id.cp5_btn));
		click(find(R.id.shareBtnId));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.emailbtn));
		// The shared screenshot is written under external storage, and a non-zero length shows the
		// image was actually written.
		File image = new File(Environment.getExternalStorageDirectory(), "ControlPro/DipScreen.jpeg");
		assertTrue(image.length() > 0);
		// The first intent the app sends outside carries the mail intent in EXTRA_INTENT; its
		// stream points at the same file.
		Intent mail = RunApp.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("ControlPro/DipScreen.jpeg"));
	}

	@Test
	public void installationPageLoadsSharesAndNeedsTheAccessoryForNext() throws Exception {
		chooseVehicleAndRadio();
		click(find(R.id.cp5_btn));
		click(find(R.id.nextbtn));
		assertTrue(screen() instanceof InstallationInsructionActivity);
		// The page URL is built from the stored choice, with make, model, year, mark, radio,
		// option and product as query fields.
		assertEquals(LoadActivity.CP5_baseUrl + "installation&make=Land Rover&model=Range Rover Sport&year=2016&mark=HSE"
				+ "&radio=Pioneer 0x3CE9 Premier&option=Meridian audio&product=cp2-uni", url(R.id.webview));

		click(find(R.id.shareBtnId_ii));
		File page = new File(Environment.getExternalStorageDirectory(), "ControlPro/Installation_Diagram.html");
		assertTrue(new String(Files.readAllBytes(page.toPath())).contains("Range Rover Sport with a Pioneer & Premier radio"));
		Intent mail = RunApp.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());

		// Without the accessory, next shows a not-connected notice and leaves the screen in place.
		click(find(R.id.nextBtnId_ii));
		assertTrue(screenText().contains("ControPRO is not connected."));
		assertTrue(screen() instanceof InstallationInsructionActivity);
		click(find(R.id.backBtnId_ii));
		assertTrue(screen() instanceof DipSwitchSettingActivity);
	}

	@Test
	public void configMethodStoresTheModeAndOpensCreateConfiguration() throws Exception {
		chooseVehicleAndRadio();
		((DeviceSelectionFragment) screen()).loadConfigMethod();
		settle();
		assertTrue(screen() instanceof ConfigMethodFragment);
		click(find(R.id.dips_mode_btn));
		assertTrue(screen() instanceof CreateConfigActivity);
		ApplicationPreferences preferences = new ApplicationPreferences(RunApp.main());
		assertTrue(preferences.isDipsConfigMode());
		assertFalse(preferences.isAndroidConfigMode());
		// Going back returns to the config-method screen, so the second button can be tested on
		// the same preferences. The two modes are exclusive: each button clears the other mode.
		RunApp.main().onBackPressed();
		settle();
		click(find(R.id.android_mode_btn));
		assertTrue(preferences.isAndroidConfigMode());
		assertFalse(preferences.isDipsConfigMode());
		assertTrue(screen() instanceof CreateConfigActivity);
	}
}
