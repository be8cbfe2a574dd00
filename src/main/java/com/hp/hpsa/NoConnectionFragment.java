/*
 * Builds the no-network alert: a title, an optional description sentence, and one Close button
 * that takes focus when the dialog shows. However the dialog goes away, onDismiss passes the tag
 * DIALOG_NO_CONNECTION_ to the host activity, if that activity implements IDialogClickListener.
 */
package com.hp.hpsa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hp.hpsa.Common.IDialogClickListener;

public class NoConnectionFragment extends DialogFragment {
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {    	
    	String noConnDescription = null;
        
    	// Arguments are optional. When present, the description comes as a string resource id
    	// under NO_CONNECTION_DESCRIPTION and is resolved here.
    	Bundle args = getArguments();
        if (args != null) {
         noConnDescription = getString(args.getInt("NO_CONNECTION_DESCRIPTION"));
        }
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
       final AlertDialog alertDialog;
       
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.no_network_connection,  null);
        builder.setView(v)
        .setTitle(R.string.no_network_connection)
     // Add action buttons
        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   // Cancelling also dismisses, which runs onDismiss; the activity is notified
                   // from there only, once.
                   getDialog().cancel();
               }
           });  
        
        TextView txtSentence1 = (TextView)v.findViewById(R.id.txtSentence1);
      
        // With no description, the sentence view is removed from the layout instead of being left
        // as a blank line.
        if(!TextUtils.isEmpty(noConnDescription)){
        	txtSentence1.setText(noConnDescription);
        }else{
        	txtSentence1.setVisibility(View.GONE);
        }
         
          alertDialog = builder.create();
          // Focus is set in onShow because AlertDialog builds its buttons only when the dialog is
          // shown. Before that, getButton would have nothing to return.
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
 		
 		// Runs after Close, Back or any other dismissal. An activity that does not implement the
 		// listener gets no callback.
 		if(getActivity() instanceof IDialogClickListener)
 			((IDialogClickListener)getActivity()).onNegativeButtonClick("DIALOG_NO_CONNECTION_");
 	}

}
