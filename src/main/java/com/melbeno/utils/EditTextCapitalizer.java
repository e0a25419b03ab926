package com.melbeno.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Capitalises the first letter of the watched text, e.g. "jan" becomes "Jan".
 */
public class EditTextCapitalizer implements TextWatcher {
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Replacing the letter calls this again, and then the first letter is already upper case.
		if (s.length() > 0 && Character.isLowerCase(s.charAt(0))) {
			s.replace(0, 1, String.valueOf(Character.toUpperCase(s.charAt(0))));
		}
	}
}
