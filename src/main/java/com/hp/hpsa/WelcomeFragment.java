/*
 * Runs the first-run welcome screen. It shows the serial number, a location picker, a privacy link
 * and Exit and Agree buttons. Agree stays disabled until the location code matches an entry in the
 * location list. The code comes first from the stored preference, then from cached customer data,
 * and finally from the customer record read in a background LocationListAsyncTask when
 * CustomerUtils.IsOOBEProgramInstalled is true. The instance is retained, so that task and
 * locationCode survive activity recreation, while the wait dialog and location list are static and
 * shared. Agree stores SEND_DATA_SETTING as true and replaces this fragment with
 * DashboardFragment.
 */
package com.hp.hpsa;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.Common.SpinProgressDialog;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Customers.Customer;
import com.hp.hpsa.Customers.CustomerUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.metrics.tito.TitoDroid;

import java.util.ArrayList;

public class WelcomeFragment extends Fragment implements SpinProgressDialog.ProgressDialogCancelListener {

    private TextView locationTextView;
    private TextView privacyLinkTextView;
    private Button agreeButton;
    private LocationListAsyncTask getLocationListAsyncTask;
    /**
     * Static, yet rebuilt in every onCreateView with this fragment as its cancel listener.
     * onDetach, the task and the retained-view path all use the latest one.
     */
    private static SpinProgressDialog waitDialog;
    /**
     * Static; written by onCreateView and again by the background task.
     */
    private static ArrayList<LocationInfo> locationInfoList;
    /**
     * Empty means no location is known yet. The background task and SetLocationText both overwrite
     * it.
     */
    private String locationCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it getLocationListAsyncTask, across activity recreation.
        // onCreateView then runs again and may find the task still running.
        setRetainInstance(true);

