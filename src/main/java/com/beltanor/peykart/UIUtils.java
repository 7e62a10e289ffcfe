package com.beltanor.peykart;

import android.content.Context;

public class UIUtils {

	/** Replaces the digits 0-9 with the Persian digits that the UI shows. */
	public static String replaceWithArabicNumbers(String text) {
		StringBuilder sb = new StringBuilder(text);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			// U+06F0 is Extended Arabic-Indic zero, so '7' becomes U+06F7.
			if (c >= '0' && c <= '9')
				sb.setCharAt(i, (char) ('\u06F0' + (c - '0')));
		}
		return sb.toString();
	}

	public static int dpToPx(Context context, int dp) {
		// E.g. 10 dp at density 1.5 gives 15 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
