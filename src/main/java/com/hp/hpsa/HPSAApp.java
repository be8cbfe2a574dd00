/*
 * Application class that, on start, passes itself as the context to several helper classes, sets
 * the app locale from the system locale, and turns the TitoDroid metrics client on or off from the
 * two consent flags that the internet-connect warning screen stores. It registers itself for
 * activity lifecycle callbacks and forwards activity creation, pause and resume to that client,
 * leaving out the startup and warning activities. The raw and mapped locale strings are public
 * statics, and onConfigurationChanged reapplies the locale when the system one changes.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.TestMode;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Contact.ContactOptions;
import com.hp.hpsa.Customers.CustomerUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.hpsa.Warranty.HPWarranty;
import com.hp.hpsa.Warranty.WarrantyTask;
import com.hp.metrics.tito.TitoDroid;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class HPSAApp extends Application implements Application.ActivityLifecycleCallbacks {

    private TitoDroid m_td;
    public static ReentrantLock warrantyLock = new ReentrantLock();
    public static WarrantyTask warrantyTask;

    public static String CurrentMappedLocaleString;
    public static String CurrentSystemLocaleString;

    private List<ContactOptions.Localization> localizations;

    public List<ContactOptions.Localization> getTranslations() {
        return localizations;
    }

    public void setTranslations(List<ContactOptions.Localization> translations) {
        localizations = translations;
    }

    public static boolean OrientationChanged = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CurrentSystemLocaleString = newConfig.locale.toString();
        String _currentLocale = Utils.GetMappedLocale(newConfig.locale.toString());
        // The locale is reapplied when the mapped value changes; when it does not, English locales
        // are still forced to en_US, and other locales are reapplied from the raw string when it
        // differs from the mapped one.
        if (!_currentLocale.equalsIgnoreCase(CurrentMappedLocaleString))
        {
            CurrentMappedLocaleString = _currentLocale;
            updateAppLocale(newConfig.locale.toString());
        }
        else
        {
            // Any English locale is shown as "en-US"
            if (_currentLocale.startsWith("en")) {
                updateAppLocale("en_US");
            }
            else if (!newConfig.locale.toString().equalsIgnoreCase(_currentLocale))
            {
                updateAppLocale(newConfig.locale.toString());
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        registerActivityLifecycleCallbacks(this);

        try {
            TestMode.SetContext(this);
            Utils.SetContext(this);
            ProductInformationUtil.SetContext(this);
            CustomerUtils.SetContext(this);
            HPWarranty.SetContext(this);

            // The raw default locale is kept beside its mapped form; onConfigurationChanged
            // compares each new mapped value with the stored one to decide whether to reapply.
            CurrentSystemLocaleString = Locale.getDefault().toString();
            CurrentMappedLocaleString = Utils.GetMappedLocale(CurrentSystemLocaleString);
            updateAppLocale(CurrentSystemLocaleString);




            Log.i("DevLog","Test backdoor");
        }catch (Exception exception)
        {
            Log.e("HPSA",exception.getMessage());
        }
        try
        {
            // Initial TiTo opt-in state
            SharedPreferences sp = this.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            // This preference is overwritten with "DisabledMetrics" on every start, before the
            // client instance is fetched; the consent check below then sets the enabled state.
            ed.putString("hp.metrics.appOptInStatus", "DisabledMetrics");
            ed.commit();

            // TiTo
            m_td = TitoDroid.getInstance(this.getApplicationContext());

            Log.v("TITO", "onCreate m_td.isMetricsEnabled(): " + m_td.isMetricsEnabled());

            // Metrics end up enabled only when both consent flags are true, and a missing flag
            // counts as false; base stats are sent only when metrics go from off to on here.
            if (isNeedDisplayInternetConnectWarning()) {
                if (m_td.isMetricsEnabled()) {
                    m_td.setMetricsEnableState(false);
                }
            } else {
                if (!m_td.isMetricsEnabled()) {
                    m_td.setMetricsEnableState(true);
                    m_td.sendBaseStatsAsync();
                    Log.v("TITO", "onCreate m_td.isMetricsEnabled(): " + m_td.isMetricsEnabled());
                }
            }

        } catch (Exception e) {
            Log.e("HPSA", "onCreate TitoDroidDemo: exception getting the first instance: " + e.getMessage());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String _activityName = activity.getLocalClassName();
        // Names from getLocalClassName are compared case-insensitively; these three activities are
        // skipped for the beacon, while pause and resume skip only the first two, so
        // DashboardActivity still reports those.
        if(_activityName.compareToIgnoreCase("StartupActivity") == 0 || _activityName.compareToIgnoreCase("InternetConnectWarningActivity") == 0 || _activityName.compareToIgnoreCase("DashboardActivity") == 0)
        {
            //don't send tito metrics in these activities
        }else
        {
            m_td.queueItemBeaconAsync("bf2b720e-87c2-4e35-b8ed-97060a2b19ef", "Activity", "", "com.hp.hpsa." + _activityName);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String _activityName = activity.getLocalClassName();
        if(_activityName.compareToIgnoreCase("StartupActivity") == 0 || _activityName.compareToIgnoreCase("InternetConnectWarningActivity") == 0 )
        {
            // don't call appIsPausing for these activities
        } else
        {
            m_td.appIsPausing();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String _activityName = activity.getLocalClassName();
        if(_activityName.compareToIgnoreCase("StartupActivity") == 0  || _activityName.compareToIgnoreCase("InternetConnectWarningActivity") == 0)
        {
            // don't call appIsResuming for these activities
        }else
        {
            m_td.appIsResuming(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }


    private void updateAppLocale(String loc)
    {
        // Convert hyphen to underbar
        String fixedLoc = Utils.GetMappedLocale(loc).replace("-","_");

        // Set the Android defaults
        Locale appLocale = new Locale(fixedLoc.substring(0, 2), fixedLoc.substring(3));
        Locale.setDefault(appLocale);

        // Adjust the current configuration
        Configuration _config = new Configuration();
        _config.locale = appLocale;
        // A new Configuration starts without the current settings, so the current font scale is
        // copied in before it replaces the resources' configuration.
        _config.fontScale = this.getResources().getConfiguration().fontScale;
        getBaseContext().getResources().updateConfiguration(_config, getBaseContext().getResources().getDisplayMetrics());

        // Update the system info so we can show the correct language
        HPSystemInfo.Language = fixedLoc.substring(0,2);
    }
    private boolean isInternetConnectAllowed() {
        SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
        return preferences.getBoolean("internet_connect_warning_allowed", false);
    }

    private boolean isInternetConnectCheckBoxChecked() {
        SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
        return preferences.getBoolean("internet_connect_warning_checked", false);
    }

    private boolean isNeedDisplayInternetConnectWarning() {
        // True unless both stored flags are true; both default to false, so before the warning
        // screen has saved anything this returns true and onCreate turns metrics off.
        return !isInternetConnectCheckBoxChecked() || !isInternetConnectAllowed();
    }
}
