package com.hp.metrics.tito;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

//SINGLETON

/**
 * Singleton holding the Tito settings, the device context dictionary and the persisted state
 */
class TitoStore
{
	/**
	 * NON-INSTANCED STATICS
	 */
	/** the single instance */
	static TitoStore singleton = null;

	/** to track the version of the Tito*/
	static String _hpmetricVersion = TitoStatics.TitoLibraryVersion;
	
	
	/**
	 * INSTANCED VARIABLES
	 */
	
	/**  a reference to an Android instance */
	protected Context myContext = null;
	
	/** pointer to the one-object log instance */
    private TitoLogger tl = null;

	/** device context values used for the %key% substitutions in URLs */
    private Map<String, String> _dictionary= new ConcurrentHashMap<String, String>(8, 0.9f, 1);
	  
    /** batched beacon URLs with their counts */
    protected Map<String,Integer> _batchedBeacons = Collections.synchronizedMap( new LinkedHashMap<String,Integer>() );

	/** metrics.ini stored locally*/  
	protected String m_metricsini = "";
	
	/** set once the dictionary has been fully prepared */
	protected boolean _dictionaryStable = false;
	
	String _touchpointCode = "";
	String _instanceGUID = "";
	String _appServiceGUID = ""; 
	private String _hptpCode = "99";
	
	/**
	 * Some other non-dictionary variables
	 */
	protected int _retry = 5;
	protected int _interval = 60;
	protected int _failedRetryBypassCheck = 20;
	protected int _max404ToTermination = 100;
	
	protected String _appMetricURL = null;
	protected String _bypassTemplateURL  = null;
	protected String _impressionURL = null;

	protected int _beaconBatchIntervalInSeconds = 60;
	/**
	 * 60*3 = 180 seconds between beacon send alarms.
	 */
	protected int _beaconSendAlarmIntervalInSeconds= 60*3;
	protected int _maxMinutesForSessionInterruption = 60;
	
	protected String _ccBlackList = "";
	protected String _ccGreyList = "";
	
	protected boolean _firstStartEnable = true;
	
	protected boolean _preinstalledFlag = false; //to hold whether it was within the System area
	
	protected String _cc="";  //downcased
	protected int _caughtExceptionCount = 0;
	
	/**
	 * These timestamps are milliseconds since the epoch.
	 */
	protected long _latestDateTimeImpressionsSent = 0;
	protected long _latestDateTimeAlarmReceiver= 0;
	protected long _latestDateTimeAppStartIncremented=0;

	protected String _currentAppTitoVersion = "";
	protected String _firstAppTitoVersion = "";
	  
	protected boolean _discardLatestBSO = false;
	  
	/**
	 * Private constructor of the singleton, fetches the logger
	 */
	private TitoStore()
	{
	   tl = TitoLogger.getTitoLogger();
	}
	
	/**
	 * Returns the singleton, creating it on first use
	 * @return TitoStore
	 */
	public static  TitoStore getInstance()
	{
		if(singleton==null)
		{
			singleton = new TitoStore();
		}
		return singleton;
	}
	
	protected void setMyContext(Context con)
	{
		myContext = con;	
	}
	
