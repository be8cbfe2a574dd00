package com.hp.hpsa;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.hpsa.Common.TestMode;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: Android (Robolectric) creates HPSAApp from the manifest, the
 * launcher intent starts StartupActivity, each activity it starts is followed, and the visible text
 * of the screen it reaches is printed. Options (-D): consent=true stores the consent given on an
 * earlier run, serial= and manufacturer= set the device, stub=true starts stubs/ and points the
 * app at it through TestMode's setting.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("consent"))
			Utils.GetDefaultSharedPreferences().edit().putBoolean("internet_connect_warning_checked", true)
					.putBoolean("internet_connect_warning_allowed", true).commit();
		HPSystemInfo.SerialNumber = System.getProperty("serial", HPSystemInfo.SerialNumber);
		HPSystemInfo.Manufacturer = System.getProperty("manufacturer", HPSystemInfo.Manufacturer);
		StubServer stub = null;
		if (Boolean.getBoolean("stub")) {
			stub = StubServer.start(0);
			File settings = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), TestMode.SETTING_FILE);
			try (FileWriter out = new FileWriter(settings)) {
				out.write(stub.testModeSettings());
			}
		}
		Activity screen = launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		if (stub != null)
			stub.stop();
	}

	/** Starts the activity of the intent, and follows the activities it starts in turn. */
	static Activity launch(Intent intent) throws Exception {
		Activity activity = null;
		while (intent != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			for (int i = 0; i < 50; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			if (!controller.get().isFinishing())
				activity = controller.get();
			intent = shadowOf(controller.get()).getNextStartedActivity();
		}
		return activity;
	}

	static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
