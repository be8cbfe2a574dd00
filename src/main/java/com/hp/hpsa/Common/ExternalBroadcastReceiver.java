/*
 * Handles a session-status broadcast that carries an int status, a time string and a message, all
 * of which are logged. Status 2 reopens the contact options screen marked as not established.
 * Status 1 clears the saved customer description and opens the dashboard marked as ended
 * successfully. Each of those two branches also runs a report task. Any other status, including
 * the -1 default when the extra is absent, is only logged.
 */
package com.hp.hpsa.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ExternalBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context,Intent intent) {
		int result = intent.getIntExtra("com.lmi.rescue.EXTRA_SESSION_STATUS", -1);
		String queryTime = intent.getStringExtra("time");
		String errMessage = intent.getStringExtra("returnMessage");
		Log.v(HPSAConstants.HPSA_LOG_TAG,"ExternalBroadcastReceiver result is: " + result);
		Log.v(HPSAConstants.HPSA_LOG_TAG,"ExternalBroadcastReceiverquery Time is: " + queryTime);
		Log.v(HPSAConstants.HPSA_LOG_TAG,"ExternalBroadcastReceiver errMessage is: " + errMessage);
		if (result == 2) { // Rescue MI established session failed
			Intent i = new Intent();
			i.setClassName("com.hp.hpsa", "com.hp.hpsa.ContactOptionsActivity");
			// NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP
			// clears the activities above an existing instance of the target.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(HPSAConstants.CHAT_SESSION_ENDED_RESULT, HPSAConstants.RESCUE_CHAT_SESSION_NOT_ESTABLISHED);
			context.startActivity(i);
			
			// The arguments differ from the success branch only in the fourth, "0" here and "1"
			// there. A missing time extra reaches the task as the string "null" through
			// String.valueOf.
			Utils.SendIISReportTask at = new Utils.SendIISReportTask(context, "2", "1", String.valueOf(queryTime),"0",Boolean.valueOf(true));
			at.execute("");
			
		}
		else if (result == 1) { // Rescue MI session successfully ended
			SharedPreferences prefs = Utils.GetDefaultSharedPreferences();
			SharedPreferences.Editor editor =prefs.edit();
			editor.putString(HPSAConstants.PREFS_CUSTOMER_DESCRIPTION, "");
			// commit writes synchronously, so the description is cleared before the dashboard is
			// started.
			editor.commit();
			Intent i = new Intent();
			i.setClassName("com.hp.hpsa", "com.hp.hpsa.DashboardActivity");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(HPSAConstants.CHAT_SESSION_ENDED_RESULT, HPSAConstants.RESCUE_CHAT_SESSION_ENDED_SUCCESSFULLY);
			context.startActivity(i);
			Utils.SendIISReportTask at = new Utils.SendIISReportTask(context, "2", "1", String.valueOf(queryTime),"1" , Boolean.valueOf(true));
			at.execute("");
			Log.e(HPSAConstants.HPSA_LOG_TAG,"in ExternalBroadcastReceiver, started dashboard activity");
		}
	}
}
