package com.hp.metrics.tito;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Process-wide holder tying the logger, store and network layer together. Every public metric call
 * returns early once _metricsDisabled is set for the session.
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class TitoDroid {
	private static TitoDroid singleton;
	protected TitoLogger tl;
	protected TitoStore ts;
	protected TitoNet tn;
    protected Context myContext;
	protected LocalBroadcastManager lbmgr;
	/**
	 * Number of resumes since the last pause. The local receiver is registered only while this is
	 * above zero.
	 */
	private int registerCnt;
	private static final Object syncRoot = new Object();
	private boolean _metricsDisabled;
	/**
	 * Count of beacon result broadcasts received, shown in the log dialog title.
	 */
	private int _beaconPackets;
	protected Activity dialogActivity;	// to prop up some pushy dialog diversions...
	
	private TitoDroid()
	{
		this.tl=null;
		this.ts=null;
		this.tn=null;
		this.myContext=null;
		this.lbmgr=null;
		this.registerCnt=0;
		this._metricsDisabled=false;
		this._beaconPackets=0;
		this.dialogActivity=null;
	}    

	/*   end TitoPico constructor Methods   */	
	
	/*  start of public methods for the main-line getInstance() and operational metrics reporting   */

	public void setCurActivity(Activity currentAppActivity)
	{
		// A null activity clears the stored dialog host.
		if(currentAppActivity!=null) { this.dialogActivity=currentAppActivity; }
		else { this.dialogActivity=null; }
		return;
	}
	
	 /**
     * Will only work if the TitoDroid context is already valid.
     * Do not use in transient Activity initialization.     *
     */
    public static TitoDroid getInstance() {
        return getInstance(null);
    }
			
	 /** 
     * Must have a getInstance which takes Context as argument, especially for the first (system wide) call
     *
     * @param context The context from the calling activity
     */
    public static TitoDroid getInstance(Context context) throws IllegalArgumentException 
    {
        /* Try to keep this lean as it will fire many times in multiple places */
        if(singleton == null) 
        {   
        	boolean thisThreadCreatedSingleton=false;
        	boolean firstTimeEverFlag=false;
            /* make it really safe in a multi-threaded world */
            synchronized(syncRoot) 
            {
                // Second check under the lock, so only one thread builds the instance. Later calls
                // take the unlocked fast path and may pass a null Context.
                if(singleton == null) 
                {
                	// Only the very first construction needs a Context. Once the singleton exists,
                	// getInstance() with no argument is enough.
                	if(context==null)
                	{
                		throw new IllegalArgumentException("First initialization of TitoDroid constructor needs a non-null Context.");
                	}
                	TitoDroid constructSingleton=null;
                	try
                	{
                		constructSingleton=new TitoDroid();
                		thisThreadCreatedSingleton=true;
	                    constructSingleton.myContext = context;
	                    constructSingleton.tl = TitoLogger.getTitoLogger(constructSingleton.myContext);
	                    constructSingleton.ts = TitoStore.getInstance();
	                    constructSingleton.ts.setMyContext(context);	// this late binding is only done under the control of TitoDroid
	                    constructSingleton.lbmgr = LocalBroadcastManager.getInstance(context);
	                    constructSingleton.tn = TitoNet.getInstance(context,constructSingleton.ts, constructSingleton.tl);
	                    
	                    firstTimeEverFlag=constructSingleton.ts.firstInstanceStaticVarDictPrep(constructSingleton);
	                    
	                    // Blocks until the store reports its dictionary stable. Going past 30
	                    // seconds throws into the catch below, which leaves metrics disabled.
	                    int waitingMsecs=constructSingleton.waitForDictionaryStability();
	                    constructSingleton.tl.logINFO("TitoPico Instance singleton()  Initialization took about " + waitingMsecs + " milliseconds");
	                    if(waitingMsecs > 30000) {
	                    	throw new Exception("getInstance unexpectedly stalled for 30 seconds waiting for dictionary stability.");
	                    }
	                    String currentCc = constructSingleton.ts._cc;
	                    if(!constructSingleton.ts._firstStartEnable && firstTimeEverFlag) {
	                    	// This writes DISABLEMETRICS to the opt-in preference before the
	                    	// preference is read below, so the first-start opt-out is persisted
	                    	// and also disables this session.
	                    	constructSingleton.setMetricsEnableState(false);
	                    }
	                    if(constructSingleton.ts.getStringSharedPreference("hp.metrics.appOptInStatus").equals(TitoStatics.DISABLEMETRICS)) {
	                        constructSingleton._metricsDisabled=true;
	                    }
	                    else {
		                    // Each check here can only turn metrics off. Nothing in this block
		                    // turns them back on.
		                    if(constructSingleton.ts._ccBlackList.contains(currentCc)) {
		                        constructSingleton._metricsDisabled=true;
		                    }
		                    // Grey-listed countries and first-start opt-out disable only on the
		                    // first run ever. Otherwise the one-time app-start beacon sent after
		                    // the lock would be skipped.
		                    if(firstTimeEverFlag && (constructSingleton.ts._ccGreyList.contains(currentCc) || !constructSingleton.ts._firstStartEnable)) {
		                    	// first time ever flag is used to guard double disabling the metrics (otherwise an app start would be lost)
		                    	constructSingleton._metricsDisabled=true;
		                    }
		                    if(!constructSingleton.ts.checkForContinuedOperation()) {
		                    	constructSingleton._metricsDisabled=true;
		                    }
	                    }
	                    constructSingleton.tl.logDEBUG("getInstance : finally setting the singleton global.");
	                    // The singleton is published only after every field is set and the opt-out
	                    // checks are done. If anything throws, it is never assigned, and a later
	                    // call with a Context tries the whole setup again.
	                    singleton = constructSingleton;
                	}
                	catch(Exception e) 
                	{
                		thisThreadCreatedSingleton=false;
                		constructSingleton._metricsDisabled=true;
                		if(constructSingleton.tl!=null) {
	                        constructSingleton.tl.logEXCEPTION("getInstance: unexpected exception with likely crippled metrics ", e);
                        }
                    }
                }
            }
            // don't start the app start metric within the sync object
            if(thisThreadCreatedSingleton){
            	// A first run that starts disabled still reports exactly one app-start beacon. The
            	// flag is cleared only for this send and then set again for the rest of the
            	// session.
            	if(firstTimeEverFlag  && (singleton.ts._ccGreyList.contains(singleton.ts._cc) ||  !singleton.ts._firstStartEnable)) {
            		singleton._metricsDisabled=false;
            		singleton.sendBaseStatsAsync();
                	singleton._metricsDisabled=true; // for the rest of this session
            	}
            	// go check to see if this is an opportune time to do and App Version metric.
            	singleton.ts.detectAndRecordVersionStateChange();
            }
        } // end of outer if outside the sync object.
        return singleton;
    }
		   
    protected LocalBroadcastManager getLocalBroadcastManager()
    {
    	return this.lbmgr;
    }
    
   
    protected TitoNet getTitoNet() {
    	return this.tn;
    }
   
    protected TitoLogger getTitoLogger() {
    	return this.tl;
    }
   
    
    
    public boolean isMetricsEnabled() {
    	return(!this._metricsDisabled);
    }
    
    
    /*   setMetricsEnable intuitively adjusts the prefs to account for an opt out of opt in state   */
    public boolean setMetricsEnableState(boolean newEnableChoiceFlag)
    {
    	// Opt-in choice is persisted in the appOptInStatus preference. A beacon is sent only when
    	// the stored or session state actually changes.
    	boolean result=false;
    	this.tl.logEXCEPTION("App Program just set metric OptOut state to "+newEnableChoiceFlag, null);
    	boolean toggled=false;
    	String currentState=this.ts.getStringSharedPreference("hp.metrics.appOptInStatus");
    	if(!newEnableChoiceFlag){	// program wants to set the metrics state off.     	
    		if(currentState.equals(TitoStatics.ENABLEMETRICS) || !this._metricsDisabled) {
    			// currently enabled or used to be enabled during this session - update the pref
    			this.ts.setStringSharedPreference("hp.metrics.appOptInStatus", TitoStatics.DISABLEMETRICS);    			
    			// and negate any exception count and store it
        		int excepts=this.ts.getIntSharedPreference("hp.metrics.exceptionsCount");
        		toggled=true;
        		// Sign of the stored exception count records the opt-out. A positive count is
        		// negated and zero becomes -1, so a count of 5 is stored as -5 and a count of 0 as
        		// -1. Opting back in negates it again, so -5 returns to 5 and -1 becomes 1.
        		if(excepts>0) { excepts = excepts * -1; }
        		if(excepts==0) { excepts = -1 ; }
        		this.ts.setIntSharedPreference("hp.metrics.exceptionsCount", excepts);
    		}
    		
    	}
    	else {
    		// program wants to set the metric state on.
    		int excepts=this.ts.getIntSharedPreference("hp.metrics.exceptionsCount");
    		if(currentState.equals(TitoStatics.DISABLEMETRICS) || this._metricsDisabled ) {
    			// update the pref
    			this.ts.setStringSharedPreference("hp.metrics.appOptInStatus", TitoStatics.ENABLEMETRICS);
    			toggled=true;
    			// restore a count that was negated on opt out
        		if(excepts < 0 ) {
        			excepts = excepts * -1;
        			this.ts.setIntSharedPreference("hp.metrics.exceptionsCount", excepts);
        		}
        		this._metricsDisabled=false;
    		}
    	}
    	
    	if(toggled && singleton!=null) {	// send out a beacon with the state change
            // On opt-out this beacon goes out while _metricsDisabled still holds the old session
            // state, so an enabled session reports its own opt-out before being silenced. On
            // opt-in the flag was already cleared above, so the beacon is not dropped. During
            // getInstance's construction the first-run app-start beacon sent after its lock
            // reports the change instead.
            this.sendBaseStatsAsync();
    	}    	
    	// Whether or not anything toggled, the session flag always ends up matching the requested
    	// choice.
    	this._metricsDisabled=!newEnableChoiceFlag;
    	result=newEnableChoiceFlag; 
    	return(result);
    }
    
    
    
    /*   appIsPausing closes existing intervals and cleans up unused timers
     */
    
    public void appIsPausing()
    {
    	this.tl.logDEBUG("public call for appIsPausing handling session state!");
        try
        { 
           // Session time is closed out before the repeating timer is stopped.
           ts.pausingCurrentSessionState();	// adds time onto latest session intervals and records them into prefs
           this.tl.logDEBUG("appIsPausing is stopping the timer and unregister receiver!");
           singleton.ts.setRepeatingBeaconSendTimer(false);  // turns off the repeating timer when the program isn't interactive
           /* Unregister the receiver if it was registered */
           if(this.lbmgr!=null) {
           		// A single pause unregisters the receiver and resets the count, however many
           		// resumes came before it.
           		if(this.registerCnt>0)
           		{
           			lbmgr.unregisterReceiver(BeaconSendResponseReceiver); // Unregister our receiver
           			this.registerCnt=0;
           		}
           		else {
           			this.tl.logDEBUG("Extra appIsPausing yet, the receiver has not yet been registered");
           		}
           }
           else {
        	   this.tl.logDEBUG("appIsPausing when localBroadcastManager is expectedly null.");
           }
        }
        catch(Exception e) {
        	this.tl.logEXCEPTION("appIsPausing has exception caught as:  ",e);
        }
        return;
    }   
    
    /*   appIsResuming as a counterpoint starts new intervals and sets up additional timers     */
    
    public void appIsResuming(Activity currentAppActivity) {
    	// Restores batched beacons and session state, starts the repeating send timer and
    	// registers the result receiver. appIsPausing undoes this.
    	this.tl.logDEBUG("public call of appIsResuming handling session state for activity: " + currentAppActivity.getLocalClassName());
        try {
           if(currentAppActivity!=null) {
        	 this.setCurActivity(currentAppActivity);
           }
           this.ts.getBatchBeaconsFromPreferences();
           this.ts.establishCurrentSessionState(this);
           this.ts.setRepeatingBeaconSendTimer(true);  // turns on the repeating timer when the program becomes interactive
                 
           /* Register the receiver */
           IntentFilter ifilter=new IntentFilter("com.hp.metrics.tito.broadcast.SENDBEACONRESULTS");
           // Broadcasts may carry either problem category or both. An intent matches this filter
           // only if all of its categories appear here.
           ifilter.addCategory("com.hp.metrics.tito.SOME_PROBLEM");
           ifilter.addCategory("com.hp.metrics.tito.NO_PROBLEM");
           if(this.lbmgr!=null) {
              // registerCnt counts resumes since the last pause. The receiver is registered only
              // on the first one, so a repeated resume never registers it twice.
              if(this.registerCnt==0) {
        	     lbmgr.registerReceiver(BeaconSendResponseReceiver, ifilter); // The receiver is local only
        	     this.registerCnt=1;
              }
              else {
        	     this.tl.logDEBUG("appIsResuming without a pause event with regCnt="+this.registerCnt);
        	     this.registerCnt++;
              }
           }
           else {
        	   this.tl.logDEBUG("appIsResuming when localBroadcastManager is expectedly null.");
           }
      } 
      catch(Exception e) {
    	  this.tl.logEXCEPTION("resumeBatch has exception caught as:  ",e);
      }
     return;
   }
   
   /**
    * Polls the store every 100 ms and returns the time waited in multiples of 100. It returns 0 if
    * the dictionary is already stable, and 300 if it becomes stable after three sleeps.
    */
   private int waitForDictionaryStability() throws Exception
   {
	   // polls every 100 msecs, gives up after 30 seconds
	   int waitingMsecs=0;
	   do{   
		   if(ts._dictionaryStable) {
			   break;
		   }   
		   try {
			     Thread.sleep(100);
		   }
           catch(InterruptedException ie) {
        	    tl.logEXCEPTION("while waitForDictionaryStability, was interrupted",ie);
        	    // The interrupt is rethrown after logging, so construction fails rather than
        	    // carrying on with an unstable dictionary.
        	    throw(ie);
           }
           waitingMsecs=waitingMsecs+100;
       } while(waitingMsecs<=30000);
	   // The loop runs while the wait is at most 30000, so reaching here means 30100 ms have
	   // passed without stability.
	   if(waitingMsecs > 30000) {
		   tl.logERR("In waitForDictionaryStability too long.  Something's unexpectedly holding up initialization.");
		   throw new Exception("Cannot complete HP's TitoDroid's initialization");
	   }
	   return(waitingMsecs);
   }	
   
   /**
    * Start a item event, such as an add to cart.
    *
    * @param itemGuid A string guid to identify this media item
    */
   public boolean queueItemBeaconAsync(String itemGuid) {
	   this.tl.logINFO("PUBLIC queueItemBeaconAsync() queued item " + itemGuid );
	   return(queueImpressionQuantumAsync(1,itemGuid,"",false,"","",""));
   }
   
   
   /**
    * Start a media item event, such as an add to cart. 
    *
    * @param itemGuid A string guid to identify this media item
    * @param groupCode A user friendly string or keyword to disambiguate grouping aspects of it.
    */
   public boolean queueItemBeaconAsync(String itemGuid, String groupCode) {
	   this.tl.logINFO("PUBLIC queueItemBeaconAsync() queued item " + itemGuid + " group " + groupCode);
	   return(queueImpressionQuantumAsync(1,itemGuid, groupCode,false,"","",""));
   }

   
   /**
    * Start a fullish impression event, such as an add to cart.
    *
    * @param itemGuid A string guid to identify this media item
    * @param groupCode A user friendly string or keyword to disambiguate grouping aspects of it.
    * @param partnerCode A user friendly string or keyword to disambiguate the OEM/ISV/Partner aspects
    * @param campaignId A string used to identify the campaign.
    */
   public boolean queueItemBeaconAsync(String itemGuid, String groupCode, String partnerCode, String campaignId)
   {
   	   this.tl.logINFO("PUBLIC queueItemBeaconAsync(all) queued item " + itemGuid + " group " + groupCode +  " part " + partnerCode + " camID " + campaignId);
	   return(queueImpressionQuantumAsync(1,itemGuid, groupCode,false,"",campaignId,partnerCode));
   }

   
   /**
    * Start a fullish impression event, such as an add to cart.
    *
    * @param impressionGuid A string guid to identify this media item
    * @param groupCode A user friendly string or keyword to disambiguate grouping aspects of it.
    * @param campaignId A string used to identify the campaign.
    * @param partnerCode A user friendly string or keyword to disambiguate the OEM/ISV/Partner aspects
    */
   public boolean queueImpressionBeaconAsync(String impressionGuid, String groupCode, String campaignId, String partnerCode	 ) {
	   return(queueImpressionQuantumAsync(1, impressionGuid,groupCode, false, "",campaignId,partnerCode));
   }
   
   
   /**
    * Start a grouping or majorCategory record, such as an open sub-menu, form or just general
    *
    * @param groupGuid A string guid to identify this grouping code as unique
    * @param groupCode A string code to help distinguish the group
    */
   public boolean queueGroupBeaconAsync(String groupGuid, String groupCode) {
	   this.tl.logINFO("PUBLIC queueGroupBeaconAsync() queued group " + groupCode + " groupID " + groupGuid );
	   return(queueImpressionQuantumAsync(1,groupGuid,groupCode,true,"","",""));
   }

   /**
    * Start a grouping or majorCategory record, such as an open sub-menu, form or just general
    *
    * @param groupGuid A string to uniquely identify this category
    * @param groupCode A string with text to help disambiguate it 
    * @param position A string used for grouping position, e.g, "child.2.1"
    */
   public boolean queueGroupBeaconAsync(String groupGuid, String groupCode, String position) {
	   this.tl.logINFO("PUBLIC queueGroupBeaconAsync(pos) queued group " + groupCode + " groupID " + groupGuid + " pos " + position);
	   return(queueImpressionQuantumAsync(1,groupGuid,groupCode,true,position,"",""));
   }
   
   
   /**
    * Queue an item beacon with indicated quantum, such as an add to cart.
    *
    * @param quantum How many items to add to the event stream
    * @param itemGuid A string guid to identify this media item
    */
   public boolean queueItemQuantumAsync(int quantum, String itemGuid) {
	   this.tl.logINFO("PUBLIC queueItemQuantumAsync() queued " + quantum + " quantum size for item " + itemGuid);
	   return(queueImpressionQuantumAsync(quantum,itemGuid, "",false,"", "",""));
   }
   
   /**
    * Queue an item beacon with indicated quantum, such as an add to cart.
    * Start a item  event, with a quantum of similar events, such as when you add several versions to the cart at the same time
    *
    * @param quantum A positive integer number of how many items to add to the event stream
    * @param itemGuid A string guid to identify this item
    * @param groupCode A user friendly string or keyword to disambiguate grouping aspects of it.
    */
   
   public boolean queueItemQuantumAsync(int quantum, String itemGuid, String groupCode) {
	   this.tl.logINFO("PUBLIC queueItemQuantumAsync() queued " + quantum + " quantum size for item " + itemGuid + " group " + groupCode);
	   return(queueImpressionQuantumAsync(quantum, itemGuid, groupCode,false,"","", ""));
   }
   
   
   /**
    * queue a Group final quantized count of items
    *
    * @param groupQuantum An integer count of how many items to add to the event stream for this category
    * @param groupGuid A string to uniquely identify this category
    * @param groupCode A string with text to help disambiguate it
    */
   
   public boolean queueGroupQuantumAsync(int groupQuantum, String groupGuid, String groupCode) {
	   singleton.tl.logINFO("PUBLIC queueGroupQuantumAsync() queued  " + groupQuantum + " count for group " + groupCode + " groupID " + groupGuid);
	   return(queueImpressionQuantumAsync(groupQuantum,groupGuid,groupCode,true,"","",""));
   }
   
   
   /**
    * Queue a group event if groupflag is set, otherwise an item event, with the given quantum.
    *
    * @param incrementOrQuantum How many items to add to the event stream
    * @param impressionGuid A string to uniquely identify this item or category
    * @param groupCode A string with text to help disambiguate it 
    * @param groupflag true to send this as a group event
    * @param position A string used for grouping position
    * @param campaignId A string used to identify the campaign
    * @param partnerCode A string to disambiguate the OEM/ISV/Partner aspects
    */
   
   public boolean queueImpressionQuantumAsync(int incrementOrQuantum, String impressionGuid, String groupCode, boolean groupflag, String position, String campaignId, String partnerCode) {
	   // Queues one impression beacon and nudges the network layer to send. It returns false when
	   // metrics are disabled.
	   boolean result=false;
	   if(this._metricsDisabled)
       {
       		tl.logDEBUG("In queueImpressionQuantumAsync, found metricsDisabled flag.  Exiting early");
       		result=false;
       }
       else {
       try {
    	   String url=singleton.tn.prepBaseImpresssionURL();
           singleton.tl.logDEBUG("In queueImpressionQuantumAsync, building an event URL for "+impressionGuid+".");
           // A null guid, code, position, partner or campaign makes String.replace throw a
           // NullPointerException. That lands in the catch below.
           url=url.replace("%categoryGUID%", impressionGuid);
           url=url.replace("%categoryName%", groupCode);
           url=url.replace("%categoryPosit%", position);
           url=url.replace("%partner%", partnerCode);
           url=url.replace("%itemCampaignID%", campaignId);
           
           String hppidValue="2";
           if(groupflag) {
        	   hppidValue="3";
           }
           // Reserved GUIDs override the group flag. The hppid code is 2 for an item, 3 for a
           // group, 6 for a session event and 7 for a version event.
           if (impressionGuid.equals("tito-session-event")) {
        	   hppidValue="6"; // this sets the function of this URL as an App or Session Event metrics
           }
           if(impressionGuid.equals("tito-version-event")) {
        	   hppidValue="7"; // this sets the function of this URL as an App Version Event metrics
           }
           url=url.replace("%hppidCode%", hppidValue);     
           tl.logDEBUG("queueImpressionBeaconAsync modified latentImpressions. lengthUrl: " + url.length() + " cntOfKey: 1");
	       result=true;  
           // Any quantum other than 1, including 0 or a negative value, produces two beacons. The
           // first carries the count on a "-qcnt" GUID. The second is a plain single beacon, which
           // is always an item beacon with no position, even for group calls.
           if(incrementOrQuantum!=1) {
        	   // send the quantum as one beacon with a "-qcnt" suffixed item GUID
        	   url=url.replace("%itemGUID%", impressionGuid+"-qcnt");
        	   BeaconSendOrder bso=new BeaconSendOrder(url,incrementOrQuantum,"",false);
        	   new InsertBeaconsIntoBatchTask().execute(bso);
        	   // then queue a regular single beacon as well
        	   result=queueImpressionQuantumAsync(1,impressionGuid,groupCode,false,"",campaignId,partnerCode);
           }
           else {
        	   url=url.replace("%itemGUID%", impressionGuid);
        	   BeaconSendOrder bso=new BeaconSendOrder(url,1,"",false);
        	   new InsertBeaconsIntoBatchTask().execute(bso);
           }
          
           tn.sendImpressionsAsBeacons(false);	
           return(result); 
       }
       catch(Exception e) 
       {
    	   tl.logEXCEPTION("queueImpressionQuantumAsync exp when running. ",e);
    	   // Toasts appear only at log levels above 3.
    	   if(tl.getLogLevel() > 3)
    	   {
    		   Throwable t=e.getCause();
    		   String throwmsg="";
    	   	   if(t!=null) { throwmsg=e.getCause().getMessage(); }
    		   String emsg="Exception of queueImpressionQuantumAsync as " + e.getMessage()+" "+throwmsg;
    	   	   Toast toast=Toast.makeText(myContext, emsg, Toast.LENGTH_SHORT);
    	   	   toast.show(); 
    	   }  
    	   result=false;  
       }
   
   }
   return(result);
   }

   
   /**
    * send immediately the beacon's impressions pending in the store.
    * Not that's its necessary to send them that often.  every so often they will happen automatically
   */      
   public boolean flushWaitingImpressionBeaconsAsync() 
   {
	   return(flushWaitingImpressionBeaconsAsync(true));
   }   

   /**
    * send the beacon's impressions pending in the store.
    * Not that's its necessary to send them that often.  every so often they will happen automatically
   */   
   private boolean flushWaitingImpressionBeaconsAsync(boolean sendImmediateFlag) 
   {   
       boolean result=false;
	   boolean successFlag=false;
	   // Runs before the disabled check. sendBaseStatsAsync checks the flag itself, so nothing is
	   // sent while metrics are disabled.
	   queueDayOldAppStartMetric();	// sends the app stats if the last one is over a day old
       String alertMsg="Flushing batched Beacons if any found.";
       try 
       {
           if (singleton._metricsDisabled) { 
           		return(result);
           } 
           singleton.tl.logINFO("PUBLIC flushWaitingImpressionBeaconsAsync()  method called");
           // Without connectivity nothing is sent and the result stays false.
           if(singleton.tn.checkNetworkConnectivityStatus()) {
           		successFlag = singleton.tn.sendImpressionsAsBeacons(sendImmediateFlag);
           }
           else {
           		alertMsg="No network available to send beacons by flushWaitingImpressionBeaconsAsync. Exiting.";
           		singleton.tl.logDEBUG(alertMsg);
           }  
       }
       catch(Exception e) 
       {
    	   singleton.tl.logEXCEPTION("flushWaitingImpressionBeaconsAsync() failed to complete. ",e);
       	   return(result);
       }
       if(singleton.tl.getLogLevel() > 3)
       {
    	   Toast toast=Toast.makeText(singleton.myContext, alertMsg, Toast.LENGTH_SHORT);
    	   toast.show(); 	
       }
       result=successFlag;
       return(result);
   }

   
   /**
    * set the all-up Figure of Merit Metric
    *
    * @param currentCnt The current major item count
    */
   public boolean setMajorItemCountMetric(int currentCnt) {
	   boolean result=false;
	   try {
		   if (singleton._metricsDisabled) {
			   return(result);
     	   }
	       singleton.tl.logINFO("PUBLIC setMajorItemCountMetric method called with figure of metric integer: " + currentCnt);    
	       singleton.ts.setIntSharedPreference("hp.metrics.majorItemCount", currentCnt);
	       queueDayOldAppStartMetric();
	       result=true;
       }
       catch(Exception e) 
       {
    	   singleton.tl.logEXCEPTION("setMajorItemCountMetric failed to set. ",e);
       }
       return(result);
   }

   
   /**
    * Increment the general internal event counters by one
    *
    */
   public boolean incrInternalOpsMetric() {
	   return(incrInternalOpsMetric(1));
   }
  
   
   /**
    * Increment the general internal event counters by passed in amount.
    *
    * @param incrAmount integer amount to add to internal operations count
    */
   public boolean incrInternalOpsMetric(int incrAmount) {
	   int latestval;
	   boolean result=false;
	   try 
	   {
		   // The disabled check comes first, so counters do not grow while the user is opted out.
		   if (singleton._metricsDisabled) {
			   return(result);
     	   }
    	   latestval=singleton.ts.incrementSharedPreference("hp.metrics.internalOpsCounter",incrAmount);
    	   singleton.tl.logINFO("PUBLIC incrInternalOpsMetric  method called.  Latest is " + latestval + ", up by " + incrAmount);
    	   queueDayOldAppStartMetric();
    	   result=true;
       }
       catch(Exception e) 
       {
    	   singleton.tl.logEXCEPTION("incrInternalOpsMetric failed to increment. ",e);
       }
       return(result);
    }
   
   
   /**
    * Increment the general external event counters by one
    *
    */
   public boolean incrExternalOpsMetric() {
	   return(incrExternalOpsMetric(1));
   }
   
   
   /**
    * Increment the general external event counters by passed in amount.
    *
    * @param incrAmount Integer
    */
   public boolean incrExternalOpsMetric(int incrAmount) {
	   int latestval;
	   boolean result=false;
	   try {
		   if (singleton._metricsDisabled) {
			   return(result);
         }
    	 latestval=singleton.ts.incrementSharedPreference("hp.metrics.externalOpsCounter", incrAmount);
    	 singleton.tl.logINFO("PUBLIC excrInternalOpsMetric  method called. Latest is " + latestval + ", up by " +incrAmount);
    	 queueDayOldAppStartMetric();
    	 result=true;
       }
       catch(Exception e) 
       {
    	   singleton.tl.logEXCEPTION("incrExternalOpsMetric failed to increment. ",e);
       }
       return(result);
   }

   
   /**
    * send all standard metrics, such as cumulative counts to date... eh, a beacon.
    */      
   public boolean sendBeaconAsync() 
   {
	   return(sendBaseStatsAsync());
   }
   
   
   /**
    * send all standard metrics, such as cumulative counts to date...
    */      
   public boolean sendBaseStatsAsync() 
   {
	 // Builds the cumulative app-stats beacon from stored counters, queues it and asks for an
	 // immediate send. It returns false when disabled or when building the beacon fails.
	 String url="";
	 boolean result=true;
     if (singleton._metricsDisabled)
     {
    	   singleton.tl.logDEBUG("In sendBeaconAsync, found metricsDisabled flag.  Exiting early");
    	   result=false;
     }
     else 
     {
       try 
       {
    	   String appStatUrl=ts.getStringSharedPreference("hp.metrics.appStatURL");
    	   // appStartCntr is read before any increment, so this beacon carries the previous count.
    	   // startCounter, which is one higher, is used only in the log line.
    	   int appStartCntr=singleton.ts.getIntSharedPreference("hp.metrics.startCounter");
    	   int startCounter=singleton.ts.getIntSharedPreference("hp.metrics.startCounter")+1;
    	   int sessionCounter=this.ts.getIntSharedPreference("hp.metrics.sessionCounter");
    	   Long nowLong=System.currentTimeMillis();
    	   // Start counter is bumped at most once per 86,400,000 ms, which is 24 hours. For
    	   // example, a last increment at T followed by a call at T+25h increments it, while a
    	   // call at T+23h does not.
    	   long msecsOverDue=singleton.ts._latestDateTimeAppStartIncremented+86400000L;	// one day after the last app start increment
    	   if(msecsOverDue < nowLong) {
    		   this.ts.incrementSharedPreference("hp.metrics.startCounter",1);
    		   this.ts._latestDateTimeAppStartIncremented=nowLong;
    		   this.ts.setLongSharedPreference("hp.metrics.lastAppReportMSecs", nowLong);
    	   }
    	   singleton.tl.logINFO("PUBLIC sendBeaconAsync()  Preparing the App Beacon. Start cnt at " + startCounter);
    	   url=singleton.ts.makeCommonAppParameterSubstitutions(appStatUrl);
           int internalOpsCount=singleton.ts.getIntSharedPreference("hp.metrics.internalOpsCounter");
           int externalOpsCount=singleton.ts.getIntSharedPreference("hp.metrics.externalOpsCounter");
           int fom=singleton.ts.getIntSharedPreference("hp.metrics.majorItemCount");
           int excepts=this.ts.getIntSharedPreference("hp.metrics.exceptionsCount");
       	   int appSecs=singleton.ts.getIntSharedPreference("hp.metrics.totalSessElapsedSecs");
           url=url.replace("%cumAppSeconds%", ""+String.valueOf(appSecs));
           url=url.replace("%cumAppStarts%", ""+String.valueOf(appStartCntr));
           url=url.replace("%sessionsCount%", ""+String.valueOf(sessionCounter));
           url=url.replace("%cumInternalActions%",String.valueOf(internalOpsCount));
           url=url.replace("%cumExternalActions%",String.valueOf(externalOpsCount));
           url=url.replace("%figureOfMerit%", String.valueOf(fom));
           // Category count is filled with the same major-item value as the figure of merit.
           url=url.replace("%categoryCount%", String.valueOf(fom)); 
           url=url.replace("%exceptionCount%", String.valueOf(excepts)); 
           url=url.replace("%tinyTimestamp%", TitoNet.convertNumber(new Date().getTime()));
           int ageOfAppInDays=ts.calcAgeOfApp();
           String instanceGUID=ts.getStringSharedPreference("hp.metrics.instanceGUID");  
           url=url.replace("%sigToken%", "###sigToken###");	// keep the token slot out of the placeholder cleanup
           url=tn.cleanPlaceholders(url);
           // Signature derives from the instance GUID, the pre-increment start count and the app
           // age in days. It is swapped in only after placeholder cleanup.
           String cipherSig=singleton.ts.xorUrlEncode(instanceGUID,appStartCntr,ageOfAppInDays);
           //and reinsert the substitution
           url=url.replace("###sigToken###", cipherSig);
           BeaconSendOrder bso=new BeaconSendOrder(url,1,"not",false);
           
		   new InsertBeaconsIntoBatchTask().execute(bso);
		   long latestDateTimeAppStartIncremented=Calendar.getInstance().getTimeInMillis();
           // lastAppReportMSecs is rewritten on every send, whereas
           // _latestDateTimeAppStartIncremented only moves when a day has passed.
           singleton.ts.setLongSharedPreference("hp.metrics.lastAppReportMSecs", latestDateTimeAppStartIncremented);
           singleton.tl.logDEBUG("sendBaseStatsAsync: queueImpressionBeaconAsync modified latentImpressions. lengthUrl: " + url.length() + " cntOfKey: 1");   
           tn.sendImpressionsAsBeacons(true);
        }
       catch(Exception ex) 
       {
           String emsg="sendBeaconAsync: has a url in prep of " + url+" but exception caught... ";
           singleton.tl.logEXCEPTION(emsg,ex);
           result=false;
       }
     }
     return(result);
   }
   
   
   
   /*   Returns the current log level of the logger.   */      
    public int getLogLevel() {
    	return(this.tl.m_logLevel);
    }
       
   
   /* Sets the current activity if one is given, otherwise shows the beacon log dialog. */
   public boolean showLogDialog(Activity activity) {
	   // A non-null activity is only stored for later dialogs. The dialog itself is shown only
	   // when the activity is null, using the one stored earlier. The result is always true.
	   boolean result=false;
	   if(activity!=null) { setCurActivity(activity); }
	   else {
   	       this.showBeaconLogInfoDialogBox("No beacons sent.");
   	   }
   	   result=true;
   	   return(result);
   }
   

   /*
     * Looks up the disclosure notice for language_country, falling back to language_ww.
     */
    
    
    public String getDisclosureNotice( String languageCode2Letter, String countryCode2Letter ) 
    {
	   String notice="";
	   String worldwideLocale="";
	   String countryLocale="";
	   try {
	   if (languageCode2Letter!=null) {
		   if (countryCode2Letter!=null)
		   {
			   // Keys are trimmed and lower-cased, so "EN " with " US" looks up "en_us" and then
			   // falls back to "en_ww". A null language, or no match for either key, returns "".
			   countryLocale=languageCode2Letter.trim().toLowerCase()+"_"+countryCode2Letter.trim().toLowerCase();
			   notice=TitoStatics.userMetricNotice.get(countryLocale);
			   if (notice!=null) 
			   {
				   return(notice);
			   }
		   }
		   worldwideLocale=languageCode2Letter.trim().toLowerCase()+"_ww";
		   notice=TitoStatics.userMetricNotice.get(worldwideLocale);
		   if (notice==null) 
		   {
			   notice="";		   
		   }
	   }
	   }
	   catch(Exception ex) 
	   {
           String emsg="getDisclosureNotice had an exception trying to find "+countryLocale+" or "+worldwideLocale;
           tl.logEXCEPTION(emsg,ex);
       }
	   return(notice);
    }    
       
    public String substituteContextParameters(String substitutionString) {

       /* an opportunity to short circuit */
       String outStr = substitutionString;
       // When metrics are disabled, or substitution fails, the input string is returned unchanged.
       if (!_metricsDisabled)
       {
         try 
         {   
            // Only an exact "%dumpAll%" returns the full dictionary dump. Any other text goes
            // through normal parameter substitution.
            if (substitutionString.contentEquals("%dumpAll%")) 
            {
                outStr = ts.getDictionaryDumpToString();
            }
            else 
            {
                outStr = ts.makeCommonAppParameterSubstitutions(substitutionString);          
                tl.logDEBUG("substituteContextParameters input: | "+substitutionString+"  to  | "+outStr);
            }
         }
         catch(Exception e) 
         {
        	tl.logEXCEPTION("substituteContextParameters() failed to substitute for "+substitutionString,e);
         }
       } 
       return(outStr);       
    }     
        
    /*	Shows a dialog of the sent urls, with buttons for a log dump and base app info.
     */
  private void showBeaconLogInfoDialogBox(String allGoodUrls) 
  { 	
  	  // Title shows the local time as HH:mm:ss in US locale, followed by the number of result
  	  // broadcasts received so far.
  	  Calendar cal= Calendar.getInstance();
  	  SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss",Locale.US);
  	  String titleUrl="Beacons Sent "+ sdf.format(cal.getTime()) + " (" + _beaconPackets + ")";
  	  AlertDialog beaconLogDialog = new AlertDialog.Builder(dialogActivity)
  	            .setTitle(titleUrl)
  	            .setMessage(allGoodUrls)
  	            .setPositiveButton("quit", new DialogInterface.OnClickListener()
  	            {
  	                public void onClick(DialogInterface dialog, int whichButton)
  	                {
  	                	return;
  	                }
  	             }  
  	            )
  	            .setNeutralButton("Log dump", new DialogInterface.OnClickListener()
  	            {
  	                public void onClick(DialogInterface dialog, int whichButton)
  	                {
  	                	 String msg=tl.getLogCurrentDump(10000); 
  		                 AlertDialog logDumpDialog = new AlertDialog.Builder(dialogActivity)
  		                        .setTitle("Log Dump")
  		                        .setMessage(msg)
  		                        .setPositiveButton("quit", new DialogInterface.OnClickListener()
  		                        {
  		                            public void onClick(DialogInterface dialog, int whichButton)
  		                            {
  		                            	return;
  		                            }
  		                         }  
  		                        )
  		                         .create();
  		                  logDumpDialog.show();
  		                  return;
  	                }
  	             }  
  	            )
  	            .setNegativeButton("Base Info", new DialogInterface.OnClickListener()
  	            {
  	            	@TargetApi(Build.VERSION_CODES.FROYO)
  	                public void onClick(DialogInterface dialog, int whichButton)
  	                {
	  	            	String logFilePath=tl.m_privateLogFile.getAbsolutePath();
	  	               	String dataDir=myContext.getApplicationInfo().dataDir;
	  	            	String appName=myContext.getApplicationInfo().name;	  	            
	  	            	String pubSourceDir=myContext.getApplicationInfo().publicSourceDir;
	  	            	String sourceDir=myContext.getApplicationInfo().sourceDir;
	  	            	String packageName=myContext.getApplicationInfo().packageName;
	  	            	String localFilesDir=myContext.getFilesDir().getAbsolutePath();	  	            	
	  	            	String externalFilesDir="No ExternalFilesDir access (missing permission?)";
	  					// getExternalFilesDir can return null when external storage is
	  					// unavailable, in which case the placeholder text is kept.
	  					if(myContext.getExternalFilesDir(null)!=null) {
	  						externalFilesDir=myContext.getExternalFilesDir(null).getAbsolutePath();
	  					}
	  					String cachedFilesDir=myContext.getCacheDir().getAbsolutePath();
	  	            	String codeFilesDir=myContext.getPackageCodePath();
	  	            	String msg="\nTito Log : " + logFilePath + "\n" + 
	  	                           "App Name: " + appName + "\n" +
	  	            	           "Pub source: " + pubSourceDir + "\n" +
	  	            			   "Source: " + sourceDir + "\n" +
	  	            			   "Package: " + packageName + "\n" +
	  	            	           "Data Dir: " + dataDir + "\n"+
	  	            	           "Local Files: " + localFilesDir + "\n"+
	  	            	           "External Files: " + externalFilesDir + "\n"+
	  	            	           "Cached Files: " + cachedFilesDir+ "\n"+
	  	            	           "Code Files: " + codeFilesDir ;            	
	  	            	msg=msg + ts.getDictionaryDumpToString();
	  	            	AlertDialog appInfoDialog = new AlertDialog.Builder(dialogActivity)
  	                        .setTitle("App Info")
  	                        .setMessage(msg)
  	                        .setPositiveButton("quit", new DialogInterface.OnClickListener()
  	                        {
  	                            public void onClick(DialogInterface dialog, int whichButton)
  	                            {
  	                            	return;
  	                            }
  	                         }  
  	                        )
  	                         .create();
  	                  appInfoDialog.show();
  	                  return;
  	                }
  	             }  
  	            )         		
  	            .create();
  	            beaconLogDialog.show();
  	            return;
  	    }
    
    /**
     * Sends the base stats if the last app start increment is more than a day old.
     */
    private void queueDayOldAppStartMetric() {
		// Uses the same 24-hour window as sendBaseStatsAsync. Once a send is due, that call moves
		// the timestamp forward, so later calls within the day send nothing. While metrics are
		// disabled the timestamp does not move, and every call retries.
		long msecsOverDue=singleton.ts._latestDateTimeAppStartIncremented+86400000L;
		if(msecsOverDue < System.currentTimeMillis()) {
			this.sendBaseStatsAsync();
		}
		return;
	}
    
	private BroadcastReceiver BeaconSendResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// handles the results reported by the beacon send service
			
			if(intent.getAction().equals("com.hp.metrics.tito.broadcast.SENDBEACONRESULTS")){
				Set<String> catSet=intent.getCategories();
				if ((catSet!=null) && (catSet.contains("com.hp.metrics.tito.SOME_PROBLEM"))) {
					tl.logERR("BeaconSendResponseReceiver: BeaconSendService reported a problem for at least one URL");
				}
			   // failed beacon send orders are put back into the batch to be replayed
			   ArrayList<BeaconSendOrder>failedBsos=intent.getParcelableArrayListExtra("com.hp.metrics.tito.FAILEDBEACONLIST");
				// A present but empty failure list means every URL went out, so the send time is
				// recorded.
				if(failedBsos!=null) {
					int failedCnt=failedBsos.size();
					if(failedCnt > 0)
					{
						// When _discardLatestBSO is set, the whole stored batch is cleared instead
						// of the failures being replayed, and the flag is reset so this happens
						// only once.
						if(ts._discardLatestBSO) 
						{	// dumps the failed URL instead of replaying it
							tl.logERR("BeaconSendResponseReceiver saw errors, but the bypass file had changes.  Discard this URL.");
							ts.ClearBatchBeaconsToPreferences();
							ts._discardLatestBSO=false;
						}
						else if(failedBsos.toArray()!=null)
					    {
						    BeaconSendOrder [] bso_arr=new BeaconSendOrder[20];
							// Each failed order goes back into the batch through its own insert
							// task.
							for(int j=0;j<failedBsos.size();j++){
								bso_arr[j]=(BeaconSendOrder)(failedBsos.toArray())[j];
								new InsertBeaconsIntoBatchTask().execute(bso_arr[j]);
							}
						 
						    tl.logDEBUG("BeaconSendResponseReceiver saw errors.  Adding "+failedCnt+" missed sends back into queue");
					    }
						else {
							tl.logERR("BeaconSendResponseReceiver saw errors, but the failedBsos are null or empty. BeaconSendService failed badly.");
						}
					}
					else {  
						// beacon send worked with no problem
						ts._latestDateTimeImpressionsSent=Calendar.getInstance().getTimeInMillis();
					}
				}
			}
			// Cleared after every broadcast this receiver gets, whatever its action, so the next
			// scheduled send is not blocked.
			tn._processingImpressionBeacons=false;		// So the next scheduled session can run.
			
            
          String allGoodUrls = intent.getExtras().getString("com.hp.metrics.tito.ALL_GOOD_URLS");
          // Counts every result broadcast. The count appears in the log dialog title.
          _beaconPackets++;
          // The sent-URL dialog appears only at log levels above 3, and only when some URLs
          // succeeded.
          if (tl.getLogLevel() > 3)
          {
            if (allGoodUrls.trim().length() > 0 )
            {
            	showBeaconLogInfoDialogBox(allGoodUrls);
            }
        }
        return;
      }
   };
       
}
