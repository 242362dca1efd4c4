package com.syvatec.controlpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: the app's host is Robolectric, and this does Android's part and no more. It starts the
 * web-service stand-in, launches LoadActivity from the manifest's launcher intent (with
 * -Daccessory=true: plugs the accessory stand-in in and launches it with the accessory-attached
 * intent), binds UsbConnectionService when the app asks, runs the app's AsyncTasks and loopers,
 * starts each activity the app starts, then prints the visible texts of the screen and writes it
 * to target/screen.png.
 *
 * mvn -q test -Dtest=RunApp [-Dnetwork=off] [-Daccessory=true [-Daccessory.mode=bootloader]
 * [-Daccessory.carDip=N] [-Daccessory.radioDip=N] [-Daccessory.config=N] [-Daccessory.firmware=x.y.z]]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	static final ThreadPoolExecutor tasks = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES,
			new LinkedBlockingQueue<Runnable>());
	/** Intents for other apps (mail, browser, store) that the app started. */
	static final List<Intent> outside = new ArrayList<Intent>();
	static ActivityController<? extends Activity> current;
	private static ServiceController<UsbConnectionService> service;
	private static final Set<View> hidden = new HashSet<View>();

	@Test
	public void run() throws Exception {
		AccessoryStandIn device = null;
		if (Boolean.getBoolean("accessory")) {
			device = new AccessoryStandIn();
			device.bootloaderMode = "bootloader".equals(System.getProperty("accessory.mode"));
			device.carDip = Integer.getInteger("accessory.carDip", device.carDip);
			device.radioDip = Integer.getInteger("accessory.radioDip", device.radioDip);
			device.vehicleConfig = Integer.getInteger("accessory.config", device.vehicleConfig);
			String[] fw = System.getProperty("accessory.firmware", "1.2.0").split("\\.");
			for (int i = 0; i < 3; i++)
				device.firmware[i] = Byte.parseByte(fw[i]);
		}
		start(device, !"off".equals(System.getProperty("network")));
		settle();
		System.out.println("---- " + current.get().getClass().getSimpleName() + " ----\n" + screenText()
				+ "---- written to " + screenshot("screen").getPath());
	}

	/** Starts the app as Android does on a fresh process, with the accessory plugged in when device is given. */
	public static Activity start(AccessoryStandIn device, boolean online) throws Exception {
		WebServiceStandIn.start();
		newProcess();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		Application app = RuntimeEnvironment.getApplication();
		if (!online)
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Android binds the app's service on request; the host hands over the binder its onBind returns.
		// A fresh process has no service left over from an earlier start of this test.
		if (service != null && service.get().getApplication() == app)
			service.destroy();
		Intent serviceIntent = new Intent(app, UsbConnectionService.class);
		service = Robolectric.buildService(UsbConnectionService.class, serviceIntent).create();
		IBinder binder = service.get().onBind(serviceIntent);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbConnectionService.class), binder);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ShadowAccessoryUsbManager.device = device;
		if (device != null) {
			UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
			UsbAccessory accessory = new UsbAccessory("vendor", "ControlPRO", "ControlPRO", "1.0", null, "0001");
			shadowOf(usb).setAttachedUsbAccessory(accessory);
			shadowOf(usb).grantPermission(accessory);
			launch = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setClassName(app, LoadActivity.class.getName())
					.putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
		}
		current = Robolectric.buildActivity(LoadActivity.class, launch).setup();
		return current.get();
	}

	/** The app's static state as a fresh process has it: this host runs many starts in one JVM. */
	private static void newProcess() {
		outside.clear();
		hidden.clear();
		UsbConnectionService.accessoryConnected = false;
		LoadActivity.cpAccessory = null;
		LoadActivity.mBound = Main.mBound = false;
		LoadActivity.mService = Main.mService = null;
		LoadActivity.Makes = null;
		LoadActivity.carString = null;
		LoadActivity.radioArray = null;
		LoadActivity.selectedBtn = 0;
		LoadActivity.cp5carDipbyte = new byte[2];
		LoadActivity.umsVConfig = new byte[1];
		Main.usbBtn = null;
		MenuAdapter.menuBtnClick = MenuAdapter.subMenuItemClick = -1;
		AboutActivity.ProdName = AboutActivity.versNo = AboutActivity.blVno = AboutActivity.hwVno = null;
	}

	/** Runs the loopers and AsyncTasks, and starts the activities the app starts, until all is done. */
	public static void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int round = 0, quiet = 0; round < 4000 && quiet < 40; round++) {
			main.idleFor(Duration.ofMillis(50));
			launchStarted();
			if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
				quiet = 0;
				Thread.sleep(5);
			} else {
				quiet = main.isIdle() && main.getNextScheduledTaskTime().isZero() ? 40 : quiet + 1;
			}
		}
	}

	private static void launchStarted() {
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			ComponentName component = next.getComponent();
			if (component == null || !component.getPackageName().equals(app.getPackageName())) {
				outside.add(next);
				continue;
			}
			try {
				Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> previous = current;
				previous.pause();
				current = Robolectric.buildActivity(type, next).setup();
				previous.stop();
				hidden.add(previous.get().getWindow().getDecorView());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static Main main() {
		return (Main) current.get();
	}

	/** The screen the main activity shows. */
	public static android.app.Fragment screen() {
		return main().getFragmentManager().findFragmentById(R.id.frag_series);
	}

	/** Clicks a view of the current screen, or of a dialog, and lets the app react. */
	public static void click(View view) throws InterruptedException {
		view.performClick();
		settle();
	}

	/** The windows on screen: the current activity's and the dialogs above it. */
	static List<View> windows() {
		View decor = current.get().getWindow().getDecorView();
		List<View> shown = new ArrayList<View>();
		shown.add(decor);
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root != decor && !hidden.contains(root) && root.isShown())
				shown.add(root);
		}
		return shown;
	}

	public static String screenText() {
		StringBuilder text = new StringBuilder();
		for (View root : windows())
			collect(root, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect()))
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
		}
	}

	/** Draws the screen, dialogs dimmed over it, to target/NAME.png. */
	public static File screenshot(String name) throws Exception {
		View decor = current.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : windows()) {
			canvas.save();
			if (root != decor) {
				canvas.drawColor(Color.argb(128, 0, 0, 0));
				canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
			}
			root.draw(canvas);
			canvas.restore();
		}
		File file = new File("target", name + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
