/*
 * Collects a customer's name, email and problem description, creates a support case through a web
 * service, then launches an external chat app with session parameters built from that case and the
 * form. On creation, GetWorkingHoursRunnable fetches chat options in the background and posts to
 * GetOpenStatusDataHandlerCallback, which reveals the form only when the first option reports
 * open. Pressing start validates the form, saves the customer and runs GetDataRunnable. That
 * runnable fetches options again, calls getCaseInformation on a worker thread and polls shared
 * volatile fields until they are set or time out, then posts 0 or 1 to GetDataHandlerCallback. On
 * 1, launch builds the query string from chatOptions and saleforceCase. onStop and onResume save
 * and restore the form fields between visits.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hp.hpsa.Common.IDialogClickListener;
import com.hp.hpsa.Common.ProductInformation;
import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.SpinProgressDialog;
import com.hp.hpsa.Common.TestMode;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Common.WebService;
import com.hp.hpsa.Contact.ChatContactOptions;
import com.hp.hpsa.Contact.ContactUtils;
import com.hp.hpsa.Contact.SaleforceCase;
import com.hp.hpsa.Customers.Customer;
import com.hp.hpsa.Customers.CustomerUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.metrics.tito.TitoDroid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Serves as its own spinner cancel listener, so cancelling either progress dialog finishes the
 * screen. It is also its own dialog click listener, which finishes the screen on the negative
 * button of three dialog types.
 */
public class InstantChatActivity extends BaseActivity implements SpinProgressDialog.ProgressDialogCancelListener, IDialogClickListener{

	/**
	 * Keys under which launch puts, on the external app's launch intent, the ampersand-joined
	 * session parameters and the Intent built by getIntentToStartWhenRescueDisconnected.
	 */
	protected static final String EXTRA_SESSION_PARAMS = "com.lmi.rescue.EXTRA_SESSION_PARAMS";
	protected static final String EXTRA_DISCONNECTED_INTENT = "com.lmi.rescue.EXTRA_DISCONNECTED_INTENT";

