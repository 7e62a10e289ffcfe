/*
 * Fits a text view to the screen width, which is read once at construction. The text gets margins
 * of 8% on the left and 15% on the right, its scroll container loses its padding, and the text is
 * justified to 70% of the width.
 */
package com.beltanor.peykart;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MakeLayoutParams {
	private float height, width;
	Activity context;

	public MakeLayoutParams(Activity context) {
		this.context = context;
		init();
	}

	private void init() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		height = dm.heightPixels;
		width = dm.widthPixels;
	}

	public void makeItemRahkar(ScrollView sv, TextView text) {
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		textParams.setMargins((int) (width * .08), 0, (int) (width * .15), 0);
		text.setLayoutParams(textParams);
		sv.setPadding(0, 0, 0, 0);
		sv.requestLayout();

		// On a 1080-pixel-wide screen this justifies to 756 px, with margins of 86 and 162 px.
		TextViewJustify.justifyText(text, (int) (width * .7));

	}
}
