/*
 * Binds a list of ContactService entries to rows of a list view. Each row shows an icon chosen
 * from IconLocation, the Description, the DisplayName and an optional Time. Tapping the row's
 * button queues a beacon and runs that service. getView stores the ContactService as the button's
 * tag, and DoActionForContactOption reads that tag back, so both rely on the same button view.
 * Recycled rows come back through convertView and are cast to the LinearLayout wrapper that
 * getView builds.
 */
package com.hp.hpsa.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.hpsa.Common.HPSAConstants;
import com.hp.hpsa.Contact.ContactOptions;
import com.hp.hpsa.Contact.ContactService;
import com.hp.hpsa.R;
import com.hp.metrics.tito.TitoDroid;

import java.util.ArrayList;
import java.util.List;

public class ServicesAdapter  extends ArrayAdapter<ContactService> {
	Context context;
    int resource;
    /**
     * This is the same list object handed to the ArrayAdapter constructor, and getView indexes it
     * directly by position.
     */
    ArrayList<ContactService> contacts;
    List<ContactOptions.Localization> localizations;
    ContactService choosedContactOption;
    String response;
    
    public ServicesAdapter(Context context, int resource, ArrayList<ContactService> services, List<ContactOptions.Localization> localizations) {
    	super(context, resource, services);
        this.context = context;
        this.resource = resource;
    	this.contacts = services;
        this.localizations = localizations;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      	// Any exception in the block below is logged. Whatever view was built up to that point is
      	// then returned, and that is null if the failure came before a view was assigned.
      	LinearLayout contactView = null;
    	try
    	{
    		ContactService contactService = contacts.get(position);
    		if (convertView == null) {
    			contactView = new LinearLayout(context);
    			String inflater = Context.LAYOUT_INFLATER_SERVICE;
    			LayoutInflater vi = (LayoutInflater)context.getSystemService(inflater);
    			// Inflating with attachToRoot true puts the layout inside a new LinearLayout
    			// wrapper. That wrapper is the view handed back later as convertView, which is why
    			// the else branch can cast it to LinearLayout.
    			vi.inflate(resource, contactView, true);
    		} 
    		else {
    			contactView = (LinearLayout) convertView;
    		}
    	
    		// The child views are looked up by id on every bind, including for recycled rows.
    		TextView contactText = (TextView) contactView.findViewById(R.id.txtOptionText);
    		ImageView contactImage=(ImageView) contactView.findViewById(R.id.imgOptionType);
    		TextView contactWorkingHours = (TextView) contactView.findViewById(R.id.txtOptionWorkingHours);
    		TextView contactTitle = (TextView) contactView.findViewById(R.id.btnContactOption);
    		
        	// The icon is chosen by substring match on IconLocation, and the first match wins. Any
        	// unrecognised value, or none, gets the same plain call icon as "MinusCall".
        	if (contactService.IconLocation == null) {
        		contactImage.setImageResource(R.drawable.call_250x250_blue);
        	}
        	else if (contactService.IconLocation.contains("Globe") || contactService.IconLocation.contains("Globule")) {
        		contactImage.setImageResource(R.drawable.world_250x250_0096d6);
        	}
        	else {
        		if (contactService.IconLocation.contains("Chat"))
        		{  
        			contactImage.setImageResource(R.drawable.chat_250x250_blue);
        		}
        		else if (contactService.IconLocation.contains("PlusCall"))
        		{
        			contactImage.setImageResource(R.drawable.callplus_250x250_blue);
        		}
        		else if (contactService.IconLocation.contains("MinusCall"))
        		{
        			contactImage.setImageResource(R.drawable.call_250x250_blue);
        		}
        		else if (contactService.IconLocation.contains("Video"))
        		{
        			contactImage.setImageResource(R.drawable.video_app_250x250_blue);
        		}
        		else if (contactService.IconLocation.contains("Forum"))
        		{
        			contactImage.setImageResource(R.drawable.forums_250x250_blue);
        		}
        		else {
        			contactImage.setImageResource(R.drawable.call_250x250_blue);
        		}
        	}

        	contactText.setText(contactService.Description);
        	// TextUtils.isEmpty covers both null and "". GONE hides the view and removes its space
        	// from the layout.
        	if (TextUtils.isEmpty(contactService.Time)) {
        		contactWorkingHours.setVisibility(View.GONE);
        	}
        	else {
        		// VISIBLE is set explicitly because a recycled row may have had this view hidden
        		// on an earlier bind.
        		contactWorkingHours.setVisibility(View.VISIBLE);
        		contactWorkingHours.setText(contactService.Time);
        	}
       		contactTitle.setText(contactService.DisplayName);

         	RelativeLayout button = (RelativeLayout) contactView.findViewById(R.id.btnContactOptionItem);
    		// The tag is rewritten on every bind, so a recycled button always points at the
    		// service for its current position.
    		button.setTag(contactService);
         	button.setOnClickListener(new View.OnClickListener() {     		
                @Override
                public void onClick(View view) {
                	DoActionForContactOption(view);
                }
            });   
         	
         	// The whole row gets a click handler that does nothing, so a tap outside the button
         	// triggers no action.
         	contactView.setOnClickListener(new View.OnClickListener() {     		
                @Override
                public void onClick(View view) {
                }
            }); 
            
    	}catch(Exception e)
    	{
    		// Failures such as a missing view id or a convertView of another type end up here.
    		// They are logged, and the row is returned partly filled or not filled at all.
    		Log.e(HPSAConstants.HPSA_LOG_TAG,"ServicesAdapter : getView"+ e.getMessage());
    	}

        return contactView;
    }


    /**
     * Expects the RelativeLayout tagged in getView. The service name has its spaces stripped
     * before it is queued as the beacon value, so "Live Chat" becomes "LiveChat". The beacon is
     * queued before the service's Run is called.
     */
    private void DoActionForContactOption(View view) {
    	RelativeLayout btn = (RelativeLayout)view;	
    	ContactService contactService = (ContactService)btn.getTag();
    	Log.v(HPSAConstants.HPSA_LOG_TAG, "contactService.ServiceName is: " + contactService.ServiceName);
		TitoDroid.getInstance().queueItemBeaconAsync(
		        "YOUR_TITO_BEACON_ID",
		        "Action", 
		        "", 
		        contactService.ServiceName.replaceAll(" ", ""));
    	contactService.Run(context);   	
    }
}
