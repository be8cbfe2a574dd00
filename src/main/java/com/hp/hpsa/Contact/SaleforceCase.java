/*
 * Plain holder of four public string fields with no behavior; each starts null.
 */
package com.hp.hpsa.Contact;

public class SaleforceCase {
	public String CaseNumber;
	public String Id;
	public String Estimated_Wait_Time;
	public String ReturnMessage;
}
