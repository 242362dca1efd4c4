/*
 * Walks the manual-mode path from the start screen: the two instruction pages, the radio list, the
 * radio DIP screen, the wiring diagram and the button list. A separate test walks the Help rows.
 * Pages come from the app's assets or from its base URL, and fetch() reads the served page to
 * check its content. WebServiceStandIn.unanswered makes one service request fail for the error
 * path, and @After clears it. find() and url() are shared with other test classes.
 */
package com.syvatec.controlpro;

import static com.syvatec.controlpro.MenuTest.clickRow;
import static com.syvatec.controlpro.MenuTest.menuButton;
import static com.syvatec.controlpro.RunApp.click;
import static com.syvatec.controlpro.RunApp.screen;
import static com.syvatec.controlpro.RunApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Manual mode to the button list, and the Help pages, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
public class ManualModeTest {

	/**
	 * Looks inside the view of the fragment RunApp reports as current, so ids resolve only on the
	 * visible screen.
	 */
	static View find(int id) {
		return screen().getView().findViewById(id);
	}

	/**
	 * Gives the URL most recently passed to the WebView, not what the page rendered.
	 */
	static String url(int webViewId) {
		return shadowOf((WebView) find(webViewId)).getLastLoadedUrl();
	}

	/**
	 * Reads the whole response as UTF-8 text; try-with-resources closes the stream even when
	 * reading fails.
	 */
	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Don't see your vehicle? brings the menu tab; then Menu > Configure > Manual mode. */
	static void openManualMode() throws Exception {
		RunApp.start(null, true);
		settle();
		// The manual-mode button makes the menu tab available; menu button 0 then shows the list
		// whose row 1 opens manual mode.
		click(find(R.id.manualModeBtn));
		click(Main.menuTab);
		click(menuButton(0));
		clickRow(1);
		assertTrue(screen() instanceof ManualModeFragment);
	}

	static void pickRadio(String name) throws Exception {
		ListView radios = (ListView) find(R.id.radioListView);
		// Finds the row by the adapter's own list. A name that is not listed gives -1 and a
		// failing click. The row view is built from the adapter because no layout pass has created
		// it.
		int position = ((RadioListAdapter) radios.getAdapter()).getRadiosList().indexOf(name);
		radios.performItemClick(radios.getAdapter().getView(position, null, radios), position, position);
		settle();
	}

	/**
	 * unanswered is static, so a failure set in one test would carry into the next without this
	 * reset.
	 */
	@After
	public void serviceAnswersAgain() {
		WebServiceStandIn.unanswered = null;
	}

	@Test
	public void manualModeShowsBothPartsThenTheRadioList() throws Exception {
		openManualMode();
		assertEquals("file:///android_asset/manual_instructions.html", url(R.id.webView));
		assertEquals(View.INVISIBLE, find(R.id.backBtn).getVisibility());
		click(find(R.id.nextBtn));
		assertEquals("file:///android_asset/manual_instructions_part2.html", url(R.id.webView));
		assertEquals(View.VISIBLE, find(R.id.backBtn).getVisibility());
		// Back on part two returns to part one rather than leaving manual mode; on part one back
		// is invisible.
		click(find(R.id.backBtn));
		assertEquals("file:///android_asset/manual_instructions.html", url(R.id.webView));
		click(find(R.id.nextBtn));
		click(find(R.id.nextBtn));
		assertTrue(screen() instanceof RadioDipSwitchFragment);
	}

