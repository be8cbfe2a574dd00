/*
 * Callback for two-button dialogs. Each method receives the tag of the dialog that was clicked,
 * and the constants are the tags implementers compare against.
 */
package com.hp.hpsa.Common;

public interface IDialogClickListener 
{
	public static final String RESCUE_CHAT_SESSEN_EDNED_DIALOG = "RESCUE_CHAT_SESSEN_EDNED_DIALOG";
	public static final String DATA_COLLECTED_DIALOG = "DATA_COLLECTED_DIALOG";
	public static final String TERMS_CONDITIONS_DIALOG = "TERMS_CONDITIONS_DIALOG";
	public static final String DIALOG_OUTSIDE_WORKING_HOURS = "DIALOG_OUTSIDE_WORKING_HOURS";
	/**
	 * Unlike the other tags, this value ends with an underscore.
	 */
	public static final String DIALOG_NO_CONNECTION = "DIALOG_NO_CONNECTION_";
	public static final String PROBLEM_BEFORE_START_SESSION = "PROBLEM_BEFORE_START_SESSION";
	
	
	void onPositiveButtonClick(String dialogTag);
	void onNegativeButtonClick(String dialogTag);

}
