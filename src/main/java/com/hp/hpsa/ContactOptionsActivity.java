/*
 * Shows the available contact services in a recommended section and an other section, filled by a
 * background load that can first refresh product and warranty data. Each resume calls LoadData,
 * which resets the shared service lists, shows a spinner when a network refresh is pending, and
 * starts GetDataRunnable on a new thread. That runnable starts another thread that loads options
 * from the server with GetContactOption(false) and polls the shared lists. If the lists are still
 * empty after LoadingTimeout milliseconds, it loads the local copy with GetContactOption(true). It
 * then posts to updateUI, whose GetDataHandlerCallback rebuilds the rows on the main thread from
 * the two adapters and dismisses the spinner.
 */
package com.hp.hpsa;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.hpsa.Adapters.ServicesAdapter;
import com.hp.hpsa.Common.IDialogClickListener;
import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.SpinProgressDialog;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Contact.ContactOptions;
import com.hp.hpsa.Contact.ContactService;
import com.hp.hpsa.Contact.ContactUtils;
import com.hp.hpsa.Warranty.HPWarranty;

import java.util.ArrayList;
import java.util.List;

public class ContactOptionsActivity extends BaseActivity implements SpinProgressDialog.ProgressDialogCancelListener, IDialogClickListener {
	/**
	 * Created with the activity; only GetContactOption uses it, to call the entitlement server and
	 * record the result's update date.
	 */
	HPWarranty warranty;
	GetDataRunnable getData;
	Handler updateUI;
	/**
	 * These three flags are set in LoadData. The same combined test decides both showing the
	 * spinner there and dismissing it in the handler, so the two checks must stay in step.
	 */
	boolean isCCLSCalled = false;
	boolean isWarrantyCheckNeeded = true;
	boolean isPDSCheckNeeded = true;
	/**
	 * LoadData replaces these lists, and GetContactOption clears and fills them on a worker
	 * thread. The poller checks them for emptiness and the handler reads them on the main thread.
	 */
	ArrayList<ContactService> recommendServices;
	ArrayList<ContactService> otherServices;
	ServicesAdapter recommendedServicesAdapter;
	ServicesAdapter otherServicesAdapter;
	LinearLayout lvRecommendedServices;
	LinearLayout lvOtherServices;
	SpinProgressDialog progressDialog;
	/**
	 * Poll budget in milliseconds. The loop steps in 100 ms sleeps, so a value of 100 allows
	 * exactly one sleep before the local fallback.
	 */
	int LoadingTimeout=100;
	/**
	 * Stops the chat-ended dialog from stacking on repeated resumes; onNegativeButtonClick sets it
	 * back to false.
	 */
	boolean isShowing;