    /**
     * reads local settings, if any, from the hpmetrics.ini asset
     * @return type boolean whether all went well.
     */  
    private boolean readLocalSettings() 
	{
    	
    	try
    	{
    		/**read entire contents of hpmetrics.ini and remember it*/
    	    InputStream  is = myContext.getAssets().open("hpmetrics.ini");
    	    
    	    int size = is.available();
    	    
    	    byte[] buffer = new byte[size];
    	    is.read(buffer);
    	    is.close();
    	    // The raw file text is kept in m_metricsini before the asset is reopened for
    	    // line-by-line parsing. It is decoded with the platform default charset.
    	    m_metricsini = new String(buffer);

    		is.close();

    		/**break the entire contents of hpmetrics.ini into proper settings*/
    	    is = myContext.getAssets().open("hpmetrics.ini");
    		
        	InputStreamReader isr = new InputStreamReader(is);
        	
        	BufferedReader in = new BufferedReader(isr);

        	while(true)
	    	{
        		String line = in.readLine();
        		if(line==null)
        		{
        			break;
        		}
        		
				// The line splits at the first '=' only, so a value may itself contain '='. Lines
				// without '=' and keys starting with "#" are skipped.
				int pos = line.indexOf("=");
				if(pos==-1)
				{
					//ignore this and continue
				}
				else
				{
					///strip off any blanks, i.e. allow "=" at the end
					String key = line.substring(0, pos).trim();
					String value = line.substring(pos+1).trim();
					if(key==null)
					{
						//ignore this and continue
					}
					else if(key.startsWith("#"))
					{
						//ignore this and continue
					}
					else  //valid settings should be found
					{
						// One unparsable value aborts the whole read and returns false. Settings
						// parsed on earlier lines stay applied.
						try
						{
							// Keys are matched by prefix and the first matching branch wins. For
							// example, any key starting with "interval" sets _interval, so new
							// keys must not begin with an existing one.
							if(key.startsWith("touchpointCode"))
							{
								this._touchpointCode = value.trim();
							}
							else if(key.startsWith("hptpCode"))
							{
								this._hptpCode = value.trim();
							}
			 				else if(key.startsWith("appMetricURL"))
							{
			 					this._appMetricURL = value.trim();
							}
			 				else if(key.startsWith("impressionURL"))
			 				{
			 					this._impressionURL=  value.trim();
			 				}
							else if(key.startsWith("bypassTemplateURL"))
							{
								this._bypassTemplateURL = value.trim();
							}
			 				else if(key.startsWith("retry"))
			 				{
			 					this._retry=  Integer.parseInt(value.trim());
			 				}
			 				else if(key.startsWith("interval"))
			 				{
			 					this._interval=  Integer.parseInt(value.trim());
			 				}
							else if(key.startsWith("maxMinutesForSessionInterruption"))
			 				{
			 					this._maxMinutesForSessionInterruption =  Integer.parseInt(value.trim());
			 				}
			 				else if(key.startsWith("beaconBatchIntervalInSeconds"))
			 				{
			 					this._beaconBatchIntervalInSeconds =  Integer.parseInt(value.trim());
			 				}
			 				else if(key.startsWith("beaconSendAlarmIntervalInSeconds"))
			 				{
			 					this._beaconSendAlarmIntervalInSeconds  =  Integer.parseInt(value.trim());
			 				}
							//hidden gems
			 				else if(key.startsWith("failedRetryBypassCheck"))
			 				{
			 					this._failedRetryBypassCheck =  Integer.parseInt(value.trim());
			 				}
							//hidden gems
			 				else if(key.startsWith("max404ToTermination"))
			 				{
			 					this._max404ToTermination =  Integer.parseInt(value.trim());
			 				}
			 				else if(key.startsWith("logLevel"))
			 				{
			 					tl.setLogLevel(Integer.parseInt(value.trim()));
			 				}
			 				else if(key.startsWith("checkMyDocumentsForCustom.hpdata"))
			 				{
			 					// This value is parsed only so that a non-numeric entry aborts the
			 					// read like the other numeric keys.
			 					Integer.parseInt(value.trim());
			 				}
			 				else if(key.startsWith("ccBlackList"))
			 				{
			 					// Both lists are lowercased with Locale.US so they compare against
			 					// the lowercased country code.
			 					this._ccBlackList=  value.trim().toLowerCase(Locale.US);
			 				}
							else if(key.startsWith("ccGreyList"))
							{
								this._ccGreyList=  value.trim().toLowerCase(Locale.US);
							}
			 				else if(key.startsWith("metricsEnabled"))
			 				{
			 					// Metrics are enabled at first start only when the value is
			 					// exactly 1.
			 					int enableValue = Integer.parseInt(value.trim());
			 					this._firstStartEnable = true;
			 					if(enableValue!=1)
			 					{
			 						this._firstStartEnable = false; 
			 					}
			 				}
						}
						catch (Exception e)
						{
			        		String msg = "readLocalSettings - found a general exception in parsing the local settings file.  Cannot go on";
			        		tl.logEXCEPTION(msg, e);
			        		in.close();
			        		return false;
			 			}
					}
				}  //end of what to do with a seemingly key=value line
	    	}  //end of while over the lines to parse
	    	in.close();

    	} //end of try 
    	catch(IOException e)
    	{
    		String msg = "readLocalSettings - Could not find local settings file: hpmetrics.ini!  Received a FileNotFound exception.  Cannot go on.";
    		tl.logEXCEPTION(msg, e);
    		return false;
    	}
    	return true;
	}

	
	protected String getStringSharedPreference(String prefOfString)
	{
		SharedPreferences ls = myContext.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE);
		return ls.getString(prefOfString, "");
	}
	
	protected boolean setStringSharedPreference(String prefOfString, String newval)
	{
		SharedPreferences ls = myContext.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = ls.edit();
		ed.putString(prefOfString, newval);
		boolean success = ed.commit();
		if(!success)
		{
			tl.logERR("setStringSharedPreference -- Failed to commit value" + newval + " to a shared preference named: " + prefOfString);
		}
		return success;
	}
	
	protected long getLongSharedPreference(String prefOfLong)
	{
		SharedPreferences ls = myContext.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE);
		// A missing long reads as 100 ms after the epoch. A gap measured from it is therefore
		// decades long.
		return ls.getLong(prefOfLong, 100);
	}
	
	protected Calendar getCalendarSharedPreference(String prefOfLong)
	{
		long curLong = this.getLongSharedPreference(prefOfLong);
		Calendar savedDate = Calendar.getInstance();
		savedDate.setTimeInMillis(curLong);
		return savedDate;
	}
	
	protected int getIntSharedPreference(String prefOfInt)
	{
		SharedPreferences ls = myContext.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE);   
		// -9 is the missing sentinel shared with incrementSharedPreference and the first-start
		// checks.
		return ls.getInt(prefOfInt, -9);
	}
	
	protected int setIntSharedPreference(String prefOfInt, int integerToSet)
	{
		SharedPreferences ls = myContext.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE);   
		SharedPreferences.Editor ed = ls.edit();
		ed.putInt(prefOfInt, integerToSet);
		ed.commit();
		return integerToSet;
	}
	
	
	protected long setLongSharedPreference(String prefOfLong, long longToSet)
	{
		SharedPreferences ls = myContext.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE);   
		SharedPreferences.Editor ed = ls.edit();
		ed.putLong(prefOfLong, longToSet);
		ed.commit();
		return longToSet;
	}
	
	protected int incrementSharedPreference(String prefOfInt, int incrAmount)
	{
		int finalVal = 0;
		SharedPreferences ls = myContext.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = ls.edit();
	
		// -9 marks a missing key. A value genuinely stored as -9 is also treated as missing, so
		// the count restarts at incrAmount instead of becoming -9+incrAmount.
		int curVal = ls.getInt(prefOfInt, -9);
		
		if(curVal==-9)
		{
			ed.putInt(prefOfInt, incrAmount);
			finalVal = incrAmount;
		}
		else
		{
			finalVal = curVal + incrAmount;
			ed.putInt(prefOfInt, finalVal );
		}
		boolean success = ed.commit();
		if(!success)
		{
			tl.logERR("incrementSharePreference -- Failed to commit new incr to a shared preference named: " + prefOfInt);
		}
		return finalVal;
	}

	protected long incrementSharedPreference(String prefOfLong, long incrAmount)
	{
		long finalVal = 0;
		SharedPreferences ls = myContext.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = ls.edit();
	
		long curVal = ls.getLong(prefOfLong, -9);
	
		if(curVal==-9)
		{
			ed.putLong(prefOfLong, incrAmount);
			finalVal = incrAmount;
		}
		else
		{
			finalVal = curVal + incrAmount;
			ed.putLong(prefOfLong, finalVal );
		}
		boolean success = ed.commit();
		if(!success)
		{
			tl.logERR("incrementSharePreference -- Failed to commit new incr to a shared preference named: " + prefOfLong);
		}
		return finalVal;
	}
	
	
	/**
	 * initialize key settings if they are not yet established
	 */
	  protected boolean initializeFirstEverAppStartLocalSettings(TitoDroid l_td)
	  {

		SharedPreferences ls = myContext.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = ls.edit();   
		
		String defvalue = ""; //shared preference needs this default
		boolean likelyFirstTimeFlag = false;

		  
		Locale locale = java.util.Locale.getDefault();
  	    _cc = locale.getCountry().toLowerCase(Locale.US);

		if( ls.getString("hp.metrics.appStatURL",defvalue).isEmpty() )
		{
			ed.putString("hp.metrics.appStatURL",this._appMetricURL);
		}
		if( ls.getString("hp.metrics.impressionsURL",defvalue).isEmpty() )
		{
			ed.putString("hp.metrics.impressionsURL",this._impressionURL);
		}
		if( ls.getInt("hp.metrics.404count",-9) == -9 )
		{
			ed.putInt("hp.metrics.404count",0);
		}
		if( ls.getInt("hp.metrics.startCounter",-9) == -9 )
		{
			ed.putInt("hp.metrics.startCounter",0);
		}
	    
		if( ls.getInt("hp.metrics.internalOpsCounter",-9) == -9 )
		{
			ed.putInt("hp.metrics.internalOpsCounter",0);
		}
		if( ls.getInt("hp.metrics.externalOpsCounter",-9) == -9 )
		{
			ed.putInt("hp.metrics.externalOpsCounter",0);
		}
		if( ls.getInt("hp.metrics.majorItemCount",-9) == -9 )
		{
			ed.putInt("hp.metrics.majorItemCount",0);
		}

		Calendar todayCal = Calendar.getInstance();
		Long todayLong = todayCal.getTimeInMillis();
		// The in-memory send and start timestamps are placed two days in the past. The first alarm
		// computed in setRepeatingBeaconSendTimer then falls in the past and fires at once.
		Calendar twoDayIncrement = this.changeCalendarByDays(todayCal, -2 );
		this._latestDateTimeImpressionsSent = twoDayIncrement.getTimeInMillis(); //two days ago
		this._latestDateTimeAppStartIncremented = _latestDateTimeImpressionsSent;

		if( ls.getLong("hp.metrics.lastAppReportMSecs",-9) == -9 )
		{
			ed.putLong("hp.metrics.lastAppReportMSecs", this._latestDateTimeAppStartIncremented);
		}
		
		// A missing firstTimeStartLong is the first-run marker. The birth date, session seeds and
		// both version strings are written only in that case.
		if( ls.getLong("hp.metrics.firstTimeStartLong",-9) == -9 )
		{	
			//Making the date of birth identical for today and this birth-forever variable
			ed.putLong("hp.metrics.firstTimeStartLong", todayLong); 

			//values for current session agelines when app is first started
			//but immediately pause() is called.  
			ed.putLong("hp.metrics.lastAppDateTimeInMsecs", todayLong); //dumb simple for the first start
			// These seeds are 1 ms and 1 s. They are nonzero so that a pause straight after the
			// first start has values to add to.
			ed.putLong("hp.metrics.currentSessElapsedMsecs", 1);		//once again, dumb simple for the first start
			ed.putInt("hp.metrics.totalSessElapsedSecs", 1);			//once again, dumb simple for the first start
					
			String combinedVersionStr = this.getAppAndTitoVersions();
			ed.putString("hp.metrics.firstVersion", combinedVersionStr);
			ed.putString("hp.metrics.latestVersion", combinedVersionStr);
			
			likelyFirstTimeFlag = true;
		}
		
		if( ls.getString("hp.metrics.firstTimeStartYMD",defvalue).isEmpty() )
		{
			Calendar firstCal = Calendar.getInstance();
			firstCal.setTimeInMillis(todayLong);
			// Calendar.MONTH is zero-based, hence the +1. Month index 2 with day 5 is formatted as
			// "03" and "05", giving YYYY-03-05.
			String month2Digit = String.format(Locale.US, "%02d",firstCal.get(Calendar.MONTH)+1);
			String day2Digit = String.format(Locale.US, "%02d", firstCal.get(Calendar.DAY_OF_MONTH));
			String reverseFirstDate = firstCal.get(Calendar.YEAR) + "-" + month2Digit +"-" + day2Digit;
			ed.putString("hp.metrics.firstTimeStartYMD",reverseFirstDate);
		}
		
		if( ls.getString("hp.metrics.firstStartQtr",defvalue).isEmpty() )
		{
			// Quarter = ceil((monthIndex+1)/3). Month index 7 gives ceil(8/3.0) = 3, stored as
			// "YYYY-Q3".
			String bornDateQ = todayCal.get(Calendar.YEAR) + "-Q" + (int) Math.ceil((todayCal.get(Calendar.MONTH) + 1) / 3.0);
			ed.putString("hp.metrics.firstStartQtr",bornDateQ);
		}
		
		//   hp.metrics.wakeupDate
		if( ls.getLong("hp.metrics.wakeupDate",-9) == -9 )
		{
			ed.putLong("hp.metrics.wakeupDate", ((new java.util.Date()).getTime()));
		}

		if( ls.getString("hp.metrics.state",defvalue).isEmpty() )
		{
			ed.putString("hp.metrics.state","running");
			ed.putInt("hp.metrics.404count",0);
		}
		
		//   opt-in status
		if( ls.getString("hp.metrics.appOptInStatus",defvalue).isEmpty() )
		{
			ed.putString("hp.metrics.appOptInStatus", TitoStatics.ENABLEMETRICS);
		}

		// This key uses -99999 as its missing sentinel, not the -9 used elsewhere.
		if( ls.getInt("hp.metrics.exceptionsCount",-99999) == -99999 )
		{
			ed.putInt("hp.metrics.exceptionsCount", 0);
		}

		// Both GUIDs are created together only when instanceGUID is absent. Otherwise both are
		// read back, so the pair stays fixed for the life of the install.
		if( ls.getString("hp.metrics.instanceGUID",defvalue).isEmpty() )
		{
			this._instanceGUID = UUID.randomUUID().toString();
			ed.putString("hp.metrics.instanceGUID", this._instanceGUID);
		
			this._appServiceGUID   = UUID.randomUUID().toString();
			ed.putString("hp.metrics.appServiceGUID",this._appServiceGUID);
		}
		else
		{
			this._instanceGUID = this.getStringSharedPreference("hp.metrics.instanceGUID");
			this._appServiceGUID   = this.getStringSharedPreference("hp.metrics.appServiceGUID");
		}

		//the device context needs the same values
		_dictionary.put("appServiceGUID", this._appServiceGUID );
		_dictionary.put("instanceGUID", this._instanceGUID );

		//commit all new values
		ed.commit();
		_latestDateTimeAppStartIncremented = this.getLongSharedPreference("hp.metrics.lastAppReportMSecs");

		// This clears the beacon file only on a first start. It must run before
		// getBatchBeaconsFromPreferences below, or stale entries would be loaded.
		if(likelyFirstTimeFlag)
		{
			//If the app is really fresh, don't carry over any now-unsent beacons
			SharedPreferences bb = myContext.getSharedPreferences("TitoDroidBatchBeacons", Context.MODE_PRIVATE);
			// ed now edits the beacon file. The state-file editor was already committed above.
			ed = bb.edit();
			ed.clear();
			ed.commit();
		}
		
		setAppTag();
		getBatchBeaconsFromPreferences(); // retrieve the batched beacons saved in preferences
		
		return likelyFirstTimeFlag;
	  }

	  /**
	   * Reviews the current saved state and provides an appropriate beacon impression
	   */
	  protected void establishCurrentSessionState(TitoDroid td)
	  {
		  Calendar todayCal = Calendar.getInstance();
		  Long todayLong = todayCal.getTimeInMillis();  		  
		  
		  long dateTimeOfLastPause = this.getLongSharedPreference("hp.metrics.lastAppDateTimeInMsecs");
		  long msecFromLastPause = todayLong - dateTimeOfLastPause;
		   
		  /** Remember the resume time for active session's later activity*/
		  this.setLongSharedPreference("hp.metrics.currentSessDateTimeMsecs", todayLong);

		  //if paused for less than _maxMinutesForSessionInterruption minutes, continue the session
		  if(msecFromLastPause/(60*1000)   < this._maxMinutesForSessionInterruption)
		  {
			  tl.logDEBUG("establishCurrentSessionState continues session, paused only " + msecFromLastPause + " msecs.");
		  }
		  else  //save an impression with the last session's data.  This includes closing out the previous session
		  {
			  long lastSessionMsecsElapsed = this.getLongSharedPreference("hp.metrics.currentSessElapsedMsecs");
			  // Elapsed time is truncated to seconds. A session under 1000 ms gives 0 and queues
			  // no impression.
			  int lastSessionSecsElapsed = (int)(lastSessionMsecsElapsed/1000);
			  				  
			  // The session counter is zeroed before the total is increased, so the same
			  // milliseconds are not counted twice on the next resume.
			  this.setLongSharedPreference("hp.metrics.currentSessElapsedMsecs", 0);
			  int totalSecsSinceBeginning = this.incrementSharedPreference("hp.metrics.totalSessElapsedSecs", lastSessionSecsElapsed);
			  	
			  tl.logDEBUG("establishCurrentSessionState ends old session at " + lastSessionSecsElapsed + " secs.  Cumulative " + totalSecsSinceBeginning + " secs since install");

			  if(lastSessionSecsElapsed>0)
			  {
				  if(td!=null)  //td may be null
				  {
					  td.queueImpressionQuantumAsync(lastSessionSecsElapsed,"tito-session-event",  "AppSession", false, "", "", "");  //queue the session time impression
				  	}
			  }
		  }
		  
	  }

	  /**
	   * Consider the current time as a pause and update the current session time since last interruption.
	   */
	  protected void pausingCurrentSessionState()
	  {
		  Calendar todayCal = Calendar.getInstance();
		  Long todayLong = todayCal.getTimeInMillis();  		  
		  
		  long dateTimeOfLastResume = this.getLongSharedPreference("hp.metrics.currentSessDateTimeMsecs");
		  
		  /** remember the previous session activity time*/
		  this.setLongSharedPreference("hp.metrics.lastAppDateTimeInMsecs", todayLong);

		  long msecSinceLastResume = todayLong - dateTimeOfLastResume;
		  
		  long totalThusFar = this.incrementSharedPreference("hp.metrics.currentSessElapsedMsecs",msecSinceLastResume);

		  /** remember the pause time again*/
		  this.setLongSharedPreference("hp.metrics.lastAppDateTimeInMsecs", todayLong);

		  /** how long it took us to run here */
		  Calendar endCal = Calendar.getInstance();
		  Long endMSecsNow = endCal.getTimeInMillis();
		  // This measures how long this method took, for the log line only.
		  Long pauseStore = endMSecsNow - todayLong;
			  
		  tl.logDEBUG("pausingCurrentSessionState adds " + msecSinceLastResume + " for total of " + totalThusFar + " session msecs using " + pauseStore + " msecs.");
	  }
	
	  /**
	   * copy of the SharedPreference-saved copy of batched impressions
	   * from SP into an active hash table.
	   */
	  protected void getBatchBeaconsFromPreferences()
	  {
		SharedPreferences bb = myContext.getSharedPreferences("TitoDroidBatchBeacons", Context.MODE_PRIVATE);

		/**
		 * only perform this action if the batch beacon hash is totally empty
		 */
		synchronized(_batchedBeacons)
		{
			// Loading happens only into an empty map, so entries already queued in memory are
			// never overwritten by the saved copy.
			if(_batchedBeacons.size()>0)
			{
				tl.logDEBUG("getBatchBeaconsFromPreference expects empty batchedBeacons list but finds: "+  _batchedBeacons.size() + ". Not populating " + bb.getAll().size() + " from preferences");
			}
			else
			{
				_batchedBeacons.clear();
				// The cast holds because this file is written only through putInt, so every value
				// is an Integer.
				_batchedBeacons.putAll((Map<String,Integer>)bb.getAll());
			}
		}
	  }

	  
	  
	  protected void setBatchBeaconsToPreferences()
	  {
		SharedPreferences bb = myContext.getSharedPreferences("TitoDroidBatchBeacons", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = bb.edit();
			
		//remove old elements
		ed.clear();
	
		synchronized(_batchedBeacons)
		{
			//transfer over each saved batched Beacon to a SP
			for(Map.Entry<String, Integer> e: _batchedBeacons.entrySet())
			{
				String urlStr = e.getKey(); 
				int valueInt = e.getValue().intValue();
				ed.putInt(urlStr,valueInt);
			}
		}	
		ed.commit();
	  }

	  /**
	   * This empties both the in-memory beacon map and the saved beacon file.
	   */
	  protected void ClearBatchBeaconsToPreferences()
	  {
		SharedPreferences bb = myContext.getSharedPreferences("TitoDroidBatchBeacons", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = bb.edit();
		ed.clear();
		synchronized(_batchedBeacons)
		{
			//clear the batched Beacons
			_batchedBeacons.clear();		
			
			//set the cleared batchbeacon as the official list
			for(Map.Entry<String, Integer> e: _batchedBeacons.entrySet())
			{
				String urlStr = e.getKey(); 
				int valueInt = e.getValue().intValue();
				ed.putInt(urlStr,valueInt);
			}	
		}
		ed.commit();	
	}
	
	/**
	  * Get the application's birth date, in terms of days
	  * since it started first ever captured metrics
	  * @return age in days
	  */
	 protected int calcAgeOfApp()
	 {
		 SharedPreferences ls = myContext.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE);
		 
		 // The 0 default is used only if the first-start time was never stored. The age is then
		 // counted from the epoch.
		 long firstDayLong = ls.getLong("hp.metrics.firstTimeStartLong", 0);
		 
		 Calendar todayCal = Calendar.getInstance();
		 Long todayLong = todayCal.getTimeInMillis();
		 
		 Long msecDiff = todayLong - firstDayLong;
		 Long seconds = msecDiff/1000;
		 // Whole days, truncated: 36 hours counts as 1. A clock set before the first start gives
		 // negative days, floored at -40.
		 int days = (int)(seconds/(60*60*24));
		 
		 if(days<-40)
		 {
			 days = -40;
		 }  //else is likely zero day for a very fresh install
		 
		 return days;
	 }

	 /**
	  * Returns a new calendar displaced from the given one by a number of days
	  * @param timeStamp
	  * @param dayIncrement
	  * @return
	  */
	 protected Calendar changeCalendarByDays(Calendar timeStamp, int dayIncrement)
	 {
			long origDayLong = timeStamp.getTimeInMillis();
			
			// This product is an int, so it stays in range only for about ±24 days. Here -2 gives
			// -172,800,000 ms. Steps are exact 24-hour blocks of milliseconds, not calendar days.
			int msecIncr = dayIncrement*24*60*60*1000;
			
			Calendar displacedCal = Calendar.getInstance();
			
			displacedCal.setTimeInMillis( msecIncr + origDayLong );
			
			return displacedCal;
	 }
	
	  /**
	   *  Check for continued operation
	   */
	  protected boolean checkForContinuedOperation()
	  {
		  String status = this.getStringSharedPreference("hp.metrics.state");
		  
		  // "terminated" always stops. "hibernating" stops until wakeupDate. Any other value,
		  // including a missing one, continues.
		  if ("terminated".equals(status))
		  {
			  return false;
		  }
		  else if ("hibernating".equals(status))
		  {
			  Calendar todayCal = Calendar.getInstance();
			  long todayInMSec = todayCal.getTimeInMillis();
			  long snoozeToInMSec = this.getLongSharedPreference("hp.metrics.wakeupDate");

			  this.setStringSharedPreference("hp.metrics.state", "hibernating");

			  if (todayInMSec < snoozeToInMSec)
			  {
				  return false;
			  }
			  else
			  {
				  tl.logINFO("checkForContinuedOperation discovers the hibernate period is finally over");
				  // Once hibernation has passed, the bypass file decides: true keeps metrics
				  // quiet. The stored state is not changed here.
				  boolean stayQuiescent = TitoDroid.getInstance().tn.checkBypassFile();
				  tl.logINFO("checkForContinuedOperation  after checkbypass file thinks stayQuiescent is " + stayQuiescent);
				  if(stayQuiescent)
				  {
					  return false;
				  }
				  else
				  {
					  return true;  
				  }
			  }
		  }
		  else
		  {
			  return true;
		  }

	  }
	
	  /**
	   * Reads the local settings and prepares the dictionary and the saved state
	   */
	  protected boolean firstInstanceStaticVarDictPrep(TitoDroid preInstance) throws Exception
	  {
		  tl.tpLog(0,"=================The App " + _hpmetricVersion +" has just (re-)started and reopened this Log File=======================");
		  
		  // A failed read throws here, before the dictionary is filled, so _dictionaryStable stays
		  // false.
		  if( ! this.readLocalSettings() )
		  {
			  String message = "firstInstanceStaticVarDictPrep - Unable to load hpmetrics.ini from res folder.";
			  tl.tpLog(0,message);  //use the low level routine directly!
			  message = "ERROR:  Shutting down further metric collections since - Unable to load hpmetrics.ini";
			  tl.tpLog(0,message);
			  throw new Exception(message);
		  }

		  //Start filling in values not supplied by hpmetrics.ini into the metrics dictionary
		  tl.logINFO("Completed scanning hpmetrics.ini to configure TitoPico.");
		  // This must run after readLocalSettings and before
		  // initializeFirstEverAppStartLocalSettings. It reads _touchpointCode from the ini, and
		  // setAppTag later reads "EasOsName" from the dictionary filled here.
		  this.fabricateBestEffortCustomData();
		  tl.logDEBUG("firstInstanceStaticVarDictPrep : back from fabricateBestEffortCustomData.");
		  
		  
		  boolean zeroDayFlag = this.initializeFirstEverAppStartLocalSettings(preInstance);
		  if(zeroDayFlag)
		  {
			  tl.tpLog(0, "This is the first time app runs, the zero-day settings were established.");
		  }

		  tl.logDEBUG("firstInstanceStaticVarDictPrep : back from initializeFirstEverAppStartLocalSettings.");
		  
		  //it will have been committed by now
		  this._latestDateTimeAppStartIncremented = this.getLongSharedPreference("hp.metrics.lastAppReportMSecs");

		  _dictionaryStable = true;
		  tl.tpLog(0,"firstInstanceStaticVarDictPrep: Completed startup TitoPico dictionary and context initialization process.  Dictionary is stable.");
		  
		  
		  return zeroDayFlag;
	  }

	  
	  /**
	   * Harvest static information from the device into the dictionary
	   **/
	  private void fabricateBestEffortCustomData()
	  {		  
		  tl.logINFO("fabricateBestEffortCustomData - Using default device context properties");

		  String brand = Build.BRAND;
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  String product = Build.PRODUCT;
		  String device = Build.DEVICE;
		  String display = Build.DISPLAY;
		  String host = Build.HOST;
		  String board = Build.BOARD;
		  String serial = Build.SERIAL;
		  String fingerprint = Build.FINGERPRINT;
		  String hw = Build.HARDWARE;
		  String platformCode = "android";
		  String osVersion = Build.VERSION.RELEASE;
		  String osVerName = Build.VERSION.CODENAME;
		  int  osSdkVer = Build.VERSION.SDK_INT;
		  String userName = Build.USER;
		  String buildId = Build.ID;
		  String buildDevice = Build.DEVICE;
		  
				  
		  
		  //key elements canonically inserted into the dictionary

		  _dictionary.put("platformcode",platformCode );
		  // The dictionary is a ConcurrentHashMap, which rejects null values, so every value put
		  // here must be non-null.
		  _dictionary.put("release", "000");
		  _dictionary.put("brand",brand );
		  _dictionary.put("subbrand",device );
		  _dictionary.put("OSbit", "nil");
		  _dictionary.put("display",display );
		  _dictionary.put("hardware",hw );
		  _dictionary.put("productname",product );
		  _dictionary.put("modelnumber", model );
		  _dictionary.put("fingerprint", fingerprint );
		  _dictionary.put("buildId", buildId );
		  _dictionary.put("buildDevice", buildDevice );

		  
		  _dictionary.put("board", board );
		  _dictionary.put("serial", serial );
		  _dictionary.put("EasManufacturer", manufacturer );
		  _dictionary.put("host", host );
		  _dictionary.put("EasSku", board );
		  _dictionary.put("EasSysId", serial );
		  //combination of os version, os code name, and os sdk version
		  _dictionary.put("OSver",osVersion + "-" + osVerName + "-" + osSdkVer );
		  _dictionary.put("buildUser",userName);
		  _dictionary.put("titoVer",TitoStatics.TitoLibraryVersion);
		  _dictionary.put("EasOsName", "android");
		 
		  String pubSourceDir = myContext.getApplicationInfo().publicSourceDir;
		  // A source path under "system/app/" marks a system install, "1". This takes precedence
		  // over the touchpoint match, "3". Anything else is "0".
		  if (pubSourceDir.toLowerCase().contains("system/app/"))
		  {
			  _preinstalledFlag = true; //installed in the system area
		  }
		  String preinstalledStr = "0";
		  if (_preinstalledFlag)
		  {
			  preinstalledStr = "1";
		  }
		  else if (_touchpointCode.equalsIgnoreCase("AND-CUSDAT"))
		  {
			  preinstalledStr = "3";
		  }
		  _dictionary.put("loadMethod", preinstalledStr);  //Found in system area?
	  }
		  
	  /**  
	   * Records the first and the current version; when the version
	   * changed since the last start, a version event is queued and the new version remembered.
	   **/
	  protected void detectAndRecordVersionStateChange()
	  {
			String currentVersion = this.getAppAndTitoVersions();
			String firstVersion = this.getStringSharedPreference("hp.metrics.firstVersion");	
			String lastVersion = this.getStringSharedPreference("hp.metrics.latestVersion");

			// The comparison ignores case. On the first start both stored versions equal the
			// current one, so no event is queued then. A missing latestVersion reads as "" and
			// always queues one.
			if(!lastVersion.equalsIgnoreCase(currentVersion))  //has app version changed?
			{
				TitoDroid.getInstance().queueImpressionQuantumAsync(1,"tito-version-event", currentVersion, false, "0", lastVersion, "");
				this.setStringSharedPreference("hp.metrics.latestVersion",currentVersion);
			}
			
			//ensure that both the device context and the class variables contain these values             
			_firstAppTitoVersion = firstVersion;
			_currentAppTitoVersion = currentVersion;
			_dictionary.put("firstVersion",firstVersion);
			_dictionary.put("latestVersion",currentVersion);
	  }
	  
	  
	  /**
	   * Given a template string, fill in the blanks pertaining to interesting 
	   * but none-metrics.ini centric impression data
	   */
	  protected String makeCommonAppParameterSubstitutions(String url)
	  {
		  String s = this.dictionaryDrivenSubstitutions(url);

		  String appName = null;
		  try
		  {
			  appName = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).packageName;
		  }
		  catch (Exception e)
		  {
			  tl.logEXCEPTION("makeCommonAppParameterSubstitutions failed to get package information", e);
		  }
		  
		  // The dictionary substitutions run first; the app-level placeholders are filled
		  // afterwards.
		  String s1 = s.replaceAll("%appName%", appName);
		  
		  // %appVersion% becomes "current:first", both in the form produced by
		  // getAppAndTitoVersions.
		  String amalVersionStr = _currentAppTitoVersion + ":" + this._firstAppTitoVersion;
		  
		  String s2 = s1.replaceAll("%appVersion%",amalVersionStr).replaceAll("%touchpointCode%",this._touchpointCode).replaceAll("%hptpCode%", this._hptpCode);  
		  
		  Locale locale = java.util.Locale.getDefault();
		  // _cc is overwritten here in the locale's own case, not lowercased as set in
		  // initializeFirstEverAppStartLocalSettings. Only the substituted text is lowercased.
		  this._cc = locale.getCountry();  //country of the device
		  String lang = locale.getLanguage();  //get language code from locale in Android

		  // The language code needs at least two characters; a three-letter code is cut to its
		  // first two.
		  String s3 = s2.replaceAll("%country%",this._cc.toLowerCase(Locale.US)).replaceAll("%language%",lang.substring(0,2).toLowerCase(Locale.US));
		  String bornDateQ = this.getStringSharedPreference("hp.metrics.firstStartQtr");
		  String bornDate = this.getStringSharedPreference("hp.metrics.firstTimeStartYMD");
		  String ageOfMetroApp = String.valueOf(this.calcAgeOfApp());
		  // These use literal replace. The trailing '%' keeps "%bornDate%" from matching inside
		  // "%bornDateQ%".
		  return s3.replace("%bornDate%", bornDate).replace("%bornDateQ%", bornDateQ).replace("%ageOfMetroApp%", ageOfMetroApp);
	  }

	  protected String getAppAndTitoVersions()
	  {
          PackageInfo pInfo = null;  //Get hold of package information
          String versionName = null;
          int versionCode = 0;
          
          try
          {
              PackageManager manager = myContext.getPackageManager();
              pInfo = manager.getPackageInfo(myContext.getPackageName(), 0);

              versionCode = pInfo.versionCode;  //now inject the version data to be all in one
              versionName = pInfo.versionName;  // current version;
          }
          catch (Exception e)
          {
        	  tl.logEXCEPTION("getAppAndTitoVersions: Failed to get package information", e);
          }
          
          String amalVersionStr = versionName + "-" + versionCode;

          // Format is versionName-versionCode-libraryVersion, e.g. "2.1-7-" followed by the
          // library version. If the package lookup fails, the prefix is "null-0".
          return amalVersionStr + "-" + _hpmetricVersion ;           
	  }
	  
	  
	  /**
	   * Use the dictionary entries known so far to establish
	   * the app tag and put it into the dictionary
	   */  
	  protected String setAppTag()
	  {
		  String appTagString = "";
		  try
		  {
			  String versionName = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).versionName;
			  // The tag is touchpointCode/versionName/EasOsName/appServiceGUID, so the GUID and
			  // EasOsName must be set before this call.
			  appTagString = 	this._touchpointCode + "/" + versionName + "/" + _dictionary.get("EasOsName")+ "/" + this._appServiceGUID;
			  _dictionary.put("appTag", appTagString);  //install it directly in the context map
		  }
		  catch (Exception e)
		  {
			  tl.logEXCEPTION("setAppTag: Failed to get package information", e);
		  }	 
		   
		  return appTagString;
	  }

	  protected String getDictionaryDumpToString()
	  {
		  //iterate through the map for custom elements
		  StringBuffer resBuf = new StringBuffer();
		  resBuf.append("\n------------------\nTito Context Dictionary Dump ... \n");

		  for (Map.Entry<String, String> entry : _dictionary.entrySet() )
		  {
			  String key = entry.getKey();
			  String val = entry.getValue();
			  resBuf.append(key + " : " + val + "\n");
		  }

		  TreeMap<String,String> sortDict = new TreeMap<String,String>(_dictionary);
		  
		  //discard the unsorted dump and write the sorted one
		  resBuf.setLength(0);
		  resBuf.append("\n------------------\nSorted Context Dictionary ... \n");

		  for (Map.Entry<String, String> entry : sortDict.entrySet() )
		  {
			  String key = entry.getKey();
			  String val = entry.getValue();					  
			  resBuf.append(key + " ::: " + val + "\n");
		  }

		  resBuf.append("------------------\n");
		  return resBuf.toString();

	  }
	  
	  /**
	   * Replaces every %key% in the url with the matching dictionary value
	   */
	  protected String dictionaryDrivenSubstitutions(String url)
	  {
		  // Simply scan over the hash and perform the substitutions
		  for (Map.Entry<String, String> entry : _dictionary.entrySet() )
		  {
			  String key = entry.getKey();
			  String val = entry.getValue();
			  //these values may contain blanks that must be escaped for the wire
			  if( key == "productnumber"     || key == "modelnumber"    || key == "EasSku" ||
					  key == "EasManufacturer" )
			  {
				  try
				  {
					  val = URLEncoder.encode(entry.getValue(),"UTF-8");
				  }
				  catch(java.io.UnsupportedEncodingException e)
				  {
					  tl.logEXCEPTION("dictionaryDrivenSubstitutions has a decoder problem for" + val, e);
				  }
			  }
			  // Double quotes are removed from every value before substitution.
			  val = val.replaceAll("\"", "");
			  String keypercent = "%" + key + "%";
			  // Both arguments of replaceAll are regular-expression forms. A key with regex
			  // metacharacters, or a value containing '$' or '\', is interpreted rather than
			  // copied.
			  url = url.replaceAll(keypercent, val);
		  }
		
		  return url;
	  }
	  
	  /**
	   * Simple xor'ing, rotating encryption mainly intended for urls that for some reason
	   * need to be protected from viewing with simple textual analysis
	   */
	  protected String xorUrlEncode(String payloadStr, int ikey1, int ikey2)
	  {
		  String encodedPayload = "";
		  
		  try
		  {
			  // ikey1 % 10 sets both the key start and the payload start. For ikey1=23,
			  // startkeyindex is 3 and the six payload characters are taken from index 7 to 12. A
			  // negative ikey1 gives a negative remainder, which pushes the payload start past 10.
			  int startkeyindex = ikey1 % 10;  //to hide ikey1, take an XOR offset from it
			  int startpayloadindex = 10 - startkeyindex;
			  // The payload must hold at least startpayloadindex+6 characters. A shorter string
			  // throws StringIndexOutOfBoundsException, which the catch below does not handle.
			  byte[] payloadArray = payloadStr.substring(startpayloadindex,startpayloadindex+6).getBytes("UTF8");
			  
			  //encryption is not private, the key is derived from both ints
			  int product = (ikey1+1)*42*(ikey2+1);
			  String codestr = String.valueOf(ikey1) + String.valueOf(product) + String.valueOf(ikey2) + "HPq";
			  
			  byte[] keyArray = codestr.getBytes("UTF8");
			  int payloadLen = payloadArray.length;  //how big is the payload
			  int keyLen = keyArray.length;
			  
			  for(int i = 0; i < payloadLen; i++)
			  {
				  // The key index wraps modulo keyLen, starting at startkeyindex. A ten-byte key
				  // with start 3 uses key bytes 3 to 8 for the six payload bytes.
				  int position = (i + startkeyindex) % keyLen;
				  int xor = payloadArray[i] ^ keyArray[position];  //exclusive or the two payload and key bytes in sequence
				  payloadArray[i] = (byte)(xor);
			  }
			  
			  encodedPayload = URLEncoder.encode(new String(payloadArray,"UTF8"),"UTF8");
		  }
		  catch(UnsupportedEncodingException e)
		  {
			  tl.logEXCEPTION("In xorUrlEncode, trying to make a crypto and...", e);
		  }
		
		  return encodedPayload;
	  }

      /**
       * Registers or cancels the repeating alarm that triggers the BeaconSendAlarmReceiver
       */
      protected void setRepeatingBeaconSendTimer(boolean registerFlag)
      {
          Intent intent = new Intent(myContext, BeaconSendAlarmReceiver.class);
          // Request code 0 and flags 0 resolve to the same PendingIntent for the same intent. That
          // lets the cancel below match the alarm registered earlier.
          PendingIntent sender = PendingIntent.getBroadcast(myContext, 0, intent,0);

          Calendar cal = Calendar.getInstance();

          cal.setTimeInMillis(System.currentTimeMillis());
          cal.add(Calendar.SECOND, this._beaconSendAlarmIntervalInSeconds);
          
          // The fallback is two minutes when the configured interval is zero or negative. The
          // default of 180 s gives 180,000 ms. The int product limits the interval to about 2.1
          // million seconds.
          long msecsToRepeat = 2*60*1000;
          if(this._beaconSendAlarmIntervalInSeconds>0)
          {
        	  msecsToRepeat = this._beaconSendAlarmIntervalInSeconds*1000;
          }
          
          // Schedule the alarm!
          AlarmManager am = (AlarmManager) myContext.getSystemService(Context.ALARM_SERVICE);

          if(registerFlag)
          {
        	  // The first trigger is measured from the last send time, not from now. A trigger in
        	  // the past is delivered immediately by AlarmManager.
        	  long nextPossibleSend = this._latestDateTimeImpressionsSent + msecsToRepeat;
        	  am.setRepeating(AlarmManager.RTC_WAKEUP, nextPossibleSend , msecsToRepeat, sender);
              tl.logDEBUG("setRepeatingBeaconSendTimer has set alarm and checking every " + this._beaconSendAlarmIntervalInSeconds  + " secs.");
          }
          else
          {
              am.cancel(sender);
              tl.logDEBUG("setRepeatingBeaconSendTimer alarm is cleared.");
          }
      }

}
