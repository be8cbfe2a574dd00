/*
 * Keeps one snapshot of battery state read from the sticky battery broadcast. The constructor and
 * updateInformation fill every field, and the getters return only that snapshot, so callers must
 * call updateInformation again to get fresh values.
 */
package com.hp.hpsa.ExtLibSrc;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class HpsaPower {

	private int batteryHealth;

	private int batteryLevel;

	private Intent intent;

	private boolean batteryPresent;

	private int batteryPlugged;

	private int batteryScale;

	private int batteryStatus;

	private String batteryTechnology;

	private int batteryTemperature;

	private int batteryVoltage;

	public HpsaPower(Activity activity) {
		updateInformation(activity);
	}

	public void updateInformation(Activity activity) {

		// A null receiver registers nothing and just returns the last sticky
		// ACTION_BATTERY_CHANGED intent.
		intent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		batteryPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

		// -1 is the fallback for each int extra, so a getter returning -1 means that extra was
		// absent.
		batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

		batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

		batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

		// Level is relative to scale, e.g. level 45 with scale 100 means 45 percent.
		batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

		batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

		batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

		batteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
	}

	public int getBatteryPlugged() {
		return this.batteryPlugged;
	}

	public int getBatteryHealth() {
		return this.batteryHealth;
	}

	public int getBatteryLevel() {
		return this.batteryLevel;
	}

	public int getBatteryScale() {
		return this.batteryScale;
	}

	public int getBatteryStatus() {
		return this.batteryStatus;
	}

	public String getBatteryTechnology() {
		return this.batteryTechnology;
	}

	public int getBatteryTemperature() {
		return this.batteryTemperature;
	}

	public int getBatteryVoltage() {
		return this.batteryVoltage;
	}

	public boolean isBatteryPresent() {
		return this.batteryPresent;
	}

}
