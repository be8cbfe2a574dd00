/*
 * Handles each intent carrying a list of BeaconSendOrder objects by requesting every order's full
 * URL in turn through TitoNet. Successes and failures are then reported in one local broadcast.
 * Failed orders are placed whole in that broadcast, and successful URLs are placed in it as text.
 */
package com.hp.metrics.tito;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

/*
 * The IntentService used to send beacons from the prepped Beacon Send Orders passed to it.
 * 
 */

@TargetApi(Build.VERSION_CODES.CUPCAKE)

public class BeaconSendIntentService extends IntentService {
		
	TitoNet tn = null;
	TitoDroid td = null;
	TitoLogger tl = null;
	
	public BeaconSendIntentService() {
		super("BeaconSendIntentService");
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onCreate()
	{
		super.onCreate();
		td = TitoDroid.getInstance(getApplicationContext());
		tn = td.tn;
		tl = td.tl;
		// With redelivery on, an intent whose handling is cut short by the process being killed is
		// delivered again, so orders already sent may be requested a second time.
		this.setIntentRedelivery(true); // set up redelivery
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		td = null; tn = null; tl = null;
	}
	
	@Override
	protected void onHandleIntent(Intent bsoIntent) {	
		String lastGoodUrl = "";
		String allGoodUrls = "";
		
		boolean atLeastOneFailedFlag = false;
		boolean resultFlag = false;
		boolean onlyOneTryFlag = false;
		String url = "";
		
		Messenger callbackMessenger = null;

		ArrayList<BeaconSendOrder> failedBsos = new ArrayList<BeaconSendOrder>(10);
		
		Bundle extras = bsoIntent.getExtras();
		if(extras != null) {	
			callbackMessenger = extras.getParcelable("com.hp.metrics.tito.MESSENGERCALLBACK");
		}
		ArrayList<BeaconSendOrder> orderList = bsoIntent.getParcelableArrayListExtra("com.hp.metrics.tito.BEACONSENDORDERLIST");
		
		// Orders are sent one after another on the service's worker thread, and a failure does not
		// stop the loop.
		for(int i=0; i<orderList.size();i++)
		{
			BeaconSendOrder bso = orderList.get(i);
			url = bso.getFullUrl();
			onlyOneTryFlag = bso.getOnlyOneTryFlag();
			
			resultFlag = tn.requestURL(url, onlyOneTryFlag);
			
			if(resultFlag) {
				lastGoodUrl = url;
				// Each success appends a line such as "***Num-2 " followed by the URL and a
				// newline for the second order. lastGoodUrl keeps only the most recent success and
				// stays empty if none succeed.
				allGoodUrls = allGoodUrls + "***Num-" + (i+1) + " " + url + "\n";
			}
			else
			{
				atLeastOneFailedFlag = true;
				failedBsos.add(bso);
			}
		}
		
		// put in the broadcast
		Intent broadcastIntent = new Intent("com.hp.metrics.tito.broadcast.SENDBEACONRESULTS");
		// The category tells receivers whether any order failed; NO_PROBLEM is also chosen when
		// the order list is empty.
		if(atLeastOneFailedFlag) {
			broadcastIntent.addCategory("com.hp.metrics.tito.SOME_PROBLEM");
		} 
		else
		{
			broadcastIntent.addCategory("com.hp.metrics.tito.NO_PROBLEM");
		}
		broadcastIntent.putExtra("com.hp.metrics.tito.LAST_SENT_URL",lastGoodUrl);
		broadcastIntent.putExtra("com.hp.metrics.tito.ALL_GOOD_URLS", allGoodUrls);
		broadcastIntent.putParcelableArrayListExtra("com.hp.metrics.tito.FAILEDBEACONLIST", failedBsos);

		LocalBroadcastManager lbm = td.getLocalBroadcastManager();
		lbm.sendBroadcast( broadcastIntent);

		tl.logDEBUG("Finishing BeaconSendIntentService, with errorflag: " + atLeastOneFailedFlag);
	}
}