	EditText etFirstName;
	EditText etLastName;
	EditText etEmail;
	EditText etDescription;
	Button btnStart;
	/**
	 * Holds the start time in milliseconds once the case request begins. GetDataHandlerCallback
	 * replaces it with the elapsed time, which is then logged, reported on failure and put on the
	 * disconnect Intent.
	 */
	private long queryTime;
	Handler updateUI;
	GetDataRunnable getData;
	SpinProgressDialog progressDialog;
	/**
	 * Written by getCaseInformation on a worker thread and polled by GetDataRunnable: empty means
	 * pending, "failed" means failure, and anything else is the raw reply.
	 */
	volatile String response;
	/**
	 * Stays empty while the options lookup is pending or after it succeeds; becomes "failed" when
	 * the lookup returns null.
	 */
	volatile String chatOptionResponse;
	/**
	 * Options loaded by GetDataRunnable's worker thread; launch reads the first item's queue and
	 * company values from it.
	 */
	ChatContactOptions chatOptions;
	/**
	 * Used only for the open-status check made at creation, kept apart from chatOptions so the two
	 * fetches never overwrite each other.
	 */
	private ChatContactOptions chatOptionsGetWorkingHour;
	/**
	 * Parsed case reply; once non-null it alone ends GetDataRunnable's poll loop, and launch and
	 * the disconnect Intent read its number and Id.
	 */
	volatile SaleforceCase saleforceCase;
	/**
	 * Set when the terms dialog or an error dialog is shown; onResume then hides the keyboard and
	 * moves focus to btnFakeFocus, and onNegativeButtonClick clears it.
	 */
	boolean isDialogShowing;
	/**
	 * Filled from the launching intent in onResume and passed to ContactUtils for the
	 * working-hours checks before a case is created.
	 */
	String workingHoursGroup, exclusionGroup, zone, workingHours;
	/**
	 * Milliseconds; with 100 ms sleeps per poll, 200000 allows up to 2000 polls, about 200
	 * seconds, in both runnables.
	 */
	int LoadingTimeout = 200000;
	Context mContext;
	private String incomingChannelString;
	TextView txtDisclaimer;
	/**
	 * Receives focus so that no text field keeps the soft keyboard up.
	 */
	Button btnFakeFocus;
	CheckBox cbDisclaimer;
	private GetWorkingHoursRunnable getWorkingHourOpenStatusData;
	private Handler updateUIWorkingHour;
	private SpinProgressDialog checkWorkingHourProgressDialog;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
		// The checkbox label is captured before the framework restores view state and put back
		// afterwards, so restored state can change the checked state but not the label.
		cbDisclaimer = (CheckBox)findViewById(R.id.rbDisclaimer);
		CharSequence orig = cbDisclaimer.getText();
		super.onRestoreInstanceState(savedInstanceState);
		cbDisclaimer.setText(orig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Two separate spinners, one for the working-hours check at creation and one for case
		// creation, so dismissing one never affects the other.
		progressDialog = new SpinProgressDialog(this);
		checkWorkingHourProgressDialog = new SpinProgressDialog(this);
		this.setContentView(R.layout.activity_instant_chat);
		this.isDialogShowing = false;
		mContext = this;

		// May be null; getCaseInformation then sends "hpsaChat" as the incoming channel.
		incomingChannelString = getIntent().getStringExtra("incomingChannel");
		etFirstName = (EditText) findViewById(R.id.tbxFirstName);
		etLastName = (EditText) findViewById(R.id.tbxLastName);
		etEmail = (EditText) findViewById(R.id.tbxEmail);
		etDescription = (EditText) findViewById(R.id.tbxDescription);
		cbDisclaimer = (CheckBox) findViewById(R.id.rbDisclaimer);
		txtDisclaimer = (TextView) findViewById(R.id.txtDisclaimer);
		Button txtPrivacy = (Button) findViewById(R.id.btnViewItems);
		btnFakeFocus = (Button) findViewById(R.id.btnFakeFocus);
		
		btnStart = (Button) findViewById(R.id.btnStartChat);
		// Stays disabled until updateStartButtonState or the disclaimer listener finds every
		// required field filled.
		btnStart.setEnabled(false);
		 
		// Both Handlers are built on the main thread, so sendEmptyMessage calls from the worker
		// threads run the callbacks on the UI thread.
		updateUI = new Handler(new GetDataHandlerCallback());
		getData = new GetDataRunnable();
		updateUIWorkingHour = new Handler(
				new GetOpenStatusDataHandlerCallback());
		getWorkingHourOpenStatusData = new GetWorkingHoursRunnable();
		// The open-status check runs only with a connection; offline, the no-connection dialog is
		// shown and no check is made.
		if (Utils.IsInternetConnected()) {
			checkWorkingHourProgressDialog.showDialog();
			Thread getWorkingHoursOpenStatusDataThread = new Thread(
					getWorkingHourOpenStatusData);
			getWorkingHoursOpenStatusDataThread.start();
		} else {
			// no connection error
			NoConnectionFragment frag = new NoConnectionFragment();
			Bundle b = new Bundle();
			b.putInt("NO_CONNECTION_DESCRIPTION",
					R.string.contact_option_connection);
			frag.setArguments(b);
			frag.show(getFragmentManager(), "NO_CONNECTION_FRAGMENT_TAG");
		}
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TitoDroid.getInstance().queueItemBeaconAsync("<TITO_APP_ID>", "Action", "", "StartChat");
			

				// Moves focus off every text field onto the start button and closes the soft
				// keyboard before the form is checked.
				InstantChatActivity.this.etDescription.clearFocus();
				// Every use of etFirstName is null-guarded, so the screen also works with a layout
				// lacking that field, and the required-field checks then skip it.
				if (etFirstName != null)
				{
					InstantChatActivity.this.etFirstName.clearFocus();
				}
				InstantChatActivity.this.etLastName.clearFocus();
				InstantChatActivity.this.etEmail.clearFocus();
				InstantChatActivity.this.btnStart.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						InstantChatActivity.this.etDescription
								.getWindowToken(), 0);

