/*
 * Covers the splash screen. Offline, it shows the version and a no-network dialog whose OK opens
 * Main with empty spinners. Online, it loads the makes, radios and car data into LoadActivity's
 * static fields and goes straight to Main. A large landscape configuration must reach the create
 * screen too.
 */
package com.syvatec.controlpro;

import static com.syvatec.controlpro.RunApp.click;
import static com.syvatec.controlpro.RunApp.screen;
import static com.syvatec.controlpro.RunApp.screenText;
import static com.syvatec.controlpro.RunApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The splash screen, with the network off and on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
public class StartTest {

	@Test
	public void offlineStartShowsVersionAndNoNetworkThenOkOpensMain() throws Exception {
		RunApp.start(null, false);
		String splash = screenText();
		assertTrue(splash, splash.contains("Version 1.0"));
		assertTrue(splash, splash.contains("No network connection."));
		assertTrue(RunApp.current.get() instanceof LoadActivity);

		click(ShadowDialog.getLatestDialog().findViewById(R.id.okBtn));
		assertTrue(RunApp.current.get() instanceof Main);
		assertTrue(screen() instanceof CreateConfigActivity);
		// Offline, Makes is never loaded and stays null, so each spinner holds only its prompt.
		assertNull(LoadActivity.Makes);
		assertEquals(Arrays.asList("Select make"), CreateConfigTest.items(R.id.SelectCar));
		assertEquals(Arrays.asList("Select radio"), CreateConfigTest.items(R.id.SelecRadioBrand));
	}

	@Test
	public void onlineStartLoadsCarsAndRadiosThenOpensMain() throws Exception {
		RunApp.start(null, true);
		settle();
		// Online, the makes list holds only makes, without the spinner prompt, and no dialog is
		// left showing.
		assertEquals(Arrays.asList("Ford", "Land Rover", "Toyota"), LoadActivity.Makes);
		assertTrue(LoadActivity.radioArray.containsAll(Arrays.asList("Alpine", "Kenwood", "Boss Audio", "Pioneer & Premier")));
		assertTrue(LoadActivity.carString.contains("Range Rover Sport"));
		assertTrue(RunApp.current.get() instanceof Main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog == null || !dialog.isShowing());
	}

	/**
	 * The qualifiers run this test on a large screen already in landscape, and it must still reach
	 * CreateConfigActivity.
	 */
	@Test
	@Config(qualifiers = "large-land")
	public void largeScreenAlreadyInLandscapeStartsToo() throws Exception {
		RunApp.start(null, true);
		settle();
		assertTrue(screen() instanceof CreateConfigActivity);
	}
}
