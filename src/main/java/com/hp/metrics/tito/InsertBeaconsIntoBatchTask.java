/*
 * Adds beacon counts from BeaconSendOrder objects into TitoStore's batched map, keyed by key URL,
 * then saves the map to preferences and reports a summary. onPreExecute runs first on the UI
 * thread and fetches the store and logger that the later steps use.
 */
package com.hp.metrics.tito;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

/*
 * An AsyncTask used to dispatch Beacons to the Batched HashMap.
 * 
 */

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class InsertBeaconsIntoBatchTask extends AsyncTask<BeaconSendOrder, Integer, String> {
	
	TitoStore ts = null;
	TitoLogger tl = null;
	String lastKeyUrl = "";
	int curCount = 0;
	

	protected void onPreExecute() {
		ts = TitoStore.getInstance();
		tl = TitoLogger.getTitoLogger();	
	}
	
	protected String doInBackground(BeaconSendOrder... bsos) {
		int newSigs = 0;
		int updateSigs = 0;
		int bbCount = 0;
		int bsoCount = bsos.length ;
		// Holding the map's lock keeps concurrent tasks from interleaving their read, add and
		// write steps. For example, an existing count of 3 plus an order count of 2 stores 5.
		synchronized (ts._batchedBeacons) {
		try
		{
			for(int i=0; i< bsoCount; i++)
			{
				String keyurl = bsos[i].getKeyUrl();
				int newCount = bsos[i].getCount();
				curCount = newCount;  // initialized to the bso but see below!
				if(ts._batchedBeacons.containsKey(keyurl)) {
					curCount = ts._batchedBeacons.get(keyurl);			
					curCount = curCount + newCount;
					ts._batchedBeacons.put(keyurl, curCount);
					updateSigs++;
				}
				else
				{
					ts._batchedBeacons.put(keyurl, curCount);
					newSigs++;
				}
				lastKeyUrl = keyurl;
				bbCount = ts._batchedBeacons.size();
			}
			// Reached only after every order has been merged; an exception skips both the
			// remaining orders and this save.
			ts.setBatchBeaconsToPreferences();			
		}
		catch(Exception e) {
			tl.logEXCEPTION("doInBackground: trying to update batchBeacons from bsos but ... ", e);
		}
		}
		return  "fresh beacon cumlCount= " + curCount +  " as " + newSigs + "/" + updateSigs + " (new/updated).  Unique unsent keys: "+ bbCount;
	}

	protected void onProgressUpdate(Integer... progress) {
	}

	/**
	 * Runs on the UI thread; curCount and lastKeyUrl still hold the values from the last order
	 * processed.
	 */
	protected void onPostExecute(String result) {
		tl.logINFO("InsertBeaconsIntoBatchTask for : " + result);
		tl.logDEBUG(" ... last url inserted for cnt: "+ curCount + " is " + lastKeyUrl);
		Context tsContext = ts.myContext;
		if(tl.getLogLevel() > 3 && tsContext != null)
		{
			Toast toast = Toast.makeText(tsContext, result , Toast.LENGTH_SHORT);
			toast.show();
		}
	}
}
