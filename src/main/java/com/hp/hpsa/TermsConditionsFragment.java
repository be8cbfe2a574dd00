/*
 * Builds the terms dialog from R.layout.fragment_terms inside an AlertDialog. The layout's
 * Continue button only dismisses it, and onDismiss then reports the close to the host activity.
 */
package com.hp.hpsa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.hp.hpsa.Common.IDialogClickListener;

/**
 * Dialog that shows the terms and conditions of the contact forms, with a Continue button. A
 * hosting IDialogClickListener is told about every close with the tag TERMS_CONDITIONS_DIALOG.
 */
public class TermsConditionsFragment extends DialogFragment {

	public static TermsConditionsFragment newInstance() {
		return new TermsConditionsFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_terms, null);
		v.findViewById(R.id.terms_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.terms_and_conditions)
				.setView(v)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// This runs on every dismissal, whether by Continue or by cancelling. A detached fragment
		// has no activity, so then no host is told.
		if (getActivity() instanceof IDialogClickListener)
			((IDialogClickListener) getActivity()).onNegativeButtonClick(IDialogClickListener.TERMS_CONDITIONS_DIALOG);
	}
}
