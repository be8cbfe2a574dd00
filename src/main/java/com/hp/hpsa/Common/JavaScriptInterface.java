/*
 * Exposes device and customer details to JavaScript running in a WebView. Only methods marked
 * @JavascriptInterface can be called from the page. The page can also save form values back to the
 * stored customer and fetch a stylesheet from the app's assets. The getters read the Customer
 * fetched once in the constructor.
 */
package com.hp.hpsa.Common;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.hp.hpsa.Customers.Customer;
import com.hp.hpsa.Customers.CustomerUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import java.io.IOException;
import java.io.InputStream;

public class JavaScriptInterface {
	Context context;
	Customer customer;
	public Boolean isChatLoaded;
	public String orientationMode;
	
	public JavaScriptInterface(Context c) {
		context = c;
		customer = CustomerUtils.GetCustomer();

	}

	@JavascriptInterface
	public String getCountry()
	{
		return HPSystemInfo.GetCurrentLocationCode();
	}


	@JavascriptInterface
	public String getLanguage()
	{
		return HPSystemInfo.Language;
	}

	@JavascriptInterface
	public String getSerialNumber()
	{
		return HPSystemInfo.SerialNumber;
	}

	@JavascriptInterface
	public String getFirstName()
	{
		// A null field becomes "", so the page receives an empty string rather than null. The
		// other customer getters do the same.
		if (customer.FirstName == null) return "";
		else return customer.FirstName;
	}

	@JavascriptInterface
	public String getLastName()
	{
		if (customer.LastName == null) return "";
		else return customer.LastName;
	}

	@JavascriptInterface
	public String getEmail()
	{
		if (customer.Email == null) return "";
		else return customer.Email;
	}
	

	@JavascriptInterface
	public String getPhone()
	{
		if (customer.Phone == null) return "";
		else return customer.Phone;
	}

	@JavascriptInterface
	public String getLmiQueueId()
	{
		return "YOUR_LMI_QUEUE_ID";
	}
	
	@JavascriptInterface
	public void saveFormValues(String fname, String lname, String email, String phone)
	{
		// Fetches the customer again instead of using the field, sets all four values, and saves
		// the result.
		Customer customer = CustomerUtils.GetCustomer();
		customer.FirstName = fname;
		customer.LastName = lname;
		customer.Email = email;
		customer.Phone = phone;
		CustomerUtils.SaveCustomer(customer);
	}
	
	@JavascriptInterface
	public void disableRefresh(String orientationMode)
	{
		// Stores the value passed by the page in the public field. No other method of this class
		// reads it.
		this.orientationMode = orientationMode;
	}	

	@JavascriptInterface
	public String GetCSSFile() {
		String file = "";
		try {
			InputStream is = this.context.getAssets().open("InstantChat.css");

			// available() is taken as the asset's size, and one read call fills the buffer. The
			// bytes are then decoded with the platform default charset. An IOException prints its
			// trace and leaves the result as "".
			int size = is.available();

			// Read the asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Convert the buffer into a string.
			file = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}
}
