/*
 * Drives the dashboard screen: it shows the product name, image and serial number, wires buttons
 * that open the specifications, contact, warranty and chat screens, and shows a first-launch
 * tutorial overlay until it is dismissed. On resume it decides whether to start a PDS background
 * task, which fetches product information and the product image and, unless there was no response,
 * chains a warranty task that refreshes entitlement data and contact options. Task progress lives
 * in static flags guarded by one shared read-write lock, so the running state outlives any
 * fragment instance and other classes can query it. A spinning wait dialog stays up while either
 * task runs and is dismissed when the chain ends, and orientation tracking keeps a rotation from
 * launching the tasks twice.
 */
package com.hp.hpsa;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.hpsa.Common.ProductInformation;
import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.SpinProgressDialog;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Contact.ContactUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.hpsa.Warranty.HPWarranty;
import com.hp.metrics.tito.TitoDroid;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DashboardFragment extends Fragment implements SpinProgressDialog.ProgressDialogCancelListener {

	/**
	 * One lock guards every static flag below: getters share the read lock and setters take the
	 * write lock, so a reader never overlaps an update.
	 */
	private static ReadWriteLock lock = new ReentrantReadWriteLock();
	private static Lock readLock = lock.readLock();
	private static Lock writeLock = lock.writeLock();
	
	private RelativeLayout chatLayout;
	private RelativeLayout warrantyLayout;
	private RelativeLayout specLayout;
	private RelativeLayout contactLayout;
	private RelativeLayout tutorial;
	private Button hideTutorialButton;
	
	private PDSAsyncTask pdsAsyncTask;
	private WarrantyAsyncTask warrantyAsyncTask;
	
	private TextView productNameText;
	private ImageView productImageView;
	/**
	 * Static, so a recreated fragment still sees a task started by an earlier instance; the task
	 * sets it in doInBackground and clears it on each exit path.
	 */
	private static boolean isPDSTaskRunning = false;
	private static boolean isWarrantyTaskRunning = false;
	private static boolean isCCLSTaskRunning = false;
	
	private static boolean setChatVisibilityNeeded = false;
	private static boolean chatAvailable = false;
	
	/**
	 * Static and rebuilt in each onCreateView, so a task started under an older view shows and
	 * dismisses the dialog that belongs to the newest one.
	 */
	private static SpinProgressDialog waitDialog;
	
	/**
	 * Cached once from the first activity's application context; later instances reuse the same
	 * application object.
	 */
	private static HPSAApp appInstance = null;
	
	/**
	 * Holds -1 until onCreate records the configuration; because the instance is retained,
	 * onCreate runs once, and onCreateView compares each new view's orientation against this
	 * value.
	 */
	private int currentOrientation = -1;
	private boolean orientationChanged;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   if(appInstance == null)
				appInstance = (HPSAApp)this.getActivity().getApplicationContext();
		   setHasOptionsMenu(true);
		   // Retaining the instance keeps pdsAsyncTask, warrantyAsyncTask and currentOrientation
		   // across configuration changes instead of creating a new fragment.
		   setRetainInstance(true);
			TitoDroid.getInstance().queueItemBeaconAsync("bf2b720e-87c2-4e35-b8ed-97060a2b19ef", "Activity", "","DashboardFragment");
			
			currentOrientation = getResources().getConfiguration().orientation;
			
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
		
		specLayout = (RelativeLayout) rootView.findViewById(R.id.button_specifications);
		contactLayout = (RelativeLayout) rootView.findViewById(R.id.button_supportandservices);
		warrantyLayout = (RelativeLayout) rootView.findViewById(R.id.button_warranty);
		hideTutorialButton = (Button)rootView.findViewById(R.id.btnStartHPSA);
		
		chatLayout = (RelativeLayout) rootView.findViewById(R.id.button_chat);
		
		productNameText = (TextView)rootView.findViewById(R.id.productName);
		productImageView = (ImageView)rootView.findViewById(R.id.productImage); 
		
			chatLayout.setOnClickListener(buttonClickListener);
			specLayout.setOnClickListener(buttonClickListener);
			contactLayout.setOnClickListener(buttonClickListener);
			warrantyLayout.setOnClickListener(buttonClickListener);

			hideTutorialButton.setOnClickListener(buttonClickListener);
			
			// A new dialog is built for each view, and onDestroyView dismisses it before that view
			// goes away.
			waitDialog = new SpinProgressDialog(this);
			TextView serialNumberText = (TextView)rootView.findViewById(R.id.TextView3b);
		
			if(!TextUtils.isEmpty(HPSystemInfo.SerialNumber))
				serialNumberText.setText(HPSystemInfo.SerialNumber);
			
			SharedPreferences sharedPrefs = Utils.GetDefaultSharedPreferences();

			// Defaults to true when the key has never been written; hide_tutorial stores false, so
			// the overlay appears only until the user dismisses it once.
			boolean appFirstLaunch = sharedPrefs.getBoolean("APP_FIRST_LAUNCH", true);
			
			tutorial = (RelativeLayout)rootView.findViewById(R.id.tutorial);
			if(appFirstLaunch) {
				tutorial.setVisibility(View.VISIBLE);
			}

			int orientation = getResources().getConfiguration().orientation;
			
			// a recreated view after rotation must not start the background tasks again
			if(currentOrientation != orientation) {
				orientationChanged = true;
				currentOrientation = orientation;
			}
			
		return rootView;

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {  
		  
		    inflater.inflate(R.menu.main, menu);
	 }
   		
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
  Intent intent;
	   switch(item.getItemId()) {
		case android.R.id.home:
			// The Up button navigates one level up in the application structure.
			NavUtils.navigateUpFromSameTask(getActivity());
			break;
		case R.id.action_settings:
			 intent = new Intent(getActivity(), SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.about:
			 Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
			startActivity(aboutIntent);
			break;
			
	default:
		break;
	}  	
 		return true;
    }
	
	
   @Override
   public void onResume() {
	   boolean needPDSCall = false;
	   boolean buttonsDisabled = false;
	   
	   // While the tutorial is visible, the buttons count as disabled: no wait dialog is shown
	   // over it and the buttons lose focus further down.
	   if(tutorial != null) {
		   buttonsDisabled = tutorial.getVisibility() == View.VISIBLE;
	   }
		   
		   // Shows the dialog again for a task that is still running from earlier, for example
		   // after the user returns from another activity.
		   if (IsBackgroundTaskRunning())
		   {
			   if(!buttonsDisabled)
				   waitDialog.showDialog();
			}
		   
		   boolean isPDSCallNeeded = ProductInformationUtil.IsPDSCheckNeeded();
			boolean productImageDownloadNeeded = !ProductInformationUtil.isProductImageDownloaded();
			boolean isWarrantyCallNeeded = new HPWarranty().IsWarrantyCheckNeeded();
			
			// Starts the chain only when no task is running, something is stale and the device is
			// online. For example, a missing image with fresh information and warranty still sets
			// needPDSCall to true.
			if(!IsBackgroundTaskRunning() && (isPDSCallNeeded || productImageDownloadNeeded  || isWarrantyCallNeeded ) && Utils.IsInternetConnected())
					needPDSCall = true;
			
			Log.d("HPSA", String.format("in Dashboard onResume isPDSCallNeeded:%s, productImageDownloadNeeded:%s, isWarrantyCallNeeded:%s",
					isPDSCallNeeded, productImageDownloadNeeded, isWarrantyCallNeeded));
				
         // Fresh chat info sets the chat button at once; stale info also requests the chain, whose
         // warranty task ends by reloading contact options.
         if(ContactUtils.chatInfoIsLatest(appInstance)) {
           	boolean chatIsAvailable = ContactUtils.chatIsAvailable();
           	setChatButtonVisibility(chatIsAvailable);
           }
         else {
           	if(!IsBackgroundTaskRunning() && Utils.IsInternetConnected())
           		needPDSCall = true;
          }
         
          // Clears the one-shot flag set in onCreateView, so only the first resume after a
          // rotation skips the launch.
          if(orientationChanged) {
        	  needPDSCall = false;
        	  orientationChanged = false;
          }

		// A new task replaces the reference only when it is launched, so onDestroy still cancels
		// one that an earlier resume started.
		if(needPDSCall) {
			pdsAsyncTask = new PDSAsyncTask(this, buttonsDisabled);
			Log.d("HPSA", "pdsAsyncTask launched in Dashboard onResume");
			pdsAsyncTask.execute("");
		}
	
		
		// Shows a cached image right away; the task's posted runnable sets it again after a
		// download.
		if(ProductInformationUtil.isProductImageDownloaded()) {
			Bitmap productImage = ProductInformationUtil.GetLocalProductImage();
			
			if(productImage != null)
				productImageView.setImageBitmap(productImage);
		}

		String productName = HPSystemInfo.getCurrentProductName();

		
		// A known current product name wins. Otherwise the unknown string is shown when product
		// information already exists or there is no connection. Otherwise the text is blanked only
		// when a PDS fetch is pending, and the task fills it in later.
		if(!TextUtils.isEmpty(productName)) {
			productNameText.setText(productName);
		}
		else if(ProductInformationUtil.IsProductInfoAvailable() || !Utils.IsInternetConnected()) {
			productNameText.setText(getResources().getString(R.string.string_unknown));
		}
		else {
			if(isPDSCallNeeded)
				productNameText.setText("");
		}


		
		// The same focus rules apply in setChatButtonVisibility. With the tutorial up, only its
		// button takes focus. Otherwise forward focus runs warranty, chat, specifications when
		// chat is visible, or warranty, specifications when it is not.
		if(buttonsDisabled) {
			
			
			hideTutorialButton.requestFocus();
			
			specLayout.setFocusable(false);
			contactLayout.setFocusable(false);
			warrantyLayout.setFocusable(false);
			chatLayout.setFocusable(false);
			
		}
		else {
			specLayout.setFocusable(true);
			contactLayout.setFocusable(true);
			warrantyLayout.setFocusable(true);
			
			if(chatLayout.getVisibility() == View.VISIBLE) {
				chatLayout.setFocusable(true);
				chatLayout.setNextFocusForwardId(R.id.button_specifications);
				warrantyLayout.setNextFocusForwardId(R.id.button_chat);
			}
			else {
				warrantyLayout.setNextFocusForwardId(R.id.button_specifications);
				
			}
		}
		
		super.onResume();
	}
   


	@Override
	public void onDestroyView() {
		waitDialog.dismissDialog();
		super.onDestroyView();
	}

   @Override
	public void onDestroy() {
		
		// Both checks use the shared running state, so either reference is cancelled whenever any
		// task is running; cancel(true) also interrupts doInBackground.
		if (pdsAsyncTask != null && IsBackgroundTaskRunning()) {
			pdsAsyncTask.cancel(true);
			pdsAsyncTask = null;
		}
   
   		if (warrantyAsyncTask != null && IsBackgroundTaskRunning()) {
   			warrantyAsyncTask.cancel(true);
   			warrantyAsyncTask = null;
   		}
   		
   		super.onDestroy();
  	}
   
	/**
	 * The chat button shows only when the argument and Utils.IsLMIInstalled() are both true;
	 * INVISIBLE keeps its layout space. The focus rules are then applied again because the
	 * forward-focus chain depends on the chat button's visibility.
	 */
	private void setChatButtonVisibility(boolean chatIsAvailable) {
		boolean buttonsDisabled = false;
		
		if(tutorial != null) {
			buttonsDisabled = tutorial.getVisibility() == View.VISIBLE;
		}
		
		if(chatLayout != null) {
			if(Utils.IsLMIInstalled() && chatIsAvailable)
				chatLayout.setVisibility(View.VISIBLE);
			else
				chatLayout.setVisibility(View.INVISIBLE);
			
			if(buttonsDisabled) {
				hideTutorialButton.requestFocus();
				
				specLayout.setFocusable(false);
				contactLayout.setFocusable(false);
				warrantyLayout.setFocusable(false);
				chatLayout.setFocusable(false);
			}
			else {
				specLayout.setFocusable(true);
				contactLayout.setFocusable(true);
				warrantyLayout.setFocusable(true);
				
				if(chatLayout.getVisibility() == View.VISIBLE) {
					chatLayout.setFocusable(true);
					chatLayout.setNextFocusForwardId(R.id.button_specifications);
					warrantyLayout.setNextFocusForwardId(R.id.button_chat);
				}
				else {
					warrantyLayout.setNextFocusForwardId(R.id.button_specifications);
				}
			}
		}
	}
   	
    /**
     * Routes each dashboard button by view id; the chat button also queues a beacon before opening
     * chat.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener(){

		public void onClick(View v) {
			
			switch (v.getId()) {
			
			case R.id.button_chat:
				TitoDroid.getInstance().queueItemBeaconAsync("c404863f-b095-49f8-bdc4-562e8ba4c389", "Action", "","ChatButton");
				open_chat_app();
				break;
			case R.id.button_specifications:
				open_specifications();
				break;
			case R.id.button_supportandservices:
				open_contact();
				break;
			case R.id.button_warranty:
				open_warranty();
				break;
			case R.id.btnStartHPSA:
				hide_tutorial();
				break;
			}
		}
	};
   
	
	// Loads product information and image, then starts the warranty task
	private class PDSAsyncTask extends AsyncTask<String, Void, String> {

		private DashboardFragment parentFragment;
		/**
		 * The tutorial's visibility when the task was launched; when true, the task never shows
		 * the wait dialog itself.
		 */
		private boolean tutorialVisible ;
		public PDSAsyncTask(DashboardFragment fragment, boolean isTutorialVisible) {
			
			attach(fragment);
			tutorialVisible = isTutorialVisible;
		}
		
		public void attach(DashboardFragment fragment) {
			parentFragment = fragment;
		}

		@Override
		protected void onPreExecute() {
			if(!isCancelled() && !tutorialVisible  && Utils.IsInternetConnected())
				waitDialog.showDialog();
		}
		
		
		@Override
		protected String doInBackground(String... params) {
			
			// The flag is set on the worker thread, not in onPreExecute, so
			// IsBackgroundTaskRunning still reports false between execute() and this point.
			SetPDSTaskStatus(true);
			
			if(parentFragment != null  && Utils.IsInternetConnected())
			{
			
			// Each step checks its own need again, so a launch caused only by a missing image
			// skips the information fetch.
			if(ProductInformationUtil.IsPDSCheckNeeded())
			ProductInformationUtil.GetProductInformation();
			// image download off main UI thread
			if(!ProductInformationUtil.isProductImageDownloaded())
			{
				ProductInformationUtil.DownloadProductImage();
			}
			}

			return "";
		}

		@Override

		protected void onPostExecute(String result) {
			// if asynctask is canceled
			// reset the task status then return
			if (isCancelled()) {
				SetPDSTaskStatus(false);
				return;
			}
						
			
			// The UI update and the warranty hand-off are posted as a single runnable to the main
			// looper, so they run after onPostExecute returns.
			Handler h = new Handler();
			h.post(new Runnable(){

			@Override
			public void run() {

				if(parentFragment != null)
				
				{
					if(ProductInformationUtil.isProductImageDownloaded())
					{
						Bitmap productImage = ProductInformationUtil.GetLocalProductImage();
						if(productImage != null)
							parentFragment.productImageView.setImageBitmap(productImage);
					}

					ProductInformation productInformation = ProductInformationUtil.ProductInformation;
						if (productInformation != null && !TextUtils.isEmpty(productInformation.ProductName)){
							
							// Replaces the name only when it is empty or still shows the unknown
							// string, so a name that onResume set from the current product is
							// kept.
							if(TextUtils.isEmpty(parentFragment.productNameText.getText()) || TextUtils.equals(parentFragment.productNameText.getText(), getResources().getString(R.string.string_unknown))) 
								parentFragment.productNameText.setText(productInformation.ProductName);
						} 
						else{if(TextUtils.isEmpty(parentFragment.productNameText.getText()))
							parentFragment.productNameText.setText(getResources().getString(R.string.string_unknown));
						}
				}
				
					// When PDS gave no response, the chain stops and the dialog is dismissed here;
					// otherwise the warranty task dismisses it.
					if(ProductInformationUtil.noResponseFromPDS())
					{
						waitDialog.dismissDialog();
							}
					else
					{
								warrantyAsyncTask = new WarrantyAsyncTask(DashboardFragment.this);
								// Marking warranty as running before the PDS flag is cleared keeps
								// IsBackgroundTaskRunning true across the hand-off, so onResume
								// cannot start a second chain in the gap.
								SetWarrantyTaskStatus(true);
					 		
									// THREAD_POOL_EXECUTOR runs the warranty call in parallel with
									// other AsyncTasks instead of queuing it behind them on the
									// default serial executor.
									warrantyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
						
							SetPDSTaskStatus(false);
					}
			});
	}
			@Override
	protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so the flag must also be cleared here.
			SetPDSTaskStatus(false);
			super.onCancelled();
	}
}

	/**
	 * Hides the overlay for good by storing APP_FIRST_LAUNCH as false with a synchronous commit.
	 * It then shows the dialog that onResume and onPreExecute held back while the tutorial was up.
	 */
	public void hide_tutorial(){
		
		tutorial.setVisibility(View.GONE);
		SharedPreferences sharedPrefs = Utils.GetDefaultSharedPreferences();
		SharedPreferences.Editor edt = sharedPrefs.edit();
		edt.putBoolean("APP_FIRST_LAUNCH", false);
		edt.commit();
		if(IsBackgroundTaskRunning())
			waitDialog.showDialog();
		
		specLayout.requestFocus();

	}
   
    public void open_specifications()
    {
    	  Intent intent = new Intent(getActivity(), SpecificationsActivity.class);
    	  startActivity(intent);
    }
    
    public void open_contact()
    {
    	  Intent intent = new Intent(getActivity(), ContactOptionsActivity.class);
    	  startActivity(intent);
    }
    
     public void open_warranty()
    {
    	 Intent intent =new Intent(getActivity(),WarrantyActivity.class);
    	 startActivity(intent);
    }
    
    public void open_chat_app()
    {
    	ContactUtils.startChat(getActivity());
    }
    
    /**
     * Holds the read lock while calling getters that take it again; the read lock is reentrant, so
     * this nesting does not block.
     */
    public static boolean IsBackgroundTaskRunning() {
    	readLock.lock();
		
    	boolean isTaskStillRunning;
    	
    	if (IsPDSTaskRunning() || IsWarrantyTaskRunning())
    		isTaskStillRunning = true;
    	else
    		isTaskStillRunning = false;
    	
    	readLock.unlock();
    	
    	return isTaskStillRunning;
    }
    
	public static boolean IsPDSTaskRunning() {
		readLock.lock();
		
		boolean pdsTaskRunning = isPDSTaskRunning;
		
		readLock.unlock();
		
		return pdsTaskRunning;
	}
	
	/**
	 * Called from both worker and main threads; the write lock keeps every reader out during the
	 * update.
	 */
	public static void SetPDSTaskStatus(boolean taskStatus) {
		writeLock.lock();
		
		isPDSTaskRunning = taskStatus;
		
		writeLock.unlock();
	}

	
	public static boolean IsWarrantyTaskRunning() {
		readLock.lock();
		
		boolean warrantyTaskRunning = isWarrantyTaskRunning;
				
		readLock.unlock();
			
		return warrantyTaskRunning;
	}
	
	public static void SetWarrantyTaskStatus(boolean taskStatus) {
		writeLock.lock();
		
		isWarrantyTaskRunning = taskStatus;
		Log.d("HPSA", "in SetWarrantyTaskStatus: warranty task status is set to " + isWarrantyTaskRunning);
		writeLock.unlock();
	}
	
	public static boolean IsSetChatVisibilityNeeded() {
		readLock.lock();
		
		boolean isSetChatVisibilityNeeded = setChatVisibilityNeeded;
		
		readLock.unlock();
		
		return isSetChatVisibilityNeeded;
	}
	
	public static void SetChatVisibilitySetNeededStatus(boolean setChatVisibilityNeededStatus) {
		writeLock.lock();
		
		setChatVisibilityNeeded = setChatVisibilityNeededStatus;
		
		writeLock.unlock();
	}
	
	public static boolean IsChatAvailable() {
		readLock.lock();
		
		boolean isChatAvailable = chatAvailable;
		
		readLock.unlock();
		
		return isChatAvailable;
	}
	
	public static void SetChatAvailableStatus(boolean chatAvailableStatus) {
		writeLock.lock();
		
		chatAvailable = chatAvailableStatus;
		
		writeLock.unlock();
	}
   
	/**
	 * Refreshes warranty entitlement when the warranty helper reports that a check is needed, then
	 * reloads contact options and ends the chain by dismissing the wait dialog and clearing its
	 * flag.
	 */
	private class WarrantyAsyncTask extends AsyncTask<String, Void, String> {
		private DashboardFragment parentFragment;

		public WarrantyAsyncTask(DashboardFragment fragment) {
			attach(fragment);
		}

		public void attach(DashboardFragment fragment) {
			parentFragment = fragment;
		}

		@Override
		protected void onPreExecute() {
			if(isCancelled()) {
				Log.d("HPSA", "warranty task is cancelled");
			}
			
		}

		@Override
		protected String doInBackground(String... params) {
			if(parentFragment == null)
				return null;

			HPWarranty hpWarranty = new HPWarranty();
			// The need is checked again here because the state seen in onResume may have changed
			// by the time this runs.
			if(Utils.IsInternetConnected() && hpWarranty != null && hpWarranty.IsWarrantyCheckNeeded()) {
				Log.d("HPSA", "in warranty task doInBackground, warranty is called");
				HPWarranty.ErrorCode returnCode = hpWarranty.CallEntitlementServer();
					
				// The returned code goes to setLastUpdateDate whatever its value; nothing here
				// retries on an error.
				hpWarranty.setLastUpdateDate(returnCode);
			}
			
			return null;
		}	

		@Override
		protected void onPostExecute(String result) {
			if(isCancelled()){
				SetWarrantyTaskStatus(false);
				return;
			 }

 			Handler h = new Handler();
			h.post(new Runnable() {            
				@Override
				public void run() {
					// Contact options are reloaded on the main thread before the dialog is
					// dismissed and the flag cleared, so the flag stays true until this work is
					// done.
					ContactUtils.GetContactOptions(appInstance, true);
					Log.d("HPSA", "warranty task dismissed dialog");
					waitDialog.dismissDialog();
					SetWarrantyTaskStatus(false);
				}
			});
		}

		@Override
		protected void onCancelled() {
			SetWarrantyTaskStatus(false);
			super.onCancelled();
		}
	}

	public void onNegativeButtonClick(String dialog) {
		
	}
	
	
	@Override
	public void OnProgressDialogCancelled() {
		Log.d("HPSA", "OnProgressDialogCancelled called");
		this.getActivity().finish();// Go BACK
	}
   
   
}
