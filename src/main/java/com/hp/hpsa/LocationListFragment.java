/*
 * Single-choice dialog listing the locations from Utils.GetLocationInfoList(), with the stored
 * current location pre-selected. Picking an entry makes it the current location through
 * HPSystemInfo and, when a parent id came in the arguments, tells the host activity through
 * LocationSelectDialogListener; any tap then closes the dialog. The host must implement that
 * interface, since onAttach casts to it and throws otherwise.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import java.util.ArrayList;

public class LocationListFragment extends DialogFragment {
    public interface LocationSelectDialogListener {
        /**
         * parentId is the value the fragment received as LOCATION_DIALOG_PARENT_ID; location is
         * the picked entry's name, not its code.
         */
        public abstract void OnLocationSelected(int parentId, String location);
    }

    private ArrayList<LocationInfo> locationInfoList;
    private LocationSelectDialogListener locationSelectDialogListener;
    private int dialogParentId;

    public LocationListFragment() {
        locationInfoList = new ArrayList<LocationInfo>();
        // -1 means no parent id, and it suppresses the listener call.
        dialogParentId = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt gives 0 when the key is absent, so arguments without it enable the
            // callback with parent id 0; only missing arguments keep -1.
            dialogParentId = bundle.getInt("LOCATION_DIALOG_PARENT_ID");
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            locationSelectDialogListener = (LocationSelectDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LocationSelectDialogListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int currentIndex = -1;
        locationInfoList = Utils.GetLocationInfoList();
        String currentLocationCode = Utils.GetDefaultSharedPreferences().getString("CURRENT_LOCATION_CODE", "");
        if (locationInfoList != null && !TextUtils.isEmpty(currentLocationCode)) {
            // The loop does not stop at a match, so with duplicate codes (compared
            // case-insensitively) the last one is checked; -1 leaves no item checked, as when no
            // code is stored.
            for (int i = 0; i < locationInfoList.size(); i++) {
                if (currentLocationCode.equalsIgnoreCase(locationInfoList.get(i).getLocationCode())) {
                    currentIndex = i;
                }
            }
        }

        // ArrayAdapter shows each LocationInfo through its toString(); the list field was replaced
        // just above, so the click handler reads the same list the adapter shows.
        final ArrayAdapter<LocationInfo> adapter = new ArrayAdapter<LocationInfo>(getActivity(), R.layout.singlechoice_listitem_layout, locationInfoList);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setSingleChoiceItems(adapter, currentIndex, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ArrayAdapter returns the position as the item id, so index equals which.
                        int index = (int) adapter.getItemId(which);
                        if (index >= 0) {
                            LocationInfo locationInfo = locationInfoList.get(index);
                            if (locationInfo != null) {
                                HPSystemInfo.SetCurrentLocation(locationInfo);
                                if ((locationSelectDialogListener != null) && (dialogParentId != -1)) {
                                    locationSelectDialogListener.OnLocationSelected(dialogParentId, locationInfo.getLocationName());
                                }
                            }
                        }
                        // The dialog closes after every tap, whether or not an entry was applied.
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.locationsettingsaction)
                .setPositiveButton(null, null)
                .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }
}