	public ContactOptionsActivity() {
		this.warranty = new HPWarranty();
		this.progressDialog = new SpinProgressDialog(this);
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Runs on every resume, so returning to this screen always starts a fresh load and a
			// fresh poll thread.
			LoadData();
			
			Intent currentIntent = getIntent();
			String result = currentIntent.getStringExtra("CHAT_SESSION_ENDED_RESULT"); 
			// The dialog appears only for this exact result value, and only if one is not already
			// showing.
			if (!TextUtils.isEmpty(result) && result.equals("RESCUE_CHAT_SESSION_NOT_ESTABLISHED") && !isShowing) {
				CommonDialogFragment.newInstance("RESCUE_CHAT_SESSEN_EDNED_DIALOG", R.string.opt_out_warning_title,  R.string.chat_session_connection_not_established).show(getFragmentManager(), "dialog");
				isShowing = true;
				// The extra is removed so that resuming again with the same intent does not show
				// the dialog a second time.
				currentIntent.removeExtra("CHAT_SESSION_ENDED_RESULT");
			}
		} catch (Exception e) {
			Log.d("HPSA", e.getMessage());
		}
	}
	
	/**
	 * Needs getData and updateUI, which onCreate creates before the first onResume. Each call
	 * wraps the same GetDataRunnable instance in a new Thread.
	 */
	private void LoadData()
	{
		isCCLSCalled=ContactUtils.cacheFileLoadedToday(this);
		isWarrantyCheckNeeded=warranty.IsWarrantyCheckNeeded();
		isPDSCheckNeeded= ProductInformationUtil.IsPDSCheckNeeded();
		recommendServices = new ArrayList<ContactService>();
		otherServices = new ArrayList<ContactService>();
		
		// The spinner shows only when the cache is not from today or a warranty or product check
		// is pending. Otherwise the load is expected to be quick, and the handler skips dismissal
		// by the same test.
		if(!isCCLSCalled||isWarrantyCheckNeeded||isPDSCheckNeeded){
			progressDialog.showDialog();
		}

		Thread getContactOption = new Thread(this.getData);
	    getContactOption.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_options);
		this.updateUI = new Handler(new GetDataHandlerCallback());
		this.getData = new GetDataRunnable();
		this.isShowing = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void OnProgressDialogCancelled() {
		// Setting the kill flag ends the poll loop early and skips the local fallback. The
		// runnable still posts message 1, so the handler may run after finish.
		this.getData.killRunnable();
		this.updateUI.removeCallbacks(this.getData);
		finish();;
	}
	
	// isLocal: if true, get recommend options from local file, else get from server
	private synchronized void GetContactOption(boolean isLocal)  
	{
		if(!isLocal&& Utils.IsInternetConnected())
		{	
			// If product info isn't available yet and we're online, try to retrieve it here.
			if(!ProductInformationUtil.IsProductInfoAvailable() && Utils.IsInternetConnected())
			{
				ProductInformationUtil.GetProductInformation();
			}		
			// Product info is still needed if it's missing or has no product number.
			boolean productInfoNeeded = false;
			if(!(ProductInformationUtil.ProductInformation != null
					&& (ProductInformationUtil.ProductInformation == null
						|| !TextUtils.isEmpty(ProductInformationUtil.ProductInformation.ProductNumber))))
			{
				productInfoNeeded = true;
			}

			// Refresh the warranty only once a product number is known.
			if(isWarrantyCheckNeeded && !productInfoNeeded)
			{		
				// Example: with a product number present and a warranty check pending, the server
				// is called and its error code decides the stored last-update date.
				HPWarranty.ErrorCode returnCode=warranty.CallEntitlementServer();
				warranty.setLastUpdateDate(returnCode);
			}
		}
		
		List<ContactService> locServices = ContactUtils.GetContactOptions( this, isLocal);
		if(locServices==null||locServices.isEmpty())
			return;
		HPSAApp app = ((HPSAApp) getApplicationContext());
		
		// Both lists are cleared before refilling, because a server load and a later local load
		// write to the same lists.
		this.otherServices.clear();
		this.recommendServices.clear();
		for (int i = 0; i < locServices.size(); i++)
		{
			// Every type is kept; chat entries (Type "2") only when the chat app is installed.
			if(!locServices.get(i).Type.equalsIgnoreCase(ContactService.CHAT) || Utils.IsLMIInstalled())
			{
				// Section "1" goes to the Other Services section,
				// everything else goes to the Recommended section.
				if(locServices.get(i).Section.equals("1"))
				{
					this.otherServices.add(locServices.get(i));
				}
				else
				{
					this.recommendServices.add(locServices.get(i));
				}				
			}
		}
		
		// Both adapters share one localization list from the application object, and each wraps
		// the live list it was given.
		List<ContactOptions.Localization> localizations = app.getTranslations();
		this.recommendedServicesAdapter = new ServicesAdapter(this, R.layout.activity_contact_options_row, this.recommendServices,localizations);
		this.otherServicesAdapter = new ServicesAdapter(this, R.layout.activity_contact_options_row ,this.otherServices,localizations);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	class GetDataHandlerCallback implements Handler.Callback{

		@Override
		public boolean handleMessage(Message msg) {
			Log.d("HPSA", "Load Contact options finished");
			
			TextView txtOther = (TextView)findViewById(R.id.txtOthersContactTitle);
			TextView txtRecommends = (TextView)findViewById(R.id.txtRecommendedContactTitle);
			lvRecommendedServices = (LinearLayout)findViewById(R.id.lstRecommend);
			lvOtherServices = (LinearLayout)findViewById(R.id.lstOthers);
			// Old rows are removed first so that a repeated message does not duplicate entries.
			lvRecommendedServices.removeAllViews();
			lvOtherServices.removeAllViews();
			
			boolean isRecommendAvailiable = false;
			boolean isOtherAvailiable = false;
			
			if(recommendServices != null && recommendServices.size() > 0)
				isRecommendAvailiable = true;
			
			if(otherServices != null && otherServices.size() > 0)
				isOtherAvailiable = true;
			
			if(!isRecommendAvailiable && !isOtherAvailiable)
			{
				txtRecommends.setVisibility(View.GONE);
				txtOther.setVisibility(View.GONE);
				lvRecommendedServices.setVisibility(View.GONE);
				lvOtherServices.setVisibility(View.GONE);
			}
				// When only other services exist, they are listed under the recommended heading
				// and container, and the other section is hidden.
				if(!isRecommendAvailiable && isOtherAvailiable)
			{
				txtRecommends.setVisibility(View.VISIBLE);
				lvRecommendedServices.setVisibility(View.VISIBLE);

				txtOther.setVisibility(View.GONE);
				lvOtherServices.setVisibility(View.GONE);
				for(int i = 0; i < otherServicesAdapter.getCount(); i++)
				{
					// Each row is created fresh with no recycled view and no parent, then added to
					// the LinearLayout directly instead of using a ListView.
					View itemView = otherServicesAdapter.getView(i, null, null);
					lvRecommendedServices.addView(itemView);
				}
			}
			
			if(isRecommendAvailiable && !isOtherAvailiable)
			{
				txtRecommends.setVisibility(View.VISIBLE);
				lvRecommendedServices.setVisibility(View.VISIBLE);
				txtOther.setVisibility(View.GONE);
				lvOtherServices.setVisibility(View.GONE);
				for(int i = 0; i < recommendedServicesAdapter.getCount(); i++)
				{
					View itemView = recommendedServicesAdapter.getView(i, null, null);
					lvRecommendedServices.addView(itemView);
				}
			}
			
			if(isRecommendAvailiable && isOtherAvailiable)
			{
				txtRecommends.setVisibility(View.VISIBLE);
				lvRecommendedServices.setVisibility(View.VISIBLE);
				txtOther.setVisibility(View.VISIBLE);
				lvOtherServices.setVisibility(View.VISIBLE);
				for(int i = 0; i < recommendedServicesAdapter.getCount(); i++)
				{
					View itemView = recommendedServicesAdapter.getView(i, null, null);
					lvRecommendedServices.addView(itemView);
				}
				for(int i = 0; i < otherServicesAdapter.getCount(); i++)
				{
					View itemView = otherServicesAdapter.getView(i, null, null);
					lvOtherServices.addView(itemView);
				}
			}
			
			// Same test as in LoadData, so the spinner is dismissed only when it was shown.
			if(!isCCLSCalled||isWarrantyCheckNeeded||isPDSCheckNeeded){
				progressDialog.dismissDialog();
			}

			return true;
		}
	}
	
	/**
	 * Runs on its own thread and coordinates the server load with the local fallback, then signals
	 * the UI through updateUI.
	 */
	class GetDataRunnable implements Runnable {
		
		private boolean isKilled;

		public GetDataRunnable(){
			isKilled = false;
		}

		@Override
		public void run(){
			int waited = 0;
			int timeout = LoadingTimeout;
			
			// The server load runs on a separate thread so this thread can poll for a result and
			// give up after the timeout.
			new Thread(){
		            @Override
		            public void run() {
		            	// isLocal = false: if the recommend options have not been loaded, try to load them
		            	GetContactOption(false);
		            }
			}.start();
			
			try {
				boolean noResponse = recommendServices.isEmpty() && otherServices.isEmpty();
				// Example: with timeout 100, the loop sleeps once and waited becomes 100. If both
				// lists are still empty, the finally block falls back to the local options.
				while (noResponse && waited < timeout && !this.isKilled)
	            {
		            Thread.sleep(100);
		            waited += 100;
		            noResponse = recommendServices.isEmpty() && otherServices.isEmpty();
	            }
			} catch (InterruptedException e) {
				Log.d("HPSA", e.getMessage());
			} finally {
				Log.d("HPSA", "Load Contact options for " + waited);
				// Message 0 follows a timeout with the local fallback. Message 1 follows a server
				// result, a kill, or an interrupt.
				if(waited >= timeout && !this.isKilled) {
					GetContactOption(true);
					updateUI.sendEmptyMessage(0);
				}
				else
					updateUI.sendEmptyMessage(1);
			}
		}
		
		public void killRunnable(){
			this.isKilled = true;
		}
	}

	@Override
	public void onNegativeButtonClick(String dialog) {
		
		if(dialog.equals("RESCUE_CHAT_SESSEN_EDNED_DIALOG"))
			isShowing = false;
	}

	@Override
	public void onPositiveButtonClick(String dialog) {
	}

}
