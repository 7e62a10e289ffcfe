package com.beltanor.peykart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.beltanor.peykart.AppTest;
import com.beltanor.peykart.R;
import com.beltanor.peykart.database.PeykArtDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TimeLineSettingActivityTest extends AppTest {

	@Test
	public void categoriesToggleAndBackSendsTheChange() {
		logIn();
		TimeLineSettingActivity activity = Robolectric.buildActivity(TimeLineSettingActivity.class,
				new Intent(app, TimeLineSettingActivity.class)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listCategories);
		// All 12 categories are listed, each visible at first.
		assertEquals(12, list.getAdapter().getCount());

		View row = list.getAdapter().getView(4, null, list);
		assertEquals("سینما", ((TextView) row.findViewById(R.id.textCategory)).getText().toString());
		assertTrue(((CheckBox) row.findViewById(R.id.checkBoxCategory)).isChecked());

		// Clicking row 4 flips its visibility in the database at once, while the broadcast waits
		// for back.
		list.performItemClick(row, 4, 5);
		assertFalse(PeykArtDatabase.getInstance(app).getCategories().get(4).isShow());
		assertEquals(11, PeykArtDatabase.getInstance(app).getVisibleCategories().size());

		activity.onBackPressed();
		// Back sends CATEGORIES_CHANGED, the action the main screen's tests send to reload the
		// pages.
		assertEquals("CATEGORIES_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(activity.isFinishing());
	}
}
