/*
 * Checks the library classes the screens use, without starting the app's screens. A fixed cars
 * JSON is narrowed field by field with both ParseJSON and ControlProUtils, and the two must agree.
 * Other tests cover the device and mode preferences and their backing SharedPreferences file, the
 * radio list adapter's rows, and Main's list of installed apps and its store fallback.
 */
package com.syvatec.controlpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library calls the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * Ford repeats to test de-duplication, lowercase ford tests case, and the Opel entry lacks
	 * year, mark and option, so any scan that reads those fields stops there.
	 */
	static final String CARS = "{\"cars\":["
			+ "{\"make\":\"Ford\",\"model\":\"Focus\",\"year\":2012,\"mark\":\"SE\",\"option\":\"Nav\"},"
			+ "{\"make\":\"Ford\",\"model\":\"Focus\",\"year\":2012,\"mark\":\"SE\",\"option\":\"None\"},"
			+ "{\"make\":\"Ford\",\"model\":\"Focus\",\"year\":2013,\"mark\":\"ST\",\"option\":\"None\"},"
			+ "{\"make\":\"ford\",\"model\":\"Ka\",\"year\":2012,\"mark\":\"SE\",\"option\":\"None\"},"
			+ "{\"make\":\"Kia\",\"model\":\"Rio\",\"year\":2014,\"mark\":\"LX\",\"option\":\"None\"},"
			+ "{\"make\":\"Opel\",\"model\":\"Corsa\"},"
			+ "{\"make\":\"Seat\",\"model\":\"Ibiza\",\"year\":2015,\"mark\":\"FR\",\"option\":\"None\"}]}";

	@Test
	public void parseJsonAndUtilsNarrowTheCarsAlike() throws Exception {
		JSONObject cars = new JSONObject(CARS);
		ParseJSON pj = new ParseJSON();
		ControlProUtils utils = new ControlProUtils(RuntimeEnvironment.getApplication(), "LibraryTest");
		// a car that lacks a field that is read ends the scan: Opel has no year
		assertEquals(Arrays.asList("Ford", "ford", "Kia", "Opel", "Seat"), pj.getMakes(cars));
		// Matching is case-sensitive: the lowercase ford entry's model is not listed, and Focus
		// appears once though three entries have it.
		assertEquals(Arrays.asList("Focus"), pj.getModels(cars, "Ford"));
		assertEquals(Arrays.asList("2012", "2013"), pj.getYears(cars, "Ford", "Focus"));
		assertEquals(Arrays.asList("SE"), pj.getMarks(cars, "Ford", "Focus", "2012"));
		assertEquals(Arrays.asList("Nav", "None"), pj.getOptions(cars, "2012", "Ford", "Focus", "SE"));
		// Models read only make and model, so the scan passes Opel and reaches the last entry.
		// Years also read the year, so the scan stops at Opel and never reaches that entry, giving
		// an empty list.
		assertEquals(Arrays.asList("Ibiza"), pj.getModels(cars, "Seat"));
		assertEquals(Arrays.asList(), pj.getYears(cars, "Seat", "Ibiza"));

		// Both classes must give equal lists for every level of narrowing.
		assertEquals(pj.getMakes(cars), utils.getMakes(cars));
		assertEquals(pj.getModels(cars, "Ford"), utils.getModels(cars, "Ford"));
		assertEquals(pj.getYears(cars, "Ford", "Focus"), utils.getYears(cars, "Ford", "Focus"));
		assertEquals(pj.getMarks(cars, "Ford", "Focus", "2012"), utils.getMarks(cars, "Ford", "Focus", "2012"));
		assertEquals(pj.getOptions(cars, "2012", "Ford", "Focus", "SE"), utils.getOptions(cars, "2012", "Ford", "Focus", "SE"));

		// Radio names are the keys of the radios object, and their values are not returned; an
		// array in place of the object gives an empty list.
		assertEquals(Arrays.asList("Alpine", "JVC"), pj.parseRadiosJSON(new JSONObject("{\"radios\":{\"Alpine\":\"5\",\"JVC\":\"9\"}}")));
		assertTrue(pj.parseRadiosJSON(new JSONObject("{\"radios\":[]}")).isEmpty());
		// Under Robolectric's default environment the network reports as online and the device as
		// not a tablet or phone.
		assertTrue(utils.isOnline());
		assertFalse(utils.isTabletOrPhone());
	}

	@Test
	public void preferencesKeepTheDeviceAndModeChoices() {
		ApplicationPreferences preferences = new ApplicationPreferences(RuntimeEnvironment.getApplication());
		// Before any device is chosen, the product already reads as the second device, while
		// isDeviceSelected stays false.
		assertEquals("swi-cp5", preferences.getProduct());
		assertFalse(preferences.isDeviceSelected());
		preferences.setCP2Device();
		assertTrue(preferences.isDeviceSelected() && preferences.isCP2Device() && !preferences.isCP5Device());
		assertEquals("swi-cp2", preferences.getProduct());
		preferences.setCP5Device();
		assertEquals("swi-cp5", preferences.getProduct());
		assertFalse(preferences.isDipsConfigMode() || preferences.isAndroidConfigMode());
		preferences.setDipsConfigMode();
		assertTrue(preferences.isDipsConfigMode() && !preferences.isAndroidConfigMode());
		preferences.setRadioDipSet("12");
		// The setter writes to the SharedPreferences file named after the package, mode 0, under
		// the key radioDipSet.
		assertEquals("12", RuntimeEnvironment.getApplication().getSharedPreferences("com.syvatec.controlpro", 0)
				.getString("radioDipSet", null));
	}

	@Test
	public void radioListAdapterShowsItsRadios() {
		Application app = RuntimeEnvironment.getApplication();
		List<String> radios = new ArrayList<String>(Arrays.asList("Alpine", "Pioneer & Premier"));
		RadioListAdapter adapter = new RadioListAdapter(app, android.R.layout.simple_list_item_1, radios);
		adapter.setRadiosList(radios);
		FrameLayout parent = new FrameLayout(app);
		assertEquals(2, adapter.getCount());
		assertEquals("Pioneer & Premier", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.radioName)).getText());
	}

	@Test
	public void mainListsInstalledAppsAndSendsAMissingOneToTheStore() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Two packages are installed, the same except that one has a versionName and the other has
		// null.
		for (String name : new String[] { "with.version", "without.version" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionName = name.startsWith("with.") ? "2.0" : null;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		Main main = Robolectric.buildActivity(Main.class).get();
		List<String> names = new ArrayList<String>();
		// pname is not public, so reflection reads it from each PInfo.
		Field pname = Main.PInfo.class.getDeclaredField("pname");
		pname.setAccessible(true);
		for (Main.PInfo info : main.getInstalledApps())
			names.add((String) pname.get(info));
		// A package without a versionName is left out of getInstalledApps.
		assertTrue(names.toString(), names.contains("with.version") && !names.contains("without.version"));

		// Launching a package that is not installed starts an ACTION_VIEW intent to a store search
		// for that package name.
		main.launchApp("not.installed");
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://market.android.com/search?q=pname:not.installed", store.getDataString());
	}
}
