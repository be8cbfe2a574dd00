/*
 * Runs the welcome-to-support path under a French or Japanese system locale. The support screen's
 * recommended option titles show which source supplied them. With the stub service up, the stub's
 * localized options appear. With it stopped, the app falls back to its bundled options for that
 * language.
 */
package com.hp.hpsa;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;

/** The app on a system in another language: the welcome screen, the locations, the support options' texts. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	@Test
	@Config(qualifiers = "fr-rFR")
	public void aFrenchSystemGetsTheStubsFrenchOptions() throws Exception {
		// France's Call HP is only in the stub's options, not in the bundled ones.
		assertEquals("[Appeler HP, Téléphone]", optionsAfterPicking("France", true));
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void aJapaneseSystemWithoutTheServiceGetsTheBundledJapaneseOptions() throws Exception {
		assertEquals("[HPに電話(英語), 折り返し電話(英語), 電話(英語)]", optionsAfterPicking("United States", false));
	}

	/** Opts in on the welcome screen with the location picked, then lists the support screen's recommended options. */
	private static String optionsAfterPicking(String location, boolean serviceUp) throws Exception {
		StubServer stub = TestDevice.pointAtStub();
		try {
			// The stub is stopped before the welcome screen opens, so every fetch fails and the
			// bundled options must be used.
			if (!serviceUp)
				stub.stop();
			Activity welcome = WelcomeTest.dashboard("HP");
			welcome.findViewById(R.id.txtLocation_welcome).performClick();
			WelcomeTest.pick(location);
			welcome.findViewById(R.id.welcomeAgreeButton).performClick();
			// Returns the titles in the recommended list's order, which the expected bracketed
			// strings in the tests rely on.
			return ContactOptionsActivityTest.titles(ContactOptionsActivityTest.open(), R.id.lstRecommend);
		} finally {
			// When the service was down it has already been stopped, so only a running stub is
			// stopped here, even if a step above threw.
			if (serviceUp)
				stub.stop();
		}
	}
}
