/*
 * Consent screen in which the checkbox and both buttons share one click listener that writes two
 * booleans to the default shared preferences, the keys HPSAApp reads at start to decide whether
 * metrics stay on. Allowing saves true, enables the TitoDroid client and opens DashboardActivity;
 * refusing, or releasing the back key, saves false and disables it. onResume reloads the checkbox
 * from its saved value, so the screen shows the last stored choice.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.hp.hpsa.Common.Utils;
import com.hp.metrics.tito.TitoDroid;

public class InternetConnectWarningActivity extends Activity {
    private CheckBox customerCheckBox;

    public InternetConnectWarningActivity() {
    }

    public void onCreate(Bundle savedInstanceState) {
        getActionBar().setCustomView(R.layout.custom_actionbar_layout);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        super.onCreate(savedInstanceState);
        Log.v("HPSA", "InternetConnectWarningActivity onCreate");
        this.setContentView(R.layout.activity_internet_connect);
        this.customerCheckBox = (CheckBox) this.findViewById(R.id.customer_hint_checkBox);
        Button refuseButton = (Button) this.findViewById(R.id.refuseButton);
        Button allowButton = (Button) this.findViewById(R.id.allowButton);
        // buttonClickListener is a field initializer, so it is already set when onCreate attaches
        // it to all three views.
        this.customerCheckBox.setOnClickListener(this.buttonClickListener);
        refuseButton.setOnClickListener(this.buttonClickListener);
        allowButton.setOnClickListener(this.buttonClickListener);
    }

    public void onResume() {
        Log.v("HPSA", "InternetConnectWarningActivity onResume");
        boolean isChecked = Utils.GetDefaultSharedPreferences().getBoolean("internet_connect_warning_checked", false);
        this.customerCheckBox.setChecked(isChecked);
        super.onResume();
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back counts as a refusal and turns metrics off, but the
        // checkbox state is not saved here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InternetConnectWarningActivity.this.saveAllowValue(false);
            InternetConnectWarningActivity.this.setTITO(false);
        }

        return super.onKeyUp(keyCode, event);
    }

    private void saveCheckBoxValue() {
        SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // For the checkbox the value is read inside its click listener, after CompoundButton has
        // already toggled it, so the new state is stored; commit writes synchronously.
        editor.putBoolean("internet_connect_warning_checked", this.customerCheckBox.isChecked());
        editor.commit();
    }

    private void saveAllowValue(boolean isAllowed) {
        SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("internet_connect_warning_allowed", isAllowed);
        editor.commit();
    }

    /**
     * Base stats are sent after either change, also when metrics are being turned off; a failure
     * to get the client is only logged.
     */
    private void setTITO(boolean value) {
        try {
            TitoDroid m_td = TitoDroid.getInstance(this.getApplicationContext());
            m_td.setMetricsEnableState(value);
            Log.v("TITO", "setTITO: " + m_td.isMetricsEnabled());
            m_td.sendBaseStatsAsync();
        } catch (Exception e) {
            Log.e("TITO", "onCreate TitoDroidDemo: exception getting the first instance: " + e.getMessage());
        }

    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.customer_hint_checkBox:
                    InternetConnectWarningActivity.this.saveCheckBoxValue();
                    break;
                case R.id.refuseButton:
                    InternetConnectWarningActivity.this.saveCheckBoxValue();
                    // Refusing stores false, turns metrics off and closes.
                    InternetConnectWarningActivity.this.saveAllowValue(false);
                    InternetConnectWarningActivity.this.setTITO(false);
                    InternetConnectWarningActivity.this.finish();
                    break;
                case R.id.allowButton:
                    InternetConnectWarningActivity.this.saveCheckBoxValue();
                    InternetConnectWarningActivity.this.saveAllowValue(true);
                    InternetConnectWarningActivity.this.setTITO(true);
                    // Only the allow path opens DashboardActivity; refusing just stores false and
                    // finishes.
                    Intent intent = new Intent(InternetConnectWarningActivity.this, DashboardActivity.class);
                    InternetConnectWarningActivity.this.startActivity(intent);
                    InternetConnectWarningActivity.this.finish();
            }

        }
    };
}
