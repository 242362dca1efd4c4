/*
 * Tests Main's top bar, Back handling and the slide-in menu with no accessory attached. Helpers
 * reach the menu's buttons by their index ids and its row list as a fixed child of the menu.
 * clickRow builds the row view from the adapter and clicks it, then settles. Tests check the
 * connection indicator, the exit dialog, the slide in and out with a drag, each menu's row count
 * and highlight, and which buttons are disabled without the accessory or the network.
 */
package com.syvatec.controlpro;

import static com.syvatec.controlpro.RunApp.click;
import static com.syvatec.controlpro.RunApp.main;
import static com.syvatec.controlpro.RunApp.screen;
import static com.syvatec.controlpro.RunApp.screenText;
import static com.syvatec.controlpro.RunApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Main's top bar, its Back, and the swipe menu, without the accessory. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
public class MenuTest {

	static MenuView menu() {
		return (MenuView) main().findViewById(R.id.menu);
	}

	/** Menu buttons carry their index 0..3 as id. */
	static Button menuButton(int index) {
		return (Button) menu().findViewById(index);
	}

	static ListView menuList() {
		// The row list is assumed to be the child at index 1 of the bgImgId group; changing that
		// layout breaks every row helper.
		return (ListView) ((ViewGroup) menu().findViewById(R.id.bgImgId)).getChildAt(1);
	}

	static void clickRow(int position) throws InterruptedException {
		ListView list = menuList();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle();
	}

	/**
	 * Assumes each row view is itself a TextView.
	 */
	static String row(int position) {
		ListView list = menuList();
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	static void startOnline() throws Exception {
		RunApp.start(null, true);
		settle();
	}

	@Test
	public void usbIndicatorShowsNotConnectedAndBackOnFirstScreenAsksToExit() throws Exception {
		startOnline();
		// With no accessory, the USB button uses the not-connected drawable and the device label
		// is invisible.
		assertEquals(R.drawable.notconnected_icon, shadowOf(Main.usbBtn.getBackground()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, main().findViewById(R.id.deviceLabel).getVisibility());

		// Back on the first screen opens an exit dialog rather than leaving. No keeps the activity
		// running; a second Back followed by Yes finishes it.
		main().onBackPressed();
		settle();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(screenText().contains("Do you want to exit the application?"));
		click(exit.findViewById(R.id.noBtn));
		assertFalse(main().isFinishing());

		main().onBackPressed();
		settle();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn));
		assertTrue(main().isFinishing());
	}

	@Test
	public void tabSlidesTheMenuInAndOut() throws Exception {
		startOnline();
		click(screen().getView().findViewById(R.id.manualModeBtn));
		assertEquals(View.VISIBLE, Main.menuTab.getVisibility());
		click(Main.menuTab);
		// The first tab click slides the menu to x = 0, and the second moves it to minus the
		// screen width, off the left edge.
		assertEquals(0f, menu().getX(), 0f);
		click(Main.menuTab);
		assertEquals(-LoadActivity.screenWidth, menu().getX(), 0f);

		// a one-finger drag to the right moves both margins by its length: the menu keeps its width
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menu().getLayoutParams();
		int left = lp.leftMargin, right = lp.rightMargin;
		// Down at x = 4 and a move to x = 44 is a 40-pixel drag, so the left margin grows by 40
		// and the right margin shrinks by 40.
		menu().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 4, 4, 0));
		menu().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 44, 4, 0));
		assertEquals(left + 40, lp.leftMargin);
		assertEquals(right - 40, lp.rightMargin);
	}

	static int iconOf(View button) {
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void eachMenuShowsItsRowsAndHighlightAndOptionsAboutOpensAbout() throws Exception {
		startOnline();
		// These arrays are indexed by menu button. Button 1 is skipped in the loop because it is
		// disabled without the accessory, so its 0 hover entry is never read. Only the selected
		// menu's name must be in litblue, checked for all four names.
		int[] rows = { 5, 2, 3, 1 };
		int[] names = { R.id.cfgName, R.id.fmName, R.id.TechName, R.id.optName };
		int[] hover = { R.drawable.blue_config_icon_hover, 0, R.drawable.blue_tech_icon_hover, R.drawable.blue_options_icon_hover };
		int litblue = main().getResources().getColor(R.color.litblue);
		for (int i : new int[] { 0, 2, 3 }) {
			click(menuButton(i));
			assertEquals(rows[i], menuList().getCount());
			assertEquals(hover[i], iconOf(menuButton(i)));
			for (int n = 0; n < names.length; n++)
				assertEquals(n == i, ((TextView) menu().findViewById(names[n])).getCurrentTextColor() == litblue);
		}
		// After the loop, the last menu opened, button 3, is still showing, so row 0 is its About
		// row.
		assertEquals("About", row(0));
		clickRow(0);
		assertTrue(screen() instanceof AboutActivity);
		assertEquals(": 1.0", ((TextView) screen().getView().findViewById(R.id.appVer)).getText().toString());
		// Clicking a row also turns that row's text litblue.
		assertEquals(litblue, ((TextView) menuList().getAdapter().getView(0, null, menuList())).getCurrentTextColor());
	}

	@Test
	public void firmwareIsOffWithoutTheAccessoryAndItsRowsAskToConnect() throws Exception {
		startOnline();
		Button firmware = menuButton(1);
		assertFalse(firmware.isEnabled());
		assertEquals(R.drawable.blue_firmware_icon_grey, iconOf(firmware));
		// performClick is called on the button itself, so its listener runs even though the button
		// is disabled. Each of its two rows shows the connect notice, and OK returns to
		// CreateConfigActivity.
		firmware.performClick();
		assertEquals(2, menuList().getCount());
		for (int row = 0; row < 2; row++) {
			clickRow(row);
			assertTrue(screenText().contains("Please connect the ControlPRO to use this feature."));
			click(ShadowDialog.getLatestDialog().findViewById(R.id.okBtn));
			assertTrue(screen() instanceof CreateConfigActivity);
		}
		click(menuButton(0));
		clickRow(2); // Load configuration needs the accessory too
		assertTrue(screenText().contains("Please connect the ControlPRO to use this feature."));
	}

	@Test
	public void helpIsOffWhileOffline() throws Exception {
		// Starting offline shows the no-network dialog, which must be dismissed before Main is
		// reachable. Help is then disabled with its grey icon, while Configure stays enabled.
		RunApp.start(null, false);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.okBtn));
		assertFalse(menuButton(2).isEnabled());
		assertEquals(R.drawable.disable_tech_icon, iconOf(menuButton(2)));
		assertTrue(menuButton(0).isEnabled());
	}
}
