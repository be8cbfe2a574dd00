/*
 * Holds result codes as strings, so callers compare them with equals; "0" is named success and
 * "-1" means not defined.
 */
package com.hp.hpsa.Contact;

public class ErrorCode {
	public static final String NOT_DEFINED = "-1";
	public static final String SUCCEED = "0";
	public static final String DESCRIALIZATION_FAILED = "100";
	public static final String WEB_SERVICE_TIMEOUT = "110";
	public static final String NO_SERVICES_IN_CACHE_FILE = "200";
	public static final String NO_CONTACT_OPTIONS_IN_CACHE_FILE = "205";
	public static final String NO_LOCALIZATION_IN_CACHE_FILE = "210";

}
