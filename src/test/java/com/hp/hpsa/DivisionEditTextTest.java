/*
 * Tests the phone field's fixed "+1(___)___-____" mask with keystrokes simulated at the cursor.
 * Digits fill the underscore cells and skip the mask's punctuation. Backspace clears cells without
 * removing the punctuation. The field's text passes `Utils.isDivisionPattern` only when all ten
 * cells are filled.
 */
package com.hp.hpsa;

import android.widget.EditText;

import com.hp.hpsa.Common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The +1(___)___-____ phone mask of the US and Canada forms. */
@RunWith(RobolectricTestRunner.class)
public class DivisionEditTextTest {

	/**
	 * Inserts one character at a time at the cursor, so the field handles each key as a separate
	 * edit, just as it would for a keyboard. The cursor position the field leaves after each
	 * insert decides where the next digit goes.
	 */
	private static void type(EditText field, String keys) {
		for (char c : keys.toCharArray())
			field.getText().insert(field.getSelectionStart(), String.valueOf(c));
	}

	/**
	 * Deletes the one character before the cursor, once per press, so the mask's own handling
	 * decides what each press clears.
	 */
	private static void backspace(EditText field, int times) {
		for (int i = 0; i < times; i++)
			field.getText().delete(field.getSelectionStart() - 1, field.getSelectionStart());
	}

	@Test
	public void digitsFillTheMaskPastItsPunctuationAndBackspaceEmptiesTheirCells() {
		DivisionEditText field = new DivisionEditText(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		assertTrue(field.isEmpty());
		type(field, "5551234567");
		assertEquals("+1(555)123-4567", field.getText().toString());
		assertTrue(Utils.isDivisionPattern(field.getText().toString()));
		// The result keeps the "+1(" prefix and the parentheses but drops the dash: "+1(555)"
		// followed by the seven digits with no separator.
		assertEquals("+1(555)1234567", field.getResult());
		// An eleventh digit finds no free cell, so the text stays exactly as it was.
		type(field, "9");
		assertEquals("+1(555)123-4567", field.getText().toString());

		// Five presses from the end empty five digit cells: 7, 6, 5, 4 and then 3. The dash
		// between 4 and 3 costs no press and stays where it is, giving "12_-____".
		backspace(field, 5);
		assertEquals("+1(555)12_-____", field.getText().toString());
		assertFalse(Utils.isDivisionPattern(field.getText().toString()));
		type(field, "38");
		// The first typed digit refills the cell just emptied before the dash. The second lands
		// after the dash, so typing resumes at the cursor and not at the end of the mask.
		assertEquals("+1(555)123-8___", field.getText().toString());
	}

	@Test
	public void aFieldMadeInCodeHasTheMaskToo() {
		for (DivisionEditText field : new DivisionEditText[] { new DivisionEditText(RuntimeEnvironment.getApplication()),
				new DivisionEditText(RuntimeEnvironment.getApplication(), null, android.R.attr.editTextStyle) }) {
			// With no digits typed, the result is only the prefix and the parentheses, "+1()".
			assertEquals("+1()", field.getResult());
			type(field, "555");
			assertEquals("+1(555)___-____", field.getText().toString());
		}
	}
}
