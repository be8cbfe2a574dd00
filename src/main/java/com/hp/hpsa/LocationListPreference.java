/*
 * Shows the location list as a single-choice dialog and applies a pick at once. Choosing a row
 * sets the current location through HPSystemInfo, queues a beacon that names the new location
 * code, and closes the dialog as if it had been confirmed. The row checked on opening is the one
 * picked earlier in this preference's life, or else the row whose code matches the saved
 * CURRENT_LOCATION_CODE.
 */
package com.hp.hpsa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.metrics.tito.TitoDroid;

import java.util.ArrayList;

public class LocationListPreference extends ListPreference {

	/**
	 * Reloaded from Utils each time the dialog is built, so the click handler reads from the same
	 * list the adapter shows.
	 */
	private ArrayList<LocationInfo> locationInfoList = new ArrayList<LocationInfo>();
    /**
     * Stays -1 until a row is picked in this preference's lifetime. After that it wins over the
     * saved code when the dialog is opened again.
     */
    private int selectedLocationIndex = -1;

	
	public LocationListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	  // Stays -1 when nothing matches, so no row is checked.
	  int indexInLocationList = -1;
      
      locationInfoList = Utils.GetLocationInfoList();
      
      //If one select a new location in this session 
      if(selectedLocationIndex!=-1){
    	  indexInLocationList = selectedLocationIndex;
      }else{
    	  //Get the selected location code from sharedpreferences
    	  String locationCode = Utils.GetDefaultSharedPreferences().getString("CURRENT_LOCATION_CODE", "");
    	  if (locationInfoList!= null && (!TextUtils.isEmpty(locationCode))){
              for(int i = 0; i<locationInfoList.size();i++){
               // Codes compare case-insensitively, so a saved "us" checks an entry coded "US".
               if((locationCode.equalsIgnoreCase(locationInfoList.get(i).getLocationCode()))){
                indexInLocationList = i;
                break;
               }
              }
          }
      }
      final ArrayAdapter<LocationInfo> adapter = new ArrayAdapter<LocationInfo>(getContext(), R.layout.singlechoice_listitem_layout, locationInfoList);
   
      builder.setSingleChoiceItems(adapter, indexInLocationList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// ArrayAdapter returns an item's position as its id, so this equals which.
            	selectedLocationIndex = (int) adapter.getItemId(which);
            	
            	LocationInfo locationInfo = locationInfoList.get(selectedLocationIndex);
            	if(locationInfo!=null){
            	  //Set the current location
            	  HPSystemInfo.SetCurrentLocation(locationInfo);
            	  TitoDroid.getInstance().queueItemBeaconAsync("YOUR_TITO_BEACON_ID", "Action", "", "New_location_" + HPSystemInfo.GetCurrentLocationCode());
            	}
            	
            	// Reporting a positive-button click lets ListPreference treat the dialog as
            	// confirmed when it closes.
            	LocationListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);  
            	dialog.dismiss();
            }
        });
      // No OK button is shown, because a row click already confirms the choice.
      builder.setPositiveButton(null, null);    
    } 
}
