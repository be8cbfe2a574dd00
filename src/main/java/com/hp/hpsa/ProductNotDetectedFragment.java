/*
 * Screen for a device that could not be identified: it shows the serial number and the current
 * location, and offers Exit and Agree. Tapping the location opens LocationListFragment, and a pick
 * comes back through SetLocationText. The location list, the location name, the last locale and
 * location code, and the wait dialog are held in static fields. That way a recreated view can
 * reuse them, and LocationListAsyncTask can fill them in from a background thread, then finish the
 * lookup on the main thread. Agree either shows NoConnectionFragment or sends a report in the
 * background and swaps in ProductNotDetectedGratitudeFragment.
 */
package com.hp.hpsa;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.Common.SpinProgressDialog;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Customers.Customer;
import com.hp.hpsa.Customers.CustomerUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProductNotDetectedFragment extends Fragment implements SpinProgressDialog.ProgressDialogCancelListener {
	 private TextView locationTextView;
	 private Button agreeButton;
	 private LocationListAsyncTask getLocationListAsyncTask;
     /**
      * Static and replaced on every onCreateView. The async task and onDetach always use the
      * latest instance.
      */
     private static SpinProgressDialog waitDialog;
     private static String currentLocationCode;
     private static String currentLocaleString;
	 /**
	  * Filled by LocationListAsyncTask and reused by later views, so the list is fetched only when
	  * no cached copy exists or a reload is needed.
	  */
	 private static ArrayList<LocationInfo> locationInfoList;
	 /**
	  * Cached display name. When it is non-empty and no reload flag is set, onCreateView shows it
	  * without any lookup.
	  */
	 private static String locationName;
	 /**
	  * Code used to look up the name. It comes from preferences, or else from the customer's
	  * country code, and may stay empty.
	  */
	 private String locationCode;
	 /**
	  * Set when the mapped locale changed, because the cached name is in the old language. While
	  * it is set, the cached list is bypassed and the task reloads it.
	  */
	 private boolean locationNameLocaleReload = false;
	 /**
	  * Set when the current location code changed since the last view, forcing a new name lookup.
	  */
	 private boolean locationNameLocationReload = false;
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	   
	 // Keeps the instance, and with it the running task and these fields, across activity
	 // recreation.
	 setRetainInstance(true);
	 }
	  
	  
	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	  //If the locale or locationcode are changed from the last time this screen was opened
	  //Need to refresh this screen
	  if(TextUtils.isEmpty(currentLocaleString)||(!currentLocaleString.equalsIgnoreCase(HPSAApp.CurrentMappedLocaleString))){
		 // Locale is checked first. On a first visit the stored locale is empty, so the locale
		 // flag is set and the location check below is skipped for that pass.
		 currentLocaleString = HPSAApp.CurrentMappedLocaleString;
		    
	     // after locale changed we need to refresh location alert message
		  locationNameLocaleReload = true;
	        
	   } else if(TextUtils.isEmpty(currentLocationCode)||(!currentLocationCode.equalsIgnoreCase(HPSystemInfo.GetCurrentLocationCode()))){
		 // Reached only when the locale is unchanged. A changed or first-seen location code forces
		 // a fresh name lookup.
		 currentLocationCode = HPSystemInfo.GetCurrentLocationCode();
	     locationNameLocationReload = true;
         
	   }  else {
		 // Nothing changed, so the cached name can be shown as is.
		 locationNameLocaleReload = false;
	     locationNameLocationReload = false;
	   }
	
	   View v = inflater.inflate(R.layout.fragment_product_not_detected, container, false);  
	   // Passing this fragment registers it as the cancel listener, so cancelling the wait exits
	   // the activity.
	   waitDialog = new SpinProgressDialog(ProductNotDetectedFragment.this);
	  
	  locationTextView = (TextView)v.findViewById(R.id.txtLocation);
	  locationTextView.setOnClickListener(buttonClickListener);
	  // Starting focus is on the location, so key navigation begins with changing it.
	  locationTextView.requestFocus();
	  
	   
	  //Display serial number 
	  TextView serialnumberTextView = (TextView)v.findViewById(R.id.txtSerialNumber);
	  
	  if(!TextUtils.isEmpty(HPSystemInfo.SerialNumber)){
	     serialnumberTextView.setText(HPSystemInfo.SerialNumber);
	   }else{
	      serialnumberTextView.setText(getResources().getString(R.string.string_unknown));
	   }
	   
	   Button exitbutton = (Button)v.findViewById(R.id.exitButton);
	    // Capture our button from layout
	    agreeButton = (Button)v.findViewById(R.id.agreeButton);
	    // Register the onClick listener
	    exitbutton.setOnClickListener(buttonClickListener);
	    agreeButton.setOnClickListener(buttonClickListener);
	    
	   // The saved preference comes first. The customer's country code is used only when no
	   // preference exists and customer data is cached.
	   locationCode = Utils.GetDefaultSharedPreferences().getString("CURRENT_LOCATION_CODE", "");
	
	   if (TextUtils.isEmpty(locationCode) && CustomerUtils.IsCustomerDataCached()){
	     Customer customer = CustomerUtils.GetCustomer();
	       if(customer!=null){
	        locationCode = customer.CountryCode;
	       }
	   }
	    
		 // With no code and no OOBE program to supply one later, the user must choose a location
		 // before Agree works. If the OOBE program is installed, the task may still fill in the
		 // code.
		 if(TextUtils.isEmpty(locationCode)&&!CustomerUtils.IsOOBEProgramInstalled()){
	    	 locationTextView.setText(getResources().getString(R.string.locationsettingsaction)); 
	        //Disabled the agree button if the location is unknown
	    	 agreeButton.setEnabled(false);
	     }
	   
		 // A lookup is needed when there is no cached name or a reload flag is set. Otherwise the
		 // cached name is shown in the last branch.
		 if(TextUtils.isEmpty(locationName)|| locationNameLocaleReload ||locationNameLocationReload){
		     // A synchronous lookup is possible only with a known code, a cached non-empty list
		     // and an unchanged locale. A locale change always goes through the task so the list
		     // is refetched.
		     if((!TextUtils.isEmpty(locationCode))&&(locationInfoList != null && (!locationInfoList.isEmpty()))&&!locationNameLocaleReload){
		       
		        boolean correctLocationNameGot = false;
		           for(int i =0; i< locationInfoList.size();i++){
		             // Case-insensitive match, so code "us" finds entry "US" and its name is
		             // cached for later views.
		             if(locationCode.equalsIgnoreCase(locationInfoList.get(i).getLocationCode())){
		        	   correctLocationNameGot = true;
		        	   locationName = locationInfoList.get(i).getLocationName();
		               if(locationTextView!= null){
		                locationTextView.setText(locationInfoList.get(i).getLocationName());
		                locationTextView.setTextColor(getResources().getColor(R.color.hpblack));
		                locationTextView.requestFocus();
		                break;
		              }                           
		            }
		          }
		         
		         // The code is not in the list, so the user is asked to pick a location and Agree
		         // stays disabled.
		         if(!correctLocationNameGot){
		        	 locationTextView.setText(getResources().getString(R.string.locationsettingsaction));
		             locationTextView.requestFocus();
		             agreeButton.setEnabled(false);
		          }
		       }
		     else if(getLocationListAsyncTask == null)
		     {
		    	 getLocationListAsyncTask = new LocationListAsyncTask(ProductNotDetectedFragment.this);
	            getLocationListAsyncTask.execute("");
		      
		     }else if((getLocationListAsyncTask.getStatus() == AsyncTask.Status.FINISHED)){
		    	 getLocationListAsyncTask = new LocationListAsyncTask(ProductNotDetectedFragment.this);
		         getLocationListAsyncTask.execute("");
		     }else{
		       	  // A task is still running after the view was rebuilt. The wait dialog is shown
		       	  // again only if nothing is displayed yet.
		       	  if(TextUtils.isEmpty(locationTextView.getText())){
		       	      //New location request happen
		          	 waitDialog.showDialog();
		          }
		          
		     }
		  
		    
		 }else {
	         locationTextView.setText(locationName);
	         locationTextView.setTextColor(getResources().getColor(R.color.hpblack));
	         locationTextView.requestFocus();
	     }
		
		
	 return v;
 }
 
	 
	 @Override
	public void onDetach() {
		// Closes the wait dialog so it does not outlive the fragment's attachment.
		waitDialog.dismissDialog();		
		super.onDetach();
	 }
	 
	 /**
	  * Stores the chosen name and code, for a location load still running, and enables Agree. It
	  * does nothing before the view exists.
	  */
	 public void SetLocationText(String locationNameText)
	  {
	       if(locationTextView != null){
	    	   // Writes the static cache, so a later view shows this name without a lookup.
	    	   locationName = locationNameText;
	    	   // Re-read from HPSystemInfo, which the list dialog has just updated, so a running
	    	   // task looks up the new code.
	    	   locationCode = HPSystemInfo.GetCurrentLocationCode();
	    	   locationTextView.setText(locationNameText);
	           locationTextView.setTextColor(getResources().getColor(R.color.hpblack));
	           locationTextView.requestFocus();
	            
	           if(agreeButton != null){
	             agreeButton.setEnabled(true);
	           }
	        }
	  }
	  
	  /**
	   * One listener serves the location text, Exit and Agree, and dispatches on the view id.
	   */
	  private View.OnClickListener buttonClickListener = new View.OnClickListener() {

         @Override
        public void onClick(View view) {
 		 switch(view.getId()){
 		 case R.id.txtLocation:
             //open the list of locations
	         LocationListFragment locationsList = new LocationListFragment();
	         Bundle locationsListArgs = new Bundle();
	         // Tells the list dialog that this screen opened it, through the layout id.
	         locationsListArgs.putInt("LOCATION_DIALOG_PARENT_ID", R.layout.fragment_product_not_detected);
	         locationsList.setArguments(locationsListArgs);
	         final String LOCATIONLIST = "LOCATION_LIST_FRAGMENT_TAG";
	         locationsList.show(getFragmentManager(), LOCATIONLIST);
	         break;
 		 case R.id.exitButton:
 		     // Exit leaves the whole activity, not just this fragment.
 		     getActivity().finish();  
         break;
 		 case R.id.agreeButton:
 		     //Check for network connection
	         if(!Utils.IsInternetConnected())
	         {
	            final String NO_CONNECTION = "NO_CONNECTION_FRAGMENT_TAG";
	            NoConnectionFragment noConnectionDlg = new NoConnectionFragment();
	            noConnectionDlg.show(getFragmentManager(), NO_CONNECTION);
		    }else
		    {
		       // The application context is passed because the task keeps running after this
		       // fragment is replaced below.
		       SendProductNotDetectedReportTask sendProductNotDetectedReportTask = new SendProductNotDetectedReportTask(getActivity().getApplicationContext());
		       sendProductNotDetectedReportTask.execute("");
			    		    	
		       // The screen is replaced right away; it does not wait for the report to finish.
		       getFragmentManager().beginTransaction()
			   .replace(android.R.id.content, new ProductNotDetectedGratitudeFragment(),     
	           "PRODUCT_GRATITUDE_FRAGMENT_TAG").commit();
                     
		    }
 		 break;
 		}
        }
     
	  };
	  
	  @Override
		public void OnProgressDialogCancelled() {
			// May be null if the wait dialog was shown before any task existed.
			if (getLocationListAsyncTask != null) {
				getLocationListAsyncTask.cancel(true);
			}
			
			//When cancel the wait dialog we should exit the HPSA
			getActivity().finish();
		}
	  
	  
	  /*****
	     * This asynchronous task loads the location list and shows the name of the current location
	     * */
	     private class LocationListAsyncTask extends AsyncTask<String, Void, String> {
	    	 /**
	    	  * The fragment whose views are updated. onPostExecute does nothing when it is no
	    	  * longer added.
	    	  */
	    	 private ProductNotDetectedFragment parentFragment;
	    	 
	    	 public LocationListAsyncTask(ProductNotDetectedFragment pFragment){
	    		 if(pFragment != null){
	    			 attach(pFragment);
	    		 }
	    	 }
	    	 
	    	 @Override
		     protected void onPreExecute() {
	    	 // Runs on the main thread inside execute(), before doInBackground starts.
	    	 if(!isCancelled())
	         {
	    		 // The wait dialog is shown only when a name is expected to arrive: a code is
	    		 // known, the locale changed, or the OOBE program may supply a customer not yet
	    		 // cached. Otherwise the prompt text stays visible.
	    		 if(!TextUtils.isEmpty(locationCode) ||locationNameLocaleReload || (CustomerUtils.IsOOBEProgramInstalled()&& !CustomerUtils.IsCustomerDataCached()))
	             {
		            waitDialog.showDialog();
		          }
	    		 if(locationNameLocaleReload)
		          {
	    			 // Cleared here so a later view can use the cached list again.
	    			 locationNameLocaleReload = false;
		          }
	    	                    
	           super.onPreExecute();
	        }
		    
		    }
	
	    	 public void attach(ProductNotDetectedFragment pFragment){
		       this.parentFragment = pFragment;
	        }
	    	 
		    @Override
		    protected void onPostExecute(final String result) {
		    	// Handler() binds to the current looper, which is the main one in onPostExecute.
		    	// The update runs as a later message on that thread.
		    	Handler h = new Handler();
		    	h.post(new Runnable() {
				    	@Override
						public void run() {
				    		// The fragment may have been detached while loading. In that case no
				    		// views are touched, and the wait dialog is left for onDetach to
				    		// close.
				    		if(parentFragment!=null && parentFragment.isAdded()){
				    		  // No code even after the background step: prompt for a location and
				    		  // keep Agree off.
				    		  if(TextUtils.isEmpty(locationCode)&&(parentFragment.locationTextView != null)){
				    		    	parentFragment.locationTextView.setText(getResources().getString(R.string.locationsettingsaction)); 
				    		    	//Disabled the agree button if the location is unknown
				    		    	parentFragment.agreeButton.setEnabled(false);
				    		    }else { 
				    		         // An empty or missing list falls through with the text
				    		         // unchanged, but the wait dialog is still dismissed below.
				    		         if((!TextUtils.isEmpty(locationCode))&&(locationInfoList != null && (!locationInfoList.isEmpty()))){
				    		        	    boolean correctLocationNameGot = false;
				    		               
				    		               for(int i =0; i< locationInfoList.size();i++){
				    		                // Same case-insensitive lookup as in onCreateView. The
				    		                // name is also cached in the static field for later
				    		                // views.
				    		                if(locationCode.equalsIgnoreCase(locationInfoList.get(i).getLocationCode())){
				    		                	correctLocationNameGot = true;
				    		                	locationName = locationInfoList.get(i).getLocationName();
				    		                  if(parentFragment.locationTextView!= null){
				    		            	    parentFragment.locationTextView.setText(locationInfoList.get(i).getLocationName());
				    		            	    parentFragment.locationTextView.setTextColor(getResources().getColor(R.color.hpblack));
				    		            	    parentFragment.locationTextView.requestFocus();
				    		                    break;
				    		                  }                           
				    		                 }
				    		               }
				    		               
				    		              // An unknown code leaves the prompt showing and Agree
				    		              // disabled.
				    		              if(!correctLocationNameGot){
				    		            	parentFragment.locationTextView.setText(getResources().getString(R.string.locationsettingsaction));
				    		                parentFragment.agreeButton.setEnabled(false);
				    		              }
				    		            }
				    		         }
				    		        
				    		        // Reached whenever the fragment is still added, whether or not
				    		        // a name was found.
				    		        waitDialog.dismissDialog();
				    		      }
						}
				    	
				    });
				 
		    }
	    	 @Override
		     protected String doInBackground(String... params) {
		       // Replaces the shared list, which onCreateView and the list lookup both read.
		       locationInfoList = Utils.GetLocationInfoList();
		       // Network-side customer lookup happens only off the main thread, and only when no
		       // code is known and the OOBE program is installed.
		       if(TextUtils.isEmpty(locationCode)&&CustomerUtils.IsOOBEProgramInstalled()){
		    		    	
		    		    	Customer customer = CustomerUtils.GetCustomer();
		    		    	
		    		    	if(customer!=null){
		    		    		locationCode = customer.CountryCode;
		    		    	}
		    		 }
		          
		           // The result is ignored; onPostExecute reads the shared fields instead.
		           return "";
			 }
	     }

	     /*****
	       * This asynchronous task is to report in a android unknown product error
	       * */
		 private class SendProductNotDetectedReportTask extends AsyncTask<String, Void, String> {
		 /**
		  * Application context, so the request does not keep the replaced fragment or its activity
		  * alive.
		  */
		 private Context appContext;
		
	     public SendProductNotDetectedReportTask(Context context){
		 appContext = context;
	      
	    }
		
	       @Override
		   protected String doInBackground(String... params) {
           // Query parameters are appended in a fixed order: hpsa, cc, os, lng, sn, mf, each value
           // URL-encoded as Utils' usage report does, so a space can't break the request.
           String reportUrl = "https://reports.example/helpandsupport/AndroidUnknownProduct.html?";  
     
           //Add correct app version
           PackageInfo pInfo = null;
		   try {
			         // The app version is added only when package info could be read. A lookup
			         // failure is logged and that parameter is omitted.
			         pInfo  = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
		   } catch (PackageManager.NameNotFoundException e) {
			        Log.e("HPSA",  "get package information failed when send product not detected report:  "+e.getMessage());
		   }
	
           if(pInfo != null)
           {
		      //Add correct app version
	          reportUrl += "hpsa=" + Uri.encode(pInfo.versionName + "."+pInfo.versionCode);		          
           }
           
           //Add correct country code
          String countryCode = HPSystemInfo.GetCurrentLocationCode().toLowerCase();
         
          // The cc parameter is omitted when no current location code exists.
          if(!TextUtils.isEmpty(countryCode)){
	         reportUrl +=  "&cc=" + Uri.encode(countryCode);
	      }
	
         //Add correct Android version
           reportUrl +=  "&os=" + Uri.encode(Build.VERSION.RELEASE);
	
         //Add correct language
          reportUrl +=  "&lng=" + Uri.encode(Utils.GetMappedLocale(Locale.getDefault().toString()));
	
          //Add correct system serial number
          if(!TextUtils.isEmpty(HPSystemInfo.SerialNumber)){
	          reportUrl +=  "&sn=" + Uri.encode(HPSystemInfo.SerialNumber);
	       }else{
	          // sn is always present, and empty when the serial number is unknown.
	          reportUrl +=  "&sn=";
	       }
		
           //Add correct manufacturer
           reportUrl +=  "&mf=" + Uri.encode(Build.MANUFACTURER);
            
           DefaultHttpClient client = new DefaultHttpClient();
           HttpGet httpGet = new HttpGet(reportUrl);
           try {
        	   // Sent once with no retry. The response is not read, and failures are only logged.
        	   client.execute(httpGet);
           } catch (Exception e) {
        	   Log.e("HPSA",  "error trying to send product not detected report "+e.getMessage());
           }
           // Runs after both success and failure, releasing the connections this client opened.
           client.getConnectionManager().shutdown();
		    
		   // Nothing reads the result.
		   return null;
	
	       }
	     
		}
}
