/*
 * Final thank-you screen shown after the report is sent, with one focused Exit button that
 * finishes the activity.
 */
package com.hp.hpsa;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ProductNotDetectedGratitudeFragment extends Fragment{
     
	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_product_not_detected_gratitude, container, false);  
	   
	     Button exitbutton = (Button)v.findViewById(R.id.exitButton_gratitude);
		    
		    // Register the onClick listener
		    exitbutton.setOnClickListener(buttonClickListener);
		    // Focus starts on Exit because it is the only action on this screen.
		    exitbutton.requestFocus();
	     
	 return v;
	 }
    
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        // Closes the whole activity, not just this fragment, so nothing further runs after this
        // screen.
        getActivity().finish();  
        }
     
    };
    
	
}
