/*
 * Checks `HpsaPower` against the last sticky battery broadcast, and checks the rows the
 * specifications screen shows for it. A broadcast without the battery extras leaves every value at
 * -1. The screen then reports the battery absent and the level as 0%. A level above its scale is
 * shown as at most 100%.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.hp.hpsa.ExtLibSrc.HpsaPower;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** HpsaPower reads the last battery broadcast; the specifications screen names and bounds what it read. */
@RunWith(RobolectricTestRunner.class)
public class HpsaPowerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void missingValuesAndLevelsOutsideTheScale() throws Exception {
		// The broadcast carries only a scale: with no present, level, plugged or status extras,
		// each of these reads as missing.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Activity specs = TestDevice.launch(new Intent(app, SpecificationsActivity.class));
		HpsaPower power = new HpsaPower(specs);
		assertFalse(power.isBatteryPresent());
		assertEquals("-1 -1 -1", power.getBatteryLevel() + " " + power.getBatteryPlugged() + " " + power.getBatteryStatus());
		// The level row shows 0% rather than -1%, even though the raw level read is -1.
		assertEquals("Not present\nBattery\nNot charging\n0%\n", rows(specs));

		// Level 120 on a scale of 100 would be 120%. The row shows 100%, and a status of full is
		// shown as "Not charging".
		SpecificationsActivityTest.battery(app, 120, 100, BatteryManager.BATTERY_PLUGGED_WIRELESS, BatteryManager.BATTERY_STATUS_FULL);
		// Runs the queued main-thread work so the screen's broadcast handling has updated the
		// rows.
		TestDevice.idle(0);
		assertEquals("Present\nWireless\nNot charging\n100%\n", rows(specs));
	}

	private static String rows(Activity specs) {
		return SpecificationsActivityTest.rows(specs, R.id.power_battery_detection_value, R.id.power_source_value,
				R.id.power_charge_status_value, R.id.power_battery_level_value);
	}
}
