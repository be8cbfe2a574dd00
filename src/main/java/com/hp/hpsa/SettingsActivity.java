/*
 * Hosts a preference fragment bound to the app's default preferences file. While the fragment is
 * resumed it listens to that file and refreshes the location summary when the location code
 * changes, so a new choice shows at once. The send-data switch's listener only adds the warning
 * dialog and always accepts the new value.
 */
package com.hp.hpsa;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.hp.hpsa.Common.HPSAConstants;
import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

/**
 * Settings screen: R.xml.preferencesettings kept in PREF_DEFAULT_FILE, the file the app reads. The
 * location preference stores its choice through HPSystemInfo.SetCurrentLocation and shows the
 * current location's name; turning data sending off stores false and shows the opt-out warning,
 * so the dashboard asks for consent again on its next resume.
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.action_settings);
		// On recreation the fragment manager restores the existing fragment, so adding one here
		// would stack a second.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment(), HPSAConstants.SETTINGS_FRAGMENT_TAG).commit();
	}

	public static class SettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This must come before addPreferencesFromResource, or the preferences would bind to
			// the package's default file.
			getPreferenceManager().setSharedPreferencesName(HPSAConstants.PREF_DEFAULT_FILE);
			addPreferencesFromResource(R.xml.preferencesettings);
			findPreference(HPSAConstants.SEND_DATA_SETTING).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The warning shows only when the switch turns off; returning true lets the
					// preference save the value either way.
					if (!(Boolean) newValue)
						CommonDialogFragment.newInstance("COMMON_DIALOG_TYPE", R.string.opt_out_warning_title,
								R.string.opt_out_warning_description).show(getFragmentManager(), "dialog");
					return true;
				}
			});
		}

		@Override
		public void onResume() {
			super.onResume();
			// The listener lives from onResume to onPause, so the ShowLocation call here catches
			// changes made while another screen was in front.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			ShowLocation();
		}

		@Override
		public void onPause() {
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (HPSAConstants.CURRENT_LOCATION_CODE.equals(key))
				ShowLocation();
		}

		/** The current location's name as the location preference's summary, or the prompt to pick one. */
		private void ShowLocation() {
			Preference location = findPreference(HPSAConstants.LOCATION_SETTING_KEY);
			// The prompt is set first and then overwritten by a case-insensitive code match. An
			// unknown or empty code leaves the prompt, and with duplicate codes the last match
			// wins.
			location.setSummary(R.string.locationsettingsaction);
			String code = HPSystemInfo.GetCurrentLocationCode();
			for (LocationInfo locationInfo : Utils.GetLocationInfoList())
				if (locationInfo.getLocationCode().equalsIgnoreCase(code))
					location.setSummary(locationInfo.getLocationName());
		}
	}
}
