/*
 * Decides, each time the app is launched, whether to open anything, then closes itself. If the
 * app's task already holds more than one activity, nothing new is started and the user goes back
 * to the running screens. Otherwise it opens either the internet-connection warning or the
 * dashboard, based on two stored preference flags.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.hp.hpsa.Common.Utils;

import java.util.List;

public class StartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both branches start a new activity, and finish() runs afterwards whether or not one was
        // started.
        if (needStartApp()) {
            if (isNeedDisplayInternetConnectWarning()) {
                Intent intent = new Intent(StartupActivity.this, InternetConnectWarningActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(StartupActivity.this, DashboardActivity.class);
                startActivity(intent);
            }
        }

        finish();
    }

    /**
     * Searches up to 1024 running tasks for the first one whose base activity belongs to this
     * package. That task's activity count decides the result: 1 means a fresh start, so the method
     * returns true. A count of 3, for example, means screens are already open, so it returns
     * false. If no task matches, the method returns true.
     */
    private boolean needStartApp() {
        boolean needStart = true;
        List<ActivityManager.RunningTaskInfo> tasksInfo = ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                .getRunningTasks(1024);
        if (!tasksInfo.isEmpty()) {
            String ourAppPackageName = getPackageName();
            int size = tasksInfo.size();
            for (int i = 0; i < size; i++) {
                ActivityManager.RunningTaskInfo taskInfo = tasksInfo.get(i);
                if (ourAppPackageName.equals(taskInfo.baseActivity.getPackageName())) {
                    if (taskInfo.numActivities != 1) {
                        needStart = false;
                    }
                    break;
                }
            }
        }
        return needStart;
    }

    private boolean isInternetConnectCheckBoxChecked() {
        SharedPreferences defaultSharedPreferences = Utils.GetDefaultSharedPreferences();
        return defaultSharedPreferences.getBoolean("internet_connect_warning_checked", false);
    }

    private boolean isInternetConnectAllowed() {
        SharedPreferences defaultSharedPreferences = Utils.GetDefaultSharedPreferences();
        return defaultSharedPreferences.getBoolean("internet_connect_warning_allowed", false);
    }

    /**
     * Both keys default to false, so on a first run the warning is shown. It is skipped only when
     * both the checkbox flag and the allowed flag are stored as true.
     */
    private boolean isNeedDisplayInternetConnectWarning() {
        return !isInternetConnectCheckBoxChecked() || !isInternetConnectAllowed();
    }
}
