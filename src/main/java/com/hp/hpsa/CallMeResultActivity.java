/*
 * Creates a call-back support case and shows its result. onCreate starts a worker thread running
 * GetSfdcRunnable. That runnable starts a second thread for getCaseInformation, polls until the
 * request reports back, fails or LoadingTimeout passes, then posts message 1 or 0 to updateUI.
 * GetDataHandlerCallback handles that message on the main thread: on success it fills in the wait
 * time, case number and device details, and on failure it shows CommonDialogFragment; it sends a
 * report with the elapsed time. saleforceCase, isReturnBack and queryTime are shared by both
 * threads and the handler, and Back and Up read saleforceCase to decide whether to prompt before
 * leaving.
 */
package com.hp.hpsa;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hp.hpsa.Common.IDialogClickListener;
import com.hp.hpsa.Common.ProductInformation;
import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.SpinProgressDialog;
import com.hp.hpsa.Common.TestMode;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Common.WebService;
import com.hp.hpsa.Contact.SaleforceCase;
import com.hp.hpsa.Customers.Customer;
import com.hp.hpsa.Customers.CustomerUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Cancelling the spinner finishes the screen through OnProgressDialogCancelled, and dismissing the
 * error dialog finishes it through onNegativeButtonClick.
 */
public class CallMeResultActivity extends BaseActivity implements SpinProgressDialog.ProgressDialogCancelListener,
        IDialogClickListener {

    private Handler updateUI;
    private SpinProgressDialog progressDialog;
    private TextView tvWaitTime;
    private TextView tvCaseNumber;
    /**
     * Written by the request thread in getCaseInformation and stays null when no reply parses. It
     * is non-null whenever a JSON reply parsed, even one whose ReturnMessage is not "Success", so
     * Back and Up prompt in that case too.
     */
    private SaleforceCase saleforceCase = null;
    /**
     * Holds the start timestamp from onCreate until handleMessage turns it into elapsed
     * milliseconds, e.g. start 1000 and message at 4200 gives 3200.
     */
    private long queryTime;
    private GetSfdcRunnable getSfdcData;
    private String incomingChannelString;
    /**
     * Raw reply from the proxy, or "failed" when it was empty or did not parse.
     */
    String response;
    /**
     * Static, so a test-mode replacement made in getCaseInformation stays in effect for later
     * instances in the same process.
     */
    private static String URL = "https://case-proxy.example/SfdcProxy/SfdcCaseCreate";
    private TextView tvProductName;
    private TextView tvSerialNumber;
    private TextView tvProductNumber;
    private TextView tvAndroidVersion;
    private String title;
    /**
     * Set only when the request thread ends with a parsed case. Being volatile and written after
     * saleforceCase, it lets the polling loop see both the flag and the case.
     */
    volatile boolean isReturnBack;
    /**
     * Milliseconds; the loop polls in 100 ms steps, so at most 200 sleeps.
     */
    private int LoadingTimeout = 20000;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        queryTime = System.currentTimeMillis();
        setContentView(R.layout.activity_callme_result);

        progressDialog = new SpinProgressDialog(this);
        this.tvWaitTime = (TextView) findViewById(R.id.tvtCallMeWaitTime);
        this.tvCaseNumber = (TextView) findViewById(R.id.tvCallMeCaseNumber);
        this.tvProductName = (TextView) findViewById(R.id.tvProductNameValue);
        this.tvSerialNumber = (TextView) findViewById(R.id.tvSerialNumberValue);
        this.tvProductNumber = (TextView) findViewById(R.id.tvProductNumberValue);
        this.tvAndroidVersion = (TextView) findViewById(R.id.tvAndroidVersionValue);

        // Created on the main thread, so it uses the main looper and the callback can touch views.
        this.updateUI = new Handler(new GetDataHandlerCallback());

        this.getSfdcData = new GetSfdcRunnable();

        this.incomingChannelString = getIntent().getStringExtra("incomingchannel");

        title = getIntent().getStringExtra("Title");
        if (title != null && !TextUtils.isEmpty(title)) {
            this.setTitle(title);
        }

        // Without a connection no request is made and only NoConnectionFragment is shown.
        if (Utils.IsInternetConnected()) {
            Thread createCaseThread = new Thread(this.getSfdcData);
            // The posted result cannot be handled until onCreate returns and frees the main
            // thread, so the spinner is always shown before the handler dismisses it.
            progressDialog.showDialog();
            createCaseThread.start();
        } else {
            NoConnectionFragment frag = new NoConnectionFragment();
            Bundle args = new Bundle();
            args.putInt("NO_CONNECTION_DESCRIPTION", R.string.contact_option_connection);
            frag.setArguments(args);
            frag.show(getFragmentManager(), "NO_CONNECTION_FRAGMENT_TAG");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;

        // Once a case exists, Back is consumed. The user sees the case number and leaves only
        // through OK, which opens ContactOptionsActivity and closes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && saleforceCase != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(TextUtils.isEmpty(title) ? getString(R.string.string_callme_title) : title)
                    .setMessage(
                            String.format(getString(R.string.string_record_case_number_hint),
                                    Utils.formatCasenumber(saleforceCase.CaseNumber)))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(CallMeResultActivity.this, ContactOptionsActivity.class));
                            finish();
                        }

                    }).show();

            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The Up button gives the same case-number prompt as Back, but navigates up instead of
        // opening the contact options. Without a case, Up navigates as usual.
        if (item.getItemId() == android.R.id.home && saleforceCase != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(TextUtils.isEmpty(title) ? getString(R.string.string_callme_title) : title)
                    .setMessage(
                            String.format(getString(R.string.string_record_case_number_hint),
                                    Utils.formatCasenumber(saleforceCase.CaseNumber)))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NavUtils.navigateUpFromSameTask(CallMeResultActivity.this);
                            finish();
                        }
                    }).show();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Runs on the request thread and blocks on the network. Builds the request map, posts it
     * through WebService and parses the reply into saleforceCase.
     */
    private void getCaseInformation() {
        String locale = Utils.GetMappedLocale(Locale.getDefault().toString());
        Customer customer = CustomerUtils.GetCustomer();

        Map<String, Object> jobj = new HashMap<String, Object>();

        jobj.put("email", customer.Email);
        jobj.put("callBack", "1");

        // Convert the current local time to UTC
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        // The Calendar keeps its local zone, so the fields are shifted by hand. E.g. local 14:30
        // with zoneOffset 3600000 and dstOffset 3600000 becomes 12:30, which the literal 'Z' then
        // labels as UTC.
        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        jobj.put("utcDateTimetoCallTZ", (String) DateFormat.format("yyyy'-'MM'-'dd'T'kk':'mm':'ss'Z'", cal));

        if (!TextUtils.isEmpty(locale)) {
            // Keeps the text before the first hyphen, e.g. "en-US" gives "en"; with no hyphen the
            // whole string is sent.
            jobj.put("language", locale.split("-")[0]);
        }

        String currentLocation = HPSystemInfo.GetCurrentLocationCode();
        jobj.put("country", currentLocation);

        SharedPreferences preferences = Utils.GetDefaultSharedPreferences();

        // If encoding threw, the fields after the failing one would be left out. UTF-8 is a
        // charset every Java platform must support.
        try {
            jobj.put("firstName", URLEncoder.encode(customer.FirstName, "UTF-8"));
            jobj.put("lastName", URLEncoder.encode(customer.LastName, "UTF-8"));
            jobj.put("phone", URLEncoder.encode(customer.Phone, "UTF-8"));
            jobj.put(
                    "description",
                    URLEncoder.encode(
                            preferences.getString("PREFS_CUSTOMER_DESCRIPTION", "").toString(),
                            "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        jobj.put("product", HPSystemInfo.getProductNumber());

        ProductInformation pi = ProductInformationUtil.ProductInformation;
        if (pi != null) {
            jobj.put("serialNumber", pi.SerialNumber);
            // "4T" is used both when product information is missing and when its code is empty;
            // serialNumber is only sent when product information exists.
            jobj.put("pl", TextUtils.isEmpty(pi.ProductLineCode) ? "4T" : pi.ProductLineCode);
        } else {
            // default product line
            jobj.put("pl", "4T");
        }

        jobj.put("incomingChannel", this.incomingChannelString);

        if (TestMode.IsTestMode()) {
            URL = TestMode.GetSFDCProxyUrl();
        }

        try {
            WebService ws = new WebService(URL, 10, 10);
            // Any exception leaves response at its previous value, initially null, which the check
            // below turns into "failed".
            response = ws.webInvoke("", jobj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(response)) {
            response = "failed";
        } else {
            try {
                Gson gson = new Gson();
                // On a parse exception the assignment never happens, so saleforceCase keeps its
                // previous value.
                saleforceCase = gson.fromJson(response, SaleforceCase.class);
            } catch (Exception e) {
                response = "failed";
            }
        }
    }

    @Override
    public void OnProgressDialogCancelled() {
        finish();
    }

    /**
     * Each of the four labels falls back to string_unknown when its value is empty.
     */
    private void fillSystemInfo() {
        String productName = HPSystemInfo.getCurrentProductName();
        if (!TextUtils.isEmpty(productName)) {
            this.tvProductName.setText(productName);
        } else {
            this.tvProductName.setText(this.getResources().getString(R.string.string_unknown));
        }

        if (!TextUtils.isEmpty(HPSystemInfo.SerialNumber)) {
            this.tvSerialNumber.setText(HPSystemInfo.SerialNumber);
        } else {
            this.tvSerialNumber.setText(this.getResources().getString(R.string.string_unknown));
        }

        String productNumber = HPSystemInfo.getProductNumber();
        if (!TextUtils.isEmpty(productNumber)) {
            this.tvProductNumber.setText(productNumber);
        } else {
            this.tvProductNumber.setText(this.getResources().getString(R.string.string_unknown));
        }

        if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) {
            this.tvAndroidVersion.setText(Build.VERSION.RELEASE);
        } else {
            this.tvAndroidVersion.setText(this.getResources().getString(R.string.string_unknown));
        }
    }

    @Override
    public void onPositiveButtonClick(String dialog) {

    }

    @Override
    public void onNegativeButtonClick(String dialog) {
        this.finish();
    }

    class GetDataHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            progressDialog.dismissDialog();

            // The runnable posts a single message, so this conversion from start time to duration
            // happens once.
            queryTime = System.currentTimeMillis() - queryTime;
            Log.v("HPSA", "Callme queryTime is: " + queryTime);

            // Message 1 is posted only when a case parsed and its ReturnMessage is "Success".
            if (msg.what == 1) {
                findViewById(R.id.CallMeResultLayout).setVisibility(View.VISIBLE);

                if (saleforceCase != null) {
                    if (saleforceCase.Estimated_Wait_Time != null) {
                        // The wait time is truncated toward zero, e.g. "12.7" shows as 12.
                        tvWaitTime.setText(String.format(getString(R.string.string_callme_result_waittime),
                                (int) Float.parseFloat(saleforceCase.Estimated_Wait_Time)));
                    }

                    if (saleforceCase.CaseNumber != null) {
                        tvCaseNumber.setText(Utils.formatCasenumber(saleforceCase.CaseNumber));

                        // Device details and the cleared description depend on a case number. The
                        // report below is still sent without one.
                        fillSystemInfo();

                        SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("PREFS_CUSTOMER_DESCRIPTION", "");
                        editor.commit();
                    }

                    Utils.SendIISReportTask report = new Utils.SendIISReportTask(CallMeResultActivity.this,
                            "6", "1",
                            String.valueOf(queryTime));
                    report.execute("");
                }
            } else {
                FragmentManager fm = getFragmentManager();
                CommonDialogFragment dlgFragment = CommonDialogFragment.newInstance(
                        "PROBLEM_BEFORE_START_SESSION", R.string.sorry_error,
                        R.string.chat_session_connection_not_established, R.string.try_again_or_other_option);
                // A screen closed by cancelling the spinner shows no error dialog.
                if (!isFinishing()) {
                    dlgFragment.show(fm, "dialog");
                }

                // A failure report needs a ReturnMessage, so a timeout or an empty reply sends no
                // report.
                if (saleforceCase != null && saleforceCase.ReturnMessage != null) {
                    try {
                        Utils.SendIISReportTask report = new Utils.SendIISReportTask(CallMeResultActivity.this,
                                "6", "0",
                                String.valueOf(queryTime), URLEncoder.encode(saleforceCase.ReturnMessage, "UTF-8"));
                        report.execute("");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }

    }

    // Requests the case on a worker thread and waits for the result or the timeout
    class GetSfdcRunnable implements Runnable {
        /**
         * Set when the request thread ends without a case, which ends the wait early instead of
         * running out the timeout.
         */
        volatile boolean isKilled = false;

        @Override
        public void run() {
            int timeout = LoadingTimeout;
            int timeWaited = 0;

            Thread t = new Thread() {
                @Override
                public void run() {
                    // This thread is not stopped when the wait ends, so it can still set
                    // saleforceCase after message 0 has been posted.
                    getCaseInformation();
                    if (saleforceCase != null) {
                        isReturnBack = true;
                    } else {
                        isKilled = true;
                    }
                }
            };

            t.start();

            try {
                // Stops at the first of: case arrived, LoadingTimeout reached, or request failed.
                while ((!isReturnBack) && (timeWaited < timeout) && (!isKilled)) {
                    Thread.sleep(100);
                    timeWaited += 100;
                }
            } catch (InterruptedException e) {
                Log.d("HPSA", e.getMessage());
            } finally {
                // Runs after an interrupt as well, so a message is always posted. Example: a reply
                // with ReturnMessage "Error" after 3 s sets isReturnBack, but the "Success" check
                // still sends 0.
                if ((timeWaited >= timeout && !isKilled) || saleforceCase == null
                        || !"Success".equals(saleforceCase.ReturnMessage) || !isReturnBack) {
                    updateUI.sendEmptyMessage(0);
                } else {
                    updateUI.sendEmptyMessage(1);
                }
            }
        }
    };

}
