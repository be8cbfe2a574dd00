/*
 * Collects a customer's name, email, phone and problem description for a call-back style support
 * request, after first checking on a background thread whether the contact option is currently
 * open. onCreate starts GetWorkingHoursRunnable, which polls a second thread that fetches the
 * contact options and then posts message 1 or 0 to the updateUI handler. GetDataHandlerCallback
 * then reveals the form with the phone numbers and fee, or shows an outside-hours or error dialog.
 * Text watchers and the disclaimer checkbox recompute whether Next is enabled, and Next validates
 * the email, saves the customer and description, and starts CallHPResultActivity with the fetched
 * numbers, fee and description. onResume refills the fields from the saved customer and
 * preferences and finishes when ContactUtils.getInWorkingHours reports false, and onStop saves the
 * fields back.
 */
package com.hp.hpsa;

import android.app.Activity;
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
import java.util.regex.Pattern;

/**
 * Cancelling the spinner reaches OnProgressDialogCancelled, and dialog buttons arrive by dialog
 * tag through the IDialogClickListener methods at the end of the class.
 */
public class CallHPActivity extends BaseActivity implements SpinProgressDialog.ProgressDialogCancelListener,
        IDialogClickListener {

    private GetWorkingHoursRunnable getWorkingHourFeeData;
    private SpinProgressDialog progressDialog;
    /**
     * Milliseconds the poller waits for the options; with its 100 ms sleep this allows up to 200
     * polls.
     */
    private int LoadingTimeout = 20 * 1000;
    /**
     * Written by the fetch thread and read on the main thread by GetDataHandlerCallback after the
     * result message arrives.
     */
    private ChatContactOptions chatOptions;

    private TextView tvCallHPFee;
    /**
     * The fee, description and number strings stay null unless a message 1 with an open option
     * fills them; they are passed on as extras when Next starts the result screen.
     */
    private String callHPFeeString;
    private String whDescString;

    private String callNumberString;

    /**
     * Created in onCreate on the main thread, so handleMessage runs on the UI thread and may touch
     * views.
     */
    private Handler updateUI;

    /**
     * These five values come from the launching intent in onResume, not onCreate; they feed the
     * working-hours checks, validation and the outside-hours dialog.
     */
    private String workingHoursGroup;
    private String exclusionGroup;
    private String zone;
    private String workingHours;
    private String incomingChannel;

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etPhoneNumber;
    private EditText etDescription;
    private String title;
    private CheckBox cbDisclaimer;
    private TextView txtDisclaimer;
    /**
     * Set when the terms or error dialog is shown so onResume keeps the keyboard hidden; cleared
     * by onNegativeButtonClick.
     */
    boolean isDialogShowing;
    private DivisionEditText etDivisionPhoneNumber;
    /**
     * True only when Utils.isUSorCA() held in onCreate; it decides which of the two phone fields
     * is read and written.
     */
    private boolean isDivisionNumber;
    /**
     * Receives focus so no text field keeps it while the keyboard is hidden.
     */
    private Button btnFakeFocus;
    private Button btnNext;

    /**
     * Set by the fetch thread when options arrive and read by the polling loop on another thread,
     * hence volatile.
     */
    private volatile boolean isReturnBack;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Looks the checkbox up again and assigns its current text back before the superclass
        // restores view state.
        cbDisclaimer = (CheckBox) this.findViewById(R.id.rbDisclaimer);
        CharSequence text = cbDisclaimer.getText();
        cbDisclaimer.setText(text);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_callhp_edit);
        tvCallHPFee = (TextView) findViewById(R.id.textView_callHP_fee);

        etFirstName = (EditText) this.findViewById(R.id.tbxFirstName);
        etLastName = (EditText) this.findViewById(R.id.tbxLastName);
        etEmail = (EditText) this.findViewById(R.id.tbxEmail);
        etPhoneNumber = (EditText) this.findViewById(R.id.etPhoneNumber);
        etDivisionPhoneNumber = (DivisionEditText) this.findViewById(R.id.etDivisionPhoneNumber);
        etDescription = (EditText) this.findViewById(R.id.tbxDescription);
        cbDisclaimer = (CheckBox) this.findViewById(R.id.rbDisclaimer);
        txtDisclaimer = (TextView) this.findViewById(R.id.txtDisclaimer);

        final Button txtPrivacy = (Button) this.findViewById(R.id.btnViewItems);
        btnFakeFocus = (Button) this.findViewById(R.id.btnFakeFocus);
        btnNext = (Button) this.findViewById(R.id.btnStartChat);
        // Next stays disabled until the field rule in updateNextButtonState or the checkbox
        // listener enables it.
        btnNext.setEnabled(false);
        isDialogShowing = false;
        progressDialog = new SpinProgressDialog(this);
        updateUI = new Handler(new GetDataHandlerCallback());

        getWorkingHourFeeData = new GetWorkingHoursRunnable();
        // US and Canada use the DivisionEditText for the phone and hide the plain field; other
        // regions do the reverse.
        if (Utils.isUSorCA()) {
            etPhoneNumber.setVisibility(View.GONE);
            etDivisionPhoneNumber.setVisibility(View.VISIBLE);
            isDivisionNumber = true;
        } else {
            etPhoneNumber.setVisibility(View.VISIBLE);
            etDivisionPhoneNumber.setVisibility(View.GONE);
        }

        // The spinner is shown before the thread starts and is dismissed first thing in
        // handleMessage; without a connection no fetch starts and only the no-connection fragment
        // appears.
        if (Utils.IsInternetConnected()) {
            progressDialog.showDialog();
            new Thread(getWorkingHourFeeData).start();
        } else {
            NoConnectionFragment frag = new NoConnectionFragment();

            Bundle args = new Bundle();
            args.putInt("NO_CONNECTION_DESCRIPTION", R.string.contact_option_connection);
            frag.setArguments(args);

            frag.show(getFragmentManager(), "NO_CONNECTION_FRAGMENT_TAG");
        }
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TitoDroid.getInstance().queueItemBeaconAsync(
                        "00000000-0000-0000-0000-000000000000", "Action", "", "ButtonNext");
                // Moves focus off every field onto Next and hides the keyboard before validation
                // may open a dialog.
                etDescription.clearFocus();
                etFirstName.clearFocus();
                etLastName.clearFocus();
                etPhoneNumber.clearFocus();
                etDivisionPhoneNumber.clearFocus();
                etEmail.clearFocus();
                btnNext.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);

                // validateInputInformation shows its own message on a bad email, so a false result
                // needs no further handling here.
                if (validateInputInformation()) {
                    Customer customer = CustomerUtils.GetCustomer();
                    customer.FirstName = etFirstName.getText().toString();
                    customer.LastName = etLastName.getText().toString();
                    customer.Email = etEmail.getText().toString();

                    // A division number is stored only when it matches Utils.isDivisionPattern;
                    // anything else becomes an empty phone rather than a partial number.
                    if (isDivisionNumber) {
                        if (Utils.isDivisionPattern(etDivisionPhoneNumber.getText().toString())) {
                            customer.Phone = etDivisionPhoneNumber.getText().toString();
                        } else {
                            customer.Phone = "";
                        }
                    } else {
                        customer.Phone = etPhoneNumber.getText().toString();
                    }

                    // The customer is saved before leaving; onStop saves the same fields again.
                    CustomerUtils.SaveCustomer(customer);

                    SharedPreferences preferences = Utils
                            .GetDefaultSharedPreferences();
                    SharedPreferences.Editor editor = preferences.edit();
                    // The description is kept in the default shared preferences under its own key,
                    // apart from the customer record; commit writes it synchronously.
                    editor.putString("PREFS_CUSTOMER_DESCRIPTION",
                            etDescription.getText().toString());
                    editor.commit();

                    // The result screen receives the fetched number list, fee and description,
                    // plus the channel and title read in onResume.
                    Intent intent = new Intent(CallHPActivity.this, CallHPResultActivity.class);
                    intent.putExtra("whPhone", callNumberString);
                    intent.putExtra("whFee", callHPFeeString);
                    intent.putExtra("whDesc", whDescString);
                    intent.putExtra("incomingchannel", incomingChannel);
                    intent.putExtra("Title", title);
                    startActivity(intent);
                }
            }
        });

        // Keeps only letters, digits and Unicode space characters; for example typing "O'Neil-2"
        // leaves "ONeil2".
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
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

        // Removes only '[' and ']' characters, so "a[b]c" becomes "abc" and everything else
        // passes.
        InputFilter desFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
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

        // Only afterTextChanged acts, so the Next state is recomputed once per finished edit in a
        // watched field.
        TextWatcher watcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateNextButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        // Default maximum lengths; the five locales below get shorter name and description limits,
        // while the phone limit stays at 40.
        int firstNameLength = 40;
        int lastNameLength = 80;
        int descriptionLength = 200;
        int phoneNumberLength = 40;
        // The mapped locale is compared case-insensitively, so "ZH-cn" would match as well.
        String locale = Utils.GetMappedLocale(Locale.getDefault().toString());

        if (locale.equalsIgnoreCase("zh-CN")
                || locale.equalsIgnoreCase("zh-TW")
                || locale.equalsIgnoreCase("ja-JP")
                || locale.equalsIgnoreCase("th-TH")
                || locale.equalsIgnoreCase("ko-KR")) {
            firstNameLength = 20;
            lastNameLength = 30;
            descriptionLength = 150;
        }

        // set filters for first name
        InputFilter[] firstNameFilterArray = new InputFilter[]{
                filter,
                new InputFilter.LengthFilter(firstNameLength)
        };
        // The first-name field is null-checked here and elsewhere, while the other fields are used
        // without a check.
        if (etFirstName != null) {
            etFirstName.setFilters(firstNameFilterArray);
            etFirstName.addTextChangedListener(watcher);
        }

        // set filters for last name
        InputFilter[] lastNameFilterArray = new InputFilter[]{
                filter,
                new InputFilter.LengthFilter(lastNameLength)
        };
        // Last name uses the same letter, digit and space filter with its own length limit.
        etLastName.setFilters(lastNameFilterArray);
        etLastName.addTextChangedListener(watcher);

        // set filters for email
        InputFilter[] emailFilterArray = new InputFilter[]{
                new InputFilter.LengthFilter(80)
        };
        // Email is only limited to 80 characters here; its format is checked when Next is tapped.
        etEmail.setFilters(emailFilterArray);
        etEmail.addTextChangedListener(watcher);

        //set filters for description
        InputFilter[] descriptionFilterArray = new InputFilter[]{
                new InputFilter.LengthFilter(descriptionLength),
                desFilter
        };
        // Filters run in array order, so the text is cut to descriptionLength first and then has
        // brackets removed.
        etDescription.setFilters(descriptionFilterArray);
        etDescription.addTextChangedListener(watcher);

        //set filters for phone number
        InputFilter[] phoneNumberFilterArray = new InputFilter[]{
                new InputFilter.LengthFilter(phoneNumberLength),
                desFilter
        };
        // The plain phone field gets the 40-character limit and bracket filter; its watcher
        // recomputes Next even though the phone is not part of the enable rule.
        etPhoneNumber.setFilters(phoneNumberFilterArray);
        etPhoneNumber.addTextChangedListener(watcher);

        txtDisclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Toggling the box from its label also fires the checked-change listener below.
                cbDisclaimer.setChecked(!cbDisclaimer.isChecked());
            }
        });

        // This enable rule must match updateNextButtonState. First name, last name and
        // description must contain something besides whitespace, email must be non-empty, and the
        // box must be checked. The phone is not required. The email format is checked only when
        // Next is tapped.
        cbDisclaimer
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                        TitoDroid.getInstance().queueItemBeaconAsync(
                                "00000000-0000-0000-0000-000000000000",
                                "Action", "", "Disclaimer");
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
                        // Hides the keyboard and parks focus on the hidden button whenever the box
                        // changes.
                        btnFakeFocus.requestFocus();

                        // Without a first-name field the same rule is applied with the first-name
                        // checks dropped.
                        if (etFirstName != null) {
                            if (TextUtils.isEmpty(etFirstName.getText())
                                    || TextUtils.isEmpty(etLastName.getText())
                                    || TextUtils.isEmpty(etEmail.getText())
                                    || TextUtils.isEmpty(etDescription.getText())
                                    || TextUtils.isEmpty(etFirstName.getText().toString().trim())
                                    || TextUtils.isEmpty(etLastName.getText().toString().trim())
                                    || TextUtils.isEmpty(etDescription.getText().toString().trim())
                                    || cbDisclaimer.isChecked() == false) {
                                btnNext.setEnabled(false);
                            } else {
                                btnNext.setEnabled(true);
                            }
                        } else {
                            if (TextUtils.isEmpty(etLastName.getText())
                                    || TextUtils.isEmpty(etEmail.getText())
                                    || TextUtils.isEmpty(etDescription.getText())
                                    || TextUtils.isEmpty(etLastName.getText().toString().trim())
                                    || TextUtils.isEmpty(etDescription.getText().toString().trim())
                                    || cbDisclaimer.isChecked() == false) {
                                btnNext.setEnabled(false);
                            } else {
                                btnNext.setEnabled(true);
                            }
                        }
                    }
                });

        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TitoDroid.getInstance().queueItemBeaconAsync(
                        "00000000-0000-0000-0000-000000000000", "Action", "", "ButtonPrivacy");
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
                btnNext.requestFocus();

                // The terms dialog is shown on the fragment manager of the activity that owns the
                // clicked view; isDialogShowing then makes the next onResume keep the keyboard
                // hidden.
                TermsConditionsFragment dialog = TermsConditionsFragment
                        .newInstance();

                android.app.Activity act = (Activity) v.getContext();
                dialog.show(act.getFragmentManager(), "dialog");

                isDialogShowing = true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only non-empty saved values overwrite the fields, and each setText fires the watcher, so
        // Next is recomputed as the form refills.
        Customer customer = CustomerUtils.GetCustomer();

        if (etFirstName != null) {
            if (!TextUtils.isEmpty(customer.FirstName)) {
                etFirstName.setText(customer.FirstName, TextView.BufferType.EDITABLE);
            }
        }

        if (!TextUtils.isEmpty(customer.LastName)) {
            etLastName.setText(customer.LastName, TextView.BufferType.EDITABLE);
        }

        if (!TextUtils.isEmpty(customer.Email)) {
            etEmail.setText(customer.Email, TextView.BufferType.EDITABLE);
        }

        if (!TextUtils.isEmpty(customer.Phone)) {
            // The plain phone field is filled even when it is hidden for US and Canada.
            etPhoneNumber.setText(customer.Phone, TextView.BufferType.EDITABLE);
        }

        if (isDivisionNumber) {
            if (customer.Phone != null && Utils.isDivisionPattern(customer.Phone)) {
                // The division field is filled through mySetText only when the saved phone matches
                // the division pattern.
                etDivisionPhoneNumber.mySetText(customer.Phone);
            }
        }

        SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
        // The description is always replaced by the saved value, or emptied when none is stored.
        etDescription.setText(preferences.getString("PREFS_CUSTOMER_DESCRIPTION", ""));

        // Focus goes to the first empty field, in the order first name, last name, email, phone
        // (when shown), division phone, description.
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
            etDescription.requestFocus();
            // Places the cursor after the existing description text.
            etDescription.setSelection(etDescription.getText().length());
        }

        // Extras are reread on every resume; the key spellings must match those used by the
        // launching code exactly.
        Intent intent = getIntent();
        workingHoursGroup = intent.getStringExtra("WORKING_HOURS_GROUP");
        exclusionGroup = intent.getStringExtra("WORKNG_HOURS_EXCLUSTION_GROUP");
        zone = intent.getStringExtra("WORKING_HOURS_ZONE");
        workingHours = intent.getStringExtra("WORKING_HOURS");
        incomingChannel = intent.getStringExtra("incomingChannel");
        title = intent.getStringExtra("Title");
        if (title != null && !TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        // Keeps the keyboard down while a dialog opened earlier may still be on screen.
        if (isDialogShowing) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
            btnFakeFocus.requestFocus();
        }

        // Checked on every resume, so returning to the form outside working hours closes it.
        if (!ContactUtils.getInWorkingHours(zone, workingHoursGroup, exclusionGroup)) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The plain phone is saved first and, for US and Canada, replaced by the division number,
        // or by an empty string when that number fails the pattern.
        Customer customer = CustomerUtils.GetCustomer();
        if (etFirstName != null) {
            customer.FirstName = etFirstName.getText().toString();
        }
        customer.LastName = etLastName.getText().toString();
        customer.Email = etEmail.getText().toString();
        customer.Phone = etPhoneNumber.getText().toString();
        if (isDivisionNumber) {
            if (Utils.isDivisionPattern(etDivisionPhoneNumber.getText().toString())) {
                customer.Phone = etDivisionPhoneNumber.getText().toString();
            } else {
                customer.Phone = "";
            }
        }

        CustomerUtils.SaveCustomer(customer);

        SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREFS_CUSTOMER_DESCRIPTION", etDescription.getText().toString());
        editor.commit();
    }

    /**
     * Runs on the main thread; what 1 means options were fetched, any other value means failure or
     * timeout.
     */
    class GetDataHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Dismissed before the finishing check, so the spinner goes away in every case.
            progressDialog.dismissDialog();
            // A form closed by cancelling the spinner shows neither the form nor a dialog.
            if (isFinishing()) {
                return true;
            }

            if (msg.what == 1) {
                // Only the first contact option is used, and only the exact string "True" counts
                // as open.
                if ("True".equals(ChatContactOptions.parseData(chatOptions).ContactOptions.get(0).openStatus)) {
                    findViewById(R.id.CallHPEditLayout).setVisibility(View.VISIBLE);
                    StringBuilder sb = new StringBuilder();
                    if (chatOptions.ContactOptions.get(0) != null) {
                        if (chatOptions.ContactOptions.get(0).PhoneGroups != null) {
                            for (int i = 0; i < chatOptions.ContactOptions.get(0).PhoneGroups.size(); i++) {
                                // Missing parts become empty strings; for example prefix "Tel:",
                                // phone "123" and a null suffix append "Tel: 123 " plus a newline
                                // for that group.
                                String prefixString = "", numberString = "", suffixString = "";
                                if (chatOptions.ContactOptions.get(0).PhoneGroups.get(i).Prefix != null) {
                                    prefixString = chatOptions.ContactOptions.get(0).PhoneGroups.get(i).Prefix;
                                }
                                if (chatOptions.ContactOptions.get(0).PhoneGroups.get(i).Phone != null) {
                                    numberString = chatOptions.ContactOptions.get(0).PhoneGroups.get(i).Phone;
                                }
                                if (chatOptions.ContactOptions.get(0).PhoneGroups.get(i).Suffix != null) {
                                    suffixString = chatOptions.ContactOptions.get(0).PhoneGroups.get(i).Suffix;
                                }

                                sb.append(prefixString).append(" ")
                                        .append(numberString).append(" ")
                                        .append(suffixString).append("\n");
                            }

                            // The final trim drops the trailing newline and outer spaces; with no
                            // groups the earlier callNumberString value is kept.
                            if (!TextUtils.isEmpty(sb)) {
                                callNumberString = sb.toString().trim();
                            }
                        }

                        // get whDesc and whFee
                        whDescString = ChatContactOptions.parseData(chatOptions).ContactOptions.get(0).whDesc;
                        // Description and fee are taken from the first option after parseData.
                        callHPFeeString = ChatContactOptions.parseData(chatOptions).ContactOptions.get(0).whFee;
                    }

                    // if the fee string is null or only whitespace, hide the fee text
                    if (callHPFeeString != null && !TextUtils.isEmpty(callHPFeeString.trim())) {
                        tvCallHPFee.setText(callHPFeeString);
                    } else {
                        tvCallHPFee.setVisibility(View.GONE);
                    }
                } else {
                    // The outside-hours dialog shows the workingHours text read from the intent in
                    // onResume.
                    OutsideWorkingHoursFragment alert = OutsideWorkingHoursFragment.newInstance(workingHours);

                    alert.show(getFragmentManager(), "dialog");
                }
            } else {
                // The tag "PROBLEM_BEFORE_START_SESSION" lets onNegativeButtonClick recognise this
                // dialog and finish the activity.
                CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                        "PROBLEM_BEFORE_START_SESSION", R.string.sorry_error,
                        R.string.chat_session_connection_not_established, R.string.try_again_or_other_option);

                dialog.show(getFragmentManager(), "dialog");
                isDialogShowing = true;
            }
            return true;
        }
    }

    /**
     * Runs on its own thread and waits for a second thread doing the fetch, so a slow fetch is
     * bounded by LoadingTimeout.
     */
    class GetWorkingHoursRunnable implements Runnable {
        /**
         * Set by the fetch thread when the fetch returns null, ending the poll early.
         */
        volatile boolean isKilled = false;

        @Override
        public void run() {
            int timeout = LoadingTimeout;
            int waitInterval = 100;
            int timeElapsed = 0;
            // Cleared so the result check below reflects this fetch only.
            chatOptions = null;
            Thread t = new Thread() {
                public void run() {
                    chatOptions = ContactUtils.getWorkingHoursOptions("3");
                    if (chatOptions != null) {
                        isReturnBack = true;
                    } else {
                        isKilled = true;
                    }
                }
            };
            t.start();
            // poll until the options arrive, the fetch fails or the timeout passes
            try {
                // The loop ends on success, failure or timeout; for example a fetch that returns
                // after 350 ms ends the loop after four sleeps with timeElapsed at 400.
                while (!isReturnBack && (timeElapsed < timeout) && !isKilled) {
                    Thread.sleep(waitInterval);
                    timeElapsed += waitInterval;
                }
            } catch (InterruptedException e) {
                // On interruption the message is logged and the finally block still posts a
                // result, so the spinner is dismissed.
                Log.d("HPSA", e.getMessage());
            } finally {
                // Sends 0 when the wait timed out, no options arrived or the success flag is
                // unset, otherwise 1; a fetch that completes after the timeout posts nothing more.
                if ((timeElapsed >= timeout && !isKilled) || (chatOptions == null) || !isReturnBack) {
                    updateUI.sendEmptyMessage(0);
                } else {
                    updateUI.sendEmptyMessage(1);
                }
            }

        }
    }

    /**
     * Recomputes whether Next is enabled. It runs after every text
     * change in the watched fields.
     */
    private void updateNextButtonState() {
        // A field counts as filled only if it is non-empty and, for names and description, still
        // non-empty after trim, so a description of "   " keeps Next disabled.
        if (etFirstName != null) {
            if (TextUtils.isEmpty(etFirstName.getText())
                    || TextUtils.isEmpty(etLastName.getText())
                    || TextUtils.isEmpty(etEmail.getText())
                    || TextUtils.isEmpty(etDescription.getText())
                    || TextUtils.isEmpty(etFirstName.getText().toString().trim())
                    || TextUtils.isEmpty(etLastName.getText().toString().trim())
                    || TextUtils.isEmpty(etDescription.getText().toString().trim()) || cbDisclaimer.isChecked() == false) {
                btnNext.setEnabled(false);
            } else {
                btnNext.setEnabled(true);
            }
        } else {
            if (TextUtils.isEmpty(etLastName.getText())
                    || TextUtils.isEmpty(etEmail.getText())
                    || TextUtils.isEmpty(etDescription.getText())
                    || TextUtils.isEmpty(etLastName.getText().toString().trim())
                    || TextUtils.isEmpty(etDescription.getText().toString().trim()) || cbDisclaimer.isChecked() == false) {
                btnNext.setEnabled(false);
            } else {
                btnNext.setEnabled(true);
            }
        }
    }

    /**
     * Returns true when s is shorter than length and, if needPattern, its text with whitespace
     * removed is one or more word characters; for example "Ann Lee" with limit 40 becomes "AnnLee"
     * and passes, "O'Neil" fails, and an empty string fails when a pattern is needed.
     */
    public boolean validateString(CharSequence s, int length, boolean needPattern) {
        boolean isValid;
        if (s.length() < length) {
            if (needPattern) {
                Pattern pName = Pattern
                        .compile("\\w+");

                // Matches runs of whitespace, so replaceAll strips every space, tab and line
                // break.
                Pattern pSpace = Pattern.compile("\\s*|\\t|\\r|\\n");
                String value = pSpace.matcher(s).replaceAll("");

                if (pName.matcher(value).matches()) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            } else {
                isValid = true;
            }
        } else {
            isValid = false;
        }
        return isValid;

    }

    /**
     * Returns false if the ContactUtils check fails; otherwise it tests the email and shows an
     * error dialog when the format is wrong.
     */
    private boolean validateInputInformation() {
        boolean result = true;

        if (!ContactUtils.checkDataBeforeOpenContactOption(CallHPActivity.this, true, workingHours, workingHoursGroup, exclusionGroup, zone)) {
            result = false;
        } else {
            Pattern pEmail = Pattern
                    .compile("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?");
            String email = etEmail.getText().toString().trim().toLowerCase();

            if (!pEmail.matcher(email).matches()) {
                CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                        "COMMON_DIALOG_TYPE", R.string.opt_out_warning_title,
                        R.string.error_email_address);

                dialog.show(getFragmentManager(), "dialog");
                etEmail.requestFocus();
                // Puts focus back on the email with the cursor at its end so it can be corrected.
                etEmail.setSelection(etEmail.getText().length());
                result = false;
            }
        }
        return result;
    }

    @Override
    public void OnProgressDialogCancelled() {
        // Cancelling the spinner closes the form; a result message arriving afterwards sees
        // isFinishing and stops.
        finish();
    }

    @Override
    public void onPositiveButtonClick(String dialog) {
    }

    @Override
    public void onNegativeButtonClick(String dialog) {
        // Clears isDialogShowing for any dialog, and closes the form only for the three listed
        // dialog tags.
        isDialogShowing = false;
        Log.v("HPSA", "dialog is: " + dialog);
        if (TextUtils.equals(dialog, "PROBLEM_BEFORE_START_SESSION")
                || TextUtils.equals(dialog, "DIALOG_OUTSIDE_WORKING_HOURS")
                || TextUtils.equals(dialog, "DIALOG_NO_CONNECTION_")) {
            finish();
        }
    }
}