				if (validateInputInformation()) {
					Customer customer = CustomerUtils.GetCustomer();
					if (etFirstName != null)
					{
						customer.FirstName = InstantChatActivity.this.etFirstName.getText()
						.toString();	
					}
					customer.LastName = InstantChatActivity.this.etLastName
							.getText().toString();
					customer.Email = InstantChatActivity.this.etEmail.getText()
							.toString();

					// Must come before the thread starts, because getCaseInformation and launch
					// read the customer back through CustomerUtils instead of the fields.
					CustomerUtils.SaveCustomer(customer);

					if (Utils.IsInternetConnected()) {
						Thread getDataThread = new Thread(getData);
						progressDialog.showDialog();
						getDataThread.start();
						queryTime = System.currentTimeMillis();
					} else {
						// no transfer ability
						NoConnectionFragment frag = new NoConnectionFragment();
						Bundle b = new Bundle();
						b.putInt("NO_CONNECTION_DESCRIPTION",
								R.string.contact_option_connection);
						frag.setArguments(b);
						frag.show(getFragmentManager(),
								"NO_CONNECTION_FRAGMENT_TAG");
					}
				}
			}
		});

		// Keeps only letters, digits and space characters of the inserted text; the returned
		// string replaces it, so pasting "Ann-Marie!" inserts "AnnMarie".
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				StringBuilder result = new StringBuilder();
				for (int i = start; i < end; i++) {
					if (Character.isLetterOrDigit(source.charAt(i))
							|| Character.isSpaceChar(source.charAt(i))) {
						result.append(source.charAt(i));
					}
				}
				return result.toString();
			}
		};

		// Drops square brackets from inserted description text, so typing "a[b]" leaves "ab".
		InputFilter desFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				StringBuilder result = new StringBuilder();
				for (int i = start; i < end; i++) {
					if (source.charAt(i) != '[' && source.charAt(i) != ']') {
						result.append(source.charAt(i));
					}
				}
				return result.toString();
			}
		};
		
		// Every edit in any field recomputes whether the start button may be enabled.
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				updateStartButtonState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		};
		
		// Maximum character counts enforced by LengthFilter; the five locales below get 20, 30 and
		// 150 instead.
		int firstNameLength = 40;
		int lastNameLength = 80;
		int descriptionLength = 200;
		
		// Shorter input limits for CJK and Thai locales
		String locale = Utils.GetMappedLocale(Locale.getDefault().toString());
		// The mapped locale must equal one of these five tags, ignoring case, for the shorter
		// limits to apply.
		if(locale.equalsIgnoreCase("zh-CN") || locale.equalsIgnoreCase("zh-TW")
				|| locale.equalsIgnoreCase("ja-JP") || locale.equalsIgnoreCase("th-TH") || locale.equalsIgnoreCase("ko-KR"))
		{
			firstNameLength = 20;
			lastNameLength = 30;
			descriptionLength = 150;
		}

		InputFilter[] firstNameFilterArray;
		// Filters run in array order, so the character filter strips first and the length limit
		// counts only what remains.
		firstNameFilterArray = new InputFilter[] {filter, new InputFilter.LengthFilter(firstNameLength) };
		if (etFirstName != null)
		{
			etFirstName.setFilters(firstNameFilterArray);
			etFirstName.addTextChangedListener(watcher);
		}
		
		InputFilter[] lastNameFilterArray;
		lastNameFilterArray = new InputFilter[] {filter, new InputFilter.LengthFilter(lastNameLength) };
		etLastName.setFilters(lastNameFilterArray);
		etLastName.addTextChangedListener(watcher);

		InputFilter[] emailFilterArray;
		emailFilterArray = new InputFilter[] {
				new InputFilter.LengthFilter(80) };
		etEmail.setFilters(emailFilterArray);
		etEmail.addTextChangedListener(watcher);

		InputFilter[] descriptionFilterArray;
		descriptionFilterArray = new InputFilter[]{
				new InputFilter.LengthFilter(descriptionLength), desFilter };
		etDescription.setFilters(descriptionFilterArray);
		etDescription.addTextChangedListener(watcher);

		// Tapping the disclaimer text toggles the checkbox, which fires the listener below.
		txtDisclaimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cbDisclaimer.setChecked(!cbDisclaimer.isChecked());
			}
		});

		// Repeats updateStartButtonState's test. Names and description must be non-blank after
		// trimming, while the email only needs to be non-empty; for example, a description of "
		// " keeps the button disabled.
		cbDisclaimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				TitoDroid.getInstance().queueItemBeaconAsync("<TITO_APP_ID>", "Action", "", "Disclaimer");

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						InstantChatActivity.this.etDescription
								.getWindowToken(), 0);
				InstantChatActivity.this.btnFakeFocus.requestFocus();
				if (etFirstName != null)
				{
					if (TextUtils.isEmpty(etFirstName.getText())
							|| TextUtils.isEmpty(etLastName.getText())
							|| TextUtils.isEmpty(etEmail.getText())
							|| TextUtils.isEmpty(etDescription.getText())
							|| TextUtils.isEmpty(etFirstName.getText().toString().trim())
							|| TextUtils.isEmpty(etLastName.getText().toString().trim())
							|| TextUtils.isEmpty(etDescription.getText().toString().trim())
							|| !InstantChatActivity.this.cbDisclaimer.isChecked()) {
						InstantChatActivity.this.btnStart.setEnabled(false);
					} else {
						InstantChatActivity.this.btnStart.setEnabled(true);
					}
				}
				else
				{
					if (TextUtils.isEmpty(etLastName.getText())
							|| TextUtils.isEmpty(etEmail.getText())
							|| TextUtils.isEmpty(etDescription.getText())
							|| TextUtils.isEmpty(etLastName.getText().toString().trim())
							|| TextUtils.isEmpty(etDescription.getText().toString().trim())
							|| !InstantChatActivity.this.cbDisclaimer.isChecked()) {
						InstantChatActivity.this.btnStart.setEnabled(false);
					} else {
						InstantChatActivity.this.btnStart.setEnabled(true);
					}
				}
			}
		});

		// Shows the terms dialog and marks a dialog as showing so that onResume keeps the keyboard
		// hidden.
		txtPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TitoDroid.getInstance().queueItemBeaconAsync("<TITO_APP_ID>", "Action", "", "ButtonPrivacy");
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						InstantChatActivity.this.etDescription
								.getWindowToken(), 0);
				InstantChatActivity.this.btnStart.requestFocus();
				TermsConditionsFragment.newInstance().show(((Activity)v.getContext()).getFragmentManager(), "dialog");
				isDialogShowing = true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only non-empty saved values are written back, so a blank saved field never wipes text
		// already in the form; the description always comes from preferences, with "" as the
		// default.
		Customer customer = CustomerUtils.GetCustomer();
		if (etFirstName != null && !TextUtils.isEmpty(customer.FirstName)) {
			etFirstName
					.setText(customer.FirstName, TextView.BufferType.EDITABLE);
		}
		if (!TextUtils.isEmpty(customer.LastName)) {
			etLastName.setText(customer.LastName, TextView.BufferType.EDITABLE);
		}
		if (!TextUtils.isEmpty(customer.Email)) {
			etEmail.setText(customer.Email, TextView.BufferType.EDITABLE);
		}

		SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
		etDescription.setText(preferences.getString(
				"PREFS_CUSTOMER_DESCRIPTION", ""));

		// Focus goes to the first empty field in the order first name, last name, email; when all
		// three are filled, it goes to the description with the cursor at its end.
		if (etFirstName != null && TextUtils.isEmpty(etFirstName.getText().toString()))
		{
			etFirstName.requestFocus();
		}
		else
		{
			if (TextUtils.isEmpty(etLastName.getText().toString()))
			{
				etLastName.requestFocus();
			}
			else
			{
				if(TextUtils.isEmpty(etEmail.getText().toString()))
				{
					etEmail.requestFocus();
				}
				else
				{
					etDescription.requestFocus();
					etDescription.setSelection(etDescription.getText().length());
				}
			}
		}

		// The working-hours extras are read on every resume and are used by
		// validateInputInformation and the outside-hours dialog.
		Intent intent = getIntent();
		workingHoursGroup = intent.getStringExtra("WORKING_HOURS_GROUP");
		exclusionGroup = intent.getStringExtra("WORKNG_HOURS_EXCLUSTION_GROUP");
		zone = intent.getStringExtra("WORKING_HOURS_ZONE");
		workingHours = intent.getStringExtra("WORKING_HOURS");
		boolean needInternet = intent.getBooleanExtra("INTERNET_NEEDED", false);
		
		if (isDialogShowing) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					InstantChatActivity.this.etDescription
							.getWindowToken(), 0);
			btnFakeFocus.requestFocus();
		}
		
		// Finishes when the caller required a connection and none exists, and separately when
		// ContactUtils reports that the current time is outside working hours.
		if (needInternet && !Utils.IsInternetConnected()) {
			finish();
		}
		
		if (!ContactUtils.getInWorkingHours(zone, workingHoursGroup, exclusionGroup))
		{
			finish();
		}
	}

	@Override
	protected void onStop() {
		// Saves names and email through CustomerUtils and the description under
		// PREFS_CUSTOMER_DESCRIPTION, the same key onResume reads; commit writes synchronously
		// before returning.
		super.onStop();

		Customer customer = CustomerUtils.GetCustomer();

		if (etFirstName != null)
		{
			customer.FirstName = etFirstName.getText().toString();
		}

		customer.LastName = etLastName.getText().toString();
		customer.Email = etEmail.getText().toString();

		CustomerUtils.SaveCustomer(customer);

		SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("PREFS_CUSTOMER_DESCRIPTION",
				etDescription.getText().toString());
		editor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Enables start only when every required field holds non-blank text and the disclaimer is
	 * checked; the names and description are trimmed but the email is not, matching the checkbox
	 * listener.
	 */
	private void updateStartButtonState()
	{

		if (etFirstName != null)
		{
			if (TextUtils.isEmpty(etFirstName.getText())
					|| TextUtils.isEmpty(etLastName.getText())
					|| TextUtils.isEmpty(etEmail.getText())
					|| TextUtils.isEmpty(etDescription.getText())
					|| TextUtils.isEmpty(etFirstName.getText().toString().trim())
					|| TextUtils.isEmpty(etLastName.getText().toString().trim())
					|| TextUtils.isEmpty(etDescription.getText().toString().trim())
					|| !cbDisclaimer.isChecked()) {
				btnStart.setEnabled(false);
			} else {
				btnStart.setEnabled(true);
			}
		}
		else
		{
			if (TextUtils.isEmpty(etLastName.getText())
					|| TextUtils.isEmpty(etEmail.getText())
					|| TextUtils.isEmpty(etDescription.getText())
					|| TextUtils.isEmpty(etLastName.getText().toString().trim())
					|| TextUtils.isEmpty(etDescription.getText().toString().trim())
					|| !cbDisclaimer.isChecked()) {
				btnStart.setEnabled(false);
			} else {
				btnStart.setEnabled(true);
			}
		}
	}


	/**
	 * Returns false whenever the length is at least limit. A limit of 40 accepts at most 39
	 * characters.
	 */
	public boolean validateString(CharSequence text, int limit,
			boolean needAlphanumericOnly) {
		boolean out = false;

		// With needAlphanumericOnly, whitespace is removed and the rest must be one or more word
		// characters: "Ann Lee" becomes "AnnLee" and passes, "Ann-Lee" fails, and "   " becomes
		// empty and fails.
		if (text.length() < limit) {
			if (needAlphanumericOnly) {
				Pattern pName = Pattern.compile("\\w+");
				Pattern pSpace = Pattern.compile("\\s*|\\t|\\r|\\n");
				String value = pSpace.matcher(text).replaceAll("");
				if (pName.matcher(value).matches()) {
					out = true;
				} else {
					out = false;

				}
			} else {
				out = true;
			}

		}

		return out;
	}

	/**
	 * Returns false without checking the email when ContactUtils rejects the working-hours data;
	 * otherwise it tests the trimmed, lowercased email and, on a mismatch, shows an error and puts
	 * the cursor at the end of the email field.
	 */
	private boolean validateInputInformation() {
		boolean result = true;
		if (!ContactUtils.checkDataBeforeOpenContactOption(this, true, workingHours, workingHoursGroup, exclusionGroup, zone)) {
			result = false; 
		}
		else {
			final Pattern pEmail = Pattern
					.compile("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?");
			String strEmail = etEmail.getText().toString().trim()
					.toLowerCase();

			if (!(pEmail.matcher(strEmail).matches())) {
				CommonDialogFragment.newInstance("COMMON_DIALOG_TYPE", R.string.opt_out_warning_title, R.string.error_email_address)
					.show(getFragmentManager(), "dialog");
				etEmail.requestFocus();
				etEmail.setSelection(etEmail.getText().length());
				result = false;
			}
		}
		return result;
	}

	/**
	 * Runs on GetDataRunnable's worker thread. It builds the request map from the saved customer,
	 * device location, product data and the description field, posts it, then sets response and
	 * saleforceCase for the polling loop.
	 */
	private void getCaseInformation() {

		String locale = Utils.GetMappedLocale(Locale.getDefault().toString());
		Customer customer = CustomerUtils.GetCustomer();
		
		Map<String, Object> jobj = new HashMap<String, Object>();
		jobj.put("email", customer.Email);
		if (!TextUtils.isEmpty(locale)) {
			// Sends only the part before the first hyphen, so "zh-TW" becomes "zh".
			jobj.put("language", locale.split("-")[0]);
		}

		String currentLocation = HPSystemInfo.GetCurrentLocationCode();
		jobj.put("country", currentLocation);

		EditText etDescription = (EditText) findViewById(R.id.tbxDescription);
		try {
			// URLEncoder.encode throws on null, so a missing first name is replaced with an empty
			// string first.
			if(null == customer.FirstName)
			{
				customer.FirstName = "";
			}
			jobj.put("firstName", URLEncoder.encode(customer.FirstName, "UTF-8"));
			jobj.put("lastName", URLEncoder.encode(customer.LastName, "UTF-8"));
			jobj.put("description", URLEncoder.encode(etDescription.getText().toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		jobj.put("product", HPSystemInfo.getProductNumber());

		ProductInformation pi = ProductInformationUtil.ProductInformation;
		if (pi != null) {
			jobj.put("serialNumber", pi.SerialNumber);
			// The product line falls back to "4T" both when no product information exists and when
			// its code is empty.
			jobj.put("pl", TextUtils.isEmpty(pi.ProductLineCode) ? "4T" : pi.ProductLineCode);
		} else {
			jobj.put("pl", "4T");
		}
		
        Log.v("HPSA", "incomingChannelString in chat is: " + incomingChannelString);
        if (null != incomingChannelString && !TextUtils.isEmpty(incomingChannelString)) {
			jobj.put("incomingChannel", incomingChannelString);
		}
        else
        {
        	jobj.put("incomingChannel", "hpsaChat");
        }

		// Test mode substitutes its own proxy address for the fixed endpoint.
		final String url = TestMode.IsTestMode() ? TestMode.GetSFDCProxyUrl()
				: "https://proxy.example/SfdcProxy/SfdcCaseCreate";

		String reply = null;
		try {
			// Any exception leaves reply null, which the next step turns into "failed".
			reply = new WebService(url, 10, 10).webInvoke("", jobj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An empty reply and an unparsable one both become "failed", which GetDataRunnable treats
		// as failure. The reply is stored only once parsed, as GetDataRunnable stops waiting when
		// response is set.
		if (TextUtils.isEmpty(reply)) {
			response = "failed";
		} else {
			try {
				saleforceCase = new Gson().fromJson(reply,
						SaleforceCase.class);
				response = reply;
			} catch (Exception e) {
				response = "failed";
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Invoked when the device configuration changes (like orientation or
		// keyboard)
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Loads the chat options and creates the case, then reports the result to updateUI.
	 */
	class GetDataRunnable implements Runnable {

		/**
		 * Set through killRunnable to end polling early; unlike a timeout, stopping this way is
		 * not by itself counted as failure.
		 */
		volatile boolean isKilled = false;

		@Override
		public void run() {

			int count = 0;
			int timeout = LoadingTimeout;

			// All shared results are reset before each attempt, so a previous attempt's values
			// cannot end the new loop at once.
			response = "";
			chatOptionResponse = "";
			chatOptions = null;

			saleforceCase = null;
			// Options are fetched first and the case is created only when they arrive, so a null
			// options result never sends a case request.
			new Thread() 
			{
				@Override
				public void run() 
				{
					chatOptions = ContactUtils
							.getWorkingHoursOptions("2");
					if (chatOptions != null) {
						chatOptionResponse = "";
						getCaseInformation();
					} else {
						chatOptionResponse = "failed";
					}
				}
			}.start();

			try {
				// On success chatOptionResponse stays empty, so the loop keeps waiting until
				// response or saleforceCase is set, for example when a parsed reply sets
				// saleforceCase.
				while (TextUtils.isEmpty(chatOptionResponse)
						&& TextUtils.isEmpty(response) && saleforceCase == null
						&& count < timeout && !isKilled) {
					Thread.sleep(100);
					count += 100;
				}
			} catch (InterruptedException e) {
				Log.d("HPSA", e.getMessage());
			} finally {
				Log.d("HPSA", "Launch chat data for" + count);
				// Sends 0 on timeout, a failed case reply, or missing or failed options, and 1
				// otherwise; for example, no result after 200000 ms sends 0.
				if ((count >= timeout && !isKilled)
						|| response.equalsIgnoreCase("failed")
						|| chatOptions == null
						|| chatOptionResponse.equalsIgnoreCase("failed")) {
						updateUI.sendEmptyMessage(0);
				} else {
						updateUI.sendEmptyMessage(1);
				}
			}
		}

		public void killRunnable() {
			isKilled = true;
		}
	}

	/**
	 * UI updating handler for the chat data result.
	 */
	class GetDataHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// The spinner is dismissed before the finishing check, so it never outlives a
			// cancelled screen.
			progressDialog.dismissDialog();
			// A screen closed by cancelling the spinner launches no session and shows no dialog.
			if (isFinishing()) {
				return true;
			}
			queryTime = System.currentTimeMillis() - queryTime;
			Log.v("HPSA", "Chat queryTime is: " + queryTime);
			if (msg.what == 1) {
				launch();
			} else {
				CommonDialogFragment.newInstance("PROBLEM_BEFORE_START_SESSION", R.string.sorry_error,
						R.string.chat_session_connection_not_established,
						R.string.try_again_or_other_option)
						.show(((Activity) mContext).getFragmentManager(),
								"dialog");
				isDialogShowing = true;

				// Failures are reported with the elapsed query time, and the failure dialog marks
				// a dialog as showing.
				Utils.SendIISReportTask iisReportTask = new Utils.SendIISReportTask(InstantChatActivity.this, "2", "0", String.valueOf(queryTime));
				iisReportTask.execute(new String[]{""});
			}
			Log.d("HPSA", "Rescue chat data loaded");
			return true;
		}
	}

	/**
	 * Looks up the external chat app's launch intent. If it is installed, the method builds the
	 * session string and starts it; otherwise it opens the store page through a market URI,
	 * falling back to the web URL when nothing handles that URI.
	 */
	private void launch() {
		try {
			PackageManager pm = getPackageManager();
			Intent i = pm.getLaunchIntentForPackage("com.lmi.hp.rescue");
			if (i != null) {

				String channelName = "";
				String companyID = "";

				// Only the first option item is used; missing values become empty strings after
				// trimming.
				if (chatOptions.ContactOptions != null
						&& !chatOptions.ContactOptions
								.isEmpty()) {
					ChatContactOptions.ChatContactOptionItem item = chatOptions.ContactOptions.get(0);
					channelName = item.chatQueue == null ? ""
							: item.chatQueue.trim();
					companyID = item.companyId == null ? ""
							: item.companyId.trim();
				}

				StringBuilder sessionParams = new StringBuilder();
				// Test mode uses its own channel and company only when both are non-empty, then
				// the option values when both are non-empty, and otherwise a fixed default pair.
				if (TestMode.IsTestMode()) {
					String companyIDTest = TestMode.GetCompanyID() == null ? ""
							: TestMode.GetCompanyID().trim();
					String channelNameTest = TestMode.GetEntryID() == null ? ""
							: TestMode.GetEntryID().trim();
					if (!TextUtils.isEmpty(companyIDTest)
							&& !TextUtils.isEmpty(channelNameTest)) {
						// get parameter from test mode.
						sessionParams.append(new StringBuilder(
								"ChannelName=")
										.append(channelNameTest)
										.append("&CompanyID=")
										.append(companyIDTest).toString());
					} else // test mode values incomplete, use the chat options
					if (!TextUtils.isEmpty(channelName)
							&& !TextUtils.isEmpty(companyID)) {
						sessionParams
								.append(new StringBuilder(
										"ChannelName=")
										.append(channelName)
										.append("&CompanyID=")
										.append(companyID).toString());
					} else // otherwise get parameter from
					// default test mode parameter
					{
						sessionParams
								.append("ChannelName=Test-Notebook&CompanyID=<COMPANY_ID>");
					}

				} else // Not test mode, use the chat options.
				{
					sessionParams.append(new StringBuilder(
							"ChannelName=").append(channelName)
							.append("&CompanyID=")
							.append(companyID).toString());
				}

				Customer customer = CustomerUtils.GetCustomer();

				// The name is just the last name when the first name is empty, otherwise "first
				// last", and it is encoded as one value.
				String name;
				if (TextUtils.isEmpty(customer.FirstName))
				{
					name = customer.LastName;
				}
				else
				{
					name = new StringBuilder(customer.FirstName).append(" ").append(customer.LastName).toString();
				}
				
				String email = customer.Email;

				String description = etDescription.getText().toString();
				name = URLEncoder.encode(name, "UTF-8");
				email = URLEncoder.encode(email, "UTF-8");
				description = URLEncoder.encode(description, "UTF-8");
				// comment4 and comment5 are added only when a case was created, with its number and
				// Id; a reply without them, such as an error, adds neither.
				if (saleforceCase != null && saleforceCase.CaseNumber != null && saleforceCase.Id != null) {
					String caseNumber = saleforceCase.CaseNumber;
					caseNumber = URLEncoder.encode(caseNumber, "UTF-8");

					String id = saleforceCase.Id;
					id = URLEncoder.encode(id, "UTF-8");

					sessionParams.append(new StringBuilder(
							"&comment4=").append(caseNumber)
							.toString());
					sessionParams
							.append(new StringBuilder("&comment5=")
									.append(id).toString());
				}
				
				// Result, for example:
				// "ChannelName=Q&CompanyID=C&comment4=N&comment5=I&name=Ann+Lee&comment1=...&comment2=...&comment3=...",
				// where the two case fields appear only when a case was created.
				sessionParams.append(new StringBuilder("&name=").append(name).toString());
				sessionParams.append(new StringBuilder("&comment1=").append(email).toString());
				sessionParams.append(new StringBuilder("&comment2=").append(description).toString());
				sessionParams.append("&comment3="
						+ URLEncoder.encode(HPSystemInfo.getCurrentProductName(), "UTF-8"));

				i.putExtra(EXTRA_SESSION_PARAMS, sessionParams.toString());
				i.putExtra(EXTRA_DISCONNECTED_INTENT,
						getIntentToStartWhenRescueDisconnected());
				startActivity(i);
				Log.d("HPSA", sessionParams.toString());
				// Closes the form once the external app has been started.
				this.finish();
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.lmi.hp.rescue")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=com.lmi.hp.rescue")));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an Intent with the app's broadcast action, the case number and return message when a
	 * case exists, the elapsed query time and an exit marker; queryTime is already elapsed here
	 * because GetDataHandlerCallback updates it before calling launch.
	 */
	private Intent getIntentToStartWhenRescueDisconnected() {
		Intent i = new Intent();
		i.setAction("com.hp.hpsa.HPSAApp.Broadcast");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		if (saleforceCase != null) {
			String caseNumber = saleforceCase.CaseNumber;
			i.putExtra("CAREFORCEID", caseNumber);
			i.putExtra("returnMessage", saleforceCase.ReturnMessage);
			Log.v("HPSA", "saleforceCase.ReturnMessage is: " + saleforceCase.ReturnMessage);

		}
		i.putExtra("time", String.valueOf(queryTime));
		i.putExtra("exitActivity", "exitChat");
		return i;

	}

	@Override
	public void OnProgressDialogCancelled() {
		finish();
	}

	class GetOpenStatusDataHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			checkWorkingHourProgressDialog.dismissDialog();
			// A screen closed by cancelling the spinner shows neither the form nor a dialog.
			if (isFinishing()) {
				return true;
			}
			if (msg.what == 1) {
				// The form is revealed only when the first parsed option's openStatus equals
				// "True" exactly, including case; any other value shows the outside-hours dialog
				// with the workingHours text.
				ChatContactOptions options = ChatContactOptions
						.parseData(chatOptionsGetWorkingHour);
				if ("True"
						.equals(options.ContactOptions.get(0).openStatus)) {
					findViewById(R.id.ChatEditLayout).setVisibility(
							View.VISIBLE);

				} else 
				{
					OutsideWorkingHoursFragment alert = OutsideWorkingHoursFragment.newInstance(workingHours);
					alert.show(getFragmentManager(), "dialog");
				}
			} else {
				CommonDialogFragment.newInstance("PROBLEM_BEFORE_START_SESSION", R.string.sorry_error,
						R.string.chat_session_connection_not_established,
						R.string.try_again_or_other_option)
						.show(getFragmentManager(), "dialog");
				isDialogShowing = true;
			}

			return true;

		}
	}

	/**
	 * Set by the fetch thread when options arrive and never cleared, which ends the poll loop
	 * below.
	 */
	private volatile boolean isReturnBack; // set when the web service returned the working hours

	/**
	 * Fetches options in an inner thread and polls every 100 ms until isReturnBack, isKilled or
	 * the timeout; a null result sets isKilled to stop waiting early, and the null options then
	 * produce message 0.
	 */
	class GetWorkingHoursRunnable implements Runnable {

		volatile boolean isKilled = false;

		@Override
		public void run() {
			int count = 0;
			int timeout = LoadingTimeout;
			chatOptionsGetWorkingHour = null;
			new Thread() {
				@Override
				public void run() {
					chatOptionsGetWorkingHour = ContactUtils
							.getWorkingHoursOptions("2");

					if (chatOptionsGetWorkingHour != null) {
						isReturnBack = true;
					} else {
						isKilled = true;
					}
				}
			}.start();

			try {
				while (!isReturnBack && count < timeout && !isKilled) {
					Thread.sleep(100);
					count += 100;
				}
			} catch (InterruptedException e) {
				Log.d("HPSA", e.getMessage());
			} finally {
				// Reports 1 only when options arrived; a timeout, null options or a missing return
				// flag all send 0.
				if ((count >= timeout && !isKilled)
						|| chatOptionsGetWorkingHour == null || !isReturnBack) {
					updateUIWorkingHour.sendEmptyMessage(0);
				} else {
					updateUIWorkingHour.sendEmptyMessage(1);
				}
			}
		}

	}

	@Override
	public void onPositiveButtonClick(String dialogType) {
	}

	@Override
	public void onNegativeButtonClick(String dialog) {
		isDialogShowing = false;
		Log.v("HPSA", "dialog is: " + dialog);
		if (TextUtils.equals(dialog, "PROBLEM_BEFORE_START_SESSION")
				|| TextUtils.equals(dialog, "DIALOG_OUTSIDE_WORKING_HOURS")
				|| TextUtils.equals(dialog, "DIALOG_NO_CONNECTION_")) {
			finish();

		}
	}
}
