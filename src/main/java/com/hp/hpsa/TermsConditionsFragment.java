package com.hp.hpsa;

import android.app.DialogFragment;

/**
 * Terms and conditions dialog. (Bare until the call HP issue gives it its content.)
 */
public class TermsConditionsFragment extends DialogFragment {
	public static TermsConditionsFragment newInstance() {
		return new TermsConditionsFragment();
	}
}
