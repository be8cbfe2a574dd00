package com.hp.hpsa;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.hp.hpsa.Common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ChatApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: chat, from the form to the hand-over to the chat app, and the session's end. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Test
	public void endedSessionBringsTheDashboardBackAndClearsTheDescription() throws Exception {
		Utils.GetDefaultSharedPreferences().edit().putString("PREFS_CUSTOMER_DESCRIPTION", "Screen stays dark").commit();
		Intent next = endSession(ChatApp.END);
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", Utils.GetDefaultSharedPreferences().getString("PREFS_CUSTOMER_DESCRIPTION", null));
	}

	@Test
	public void sessionNotEstablishedShowsTheSupportScreenWithItsDialog() throws Exception {
		Intent next = endSession(ChatApp.NOT_ESTABLISHED);
		assertEquals(ContactOptionsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("RESCUE_CHAT_SESSION_NOT_ESTABLISHED", next.getStringExtra("CHAT_SESSION_ENDED_RESULT"));
	}

	/** The chat app, handed the app's session-end broadcast, ends its session with the status. */
	private static Intent endSession(int status) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ChatApp.install();
		Intent handOver = app.getPackageManager().getLaunchIntentForPackage(ChatApp.PACKAGE)
				.putExtra(ChatApp.EXTRA_DISCONNECTED_INTENT, new Intent("com.hp.hpsa.HPSAApp.Broadcast").putExtra("time", "1500"));
		Activity chat = Robolectric.buildActivity(ChatApp.class, handOver).setup().get();
		chat.findViewById(status).performClick();
		TestDevice.idle(100);
		return shadowOf(app).getNextStartedActivity();
	}
}
