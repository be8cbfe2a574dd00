/*
 * Shows a ProgressDialog whose content is a frame-animated spinner layout, built on an Activity or
 * on a Fragment's activity. showDialog creates a new dialog only when none is showing, and
 * dismissDialog dismisses it and drops the reference. Pressing back cancels it and notifies the
 * owner if the owner implements ProgressDialogCancelListener.
 */
package com.hp.hpsa.Common;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import com.hp.hpsa.R;

/**
 * Display custom animated progress dialog
 * Note that the context passed in to construct the dialog is always the current object
 *
 */
public class SpinProgressDialog {

    /**
     * Implemented by the owner passed to the constructor so it learns when the user cancels the
     * dialog.
     */
    public interface ProgressDialogCancelListener {
        public void OnProgressDialogCancelled();
    }

    // UI
    private ProgressDialog customProgressDialog = null;

    // Misc
    private Context context = null;
    /**
     * The owner is kept both to resolve the context and to find the cancel listener when the
     * dialog is cancelled.
     */
    private Object mDialogParentInstance;

    /**
     * Only Activity and Fragment owners set a context. A Fragment's activity is read here, once,
     * so the fragment should already be attached when this runs.
     */
    public SpinProgressDialog(Object dialogParentInstance) {
        mDialogParentInstance = dialogParentInstance;

        if (mDialogParentInstance instanceof Activity) {
            context = ((Activity) dialogParentInstance);
        } else if (mDialogParentInstance instanceof Fragment) {
            context = ((Fragment) dialogParentInstance).getActivity();
        }
    }

    public boolean isShowing() {
        return customProgressDialog != null && customProgressDialog.isShowing();
    }

    // Show custom progress dialog
    public void showDialog() {
        // A dialog that was closed elsewhere but not released here is replaced by a new one.
        if (customProgressDialog == null || !customProgressDialog.isShowing()) {
            customProgressDialog = ProgressDialog.show(context, null, null);

            // Setting the content view after show replaces the default progress layout with the
            // animation layout.
            customProgressDialog.setContentView(R.layout.wait_animation_layout);
            customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            // Back cancels the dialog, while taps outside it do not.
            customProgressDialog.setCancelable(true);
            customProgressDialog.setCanceledOnTouchOutside(false);
            customProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ProgressDialogCancelListener progressDialogCancelListener = mDialogParentInstance instanceof ProgressDialogCancelListener
                            ? (ProgressDialogCancelListener) mDialogParentInstance : null;
                    if (progressDialogCancelListener != null) {
                        progressDialogCancelListener.OnProgressDialogCancelled();
                    }
                }
            });

            ImageView background = (ImageView) customProgressDialog.findViewById(R.id.imageBackground);
            // The background of imageBackground must be an AnimationDrawable for this cast to
            // work; start runs its frames.
            AnimationDrawable frameAnimation = (AnimationDrawable) background.getBackground();
            frameAnimation.start();
        }
    }

    // Dismiss custom progress dialog
    public void dismissDialog() {
        if (customProgressDialog != null) {
            customProgressDialog.dismiss();
            // Dropping the reference makes isShowing return false and lets showDialog build a
            // fresh dialog.
            customProgressDialog = null;
        }
    }
}
