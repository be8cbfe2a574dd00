/*
 * Hosts the start screen and picks which fragment fills the content area. A recognized product
 * with a known serial number gets the dashboard after opt-in or the welcome fragment before it;
 * any other device gets the product-not-detected fragment. onCreate makes this choice only on a
 * fresh start, and onResume puts the welcome fragment back when the user is not opted in and none
 * is attached. Location picks and the chat-ended dialog's negative button are routed to the
 * matching fragment by tag.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.hp.hpsa.Common.IDialogClickListener;
import com.hp.hpsa.Common.Utils;

import java.util.Locale;

public class DashboardActivity extends Activity implements LocationListFragment.LocationSelectDialogListener, IDialogClickListener {

	public DashboardActivity() {
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		getActionBar().setCustomView(R.layout.custom_actionbar_layout);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		
        super.onCreate(savedInstanceState);
        
        Log.v("HPSA", "savedInstanceState: " + savedInstanceState);
        // On recreation the fragment manager restores the earlier fragments itself, so replacing
        // them here is skipped.
        if(savedInstanceState == null) {
        	if(Utils.IsHpProduct() && !Utils.IsSerialNumberUnknown()) {
        		boolean isUserOptedIn = Utils.IsUserOptedin();
        		if (isUserOptedIn) {
        			// An existing dashboard fragment with this tag is reused, not duplicated.
        			Fragment fragmentWithTag = getFragmentManager().findFragmentByTag("DASHBOARD_FRAGMENT_TAG");
        			DashboardFragment dashboardFragment;
        			if (fragmentWithTag != null)
        				dashboardFragment = (DashboardFragment)fragmentWithTag;
        			else
        				dashboardFragment = new DashboardFragment();
        			
        			getFragmentManager().beginTransaction().replace(android.R.id.content, dashboardFragment, "DASHBOARD_FRAGMENT_TAG").commit();
        		} else {
        			getFragmentManager().beginTransaction().replace(android.R.id.content, new WelcomeFragment(), "WELCOME_FRAGMENT_TAG").commit();
        		}
        	}
        	else
        		getFragmentManager().beginTransaction().replace(android.R.id.content, new ProductNotDetectedFragment(), "PRODUCT_NOTRECOGNIZED_FRAGMENT_TAG").commit();
        }
    }
	
	@Override
	protected void onResume() {
		Log.v("HPSA", "DashboardActivity onResume: " + Locale.getDefault().toString());
		super.onResume();
		
		if(Utils.IsHpProduct() && !Utils.IsSerialNumberUnknown()) {
			boolean isUserOptedIn = Utils.IsUserOptedin();
			if (!isUserOptedIn) {
				Fragment fragmentWithTag = getFragmentManager().findFragmentByTag("WELCOME_FRAGMENT_TAG");
				WelcomeFragment welcomeFragment = null;
				// Only added when missing, so resuming the welcome screen keeps its current state.
				if (fragmentWithTag == null) {
					welcomeFragment = new WelcomeFragment();
					getFragmentManager().beginTransaction().replace(android.R.id.content, welcomeFragment, "WELCOME_FRAGMENT_TAG").commit();
				}
			}
		}
		
		
		ProductNotDetectedGratitudeFragment gratitudeFragment = (ProductNotDetectedGratitudeFragment)getFragmentManager().findFragmentByTag("PRODUCT_GRATITUDE_FRAGMENT_TAG");
		if (gratitudeFragment != null && gratitudeFragment.isAdded()) {
		}
	}
	
	@Override
	public void OnLocationSelected(int parentContainerId, String locationName) {
		// parentContainerId is compared with layout resource IDs, so callers must pass the layout
		// ID of the fragment that opened the location list.
		switch(parentContainerId)
		{
			case R.layout.fragment_product_not_detected:
				ProductNotDetectedFragment productNotDetectedFragment = (ProductNotDetectedFragment)  getFragmentManager().findFragmentByTag("PRODUCT_NOTRECOGNIZED_FRAGMENT_TAG");
				if(productNotDetectedFragment != null)
					productNotDetectedFragment.SetLocationText(locationName);;
				break;
				
			case R.layout.fragment_welcome:
				WelcomeFragment welcomeFragment = (WelcomeFragment)getFragmentManager().findFragmentByTag("WELCOME_FRAGMENT_TAG");
				if(welcomeFragment != null) {
					welcomeFragment.SetLocationText(locationName);
					// After a location change, the welcome fragment also updates its privacy link
					// to match.
					welcomeFragment.SetPrivacyLinkUrl();
				}
				break;
		}
		
	}
    
	@Override
	public void onBackPressed() 
	{
		Fragment dashboardFragment = getFragmentManager().findFragmentByTag("DASHBOARD_FRAGMENT_TAG");
		if(dashboardFragment != null && dashboardFragment instanceof DashboardFragment && dashboardFragment.isVisible())
		{
			SharedPreferences appPreferences = Utils.GetDefaultSharedPreferences();
			
			// The flag defaults to true when it is absent. It is set to false the first time back
			// is pressed on a visible dashboard.
			boolean appFirstLaunch = appPreferences.getBoolean("APP_FIRST_LAUNCH", true);
			if(appFirstLaunch) {
				SharedPreferences.Editor editor = appPreferences.edit();
				editor.putBoolean("APP_FIRST_LAUNCH", false);
				editor.commit();				
			}
		}
		
		this.finish();
    
		super.onBackPressed();
	}
	
	@Override
	public void onPositiveButtonClick(String dialog) {
	}

	@Override
	public void onNegativeButtonClick(String dialog) {
		if(dialog.equals("RESCUE_CHAT_SESSEN_EDNED_DIALOG"))
		{
			Fragment f = getFragmentManager().findFragmentByTag("DASHBOARD_FRAGMENT_TAG");
			// instanceof is false for a null result, so this also returns when no fragment has the
			// tag or the dashboard is not visible.
			if(f instanceof DashboardFragment == false || !f.isVisible())
				return;
			DashboardFragment dashboardFragment = (DashboardFragment)f;
			if(dashboardFragment != null)
				dashboardFragment.onNegativeButtonClick(dialog);
		}
		
	}
}
