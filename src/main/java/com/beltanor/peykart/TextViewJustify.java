package com.beltanor.peykart;

import android.graphics.Paint;
import android.widget.TextView;

/**
 * Justifies a TextView's text: each line but the last of a paragraph is filled out to the given
 * width with extra spaces between its words.
 */
public class TextViewJustify {

	public static void justifyText(TextView textView, int width) {
		Paint paint = textView.getPaint();
		StringBuilder justified = new StringBuilder();
		// Limit -1 keeps empty trailing paragraphs, so closing newlines are not lost.
		String[] paragraphs = textView.getText().toString().split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			if (p > 0)
				justified.append('\n');
			String[] words = paragraphs[p].split(" ");
			int first = 0;
			for (int i = 1; i <= words.length; i++) {
				// Line [first, i) grows while adding word i still fits; i == length flushes the
				// last line unpadded.
				if (i < words.length && paint.measureText(join(words, first, i + 1, 1, 0)) <= width)
					continue;
				if (i == words.length) {
					justified.append(join(words, first, i, 1, 0));
				} else {
					int gaps = i - first - 1;
					// E.g. width 100, words 70 wide unspaced, space 5 wide: 6 spaces over 4 gaps
					// gives 1 each, plus 1 in the first 2 gaps.
					int spaces = gaps == 0 ? 0 : (int) ((width - paint.measureText(join(words, first, i, 0, 0)))
							/ paint.measureText(" "));
					justified.append(join(words, first, i, gaps == 0 ? 0 : spaces / gaps, gaps == 0 ? 0 : spaces % gaps))
							.append('\n');
				}
				first = i;
			}
		}
		textView.setText(justified.toString());
	}

	/** Joins words[from..to) with the given number of spaces, one more in the first extra gaps */
	private static String join(String[] words, int from, int to, int spaces, int extra) {
		StringBuilder line = new StringBuilder(words[from]);
		for (int i = from + 1; i < to; i++) {
			for (int s = 0; s < spaces + (i - from <= extra ? 1 : 0); s++)
				line.append(' ');
			line.append(words[i]);
		}
		return line.toString();
	}
}
