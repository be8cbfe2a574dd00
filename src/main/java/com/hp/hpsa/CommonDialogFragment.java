/*
 * Builds a reusable alert dialog with an optional title, up to two lines of text and a single
 * Close button, all configured through its argument Bundle. newInstance packs string resource ids
 * and a type string into the arguments. onCreateDialog reads them back, hides any empty line and
 * focuses Close when the dialog is shown. Every dismissal reports the type to a host activity that
 * implements IDialogClickListener.
 */
package com.hp.hpsa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hp.hpsa.Common.IDialogClickListener;

public class CommonDialogFragment extends DialogFragment {
    /**
     * Read from the arguments in onCreateDialog and passed to the host in onDismiss, so hosts can
     * tell dialogs apart.
     */
    String type;

    /**
     * The ids are string resource ids. -1 for descriptionId2 hides the second line, and -1 for
     * titleId leaves the title empty.
     */
    static public CommonDialogFragment newInstance(String dialogType, int titleId, int descriptionId,
            int descriptionId2) {
        CommonDialogFragment frag = new CommonDialogFragment();
        Bundle args = new Bundle();
        args.putInt("COMMON_DIALOG_DESCRIPTION", descriptionId);
        args.putInt("COMMON_DIALOG_DESCRIPTION2", descriptionId2);
        args.putInt("COMMON_DIALOG_TITLE", titleId);
        args.putString("COMMON_DIALOG_TYPE", dialogType);
        frag.setArguments(args);
        return frag;
    }

    static public CommonDialogFragment newInstance(String dialogType, int titleId, int descriptionId) {
        // Passes -1 so the second line is hidden.
        return newInstance(dialogType, titleId, descriptionId, -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Unlike the title and second line, the first description has no -1 check, so its id must
        // name a real string.
        String firstString = getString(bundle.getInt("COMMON_DIALOG_DESCRIPTION"));
        int secondId = bundle.getInt("COMMON_DIALOG_DESCRIPTION2");
        String secondString = "";

        if (secondId != -1) {
            secondString = getString(secondId);
        }

        int titleId = bundle.getInt("COMMON_DIALOG_TITLE");
        String title = "";
        if (titleId != -1) {
            title = getString(bundle.getInt("COMMON_DIALOG_TITLE"));
        }

        // Kept in a field so onDismiss can pass it to the host.
        type = bundle.getString("COMMON_DIALOG_TYPE", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null root because the AlertDialog supplies the parent.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.common_dialog, null);

        builder.setView(view).setTitle(title)

        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling also dismisses the dialog, which runs onDismiss; the host is notified
                // from there only, once.
                CommonDialogFragment.this.getDialog().cancel();
            }
        });

        TextView textView1 = (TextView) view.findViewById(R.id.txtLine1);
        if (!TextUtils.isEmpty(firstString)) {
            textView1.setText(firstString);
        } else {
            textView1.setVisibility(View.GONE);
        }

        TextView textView2 = (TextView) view.findViewById(R.id.txtLine2);
        if (!TextUtils.isEmpty(secondString)) {
            textView2.setText(secondString);
        } else {
            textView2.setVisibility(View.GONE);
        }

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Dialog buttons exist only once the dialog is shown, which is why focus is
                // requested from the show listener.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setFocusable(true);
                b.requestFocus();
            }
        });

        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal: Close, Back or a touch outside. Hosts that do not implement
        // the interface are left alone.
        if (getActivity() instanceof IDialogClickListener) {
            ((IDialogClickListener) getActivity()).onNegativeButtonClick(type);
        }
    }
}
