package com.beltanor.peykart.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.beltanor.peykart.AppTest;
import com.beltanor.peykart.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShowTextActivityTest extends AppTest {

	/**
	 * The name extra picks which text is loaded into the view.
	 */
	String shownText(String name) {
		Intent intent = new Intent(app, ShowTextActivity.class).putExtra("name", name);
		ShowTextActivity activity = Robolectric.buildActivity(ShowTextActivity.class, intent).setup().get();
		return ((TextView) activity.findViewById(R.id.textEula)).getText().toString();
	}

	@Test
	public void aboutAndEulaTextsShow() {
		assertTrue(shownText("about_us").startsWith("درباره پیک آرت"));
		assertTrue(shownText("eula").startsWith("توافق‌نامه کاربری پیک آرت"));
	}
}
