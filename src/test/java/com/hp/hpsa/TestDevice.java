/*
 * Robolectric helpers shared by the screen and metrics tests. pointAtStub and moveService write
 * TestMode's settings file and then hand TestMode the application again, so they must run before
 * any screen that uses those settings is launched. launch follows a chain of started activities,
 * idle and waitFor pump the main looper in real time so background threads can finish, and text
 * flattens visible text for assertions.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.hpsa.Common.TestMode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the device's test-mode setting, starting screens, waiting. */
public class TestDevice {

	/** Starts the stub server and puts TestMode's setting, pointing at it, on the device. */
	public static StubServer pointAtStub() throws Exception {
		StubServer stub = StubServer.start(0);
		writeSettings(stub.testModeSettings());
		return stub;
	}

	/** Points the stub's service at this path elsewhere, the other services staying at the stub. */
	public static void moveService(StubServer stub, String path, String url) throws Exception {
		// String.replace swaps every literal occurrence of the path's URL, so a longer URL that
		// begins with it changes too; a URL the settings don't hold leaves them unchanged.
		writeSettings(stub.testModeSettings().replace(stub.url(path), url));
	}

	private static void writeSettings(String text) throws Exception {
		File settings = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), TestMode.SETTING_FILE);
		// try-with-resources closes the writer before SetContext runs, so the whole text is on
		// disk by then.
		try (FileWriter out = new FileWriter(settings)) {
			out.write(text);
		}
		TestMode.SetContext(RuntimeEnvironment.getApplication());
	}

	/** Starts the activity of the intent, and follows the activities it starts in turn. */
	public static Activity launch(Intent intent) throws Exception {
		Activity activity = null;
		while (intent != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			idle(500);
			// A screen that finishes during setup, such as one that starts another and closes, is
			// passed over, so the result is the last screen still open, or null if every one
			// finished.
			if (!controller.get().isFinishing())
				activity = controller.get();
			intent = shadowOf(controller.get()).getNextStartedActivity();
		}
		return activity;
	}

	/** Lets the main looper and the worker threads run for the given time. */
	public static void idle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One more pass after the deadline runs what was posted during the last sleep; with millis
		// 0 this is the only pass.
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper();
			// The condition is checked only after a looper pass; an exception from it propagates,
			// and false means the ten seconds ran out.
			if (condition.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** The visible text of a view tree, a line each. */
	public static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// isShown is false when this view or any ancestor is hidden, so a hidden subtree adds
		// nothing.
		if (!view.isShown())
			return;
		// Buttons are TextViews too, so their labels are included; every text ends with a newline,
		// which callers trim.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
