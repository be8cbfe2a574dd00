/*
 * Shared string constants: fragment tags, keys for intent extras and shared preferences, file
 * names, dialog extras, short identifiers and an external package name. Only the values matter at
 * runtime. Changing a value stops code from finding data that was stored or sent under the old
 * string.
 */
package com.hp.hpsa.Common;

public class HPSAConstants {

	/**
	 * Tag passed to Log calls, for example in ServicesAdapter and ExternalBroadcastReceiver.
	 */
	public static final String HPSA_LOG_TAG = "HPSA";
	public static final String PRIVACY_LINK_CONTEXT = "hpprivacy";
	/**
	 * Each fragment tag's value equals its name.
	 */
	public static final String WELCOME_FRAGMENT_TAG = "WELCOME_FRAGMENT_TAG";
	public static final String WELCOME_FRAGMENT_NONHP_TAG = "WELCOME_FRAGMENT_NONHP_TAG";	
	public static final String PRODUCT_NOTRECOGNIZED_FRAGMENT_TAG = "PRODUCT_NOTRECOGNIZED_FRAGMENT_TAG";	
	public static final String DASHBOARD_FRAGMENT_TAG = "DASHBOARD_FRAGMENT_TAG";
	public static final String DASHBOARD_FRAGMENT_NONHP_TAG = "DASHBOARD_FRAGMENT_NONHP_TAG";
	public static final String PRODUCT_GRATITUDE_FRAGMENT_TAG = "PRODUCT_GRATITUDE_FRAGMENT_TAG";
	public static final String LOCATION_LIST_FRAGMENT_TAG = "LOCATION_LIST_FRAGMENT_TAG";
	public static final String NO_CONNECTION_FRAGMENT_TAG = "NO_CONNECTION_FRAGMENT_TAG";
	public static final String COMMON_DIALOG_TITLE = "COMMON_DIALOG_TITLE";
	public static final String COMMON_DIALOG_DESCRIPTION = "COMMON_DIALOG_DESCRIPTION";
	/**
	 * The value has no underscore before the 2, unlike the constant's name. Code should reference
	 * the constant rather than a written-out string.
	 */
	public static final String COMMON_DIALOG_DESCRIPTION_2 = "COMMON_DIALOG_DESCRIPTION2";
	public static final String COMMON_DIALOG_TYPE = "COMMON_DIALOG_TYPE";
	public static final String NO_CONNECTION_DESCRIPTION = "NO_CONNECTION_DESCRIPTION";
	public static final String OUTSIDE_WORKING_HOURS_DESCRIPTION = "OUTSIDE_WORKING_HOURS_DESCRIPTION";	

	public static final String INTERNET_NEEDED = "INTERNET_NEEDED";

	
	public static final String CURRENT_LOCATION_CODE = "CURRENT_LOCATION_CODE";
	public static final String CURRENT_LOCATION_NAME = "CURRENT_LOCATION_NAME";
	public static final String SETTINGS_FRAGMENT_TAG = "SETTINGS_FRAGMENT_TAG";
	public static final String LOCATION_DIALOG_PARENT_ID = "LOCATION_DIALOG_PARENT_ID";
	public static final String INCOMINGCHANNEL = "incomingChannel";
	/**
	 * MIME type for JSON request bodies.
	 */
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String PREF_DEFAULT_FILE = "PREF_DEFAULT_FILE";
	public static final String PRODUCT_LARGE_IMAGE = "tablet_large_image.jpg";
	public static final String PRODUCT_INFORMATION_FILE = "productInformation.dat";
	public static final String APP_FIRST_LAUNCH = "APP_FIRST_LAUNCH";
	public static final String LOCATION_SETTING_KEY = "LOCATION_SETTING_KEY";
	public static final String SEND_DATA_SETTING = "SEND_DATA_SETTING";
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String IS_HP_TABLET = "IS_HP_TABLET";
	/**
	 * ExternalBroadcastReceiver uses this as the extra key and sets one of the next two constants
	 * as the value.
	 */
	public static final String CHAT_SESSION_ENDED_RESULT = "CHAT_SESSION_ENDED_RESULT";
	public static final String RESCUE_CHAT_SESSION_ENDED_SUCCESSFULLY = "RESCUE_CHAT_SESSION_ENDED_SUCCESSFULLY";
	public static final String RESCUE_CHAT_SESSION_NOT_ESTABLISHED = "RESCUE_CHAT_SESSION_NOT_ESTABLISHED";
	public static final String PRODUCT_IMAGE_DOWNLOADED = "PRODUCT_IMAGE_DOWNLOADED";
	public static final String LAST_CONTACT_OPTION_CHECK_DATE = "LAST_CONTACT_OPTION_CHECK_DATE";
	public static final String PDS_CURRENT_LOCATION = "PDS_CURRENT_LOCATION";
	public static final String PDS_LASTCHECKDATE = "PDS_LASTCHECKDATE";
	/**
	 * Unlike most keys here, the value is the short word "Title" rather than a copy of the name.
	 */
	public static final String SUPPORT_TITLE = "Title";
	