	@Test
	public void radioListNeedsAChoiceAndShowsTheRadioDips() throws Exception {
		openManualMode();
		click(find(R.id.nextBtn));
		click(find(R.id.nextBtn));
		ListView radios = (ListView) find(R.id.radioListView);
		assertEquals(LoadActivity.radioArray, ((RadioListAdapter) radios.getAdapter()).getRadiosList());
		// The adapter holds the same list LoadActivity loaded at start.
		assertEquals(4, radios.getCount());

		click(find(R.id.nextBtn));
		assertEquals("Please select a radio.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(find(R.id.backBtn));
		assertTrue(screen() instanceof ManualModeFragment);
		click(find(R.id.nextBtn));
		click(find(R.id.nextBtn));

		// Setting unanswered makes the dipset request fail: the app shows an error alert and stays
		// on the radio list.
		WebServiceStandIn.unanswered = "dipset";
		pickRadio("Alpine");
		assertEquals("The DIP switch settings could not be loaded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(screen() instanceof RadioDipSwitchFragment);
		WebServiceStandIn.unanswered = null;
		pickRadio("Alpine");
		assertTrue(screen() instanceof DipSwitchSettingFragment);
		// The radio's DIP value 5 = 4 + 1 shows as 0101 when the switches are read from radiodip4
		// down to radiodip1.
		assertEquals("5", new ApplicationPreferences(RunApp.main()).getRadioDipSet());
		int[] switches = { R.id.radiodip4, R.id.radiodip3, R.id.radiodip2, R.id.radiodip1 };
		StringBuilder shown = new StringBuilder();
		for (int id : switches)
			shown.append(shadowOf(find(id).getBackground()).getCreatedFromResId() == R.drawable.blue_dip_button_down ? '1' : '0');
		assertEquals("0101", shown.toString());
	}

	@Test
	public void radioDipsLeadToTheWiringDiagramAndTheButtonList() throws Exception {
		openManualMode();
		click(find(R.id.nextBtn));
		click(find(R.id.nextBtn));
		pickRadio("Pioneer & Premier");
		click(find(R.id.backBtn));
		assertTrue(screen() instanceof RadioDipSwitchFragment);
		// Going back from the DIP screen and picking again reaches the same screen, so repeated
		// loads work.
		pickRadio("Pioneer & Premier");

		click(find(R.id.nextbtn));
		assertTrue(screen() instanceof WiringDiagramFragment);
		// The wiring URL carries the stored radio DIP value, 12 for this radio.
		assertEquals(LoadActivity.CP5_baseUrl + "wiringdiagram&radiodipset=12", url(R.id.webView));
		assertTrue(fetch(url(R.id.webView)).contains("Pioneer & Premier wiring"));
		click(find(R.id.backBtn));
		assertTrue(screen() instanceof DipSwitchSettingFragment);
		click(find(R.id.nextbtn));

		click(find(R.id.nextBtn));
		assertTrue(screen() instanceof ButtonListFragment);
		String page = url(R.id.webView);
		assertTrue(page, page.startsWith("file:///android_asset/button_list.html#"));
		// Everything after '#' is URL-encoded; once decoded it must carry the chosen radio and a
		// known function name.
		String functions = URLDecoder.decode(page.substring(page.indexOf('#') + 1), StandardCharsets.UTF_8.name());
		assertTrue(functions, functions.contains("\"radio\":\"Pioneer & Premier\"") && functions.contains("PHONE ON"));
		click(find(R.id.backBtn));
		assertTrue(screen() instanceof WiringDiagramFragment);
	}

	@Test
	public void helpRowsOpenTheirPages() throws Exception {
		RunApp.start(null, true);
		settle();
		String[] messages = { "support", "videos", "techdocs" };
		String[] titles = { "<h1>Support</h1>", "<h1>Product videos</h1>", "<h1>Product manuals</h1>" };
		// Each pass reopens menu 2, because clicking a row replaces the screen. Row n must load
		// the base URL plus messages[n] and serve titles[n].
		for (int row = 0; row < 3; row++) {
			click(menuButton(2));
			clickRow(row);
			assertTrue(screen() instanceof TechToolActivity);
			assertEquals(LoadActivity.CP5_baseUrl + messages[row], url(R.id.webView));
			assertTrue(fetch(url(R.id.webView)).contains(titles[row]));
		}
	}
}
