/*
 * Collects a customer's name, email, phone and problem description for a call-back request, after
 * first checking in the background that the call-back option is open and reading its fee. onCreate
 * binds the form, picks the split or free phone field by region, and starts
 * GetWorkingHoursRunnable, which polls a second thread for the options and posts 0 (failure) or 1
 * (success) to GetDataHandlerCallback on the main thread; that handler reveals the form or shows a
 * closed-hours or error dialog. Text watchers and the disclaimer box keep Next enabled only while
 * the required fields are filled, and Next validates the email, saves the input and opens
 * CallMeResultActivity. onResume refills the form from the saved customer and preferences, and
 * onStop writes them back.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.hpsa.Common.IDialogClickListener;
import com.hp.hpsa.Common.SpinProgressDialog;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Contact.ChatContactOptions;
import com.hp.hpsa.Contact.ContactUtils;
import com.hp.hpsa.Customers.Customer;
import com.hp.hpsa.Customers.CustomerUtils;
import com.hp.metrics.tito.TitoDroid;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallMeActivity extends BaseActivity
		implements SpinProgressDialog.ProgressDialogCancelListener, IDialogClickListener {
	/**
	 * Milliseconds; run() polls in 100 ms steps, so 20000 allows at most 200 checks before the
	 * load counts as failed.
	 */
	private int LoadingTimeout = 20000;
	private TextView tvCallMeFee;
	private EditText etFirstName;
	private EditText etLastName;
	private EditText etEmail;
	private EditText etPhoneNumber;
	private EditText etDescription;
	private CheckBox cbDisclaimer;
	private TextView txtDisclaimer;
	private Button btnNext;
	private SpinProgressDialog progressDialog;
	private Handler updateUI;
	/**
	 * Started once from onCreate on its own thread; its result reaches the views only through a
	 * message to updateUI.
	 */
	private GetWorkingHoursRunnable getWorkingHourFeeData;
	private String workingHoursGroup;
	private String exclusionGroup;
	private String zone;
	private String workingHours;
	/**
	 * True in US/CA mode; decides which phone field is read, checked by the enable rule and saved.
	 */
	private boolean isDivisionNumber;
	private DivisionEditText etDivisionPhoneNumber;
	/**
	 * Set by the fetch thread when options arrive; volatile so the polling loop on another thread
	 * sees the write.
	 */
	private volatile boolean isReturnBack;
	/**
	 * Written by the fetch thread and read on the main thread by GetDataHandlerCallback once
	 * message 1 arrives.
	 */
	private ChatContactOptions chatOptions;

	private String incomingChannel;
	private String title;

	private Button btnFakeFocus;
	/**
	 * True while the privacy or error dialog is up; onResume then keeps the keyboard hidden, and
	 * onNegativeButtonClick clears it.
	 */
	private boolean isDialogShowing;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Rebinds the checkbox and sets its text to its own current text before super restores the
		// saved view state.
		cbDisclaimer = (CheckBox) findViewById(R.id.rbDisclaimer);
		CharSequence text = cbDisclaimer.getText();
		cbDisclaimer.setText(text);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_callme_edit);

		// bind form objects
		tvCallMeFee = (TextView) findViewById(R.id.textView_callme_fee);
		etFirstName = (EditText) findViewById(R.id.tbxFirstName);
		etLastName = (EditText) findViewById(R.id.tbxLastName);
		etEmail = (EditText) findViewById(R.id.tbxEmail);
		etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
		etDivisionPhoneNumber = (DivisionEditText) findViewById(R.id.etDivisionPhoneNumber);

		etDescription = (EditText) findViewById(R.id.tbxDescription);
		cbDisclaimer = (CheckBox) findViewById(R.id.rbDisclaimer);
		txtDisclaimer = (TextView) findViewById(R.id.txtDisclaimer);
		Button txtPrivacy = (Button) findViewById(R.id.btnViewItems);
		btnFakeFocus = (Button) findViewById(R.id.btnFakeFocus);

		btnNext = (Button) findViewById(R.id.btnStartChat);

		// Starts disabled; only updateNextButtonState and the disclaimer listener turn it on.
		btnNext.setEnabled(false);
		
		isDialogShowing = false;
		
		progressDialog = new SpinProgressDialog(this);
		// Created on the main thread, so the handler's callback runs there even though messages
		// are sent from the worker thread.
		updateUI = new Handler(new GetDataHandlerCallback());
		getWorkingHourFeeData = new GetWorkingHoursRunnable();

		// US and Canada use the divided phone number field
		if (Utils.isUSorCA()) {
			etPhoneNumber.setVisibility(View.GONE);
			etDivisionPhoneNumber.setVisibility(View.VISIBLE);
			isDivisionNumber = true;
		} else {
			etPhoneNumber.setVisibility(View.VISIBLE);
			etDivisionPhoneNumber.setVisibility(View.GONE);
		}

		// Without a connection the load is never started, so the handler that reveals the form and
		// fee never runs and only the no-connection fragment shows.
		if (Utils.IsInternetConnected()) {
			progressDialog.showDialog();
			new Thread(getWorkingHourFeeData).start();
		} else {
			FragmentManager fragmentManager = this.getFragmentManager();
			NoConnectionFragment frag= new NoConnectionFragment();
			Bundle arg = new Bundle();
			arg.putInt("NO_CONNECTION_DESCRIPTION", R.string.contact_option_connection);
			frag.setArguments(arg);
			frag.show(fragmentManager, "NO_CONNECTION_FRAGMENT_TAG");
		}
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            TitoDroid.getInstance().queueItemBeaconAsync("YOUR_TITO_APP_ID", "Action", "", "ButtonNext");
				
				// Clearing every field and moving focus to Next lets the keyboard be hidden before
				// a dialog or the next screen appears.
				etDescription.clearFocus();
				etFirstName.clearFocus();
				etLastName.clearFocus();
				etPhoneNumber.clearFocus();
				etDivisionPhoneNumber.clearFocus();
				etEmail.clearFocus();
				// pass the focus to btnNext button
				btnNext.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
				
				// validateInputInformation may show its own dialog and return false; nothing is
				// saved and no screen opens in that case.
				if (validateInputInformation()) {
					// save user input information to phone member
					Customer customer = CustomerUtils.GetCustomer();
					customer.FirstName = etFirstName.getText().toString();
					customer.LastName = etLastName.getText().toString();
					customer.Email = etEmail.getText().toString();
					// In split mode a number that does not match the split pattern is saved as an
					// empty string, the same rule onStop applies.
					if (isDivisionNumber) {
						if (Utils.isDivisionPattern(etDivisionPhoneNumber.getText().toString())) {
							customer.Phone = etDivisionPhoneNumber.getText().toString();
						} else {
							customer.Phone = "";
						}
					} else {
						customer.Phone = etPhoneNumber.getText().toString();
					}

					CustomerUtils.SaveCustomer(customer);

					SharedPreferences prefs = Utils.GetDefaultSharedPreferences();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("PREFS_CUSTOMER_DESCRIPTION", etDescription.getText().toString()); 
					// commit writes synchronously under the same key that onResume reads back.
					editor.commit();

					Intent intent = new Intent(CallMeActivity.this, CallMeResultActivity.class);
					intent.putExtra("incomingchannel", incomingChannel);
					intent.putExtra("Title", title);
					startActivity(intent);
				}
			}
		});

		// Filter to ensure only alpha-numeric + whitespace characters
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Keeps letters, digits and space characters only; typing "Ann-Marie 2" leaves
				// "AnnMarie 2". Returning a new string in every case replaces the inserted text
				// with plain text.
				StringBuilder result = new StringBuilder();
				for (int i = start; i < end; i++) {
					if (Character.isLetterOrDigit(source.charAt(i)) || Character.isSpaceChar(source.charAt(i))) {
						result.append(source.charAt(i));
					}
				}

				return result.toString();
			}
		};

		// Filter to drop square brackets
		InputFilter desFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Drops only '[' and ']'; pasting "a[b]c" inserts "abc".
				StringBuilder result = new StringBuilder();
				for (int i = start; i < end; i++) {
					if (source.charAt(i) == '[' || source.charAt(i) == ']') {

					} else {
						result.append(source.charAt(i));
					}
				}

				return result.toString();
			}
		};

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateNextButtonState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};

		// Number of characters restriction on Customer Input fields 
		int firstNameLength = 40;
		int lastNameLength = 80;
		int descriptionLength = 200;
		int phoneNumberLength = 40;
		// The mapped tag is compared case-insensitively; for the five listed locales names and
		// description get 20, 30 and 150, and the phone limit stays 40.
		String locale = Utils.GetMappedLocale(Locale.getDefault().toString());
		// shorter limits for Chinese, Japanese, Thai and Korean
		if (locale.equalsIgnoreCase("zh-CN") || locale.equalsIgnoreCase("zh-TW") || locale.equalsIgnoreCase("ja-JP") || locale.equalsIgnoreCase("th-TH") || locale.equalsIgnoreCase("ko-KR")) {
			firstNameLength = 20;
			lastNameLength = 30;
			descriptionLength = 150;
		}
		
		// Apply the filter to the edit boxes
		InputFilter[] firstNameFilterArray = new InputFilter[2];
		// Filters run in array order, each seeing the previous output, so characters are removed
		// before the length cap counts them.
		firstNameFilterArray[0] = filter;
		firstNameFilterArray[1] = new InputFilter.LengthFilter(firstNameLength);
		if (etFirstName != null) {
			etFirstName.setFilters(firstNameFilterArray);
			etFirstName.addTextChangedListener(watcher);
		}

		InputFilter[] lastNameFilterArray = new InputFilter[2];
		lastNameFilterArray[0] = filter;
		lastNameFilterArray[1] = new InputFilter.LengthFilter(lastNameLength);
		etLastName.setFilters(lastNameFilterArray);
		etLastName.addTextChangedListener(watcher);

		// The email field has only a length cap; its format is checked later by
		// validateInputInformation.
		InputFilter[] emailFilterArray = new InputFilter[1];
		emailFilterArray[0] = new InputFilter.LengthFilter(80);
		etEmail.setFilters(emailFilterArray);
		etEmail.addTextChangedListener(watcher);

		InputFilter[] descriptionFilterArray = new InputFilter[2];
		// Here the length cap runs before brackets are dropped, so a paste cut to 200 characters
		// can end up shorter once brackets are removed.
		descriptionFilterArray[0] = new InputFilter.LengthFilter(descriptionLength);
		descriptionFilterArray[1] = desFilter;
		etDescription.setFilters(descriptionFilterArray);
		etDescription.addTextChangedListener(watcher);

		InputFilter[] phoneNumberFilterArray = new InputFilter[2];
		phoneNumberFilterArray[0] = new InputFilter.LengthFilter(phoneNumberLength);
		phoneNumberFilterArray[1] = desFilter;
		etPhoneNumber.setFilters(phoneNumberFilterArray);
		etPhoneNumber.addTextChangedListener(watcher);

		// The split field gets only the watcher; any input limits it has come from
		// DivisionEditText itself.
		etDivisionPhoneNumber.addTextChangedListener(watcher);

		txtDisclaimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggling the box fires the checked-change listener below, so tapping the text
				// re-evaluates Next too.
				cbDisclaimer.setChecked(!cbDisclaimer.isChecked());
			}
		});
		
		// This repeats the rule in updateNextButtonState, so a change to either must be made in
		// both.
		cbDisclaimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
	            TitoDroid.getInstance().queueItemBeaconAsync("YOUR_TITO_APP_ID", "Action", "", "Disclaimer");
				
				// Hides the keyboard and parks focus on the hidden button, so ticking the box
				// leaves no field being edited.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
				btnFakeFocus.requestFocus();
				if (etFirstName != null) {
					if (isDivisionNumber) {
						if (!TextUtils.isEmpty(etFirstName.getText()) && !TextUtils.isEmpty(etLastName.getText())
								&& !TextUtils.isEmpty(etEmail.getText())
								&& !TextUtils.isEmpty(etDescription.getText())
								&& !TextUtils.isEmpty(etFirstName.getText().toString().trim())
								&& !TextUtils.isEmpty(etLastName.getText().toString().trim())
								&& Utils.isDivisionPattern(etDivisionPhoneNumber.getText().toString().trim())
								&& !TextUtils.isEmpty(etDescription.getText().toString().trim())
								&& cbDisclaimer.isChecked()) {
							btnNext.setEnabled(true);
						} else {
							btnNext.setEnabled(false);
						}
					} else {
						if (!TextUtils.isEmpty(etFirstName.getText()) && !TextUtils.isEmpty(etLastName.getText())
								&& !TextUtils.isEmpty(etEmail.getText())
								&& !TextUtils.isEmpty(etDescription.getText())
								&& !TextUtils.isEmpty(etFirstName.getText().toString().trim())
								&& !TextUtils.isEmpty(etLastName.getText().toString().trim())
								&& !TextUtils.isEmpty(etPhoneNumber.getText().toString().trim())
								&& !TextUtils.isEmpty(etDescription.getText().toString().trim())
								&& cbDisclaimer.isChecked()) {
							btnNext.setEnabled(true);
						} else {
							btnNext.setEnabled(false);
						}
					}
				} else {
					if (!TextUtils.isEmpty(etLastName.getText()) && !TextUtils.isEmpty(etEmail.getText())
							&& !TextUtils.isEmpty(etDescription.getText())
							&& !TextUtils.isEmpty(etLastName.getText().toString().trim())
							&& !TextUtils.isEmpty(etPhoneNumber.getText().toString().trim())
							&& !TextUtils.isEmpty(etDescription.getText().toString().trim())
							&& cbDisclaimer.isChecked()) {
						btnNext.setEnabled(true);
					} else {
						btnNext.setEnabled(false);
					}
				}
			}
		});

		txtPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TitoDroid.getInstance().queueItemBeaconAsync("YOUR_TITO_APP_ID", "Action", "", "ButtonPrivacy");
				
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
				// show the privacy policy fragment
				btnNext.requestFocus();
				// The dialog is shown through the fragment manager of the activity that owns the
				// clicked view.
				DialogFragment dialog = TermsConditionsFragment.newInstance();
				dialog.show(((Activity) v.getContext()).getFragmentManager(), "dialog");
				// Set so that a later onResume keeps the keyboard hidden and focus off the fields.
				isDialogShowing = true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each setText below fires the text watcher, so Next is re-evaluated from the restored
		// values.
		Customer customer = CustomerUtils.GetCustomer();

		if (etFirstName != null && !TextUtils.isEmpty(customer.FirstName)) {
			etFirstName.setText(customer.FirstName, TextView.BufferType.EDITABLE);
		}

		if (!TextUtils.isEmpty(customer.LastName)) {
			etLastName.setText(customer.LastName, TextView.BufferType.EDITABLE);
		}

		if (!TextUtils.isEmpty(customer.Email)) {
			etEmail.setText(customer.Email, TextView.BufferType.EDITABLE);
		}
		
		// The saved phone always goes into the free field; the split field only receives it when
		// it matches the split pattern.
		if (!TextUtils.isEmpty(customer.Phone)) {
			etPhoneNumber.setText(customer.Phone, TextView.BufferType.EDITABLE);
		}
		if (isDivisionNumber && customer.Phone != null) {
			if (Utils.isDivisionPattern(customer.Phone)) {
				etDivisionPhoneNumber.mySetText(customer.Phone);
			}
		}
		
		SharedPreferences prefs = Utils.GetDefaultSharedPreferences();
		// The description is always overwritten with the saved value, or cleared when nothing was
		// saved.
		etDescription.setText(prefs.getString("PREFS_CUSTOMER_DESCRIPTION", ""));
		
		//Set focus on the first empty field shown, otherwise on the description
		if (etFirstName != null && TextUtils.isEmpty(etFirstName.getText().toString())) {
			etFirstName.requestFocus();
		} else if (TextUtils.isEmpty(etLastName.getText().toString())) {
			etLastName.requestFocus();
		} else if (TextUtils.isEmpty(etEmail.getText().toString())) {
			etEmail.requestFocus();
		} else if (!isDivisionNumber && TextUtils.isEmpty(etPhoneNumber.getText().toString())) {
			etPhoneNumber.requestFocus();
		} else if (TextUtils.isEmpty(etDivisionPhoneNumber.getText().toString())) {
			etDivisionPhoneNumber.requestFocus();
		} else {
			// Show description text at the end
			etDescription.requestFocus();
			etDescription.setSelection(etDescription.getText().length());
		}
		
		// The extras are re-read on every resume and feed both the working-hours check below and
		// validateInputInformation.
		Intent intent = getIntent();
		workingHoursGroup = intent.getStringExtra("WORKING_HOURS_GROUP");
		exclusionGroup = intent.getStringExtra("WORKNG_HOURS_EXCLUSTION_GROUP");
		zone = intent.getStringExtra("WORKING_HOURS_ZONE");
		workingHours = intent.getStringExtra("WORKING_HOURS");
		// for incoming channel and title
		incomingChannel = intent.getStringExtra("incomingChannel");
		title = intent.getStringExtra("Title");
		if (title != null && !TextUtils.isEmpty(title)) {
			setTitle(title);
		}
		if (isDialogShowing) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
			btnFakeFocus.requestFocus();
		}
		// Outside the working hours for this zone and groups the activity finishes instead of
		// showing the form.
		Boolean isInSession = ContactUtils.getInWorkingHours(zone, workingHoursGroup, exclusionGroup);
		if (!isInSession) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		// Saves on every stop, so leaving for another screen or backgrounding keeps what was
		// typed.
		super.onStop();

		// save user input information to phone members
		Customer customer = CustomerUtils.GetCustomer();
		if (etFirstName != null) {
			customer.FirstName = etFirstName.getText().toString();
		}
		customer.LastName = etLastName.getText().toString();
		customer.Email = etEmail.getText().toString();
		// The free field is copied first and overwritten in split mode; an incomplete split number
		// therefore clears any saved phone.
		customer.Phone = etPhoneNumber.getText().toString();
		if (isDivisionNumber) {
			if (Utils.isDivisionPattern(etDivisionPhoneNumber.getText().toString())) {
				customer.Phone = etDivisionPhoneNumber.getText().toString();
			} else {
				customer.Phone = "";
			}
		}

		CustomerUtils.SaveCustomer(customer);
		
		SharedPreferences prefs = Utils.GetDefaultSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PREFS_CUSTOMER_DESCRIPTION", etDescription.getText().toString()); 
		editor.commit();
	}

	// Load the working hours and fee options in the background, waiting up to LoadingTimeout
	class GetWorkingHoursRunnable implements Runnable {
		/**
		 * Set by the fetch thread when it gets null, letting the poll stop early instead of
		 * waiting out the timeout.
		 */
		volatile boolean isKilled = false;

		@Override
		public void run() {
			int waited = 0;
			int timeout = LoadingTimeout;
			// Cleared before the fetch so a failed attempt leaves null for the final check.
			chatOptions = null;
			Thread thread = new Thread() {
				public void run() {
					// The fetch runs on its own thread so this runnable can time out on it; after
					// a timeout that thread is not stopped and may still assign chatOptions later.
					chatOptions = ContactUtils.getWorkingHoursOptions("6");
					if (chatOptions != null) {
						isReturnBack = true;
					} else {
						isKilled = true;
					}
				}
			};
			thread.start();
			try {
				// Exits on a result, on a null result, or when waited reaches timeout; a result
				// after 3200 ms leaves waited at about 3200 and ends in message 1.
				while (!isReturnBack) {
					if (waited >= timeout || isKilled) {
						break;
					}
					Thread.sleep(100);
					waited += 100;
				}
			} catch (InterruptedException ex) {
				// An interrupt is only logged; the finally block still posts one message, so the
				// spinner is dismissed on every exit path.
				Log.d("HPSA", ex.getMessage());

			} finally {
				// Message 1 needs isReturnBack and chatOptions set and the wait not to have
				// reached the timeout; anything else, including a result landing at exactly 20000
				// ms, sends 0.
				if ((waited >= timeout && !isKilled) || chatOptions == null || !isReturnBack) {
					updateUI.sendEmptyMessage(0);
				} else {
					updateUI.sendEmptyMessage(1);
				}
			}
		}
	}

	// After get a fee, check to see if we can open chat session or show a working hours dialog
	class GetDataHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// Dismissed first so the spinner closes whichever branch follows.
			progressDialog.dismissDialog();
			// A form closed by cancelling the spinner shows neither the form nor a dialog.
			if (isFinishing()) {
				return true;
			}
			if (msg.what == 1) {
				// Only the first ContactOptions entry is consulted and the match is
				// case-sensitive, so "true" leads to the outside-hours dialog; parseData is run
				// afresh for each read of chatOptions.
				if ("True"
						.equals(ChatContactOptions.parseData(chatOptions).ContactOptions.get(0).openStatus)) {
					// Update UI
					findViewById(R.id.CallMeEditLayout).setVisibility(View.VISIBLE);

					// A null fee hides the fee view; any other value, including an empty string,
					// is shown as text.
					if (ChatContactOptions.parseData(chatOptions).ContactOptions.get(0).whFee != null) {
						tvCallMeFee.setText(ChatContactOptions.parseData(chatOptions).ContactOptions.get(0).whFee);
					} else {
						tvCallMeFee.setVisibility(View.GONE);
					}
				} else {
					OutsideWorkingHoursFragment alert = OutsideWorkingHoursFragment.newInstance(workingHours);
					alert.show(getFragmentManager(), "dialog");
				}
			} else {
				// Its negative button reaches onNegativeButtonClick with this type, which finishes
				// the activity.
				DialogFragment alert = CommonDialogFragment.newInstance("PROBLEM_BEFORE_START_SESSION", R.string.sorry_error,
						R.string.chat_session_connection_not_established, R.string.try_again_or_other_option);
				alert.show(getFragmentManager(), "dialog");
				isDialogShowing = true;
			}
			return true;
		}
	}
	
	/**
	 * Next is enabled only when names and description are non-empty and non-blank after trimming,
	 * email is non-empty, the phone is non-blank or matches the split pattern, and the disclaimer
	 * is ticked; a first name of "  " trims to empty and keeps Next disabled.
	 */
	private void updateNextButtonState() {
		// validate to set "Next" button enabled or disabled 
		if (etFirstName != null) {
			if (isDivisionNumber) {
				if (!TextUtils.isEmpty(etFirstName.getText()) && !TextUtils.isEmpty(etLastName.getText())
						&& !TextUtils.isEmpty(etEmail.getText())
						&& !TextUtils.isEmpty(etDescription.getText())
						&& !TextUtils.isEmpty(etFirstName.getText().toString().trim())
						&& !TextUtils.isEmpty(etLastName.getText().toString().trim())
						&& Utils.isDivisionPattern(etDivisionPhoneNumber.getText().toString().trim())
						&& !TextUtils.isEmpty(etDescription.getText().toString().trim())
						&& cbDisclaimer.isChecked()) {
					btnNext.setEnabled(true);
				} else {
					btnNext.setEnabled(false);
				}
			} else {
				if (!TextUtils.isEmpty(etFirstName.getText()) && !TextUtils.isEmpty(etLastName.getText())
						&& !TextUtils.isEmpty(etEmail.getText())
						&& !TextUtils.isEmpty(etDescription.getText())
						&& !TextUtils.isEmpty(etFirstName.getText().toString().trim())
						&& !TextUtils.isEmpty(etLastName.getText().toString().trim())
						&& !TextUtils.isEmpty(etPhoneNumber.getText().toString().trim())
						&& !TextUtils.isEmpty(etDescription.getText().toString().trim())
						&& cbDisclaimer.isChecked()) {
					btnNext.setEnabled(true);
				} else {
					btnNext.setEnabled(false);
				}
			}
		} else {
			// This branch omits the first name and always checks the free phone field, whatever
			// the mode.
			if (!TextUtils.isEmpty(etLastName.getText()) && !TextUtils.isEmpty(etEmail.getText())
					&& !TextUtils.isEmpty(etPhoneNumber.getText().toString().trim())
					&& !TextUtils.isEmpty(etDescription.getText())
					&& !TextUtils.isEmpty(etLastName.getText().toString().trim())
					&& !TextUtils.isEmpty(etDescription.getText().toString().trim())
					&& cbDisclaimer.isChecked()) {
				btnNext.setEnabled(true);
			} else {
				btnNext.setEnabled(false);
			}
		}
	}

	// check if the names have invalid characters
	// if needAlphanumericOnly == true the text must match \w+ once spaces are removed; false only checks the length
	public boolean validateString(CharSequence chs, int length, boolean needAlphanumericOnly) {
		boolean ret = false;
		if (chs.length() < length) {
			if (needAlphanumericOnly) {
				Pattern pName = Pattern.compile("\\w+");
				// Just in case there are invisible characters which are not space char in ASCII code system, we check them too
				Pattern pNameSpace = Pattern.compile("\\s*|\\t|\\r|\\n");
				Matcher mNameSpace = pNameSpace.matcher(chs);
				String withoutSpaces = mNameSpace.replaceAll("");
				if (pName.matcher(withoutSpaces).matches()) {
					ret = true;
				} else {
					ret = false;
				}
			} else {
				ret = true;
			}
		} else {
			ret = false;
		}

		return ret;
	}

	private boolean validateInputInformation() {
		// The working-hours and data check runs first; a false result stops here without the email
		// check.
		if (!ContactUtils.checkDataBeforeOpenContactOption(this, true, workingHours, workingHoursGroup, exclusionGroup, zone)) {
			return false;
		}

		// checking e-mail validate
		Pattern pEmail = Pattern.compile(
				"[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?");
		String strEmail = etEmail.getText().toString().trim().toLowerCase();
		if (!pEmail.matcher(strEmail).matches()) {
			// This dialog type is not in the finish list of onNegativeButtonClick, so closing it
			// leaves the form open with the email selected.
			DialogFragment alert = CommonDialogFragment.newInstance("COMMON_DIALOG_TYPE", R.string.opt_out_warning_title,
					R.string.error_email_address);
			alert.show(getFragmentManager(), "dialog");
			etEmail.requestFocus();
			etEmail.setSelection(etEmail.getText().length());
			return false;
		}
		return true;
	}

	@Override
	public void OnProgressDialogCancelled() {
		finish();
	}

	@Override
	public void onPositiveButtonClick(String dialog) {
	}

	@Override
	public void onNegativeButtonClick(String dialog) {
		// Close view based on dialog type
		isDialogShowing = false;
		Log.v("HPSA", "dialog is: " + dialog);
		// Only these three exact types close the activity; any other type just clears
		// isDialogShowing.
		if (TextUtils.equals(dialog, "PROBLEM_BEFORE_START_SESSION")
				|| TextUtils.equals(dialog, "DIALOG_OUTSIDE_WORKING_HOURS")
				|| TextUtils.equals(dialog, "DIALOG_NO_CONNECTION_")) {
			finish();
		}
	}
}