	/**
	 * The warranty keys use camelCase values. WARRANTY_CONTRACTDATE maps to
	 * "warrantyContractEndDate", which differs from its name.
	 */
	public static final String WARRANTY_LASTUPDATEDATE = "warrantyLastUpdateDate";
	public static final String WARRANTY_CONTRACTDATE = "warrantyContractEndDate";
	public static final String WARRANTY_STARTDATE = "warrantyStartDate";
	public static final String WARRANTY_ENDDATE = "warrantyEndDate";

	/**
	 * The values do not mirror the names. For example, R_Warranty_ButtonClick maps to
	 * "Warranty_RefreshButtonClick".
	 */
	public static final String R_Activity_Welcome = "WelcomeActivity";
	public static final String R_Activity_ProductNotDetected = "ProductNotDetectedActivity";
	public static final String R_Warranty_CallServer = "Warranty_CallEntitlementServer";
	public static final String R_Warranty_ParseError = "Warranty_ParseError";
	public static final String R_Warranty_NoResponse = "Warranty_NoResponse";
	public static final String R_Warranty_ButtonClick = "Warranty_RefreshButtonClick";
	public static final String R_Warranty_EIAError = "Warranty_EIAError";
	public static final String LMI_PACKAGE_NAME = "com.lmi.hp.rescue";
	
	/**
	 * Preference keys for the customer's form fields. ExternalBroadcastReceiver writes "" under
	 * PREFS_CUSTOMER_DESCRIPTION after status 1.
	 */
	public static final String PREFS_CUSTOMER_COUNTRY_CODE = "PREFS_CUSTOMER_COUNTRY_CODE";
	public static final String PREFS_CUSTOMER_FIRSTNAME = "PREFS_CUSTOMER_FIRSTNAME";
	public static final String PREFS_CUSTOMER_LASTNAME = "PREFS_CUSTOMER_LASTNAME";
	public static final String PREFS_CUSTOMER_EMAIL = "PREFS_CUSTOMER_EMAIL";
	public static final String PREFS_CUSTOMER_PHONE = "PREFS_CUSTOMER_PHONE";
	public static final String PREFS_CUSTOMER_DESCRIPTION ="PREFS_CUSTOMER_DESCRIPTION";
	
	/**
	 * Name of a separate preferences file, not a key inside one.
	 */
	public static final String PREFS_NAME_Warranty = "HPSAWarranty";
	
	/**
	 * The name and value share the same spelling, so lookups need exactly this string.
	 */
	public static final String WORKNG_HOURS_EXCLUSTION_GROUP = "WORKNG_HOURS_EXCLUSTION_GROUP";
	public static final String WORKING_HOURS_GROUP = "WORKING_HOURS_GROUP";
	public static final String WORKING_HOURS_ZONE = "WORKING_HOURS_ZONE";
	public static final String WORKING_HOURS = "WORKING_HOURS";
}
