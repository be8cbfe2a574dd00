/*
 * Shows one phone contact option: the number and working hours passed in the launching intent,
 * plus the current product name and serial number. All of the work happens in onResume. It sets
 * the layout and closes the screen when the option needs internet and none is connected, or when
 * ContactUtils reports that the current time is outside the working hours.
 */
package com.hp.hpsa;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Contact.ContactUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

public class ContactOptionsCallActivity  extends BaseActivity  {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent parent = getIntent();
		String workingHoursGroup = parent.getStringExtra("WORKING_HOURS_GROUP");
		String workingHours=parent.getStringExtra("WORKING_HOURS");
		String exclusionGroup=parent.getStringExtra("WORKNG_HOURS_EXCLUSTION_GROUP");
		// Defaults to false, so an intent without this extra never closes the screen for lack of a
		// connection.
		boolean needInternet=parent.getBooleanExtra("INTERNET_NEEDED", false);
		String workingHourZone=parent.getStringExtra("WORKING_HOURS_ZONE");
		String phoneNumber=parent.getStringExtra("PHONE_NUMBER");
	    setContentView(R.layout.acitvity_contact_options_call);	    
	    // finish() only asks for the activity to close, so execution continues and the views below
	    // are still filled in.
	    if(needInternet && !Utils.IsInternetConnected())
	    {
	    	this.finish();
	    }
	    if(!ContactUtils.getInWorkingHours(workingHourZone, workingHoursGroup, exclusionGroup))
	    {
	    	this.finish();
	    }
	    
	    TextView txtPhoneNumber = (TextView)findViewById(R.id.txtPhoneNumber);
	    TextView txtWorkingHours = (TextView)findViewById(R.id.txtWorkingHours);
	    TextView txtProductName = (TextView)findViewById(R.id.txtProductName);
	    TextView txtSerialNumber = (TextView)findViewById(R.id.txtSerialNumber);
	    txtPhoneNumber.setText(phoneNumber);
	    txtWorkingHours.setText(workingHours);
	    txtProductName.setText(HPSystemInfo.getCurrentProductName());
	    txtSerialNumber.setText(HPSystemInfo.SerialNumber);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


}
