/*
 * On each alarm broadcast, records the receive time in the shared store, optionally shows a toast,
 * and asks TitoNet to send stored impressions as beacons, then logs the result.
 */
package com.hp.metrics.tito;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/*
 * The alarm callback for TiTo beacon sending.
 */
public class BeaconSendAlarmReceiver extends BroadcastReceiver {
	
	private TitoDroid td = null;
	
	@Override
	public void onReceive(Context context, Intent incomingIntent) {
		td = TitoDroid.getInstance(null);  // don't need a context, we already have one
		td.ts._latestDateTimeAlarmReceiver = System.currentTimeMillis();
		
		try
		{
			// The toast appears only at log levels above 3. Any exception from this point on is
			// logged rather than thrown.
			if(td.getTitoLogger().getLogLevel() > 3) {
				Toast toast = Toast.makeText(td.myContext, "Alarm Send Timer buzzed.  Looking for beacons to send." , Toast.LENGTH_SHORT);
				toast.show();
			}
	
			boolean result = td.getTitoNet().sendImpressionsAsBeacons(true);
			
			td.getTitoLogger().logDEBUG("BeaconSendAlarmReceiver alarm response and tried to send impressions.  Result: " + result);		
		}
		catch(Exception e)
		{
			td.getTitoLogger().logEXCEPTION("BeaconSendAlarmReceiver has a unknown exception here: ", e);
		}
	}

}
