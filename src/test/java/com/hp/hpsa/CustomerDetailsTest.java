/*
 * Installs a registration app holding a customer, clears the statically cached customer, and
 * checks that the dashboard's location, the chat form's name and email fields and the current
 * location code are all filled from it. WelcomeTest.dashboard brings up the dashboard first, and
 * the form is opened after it.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.hp.hpsa.Customers.CustomerUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.RegistrationApp;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;

/** The customer registered in the device's registration app fills the forms and the location. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDetailsTest {

	@Test
	public void registeredCustomerFillsTheFormAndTheLocation() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A device always has an ANDROID_ID (CryptographyUtil's key); Robolectric's gets one here.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a61c0d2b84e17");
		// Clears the customer cached statically by earlier tests, so that it is read again from
		// the registration app.
		ReflectionHelpers.setStaticField(CustomerUtils.class, "customer", null);
		RegistrationApp.install("Ines", "Moreau", "ines.moreau@example.com", "FR");
		StubServer stub = TestDevice.pointAtStub();
		try {
			Activity welcome = WelcomeTest.dashboard("HP");
			// The registered country code FR is shown as its country name.
			assertEquals("France", TestDevice.text(welcome.findViewById(R.id.txtLocation_welcome)).trim());
			Activity form = TestDevice.launch(new Intent(app, InstantChatActivity.class).putExtra("INTERNET_NEEDED", true));

			assertEquals("Ines", ((TextView) form.findViewById(R.id.tbxFirstName)).getText().toString());
			assertEquals("Moreau", ((TextView) form.findViewById(R.id.tbxLastName)).getText().toString());
			assertEquals("ines.moreau@example.com", ((TextView) form.findViewById(R.id.tbxEmail)).getText().toString());
			// The registered country also becomes the current location code.
			assertEquals("FR", HPSystemInfo.GetCurrentLocationCode());
		} finally {
			stub.stop();
		}
	}
}
