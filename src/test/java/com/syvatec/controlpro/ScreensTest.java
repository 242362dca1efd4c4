/*
 * Opens the screens that show only a title through Main.changeFragment, and drives the directory
 * picker. The picker is reached through LoadActivity's private dialog, via reflection. Its result
 * intent is passed back to LoadActivity, which must then hold the chosen folder in FM_PATH.
 */
package com.syvatec.controlpro;

import static com.syvatec.controlpro.RunApp.click;
import static com.syvatec.controlpro.RunApp.main;
import static com.syvatec.controlpro.RunApp.screen;
import static com.syvatec.controlpro.RunApp.screenText;
import static com.syvatec.controlpro.RunApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The screens that hold only a title, and the directory picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
public class ScreensTest {

	@Test
	public void titleOnlyScreensOpen() throws Exception {
		RunApp.start(null, true);
		settle();
		// Screens and titles pair by index; each must become the current screen and show its
		// title.
		Fragment[] screens = { new SuccessFragment(), new TextMappingActivity(), new LearningRadioActivity(),
				new LoadConfigActivity(), new DownloadActivity(), new LoadFirmwareActivity() };
		String[] titles = { "Success", "Text mapping", "Learning radio", "Load configuration", "Download", "Load firmware" };
		for (int i = 0; i < screens.length; i++) {
			main().changeFragment(screens[i]);
			settle();
			assertTrue(screen() == screens[i] && screenText().contains(titles[i]));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void fileBrowserReturnsTheDirectoryChosen() throws Exception {
		LoadActivity load = (LoadActivity) RunApp.start(null, false);
		File folder = new File(Environment.getExternalStorageDirectory(), "Firmware");
		folder.mkdirs();
		// showCustomDialog is private and static, so it is found by its int, boolean and String
		// signature and invoked with a null receiver.
		Method dialog = LoadActivity.class.getDeclaredMethod("showCustomDialog", int.class, boolean.class, String.class);
		dialog.setAccessible(true);
		dialog.invoke(null, 2, false, "Where should the firmware go?");
		settle();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn)); // Browse
		Activity browser = RunApp.current.get();
		assertTrue(browser instanceof FileBrowserActivity);

		ListView folders = (ListView) browser.findViewById(R.id.fileListView);
		// The row is found by folder name in the adapter. The item click passes a null view, so
		// the picker's handler must rely on the position alone.
		int row = ((android.widget.ArrayAdapter<String>) folders.getAdapter()).getPosition("Firmware");
		folders.performItemClick(null, row, row);
		click(browser.findViewById(R.id.selectCurrentDirectoryButton));
		assertTrue(browser.isFinishing());
		Intent result = shadowOf(browser).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(folder.getAbsolutePath(), result.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet"));

		// The picker's result intent is handed to LoadActivity's onActivityResult with request
		// code 88, which must store the returned path in FM_PATH.
		load.onActivityResult(88, Activity.RESULT_OK, result);
		assertEquals(folder.getAbsolutePath(), LoadActivity.FM_PATH);
	}
}