        String name = "WelcomeFragment";
        // Queues a beacon recording that this screen was opened.
        TitoDroid.getInstance().queueItemBeaconAsync("bf2b720e-87c2-4e35-b8ed-97060a2b19ef", "Activity", "", name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        waitDialog = new SpinProgressDialog(this);

        locationTextView = (TextView) view.findViewById(R.id.txtLocation_welcome);
        locationTextView.setOnClickListener(buttonClickListener);

        privacyLinkTextView = (TextView) view.findViewById(R.id.txtPrivacyLink);

        TextView serialTextView = (TextView) view.findViewById(R.id.txtSerialNumber_welcome);
        // A null or empty serial number is shown as the "unknown" string.
        if (!TextUtils.isEmpty(HPSystemInfo.SerialNumber)) {
            serialTextView.setText(HPSystemInfo.SerialNumber);
        } else {
            serialTextView.setText(this.getResources().getString(R.string.string_unknown));
        }

        Button exitButton = (Button) view.findViewById(R.id.welcomeExitButton);
        agreeButton = (Button) view.findViewById(R.id.welcomeAgreeButton);
        exitButton.setOnClickListener(buttonClickListener);
        agreeButton.setOnClickListener(buttonClickListener);

        // try to get last location from preference first.
        locationCode = Utils.GetDefaultSharedPreferences().getString("CURRENT_LOCATION_CODE", "");

        // if location is null then try to get it from the cached customer data
        if (TextUtils.isEmpty(locationCode) && CustomerUtils.IsCustomerDataCached()) {
            Customer customer = CustomerUtils.GetCustomer();
            if (customer != null) {
                locationCode = customer.CountryCode;
            }
        }

        // one time header workflow and demo workflow have different location ui behaviour.
        if (TextUtils.isEmpty(locationCode) && !CustomerUtils.IsOOBEProgramInstalled()) {
            // if locationCode is null and not one time header workflow, default to select country and disable button.
            locationTextView.setText(getResources().getString(R.string.locationsettingsaction));
            agreeButton.setEnabled(false);
        }

        SetPrivacyLinkUrl();
        // Loaded synchronously here as well as in the task, so a known code can be matched without
        // starting the task at all.
        locationInfoList = Utils.GetLocationInfoList();
        // if location code is set and the location list is available, try to match it here
        if (!TextUtils.isEmpty(locationCode)) {
            if (locationInfoList != null && !locationInfoList.isEmpty()) {
                // find match location, if find set it, else disable button
                boolean matchFound = false;
                for (int i = 0; i < locationInfoList.size(); ++i) {
                    if (locationCode.equalsIgnoreCase(locationInfoList.get(i).getLocationCode())) {
                        matchFound = true;
                        if (locationTextView != null) {
                            locationTextView.setText(locationInfoList.get(i).getLocationName());
                            locationTextView.setTextColor(getResources().getColor(R.color.hpblack));
                            break;
                        }
                    }
                }
                if (!matchFound) {
                    //find location fail, default to select and disable button
                    locationTextView.setText(getResources().getString(R.string.locationsettingsaction));
                    agreeButton.setEnabled(false);
                }

                // With a known code and a non-empty list, the method returns here whether or not a
                // match was found, so no task starts.
                return view;
            }
        }

        // With no task yet, one is started. A finished task is replaced, because an AsyncTask can
        // execute only once. A task still running from before recreation only gets the dialog
        // shown again, and only if the location text is still empty.
        if (getLocationListAsyncTask == null) {
            getLocationListAsyncTask = new LocationListAsyncTask(this);
            getLocationListAsyncTask.execute("");
        } else {
            if (getLocationListAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                getLocationListAsyncTask = new LocationListAsyncTask(this);
                getLocationListAsyncTask.execute("");
            } else if (TextUtils.isEmpty(locationTextView.getText())) {
                // check if location is null or empty before showing the progress dialog
                waitDialog.showDialog();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        agreeButton.requestFocus();
        // Rebuilds the privacy link on every resume.
        SetPrivacyLinkUrl();
        super.onResume();
    }

    @Override
    public void onDetach() {
        // Closes the shared static dialog so it does not stay open once the fragment leaves its
        // activity.
        waitDialog.dismissDialog();
        super.onDetach();
    }

    /**
     * Any location text set here enables Agree and moves focus to it, and the picked code is kept
     * for a location load still running. Nothing is set before the view exists.
     */
    public void SetLocationText(String locationText) {
        if (locationTextView != null) {
            // The code comes from HPSystemInfo, not from locationText, so it reflects the current
            // location reported at the time of the call rather than the displayed name.
            locationCode = HPSystemInfo.GetCurrentLocationCode();
            locationTextView.setText(locationText);
            locationTextView.setTextColor(getResources().getColor(R.color.hpblack));
            if (agreeButton != null) {
                agreeButton.setEnabled(true);
                agreeButton.requestFocus();
            }
        }
    }

    /**
     * Set URL for privacy link
     */
    public void SetPrivacyLinkUrl() {
        // The link text is an HTML anchor around the privacy statement string. The key listener
        // lets a D-pad or keyboard open it: on key down of DPAD_CENTER or ENTER it starts a view
        // intent for the same URL and consumes the event. Other keys return false so default
        // handling continues.
        final String privacyLinkUrl = Utils.GetRedirectionUrl("hpprivacy");
        if (privacyLinkTextView != null) {
            String text = "<a href=" + privacyLinkUrl + ">" + getResources().getString(R.string.privacy_statement)
                    + "</a>";
            privacyLinkTextView.setText(Html.fromHtml(text));
            privacyLinkTextView.setMovementMethod(LinkMovementMethod.getInstance()); // need for make link clickable
            privacyLinkTextView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER: {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyLinkUrl));
                            startActivity(intent);
                            return true;
                        }
                        default:
                            break;
                        }
                    }
                    return false;
                }
            });;

        }
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves all three views and dispatches on view id.
            switch (v.getId()) {
            case R.id.txtLocation_welcome: {
                locationTextView.requestFocus();
                LocationListFragment locationListFragment = new LocationListFragment();
                Bundle bundle = new Bundle();
                // The welcome layout id is passed under LOCATION_DIALOG_PARENT_ID to the location
                // list dialog.
                bundle.putInt("LOCATION_DIALOG_PARENT_ID", R.layout.fragment_welcome);
                locationListFragment.setArguments(bundle);
                locationListFragment.show(getFragmentManager(), "LOCATION_LIST_FRAGMENT_TAG");
                break;
            }
            case R.id.welcomeExitButton: {
                getActivity().finish();
                break;
            }
            case R.id.welcomeAgreeButton: {
                // Enable send data once the user agrees
                SharedPreferences sharedPref = Utils.GetDefaultSharedPreferences();
                SharedPreferences.Editor editor = sharedPref.edit();
                // commit() writes synchronously, so the setting is stored before the dashboard
                // replaces this fragment.
                editor.putBoolean("SEND_DATA_SETTING", true);
                editor.commit();

                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new DashboardFragment(), "DASHBOARD_FRAGMENT_TAG")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * A non-static inner class: besides parentFragment, it reads and writes the outer
     * locationCode, locationInfoList and waitDialog directly.
     */
    private class LocationListAsyncTask extends AsyncTask<String, Void, String> {

        private WelcomeFragment parentFragment;

        public LocationListAsyncTask(WelcomeFragment fragment) {
            attach(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled()) {
                // The dialog is shown only when a code is already known, or when the program check
                // is true and no customer data is cached. In other cases the user is expected to
                // pick a location, so no wait is shown.
                if (!TextUtils.isEmpty(locationCode)
                        || (CustomerUtils.IsOOBEProgramInstalled() && !CustomerUtils.IsCustomerDataCached())) {
                    // If location is not null or one-time-header workflow then show progress dialog
                    waitDialog.showDialog();
                }
                super.onPreExecute();
            }
        }

        public void attach(WelcomeFragment fragment) {
            parentFragment = fragment;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so this Handler posts the UI update to that
            // thread's queue, where it runs after the current message finishes.
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (parentFragment != null) {
                        SetPrivacyLinkUrl();
                        // The same rules as onCreateView apply. An empty code gives the select
                        // prompt with Agree disabled, a matched code shows the location name, and
                        // an unmatched code falls back to the prompt.
                        if (TextUtils.isEmpty(locationCode) && parentFragment.locationTextView != null) {
                            parentFragment.locationTextView.setText(getResources().getString(
                                    R.string.locationsettingsaction));
                            parentFragment.agreeButton.setEnabled(false);
                        } else {
                            // Location is not null, try to match it and change text or disable button.
                            if (!TextUtils.isEmpty(locationCode) && locationInfoList != null
                                    && !locationInfoList.isEmpty()) {
                                boolean matchFound = false;
                                for (int i = 0; i < locationInfoList.size(); ++i) {
                                    if (locationCode.equalsIgnoreCase(locationInfoList.get(i).getLocationCode())) {
                                        matchFound = true;
                                        if (parentFragment.locationTextView != null) {
                                            parentFragment.locationTextView.setText(locationInfoList.get(i)
                                                    .getLocationName());
                                            parentFragment.locationTextView.setTextColor(getResources().getColor(
                                                    R.color.hpblack));
                                            break;
                                        }
                                    }
                                }
                                if (!matchFound) {
                                    // if no match found set text to select and disable button.
                                    parentFragment.locationTextView.setText(getResources().getString(
                                            R.string.locationsettingsaction));
                                    parentFragment.agreeButton.setEnabled(false);
                                }
                            }
                        }

                        // Dismissed on every path inside the runnable, matched or not.
                        waitDialog.dismissDialog();
                    }
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            // Reloads the location list off the main thread. The returned empty string is never
            // read by onPostExecute.
            locationInfoList = Utils.GetLocationInfoList();
            // In the one time header workflow the customer is not null but location may be null.
            // If location is null and in one time header workflow, get location code from OOBE customer.
            // If location is null and not one time header workflow, we will show select country default with button disable.
            if (TextUtils.isEmpty(locationCode) && CustomerUtils.IsOOBEProgramInstalled()) {
                Log.d("HPSA", "locationcode is null, try to use the location from oobe");
                Customer customer = CustomerUtils.GetCustomer();
                if (customer != null) {
                    locationCode = customer.CountryCode;
                }
            }

            return new String();
        }
    }

    /**
     * @see com.hp.hpsa.Common.SpinProgressDialog.ProgressDialogCancelListener#OnProgressDialogCancelled()
     */
    @Override
    public void OnProgressDialogCancelled() {
        // cancel get location list task
        if (getLocationListAsyncTask != null) {
            // cancel(true) stops onPostExecute from running for this task, and then the host
            // activity is finished.
            getLocationListAsyncTask.cancel(true);
        }
        //exit
        getActivity().finish();
    }
}
