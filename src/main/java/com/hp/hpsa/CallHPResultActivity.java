/*
 * Creates a support case on a remote service, then shows its case number with device details and
 * call instructions. onCreate starts GetSfdcRunnable on a worker thread. That thread starts a
 * second thread, which builds and posts the request in getCaseInformation, and then polls every
 * 100 ms until a reply arrives, a failure flag is set or the 20-second limit passes. The worker
 * sends updateUI message 1 for success or 0 otherwise. GetDataHandlerCallback then runs on the
 * main thread, dismisses the progress dialog, fills the result layout or shows an error, and sends
 * a report. saleforceCase, isReturnBack and queryTime are shared across these threads, and once
 * saleforceCase is set, Back and Up show a case-number reminder before leaving.
 */
package com.hp.hpsa;

import android.app.AlertDialog;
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

public class CallHPResultActivity extends BaseActivity implements
		SpinProgressDialog.ProgressDialogCancelListener, IDialogClickListener {
	private SaleforceCase saleforceCase = null;
	String response;

	private Handler updateUI;
	/**
	 * Limit in milliseconds for the polling loop in GetSfdcRunnable; with 100 ms steps, 20000
	 * allows up to 200 checks.
	 */
	private int LoadingTimeout = 20000;
	/**
	 * Static and reassigned in test mode by getCaseInformation, so a test-mode address stays in
	 * effect for later instances in the same process.
	 */
	private static String URL = "https://sfdcproxy.example/SfdcProxy/SfdcCaseCreate";
	private TextView tvCallHPDesc;
	private TextView tvCaseNumber;
	private TextView tvProductName;
	private TextView tvSerialNumber;
	private TextView tvProductNumber;
	private TextView tvAndroidVersion;
	private TextView tvCallHPFee;
	private TextView tvCallHPCallNumber;
	private SpinProgressDialog progressDialog;
	private GetSfdcRunnable getSfdcData;
	private boolean isDialogShowing;
	/**
	 * Volatile because the request thread sets it and the polling thread reads it.
	 */
	volatile boolean isReturnBack;
	private String incomingChannelString;
	private String title;
	/**
	 * Holds the start timestamp from onCreate until handleMessage replaces it with the elapsed
	 * milliseconds.
	 */
	private long queryTime;

	private String workingHoursGroup;
	private String exclusionGroup;
	private String zone;
	private String workingHours;

	private String callNumberString;
	private String whFeeString;
	private String whDescString;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		queryTime = System.currentTimeMillis();
		progressDialog = new SpinProgressDialog(this);

		setContentView(R.layout.activity_callhp_result);
		isDialogShowing = false;
		tvCallHPFee = (TextView) findViewById(R.id.textView_callme_fee);
		tvCallHPDesc = (TextView) findViewById(R.id.tvCallMeSupportHours);
		tvCallHPCallNumber = (TextView) findViewById(R.id.tvCallHPCallNumber);
		tvCaseNumber = (TextView) findViewById(R.id.tvCallMeCaseNumber);

		tvProductName = (TextView) findViewById(R.id.tvProductNameValue);
		tvSerialNumber = (TextView) findViewById(R.id.tvSerialNumberValue);
		tvProductNumber = (TextView) findViewById(R.id.tvProductNumberValue);
		tvAndroidVersion = (TextView) findViewById(R.id.tvAndroidVersionValue);

		// The Handler is created on the main thread, so messages sent from worker threads run
		// GetDataHandlerCallback there and may touch views.
		updateUI = new Handler(new GetDataHandlerCallback());

		getSfdcData = new GetSfdcRunnable();

		incomingChannelString = this.getIntent().getStringExtra(
				"incomingchannel");

		// Set the page title if available
		title = this.getIntent().getStringExtra("Title");

		if (title != null && !TextUtils.isEmpty(title)) {
			setTitle(title);
		}

		// Without a connection no request is made and the progress dialog never appears; a dialog
		// fragment explains instead.
		if (Utils.IsInternetConnected()) {
			Thread createCaseThread = new Thread(getSfdcData);
			// The dialog is shown before the thread starts, so the dismiss in handleMessage always
			// follows this show.
			progressDialog.showDialog();
			createCaseThread.start();

		} else {
			NoConnectionFragment frag = new NoConnectionFragment();
			Bundle args = new Bundle();
			args.putInt("NO_CONNECTION_DESCRIPTION",
					R.string.contact_option_connection);
			frag.setArguments(args);
			frag.show(getFragmentManager(),
					"NO_CONNECTION_FRAGMENT_TAG");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Handle incoming intent

		Intent intent = getIntent();
		workingHoursGroup = intent
				.getStringExtra("WORKING_HOURS_GROUP");
		exclusionGroup = intent
				.getStringExtra("WORKNG_HOURS_EXCLUSTION_GROUP");
		zone = intent.getStringExtra("WORKING_HOURS_ZONE");
		workingHours = intent.getStringExtra("WORKING_HOURS");

		callNumberString = intent.getStringExtra("whPhone");
		whFeeString = intent.getStringExtra("whFee");
		whDescString = intent.getStringExtra("whDesc");

		this.tvCallHPCallNumber.setText(callNumberString);
		// The fee line is hidden when the extra is missing or contains only whitespace.
		if (null == whFeeString || TextUtils.isEmpty(whFeeString.trim()))
			tvCallHPFee.setVisibility(View.GONE);
		else
			this.tvCallHPFee.setText(whFeeString);

		this.tvCallHPDesc.setText(whDescString);

	}

	class GetDataHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			// Turns the start timestamp into elapsed time, e.g. a start at 1000 and a message at
			// 4500 gives 3500 ms; each worker run sends exactly one message, so this runs once.
			queryTime = System.currentTimeMillis() - queryTime;
			Log.v("HPSA","CallHP queryTime is: "+queryTime);
			progressDialog.dismissDialog();

			// Message 1 is sent only when a reply produced a case with a non-empty case number.
			if (msg.what == 1) {
				// the request is valid
				findViewById(R.id.CallMeResultLayout).setVisibility(
						View.VISIBLE);
				tvCaseNumber.setText(Utils
						.formatCasenumber(saleforceCase.CaseNumber));

				fillSystemInfo();

				// clear the temporary locally stored Description after cased is
				// created successfully.
				SharedPreferences preferences = Utils
						.GetDefaultSharedPreferences();
				// commit writes synchronously; emptying the stored description means the next case
				// starts without the old text.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("PREFS_CUSTOMER_DESCRIPTION", "");
				editor.commit();

				// The success report carries "1" and the elapsed milliseconds; the failure path
				// below sends "0" plus the URL-encoded return message.
				Utils.SendIISReportTask report = new Utils.SendIISReportTask(
						CallHPResultActivity.this,"3","1",String.valueOf(queryTime));
				report.execute("");

			} else {
				// A screen closed by cancelling the progress dialog shows no error dialog.
				if (!isFinishing())
					CommonDialogFragment.newInstance(
							"PROBLEM_BEFORE_START_SESSION",
							R.string.sorry_error,
							R.string.chat_session_connection_not_established,
							R.string.try_again_or_other_option).show(
							getFragmentManager(), "dialog");

				// A failure report goes out only when a reply was parsed into a case carrying a
				// ReturnMessage; network or parse failures send no report.
				if (saleforceCase != null && saleforceCase.ReturnMessage != null)
				{
					try {
						Utils.SendIISReportTask report = new Utils.SendIISReportTask(
								CallHPResultActivity.this,"3","0",String.valueOf(queryTime), java.net.URLEncoder.encode(saleforceCase.ReturnMessage, "UTF-8"));
						report.execute("");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				isDialogShowing = true;
			}

			return true;
		}
	}

	class GetSfdcRunnable implements Runnable {
		/**
		 * Volatile; the request thread sets it when no case object was produced, which ends the
		 * polling early.
		 */
		volatile boolean isKilled = false;

		public void run() {
			int timeout = LoadingTimeout;
			int waited = 0;

			// The request runs on its own thread so that this thread can enforce the timeout by
			// polling; the request thread is not stopped at the timeout and may still set
			// saleforceCase afterwards.
			Thread getSFDCResponse = new Thread() {
				@Override
				public void run() {
					getCaseInformation();
					if (saleforceCase != null) {
						isReturnBack = true;
					} else {
						isKilled = true;
					}
				}
			};
			getSFDCResponse.start();
			try {
				// Ends on a reply, on a failure, or once waited reaches the limit, e.g. after 200
				// sleeps of 100 ms for 20000.
				while ((!isReturnBack && waited < timeout) && !isKilled) {
					Thread.sleep(100);
					waited += 100;
				}
			} catch (InterruptedException e) {
				Log.d("HPSA", e.getMessage());
			} finally {
				// Worked example: a reply after 3 s with a case number gives waited 3000 < 20000
				// and isReturnBack true, so message 1 is sent; a parsed case with an empty
				// CaseNumber, or a timeout before the reply, sends 0.
				if ((waited < timeout || isKilled)
						&& saleforceCase != null
						&& saleforceCase.CaseNumber != null
						&& !TextUtils.isEmpty(saleforceCase.CaseNumber)
						&& isReturnBack) {
					updateUI.sendEmptyMessage(1);
				} else {
					updateUI.sendEmptyMessage(0);
				}
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;

		// Once a case exists, Back shows a reminder of its number. The activity returns to
		// ContactOptionsActivity and finishes only when OK is pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK && saleforceCase != null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog
					.setTitle(TextUtils.isEmpty(title) ? getString(R.string.string_callhp_title)
							: title)
					.setMessage(
							String.format(
									getString(R.string.string_record_case_number_hint),
									Utils.formatCasenumber(saleforceCase.CaseNumber)))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent i = new Intent(
											CallHPResultActivity.this,
											ContactOptionsActivity.class);
									startActivity(i);
									finish();
								}
							}).show();
			result = true;
		} else {
			// Other keys, and Back before any case exists, use the default handling.
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;

		// Handle navigation item in the action bar; without a case, Up navigates as usual
		if (item.getItemId() == android.R.id.home && saleforceCase != null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog
					.setTitle(TextUtils.isEmpty(title) ? getString(R.string.string_callhp_title)
							: title)
					.setMessage(
							String.format(
									getString(R.string.string_record_case_number_hint),
									Utils.formatCasenumber(saleforceCase.CaseNumber)))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// finish this activity
									NavUtils.navigateUpFromSameTask(CallHPResultActivity.this);
									// finish runs after the Up navigation so this screen is
									// removed from the back stack.
									finish();
								}
							}).show();
			retVal = true;
		} else {
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	/**
	 * Collects the request fields into a map, URL-encoding the free-text ones, and posts it
	 * through WebService. It leaves the raw reply in response and the Gson-parsed result in
	 * saleforceCase; an empty reply or a parse error sets response to "failed", and saleforceCase
	 * is not assigned.
	 */
	private void getCaseInformation() {
		String locale = Utils.GetMappedLocale(Locale.getDefault()
				.toString());
		Customer customer = CustomerUtils.GetCustomer();
		Map<String, Object> jobj = new HashMap<String, Object>();
		jobj.put("email", customer.Email);
		jobj.put("callBack", "0");

		// Get utc time
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
		int dstOffset = cal.get(Calendar.DST_OFFSET);
		// Subtracting the zone and DST offsets turns local time into UTC, e.g. at a zone of +2 h
		// with 1 h DST the offsets sum to 10800000 ms, so 15:00 local becomes 12:00.
		cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));

		// Get format string
		String dateFormatString = (String) DateFormat.format(
				"yyyy'-'MM'-'dd'T'kk':'mm':'ss'Z'", cal);
		jobj.put("utcDateTimetoCallTZ", dateFormatString);

		if (!TextUtils.isEmpty(locale)) {
			// Sends only the language part, e.g. "fr-CA" gives "fr".
			jobj.put("language", locale.split("-")[0]);
		}
		String currentLocation = HPSystemInfo.GetCurrentLocationCode();
		jobj.put("country", currentLocation);
		SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
		try {
			// In the US or Canada the phone is sent only when its trimmed value matches
			// isDivisionPattern; otherwise an empty phone is sent.
			if (Utils.isUSorCA()) {
				if (customer.Phone != null
						&& Utils.isDivisionPattern(customer.Phone.trim())) {
					jobj.put("phone",
							java.net.URLEncoder.encode(customer.Phone, "UTF-8"));
				} else {
					jobj.put("phone", "");
				}

			} else {
				jobj.put("phone",
						java.net.URLEncoder.encode(customer.Phone, "UTF-8"));
			}

			jobj.put("firstName",
					java.net.URLEncoder.encode(customer.FirstName, "UTF-8"));
			jobj.put("lastName",
					java.net.URLEncoder.encode(customer.LastName, "UTF-8"));
			jobj.put(
					"description",
					java.net.URLEncoder.encode(
							preferences.getString(
									"PREFS_CUSTOMER_DESCRIPTION", "")
									.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		jobj.put("product", HPSystemInfo.getProductNumber());
		ProductInformation pi = ProductInformationUtil.ProductInformation;
		if (pi != null) {
			jobj.put("serialNumber", pi.SerialNumber);
			// "4T" is used for pl when product information is missing or has no product line code.
			jobj.put("pl", (TextUtils.isEmpty(pi.ProductLineCode)) ? "4T"
					: pi.ProductLineCode);
		} else {
			jobj.put("pl", "4T");
		}

		jobj.put("incomingChannel", incomingChannelString);

		// Test mode replaces the static address before the request is built.
		if (TestMode.IsTestMode()) {
			URL = TestMode.GetSFDCProxyUrl();
		}
		WebService ws = null;
		try {
			ws = new WebService(URL, 10, 10);

			response = ws.webInvoke("", jobj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty reply, including one left by an exception above, is marked "failed";
		// saleforceCase then stays null, so the request thread sets isKilled.
		if (TextUtils.isEmpty(response)) {
			response = "failed";
		} else {
			try {
				Gson gson = new Gson();
				saleforceCase = gson.fromJson(response, SaleforceCase.class);
			} catch (Exception e) {
				response = "failed";
			}
		}
	}

	@Override
	public void onPositiveButtonClick(String dialog) {

	}

	@Override
	public void onNegativeButtonClick(String dialog) {
		// The negative button of dialogs shown through IDialogClickListener closes this screen.
		this.finish();
	}

	@Override
	public void OnProgressDialogCancelled() {
		// Cancelling the progress dialog finishes the activity; when the worker's message arrives
		// later, isFinishing suppresses the error dialog.
		finish();
	}

	/**
	 * Fills the four device fields and shows the "unknown" string for any value that is null or
	 * empty.
	 */
	private void fillSystemInfo() {
		String productName = HPSystemInfo.getCurrentProductName();

		if (!TextUtils.isEmpty(productName)) {
			tvProductName.setText(productName);
		} else {
			tvProductName.setText(getResources().getString(
					R.string.string_unknown));
		}

		if (!TextUtils.isEmpty(HPSystemInfo.SerialNumber)) {
			tvSerialNumber.setText(HPSystemInfo.SerialNumber);
		} else {
			tvSerialNumber.setText(getResources().getString(
					R.string.string_unknown));
		}

		String productNumber = HPSystemInfo.getProductNumber();
		if (!TextUtils.isEmpty(productNumber)) {
			tvProductNumber.setText(productNumber);
		} else {
			tvProductNumber.setText(getResources().getString(
					R.string.string_unknown));
		}

		if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) {
			tvAndroidVersion.setText(Build.VERSION.RELEASE);
		} else {
			tvAndroidVersion.setText(getResources().getString(
					R.string.string_unknown));
		}
	}

}
