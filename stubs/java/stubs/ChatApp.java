package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the chat app (package com.lmi.hp.rescue) that the chat screen hands its session to.
 * install() puts the package on the device with this activity as its launch activity, as the host
 * provides it. The activity shows the session parameters it was started with; its two buttons
 * (ids END and NOT_ESTABLISHED) end the session by sending back the broadcast it was handed, with
 * the session status (1 ended, 2 not established) in com.lmi.rescue.EXTRA_SESSION_STATUS.
 */
public class ChatApp extends Activity {
	public static final String PACKAGE = "com.lmi.hp.rescue";
	public static final String EXTRA_SESSION_PARAMS = "com.lmi.rescue.EXTRA_SESSION_PARAMS";
	public static final String EXTRA_DISCONNECTED_INTENT = "com.lmi.rescue.EXTRA_DISCONNECTED_INTENT";
	public static final String EXTRA_SESSION_STATUS = "com.lmi.rescue.EXTRA_SESSION_STATUS";
	public static final int END = 1;
	public static final int NOT_ESTABLISHED = 2;

	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName activity = new ComponentName(PACKAGE, ChatApp.class.getName());
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(activity);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(activity, launcher);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView params = new TextView(this);
		params.setText(getIntent().getStringExtra(EXTRA_SESSION_PARAMS));
		layout.addView(params);
		layout.addView(button(END, "End session"));
		layout.addView(button(NOT_ESTABLISHED, "Session not established"));
		setContentView(layout);
	}

	private Button button(final int status, String label) {
		Button button = new Button(this);
		button.setId(status);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent disconnected = getIntent().getParcelableExtra(EXTRA_DISCONNECTED_INTENT);
				sendBroadcast(disconnected.putExtra(EXTRA_SESSION_STATUS, status));
				finish();
			}
		});
		return button;
	}
}
