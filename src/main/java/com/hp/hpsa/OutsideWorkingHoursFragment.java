/*
 * Shows an alert explaining that support is outside its hours, with a caller-supplied description
 * and one Close button that takes focus. The description travels in the fragment arguments, so it
 * survives the fragment being recreated. On any dismissal, the host activity gets the tag
 * DIALOG_OUTSIDE_WORKING_HOURS if it implements IDialogClickListener.
 */
package com.hp.hpsa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hp.hpsa.Common.IDialogClickListener;

public class OutsideWorkingHoursFragment extends DialogFragment {
	
	
	/**
	 * Create instances through this factory. onCreateDialog reads its arguments without a null
	 * check, and only this method sets them.
	 */
	public static OutsideWorkingHoursFragment newInstance(String workingHoursDescription) {
		OutsideWorkingHoursFragment f = new OutsideWorkingHoursFragment();

        Bundle args = new Bundle();
        args.putString("OUTSIDE_WORKING_HOURS_DESCRIPTION", workingHoursDescription);
        f.setArguments(args);

        return f;
    }

    
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		  // A missing key gives an empty alert text instead of null.
		  String workingHoursDescription = getArguments().getString("OUTSIDE_WORKING_HOURS_DESCRIPTION", "");
		
		  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
           final AlertDialog alertDialog;
		    LayoutInflater inflater = getActivity().getLayoutInflater();

		    View v = inflater.inflate(R.layout.outside_working_hours, null);
		    builder.setView(v)
		           .setTitle(getResources().getString(R.string.outside_of_hours_of_operation))
		           	  // Add action buttons
		           .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                           // Cancelling also dismisses and runs onDismiss; the activity is notified
                           // from there only, once.
                           getDialog().cancel();
                       }
                   });
		    
		    TextView txtWorkingHoursAlert = (TextView)v.findViewById(R.id.txtWorkingHoursAlert);
		    // The text is set even when empty, so the view keeps its place in the layout, unlike
		    // the no-connection dialog.
		    txtWorkingHoursAlert.setText(workingHoursDescription);
		   
		    
			alertDialog = builder.create();
		    // The Close button exists only once the dialog is shown, so focus is requested from
		    // onShow.
		    alertDialog.setOnShowListener(new DialogInterface.OnShowListener(){
				@Override
				public void onShow(DialogInterface dialog) {
					Button btnClose = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					btnClose.setFocusable(true);
					btnClose.requestFocus();
				}
          });
		  
		    return alertDialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// This is the only place the activity is told. Close, Back and touches outside all arrive
		// here through dismissal.
		if(getActivity() instanceof IDialogClickListener)
			((IDialogClickListener)getActivity()).onNegativeButtonClick("DIALOG_OUTSIDE_WORKING_HOURS");
	}
}
