/*
 * Exercises chat from the filled form to the hand-over to the chat app, and the session's end on
 * the way back. filledForm resets the static serial, cached product and customer, sets the US
 * location, opens the form and fills it; each test then presses Start and inspects what reached
 * the stub or the chat app. The session parameters are compared as one exact URL-encoded string,
 * so the order and encoding of every field matter. endSession works from the other side, driving
 * ChatApp to fire the app's session-end broadcast and returning the activity the app then starts.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Customers.CustomerUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.Map;

import stubs.ChatApp;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat, from the form to the hand-over to the chat app, and the session's end. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/** The chat form, open at the service's hours, filled in and agreed to. */
	private static Activity filledForm() throws Exception {
		// Installed first so that the form's hand-over has a target package to launch.
		ChatApp.install();
		// Static fields outlive a test in the same process, so the serial, the cached product and
		// the customer are reset here; this serial is one the stub resolves to a product.
		HPSystemInfo.SerialNumber = "5CD3401AB1";
		ProductInformationUtil.ProductInformation = null;
		ReflectionHelpers.setStaticField(CustomerUtils.class, "customer", null);
		// commit writes synchronously, so the location is stored before the form reads it.
		Utils.GetDefaultSharedPreferences().edit().putString("CURRENT_LOCATION_CODE", "US").commit();
		Activity form = TestDevice.launch(new Intent(RuntimeEnvironment.getApplication(), InstantChatActivity.class).putExtra("INTERNET_NEEDED", true));
		// Typing waits until the edit layout is visible.
		assertTrue(TestDevice.waitFor(() -> form.findViewById(R.id.ChatEditLayout).isShown()));

		((EditText) form.findViewById(R.id.tbxFirstName)).setText("Ann");
		((EditText) form.findViewById(R.id.tbxLastName)).setText("Lee");
		((EditText) form.findViewById(R.id.tbxEmail)).setText("ann.lee@example.com");
		((EditText) form.findViewById(R.id.tbxDescription)).setText("Tablet does not charge");
		form.findViewById(R.id.txtDisclaimer).performClick();
		return form;
	}

	@Test
	public void filledFormHandsTheSessionToTheChatApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubServer stub = TestDevice.pointAtStub();
		try {
			Activity form = filledForm();
			form.findViewById(R.id.btnStartChat).performClick();
			// The form finishes itself after the hand-over; waiting on isFinishing keeps the
			// asserts from running before the chat intent exists.
			assertTrue(TestDevice.waitFor(form::isFinishing));

			// The chat app's launch is read from the application's started-activity queue, not the
			// form's.
			Intent chat = shadowOf(app).getNextStartedActivity();
			assertEquals(ChatApp.PACKAGE, chat.getComponent().getPackageName());
			Map<String, String> chatCase = stub.cases.cases().get(0);
			assertEquals("Tablet does not charge", chatCase.get("description"));
			// Expected order: channel and company, comment4 and comment5 with the stored case's
			// number and Id, then name, email, description and product, form-encoded so a space
			// becomes + and @ becomes %40.
			assertEquals("ChannelName=US-Tablets-EN&CompanyID=410017&comment4=" + chatCase.get("CaseNumber")
					+ "&comment5=" + chatCase.get("Id") + "&name=Ann+Lee&comment1=ann.lee%40example.com"
					+ "&comment2=Tablet+does+not+charge&comment3=HP+Slate+7+2800",
					chat.getStringExtra(ChatApp.EXTRA_SESSION_PARAMS));
		} finally {
			stub.stop();
		}
	}

	@Test
	public void aCaseReplyWithoutACaseNumberHandsTheSessionOverWithoutOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubServer stub = TestDevice.pointAtStub();
		// A case proxy that answers with an error, valid JSON without a case number or Id.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path under /sfdc gets the same 200 reply; port 0 at bind lets the system pick a
		// free port.
		proxy.createContext("/sfdc", exchange -> {
			byte[] error = "{\"ReturnMessage\":\"Invalid request\"}".getBytes("UTF-8");
			// The length is the byte count of the body written next.
			exchange.sendResponseHeaders(200, error.length);
			exchange.getResponseBody().write(error);
			exchange.close();
		});
		proxy.start();
		try {
			// The case service is moved from the stub to this server, whose port is read back from
			// getAddress because it was chosen at bind time.
			TestDevice.moveService(stub, "/sfdc", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/sfdc");
			Activity form = filledForm();
			form.findViewById(R.id.btnStartChat).performClick();
			assertTrue(TestDevice.waitFor(form::isFinishing));
			// With no case number or Id in the reply, the comment4 and comment5 pairs are left out
			// entirely rather than sent empty.
			assertEquals("ChannelName=US-Tablets-EN&CompanyID=410017&name=Ann+Lee&comment1=ann.lee%40example.com"
					+ "&comment2=Tablet+does+not+charge&comment3=HP+Slate+7+2800",
					shadowOf(app).getNextStartedActivity().getStringExtra(ChatApp.EXTRA_SESSION_PARAMS));
		} finally {
			// stop(0) closes at once without waiting on open exchanges.
			proxy.stop(0);
			stub.stop();
		}
	}

	@Test
	public void cancellingASpinnerClosesTheFormWithNoSessionAndNoDialog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubServer stub = TestDevice.pointAtStub();
		try {
			Activity form = filledForm();
			form.findViewById(R.id.btnStartChat).performClick();
			// Cancels the progress dialog Start put up, before any reply is handled.
			ShadowDialog.getLatestDialog().cancel();
			// Gives the form time to act on the cancel and on any reply still arriving.
			TestDevice.idle(1000);
			assertTrue(form.isFinishing());
			assertNull(shadowOf(app).getNextStartedActivity());
			// No error dialog either: the user's cancel is not reported as a failure.
			assertNull(CallHPTest.dialog(form));

			// With the stub down, a fresh form must also give null from cancelledAtOnce; finally
			// stops the stub a second time.
			stub.stop();
			assertNull(CallHPTest.cancelledAtOnce(InstantChatActivity.class, new Intent(app, InstantChatActivity.class)));
		} finally {
			stub.stop();
		}
	}

	@Test
	public void endedSessionBringsTheDashboardBackAndClearsTheDescription() throws Exception {
		// A description is stored first so that its clearing can be seen.
		Utils.GetDefaultSharedPreferences().edit().putString("PREFS_CUSTOMER_DESCRIPTION", "Screen stays dark").commit();
		Intent next = endSession(ChatApp.END);
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		// Expected as the empty string, not null, so the key is overwritten rather than removed.
		assertEquals("", Utils.GetDefaultSharedPreferences().getString("PREFS_CUSTOMER_DESCRIPTION", null));
	}

	@Test
	public void sessionNotEstablishedReturnsToTheSupportScreenWithItsResult() throws Exception {
		// The not-established result goes back to the options screen as the
		// CHAT_SESSION_ENDED_RESULT extra, and launching that screen shows the matching message in
		// an alert dialog.
		Intent next = endSession(ChatApp.NOT_ESTABLISHED);
		assertEquals(ContactOptionsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("RESCUE_CHAT_SESSION_NOT_ESTABLISHED", next.getStringExtra("CHAT_SESSION_ENDED_RESULT"));
		Activity support = TestDevice.launch(next);
		assertTrue(TestDevice.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
				.contains(support.getString(R.string.chat_session_connection_not_established)));
	}

	/** The chat app, handed the app's session-end broadcast, ends its session with the status. */
	private static Intent endSession(int status) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ChatApp.install();
		// The extra carries the intent the chat app sends back when the session ends, with a time
		// extra attached.
		Intent handOver = app.getPackageManager().getLaunchIntentForPackage(ChatApp.PACKAGE)
				.putExtra(ChatApp.EXTRA_DISCONNECTED_INTENT, new Intent("com.hp.hpsa.HPSAApp.Broadcast").putExtra("time", "1500"));
		Activity chat = Robolectric.buildActivity(ChatApp.class, handOver).setup().get();
		// status is a view id in ChatApp's screen, ChatApp.END or ChatApp.NOT_ESTABLISHED, so
		// clicking it chooses how the session ends.
		chat.findViewById(status).performClick();
		// Lets the broadcast reach the app and the activity it starts land in the application's
		// queue.
		TestDevice.idle(100);
		return shadowOf(app).getNextStartedActivity();
	}
}
